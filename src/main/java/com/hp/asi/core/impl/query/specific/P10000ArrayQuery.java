/*
 * Turns a request to register a P10000 storage array into one query result and, once that result
 * is committed, removes management servers the array no longer uses. executeQuery first checks the
 * lengths of the entity name, description and credentials and tests the management connection.
 * Each problem goes into four parallel lists, and any problem ends the call with one exception. It
 * then asks QueryHelper for the arrays behind the host and compares them with the repository,
 * returning a new, updated or unchanged array entity. completeQuery expects that result list and
 * deletes management servers dropped by an update.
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

/**
 * A P10000ArrayQuery is an implementation of the BaseQuery that (1) validates
 * the parameters, and (2) builds the entity based on the provided query result.
 * <p/>
 */
public class P10000ArrayQuery extends BaseQuery {

    /**
     * A P10000ArrayQuery singleton instance.
     */
    private static P10000ArrayQuery singleton = null;
    /**
     * Host Name field name.
     */
    private static final String HOSTNAME = "Host Name";
    /**
     * Login Name field name.
     */
    private static final String USERNAME = "Login Name";
    /**
     * Password field name.
     */
    private static final String PASSWORD = "Password";
    /**
     * P10000 management server entity type.
     */
    private static final String P10000_MANAGEMENT_SERVER_ENTITY_TYPE = "Storage Array Manager";
    /**
     * P10000 array entity type.
     */
    private static final String P10000_ARRAY_ENTITY_TYPE = "Storage Array";
    /**
     * Array type parameter name.
     */
    private static final String MANAGER_ARRAY_TYPE = "Array Type";
    /**
     * Display name parameter name.
     */
    private static final String DISPLAY_NAME = "Display Name";
    /**
     * Unique identifier parameter name.
     */
    private static final String UNIQUE_IDENTIFER = "Unique Identifier";
    /**
     * Managing Servers parameter name.
     */
    private static final String MANAGING_SERVERS = "Managing Servers";
    /**
     * Array Type parameter name.
     */
    private static final String ARRAY_TYPE = "Array Type";

    /**
     * These four lists run in parallel: entry i of each describes the same problem. They are
     * refilled on every executeQuery call by checkLength and validateP10000ManagementServer and
     * handed together to CfgInvalidEntityParametersException. Because they live on the shared
     * singleton, executeQuery is synchronized so two calls cannot mix their entries.
     */
    private List<String> invalidParameters;
    private List<Object> invalidParamValues;
    private List<CfgInvalidParametersException.Problem> parameterProblems;
    private List<Object> parameterProblemsContent;

    /**
     * Get the singleton instance for this class.
     * <p/>
     * @return the singleton instance
     */
    public static synchronized P10000ArrayQuery getInstance() {
        // The instance is created lazily on first use, and the method lock keeps two threads from
        // each creating their own copy.
        if (singleton == null) {
            singleton = new P10000ArrayQuery();
        }
        return singleton;
    }

    /**
     * Produces exactly one result, labelled "Fake Entity" when no stored array has the discovered
     * identifier, "Update Entity" when a stored array differs in any compared field, and "Original
     * Entity" when nothing changed. Invalid input ends the call with
     * CfgInvalidEntityParametersException. An empty or failed array lookup, or a name clash with a
     * management server, ends it with CfgException.
     */
    @Override
    public synchronized List<QueryResult> executeQuery(String entityName, String entityDescription,
            Map<String, List<Object>> queryParameters) 
                    throws CfgInvalidEntityParametersException, CfgException {
        // The lists are reset so that problems from an earlier call on the singleton never appear
        // in this call's exception.
        invalidParameters = new ArrayList<>();
        invalidParamValues = new ArrayList<>();
        parameterProblems = new ArrayList<>();
        parameterProblemsContent = new ArrayList<>();

        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        // The length limits come from the repository factory, so checkLength enforces the same
        // bounds the repository uses.
        int maxNameLength = repositoryFactory.getMaxNameLength();
        int maxDescriptionLength = repositoryFactory.getMaxDescriptionLength();
        int maxParameterValueLength = repositoryFactory.getMaxParameterValueLength();
        // The map must hold a non-empty list under each of the three keys; only the first value of
        // each is used.
        String hostName = (String) queryParameters.get(HOSTNAME).get(0);
        String userName = (String) queryParameters.get(USERNAME).get(0);
        String password = (String) queryParameters.get(PASSWORD).get(0);

        // validate that fields have expected value
        checkLength("Entity Name", entityName, maxNameLength);
        // The description is optional and is checked only when non-empty, while the name is always
        // checked, so a null or empty name is recorded as UNEXPECTED_NULL.
        if (entityDescription != null && entityDescription.length() > 0) {
            checkLength("Entity Description", entityDescription, maxDescriptionLength);
        }

        checkLength(HOSTNAME, hostName, maxParameterValueLength);
        checkLength(USERNAME, userName, maxParameterValueLength);
        checkLength(PASSWORD, password, maxParameterValueLength);

        // The connection test runs only when all three credentials are present and non-empty.
        // Blank values have already been recorded by checkLength, so no connection is attempted
        // with them.
        if (hostName != null && userName != null && password != null
                && !(hostName.isEmpty() || userName.isEmpty() || password.isEmpty())) {
            validateP10000ManagementServer(hostName, userName, password);
        }

        // All collected problems are reported together in one exception before any array is
        // queried, so an invalid request never reaches the array lookup below.
        if (!invalidParameters.isEmpty()) {
            throw new CfgInvalidEntityParametersException(invalidParameters,
                    invalidParamValues, parameterProblems, parameterProblemsContent);
        }

        // The list stays null if the lookup throws, and the check below treats that the same as an
        // empty result.
        List<ManagedArray> managedArrays = null;

        try {
            managedArrays = QueryHelper.getManagedArrays(ArrayType.HP_P10000, hostName, userName, password);
        } catch (ArrayCommunicationException e) {
            LoggingHelper.logException("Error occured while retrieving managed array.", e);
        }

        // if List is empty or if there is exception, then goes there.
        if (managedArrays == null || managedArrays.isEmpty()) {
            // Both a communication failure and a host managing no arrays end here with the same
            // CfgException naming the host.
            String errorMessage = "Failed to retrieve managed array for management server" + hostName;
            throw new CfgException(errorMessage);
        } else {
            // Duplicates are dropped while first-seen order is kept, so arrays reporting hosts a,
            // b, a give the list [a, b].
            List<String> managementServers = new ArrayList<>();
            // Get all unique servers only
            for (ManagedArray managedArray : managedArrays) {
                String host = managedArray.getManagementServer();
                if (!managementServers.contains(host)) {
                    managementServers.add(host);
                }
            }

            // The array entity may not share its name with one of its management servers.
            if (managementServers.contains(entityName)) {
                // The summary is used both as the logged title and as the exception message; the
                // detail with the name goes only to the log.
                String summary = "P10000 array entity name is the same as P10000 management server name";
                String detail = "Cannot add P10000 array entity with name "
                        + entityName + " because there exists a P10000 management server with the same name";
                LoggingHelper.log(Severity.ERROR, summary, detail, null);
                throw new CfgException(summary);
            }

            // Only the first managed array's identity is used. Its unique identifier is the key
            // getP10000Array searches the repository by.
            String arrayUniqueIdentifier = managedArrays.get(0).getName();
            String arrayDisplayName = managedArrays.get(0).getDisplayName();
            // A null return means no stored array has this identifier, which selects the
            // new-entity branch below.
            RepositoryEntity retrievedP10000 = getP10000Array(arrayUniqueIdentifier);
            RepositoryEntityType arrayEntityType = repositoryFactory.getEntityTypeByName(P10000_ARRAY_ENTITY_TYPE);
            RepositoryEntityType p10000ManagerEntityType = repositoryFactory.getEntityTypeByName(P10000_MANAGEMENT_SERVER_ENTITY_TYPE);

            // For a new array, every distinct management server becomes a FakeEntity whose entity
            // name and host name are both the server name and which shares the submitted
            // credentials.
            if (retrievedP10000 == null) {
                List<QueryResult> queryResults = new ArrayList<>();

                List<RepositoryEntity> managementServerEntities = new ArrayList<>();
                for (int i = 0; i < managementServers.size(); i++) {
                    managementServerEntities.add(getFakeManagerEntity(p10000ManagerEntityType,
                            managementServers.get(i),
                            userName, password, managementServers.get(i),
                            "P10000 management server of array " + arrayDisplayName));
                }

                // Parameters are keyed by the type parameter objects of the Storage Array type,
                // each holding a single-element value list except Managing Servers.
                Map<RepositoryEntityTypeParameter, List<Object>> parametersMap = new HashMap<>();

                List<Object> displayName = new ArrayList<>();
                displayName.add(arrayDisplayName);

                List<Object> uniqueIdentifier = new ArrayList<>();
                uniqueIdentifier.add(arrayUniqueIdentifier);

                List<Object> arrayType = new ArrayList<>();
                arrayType.add(ArrayType.HP_P10000.toString());

                parametersMap.put(arrayEntityType.getParameter(DISPLAY_NAME), displayName);
                parametersMap.put(arrayEntityType.getParameter(UNIQUE_IDENTIFER), uniqueIdentifier);
                // The managing servers parameter type accepts a list of servers, cast into a list of objects
                parametersMap.put(arrayEntityType.getParameter(MANAGING_SERVERS),
                        (List<Object>) (List<?>) managementServerEntities);
                parametersMap.put(arrayEntityType.getParameter(ARRAY_TYPE), arrayType);

                // The new array entity uses the caller's name and description, and its managing
                // servers are the fake server entities built above.
                FakeEntity arrayEntity = new FakeEntity(entityName, entityDescription,
                        parametersMap, arrayEntityType, null);
                queryResults.add(new QueryResultImpl("Fake Entity", arrayEntity));
                return queryResults;
            } else {
                RepositoryEntity originalArrayEntity = retrievedP10000;
                // This assumes the stored array has a Display Name parameter with at least one
                // value.
                String storedDisplayName = (String) originalArrayEntity.getParameter(DISPLAY_NAME).getValues().get(0);

                RepositoryEntityParameter managingServerEntity = originalArrayEntity.getParameter(MANAGING_SERVERS);

                List<RepositoryEntity> managingServerEntities = new ArrayList<>();
                // A stored array without a Managing Servers parameter is treated as having no
                // managing servers.
                if (managingServerEntity != null) {
                    managingServerEntities.addAll(managingServerEntity.getEntities());
                }

                // The stored credentials are read from the first managing server only. With no
                // servers they become empty strings, and since validation rejected empty
                // credentials, the comparison below then always selects an update.
                String storedManagementUsername = managingServerEntities.isEmpty() ? "" : (String) managingServerEntities.get(0).getParameter(USERNAME).getValues().get(0);
                String storedManagementPassword = managingServerEntities.isEmpty() ? "" : (String) managingServerEntities.get(0).getParameter(PASSWORD).getValues().get(0);

                // Names are taken from each server's Host Name parameter rather than from its
                // entity name.
                List<String> managingServerNames = getManagerNames(managingServerEntities);

                // Any difference selects an update. The size check together with containsAll
                // catches a replaced server: stored [a, b] against current [a, c] have equal
                // sizes, but containsAll fails on c.
                if (!storedDisplayName.equals(arrayDisplayName)
                        || managingServerEntities.size() != managementServers.size()
                        || !managingServerNames.containsAll(managementServers)
                        || !storedManagementUsername.equals(userName)
                        || !storedManagementPassword.equals(password)
                        || !originalArrayEntity.getName().equals(entityName)
                        || !originalArrayEntity.getDescription().equals(entityDescription)) {

                    Map<RepositoryEntityTypeParameter, List<Object>> parametersMap = new HashMap<>();
                    List<Object> displayName = new ArrayList<>();
                    displayName.add(arrayDisplayName);

                    List<Object> uniqueIdentifier = new ArrayList<>();
                    uniqueIdentifier.add(arrayUniqueIdentifier);

                    // Each current management server is resolved in one of three ways. A server
                    // not yet stored becomes a FakeEntity. A stored server with the same
                    // credentials is reused as is. A stored server whose credentials changed is
                    // wrapped in an UpdateEntity.
                    List<RepositoryEntity> managingEntities = new ArrayList<>();
                    for (String managementServerName : managementServers) {
                        String managementServerDescription = "P10000 management server of array " + arrayDisplayName;
                        if (!managingServerNames.contains(managementServerName)) {
                            managingEntities.add(getFakeManagerEntity(p10000ManagerEntityType,
                                    managementServerName,
                                    userName, password, managementServerName,
                                    managementServerDescription));
                        } else {
                            // assume the managing server exists
                            RepositoryEntity updateP10000ManagementServer = getP10000ManagementServer(managementServerName);
                            // getP10000ManagementServer returns null when nothing matches, so this
                            // line relies on the stored managing server still being found by its
                            // host name.
                            String username = (String) updateP10000ManagementServer.getParameter(USERNAME).getValues().get(0);
                            String pw = (String) updateP10000ManagementServer.getParameter(PASSWORD).getValues().get(0);
                            // The stored values are compared with the credentials that just passed
                            // the connection check.
                            if (username.equals(userName) && pw.equals(password)) {
                                // keep the original managing server entity
                                managingEntities.add(updateP10000ManagementServer);
                            } else {
                                managingEntities.add(getUpdateManagerEntity(p10000ManagerEntityType,
                                        managementServerName,
                                        userName, password, managementServerName,
                                        managementServerDescription, updateP10000ManagementServer));
                            }
                        }
                    }

                    // Update the array type
                    List<Object> arrayType = new ArrayList<>();
                    arrayType.add(ArrayType.HP_P10000.toString());

                    parametersMap.put(arrayEntityType.getParameter(DISPLAY_NAME), displayName);
                    parametersMap.put(arrayEntityType.getParameter(UNIQUE_IDENTIFER), uniqueIdentifier);
                    // The managing servers parameter type accepts a list of servers, cast into a list of objects
                    parametersMap.put(arrayEntityType.getParameter(MANAGING_SERVERS), (List<Object>) (List<?>) managingEntities);
                    parametersMap.put(arrayEntityType.getParameter(ARRAY_TYPE), arrayType);

                    // The update wraps the stored entity and carries its timestamp along with the
                    // new name, description and parameters.
                    UpdateEntity updateArrayEntity = new UpdateEntity(originalArrayEntity, entityName,
                            entityDescription, parametersMap, originalArrayEntity.getTimestamp());

                    return Collections.singletonList(new QueryResultImpl("Update Entity", updateArrayEntity));
                } else {
                    // Nothing compared has changed, so the stored entity is returned untouched.
                    return Collections.singletonList(new QueryResultImpl("Original Entity", originalArrayEntity));
                }
            }
        }
    }

    /**
     * Only the first result is inspected. When it is an UpdateEntity, the host names of managing
     * servers present on the stored array but absent from the update are collected. Each of those
     * servers is looked up and removed after super.completeQuery returns. New and unchanged
     * results skip the removal step entirely.
     */
    @Override
    public List<RepositoryEntity> completeQuery(List<QueryResult> queryResult, Date timestamp) {
        List<String> oldManagingServerHostnames = new ArrayList<>();
        RepositoryEntity entity = queryResult.get(0).getEntity();
        if (entity instanceof UpdateEntity) {
            UpdateEntity updateEntity = ((UpdateEntity) entity);
            RepositoryEntity originalEntity = updateEntity.getOriginalEntity();
            RepositoryEntityParameter managingServerEntity = originalEntity.getParameter(MANAGING_SERVERS);

            List<RepositoryEntity> managingServerEntities = new ArrayList<>();
            if (managingServerEntity != null) {
                managingServerEntities.addAll(managingServerEntity.getEntities());
            }

            // P10000 management servers in the repository that are not in the updated list of
            // P10000 management servers are removed from the repository.
            List<String> originalManagingServerNames = getManagerNames(managingServerEntities);
            List<String> updateManagingServerNames = getManagerNames(updateEntity.getParameter(MANAGING_SERVERS).getEntities());
            // The set difference leaves the dropped servers: original [a, b, c] against update [a,
            // c, d] gives [b].
            originalManagingServerNames.removeAll(updateManagingServerNames);
            oldManagingServerHostnames.addAll(originalManagingServerNames);
        }

        List<RepositoryEntity> entities = super.completeQuery(queryResult, timestamp);
        for (String managingServerHostname : oldManagingServerHostnames) {
            // Each dropped server is looked up again in the repository by its host name before it
            // is removed.
            RepositoryEntity oldManagingServer = getP10000ManagementServer(managingServerHostname);
            removeP10000Manager(oldManagingServer);
        }
        return entities;
    }

    /**
     * Deletion goes straight through the repository factory and is used only for servers dropped
     * by an update.
     */
    private void removeP10000Manager(RepositoryEntity repositoryEntity) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        repositoryFactory.removeEntity(repositoryEntity);
    }

    /**
     * Returns the first Host Name value of each entity in input order. Duplicates are kept, and an
     * empty input gives an empty list.
     */
    private List<String> getManagerNames(List<RepositoryEntity> repositoryEntities) {
        List<String> managingServerNames = new ArrayList<>();
        for (RepositoryEntity entity : repositoryEntities) {
            String managerName = (String) entity.getParameter(HOSTNAME).getValues().get(0);
            managingServerNames.add(managerName);
        }
        return managingServerNames;
    }

    /**
     * Builds the same four single-valued parameters as getFakeManagerEntity, with Array Type fixed
     * to HP_P10000. The result wraps the stored server entity and keeps its timestamp, so the
     * change is applied to that existing server.
     */
    private UpdateEntity getUpdateManagerEntity(RepositoryEntityType manageEntityType,
            String hostName, String userName,
            String password, String entityName,
            String entityDesc, RepositoryEntity updateEntity) {
        Map<RepositoryEntityTypeParameter, List<Object>> parametersMap = new HashMap<>();
        List<Object> hostNameParameter = new ArrayList<>();
        hostNameParameter.add(hostName);

        List<Object> userNameParameter = new ArrayList<>();
        userNameParameter.add(userName);

        List<Object> passwordParameter = new ArrayList<>();
        passwordParameter.add(password);

        List<Object> arrayTypeParameter = new ArrayList<>();
        arrayTypeParameter.add(ArrayType.HP_P10000.toString());

        parametersMap.put(manageEntityType.getParameter("Host Name"), hostNameParameter);
        parametersMap.put(manageEntityType.getParameter("Login Name"), userNameParameter);
        parametersMap.put(manageEntityType.getParameter("Password"), passwordParameter);
        parametersMap.put(manageEntityType.getParameter("Array Type"), arrayTypeParameter);

        return new UpdateEntity(updateEntity, entityName, entityDesc, parametersMap,
                updateEntity.getTimestamp());
    }

    /**
     * Builds a manager entity not yet in the repository from four single-valued parameters: host,
     * login, password, and Array Type fixed to HP_P10000.
     */
    private FakeEntity getFakeManagerEntity(RepositoryEntityType manageEntityType,
            String hostName, String userName,
            String password, String entityName,
            String entityDesc) {
        Map<RepositoryEntityTypeParameter, List<Object>> parametersMap = new HashMap<>();
        List<Object> hostNameParameter = new ArrayList<>();
        hostNameParameter.add(hostName);

        List<Object> userNameParameter = new ArrayList<>();
        userNameParameter.add(userName);

        List<Object> passwordParameter = new ArrayList<>();
        passwordParameter.add(password);

        List<Object> arrayTypeParameter = new ArrayList<>();
        arrayTypeParameter.add(ArrayType.HP_P10000.toString());

        parametersMap.put(manageEntityType.getParameter(HOSTNAME), hostNameParameter);
        parametersMap.put(manageEntityType.getParameter(USERNAME), userNameParameter);
        parametersMap.put(manageEntityType.getParameter(PASSWORD), passwordParameter);
        parametersMap.put(manageEntityType.getParameter(ARRAY_TYPE), arrayTypeParameter);

        return new FakeEntity(entityName, entityDesc, parametersMap, manageEntityType, null);
    }
    
    /**
     * Gets the P10000 array . If the array does not exist, then null is returned.
     *
     * @param p10000ArrayName (string) the P10000 unique identifier
     * @return array the P10000 array with the specified name
     */
    private RepositoryEntity getP10000Array(String p10000ArrayName) {
        // The search matches on the Unique Identifier parameter of Storage Array entities, and if
        // several match, the first one returned is used.
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parameterSearchTerms = new HashMap<>();
        parameterSearchTerms.put(UNIQUE_IDENTIFER, p10000ArrayName);
        List<RepositoryEntity> storageArrays = new ArrayList<>();
        storageArrays.addAll(repositoryFactory.getEntities(P10000_ARRAY_ENTITY_TYPE, parameterSearchTerms));
        if (storageArrays.isEmpty()) {
            String retrieveP10000ErrorMessage = "Failed to retrieve P10000 array with identifier :" + p10000ArrayName;
            LoggingHelper.log(Severity.INFORMATION, "P10000 management server not in repository:",
                    retrieveP10000ErrorMessage, null);
            return null;
        }
        return storageArrays.get(0);
    }

    /**
     * Gets the manager entity corresponding to a given fully qualified domain
     * name in the repository.
     *
     * @param managementServerHost The fully qualified domain name of the
     * managing host
     * @return a manager Entity present in the repository corresponding to the
     * fully qualified domain name. If the manager is not present, return null.
     */
    private RepositoryEntity getP10000ManagementServer(String managementServerHost) {
        // The search matches on the Host Name parameter of Storage Array Manager entities. The
        // first match is returned, and a miss is logged at information level before returning
        // null.
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parameterSearchTerms = new HashMap<>();
        parameterSearchTerms.put(HOSTNAME, managementServerHost);
        List<RepositoryEntity> managementServers = new ArrayList<>();
        managementServers.addAll(repositoryFactory.getEntities(P10000_MANAGEMENT_SERVER_ENTITY_TYPE,
                parameterSearchTerms));
        if (managementServers.isEmpty()) {
            String retrieveP10000ServerErrorMessage =
                    "Failed to retrieve P10000 management server with hostname :" + managementServerHost;
            LoggingHelper.log(Severity.INFORMATION, "P10000 management server not in repository:",
                    retrieveP10000ServerErrorMessage, null);

            return null;
        }
        return managementServers.get(0);
    }

    /**
     * Runs the connection check for every array factory whose first supported type is HP_P10000.
     * Each failing factory appends one entry to all four parallel lists. An
     * ArrayCommunicationException records the host and user pair. Any other exception, including
     * one thrown while reading a factory's supported types, records only the host.
     */
    private void validateP10000ManagementServer(String hostName, String userName, String password) {
        List<? extends ArrayFactory> arrayFactories = FactoryAccess.getInstance().getArrayFactories();
        for (ArrayFactory arrayFactory : arrayFactories) {
            try {
                // Only the first supported type of each factory is examined when deciding whether
                // it handles P10000 arrays.
                ArrayType arrayType = (ArrayType) arrayFactory.getSupportedArrayTypes().get(0);
                if (arrayType.equals(ArrayType.HP_P10000)) {
                    arrayFactory.checkManagementConnection(hostName, userName, password);
                }
            } catch (ArrayCommunicationException e) {
                LoggingHelper.logException("Validation failed for the P10000 management server with hostname: " + hostName, e);
                invalidParameters.add("Hostname or Username-password combination");
                List<Object> subList = new ArrayList<>();
                subList.add(hostName);
                subList.add(userName);
                invalidParamValues.add(subList);
                parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
                parameterProblemsContent.add("Valid parameters needed.");
            } catch (Exception e) {
                LoggingHelper.logException("Connection to the P10000 management server failed for hostname: " + hostName
                        + ", username: " + userName, e);
                invalidParameters.add("Hostname or Username-password combination");
                invalidParamValues.add(Collections.singletonList("Hostname=" + hostName));
                parameterProblems.add(CfgInvalidParametersException.Problem.INCORRECT);
                parameterProblemsContent.add("Valid parameters needed.");
            }
        }
    }

    /**
     * Check the length.
     * <p/>
     * @param fieldName the field name
     * @param fieldValue the field value
     * @param maxLength the maximum length
     */
    private void checkLength(String fieldName, String fieldValue, int maxLength) {
        // A value passes when it is non-null and 1 to maxLength characters long. With a limit of
        // 10, "" or null is recorded as UNEXPECTED_NULL, and a 12-character value is recorded as
        // OVERSIZED_FIELD.
        if (!(fieldValue != null && fieldValue.length() >= 1 && fieldValue.length() <= maxLength)) {
            CfgInvalidParametersException.Problem fieldProblem;
            if (fieldValue != null && fieldValue.length() >= 1) {
                fieldProblem = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
            } else {
                fieldProblem = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
            }
            // Both problem kinds share this content text, which states the allowed range.
            String fieldProblemContent = "Minimum length: 1 and Maximum Length: " + maxLength;
            invalidParameters.add(fieldName);
            // The value is wrapped in its own list so a null value can still be recorded, and all
            // four lists grow by one entry together.
            invalidParamValues.add(Collections.singletonList(fieldValue));
            parameterProblems.add(fieldProblem);
            parameterProblemsContent.add(fieldProblemContent);
        }
    }
}
