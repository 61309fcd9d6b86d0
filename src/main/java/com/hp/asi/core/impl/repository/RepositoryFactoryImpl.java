/*
 * Implements the repository API over two in-memory models: the definitions read at construction
 * and the RepositoryState loaded from its saved form. Every method that touches stored entities,
 * configurations, jobs, durations or authorizations holds the monitor of state. Nested calls, such
 * as addJob calling getJobByName, re-enter the same lock; definition lookups take no lock. Adds
 * and removals check names or references, build or drop the live object in the state's maps, then
 * call state.save(); updates instead call changed() on the edited object. Lookups are linear scans
 * by identifier or name that return the first match, or null.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.repository.AlreadyModifiedException;
import com.hp.asi.core.api.repository.NotRemovableException;
import com.hp.asi.core.api.repository.PersistenceNotInitializedException;
import com.hp.asi.core.api.repository.RepositoryCannotModifyException;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationParameter;
import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobStep;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;
import com.hp.asi.core.api.repository.RepositoryQuery;
import com.hp.asi.core.api.repository.RepositoryQueryParameter;
import com.hp.asi.core.api.repository.RepositoryUserExitStep;
import com.hp.asi.core.api.repository.RepositoryUserExitType;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.RepositoryHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The repository: the definitions read from repository_definitions.xml and the stored
 * entities, configurations, jobs, storage authorizations and populate duration, all held in
 * memory as live objects and saved to repository_state.ser after every change. Both files are
 * in the configuration directory (ConfigurationDirectory, else ProgramDirectory/configuration).
 * One lock, the state, guards every read and change, as calls come from RMI, job and populate
 * threads.
 */
public class RepositoryFactoryImpl implements RepositoryFactory {

    /**
     * Both names are resolved against the directory given to the constructor.
     */
    static final String DEFINITIONS_FILE = "repository_definitions.xml";
    static final String STATE_FILE = "repository_state.ser";

    /**
     * Statuses during which removeJob refuses to drop a job.
     */
    private static final List<Progress> RUNNING = Arrays.asList(Progress.IN_PROGRESS, Progress.SCHEDULED,
            Progress.MONITORING, Progress.CANCELLING, Progress.CANCEL_SCHEDULED);

    /**
     * Created lazily under the class lock by getInstance; within the package the constructor can
     * also be called directly for another directory.
     */
    private static RepositoryFactoryImpl singleton = null;

    /**
     * The repository of the configuration directory, read on first use.
     */
    public static synchronized RepositoryFactoryImpl getInstance() {
        if (singleton == null) {
            // If construction throws, singleton stays null, so the next call tries to read both
            // files again.
            singleton = new RepositoryFactoryImpl(ApplicationConfiguration.getConfigurationDirectory());
        }
        return singleton;
    }

    private final RepositoryDefinitions definitions;
    /**
     * Assigned once and used as the lock object, so all threads synchronize on the same instance.
     */
    private final RepositoryState state;

    /**
     * Reads the definitions and the saved state of the given directory.
     */
    RepositoryFactoryImpl(File configurationDirectory) {
        File definitionsFile = new File(configurationDirectory, DEFINITIONS_FILE);
        File stateFile = new File(configurationDirectory, STATE_FILE);
        try {
            // Definitions are read first because the state is loaded against them, resolving
            // stored references to definitions by key.
            definitions = new RepositoryDefinitions(definitionsFile);
            state = RepositoryState.load(stateFile, definitions);
        } catch (Exception e) {
            String message = InternationalHelper.getInternationString(
                    InternationalStringConstants.RepositoryFactoryImpl_LoadFailedError, definitionsFile, stateFile);
            LoggingHelper.logException(message, e);
            throw new PersistenceNotInitializedException(message, e);
        }
    }

    public int getMaxParameterValueLength() {
        return RepositoryHelper.MAX_PARAMETER_VALUE_LENGTH;
    }

    public int getMaxNameLength() {
        return RepositoryHelper.MAX_NAME_LENGTH;
    }

    public int getMaxDescriptionLength() {
        return RepositoryHelper.MAX_DESCRIPTON_LENGTH;
    }

    // ----------------------------------------------------------------
    // JOBS
    // ----------------------------------------------------------------

    public RepositoryJob addJob(String name, String description, RepositoryJobType type,
            RepositoryConfiguration configuration, List<RepositoryJobTypeStep> jobTypeSteps) throws NotUniqueException {
        synchronized (state) {
            // The name is truncated before the uniqueness check, so two long names sharing their
            // first MAX_NAME_LENGTH characters collide.
            String storedName = RepositoryState.truncate(name, RepositoryHelper.MAX_NAME_LENGTH);
            if (getJobByName(storedName) != null) {
                throw new NotUniqueException(storedName);
            }
            RepositoryJobImpl job = new RepositoryJobImpl(state, storedName, description, (RepositoryJobTypeImpl) type,
                    state.configurations.get(configuration.getId()));
            // Steps are set before the job is put into state.jobs, so other threads only see it
            // complete.
            job.setSteps(jobTypeSteps);
            state.jobs.put(job.getId(), job);
            state.save();
            return job;
        }
    }

    /**
     * Builds a user exit that is not stored yet, from the values the callers pass: the host is
     * given by its entity identifier. A job stores it when it is placed among its steps.
     */
    public RepositoryUserExitType getUserExitType(String id, String name, String description, String hostId,
            String command, String username, String password, boolean userIntervention, Map<String, byte[]> fileContent) {
        // getEntity takes the state lock briefly; an unknown host identifier gives a null host.
        return new RepositoryUserExitImpl(id, name, description, getEntity(hostId), command, username, password,
                userIntervention, fileContent);
    }

    /**
     * A job that is running or about to run cannot be removed.
     */
    public void removeJob(RepositoryJob job) throws NotRemovableException {
        synchronized (state) {
            // Re-read by identifier so the status checked is the stored one, not whatever object
            // the caller holds; an unknown job is ignored without saving.
            RepositoryJobImpl stored = state.jobs.get(job.getId());
            if (stored == null) {
                return;
            }
            // Example: a SCHEDULED or CANCELLING job throws; a job with any status outside RUNNING
            // is removed.
            if (RUNNING.contains(stored.getStatus())) {
                throw new NotRemovableException(InternationalHelper.getInternationString(
                        InternationalStringConstants.RepositoryFactoryImpl_JobRunningError, stored.getName(),
                        stored.getStatus()));
            }
            state.jobs.remove(stored.getId());
            state.save();
        }
    }

    public List<RepositoryJob> getAllJobs() {
        synchronized (state) {
            // The values are copied while the lock is held, so callers can iterate without it; the
            // objects inside are the live stored ones.
            return new ArrayList<RepositoryJob>(state.jobs.values());
        }
    }

    public RepositoryJob getJob(String id) {
        synchronized (state) {
            return state.jobs.get(id);
        }
    }

    public RepositoryJob getJobByName(String name) {
        synchronized (state) {
            return byName(state.jobs.values(), name);
        }
    }

    public List<RepositoryJob> getJobs(RepositoryConfiguration configuration) {
        synchronized (state) {
            List<RepositoryJob> jobs = new ArrayList<RepositoryJob>();
            for (RepositoryJobImpl job : state.jobs.values()) {
                // Also used by removeConfiguraton to tell whether a configuration is still in use.
                if (job.getConfiguration().equals(configuration)) {
                    jobs.add(job);
                }
            }
            return jobs;
        }
    }

    public List<RepositoryJobType> getAllJobTypes() {
        // No lock is taken: the definition lists are only read here.
        return new ArrayList<RepositoryJobType>(definitions.jobTypes);
    }

    public RepositoryJobType getJobType(String identifier) {
        return byId(definitions.jobTypes, identifier);
    }

    public RepositoryJobType getJobTypeByName(String name) {
        return byName(definitions.jobTypes, name);
    }

    public RepositoryJobStep getJobStep(String id) {
        synchronized (state) {
            for (RepositoryJobImpl job : state.jobs.values()) {
                // Scans every step of every job, so cost grows with the total number of stored
                // steps.
                RepositoryJobStep step = byId(job.steps, id);
                if (step != null) {
                    return step;
                }
            }
            return null;
        }
    }

    /**
     * The steps in sequence order.
     */
    public List<RepositoryJobStep> getJobSteps(RepositoryJob job) {
        return new ArrayList<RepositoryJobStep>(job.getJobSteps());
    }

    public RepositoryJobTypeStep getJobTypeStep(String id) {
        // Null also when the identifier belongs to a definition of another kind.
        return definitions.get(RepositoryJobTypeStepImpl.class, id);
    }

    public List<RepositoryJobTypeStep> getJobTypeSteps(RepositoryJobType type) {
        // The cast requires a job type taken from these definitions.
        return new ArrayList<RepositoryJobTypeStep>(((RepositoryJobTypeImpl) type).steps);
    }

    // ----------------------------------------------------------------
    // CONFIGURATIONS
    // ----------------------------------------------------------------

    public RepositoryConfiguration getConfiguration(String id) {
        synchronized (state) {
            return state.configurations.get(id);
        }
    }

    public RepositoryConfiguration getConfigurationByName(String name) {
        synchronized (state) {
            return byName(state.configurations.values(), name);
        }
    }

    public List<RepositoryConfiguration> getAllConfigurations() {
        synchronized (state) {
            return new ArrayList<RepositoryConfiguration>(state.configurations.values());
        }
    }

    public List<RepositoryConfiguration> getConfigurations(RepositoryConfigurationType type) {
        synchronized (state) {
            List<RepositoryConfiguration> configurations = new ArrayList<RepositoryConfiguration>();
            for (RepositoryConfigurationImpl configuration : state.configurations.values()) {
                // Exact type only: configurations of a subtype are not included, unlike
                // getEntities, which also takes subtypes.
                if (configuration.type.equals(type)) {
                    configurations.add(configuration);
                }
            }
            return configurations;
        }
    }

    /**
     * Every parameter of the type is stored; those not given stay empty.
     */
    public RepositoryConfiguration addConfiguration(String name, String description, RepositoryConfigurationType type,
            Map<RepositoryConfigurationTypeParameter, List<Object>> parameters) throws NotUniqueException {
        synchronized (state) {
            String storedName = RepositoryState.truncate(name, RepositoryHelper.MAX_NAME_LENGTH);
            if (getConfigurationByName(storedName) != null) {
                throw new NotUniqueException(storedName);
            }
            // Construction already creates one parameter per type parameter; assign then fills
            // only those given.
            RepositoryConfigurationImpl configuration = new RepositoryConfigurationImpl(state, storedName, description,
                    (RepositoryConfigurationTypeImpl) type);
            // Map keys are matched against each parameter's type; keys that are not parameters of
            // this type are ignored.
            assign(configuration.parameters, parameters);
            state.configurations.put(configuration.getId(), configuration);
            state.save();
            return configuration;
        }
    }

    /**
     * A configuration used by a job cannot be removed.
     */
    public void removeConfiguraton(RepositoryConfiguration configuration) throws NotRemovableException {
        synchronized (state) {
            // getJobs re-enters the lock already held, so check and removal cannot be separated by
            // another thread using this factory.
            if (!getJobs(configuration).isEmpty()) {
                throw new NotRemovableException(InternationalHelper.getInternationString(
                        InternationalStringConstants.RepositoryFactoryImpl_ConfigurationInUseError,
                        configuration.getName()));
            }
            // Saves only when something was actually removed.
            if (state.configurations.remove(configuration.getId()) != null) {
                state.save();
            }
        }
    }

    /**
     * Changes name, description and only the parameters given, unless the stored configuration
     * changed after compareTimestamp.
     */
    public RepositoryConfiguration updateConfiguration(RepositoryConfiguration configuration, Date compareTimestamp,
            String newName, String newDescription, Map<RepositoryConfigurationTypeParameter, List<Object>> parameters)
            throws AlreadyModifiedException {
        synchronized (state) {
            // A configuration no longer stored gives null, without error.
            RepositoryConfigurationImpl stored = state.configurations.get(configuration.getId());
            if (stored == null) {
                return null;
            }
            // A null compareTimestamp skips the check; otherwise a stored timestamp later than the
            // caller's by any amount throws AlreadyModifiedException.
            if (compareTimestamp != null && stored.getTimestamp().after(compareTimestamp)) {
                throw new AlreadyModifiedException(InternationalHelper.getInternationString(
                        InternationalStringConstants.RepositoryFactoryImpl_AlreadyModifiedError, stored.getName(),
                        compareTimestamp));
            }
            // The new name is truncated as on add, so the collision check sees the stored form;
            // keeping the configuration's own name is allowed.
            RepositoryConfiguration sameName = getConfigurationByName(RepositoryState.truncate(newName,
                    RepositoryHelper.MAX_NAME_LENGTH));
            if (sameName != null && !sameName.equals(stored)) {
                // Not declared in the throws clause, so this exception must be unchecked.
                throw new RepositoryCannotModifyException(InternationalHelper.getInternationString(
                        InternationalStringConstants.RepositoryFactoryImpl_NameInUseError, newName));
            }
            stored.info(newName, newDescription);
            assign(stored.parameters, parameters);
            // Ends with stored.changed() instead of state.save(), as modifyJob and modifyUserExits
            // also do.
            stored.changed();
            return stored;
        }
    }

    /**
     * Gives each stored parameter whose type is a key of the map that key's content (empty for
     * null), without saving.
     */
    private static void assign(List<? extends RepositoryValueParameterImpl<?, ?>> stored,
            Map<?, List<Object>> parameters) {
        for (RepositoryValueParameterImpl<?, ?> parameter : stored) {
            // containsKey is used instead of get so that a key mapped to null clears the parameter
            // instead of being skipped: {p: null} assigns an empty list to p.
            if (parameters.containsKey(parameter.type)) {
                List<Object> content = parameters.get(parameter.type);
                parameter.assign(content == null ? new ArrayList<Object>() : content);
            }
        }
    }

    public List<RepositoryConfigurationType> getAllConfigurationTypes() {
        return new ArrayList<RepositoryConfigurationType>(definitions.configurationTypes);
    }

    public RepositoryConfigurationType getConfigurationType(String id) {
        return byId(definitions.configurationTypes, id);
    }

    public RepositoryConfigurationType getConfigurationTypeByName(String name) {
        return byName(definitions.configurationTypes, name);
    }

    public List<RepositoryConfigurationTypeParameter> getConfigurationTypeParameters(RepositoryConfigurationType type) {
        // Delegates to the type; the configuration holds one value per entry of this same list.
        return type.getParameters();
    }

    public RepositoryConfigurationTypeParameter getConfigurationTypeParameter(String id) {
        return definitions.get(RepositoryConfigurationTypeParameterImpl.class, id);
    }

    public RepositoryConfigurationTypeParameter getConfigurationTypeParameterByName(RepositoryConfigurationType type,
            String name) {
        return type.getParameter(name);
    }

    public RepositoryConfigurationParameter getConfigurationParameter(String id) {
        synchronized (state) {
            for (RepositoryConfigurationImpl configuration : state.configurations.values()) {
                RepositoryConfigurationParameter parameter = byId(configuration.parameters, id);
                if (parameter != null) {
                    return parameter;
                }
            }
            return null;
        }
    }

    public List<RepositoryConfigurationParameter> getConfigurationParameters(RepositoryConfiguration configuration) {
        return configuration.getConfigurationParameters();
    }

    public RepositoryConfigurationParameter getConfigurationParameterByName(RepositoryConfiguration configuration,
            String name) {
        return configuration.getParameter(name);
    }

    public RepositoryConfigurationParameter getConfigurationParameter(RepositoryConfiguration configuration,
            RepositoryConfigurationTypeParameter configurationParameterType) {
        // The cast requires a configuration held by this repository.
        return ((RepositoryConfigurationImpl) configuration).getParameter(configurationParameterType);
    }

    // ----------------------------------------------------------------
    // ENTITIES
    // ----------------------------------------------------------------

    public List<RepositoryEntity> getAllEntities() {
        synchronized (state) {
            return new ArrayList<RepositoryEntity>(state.entities.values());
        }
    }

    /**
     * Entities of the type or of a type inheriting from it.
     */
    public List<RepositoryEntity> getEntities(RepositoryEntityType entityType) {
        // An empty filter map matches every entity, so only the type decides.
        return getEntities(entityType.getId(), new HashMap<String, Object>());
    }

    public RepositoryEntity getEntityByTypeAndName(RepositoryEntityType type, String name) {
        synchronized (state) {
            // Takes the first entity of the type or its subtypes with the exact name; addEntity
            // uses this, so names need only be unique within a type and its subtypes.
            for (RepositoryEntity entity : getEntities(type)) {
                if (entity.getName().equals(name)) {
                    return entity;
                }
            }
            return null;
        }
    }

    public RepositoryEntity getEntity(String id) {
        synchronized (state) {
            return state.entities.get(id);
        }
    }

    /**
     * The callers pass an entity type name: the first entity of that type matching the
     * parameters. An entity identifier is taken as well.
     */
    public RepositoryEntity getEntity(String id, Map<String, Object> parameters) {
        synchronized (state) {
            // id is first tried as a type identifier or name; only if that finds nothing is it
            // taken as an entity identifier, and that entity must still match the parameters.
            List<RepositoryEntity> entities = getEntities(id, parameters);
            RepositoryEntityImpl entity = state.entities.get(id);
            if (entities.isEmpty() && entity != null && matches(entity, parameters)) {
                entities.add(entity);
            }
            // The first match in the state's iteration order.
            return entities.isEmpty() ? null : entities.get(0);
        }
    }

    /**
     * Entities of the type (given by identifier or, as the callers do, by name) or of a type
     * inheriting from it, whose parameters match: a parameter matches a text value it holds or
     * an entity it refers to; a null value matches nothing.
     */
    public List<RepositoryEntity> getEntities(String typeId, Map<String, Object> parameters) {
        synchronized (state) {
            List<RepositoryEntity> entities = new ArrayList<RepositoryEntity>();
            // getEntityType accepts a name too; an unknown type gives null and so an empty result.
            RepositoryEntityTypeImpl type = (RepositoryEntityTypeImpl) getEntityType(typeId);
            for (RepositoryEntityImpl entity : state.entities.values()) {
                if (type != null && entity.type.isA(type) && matches(entity, parameters)) {
                    entities.add(entity);
                }
            }
            return entities;
        }
    }

    public List<RepositoryEntity> getEntities(Map<RepositoryEntityTypeParameter, Object> parameters) {
        synchronized (state) {
            List<RepositoryEntity> entities = new ArrayList<RepositoryEntity>();
            for (RepositoryEntityImpl entity : state.entities.values()) {
                boolean matching = true;
                for (Map.Entry<RepositoryEntityTypeParameter, Object> entry : parameters.entrySet()) {
                    // &= keeps testing after a mismatch. An entry whose type parameter the entity
                    // lacks, or whose value is null, excludes the entity, and an empty map returns
                    // every entity.
                    matching &= matches(entity.getParameter(entry.getKey()), entry.getValue());
                }
                if (matching) {
                    entities.add(entity);
                }
            }
            return entities;
        }
    }

    private static boolean matches(RepositoryEntity entity, Map<String, Object> parameters) {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            // Every entry must match: {"model": "X", "site": "A"} keeps an entity only if both
            // parameters hold those values. An unknown name gives a null parameter and no match.
            if (!matches(entity.getParameter(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(RepositoryEntityParameter parameter, Object value) {
        // The cast requires a parameter from this repository's entities; holds decides whether the
        // value counts as held.
        return parameter != null && value != null && ((RepositoryEntityParameterImpl) parameter).holds(value);
    }

    /**
     * Every parameter of the type is stored; those not given stay empty. The name must be unused
     * among the entities of the type.
     */
    public RepositoryEntity addEntity(String name, String description, RepositoryEntityType type,
            Map<RepositoryEntityTypeParameter, List<Object>> entityParameters) throws NotUniqueException {
        synchronized (state) {
            // Truncated before checking, as in addJob.
            String storedName = RepositoryState.truncate(name, RepositoryHelper.MAX_NAME_LENGTH);
            if (getEntityByTypeAndName(type, storedName) != null) {
                throw new NotUniqueException(storedName);
            }
            RepositoryEntityImpl entity = new RepositoryEntityImpl(state, storedName, description,
                    (RepositoryEntityTypeImpl) type);
            assign(entity.parameters, entityParameters);
            state.entities.put(entity.getId(), entity);
            state.save();
            return entity;
        }
    }

    /**
     * False while a parameter of an entity or configuration, or a user exit, refers to it.
     */
    public boolean isEntityRemovable(RepositoryEntity entity) {
        synchronized (state) {
            // referrers must run under the lock, which is held here for its whole scan.
            return referrers(entity).isEmpty();
        }
    }

    public void removeEntity(RepositoryEntity entity) throws NotRemovableException {
        synchronized (state) {
            // Check and removal run under one lock, so another thread using this factory cannot
            // add a reference between them.
            if (!isEntityRemovable(entity)) {
                throw new NotRemovableException(InternationalHelper.getInternationString(
                        InternationalStringConstants.RepositoryFactoryImpl_EntityReferencedError, entity.getName()));
            }
            // Saves only when the entity was present.
            if (remove(entity)) {
                state.save();
            }
        }
    }

    /**
     * Removes a management server and, with it, the arrays it was the only managing server of.
     * Arrays it shares with other servers only lose it from their managing servers. Nothing is
     * removed when anything else refers to the server or to an array that would go.
     */
    public void removeCVServerEntity(RepositoryEntity cvServer) throws NotRemovableException {
        synchronized (state) {
            List<RepositoryEntityParameterImpl> managingServers = new ArrayList<RepositoryEntityParameterImpl>();
            List<RepositoryEntity> arrays = new ArrayList<RepositoryEntity>();
            // Every referrer must be a managing-servers parameter of some entity; any other
            // reference, including one from a configuration or a user exit, aborts before anything
            // changes.
            for (Object referrer : referrers(cvServer)) {
                if (!(referrer instanceof RepositoryEntityParameterImpl)
                        || !((RepositoryEntityParameterImpl) referrer).getName().equals(
                                RepositoryHelper.STORAGE_ARRAY_MANAGING_SERVERS_PARAMETER)) {
                    throw new NotRemovableException(InternationalHelper.getInternationString(
                            InternationalStringConstants.RepositoryFactoryImpl_EntityReferencedError, cvServer.getName()));
                }
                RepositoryEntityParameterImpl parameter = (RepositoryEntityParameterImpl) referrer;
                managingServers.add(parameter);
                // Example: an array managed by this server alone is removed; one that also lists a
                // second server only loses this one.
                if (parameter.getEntities().size() == 1) {
                    // That array must itself be unreferenced, otherwise the whole removal aborts.
                    if (!referrers(parameter.owner).isEmpty()) {
                        throw new NotRemovableException(InternationalHelper.getInternationString(
                                InternationalStringConstants.RepositoryFactoryImpl_EntityReferencedError,
                                parameter.owner.getName()));
                    }
                    arrays.add(parameter.owner);
                }
            }
            // Edits start only after every check has passed, so a thrown NotRemovableException
            // leaves the state untouched.
            for (RepositoryEntityParameterImpl parameter : managingServers) {
                List<RepositoryEntity> servers = parameter.getEntities();
                // The server is dropped from the list, and the list is written back with
                // setEntities.
                servers.remove(cvServer);
                parameter.setEntities(servers);
            }
            for (RepositoryEntity array : arrays) {
                remove(array);
            }
            // One save covers every edit and removal above.
            remove(cvServer);
            state.save();
        }
    }

    /**
     * The entity parameters, configuration parameters and user exits referring to the entity.
     */
    private List<Object> referrers(RepositoryEntity entity) {
        // Callers must hold the state lock. The scan covers all entity parameters, configuration
        // parameters and job-step user exits, so its cost grows with everything stored.
        List<Object> referrers = new ArrayList<Object>();
        for (RepositoryEntityImpl other : state.entities.values()) {
            for (RepositoryEntityParameterImpl parameter : other.parameters) {
                if (parameter.holds(entity)) {
                    referrers.add(parameter);
                }
            }
        }
        for (RepositoryConfigurationImpl configuration : state.configurations.values()) {
            for (RepositoryConfigurationParameterImpl parameter : configuration.parameters) {
                if (parameter.holds(entity)) {
                    referrers.add(parameter);
                }
            }
        }
        for (RepositoryJobImpl job : state.jobs.values()) {
            for (RepositoryJobStepImpl step : job.steps) {
                // A user exit refers to the entity only through its host, compared with equals.
                if (step.userExit != null && entity.equals(step.userExit.getHost())) {
                    referrers.add(step.userExit);
                }
            }
        }
        return referrers;
    }

    /**
     * Drops the entity and its storage authorizations without saving.
     */
    private boolean remove(RepositoryEntity entity) {
        String id = entity.getId();
        // Authorizations are keyed by the number after the last underscore of the entity
        // identifier: an identifier ending in "_17" drops the entry for 17. A suffix that is not a
        // number throws NumberFormatException.
        state.storageAuthorizations.remove(Integer.valueOf(id.substring(id.lastIndexOf('_') + 1)));
        return state.entities.remove(id) != null;
    }

    // ----------------------------------------------------------------
    // ENTITY TYPES
    // ----------------------------------------------------------------

    public List<RepositoryEntityType> getAllEntityTypes() {
        return new ArrayList<RepositoryEntityType>(definitions.entityTypes);
    }

    /**
     * Takes the identifier or, as one caller passes it, the name.
     */
    public RepositoryEntityType getEntityType(String id) {
        // The identifier is tried first, then the name, so a name equal to another type's
        // identifier resolves as that identifier.
        RepositoryEntityType type = byId(definitions.entityTypes, id);
        return type != null ? type : getEntityTypeByName(id);
    }

    public RepositoryEntityType getEntityTypeByName(String name) {
        return byName(definitions.entityTypes, name);
    }

    public RepositoryEntityParameter getEntityParameter(String id) {
        synchronized (state) {
            for (RepositoryEntityImpl entity : state.entities.values()) {
                RepositoryEntityParameter parameter = byId(entity.parameters, id);
                if (parameter != null) {
                    return parameter;
                }
            }
            return null;
        }
    }

    public List<RepositoryEntityParameter> getEntityParameters(RepositoryEntity entity) {
        return new ArrayList<RepositoryEntityParameter>(entity.getParameters());
    }

    public RepositoryEntityParameter getEntityParameter(RepositoryEntityTypeParameter parameterType,
            RepositoryEntity entity) {
        return entity.getParameter(parameterType);
    }

    public RepositoryEntityParameter getEntityParameterByName(RepositoryEntity entity, String name) {
        return entity.getParameter(name);
    }

    public RepositoryEntityTypeParameter getEntityTypeParameter(String id) {
        return definitions.get(RepositoryEntityTypeParameterImpl.class, id);
    }

    public List<RepositoryEntityTypeParameter> getEntityTypeParameters(RepositoryEntityType entityType) {
        return entityType.getParameters();
    }

    public RepositoryEntityTypeParameter getEntityTypeParameterByName(RepositoryEntityType entityType, String name) {
        return entityType.getParameter(name);
    }

    // ----------------------------------------------------------------
    // QUERIES
    // ----------------------------------------------------------------

    /**
     * Takes the name or, as the callers pass it, the identifier.
     */
    public RepositoryQuery getQuery(String name) {
        // An identifier match wins over a name match.
        RepositoryQuery query = byId(definitions.queries, name);
        return query != null ? query : byName(definitions.queries, name);
    }

    public List<RepositoryQuery> getQueries(RepositoryEntityType entityType) {
        List<RepositoryQuery> queries = new ArrayList<RepositoryQuery>();
        for (RepositoryQueryImpl query : definitions.queries) {
            if (query.entityType.equals(entityType)) {
                queries.add(query);
            }
        }
        return queries;
    }

    public List<RepositoryQueryParameter> getQueryParameters(RepositoryQuery query) {
        return new ArrayList<RepositoryQueryParameter>(((RepositoryQueryImpl) query).parameters);
    }

    /**
     * Takes the identifier or the name; for a name, the first match over all queries.
     */
    public RepositoryQueryParameter getQueryParameter(String name) {
        // The identifier lookup rejects definitions of other kinds, so such an identifier falls
        // through to the name search.
        RepositoryQueryParameter parameter = definitions.get(RepositoryQueryParameterImpl.class, name);
        if (parameter != null) {
            return parameter;
        }
        for (RepositoryQueryImpl query : definitions.queries) {
            // Queries are scanned in file order; a name shared by parameters of two queries
            // returns the first query's parameter.
            parameter = byName(query.parameters, name);
            if (parameter != null) {
                return parameter;
            }
        }
        return null;
    }

    public RepositoryQueryParameter getQueryParameterByName(RepositoryQuery query, String name) {
        return byName(((RepositoryQueryImpl) query).parameters, name);
    }

    // ----------------------------------------------------------------
    // USER EXITS
    // ----------------------------------------------------------------

    public RepositoryUserExitStep getUserExit(String userExitId) {
        synchronized (state) {
            for (RepositoryJobImpl job : state.jobs.values()) {
                for (RepositoryJobStepImpl step : job.steps) {
                    // User exits are found only through job steps, so one built by getUserExitType
                    // but not yet placed in a job is not found.
                    if (step.userExit != null && step.userExit.getId().equals(userExitId)) {
                        return step.userExit;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Replaces name, description and steps of a job. False when the job is unknown, changed
     * after compareTimestamp, or the name belongs to another job.
     */
    public boolean modifyJob(String jobId, String jobName, String jobDescription,
            List<RepositoryJobTypeStep> jobTypeSteps, Date compareTimestamp) {
        synchronized (state) {
            // Existence, timestamp and name uniqueness are checked together; any failure gives
            // false with nothing changed.
            RepositoryJobImpl job = modifiableJob(jobId, jobName, compareTimestamp);
            if (job == null) {
                return false;
            }
            job.info(jobName, jobDescription);
            job.setSteps(jobTypeSteps);
            job.changed();
            return true;
        }
    }

    /**
     * The callers pass the job identifier and a map from sequence number (text, 1 for the first
     * step) to user exit. The job's user exits are replaced by those given, each placed at its
     * sequence number among the job's other steps. False as for modifyJob.
     */
    public boolean modifyUserExits(String userExitId, String userExitName, String userExitDesc,
            Map<String, RepositoryUserExitType> userExitTypes, Date compareTimestamp) {
        synchronized (state) {
            RepositoryJobImpl job = modifiableJob(userExitId, userExitName, compareTimestamp);
            if (job == null) {
                return false;
            }
            List<RepositoryJobTypeStep> types = new ArrayList<RepositoryJobTypeStep>();
            // Keeps only the steps that come from the job type; the job's current user exits are
            // dropped and replaced by those in the map.
            for (RepositoryJobStepImpl step : job.steps) {
                if (step.userExit == null) {
                    types.add(step.typeStep);
                }
            }
            // Sorted by number, so lower positions are inserted first and later insertions count
            // them.
            TreeMap<Integer, RepositoryUserExitType> exits = new TreeMap<Integer, RepositoryUserExitType>();
            for (Map.Entry<String, RepositoryUserExitType> entry : userExitTypes.entrySet()) {
                // Keys must be decimal text; anything else throws NumberFormatException before the
                // job is changed.
                exits.put(Integer.valueOf(entry.getKey()), entry.getValue());
            }
            for (Map.Entry<Integer, RepositoryUserExitType> entry : exits.entrySet()) {
                // The position is the number minus 1, clamped to 0..size. With type steps A,B and
                // exits X at "1" and Y at "5", X goes to index 0 (X,A,B), and Y goes to index
                // min(4,3)=3 (X,A,B,Y).
                types.add(Math.max(0, Math.min(entry.getKey() - 1, types.size())), entry.getValue());
            }
            job.info(userExitName, userExitDesc);
            job.setSteps(types);
            job.changed();
            return true;
        }
    }

    private RepositoryJobImpl modifiableJob(String jobId, String jobName, Date compareTimestamp) {
        // Callers must hold the state lock.
        RepositoryJobImpl job = state.jobs.get(jobId);
        // A job may keep its own name; only another job holding the truncated name blocks the
        // change.
        RepositoryJob sameName = getJobByName(RepositoryState.truncate(jobName, RepositoryHelper.MAX_NAME_LENGTH));
        if (job == null || (compareTimestamp != null && job.getTimestamp().after(compareTimestamp))
                || (sameName != null && !sameName.equals(job))) {
            return null;
        }
        return job;
    }

    // ----------------------------------------------------------------
    // ARRAYS, POPULATE DURATION, STORAGE AUTHORIZATION
    // ----------------------------------------------------------------

    /**
     * The number of Storage Array entities.
     */
    public int getArrayCount() {
        // Passes the entity type name, which getEntityType also accepts; entities of its subtypes
        // are counted too.
        return getEntities(RepositoryHelper.STORAGE_ARRAY_ENTITY_TYPE_NAME, new HashMap<String, Object>()).size();
    }

    /**
     * -1 until a duration is recorded.
     */
    public long getMostRecentDuration() {
        synchronized (state) {
            return state.mostRecentDuration;
        }
    }

    public void updateMostRecentDuration(long duration) {
        synchronized (state) {
            // Any value, negative included, is stored and saved.
            state.mostRecentDuration = duration;
            state.save();
        }
    }

    /**
     * The "user" is a storage pool identifier of the array.
     */
    public void setStorageAuthorization(int storageArrayIndex, String user, ArrayPoolAccess access) {
        synchronized (state) {
            // The per-array map is created on the first write for that array; a later write for
            // the same pool replaces its access.
            Map<String, ArrayPoolAccess> pools = state.storageAuthorizations.get(storageArrayIndex);
            if (pools == null) {
                pools = new HashMap<String, ArrayPoolAccess>();
                state.storageAuthorizations.put(storageArrayIndex, pools);
            }
            pools.put(user, access);
            state.save();
        }
    }

    /**
     * READ_ONLY when none is set.
     */
    public ArrayPoolAccess getStorageAuthorization(int storageArrayIndex, String user) {
        synchronized (state) {
            Map<String, ArrayPoolAccess> pools = state.storageAuthorizations.get(storageArrayIndex);
            ArrayPoolAccess access = pools == null ? null : pools.get(user);
            // A missing array entry, a missing pool and a stored null all fall back to READ_ONLY.
            return access != null ? access : ArrayPoolAccess.READ_ONLY;
        }
    }

    /**
     * The access set per pool of the array; empty when none is set.
     */
    public Map<String, ArrayPoolAccess> getStorageArrayPoolAccess(int storageArrayIndex) {
        synchronized (state) {
            Map<String, ArrayPoolAccess> pools = state.storageAuthorizations.get(storageArrayIndex);
            // A copy, so changes made by the caller neither reach the state nor bypass the lock.
            return pools == null ? new HashMap<String, ArrayPoolAccess>() : new HashMap<String, ArrayPoolAccess>(pools);
        }
    }

    // ----------------------------------------------------------------
    // LOOK-UPS
    // ----------------------------------------------------------------

    private static <T> T byId(Collection<T> items, String id) {
        for (T item : items) {
            // Items are cast to RepositoryObjectImpl, so they must be repository objects; the
            // first match in collection order is returned.
            if (((RepositoryObjectImpl) item).getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static <T> T byName(Collection<T> items, String name) {
        for (T item : items) {
            // Exact, case-sensitive comparison; the first match in collection order is returned.
            if (((RepositoryObjectImpl) item).getName().equals(name)) {
                return item;
            }
        }
        return null;
    }
}
