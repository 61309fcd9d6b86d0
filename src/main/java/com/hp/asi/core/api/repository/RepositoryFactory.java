package com.hp.asi.core.api.repository;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.common.NotUniqueException;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Central access to persisted jobs, configurations, entities, queries and storage authorization.
 * Many methods declare PersistenceNotInitializedException, which is unchecked, so using the
 * factory before persistence is set up fails at runtime rather than at compile time. Names,
 * descriptions and parameter values longer than the limits from getMaxNameLength,
 * getMaxDescriptionLength and getMaxParameterValueLength are truncated, not rejected. With a name
 * limit of 64, a 70-character name is stored as its first 64 characters, so a stored value may not
 * equal the one passed in. updateConfiguration, modifyJob and modifyUserExits take a
 * compareTimestamp that should be the timestamp read before editing. updateConfiguration throws
 * AlreadyModifiedException when the stored item has changed since then. modifyJob and
 * modifyUserExits report their outcome through the boolean result. getAllJobs, getJob and getJobs
 * declare no persistence exception, unlike the name-based getJobByName.
 */
public interface RepositoryFactory {

    /**
     * This method returns the maximum number of characters allowed in repository
     * entity parameters.  Parameters that exceed this length will be truncated.
     * Returns: the length of the parameter
     */
    
    public int getMaxParameterValueLength();
    
    /**
     * This method returns the maximum number of characters allowed in repository
     * entity names.  Names that exceed this length will be truncated.
     * Returns: the length of the name
     */
    
    public int getMaxNameLength();
    
    /**
     * This method returns the maximum number of characters allowed in repository
     * entity descriptions.  Descriptions that exceed this length will be truncated.
     * Returns: the length of the description
     */
    
    public int getMaxDescriptionLength();

    // ----------------------------------------------------------------
    // JOBS
    // ----------------------------------------------------------------

    /**
     * This method adds a job for tracking using the Repository.
     * name: the name of the job
     * description: the description of the job
     * type: the type of the job
     * configuration: the job configuration
     * jobTypeSteps: job steps to be performed
     * Returns: the new job
     * Throws: NotUniqueException if the name given is already in use
     */
    
    public RepositoryJob addJob(String name, String description, RepositoryJobType type,
            RepositoryConfiguration configuration, List<RepositoryJobTypeStep> jobTypeSteps) throws NotUniqueException,
            PersistenceFailedException;

    /**
     * This method creates a job user exit for tracking using the Repository.
     * id: the unique identifier for the job user exit
     * name: the name of the job
     * description: the description of the job
     * typeId: the identifier of the user exit type
     * jobId: the identifier of the corresponding job
     * failedCondition: the failed condition of the user exit
     * scriptType: the script type of the user exit
     * enabled: flag indicating whether the user exit is enabled
     * data: data associated with the user exit
     * Returns: a job user exit object
     */
    
    public RepositoryUserExitType getUserExitType(String id, String name, String description, String typeId,
            String jobId, String failedCondition, String scriptType, boolean enabled, Map<String, byte[]> data);

    /**
     * This method attempts to remove (from persistence) a job.
     * 
     * job: the job
     * Throws: PersistenceFailedException if there was error persisting
     */
    
    public void removeJob(RepositoryJob job) throws PersistenceFailedException, NotRemovableException;

    /**
     * This method returns all jobs.
     */
    
    public List<RepositoryJob> getAllJobs();
    
    /**
     * This method returns a job given an ID.
     * Input: id: the identifier of the job to return
     * Returns: the job with the specified identifier, 
     * or <code>null</code> if it does not exist
     */
    
    public RepositoryJob getJob(String id);

    /**
     * This method returns a job given a name.
     * Input: name: the name of the job.
     * Returns: the job, or <code>null</code> if it does not exist
     */
    
    public RepositoryJob getJobByName(String name) throws PersistenceNotInitializedException;
    
    /**
     * This method finds all jobs with a given configuration.
     * Input: configuration: a job configuration
     * Returns: a list of all jobs with that configuration
     */
    
    public List<RepositoryJob> getJobs(RepositoryConfiguration configuration);
    
    // ---------------------------------------------------------------------
    // JOB TYPE
    // ---------------------------------------------------------------------
    
    public List<RepositoryJobType> getAllJobTypes();
    
    /**
     * Takes the identifier; getJobTypeByName below takes the name. The two keys differ, so a name
     * passed here is not resolved.
     */
    public RepositoryJobType getJobType(String identifier);

    /**
     * Look-up by type name; the identifier overload is getJobType.
     */
    public RepositoryJobType getJobTypeByName(String name);

    // ---------------------------------------------------------------------
    // JOB Step
    // ---------------------------------------------------------------------

    public RepositoryJobStep getJobStep(String id);

    /**
     * Steps recorded for one job, as opposed to getJobTypeSteps, which lists the steps a job type
     * defines.
     */
    public List<RepositoryJobStep> getJobSteps(RepositoryJob job);

    // ---------------------------------------------------------------------
    // JOB TYPE STEP
    // ---------------------------------------------------------------------

    public RepositoryJobTypeStep getJobTypeStep(String id);

    /**
     * Steps a job type defines. These are what addJob and modifyJob accept as jobTypeSteps.
     */
    public List<RepositoryJobTypeStep> getJobTypeSteps(
            RepositoryJobType jobType);

    // ----------------------------------------------------------------
    // CONFIGURATIONS
    // ----------------------------------------------------------------

    public RepositoryConfiguration getConfiguration(String id);

    /**
     * addConfiguration rejects a name already in use with NotUniqueException, so a name matches at
     * most one configuration.
     */
    public RepositoryConfiguration getConfigurationByName(String name);

    /**
     * Unlike the lookups from getAllConfigurationTypes onward, this declares no persistence
     * exception.
     */
    public List<RepositoryConfiguration> getAllConfigurations();

    /**
     * Only configurations of the given type are returned.
     */
    public List<RepositoryConfiguration> getConfigurations(
            RepositoryConfigurationType configurationType);

    /**
     * This method creates a new configuration.
     * name: the name of the configuration
     * description: the description of the configuration
     * type: the type of the configuration
     * configurationParameters: settings for the configuration
     * Returns: the new configuration
     * Throws: NotUniqueException if name is not unique
     * PersistenceFailedException if new configuration could not be persisted
     */
    
    public RepositoryConfiguration addConfiguration(String name,
            String description, RepositoryConfigurationType type,
            Map<RepositoryConfigurationTypeParameter,List<Object>> configurationParameters)
            throws NotUniqueException, PersistenceFailedException,
            PersistenceNotInitializedException;

    /**
     * This method removes a job configuration from persistence.
     * configuration: the configuration to remove
     * Throws: PersistenceFailedException if operation failed
     * PersistenceNotInitializedException if persistence has not been initialized
     * NotRemovableException if configuration cannot be removed
     */
    
    public void removeConfiguraton(RepositoryConfiguration configuration)
            throws PersistenceFailedException, NotRemovableException,
            PersistenceNotInitializedException;

    /**
     * This method updates a configuration and its parameters.  Before updating the 
     * configuration this method checks to see that this data has not already changed.  If 
     * this is the case an AlreadyModifiedException is thrown and the caller is informed.
     * configuration: the configuration to be updated
     * compareTimestamp: timestamp to compare with last modified time
     * newName: updated name
     * newDescription: updated description
     * configurationParameters: update parameters
     * Returns: the updated entity
     * Throws: AlreadyModifiedException if updated has been modified 
     * since expected timestamp
     */
    
    public RepositoryConfiguration updateConfiguration(
            RepositoryConfiguration configuration, Date compareTimestamp,
            String newName, String newDescription,
            Map<RepositoryConfigurationTypeParameter, List<Object>> configurationParameters)
            throws PersistenceNotInitializedException,
            AlreadyModifiedException;

    // ----------------------------------------------------------------
    // CONFIGURATION TYPES
    // ----------------------------------------------------------------

    /**
     * This method returns all configuration types tracked by the repository.
     * Returns: a list of configuration types
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public List<RepositoryConfigurationType> getAllConfigurationTypes()
            throws PersistenceNotInitializedException;

    /**
     * Takes the identifier; getConfigurationTypeByName takes the display name.
     */
    public RepositoryConfigurationType getConfigurationType(String id)
            throws PersistenceNotInitializedException;

    /**
     * The name lookup also declares PersistenceNotInitializedException, unlike
     * getConfigurationByName.
     */
    public RepositoryConfigurationType getConfigurationTypeByName(String name)
            throws PersistenceNotInitializedException;

	/**
	 * Parameters defined by the type. The keys of the map given to addConfiguration and
	 * updateConfiguration are of this kind.
	 */
	public List<RepositoryConfigurationTypeParameter> getConfigurationTypeParameters(
			RepositoryConfigurationType configurationType)
			throws PersistenceNotInitializedException;

	/**
	 * Look-up by identifier only. The by-name variant also needs the owning type, because names
	 * are scoped per type.
	 */
	public RepositoryConfigurationTypeParameter getConfigurationTypeParameter(
			String id) throws PersistenceNotInitializedException;

	/**
	 * Get the runtime type of a configuration parameter by name
	 * @throws PersistenceNotInitializedException
	 */
	public RepositoryConfigurationTypeParameter getConfigurationTypeParameterByName(
			RepositoryConfigurationType configurationType, String name) throws PersistenceNotInitializedException;

	// ----------------------------------------------------------------
	// CONFIGURATION PARAMETERS
	// ----------------------------------------------------------------

	public RepositoryConfigurationParameter getConfigurationParameter(String id)
			throws PersistenceNotInitializedException;

	/**
	 * Stored values of one configuration. getConfigurationParameter with a type parameter returns
	 * a single one of these.
	 */
	public List<RepositoryConfigurationParameter> getConfigurationParameters(
			RepositoryConfiguration configuration)
			throws PersistenceNotInitializedException;

	/**
	 * Return the configuration parameter with the specified name in the
	 * specified configuration.
	 * 
	 * @throws PersistenceNotInitializedException
	 */
	public RepositoryConfigurationParameter getConfigurationParameterByName(
			RepositoryConfiguration configuration, String name)
			throws PersistenceNotInitializedException;

	/**
	 * Get the configuration parameter from the configuration for this runtime type
	 * @throws PersistenceNotInitializedException
	 */
	public RepositoryConfigurationParameter getConfigurationParameter(
			RepositoryConfiguration configuration,
			RepositoryConfigurationTypeParameter configurationParameterType)
			throws PersistenceNotInitializedException;

	/**
	 * This method returns all entities tracked by the repository.
	 * Returns: the list of entities
	 * Throws: PersistenceNotInitializedException if persistence has not been initialized
	 */
	
	public List<RepositoryEntity> getAllEntities()
			throws PersistenceNotInitializedException;

	/**
	 * This method returns all entities with the specified type.
	 * Input: entityType: the type of the entities to return
	 * Returns: a list of entities
	 * Throws: PersistenceNotInitializedException if persistence has not been initialized
	 */
	public List<RepositoryEntity> getEntities(RepositoryEntityType entityType)
			throws PersistenceNotInitializedException;

	/**
	 * Get the entity of the given name and type.
	 * @param type type of entity to search
	 * @param name the name of the entity
     * @return the first entity found or null if no such entity exists
	 * 
	 */
	public RepositoryEntity getEntityByTypeAndName(
			RepositoryEntityType type, String name)
			throws PersistenceNotInitializedException;

	/**
	 * This method returns the entity with the specified identifier.
	 * id: the ID of the entity to return
	 * Returns: the entity with the specified identifier,
	 * or <code>null</code> if it does not exist
	 * Throws: PersistenceNotInitializedException if persistence has not been initialized
	 */
	
	public RepositoryEntity getEntity(String id)
			throws PersistenceNotInitializedException;
	
	/**
     * This method retrieves the repository entity with the specified id that
     * matches the specified parameters.
     * 
     * Input: id: the identifier of the entity to return
     * parameters: filters for the entity to return
     * Returns: filtered entity with specified identifier
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */

    public RepositoryEntity getEntity(
            String id,
            Map<String, Object> parameters)
            throws PersistenceNotInitializedException;

    /**
     * This method retrieves all repository entities of the specified type that
     * match the specified parameters.
     * Input: typeId: the type of the entities to return
     * parameters: filters for the entities to return
     * Returns: filtered entities of the specified type
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */

    public List<RepositoryEntity> getEntities(
            String typeId,
            Map<String, Object> parameters)
            throws PersistenceNotInitializedException;

	/**
     * This method retrieves all repository entities that
     * match the specified parameter criteria.
     * Input: parameters: a map of search parameters
     * Returns: a list of matching entities
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public List<RepositoryEntity> getEntities(Map<RepositoryEntityTypeParameter, Object> parameters) throws PersistenceNotInitializedException;

	/**
     * This method adds an entity to the repository.
     * name: the name of the entity
     * description: the description of the entity
     * type: the type of the entity
     * entityParameters: entity parameters
     * Returns: the new RepositoryEntity
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     * NotUniqueException if the entity name is not unique
     */
    
    public RepositoryEntity addEntity(String name, 
    		String description,
    		RepositoryEntityType type,
    		Map<RepositoryEntityTypeParameter, List<Object>> entityParameters) throws NotUniqueException,
            PersistenceFailedException,
            PersistenceNotInitializedException;

    /**
     * This method checks if an entity can be safely removed.  It returns false if other
     * entities contain references to this entity or if this entity is managed
     * by another entity (such as a Generic Server).
     * entity: the entity to check
     * Returns: Whether the entity is removable.
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public boolean isEntityRemovable(RepositoryEntity entity)
            throws PersistenceNotInitializedException;
    
    /**
     * This method removes an entity, unless it is managed by a Generic Server
     * or something else that needs it (a VC Manager, a Host OS).  If isRemovable
     * is false, this will throw an NotRemovableException.  This method will trigger 
     * any implied removals (e.g. removing a Generic Server will remove any Host OS that 
     * it managed).
     * entity: the entity to remove
     * Throws: NotRemovableException if entity cannot be removed
     * PersistenceFailedException if operation fails
     * PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public void removeEntity(RepositoryEntity entity)
            throws PersistenceFailedException, NotRemovableException,
            PersistenceNotInitializedException;

    // ----------------------------------------------------------------
    // ENTITY TYPES
    // ----------------------------------------------------------------
    
    /**
     * This method returns all entity types.
     * Returns: a list of entity types
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public List<RepositoryEntityType> getAllEntityTypes()
            throws PersistenceNotInitializedException;

    /**
     * Takes the identifier; getEntityTypeByName takes the name.
     */
    public RepositoryEntityType getEntityType(String id)
            throws PersistenceNotInitializedException;

    /**
     * This method gets an entity type by name.
     * name: the name of the entity type
     * Returns: the entity type
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public RepositoryEntityType getEntityTypeByName(String name)
            throws PersistenceNotInitializedException;

    /**
     * This method gets an entity parameter.
     * id: parameter ID
     * Returns: a parameter or <code>null</code> if none exists
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public RepositoryEntityParameter getEntityParameter(String id)
            throws PersistenceNotInitializedException;

    /**
     * Same data as RepositoryEntity.getParameters, read through the factory and declaring
     * PersistenceNotInitializedException.
     */
    public List<RepositoryEntityParameter> getEntityParameters(RepositoryEntity entity)
            throws PersistenceNotInitializedException;

    /**
     * The type parameter comes first and the entity second, the reverse of
     * getEntityParameterByName.
     */
    public RepositoryEntityParameter getEntityParameter(
            RepositoryEntityTypeParameter parameterType,
            RepositoryEntity entity) throws PersistenceNotInitializedException;

    /**
     * The entity comes first here; the name is resolved within that entity only.
     */
    public RepositoryEntityParameter getEntityParameterByName(
            RepositoryEntity entity, String name)
            throws PersistenceNotInitializedException;
    
    /**
     * Look-up by identifier, with no entity type needed.
     */
    public RepositoryEntityTypeParameter getEntityTypeParameter(String id)
            throws PersistenceNotInitializedException;

    /**
     * Parameters defined by the type. The keys of the entityParameters map given to addEntity are
     * of this kind.
     */
    public List<RepositoryEntityTypeParameter> getEntityTypeParameters(
            RepositoryEntityType entityType)
            throws PersistenceNotInitializedException;

    /**
     * The name is resolved within the given type, so two types may share a parameter name.
     */
    public RepositoryEntityTypeParameter getEntityTypeParameterByName(
            RepositoryEntityType entityType, String name)
            throws PersistenceNotInitializedException;

    // ----------------------------------------------------------------
    // QUERIES
    // ----------------------------------------------------------------

    /**
     * This method returns a query based on its name.
     * name: name of query
     * Returns: a query or <code>null</code> if the query does not exist
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public RepositoryQuery getQuery(String name)
            throws PersistenceNotInitializedException;

    /**
     * All queries defined for one entity type; getQuery fetches a single query by name.
     */
    public List<RepositoryQuery> getQueries(RepositoryEntityType entityType)
            throws PersistenceNotInitializedException;

    /**
     * This method returns a list of parameters for a specified query. 
     * query: user defined query
     * Returns: a list of query parameters
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public List<RepositoryQueryParameter> getQueryParameters(RepositoryQuery query) throws PersistenceNotInitializedException; 
    
    /**
     * This method returns a query parameter by name.
     * name: name of query parameter
     * Returns: the query parameter or <code>null</code> if the query does not exist
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */

    public RepositoryQueryParameter getQueryParameter(String name)
            throws PersistenceNotInitializedException;

    /**
     * Scoped to one query, unlike getQueryParameter, which takes only a name.
     */
    public RepositoryQueryParameter getQueryParameterByName(
            RepositoryQuery query, String name)
            throws PersistenceNotInitializedException;
    
    /**
     * This method attempts to remove a CVServer entity and the related
     * entities.
     * 
     * cvServer: server to be removed
     * Throws: NotRemovableException if entity cannot be removed
     * PersistenceNotInitializedException if persistence not initialized
     */
    
    public void removeCVServerEntity(RepositoryEntity cvServer)
            throws PersistenceFailedException, NotRemovableException,
            PersistenceNotInitializedException;


    /**
     * This method retrieves user exit information from the repository.
     * userExitId: the identifier for the user exit
     * Returns: a user exit step or <code>null</code> if the exit does not exist
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
      public RepositoryUserExitStep getUserExit (String userExitId) throws
      PersistenceNotInitializedException;
      
      /**
       * This method modifies a job and its associated tasks in the repository.
       * jobId: identifier of the job
       * jobName: name of the job
       * jobDescription: job description
       * jobTypeSteps: job type steps
       * compareTimestamp: timestamp to use for comparison
       * Returns: <code>true</code> if the job and its tasks were modified, 
       * <code>false</code> otherwise
       * Throws: PersistenceNotInitializedException if persistence has not been initialized
       */
      
      public boolean modifyJob(String jobId, String jobName,
              String jobDescription, List<RepositoryJobTypeStep> jobTypeSteps, Date compareTimestamp)
              throws PersistenceNotInitializedException;
      
      /**
       * This method modifies user exits in the repository.
       * userExitId: the identifier of the user exit
       * userExitName: the name of the user exit
       * userExitDesc: the description of the user exit
       * userExitTypes: the user exit types being modified
       * compareTimestamp: timestamp to use for comparison
       * Returns: <code>true</code> if the user exits were modified,
       * <code>false</code> otherwise
       * Throws: PersistenceNotInitializedException if persistence has not been initialized
       */
      
      public boolean modifyUserExits(String userExitId, String userExitName,
              String userExitDesc, Map<String, RepositoryUserExitType> userExitTypes, Date compareTimestamp)
              throws PersistenceNotInitializedException;
    
    /**
     * This method returns the array count.
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public int getArrayCount() throws PersistenceNotInitializedException;

    /**
     * This method retrieves the duration of the last refresh of repository
     * entities.

     * @return Number of milliseconds for the last refresh duration
     * @throws PersistenceNotInitializedException
     * if persistence has not been initialized.
     */

    public long getMostRecentDuration() throws PersistenceNotInitializedException;
    
    /**
     * This method records the duration of the last refresh of repository
     * entities.
     *
     * @param duration Number of milliseconds that were required for the
     * last refresh.
     * @throws PersistenceNotInitializedException
     * if persistence has not been initialized.
     */

    public void updateMostRecentDuration(long duration)
            throws PersistenceNotInitializedException;
    
    
    /**
     * This method sets the storage authorization of a user.
     * storageArrayIndex: storage identifier to set the authorization against 
     * user: user to set the authorization against 
     * access: the access of the user
     * Throws: PersistenceNotInitializedException if persistence has not been initialized
     */
    
    public void setStorageAuthorization(int storageArrayIndex, String user, ArrayPoolAccess access)
               throws PersistenceNotInitializedException;
    
    /**
     * This method retrieves the storage authorization of a user.
     * storageArrayIndex: storage identifier to get the authorization from 
     * user: user to get the authorization of 
     * Returns: the access of the user
     */
    
    public ArrayPoolAccess getStorageAuthorization(int storageArrayIndex, String user);
    
    /**
     * This method retrieves the pool access of all users for a storage array.
     * storageArrayIndex: storage identifier
     * Returns: map of user and its access parameter
     */
    
    public Map<String, ArrayPoolAccess> getStorageArrayPoolAccess(int storageArrayIndex);


}
