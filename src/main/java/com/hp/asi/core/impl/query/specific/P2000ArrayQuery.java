/*
 * Builds a candidate repository entity for a P2000 storage array from a controller host name and
 * login, and reconciles it with what the repository already holds. executeQuery clears four
 * parallel failure lists, fills them through checkLength and validateP2000Controller, and throws
 * them as one exception if any entry was recorded. Otherwise it reads the managed arrays behind
 * the controller, gathers their distinct management servers, and returns a single result: a fake
 * entity when no stored array has the reported identifier, the stored entity when nothing differs,
 * or an update entity. completeQuery lets the base class persist that result and then removes
 * stored controllers the update no longer references. The failure lists are instance fields on a
 * shared singleton, which is why executeQuery is synchronized.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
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
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Query for a P2000 array entity type.
 */
public class P2000ArrayQuery extends BaseQuery {

    /**
     * Created lazily by getInstance and shared by every caller, so the failure lists below live on
     * this one object across calls.
     */
    private static P2000ArrayQuery singleton = null;

    // input parameter names
    private static final String HOSTNAME = "Host Name";
    /**
     * These input names are also parameter names of the controller entity type:
     * getFakeManagerEntity and getUpdateManagerEntity write them, and getManagerNames,
     * getP2000Controller and the credential comparisons read them back from stored controllers.
     */
    private static final String USERNAME = "Login Name";
    private static final String PASSWORD = "Password";

    // Query Templates
    private static final String P2000_CONTROLLER_ENTITY_TYPE = "Storage Array Manager";
    /**
     * Used both to look up the entity types and as the type name when searching the repository in
     * getP2000Array and getP2000Controller.
     */
    private static final String P2000_ARRAY_ENTITY_TYPE = "Storage Array";

    // p2000 controller attributes
    private static final String MANAGER_ARRAY_TYPE = "Array Type";

    // p2000 array attributes
    private static final String DISPLAY_NAME = "Display Name";
    /**
     * Besides naming an array parameter, this is the search key getP2000Array uses, so an array is
     * matched by the identifier the device reports, not by the entity name.
     */
    private static final String UNIQUE_IDENTIFER = "Unique Identifier";
    /**
     * Holds controller entities rather than host names; getManagerNames turns them back into names
     * for comparison.
     */
    private static final String MANAGING_SERVERS = "Managing Servers";
    private static final String ARRAY_TYPE = "Array Type";

    // Entity parameter failure information
    private List<String> invalidParameters;
    /**
     * The four lists are parallel: entry i of each describes the same problem, so checkLength and
     * validateP2000Controller always append to all four together before they are handed to the
     * exception constructor.
     */
    private List<Object> invalidParamValues;
    private List<CfgInvalidParametersException.Problem> parameterProblems;
    private List<Object> parameterProblemsContent;

    /**
     * Returns a singleton instance of P2000ArrayQuery.
     * @return The instance.
     */
    public static synchronized P2000ArrayQuery getInstance()
    {
        // The method is synchronized, so two first calls cannot each create an instance.
        if( singleton == null )
        {
            singleton = new P2000ArrayQuery();
        }
        return singleton;
    }

    /**
     * Executes a query to the host specified by the parameters 
     * hostname, username, and password.  
     * @param entityName Name of the entity to be created
     * @param entityDescription Description of the entity to be created
     * @param parameterValues List of all the parameter values set by the user.
     */
    @Override
    public synchronized List<QueryResult> executeQuery(String entityName,
            String entityDescription,
            Map<String, List<Object>> parameterValues)
            throws CfgInvalidEntityParametersException, CfgException
    {
        // Fresh lists on each call; without this, problems from an earlier call on the singleton
        // would be reported again.
        invalidParameters = new ArrayList<String>();
        invalidParamValues = new ArrayList<Object>();
        parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
        parameterProblemsContent = new ArrayList<Object>();

        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();

        // get possible lengths
        int maxNameLength = repositoryFactory.getMaxNameLength();
        // Limits come from the repository factory, so what the repository can store bounds each
        // field.
        int maxDescriptionLength = repositoryFactory.getMaxDescriptionLength();
        int maxParamValueLength = repositoryFactory.getMaxParameterValueLength();

        // Store the input parameters locally
        String hostname = (String)(parameterValues.get(HOSTNAME).get(0));
        String username = (String)(parameterValues.get(USERNAME).get(0));
        String password = (String)(parameterValues.get(PASSWORD).get(0));

        // check length requirements
        checkLength("Entity Name", entityName, maxNameLength);

        if(entityDescription != null && entityDescription.length() > 0)
        {
            checkLength("Entity Description", entityDescription, maxDescriptionLength);
        }

        // Every field is checked even after an earlier one fails, so all failing fields are
        // reported in one exception.
        checkLength(HOSTNAME, hostname, maxParamValueLength);
        checkLength(USERNAME, username, maxParamValueLength);
        checkLength(PASSWORD, password, maxParamValueLength);

        // now validate
        if(hostname != null && username != null && password != null &&
                !hostname.isEmpty() && !username.isEmpty() && !password.isEmpty())
        {
            // The controller is contacted only when all three values are non-empty; if any is null
            // or empty, checkLength has already recorded it, so the throw below still fires.
            validateP2000Controller(hostname,username,password);
        }

        // report any problems
        if(!invalidParameters.isEmpty())
        {
            // For example, an over-long entity name plus an empty password yields two entries:
            // OVERSIZED_FIELD for the name and UNEXPECTED_NULL for the password.
            throw new CfgInvalidEntityParametersException(invalidParameters,
                    invalidParamValues,
                    parameterProblems,
                    parameterProblemsContent);
        }

        // get all the managed arrays associated with the controller
        List<ManagedArray> managedArrays = null;

        // A communication failure is only logged here; managedArrays stays null and the check
        // below turns that into a CfgException.
        try
        {
            managedArrays =
                    QueryHelper.getManagedArrays(ArrayType.HP_P2000,
                            hostname,
                            username,
                            password);
        }
        catch (ArrayCommunicationException e)
        {
            LoggingHelper.logException("Error occured while retrieving managed array.", e);
        }

        // An empty list is treated the same as a failed retrieval, since the first element is
        // needed for the array's identifier and display name.
        if (managedArrays == null || managedArrays.isEmpty())
        {
            //Failed to collect data from the controller
            String errorMessage =
                    "Failed to retrieve managed array for controller" + hostname;
            throw new CfgException(errorMessage);
        }

        // create or update the managing servers for the array
        List<String> hosts = new ArrayList<String>();
        // Collects distinct management servers in order of first appearance; arrays reporting
        // servers A, B, A give hosts [A, B].
        for (ManagedArray a : managedArrays)
        {
            String ms = a.getManagementServer();
            if (!hosts.contains(ms))
            {
                hosts.add(ms);
            }
        }

        // the array entity may not share its name with one of its management servers
        if (hosts.contains(entityName))
        {
            // Controllers are named after their host, so reusing a host name as the array's entity
            // name would clash with a controller entity.
            String err = "P2000 array entity name is the same as P2000 controller name";
            String detail = "Cannot add P2000 array entity with name " + entityName +
                    " because there exists a P2000 controller with the same " + "name";
            LoggingHelper.log(Severity.ERROR, err, detail, null);
            throw new CfgException(err);
        }

        // The first managed array supplies the identifier and display name; the others contribute
        // only their management server above.
        String id = managedArrays.get(0).getName();
        String displayName = managedArrays.get(0).getDisplayName();    
        // Null when no stored array carries this identifier, which selects the create branch
        // below.
        RepositoryEntity p2000Array = getP2000Array(id);

        RepositoryEntityType p2000Type =
                repositoryFactory.getEntityTypeByName(P2000_ARRAY_ENTITY_TYPE);
        RepositoryEntityType p2000ControllerType =
                repositoryFactory.getEntityTypeByName(P2000_CONTROLLER_ENTITY_TYPE);

        // Array not yet stored: build everything as fake entities, including one controller per
        // distinct host.
        if (p2000Array == null)
        {
            //P2000 array does not exist in the repository so
            //create fake controller entities
            List<QueryResult> result = new ArrayList<QueryResult>();
            List<RepositoryEntity> controllerEntities = new ArrayList<RepositoryEntity>();
            // Each controller is named after its host, uses that host as its host name parameter,
            // and shares the credentials the user entered.
            for (int i=0;i<hosts.size();i++)
            {
                String hname = hosts.get(i);
                String description = "P2000 controller of array " + displayName;
                RepositoryEntity p2000Controller =
                        getFakeManagerEntity(p2000ControllerType,
                        hname, username,
                        password, hname,
                        description);
                controllerEntities.add(p2000Controller);
            }

            //Create a fake p2000 array entity
            Map<RepositoryEntityTypeParameter, List<Object>> parameters =
                    new HashMap<RepositoryEntityTypeParameter, List<Object>>();

            // Each parameter value is a list even when it holds one value, matching the map type
            // FakeEntity and UpdateEntity take.
            List<Object> paramValues = new ArrayList<Object>();
            paramValues.add(displayName);
            parameters.put(p2000Type.getParameter(DISPLAY_NAME), paramValues);

            paramValues = new ArrayList<Object>();
            paramValues.add(id);
            parameters.put(p2000Type.getParameter(UNIQUE_IDENTIFER), paramValues);

            paramValues = new ArrayList<Object>();
            // The managing servers value holds the fake controller entities themselves, not their
            // names.
            paramValues.addAll(controllerEntities);
            parameters.put(p2000Type.getParameter(MANAGING_SERVERS), paramValues);

            paramValues = new ArrayList<Object>();
            paramValues.add(ArrayType.HP_P2000.toString());
            parameters.put(p2000Type.getParameter(ARRAY_TYPE), paramValues);

            RepositoryEntity arrayEntity = new FakeEntity(entityName, 
                    entityDescription, 
                    parameters, 
                    p2000Type, 
                    null);

            // Exactly one result is returned; completeQuery reads only element 0.
            result.add(new QueryResultImpl("Fake Entity", arrayEntity));
            return result;
        }
        else
        {
            //update the p2000 Array if applicable
            RepositoryEntity updatedP2000Array = p2000Array;

            // retrieve existing data for the controller that has managed the array
            String repsiteryDisplayName =
                    (String) updatedP2000Array.getParameter(DISPLAY_NAME).
                    getValues().get(0);
            // May be null when the stored array has no such parameter; the check below then leaves
            // the list empty.
            RepositoryEntityParameter managingServerparam =
                    updatedP2000Array.getParameter(MANAGING_SERVERS);

            List<RepositoryEntity> managingServerEntities =
                    new ArrayList<RepositoryEntity>();
            if(managingServerparam != null)
            {
                managingServerEntities.addAll(managingServerparam.getEntities());
            }

            // Only the first stored controller's credentials are compared. With no stored
            // controllers both become empty strings, which never equal the inputs because
            // checkLength rejects empty values, so an update is forced.
            String repositoryUsername = managingServerEntities.isEmpty() ? "" :
                    (String) managingServerEntities.get(0).getParameter(USERNAME).
                    getValues().get(0);
            String repositoryPassword = managingServerEntities.isEmpty() ? "" :
                    (String) managingServerEntities.get(0).getParameter(PASSWORD).
                    getValues().get(0);

            // Host names of the stored controllers, compared with the freshly reported hosts
            // below.
            List<String> repositoryServersList =
                    getManagerNames(managingServerEntities);

            // All seven conditions must hold to keep the stored entity. Size plus containsAll
            // makes the host comparison order-insensitive: stored [A, B] matches hosts [B, A],
            // while stored [A, B] against hosts [A] fails on size.
            if (repsiteryDisplayName.equals(displayName) &&
                    managingServerEntities.size() == hosts.size() &&
                    repositoryServersList.containsAll(hosts) &&
                    repositoryUsername.equals(username) &&
                    repositoryPassword.equals(password) &&
                    updatedP2000Array.getName().equals(entityName) &&
                    updatedP2000Array.getDescription().equals(entityDescription))
            {
                //no update to the p2000 array
                return Collections.singletonList((QueryResult)
                        new QueryResultImpl("Original Entity", updatedP2000Array));
            }

            // array or controller data has changed so create update entity or 
            // pointing array to a new controller
            Map<RepositoryEntityTypeParameter, List<Object>> parameters =
                    new HashMap<RepositoryEntityTypeParameter, List<Object>>();

            // The update always rewrites all four array parameters, using the newly reported
            // display name and identifier.
            List<Object> paramValues = new ArrayList<Object>();
            paramValues.add(displayName);
            parameters.put(p2000Type.getParameter(DISPLAY_NAME), paramValues);

            paramValues = new ArrayList<Object>();
            paramValues.add(id);
            parameters.put(p2000Type.getParameter(UNIQUE_IDENTIFER), paramValues);

            // now manager server list is built
            List<RepositoryEntity> updatedManagingServerParamValue =
                    new ArrayList<RepositoryEntity>();
            // Each current host becomes a new fake controller if no stored controller of this
            // array has its name, the stored controller if its credentials match, or an update
            // entity otherwise. Stored hosts no longer reported are left out here and removed in
            // completeQuery.
            for(String scsiArrayManager : hosts)
            {
                String description = 
                        "P2000 controller of array " + displayName;
                // Membership is tested against this array's stored controllers, while the lookup
                // below searches all stored controllers by host name.
                if(!repositoryServersList.contains(scsiArrayManager))
                {
                    //hostname of controller does not exist in arraymanager 
                    //in the repository. create a new fake controller
                    RepositoryEntity p2000Controller =
                            getFakeManagerEntity(p2000ControllerType,
                            scsiArrayManager, username,
                            password, scsiArrayManager,
                            description);
                    updatedManagingServerParamValue.add(p2000Controller);
                }
                else
                {
                    //hostname of controller does exist in the system, but
                    //login name or password may have changed. An update entity
                    //is needed.
                    RepositoryEntity arrayManager =
                            getP2000Controller(scsiArrayManager);

                    // Credentials are read from the first value of each parameter of the
                    // controller found by host name.
                    String loginName =
                            (String) arrayManager.getParameter(USERNAME).
                            getValues().get(0);
                    String loginPassword =
                            (String) arrayManager.getParameter(PASSWORD).
                            getValues().get(0);

                    // Both login name and password must match to reuse the stored controller
                    // unchanged.
                    if (loginName.equals(username) && loginPassword.equals(password))
                    {
                        //controller exists with unchanged credentials, so use existing controller
                        updatedManagingServerParamValue.add(arrayManager);
                    }
                    else
                    {
                        //information needs to be updated for the controller. 
                        //generate an update entity
                        RepositoryEntity updateControllerEntit =
                                getUpdateManagerEntity(p2000ControllerType,
                                scsiArrayManager, username,
                                password, scsiArrayManager,
                                description, arrayManager);
                        updatedManagingServerParamValue.add(updateControllerEntit);
                    }
                }
            }

            // The rebuilt list replaces the stored managing servers entirely, so omitted hosts are
            // dropped from the array.
            paramValues = new ArrayList<Object>();
            paramValues.addAll(updatedManagingServerParamValue);
            parameters.put(p2000Type.getParameter(MANAGING_SERVERS), paramValues);

            paramValues = new ArrayList<Object>();
            paramValues.add(ArrayType.HP_P2000.toString());
            parameters.put(p2000Type.getParameter(ARRAY_TYPE), paramValues);

            // The update keeps a reference to the stored array and carries its timestamp forward.
            RepositoryEntity p2000Entity = new UpdateEntity(p2000Array, 
                    entityName, 
                    entityDescription, 
                    parameters, 
                    p2000Array.getTimestamp());

            return Collections.singletonList((QueryResult)
                    new QueryResultImpl("Update Entity", p2000Entity));
        }
    }

    /**
     * This overridden method will remove all the P2000 controllers that are 
     * directly associated with the array that persist in repository but no longer 
     * referenced by the array. 
     * @param queryResults The results from the query.
     * @param completionTime The time of the query completion.
     */
    @Override
    public List<RepositoryEntity> completeQuery(List<QueryResult> queryResults, Date completionTime)
    {
        List<String> removeHosts = new ArrayList<String>();

        // Only the first result is examined, matching executeQuery, which returns a one-element
        // list.
        QueryResult result = queryResults.get(0);
        RepositoryEntity entity = result.getEntity();

        // Fake and original results need no cleanup; only an update can drop controllers.
        if(entity instanceof UpdateEntity)
        {
            UpdateEntity updateEntity = (UpdateEntity)entity;

            RepositoryEntity original = updateEntity.getOriginalEntity();
            RepositoryEntityParameter managingServerparam =
                    original.getParameter(MANAGING_SERVERS);

            List<RepositoryEntity> originalManagingServerEntities =
                    new ArrayList<RepositoryEntity>();

            if(managingServerparam != null)
            {
                originalManagingServerEntities.addAll(managingServerparam.getEntities());
            }

            List<String> repositoryServersList =
                    getManagerNames(originalManagingServerEntities);

            // The update's managing servers may mix stored, fake and update entities;
            // getManagerNames reads each one's host name parameter the same way.
            managingServerparam =
                    updateEntity.getParameter(MANAGING_SERVERS);

            List<RepositoryEntity> newManagingServerEntities =
                    managingServerparam.getEntities();

            List<String> newServersList =
                    getManagerNames(newManagingServerEntities);

            // Set difference of names: stored [A, B, C] against new [B, D] leaves [A, C] to
            // remove.
            repositoryServersList.removeAll(newServersList);

            removeHosts.addAll(repositoryServersList);
        }

        // Base-class persistence runs first, then the dropped controllers are removed; the
        // returned list is the base class's.
        List<RepositoryEntity> entitiesToPersist =
                super.completeQuery(queryResults, completionTime);

        for (String host : removeHosts)
        {
            // Each dropped host is looked up again by host name to get the entity to remove.
            removeP2000Manager(getP2000Controller(host));
        }

        return entitiesToPersist;
    }

    private void removeP2000Manager(RepositoryEntity p2000Controller)
    {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        // Removal goes straight through the repository factory, not through the persistence list
        // returned to the caller.
        repositoryFactory.removeEntity(p2000Controller);
    }

    // helper for extracting all the host names from a list of scsi array
    // manager entities.
    private List<String> getManagerNames(List<RepositoryEntity> entities)
    {
        // Reads the first value of each entity's host name parameter, keeping the input order.
        List<String> names = new ArrayList<String>();
        for (RepositoryEntity e : entities)
        {
            String name = (String)e.getParameter(HOSTNAME).
                    getValues().get(0);
            names.add(name);
        }
        return names;
    }

    private UpdateEntity getUpdateManagerEntity(RepositoryEntityType p2000ControllerType,
            String hostname, String username,
            String password, String entityname,
            String entityDescription,
            RepositoryEntity entityToUpdate)
    {
        // Same four parameters as getFakeManagerEntity, so a controller built either way exposes
        // identical fields.
        Map<RepositoryEntityTypeParameter, List<Object>> parameters =
                new HashMap<RepositoryEntityTypeParameter, List<Object>>();

        List<Object> paramValues = new ArrayList<Object>();
        paramValues.add(hostname);
        parameters.put(p2000ControllerType.getParameter(HOSTNAME), paramValues);

        paramValues = new ArrayList<Object>();
        paramValues.add(username);
        parameters.put(p2000ControllerType.getParameter(USERNAME), paramValues);

        paramValues = new ArrayList<Object>();
        paramValues.add(password);
        parameters.put(p2000ControllerType.getParameter(PASSWORD), paramValues);

        paramValues = new ArrayList<Object>();
        paramValues.add(ArrayType.HP_P2000.toString());
        parameters.put(p2000ControllerType.getParameter(MANAGER_ARRAY_TYPE), paramValues);

        // The update wraps the stored controller and keeps its timestamp.
        return new UpdateEntity(entityToUpdate, entityname, entityDescription,
                parameters, entityToUpdate.getTimestamp());
    }

    private FakeEntity getFakeManagerEntity(RepositoryEntityType p2000ControllerType,
            String hostname, String username,
            String password, String entityname,
            String entityDescription)
    {
        Map<RepositoryEntityTypeParameter, List<Object>> parameters =
                new HashMap<RepositoryEntityTypeParameter, List<Object>>();

        List<Object> paramValues = new ArrayList<Object>();
        paramValues.add(hostname);
        parameters.put(p2000ControllerType.getParameter(HOSTNAME), paramValues);

        paramValues = new ArrayList<Object>();
        paramValues.add(username);
        parameters.put(p2000ControllerType.getParameter(USERNAME), paramValues);

        paramValues = new ArrayList<Object>();
        paramValues.add(password);
        parameters.put(p2000ControllerType.getParameter(PASSWORD), paramValues);

        paramValues = new ArrayList<Object>();
        paramValues.add(ArrayType.HP_P2000.toString());
        parameters.put(p2000ControllerType.getParameter(MANAGER_ARRAY_TYPE), paramValues);

        // The array type is always recorded as HP_P2000 on controllers built here.
        return new FakeEntity(entityname, entityDescription, parameters, p2000ControllerType, null);
    }

    private RepositoryEntity getP2000Array(String id)
    {
        RepositoryFactory repositoryFactory =
                FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> searchParameters = new HashMap<String, Object>();
        // Searches arrays by the identifier the device reported, not by entity name.
        searchParameters.put(UNIQUE_IDENTIFER, id);

        Collection<RepositoryEntity> entities = null;
        entities = repositoryFactory.getEntities(P2000_ARRAY_ENTITY_TYPE, searchParameters);

        List<RepositoryEntity> p2000Array = new ArrayList<RepositoryEntity>();
        p2000Array.addAll(entities);

        if (p2000Array.isEmpty())
        {
            String message =
                    "Failed to retrieve P2000 array with identifier :" + id;
            LoggingHelper.log(Severity.INFORMATION,
                    "P2000 controller not in repository:",
                    message, null);
            // A missing array is logged at information level, since it is the normal case for a
            // first add.
            return null;
        }
        else
        {
            // If several arrays match, the first in the collection's iteration order is used.
            return p2000Array.get(0);
        }
    }

    private RepositoryEntity getP2000Controller(String hostname)
    {
        RepositoryFactory repositoryFactory =
                FactoryAccess.getInstance().getRepositoryFactory();

        Map<String, Object> searchParameters = new HashMap<String, Object>();
        // Searches controllers by host name across the whole repository, not only those linked to
        // one array.
        searchParameters.put(HOSTNAME, hostname);

        Collection<RepositoryEntity> entities = null;
        entities = repositoryFactory.getEntities(P2000_CONTROLLER_ENTITY_TYPE, searchParameters);
        List<RepositoryEntity> p2000Controller = new ArrayList<RepositoryEntity>();
        p2000Controller.addAll(entities);

        if (p2000Controller.isEmpty())
        {
            String message =
                    "Failed to retrieve P2000 controller with hostname :" + hostname;
            LoggingHelper.log(Severity.INFORMATION,
                    "P2000 controller not in repository:",
                    message, null);
            return null;
        }
        else
        {
            // First match wins when several controllers share a host name; null is returned when
            // none does.
            return p2000Controller.get(0);
        }
    }

    // helper for validating the p2000 hostname and credential
    private void validateP2000Controller(String hostName, 
            String username, 
            String password) 
    {
        // Only factories whose first supported type is HP_P2000 are asked to check the connection;
        // others are skipped silently.
        List<? extends ArrayFactory> arrayFactories =
                FactoryAccess.getInstance().getArrayFactories();

        for(ArrayFactory arrayFactory : arrayFactories)
        {
            try
            {
                if(arrayFactory.getSupportedArrayTypes().get(0).equals(ArrayType.HP_P2000))
                {
                    arrayFactory.checkManagementConnection(hostName, username, password);
                }
            }
            catch (ArrayCommunicationException ace)
            {
                LoggingHelper.logException("Validation failed for the P2000 controller with hostname: " + hostName, 
                        ace);
                // Each failing factory adds one entry to all four lists, so two failing factories
                // give two entries.
                invalidParameters.add("Hostname or Username-password combination");
                List<Object> values = new ArrayList<Object>();
                values.add(hostName);
                values.add(username);

                // The recorded value is a list of host name and username; the password is not
                // included.
                invalidParamValues.add(values);
                parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
                parameterProblemsContent.add("Valid parameters needed.");
            }
            catch (Exception ex)
            {
                LoggingHelper.logException("Connection to the P2000 controller failed for " +
                        "hostname: " + hostName + ", username: " + username, 
                        ex);
                invalidParameters.add("Hostname or Username-password combination");
                // Any other exception records only the host, as a single "Hostname=..." string.
                List<Object> values = Collections.singletonList((Object)("Hostname=" + hostName));

                invalidParamValues.add(values);
                parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
                parameterProblemsContent.add("Valid parameters needed.");
            }
        }
    }

    // helper for validating the input string based on length requirements
    private void checkLength(String fieldName, String field, int maxLength)
    {
        // A null, empty or over-long value is recorded. With maxLength 64, a 0-character or null
        // value gives UNEXPECTED_NULL, a 65-character value gives OVERSIZED_FIELD, and 64
        // characters pass.
        if (field == null || field.length() < 1 || field.length() > maxLength)
        {
            CfgInvalidParametersException.Problem problemCause;
            if (field != null && field.length() >= 1)
            {
                problemCause = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
            }
            else
            {
                problemCause = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
            }

            String allowedLength = "Minimum length: 1 and Maximum Length: " + maxLength;

            invalidParameters.add(fieldName);
            // The value is wrapped in a one-element list, which may hold null when the field
            // itself was null.
            List<Object> tempParamValue = Collections.singletonList((Object) field);
            invalidParamValues.add(tempParamValue);

            parameterProblems.add(problemCause);
            parameterProblemsContent.add(allowedLength);
        }
    }
}
