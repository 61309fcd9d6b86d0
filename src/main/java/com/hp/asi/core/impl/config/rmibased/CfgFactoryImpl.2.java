/*
 * Exposes the configuration service: it validates a session token, reads or changes
 * configurations, configuration types, their parameters and entities through a shared repository
 * factory, and converts each repository object into its Cfg counterpart through make... helpers.
 * Every public method first resolves the session key to a user name through the shared
 * authentication object and throws NotAuthenticatedException when that yields null, before
 * touching the repository. updateConfiguration and removeEntity also generate a request id, log
 * start lines and rename the calling thread. Repository failures are logged and usually rethrown
 * as an Error carrying a localized message, while a few checked Cfg exceptions pass through
 * unchanged.
 */
package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgAlreadyModifiedException;
import com.hp.asi.core.api.config.CfgConfiguration;
import com.hp.asi.core.api.config.CfgConfigurationParameter;
import com.hp.asi.core.api.config.CfgConfigurationType;
import com.hp.asi.core.api.config.CfgConfigurationTypeParameter;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgInvalidIdentifierException;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.config.CfgNotRemovableException;
import com.hp.asi.core.api.config.ElementNotFoundException;
import com.hp.asi.core.api.repository.AlreadyModifiedException;
import com.hp.asi.core.api.repository.NotRemovableException;
import com.hp.asi.core.api.repository.PersistenceFailedException;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationParameter;
import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.RepositoryHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CfgFactoryImpl implements CfgFactory {

    /**
     * Changes a configuration either in place or, when the repository says it cannot be updated,
     * by keeping the old one under a renamed label and adding a fresh configuration that takes
     * over pending jobs. Returns true on every normal exit; failures surface only as exceptions.
     */
    @Override
    public boolean updateConfiguration(String sessionKey, String configId, Date asOfDate, String name, String description,
            Map<CfgConfigurationTypeParameter, List<Object>> parms) throws NotAuthenticatedException, RemoteException,
            CfgException {

        // The token check runs before anything is logged, so a rejected session leaves no start
        // line behind.
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        // The three labels pair up in order with name, description and parms when the parameter
        // description is built for the log.
        String requestId = generateRequestId();
        String paramString = generateParameterDescription(new String[]{ "Configuration newName",
            "Configuration newDescription", "Configuration newParameters" }, name, description, parms);

        String operationString = requestId + ": User \"" + userName + "\" requested to modify a configuration";
        String startString = "Starting " + operationString;

        LoggingHelper.log(Severity.INFORMATION, startString, paramString, null);
        // The current thread keeps the request id as its name for the rest of this call; nothing
        // here restores the previous name.
        Thread.currentThread().setName(requestId);

        try {
            // The configuration is looked up by id first because its type supplies the parameter
            // definitions that the incoming values are mapped onto.
            RepositoryConfiguration repoConfig = rf.getConfiguration(configId);
            if (null == repoConfig) {
                String errorMesg = "Configuration not found for the specified identifier ";
                LoggingHelper.log(Severity.ERROR, errorMesg, paramString, null);
                throw new CfgInvalidIdentifierException(errorMesg);
            }

            RepositoryConfigurationType rConfigType = repoConfig.getType();
            // Incoming Cfg parameter keys are translated into repository type parameters by name,
            // so rParms ends up with one entry per entry in parms, each holding an empty list when
            // no values were supplied.
            Map<RepositoryConfigurationTypeParameter, List<Object>> rParms = new HashMap<RepositoryConfigurationTypeParameter, List<Object>>();
            for (Map.Entry<CfgConfigurationTypeParameter, List<Object>> entry : parms.entrySet()) {
                CfgConfigurationTypeParameter key = entry.getKey();
                List<Object> valueList = entry.getValue();
                // Look up the repository type parameter by its name
                RepositoryConfigurationTypeParameter rTypeParam = rConfigType.getParameter(key.getName());
                List<Object> rValues = new ArrayList<Object>();
                // if no values are sent leave empty rValues
                if (valueList != null && valueList.size() != 0) {
                    // Only the first element decides how the whole list is treated: if it is a
                    // CfgEntity, every element is resolved by id to its repository entity;
                    // otherwise the values are copied as they are.
                    if (valueList.get(0) instanceof CfgEntity) {
                        for (CfgEntity cEntity : (List<CfgEntity>) (Object) valueList) {
                            RepositoryEntity rEntity = rf.getEntity(cEntity.getId());
                            rValues.add(rEntity);
                        }
                    } else {
                        // The solution manager key is stored in upper case, only its first value is kept
                        if (rTypeParam.getName().equals("Solution Manager Key")
                                && !valueList.isEmpty()) {
                            // The first value is treated as a String. For example ["ab12", "cd"]
                            // becomes ["AB12"], because the later values are dropped, while an
                            // empty string is stored unchanged.
                            String solnMgrKey = (String) valueList.get(0);
                            if (solnMgrKey.length() > 0) {
                                solnMgrKey = solnMgrKey.toUpperCase();
                            }
                            rValues.add(solnMgrKey);
                        } else {
                            rValues.addAll(valueList);
                        }
                    }
                }
                // The repository type parameter becomes the key, so two incoming keys with the
                // same name map to the same entry and the later one replaces the earlier.
                rParms.put(rTypeParam, rValues);
            }

            // verify if the new parameter values are valid
            new ValidateConfigurationImpl().validate(name, description, makeCfgConfigurationType(rConfigType), parms, false);

            // Update in place when allowed, otherwise keep the old configuration and add a new one
            if (isConfigurationUpdatable(repoConfig)) {
                // Validation has already run against the original Cfg parameters, so a
                // CfgInvalidParametersException from it leaves the repository untouched on both
                // branches.
                rf.updateConfiguration(repoConfig, asOfDate, name, description, rParms);
            } else {
                // Rename the old configuration as a previous version
                repoConfig.setInfo(repoConfig.getName() + " Version 1",
                        repoConfig.getDescription());

                // For example, a configuration named "Nightly" is relabelled "Nightly Version 1"
                // with its description kept, and the new configuration receives the requested
                // name, description, the same type and the translated parameters.
                RepositoryConfiguration newConf = rf.addConfiguration(name, description, rConfigType, rParms);

                // Point all pending jobs to the new configuration
                List<RepositoryJob> jobs = rf.getJobs(repoConfig);
                // Jobs are fetched for the old configuration, so only jobs that referenced it
                // before the change are considered.
                for (RepositoryJob job : jobs) {
                    Progress progress = job.getStatus();
                    // Jobs already COMPLETED or CANCELLED keep pointing at the old configuration,
                    // so their history stays tied to the settings they ran with; every other
                    // status is moved to newConf.
                    if (!progress.equals(Progress.COMPLETED) && !progress.equals(Progress.CANCELLED)) {
                        job.setConfiguration(newConf);
                    }
                }
            }

            return true;
        } catch (CfgInvalidParametersException e) {
            LoggingHelper.logException(e.getMessage(), e);
            throw e;
        } catch (ElementNotFoundException e) {
            LoggingHelper.logException(e.getMessage(), e);
            throw e;
        } catch (AlreadyModifiedException e) {
            LoggingHelper.logException(e.getMessage(), e);
            throw new CfgAlreadyModifiedException(e.getMessage());
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem occurred for " + operationString, e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_UpdateConfigError);
            throw new Error(errString);
        } catch (Error err) {
            LoggingHelper.logError("Unexpected problem occurred for " + operationString, err);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_UpdateConfigError);
            throw new Error(errString);
        }

    }

    /**
     * Returns every configuration in the repository, converted one by one and in the order the
     * repository list gives them; any failure becomes an Error with a localized retrieval message.
     */
    @Override
    public List<CfgConfiguration> getAllConfigurations(String sessionKey) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            List<RepositoryConfiguration> repoConfigList = rf.getAllConfigurations();

            List<CfgConfiguration> cfgConfigList = new ArrayList<CfgConfiguration>();
            for (RepositoryConfiguration repoConfig : repoConfigList) {
                cfgConfigList.add(makeCfgConfiguration(repoConfig));
            }
            return cfgConfigList;
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem retrieving configurations", e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigError);
            throw new Error(errString);
        }
    }

    @Override
    public CfgConfiguration getConfiguration(String sessionKey, String configId) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            RepositoryConfiguration repoConfig = rf.getConfiguration(configId);
            // An unknown id is not an error here: it is logged at information level and null is
            // returned.
            if (null == repoConfig ) {
                LoggingHelper.log(Severity.INFORMATION,
                        "Could not retrieve configuration with id:" + configId, null, null);
                return null;
            }
            return makeCfgConfiguration(repoConfig);
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem retrieving configuration with id:" + configId, e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigError);
            throw new Error(errString);
        }
    }

    /**
     * Looks a configuration up by its name instead of its id; a missing name yields null rather
     * than an exception.
     */
    @Override
    public CfgConfiguration getConfigurationByName(String sessionKey, String name) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            RepositoryConfiguration repoConfig = rf.getConfigurationByName(name);
            if (null == repoConfig) {
                LoggingHelper.log(Severity.INFORMATION,
                        "Could not retrieve configuration with name:" + name, null, null);
                return null;
            }
            return makeCfgConfiguration(repoConfig);
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem retrieving configuration with name:" + name, e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigError);
            throw new Error(errString);
        }
    }

    /**
     * Returns the configurations of one type. The type id is resolved first, and the
     * configurations are then fetched for that repository type object.
     */
    @Override
    public List<CfgConfiguration> getConfigurations(String sessionKey, String typeId) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        try {
            RepositoryConfigurationType rType= rf.getConfigurationType(typeId);

            if (null == rType) {
                throw new CfgInvalidIdentifierException(typeId);
            }
            List<RepositoryConfiguration> repoConfigList = rf.getConfigurations(rType);

            List<CfgConfiguration> cfgConfigList = new ArrayList<CfgConfiguration>();
            for (RepositoryConfiguration repoConfig : repoConfigList) {
                cfgConfigList.add(makeCfgConfiguration(repoConfig));
            }
            return cfgConfigList;
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem retrieving configurations ", e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigError);
            throw new Error(errString);
        }
    }

    /**
     * Lists all configuration types, each converted through makeCfgConfigurationType; the list is
     * empty when the repository has none.
     */
    @Override
    public List<CfgConfigurationType> getAllConfigurationTypes(String sessionKey) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            List<RepositoryConfigurationType> repoConfigTypes = rf.getAllConfigurationTypes();
            List<CfgConfigurationType> cfgConfigTypes = new ArrayList<CfgConfigurationType>();
            for (RepositoryConfigurationType rType : repoConfigTypes) {
                cfgConfigTypes.add(makeCfgConfigurationType(rType));
            }
            return cfgConfigTypes;
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem retrieving configuration types ", e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigTypeError);
            throw new Error(errString);
        }
    }

    /**
     * Resolves one configuration type by id, returning null when the repository has no such type.
     */
    @Override
    public CfgConfigurationType getConfigurationType(String sessionKey, String typeId) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            RepositoryConfigurationType rCfgType= rf.getConfigurationType(typeId);
            if (null == rCfgType) {
                LoggingHelper.log(Severity.INFORMATION,
                        "Could not retrieve configuration type with id:" + typeId, null, null);
                return null;
            }
            return makeCfgConfigurationType(rCfgType);
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem retrieving configuration type with id: " + typeId, e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigError);
            throw new Error(errString);
        }
    }

    /**
     * Same as the id lookup above, but by type name and with the type-retrieval error text on
     * failure.
     */
    @Override
    public CfgConfigurationType getConfigurationTypeByName(String sessionKey, String typeName) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            RepositoryConfigurationType rCfgType = rf.getConfigurationTypeByName(typeName);
            if (null == rCfgType) {
                LoggingHelper.log(Severity.INFORMATION,
                        "Could not retrieve configuration type with name:" + typeName, null, null);
                return null;
            }
            return makeCfgConfigurationType(rCfgType);
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem retrieving configuration type ", e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigTypeError);
            throw new Error(errString);
        }
    }

    /**
     * Returns the stored parameter values of one configuration. The id is resolved to a repository
     * configuration before its parameters are fetched.
     */
    @Override
    public List<CfgConfigurationParameter> getConfigurationParameters(String sessionKey, String configId) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            RepositoryConfiguration repoConfig = rf.getConfiguration(configId);
            if (null == repoConfig) {
                throw new CfgInvalidIdentifierException(configId);
            }
            List<RepositoryConfigurationParameter> rConfigParms = rf.getConfigurationParameters(repoConfig);
            List<CfgConfigurationParameter> cConfigParms = new ArrayList<CfgConfigurationParameter>();
            for (RepositoryConfigurationParameter rParm : rConfigParms) {
                cConfigParms.add(makeCfgConfigurationParameter(rParm));
            }
            return cConfigParms;
        } catch (Exception e) {
            LoggingHelper.logException("Unexpected problem retrieving configuration parametrs ", e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigParmsError);
            throw new Error(errString);
        }
    }

    /**
     * Finds a parameter by name within the configuration whose id the given CfgConfiguration
     * carries; the repository object is re-read, so any other field of config is ignored.
     */
    @Override
    public CfgConfigurationParameter getConfigurationParameter(String sessionKey,
            CfgConfiguration config, String parmName) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            // A null config makes config.getId() throw inside the try, so it reaches the caller as
            // the localized Error.
            RepositoryConfiguration rConfig = rf.getConfiguration(config.getId());
            return makeCfgConfigurationParameter(rf.getConfigurationParameterByName(rConfig, parmName));
        } catch (Exception ex) {
            LoggingHelper.logException("Could not retrieve configuration parameter", ex);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigParmsError);
            throw new Error(errString);
        }
    }

    /**
     * Variant that identifies the parameter by its type-parameter id rather than by name: both the
     * configuration and the type parameter are re-read from the repository by id.
     */
    @Override
    public CfgConfigurationParameter getConfigurationParameter(String sessionKey,
            CfgConfiguration config, CfgConfigurationTypeParameter type) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            RepositoryConfiguration rConfig = rf.getConfiguration(config.getId());
            RepositoryConfigurationTypeParameter rType = rf.getConfigurationTypeParameter(type.getId());
            return makeCfgConfigurationParameter(rf.getConfigurationParameter(rConfig, rType));
        } catch (Exception e) {
            LoggingHelper.logException("Could not retrieve configuration parameter", e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigParmsError);
            throw new Error(errString);
        }
    }

    /**
     * Returns one configuration type parameter by id, or null when the repository has none with
     * that id.
     */
    @Override
    public CfgConfigurationTypeParameter getConfigurationTypeParameter(String sessionKey, String ctPid) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            RepositoryConfigurationTypeParameter repoParm = rf.getConfigurationTypeParameter(ctPid);
            if (null == repoParm) {
                return null;
            }
            return makeCfgConfigurationTypeParameter(repoParm);
        } catch (Exception e) {
            LoggingHelper.logException("Could not retrieve configuration type parameter", e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigTypeParmsError);
            throw new Error(errString);
        }
    }

    /**
     * Returns the parameters of a configuration type that a user is expected to supply.
     */
    @Override
    public List<CfgConfigurationTypeParameter> getConfigurationTypeParameters(String sessionKey, String typeId) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        try {
            RepositoryConfigurationType rConfigType = rf.getConfigurationType(typeId);
            if (null == rConfigType) {
                throw new CfgInvalidIdentifierException(typeId);
            }
            List<RepositoryConfigurationTypeParameter> rParms = rf.getConfigurationTypeParameters(rConfigType);
            List<CfgConfigurationTypeParameter> cParms = new ArrayList<CfgConfigurationTypeParameter>();
            for (RepositoryConfigurationTypeParameter rParm : rParms) {
                // Parameters not flagged as user input are left out, so the result can be shorter
                // than the repository's list and may even be empty.
                if (rParm.isUserInput()) {
                    cParms.add(makeCfgConfigurationTypeParameter(rParm));
                }
            }
            return cParms;
        } catch (Exception e) {
            LoggingHelper.logException("Could not retrieve configuration type parameters", e);
            String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RetrieveConfigTypeParmsError);
            throw new Error(errString);
        }
    }

    /**
     * Asks the repository whether an entity can be removed. Unlike most methods here, no failures
     * are caught, so RemoteException and runtime exceptions reach the caller directly.
     */
    @Override
    public boolean isEntityRemovable(String sessionKey, String entityId) throws NotAuthenticatedException, RemoteException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        RepositoryEntity rEntity = rf.getEntity(entityId);
        return rf.isEntityRemovable(rEntity);
    }

    /**
     * Removes an entity, choosing the repository removal call by the entity's type and array type,
     * and maps repository removal failures onto CfgNotRemovableException with a localized message
     * naming the entity.
     */
    @Override
    public void removeEntity(String sessionKey, String entityId) throws NotAuthenticatedException, RemoteException,
            CfgNotRemovableException, ElementNotFoundException, CfgException {

        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        String requestId = generateRequestId();
        String paramString = generateParameterDescription(new String[]{ "Entity Id" }, entityId);

        String operationString = requestId + ": User \"" + userName + "\" requested to remove a entity";
        String startString = "Starting " + operationString;

        LoggingHelper.log(Severity.INFORMATION, startString, paramString, null);
        Thread.currentThread().setName(requestId);

        // This check comes after the start line is logged and the thread is renamed, so a null id
        // still leaves a start entry in the log.
        if (null == entityId) {
            throw new CfgInvalidIdentifierException(entityId);
        }

        // A missing entity is not an error: rEntity stays null, the removal block is skipped and
        // only the completion line is logged.
        RepositoryEntity rEntity = rf.getEntity(entityId);

        if (null != rEntity) {

            try {
                // Only entities of type "Storage Array Manager" get the extra array-type check;
                // all other types go straight to the plain removal.
                if ("Storage Array Manager".equals(rEntity.getType().getName())) {
                    String id = RepositoryHelper.getParameterValue(rEntity, "Array Type");
                    // The comparison ignores case, and a null parameter value compares as unequal,
                    // which sends the entity to the plain removal path.
                    if (ArrayType.HP_EVA.toString().equalsIgnoreCase(id)) {
                        // This path returns at once, so unlike the other paths no completion line
                        // is logged for it.
                        rf.removeCVServerEntity(rEntity);
                        return;
                    } else {
                        rf.removeEntity(rEntity);
                    }
                } else {
                    rf.removeEntity(rEntity);
                }
            } catch (PersistenceFailedException e) {
                LoggingHelper.logException("Unexpected problem occured", e);
                String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RemoveEntityFailedError, rEntity.getName());
                throw new CfgNotRemovableException(errString);
            } catch (NotRemovableException e) {
                LoggingHelper.logException("Entity cannot be removed", e);
                String errString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RemoveEntityFailedError, rEntity.getName());
                throw new CfgNotRemovableException(errString);
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }

        // Reached after a plain removal, after an IllegalArgumentException that the catch above
        // swallows, or when the entity was not found. The description records rEntity as the
        // result, which is null in the not-found case.
        String completionString = "Completing " + operationString;
        String description = generateParameterDescription(new String[]{ "Result" }, rEntity);
        LoggingHelper.log(Severity.INFORMATION, completionString, description, null);
    }

    /**
     * Returns every entity, converted through makeCfgEntity. Nothing is caught here, so repository
     * exceptions reach the caller unchanged.
     */
    @Override
    public List<CfgEntity> getAllEntities(String sessionKey) throws NotAuthenticatedException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        List<RepositoryEntity> repEntities = rf.getAllEntities();
        List<CfgEntity> cfgEntities = new ArrayList<CfgEntity>();
        for (RepositoryEntity repEnt : repEntities) {
            cfgEntities.add(makeCfgEntity(repEnt));
        }
        return cfgEntities;
    }

    @Override
    public CfgEntity getEntity(String sessionKey, String entityId) throws NotAuthenticatedException, CfgException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        // A null id is rejected before the repository is asked; an unknown non-null id instead
        // yields null.
        if (null == entityId) {
            throw new CfgInvalidIdentifierException(entityId);
        }
        RepositoryEntity entity = rf.getEntity(entityId);
        if (null == entity) {
            LoggingHelper.log(Severity.INFORMATION,
                    "Could not retrieve entity with id:" + entityId, null, null);
            return null;
        }
        return makeCfgEntity(entity);
    }

    /**
     * Looks up an entity by type name and entity name. A null type is rejected before the try, so
     * that case reaches the caller as CfgInvalidIdentifierException.
     */
    @Override
    public CfgEntity getEntityByTypeAndName(String sessionKey, String type, String entityName) throws
        NotAuthenticatedException, CfgInvalidIdentifierException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        if (null == type) {
                throw new CfgInvalidIdentifierException(type);
        }
        // Every failure inside this block, including the unknown-type exception thrown just below,
        // is caught by the Throwable handler and becomes an Error carrying the original message in
        // a localized text.
        try {
            RepositoryEntityType eType = rf.getEntityType(type);
            if (null == eType) {
                throw new CfgInvalidIdentifierException(type);
            }
            RepositoryEntity repoEntity = rf.getEntityByTypeAndName(eType, entityName);
            if (null == repoEntity) {
                LoggingHelper.log(Severity.INFORMATION,
                        "Could not retrieve entity with name:" + entityName, null, null);
                return null;
            }
            return makeCfgEntity(repoEntity);
        } catch(Throwable anyexception) {
            String errorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RepositoryUnknownError, anyexception.getMessage());
            throw new Error(errorString);
        }

    }

    /**
     * Returns all entities of the named type. A null or unknown type name throws
     * CfgInvalidIdentifierException, which is not wrapped because this method has no catch.
     */
    @Override
    public List<CfgEntity> getEntities(String sessionKey, String type) throws NotAuthenticatedException, CfgInvalidIdentifierException {
        String userName = af.validateToken(sessionKey);
        if (null == userName) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        if (null == type) {
            throw new CfgInvalidIdentifierException(type);
        }
        RepositoryEntityType eType = rf.getEntityType(type);
        if (null == eType) {
            throw new CfgInvalidIdentifierException(type);
        }
        List<RepositoryEntity> repEntities = rf.getEntities(eType);
        List<CfgEntity> cfgEntities = new ArrayList<CfgEntity>();
        for (RepositoryEntity repEnt : repEntities) {
            cfgEntities.add(makeCfgEntity(repEnt));
        }
        return cfgEntities;
    }
    /**
     * Shared by all instances and used by every method for repository reads and writes; nothing in
     * this class assigns it.
     */
    private static RepositoryFactory rf = null;
    /**
     * Shared authentication used at the start of every public method to turn a session key into a
     * user name, where null means the session is rejected.
     */
    protected static Authentication af = null;
}
