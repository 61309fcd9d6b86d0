/*
 * Validates the input for a LeftHand storage array entity and works out whether it must be
 * created, updated or left as it is; on completion it removes manager entities that an update
 * dropped. executeQuery first gathers length and connection problems into four parallel lists held
 * in instance fields, and throws them all together. It then fetches the managed arrays from the
 * given host, collects their distinct management servers and compares them with the array entity
 * stored in the repository. Every path returns one query result wrapping a FakeEntity (new array
 * and managers), an UpdateEntity (changed array with new, reused or updated managers) or the
 * stored entity. completeQuery reads that result, lets the base class apply it, then deletes
 * managers no longer listed.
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LHManagerQuery extends BaseQuery
{
    /**
     * Single shared instance, created lazily by getInstance and reused for every query.
     */
    private static LHManagerQuery singleton = null;
   
    /**
     * Used as keys into the caller's parameter map and as parameter names on manager entities;
     * HOSTNAME is also the lookup key in getLHManager and getManagerNames.
     */
    private static final String HOSTNAME = "Host Name";
    private static final String USERNAME = "Login Name";
    private static final String PASSWORD = "Password";
    
    /**
     * Entity type names that getLHArray and getLHManager query by, and that executeQuery resolves
     * to entity types for building new values.
     */
    private static final String LH_MANAGER_ENTITY_TYPE = "Storage Array Manager";
    private static final String LH_ARRAY_ENTITY_TYPE = "Storage Array";
    private static final String MANAGER_ARRAY_TYPE = "Array Type";
    
    private static final String DISPLAY_NAME = "Display Name";
    private static final String UNIQUE_IDENTIFER = "Unique Identifier";
    private static final String MANAGING_SERVERS = "Managing Servers";
    
    private static final String ARRAY_TYPE = "Array Type";
    
    /**
     * Four parallel lists, one entry per problem at the same index, filled by checkLength and
     * validateLHManager and handed together to CfgInvalidEntityParametersException. They live on
     * the shared singleton, so executeQuery is synchronized to keep one call's entries from mixing
     * with another's.
     */
    private List<String> invalidParameters;
    private List<Object> invalidParamValues;
    private List<CfgInvalidParametersException.Problem> parameterProblems;
    private List<Object> parameterProblemsContent;
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized LHManagerQuery getInstance()
    {
        if (singleton == null)
        {
            singleton = new LHManagerQuery();
        }
        return singleton;
    }
    
    /**
     * Expects Host Name, Login Name and Password entries, each with at least one value; a missing
     * key makes the get return null and the call fail with a NullPointerException before any
     * validation is recorded.
     */
    @Override
    public synchronized List<QueryResult> executeQuery(String entityName, String entityDescription, Map<String,List<Object>>parameters)
        throws CfgInvalidEntityParametersException, CfgException
    {
        // Fresh lists on each call so problems from an earlier call are not reported again.
        invalidParameters = new ArrayList<String>();
        invalidParamValues = new ArrayList<Object>();
        parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
        parameterProblemsContent = new ArrayList<Object>();
       
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        
        // Limits come from the repository, so validation rejects exactly what it could not store.
        int maxEntityNameLength = repositoryFactory.getMaxNameLength();
        int maxEntityDescriptionLength = repositoryFactory.getMaxDescriptionLength();
        int maxParameterLength = repositoryFactory.getMaxParameterValueLength();
        
        String hostname = (String)parameters.get(HOSTNAME).get(0);
        String username = (String)parameters.get(USERNAME).get(0);
        String password = (String)parameters.get(PASSWORD).get(0);
        
        // The entity name is required, so null or empty is recorded as UNEXPECTED_NULL; the
        // description is optional and is checked only when non-empty.
        checkLength("Entity Name", entityName, maxEntityNameLength);
        
        if(entityDescription != null && entityDescription.length()>0)
        {
            checkLength("Entity Description", entityDescription, maxEntityDescriptionLength);
        }
        
        checkLength(HOSTNAME, hostname, maxParameterLength);
        checkLength(USERNAME, username, maxParameterLength);
        checkLength(PASSWORD, password, maxParameterLength);
        
        // The connection is tried only when all three credentials are non-empty; a missing one has
        // already been recorded by checkLength, and both kinds of problem are thrown together
        // below.
        if(hostname != null && username != null && password != null
                && !(hostname.isEmpty() || username.isEmpty() || password.isEmpty()))
        {
            validateLHManager(hostname, username, password);
        }
        
        // Throws before asking the host for its arrays, so one exception reports every length and
        // connection problem at once.
        if (!invalidParameters.isEmpty())
        {
            throw new CfgInvalidEntityParametersException(invalidParameters, invalidParamValues, parameterProblems, parameterProblemsContent);
        }
        
        List<ManagedArray> mgdArrays = null;
        
        // A communication failure is only logged; it leaves mgdArrays null, which the next check
        // turns into a CfgException naming the host.
        try
        {
            mgdArrays = QueryHelper.getManagedArrays(ArrayType.HP_LEFTHAND, hostname, username, password);
        }
        catch(ArrayCommunicationException e)
        {
            LoggingHelper.logException("Error occured while retrieving managed arrays.", e);
        }
        
        if(mgdArrays==null || mgdArrays.isEmpty())
        {
            throw new CfgException(InternationalHelper.getInternationalString(InternationalStringConstants.LHManagerQuery_ManagedArrayRetrievalError, hostname));
        }
        
        // Distinct management servers in first-seen order; for example arrays reporting servers
        // [a, b, a] give [a, b].
        List<String> managementServers=new ArrayList<String>();
        
        for (ManagedArray mgdArray : mgdArrays)
        {
            String managementServer = mgdArray.getManagementServer();
            if(!managementServers.contains(managementServer))
            {
                managementServers.add(managementServer);
            }
        }
        
        // The array entity's name may not equal any management server, because manager entities
        // are named after their hosts (getFakeManagerEntity receives the host as the name).
        if(managementServers.contains(entityName))
        {
            final String SUMMARY_ERROR = "LH array entity name is same as LH manager name";
            final String MESSAGE_ERROR = "Cannot add LH araay entity with name " + entityName + 
                    " because there exists a LH manager with the same name";
            LoggingHelper.log(Severity.ERROR, SUMMARY_ERROR, MESSAGE_ERROR, null);
            
            String msg = InternationalHelper.getInternationalString(InternationalStringConstants.LHManagerQuery_EntityMgrNameSameError);
            throw new CfgException(msg);
        }
        
        // Only the first managed array supplies the name and display name; that name is stored as
        // the array's Unique Identifier and used to find it in the repository.
        String arrayId = mgdArrays.get(0).getName();
        String newDisplayName = mgdArrays.get(0).getDisplayName();
        
        // Null when the repository holds no array with this identifier, which selects the create
        // branch below.
        RepositoryEntity existingArray = getLHArray(arrayId);
        
        RepositoryEntityType arrayEntityType = repositoryFactory.getEntityTypeByName(LH_ARRAY_ENTITY_TYPE);
        RepositoryEntityType managerEntityType = repositoryFactory.getEntityTypeByName(LH_MANAGER_ENTITY_TYPE);
        
        // Create path: every management server becomes a new FakeEntity manager carrying the
        // supplied credentials, and the array FakeEntity lists them all under Managing Servers.
        if(existingArray == null)
        {
            List<QueryResult> result = new ArrayList<QueryResult>();
            
            List<Object> newManagerEntities = new ArrayList<Object>();
            for (int j = 0; j < managementServers.size(); j++)
            {
                String managerHost = managementServers.get(j);
                String description = "LH Manager of array " + newDisplayName;
                newManagerEntities.add(getFakeManagerEntity(managerEntityType,
                                        managerHost, username, password, managerHost, description));
            }
            
            Map<RepositoryEntityTypeParameter,List<Object>> valuesMap = new HashMap<RepositoryEntityTypeParameter,List<Object>>();
            List<Object> paramValue = new ArrayList<Object>();
            paramValue.add(newDisplayName);
            List<Object> paramValue1 = new ArrayList<Object>();
            paramValue1.add(arrayId);
            List<Object> paramValue2 = new ArrayList<Object>();
            paramValue2.add(ArrayType.HP_LEFTHAND.toString());
            valuesMap.put(arrayEntityType.getParameter(DISPLAY_NAME), paramValue);
            valuesMap.put(arrayEntityType.getParameter(UNIQUE_IDENTIFER), paramValue1);
            valuesMap.put(arrayEntityType.getParameter(MANAGING_SERVERS), newManagerEntities);
            valuesMap.put(arrayEntityType.getParameter(ARRAY_TYPE), paramValue2);
            
            FakeEntity fakeEntity = new FakeEntity(entityName, entityDescription, valuesMap, arrayEntityType, null);
            result.add(new QueryResultImpl("Fake Entity", fakeEntity));
            
            return result;
        }
        // Stored values to compare against the new ones. Credentials come from the first stored
        // manager only; with no managers they are "", which never equals the supplied values
        // because those were required to be non-empty above, so an update is forced.
        String existingDisplayName = (String) existingArray.getParameter(DISPLAY_NAME).getValues().get(0);
        RepositoryEntityParameter managingServers = existingArray.getParameter(MANAGING_SERVERS);
        
        List<RepositoryEntity> managerEntities = new ArrayList<RepositoryEntity>();
        if(managingServers!=null)
        {
            managerEntities.addAll(managingServers.getEntities());
        }

        String existingManagerUsername = managerEntities.isEmpty() ? "" : (String) managerEntities.get(0).getParameter(USERNAME).getValues().get(0);
        String existingManagerPassword = managerEntities.isEmpty() ? "" : (String) managerEntities.get(0).getParameter(PASSWORD).getValues().get(0);

        List<String> existingManagerHosts = getManagerNames(managerEntities);
        
        // The stored entity is returned unchanged only when display name, manager count and hosts,
        // first manager's credentials, entity name and description all match; any difference
        // builds an update.
        if(!(existingDisplayName.equals(newDisplayName) && managerEntities.size() == managementServers.size() &&
                    existingManagerHosts.containsAll(managementServers) && existingManagerUsername.equals(username) &&  
                            existingManagerPassword.equals(password) && existingArray.getName().equals(entityName) 
                                                        && existingArray.getDescription().equals(entityDescription)))
        {
            Map<RepositoryEntityTypeParameter,List<Object>> valuesMap = new HashMap<RepositoryEntityTypeParameter,List<Object>>();
            List<Object> paramValue = new ArrayList<Object>();
            paramValue.add(newDisplayName);
            List<Object> paramValue1 = new ArrayList<Object>();
            paramValue1.add(arrayId);
            List<Object> paramValue2 = new ArrayList<Object>();
            paramValue2.add(ArrayType.HP_LEFTHAND.toString());
            
            List<Object> newManagerEntities = new ArrayList<Object>();
            
            // For each reported server: an unknown host gets a new FakeEntity, a known host with
            // matching stored credentials reuses the stored entity, and otherwise an UpdateEntity
            // carries the new credentials. Stored hosts no longer reported are left out here and
            // deleted in completeQuery.
            for (String managerHost : managementServers)
            {
                String description = "LH Manager of array " + newDisplayName;
                if(!existingManagerHosts.contains(managerHost))
                {
                    RepositoryEntity fakeEntity = getFakeManagerEntity(managerEntityType,
                            managerHost, username, password, managerHost, description);
                    newManagerEntities.add(fakeEntity);
                }
                else
                {
                    // Looks the manager up by Host Name across all manager entities, not only
                    // those linked to this array.
                    RepositoryEntity originalEntity = getLHManager(managerHost);
                    String currentUsername = (String) originalEntity.getParameter(USERNAME).getValues().get(0);
                    String currentPassword = (String) originalEntity.getParameter(PASSWORD).getValues().get(0);
                    
                    if(currentUsername.equals(username) && currentPassword.equals(password))
                    {
                        newManagerEntities.add(originalEntity);
                    }
                    else
                    {
                        UpdateEntity updateEntity = getUpdateManagerEntity(managerEntityType,
                                managerHost, username, password, managerHost, description, originalEntity);
                        newManagerEntities.add(updateEntity);
                    }
                }
            }
            
            valuesMap.put(arrayEntityType.getParameter(DISPLAY_NAME), paramValue);
            valuesMap.put(arrayEntityType.getParameter(UNIQUE_IDENTIFER), paramValue1);
            valuesMap.put(arrayEntityType.getParameter(MANAGING_SERVERS), newManagerEntities);
            valuesMap.put(arrayEntityType.getParameter(ARRAY_TYPE), paramValue2);
           
            UpdateEntity updateEntity = new UpdateEntity(existingArray,entityName, entityDescription, valuesMap, existingArray.getTimestamp());
            return Collections.singletonList(new QueryResultImpl("Update Entity", updateEntity));
        }
        return Collections.singletonList(new QueryResultImpl("Original Entity", existingArray));
    }

    /**
     * Only the first query result is inspected. When it is an UpdateEntity, the removal list is
     * the stored array's manager hosts minus the hosts in the updated Managing Servers; for
     * example stored [a, b] and updated [b, c] removes a. Removals run only after the base class
     * has applied the results.
     */
    @Override
    public List<RepositoryEntity> completeQuery(List<QueryResult> queryResults, Date timestamp)
    {
        List<String> removedManagers = new ArrayList<String>();
        RepositoryEntity queryResultEntity = queryResults.get(0).getEntity();
        if(queryResultEntity instanceof UpdateEntity)
        {
            UpdateEntity updateEntity = (UpdateEntity) queryResultEntity;
            RepositoryEntityParameter managingServers = updateEntity.getOriginalEntity().getParameter(MANAGING_SERVERS);
            List<RepositoryEntity> managerEntities = new ArrayList<RepositoryEntity>();
            if(managingServers!=null)
            {
                managerEntities.addAll(managingServers.getEntities());
            }
            List<String> existingManagerHosts = getManagerNames(managerEntities);
            // The updated list may mix FakeEntity, UpdateEntity and stored entities; all are read
            // through their Host Name parameter, and removeAll drops every occurrence of each
            // matching host.
            existingManagerHosts.removeAll(getManagerNames(
                    updateEntity.getParameter(MANAGING_SERVERS).getEntities()));
            removedManagers.addAll(existingManagerHosts);
        }
        
        List<RepositoryEntity> affectedEntities = super.completeQuery(queryResults, timestamp);
        
        for (String managerHost : removedManagers)
        {
            RepositoryEntity manager = getLHManager(managerHost);
            
            removeLHManager(manager);
        }
        return affectedEntities;
    }
    
    private void removeLHManager(RepositoryEntity manager)
    {
        FactoryAccess.getInstance().getRepositoryFactory().removeEntity(manager);
    }
    
    /**
     * Reads the first Host Name value of each entity, keeping order and duplicates.
     */
    private List<String> getManagerNames(List<RepositoryEntity> entity)
    {
        List<String> managerHosts = new ArrayList<String>();
        for (RepositoryEntity repositoryEntity : entity)
        {            
            managerHosts.add((String) repositoryEntity.getParameter(HOSTNAME)
                                                        .getValues().get(0));
        }
        return managerHosts;
    }
    
    /**
     * Update for a stored manager with the same four parameters as getFakeManagerEntity, passing
     * along the stored manager's timestamp.
     */
    private UpdateEntity getUpdateManagerEntity(RepositoryEntityType managerEntityType,
            String hostName, String username, String password, 
                String name, String description, RepositoryEntity originalManagerEntity)
    {
        Map<RepositoryEntityTypeParameter,List<Object>> valuesMap = new HashMap<RepositoryEntityTypeParameter,List<Object>>();
        List<Object> paramValue = new ArrayList<Object>();
        paramValue.add(hostName);
        List<Object> paramValue1 = new ArrayList<Object>();
        paramValue1.add(username);
        List<Object> paramValue2 = new ArrayList<Object>();
        paramValue2.add(password);
        List<Object> paramValue3 = new ArrayList<Object>();
        paramValue3.add(ArrayType.HP_LEFTHAND.toString());
        valuesMap.put(managerEntityType.getParameter(HOSTNAME), paramValue);
        valuesMap.put(managerEntityType.getParameter(USERNAME), paramValue1);
        valuesMap.put(managerEntityType.getParameter(PASSWORD), paramValue2);
        valuesMap.put(managerEntityType.getParameter(ARRAY_TYPE), paramValue3);
        UpdateEntity updateEntity = new UpdateEntity(originalManagerEntity,name, description, valuesMap, originalManagerEntity.getTimestamp());
        return updateEntity;
    }
    
    /**
     * New manager entity not yet in the repository, holding host, login name, password and the
     * LeftHand array type as single-value lists.
     */
    private FakeEntity getFakeManagerEntity(RepositoryEntityType managerEntityType,
            String hostName, String username, String password, 
            String name, String description)
    {
        Map<RepositoryEntityTypeParameter,List<Object>> valuesMap = new HashMap<RepositoryEntityTypeParameter,List<Object>>();
        List<Object> paramValue = new ArrayList<Object>();
        paramValue.add(hostName);
        List<Object> paramValue1 = new ArrayList<Object>();
        paramValue1.add(username);
        List<Object> paramValue2 = new ArrayList<Object>();
        paramValue2.add(password);
        List<Object> paramValue3 = new ArrayList<Object>();
        paramValue3.add(ArrayType.HP_LEFTHAND.toString());
        valuesMap.put(managerEntityType.getParameter(HOSTNAME), paramValue);
        valuesMap.put(managerEntityType.getParameter(USERNAME), paramValue1);
        valuesMap.put(managerEntityType.getParameter(PASSWORD), paramValue2);
        valuesMap.put(managerEntityType.getParameter(ARRAY_TYPE), paramValue3);
        FakeEntity fakeEntity = new FakeEntity(name, description, valuesMap, managerEntityType, null);
        return fakeEntity;
    }
        
    /**
     * Returns the first array entity whose Unique Identifier matches, or null after logging at
     * information level when none does.
     */
    private RepositoryEntity getLHArray(String arrayId)
    {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put(UNIQUE_IDENTIFER, arrayId);

        List<RepositoryEntity> arrayList = new ArrayList<RepositoryEntity>();
        arrayList.addAll(repositoryFactory.getEntities(LH_ARRAY_ENTITY_TYPE, queryParams));
        if (arrayList.isEmpty())
        {
            String errorMessage = "Failed to retrieve LeftHand array with identifier :" + arrayId;
            LoggingHelper.log(Severity.INFORMATION, "LH manager not in repository:", errorMessage, null);
            return null;
        }
        return arrayList.get(0);
    }
    
    /**
     * Returns the first manager entity whose Host Name matches, or null after logging at
     * information level when none does.
     */
    private RepositoryEntity getLHManager(String hostName)
    {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put(HOSTNAME, hostName);

        List<RepositoryEntity> managerList = new ArrayList<RepositoryEntity>();
        managerList.addAll(repositoryFactory.getEntities(LH_MANAGER_ENTITY_TYPE, queryParams));
        if (managerList.isEmpty())
        {
            String errorMessage = "Failed to retrieve LeftHand manager with hostname :" + hostName;
            LoggingHelper.log(Severity.INFORMATION, "LH manager not in repository:", errorMessage, null);
            return null;
        }
        return managerList.get(0);
    }
    
    /**
     * Tests the management connection through each array factory whose first supported type is
     * LeftHand. A communication failure records one problem whose value is the hostname and
     * username; any other exception, including one from reading a factory's supported types,
     * records one whose value holds only the hostname. Each failing factory adds its own entry.
     */
    private void validateLHManager(String hostname, String username, String password)
    {
        for (ArrayFactory factory : FactoryAccess.getInstance().getArrayFactories())
        {
            try
            {
                ArrayType type = (ArrayType) factory.getSupportedArrayTypes().get(0);
                if(type.equals(ArrayType.HP_LEFTHAND))
                {
                    factory.checkManagementConnection(hostname, username, password);
                }
            }
            catch (ArrayCommunicationException e)
            {
                LoggingHelper.logException("Validation failed for the CV Server with hostname: " + hostname, e);

                invalidParameters.add("Hostname or Username-password combination");
                List<Object> hostPassValue = new ArrayList<Object>();
                hostPassValue.add(hostname);
                hostPassValue.add(username);
                
                invalidParamValues.add(hostPassValue);
                parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
                parameterProblemsContent.add("Valid parameters needed.");
            }
            catch(Exception e)
            {
                LoggingHelper.logException("Connection to the CV server failed for hostname: " + hostname
                        + ", username: " + username, e);
                
                invalidParameters.add("Hostname or Username-password combination");
                
                invalidParamValues.add(Collections.singletonList("Hostname=" + hostname));
                parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
                parameterProblemsContent.add("Valid parameters needed.");
            }
        }
    }
    
    /**
     * Records one problem: UNEXPECTED_NULL for a null or empty value, OVERSIZED_FIELD for one
     * longer than the limit. For example, with a limit of 64 a 70-character value gives
     * OVERSIZED_FIELD with "Minimum length: 1 and Maximum Length: 64"; a null value is stored as a
     * one-element list holding null.
     */
    private void checkLength(String field, String value, int length)
    {
        if (value == null || value.length()<1 || value.length() > length)
        {
           
            CfgInvalidParametersException.Problem problem;

            if (value == null || value.length()<1)
            {
                problem = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
            }
            else
            {
                problem = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
            }

            String problemContent = "Minimum length: 1 and Maximum Length: " + length;

            invalidParameters.add(field);
            invalidParamValues.add(Collections.singletonList(value));
            parameterProblems.add(problem);
            parameterProblemsContent.add(problemContent);
        }
    }
}
