/*
 * Checks a request to register an HP EVA storage array and returns one query result that tells the
 * caller whether to create, keep or update the array entity. executeQuery resets the shared error
 * lists, checks lengths, parses the world wide name, and asks each managing server through
 * validateEVAArray whether the array is visible there. Collected problems are thrown together
 * before the license check runs. Only then is the repository searched by the normalized WWN. The
 * result is a "Fake Entity" for a new array, the "Original Entity" when nothing differs, or an
 * "Update Entity" otherwise.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException.Problem;
import com.hp.asi.core.api.config.CfgLicenseValidationException;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.common.BaseQuery;
import com.hp.asi.core.impl.query.common.FakeEntity;
import com.hp.asi.core.impl.query.common.QueryResultImpl;
import com.hp.asi.core.impl.query.common.UpdateEntity;
import com.hp.asi.core.util.RepositoryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The EVAArrayQuery class is a subclass of <tt>BaseQuery</tt>.
 * </p>
 * 
 * Query will check if same Array exists in repository.
 * If the array exists but its details or managing servers differ, it will be updated.
 * 
 */

public class EVAArrayQuery extends BaseQuery {

    /**
     * Single shared instance handed out by getInstance; its error lists are therefore shared by
     * all callers.
     */
    private static EVAArrayQuery singleton = null;

    private static final String DISPLAY_NAME = "Display Name";

    private static final String UNIQUE_IDENTIFER = "Unique Identifier";

    private static final String MANAGING_SERVERS = "Managing Servers";
    
    private static final String EVA_ENTITY_TYPE_NAME = "Storage Array";
    
    private static final String ARRAY_TYPE = "Array Type";
    
    private static final String HOSTNAME = "Host Name";
    
    private static final String USERNAME = "Login Name";
    
    private static final String PASSWORD = "Password";
            

    /**
     * These four lists are kept parallel: every problem adds one entry to each, in the same order,
     * and they are passed together to CfgInvalidEntityParametersException.
     */
    private List<String> invalidParameters;

    private List<Object> invalidParamValues;

    private List<Problem> parameterProblems;

    private List<Object> parameterProblemsContent;

    /**
     * Gets the instance of EVAArrayQuery
     * 
     * @return EVAArrayQuery singleton object.
     */
    public static synchronized EVAArrayQuery getInstance() {
        if (singleton == null) {
            singleton = new EVAArrayQuery();
        }
        return singleton;
    }

    /**
     * Executes the query to perform validations and check duplicates in the repository
     * 
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized List<QueryResult> executeQuery(String name,
            String description,
            Map<String, List<Object>> queryParams) throws CfgException {

        // Fresh lists on each call stop errors from a previous request carrying over;
        // synchronization on the method guards these singleton fields.
        invalidParameters = new ArrayList<String>();
        invalidParamValues = new ArrayList<Object>();
        parameterProblems = new ArrayList<Problem>();
        parameterProblemsContent = new ArrayList<Object>();

        RepositoryFactory repositoryFactory = FactoryAccess.getInstance()
                .getRepositoryFactory();

        int maxEntityNameSize = repositoryFactory.getMaxNameLength();

        int maxEntityDescSize = repositoryFactory.getMaxDescriptionLength();

        int maxParamSize = repositoryFactory.getMaxParameterValueLength();

        // The display name and unique identifier keys must each be present with at least one
        // value; only the first value is read.
        String displayName = (String) queryParams.get(DISPLAY_NAME).get(0);
        String wwn = (String) queryParams.get(UNIQUE_IDENTIFER).get(0);
        // Managing servers are optional and, when present, are expected to hold repository
        // entities carrying host, login and password parameters.
        List<Object> managingServers = queryParams.get(MANAGING_SERVERS);
        List<RepositoryEntity> managingServerList = new ArrayList<RepositoryEntity>(); 

        // nonempty entity name
        checkLength("Entity Name", name, maxEntityNameSize);

        // nonempty entity description
        if (description != null && description.length() > 0)
            checkLength("Entity Description", description, maxEntityDescSize);

        // nonempty display name
        checkLength(DISPLAY_NAME, displayName, maxParamSize);
        // nonempty wwn
        checkLength(UNIQUE_IDENTIFER, wwn, maxParamSize);

        // WWN.parse returning null marks the identifier as INCORRECT.
        WWN wwnObj = WWN.parse(wwn);
        if (wwnObj == null) {
            invalidParameters.add(UNIQUE_IDENTIFER);
            invalidParamValues.add(Collections.singletonList(wwn));
            parameterProblems.add(Problem.INCORRECT);
            parameterProblemsContent.add("Provide Valid World Wide Name. ");
        } else {
            // On success the identifier is replaced by the WWN's string form, so the existence
            // checks, the repository lookup and the comparison with the stored value all use one
            // canonical spelling.
            wwn = wwnObj.toString();
        }
        
        if(managingServers != null && !managingServers.isEmpty()) {
            // The list holds plain objects, so it is cast through a wildcard iterator to read each
            // element as a RepositoryEntity.
            Iterator<RepositoryEntity> managingServerIterator = (Iterator<RepositoryEntity>) (Iterator<?>) managingServers.iterator();
            while(managingServerIterator.hasNext()) {
                RepositoryEntity server = managingServerIterator.next();
                managingServerList.add(server);
                // Each managing server's own stored host, login and password are used to ask
                // whether this array is visible there, so a request with three servers makes three
                // checks and can add up to three errors.
                validateEVAArray(wwn, displayName, (String)server.getParameter(HOSTNAME).getValues().get(0),
                 (String)server.getParameter(USERNAME).getValues().get(0), 
                 (String)server.getParameter(PASSWORD).getValues().get(0));
            }   
        }

        // Length, WWN and per-server problems are reported together in one exception before any
        // license or repository work is done.
        if (!invalidParameters.isEmpty())
            throw new CfgInvalidEntityParametersException(invalidParameters,
                    invalidParamValues, parameterProblems,
                    parameterProblemsContent);

        // The license check runs only after the parameters are valid. A failure throws
        // CfgLicenseValidationException with a localized message looked up by key.
        if(!QueryHelper.checkLicense()) {
        	String errorKey = InternationalStringConstants.EVAArrayQuery_ValidLicenseNotAvailableError;
        	String exceptionMessage = InternationalHelper.getInternationalString(errorKey);
        	throw new CfgLicenseValidationException(exceptionMessage);
        }
        
        RepositoryEntityType arrayEntityType = repositoryFactory.getEntityTypeByName(EVA_ENTITY_TYPE_NAME);

        // The existing array is found by normalized WWN and the HP_EVA array type, so the WWN
        // alone decides whether this is a new array or an update.
        RepositoryEntity originalEntity = RepositoryHelper.getArrayEntity(wwn,
                ArrayType.HP_EVA);
        
               
        // The new entity's parameters are display name, WWN, the managing server entities and a
        // fixed array type of HP_EVA, each as a list because repository parameters are
        // multi-valued.
        if (originalEntity == null) {
            // Add new array to the repository
            Map<RepositoryEntityTypeParameter, List<Object>> parameters = new HashMap<RepositoryEntityTypeParameter, List<Object>>();
            List<Object> displayN = new ArrayList<Object>();
            displayN.add(displayName);
            List<Object> uniqueIdentifiers = new ArrayList<Object>();
            uniqueIdentifiers.add(wwn);
            List<Object> managingServerEntities = new ArrayList<Object>();
            for(RepositoryEntity server : managingServerList) {
                managingServerEntities.add(server);
            }
            List<Object> type = new ArrayList<Object>();
            type.add(ArrayType.HP_EVA.toString());
            parameters.put(arrayEntityType.getParameter(DISPLAY_NAME), displayN);
            parameters.put(arrayEntityType.getParameter(UNIQUE_IDENTIFER),
                    uniqueIdentifiers);
            parameters.put(arrayEntityType.getParameter(MANAGING_SERVERS),
                    managingServerEntities);
            parameters.put(arrayEntityType.getParameter(ARRAY_TYPE), type);
            FakeEntity fakeEntity = new FakeEntity(name, description,
                    parameters, arrayEntityType, null);
            List<QueryResult> results = Collections
                    .singletonList((QueryResult) new QueryResultImpl(
                            "Fake Entity", fakeEntity));
            return results;
        } else {
            // Update the existing array
            String dispName = (String) originalEntity.getParameter(DISPLAY_NAME)
                    .getValues().get(0);
            String uniquIdent = (String) originalEntity.getParameter(
                    UNIQUE_IDENTIFER).getValues().get(0);
            // A stored array with no managing servers parameter is treated as having an empty
            // list, so it can still be compared with the request.
            RepositoryEntityParameter managingServerParameter = originalEntity.getParameter(MANAGING_SERVERS);
            List<RepositoryEntity> existingManagingServerList =  new ArrayList<RepositoryEntity>();
            if(managingServerParameter != null) {
                existingManagingServerList.addAll(managingServerParameter.getEntities());
            }                  
            // Managing servers count as unchanged when the sizes match and every requested server
            // is already stored, so their order does not matter. The description test is
            // null-safe, so null equals only null. Any difference in any field leads to an update.
            if (dispName.equals(displayName) && uniquIdent.equals(wwn) && 
                    existingManagingServerList.size() == managingServerList.size() && 
                    existingManagingServerList.containsAll(managingServerList)
                    && originalEntity.getName().equals(name)
                    && (originalEntity.getDescription() == null ? description == null
                            : originalEntity.getDescription().equals(description))) {
                List<QueryResult> results = Collections
                        .singletonList((QueryResult) new QueryResultImpl(
                                "Original Entity", originalEntity));
                return results;
            } else {
                Map<RepositoryEntityTypeParameter, List<Object>> parameters = new HashMap<RepositoryEntityTypeParameter, List<Object>>();
                List<Object> displayN = new ArrayList<Object>();
                displayN.add(displayName);
                List<Object> uniqueIdentifiers = new ArrayList<Object>();
                uniqueIdentifiers.add(wwn);
                List<Object> managingServerEntities = new ArrayList<Object>();
                for(RepositoryEntity server : managingServerList) {
                    managingServerEntities.add(server);
                }
                List<Object> type = new ArrayList<Object>();
                type.add(ArrayType.HP_EVA.toString());
                parameters.put(arrayEntityType.getParameter(DISPLAY_NAME), displayN);
                parameters.put(arrayEntityType.getParameter(UNIQUE_IDENTIFER),
                        uniqueIdentifiers);
                parameters.put(arrayEntityType.getParameter(MANAGING_SERVERS),
                        managingServerEntities);
                parameters.put(arrayEntityType.getParameter(ARRAY_TYPE), type);
                // The update carries the original entity, the new name, description and full
                // parameter map, and the original timestamp.
                UpdateEntity updateEntity = new UpdateEntity(originalEntity,
                        name, description, parameters, originalEntity
                                .getTimestamp());
                List<QueryResult> results = Collections
                        .singletonList((QueryResult) new QueryResultImpl(
                                "Update Entity", updateEntity));
                return results;
            }
        }
    }

    /**
     * Records an INCORRECT unique identifier when QueryHelper.checkArrayExists reports that the
     * given server cannot see an HP_EVA array with this WWN and display name. The message names
     * the server's host, so failures on different servers stay distinguishable.
     */
    private void validateEVAArray(String wwn, String displayName, String host,
         String username, String password)
            throws CfgException {
       
            if (!QueryHelper.checkArrayExists(ArrayType.HP_EVA, host, username,
                    password, wwn, displayName)) {
                invalidParameters.add(UNIQUE_IDENTIFER);
                invalidParamValues.add(Collections.singletonList(wwn));
                parameterProblems.add(Problem.INCORRECT);
                parameterProblemsContent
                        .add("Provide Valid uniqueIdentifier. Could not find an Array with the specified identifier on the command view server with hostname "
                                + host + ".");
            }

    }

    /**
     * Records an entry when value is null, empty or longer than minMax. For example, with minMax
     * 128, "" gives UNEXPECTED_NULL and a 130-character value gives OVERSIZED_FIELD.
     */
    private void checkLength(String parameterName, String value, int minMax) {
        Problem problem;
        String conditiondesc = "";
        if (value == null || value.length() < 1 || value.length() > minMax) {
            if (value == null || value.length() < 1)
                problem = Problem.UNEXPECTED_NULL;
            else
                problem = Problem.OVERSIZED_FIELD;
            // Both failure kinds share one message, which states the allowed range, e.g. "Minimum
            // length: 1 and Maximum Length: 128".
            conditiondesc = "Minimum length: 1 and Maximum Length: " + minMax;
            invalidParameters.add(parameterName);
            invalidParamValues.add(Collections.singletonList(value));
            parameterProblems.add(problem);
            parameterProblemsContent.add(conditiondesc);
        }
    }

}
