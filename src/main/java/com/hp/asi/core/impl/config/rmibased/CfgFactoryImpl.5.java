/*
 * Serves configuration requests from remote callers. Each public method first checks the session
 * key through the shared authentication object. It then either queries the array API through
 * QueryHelper or reads and writes the repository through the shared repository factory, and the
 * private make* helpers turn repository objects into Cfg objects. Logged requests get an id from a
 * per-instance counter, which also becomes the current thread's name, and a readable parameter
 * description built by generateParameterDescription and valueToDisplayable. Failures from lower
 * layers are logged and rethrown as CfgException subclasses that carry internationalized messages.
 */
package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgArray;
import com.hp.asi.core.api.config.CfgArrayException;
import com.hp.asi.core.api.config.CfgConfiguration;
import com.hp.asi.core.api.config.CfgConfigurationParameter;
import com.hp.asi.core.api.config.CfgConfigurationType;
import com.hp.asi.core.api.config.CfgConfigurationTypeParameter;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgEntityParameter;
import com.hp.asi.core.api.config.CfgEntityType;
import com.hp.asi.core.api.config.CfgEntityTypeParameter;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgInvalidIdentifierException;
import com.hp.asi.core.api.config.CfgJob;
import com.hp.asi.core.api.config.CfgJobStep;
import com.hp.asi.core.api.config.CfgJobType;
import com.hp.asi.core.api.config.CfgJobTypeStep;
import com.hp.asi.core.api.config.CfgQuery;
import com.hp.asi.core.api.config.CfgQueryParameter;
import com.hp.asi.core.api.config.CfgQueryResult;
import com.hp.asi.core.api.config.CfgUserExitStep;
import com.hp.asi.core.api.config.CfgUserExitType;
import com.hp.asi.core.api.config.ElementNotFoundException;
import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationParameter;
import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryException;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobStep;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;
import com.hp.asi.core.api.repository.RepositoryQuery;
import com.hp.asi.core.api.repository.RepositoryQueryParameter;
import com.hp.asi.core.api.repository.RepositoryUserExitStep;
import com.hp.asi.core.api.workflow.Flow;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.specific.QueryHelper;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.RepositoryHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements CfgFactory. The repository factory and the authentication object are static, so all
 * instances share them, and they must be set before any public method runs because every public
 * method calls af.validateToken before doing anything else. The only per-instance state is the
 * request counter, so two instances each hand out their own Request_1, Request_2 and so on.
 */
@SuppressWarnings("serial")
public class CfgFactoryImpl implements CfgFactory {
	
	/**
	 * The platform line separator is appended after every label=value pair, so each parameter sits
	 * on its own line in the logged description.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	/** the repository factory */
	private static RepositoryFactory rf = null;

	/** the authentication factory */
	protected static Authentication af = null;
	/** the last assigned request number */
	private int lastRequestNumber = 0;
	

	/**
	 * Lists the arrays the array API knows for one management server or proxy host. After
	 * authentication, a request id is logged along with a description of all four arguments.
	 * QueryHelper then fetches the arrays, and each ManagedArray is copied into a CfgArray with
	 * its display name, name, management server, managed flag, pool ids and pool ids with names.
	 * The result keeps QueryHelper's order and is empty when no arrays come back.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<CfgArray> getAllArrays(String sessionKey, ArrayType arrayType,
			String managementServerOrProxyHostName, String mgmtServerUser,
			String mgmtServerPassword) throws NotAuthenticatedException, RemoteException,
			CfgArrayException {
		// A null user id counts as a failed login; nothing is logged or fetched before the
		// exception is thrown.
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		String requestId = generateRequestId();
		// Labels and values are paired by position, so the four labels must stay in the same order
		// as the four trailing arguments.
		String parameterDescription = generateParameterDescription(new String[] {
				"Entity Type Name", "Hostname", "Username", "EncryptedPassword" }, arrayType,
				managementServerOrProxyHostName, mgmtServerUser, mgmtServerPassword);
		String msg = requestId + ": User \"" + userId + "\" requested to get all arrays from array API.";
		msg = "Starting " + msg;
		LoggingHelper.log(Severity.INFORMATION, msg, parameterDescription, null);
		Thread thread = Thread.currentThread();
		// Naming the thread after the request ties the work on this thread to the logged request
		// id; the name is not restored when the method returns.
		thread.setName(requestId);


	List<ManagedArray> arrays = new ArrayList<ManagedArray>();
	List<CfgArray> managedArrays = new ArrayList<CfgArray>();
	
	try {
		// Any ArrayCommunicationException aborts the whole call, so the caller gets either every
		// array or an exception, never a partial list.
		arrays.addAll(QueryHelper.getManagedArrays(arrayType, managementServerOrProxyHostName, mgmtServerUser, mgmtServerPassword));
	} catch (ArrayCommunicationException e) {
		LoggingHelper.logException(
				"Error occured while retrieving managed arrays of type " + arrayType + " with parameters hostname: " + managementServerOrProxyHostName + " Username: " + mgmtServerUser + "\n " + 
				e.getMessage(), e);
		
		// The default message is filled with the array type's full name, the host, the user and
		// the cause's message.
		String errorString = InternationalHelper.getInternationalString(
				InternationalStringConstants.CfgFactoryImpl_ManagedArraysRetrievalError,
				arrayType.getFullName(), managementServerOrProxyHostName, mgmtServerUser, e.getMessage());

		// For HP_P2000 a second, permission-related message is appended after a single space.
		if (arrayType.equals(ArrayType.HP_P2000))
		{
			errorString += " "+
					InternationalHelper.getInternationalString(
							"CfgFactoryImpl_P2000SMISPermissionError");
		}
		// For HP_MSA the composed text is thrown away, and the caller sees only the raw message of
		// the underlying exception.
		if (arrayType.equals(ArrayType.HP_MSA))
		{
			errorString = e.getMessage();
		}

		throw new CfgArrayException(errorString);
	}

		// Builds one CfgArray per ManagedArray, in the same order; the pool id list is whatever
		// getStoragePoolIds returns.
		for (ManagedArray ma: arrays) {
			String displayName = ma.getDisplayName();
			String name = ma.getName();
			ArrayList<String> poolIds = new ArrayList<String>(); 
			poolIds = ma.getStoragePoolIds();

			CfgArray maca = new CfgArray(displayName, name, ma.getManagementServer(), ma.isActivelyManaged(), poolIds, ma.getStoragePoolIdsAndNames());
			managedArrays.add(maca);
		}
		
		LoggingHelper.log(Severity.INFORMATION, "Completed request ","Retrieved arrays from the array API successfully", null);
		return managedArrays;
	

	}	

	/**
	 * Reads one user exit from the repository by id and converts it with makeCfgUserExitStep. If
	 * the repository returns null, the caller gets null rather than an exception. Unlike the
	 * logged requests, this path creates no request id and writes no log entry.
	 */
	@Override
	public CfgUserExitStep getUserExit(String sessionKey, String userExitId)
			throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		RepositoryUserExitStep rues = rf.getUserExit(userExitId);
		CfgUserExitStep returnValue = makeCfgUserExitStep(rues);
		return returnValue;
	}



	
	/**
	 * Finds the database type of a system by following entity parameters: from the system to its
	 * SAP Database Instance entity, then to that entity's Database entity, then to its Database
	 * Type value. Any missing link along the way gives null. Only a system the repository does not
	 * know causes ElementNotFoundException.
	 */
	@Override
	public DatabaseType getDatabaseType(String sessionKey, CfgEntity system) throws NotAuthenticatedException, RemoteException, CfgException {
	    DatabaseType returnValue = null;
		// Validate input
	    String userId = af.validateToken(sessionKey);
	    if (userId == null) {
	        throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
	    }
	    // This check comes after authentication, so a bad session key is reported before a null
	    // system argument.
	    if (system == null) {
	        String errorString = InternationalHelper.getInternationalString(
	                InternationalStringConstants.CfgFactoryImpl_NullParmFoundError);
	        throw new CfgException(errorString);
	    }

	// Get info from repository
	    String systemId = system.getId();
        // Only the id of the passed entity is used. The walk runs over the copy just read from the
        // repository, not over the caller's object.
        RepositoryEntity retrievedSystemFromRepo = rf.getEntity(systemId);
	    if(retrievedSystemFromRepo == null){
	    	LoggingHelper.log(Severity.INFORMATION, "Could not retrieve entity with id:" + systemId, null, null);
	    	String message = InternationalHelper.getInternationalString(
	    			InternationalStringConstants.CfgFactoryImpl_EntityNotFoundError, systemId);
	    	     	
	        throw new ElementNotFoundException(message);
	    }
	    
	    // Find the SAP Instance
	    RepositoryEntity sapInstEntity = RepositoryHelper.getParameterEntity(retrievedSystemFromRepo, "SAP Database Instance");
	    // A system without this parameter is reported as having no database type (null) rather
	    // than as an error.
	    if(sapInstEntity == null){
	    	return null;
	    }
	    RepositoryEntity databaseEntity = RepositoryHelper.getParameterEntity(sapInstEntity, "Database");
	    if(databaseEntity == null){
	    	return null;
	    }
	    String value = RepositoryHelper.getParameterValue(databaseEntity, "Database Type");
	    if(value != null){
	    	// Enum.valueOf needs the stored text to match a constant name exactly, case included.
	    	// Any other text throws IllegalArgumentException, which is not caught or wrapped here.
	    	returnValue = DatabaseType.valueOf(value);
	    }
	    
	    return returnValue;
	}
	
	/**
	 * Replaces the user exits of a job. The checks run in this order: session, required arguments,
	 * job exists, job status, then each exit in turn. The repository's modifyUserExits is reached
	 * only after all of them pass, and its boolean result is returned unchanged.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean modifyUserExits(String sessionKey, String id, String name,
			String description, Map<String, CfgUserExitType> userExits, Date timestamp) throws NotAuthenticatedException, RemoteException,
			CfgException {
		// Check input
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		String requestId = generateRequestId();
		// valueToDisplayable logs the exit map as [sequence=...] pairs. CfgUserExitType has no
		// branch of its own there, so each exit appears as (SimpleClassName) followed by its
		// toString.
		String entryString = generateParameterDescription(new String[] { "Job Id", "Job Name", "Job Description", "Job Exits", "Job timestamp" },
			id, name, description, userExits, timestamp);
		String infoString = requestId + ": User \"" + userId + "\" requested to modify user exits of the job";
		infoString = "Starting " + infoString;
		LoggingHelper.log(Severity.INFORMATION, infoString, entryString, null);
		Thread thread = Thread.currentThread();
		thread.setName(requestId);
		// Name and id must be non-null and non-empty, and timestamp must be non-null. Description
		// and the exit map are not checked here; a null map fails with NullPointerException when
		// its entries are iterated below.
		if ((name == null) || (name.length() < 1)
				|| (id == null) || (id.length() < 1) 
				|| (timestamp == null)) {
			String errorString = InternationalHelper.getInternationalString(
					InternationalStringConstants.CfgFactoryImpl_InvalidParmsError);
			throw new CfgException(errorString);
		}
		
		// Verify application params (i.e. data from the gui is as expected/valid)
		RepositoryJob retrievedRepositoryJob = rf.getJob(id);
		// An unknown job id is reported as CfgInvalidIdentifierException, a distinct case from the
		// argument errors above.
		if (retrievedRepositoryJob == null) {
			String errorString = InternationalHelper.getInternationalString(
					InternationalStringConstants.CfgFactoryImpl_RetrieveJobFailedError, id);
			throw new CfgInvalidIdentifierException(errorString);
		}
		
		// Check to see if we are allowed to modify this job (only FAILED, WAITING, or NOT_STARTED jobs can be modified)
		Progress jobStatus = retrievedRepositoryJob.getStatus();
		// Only FAILED, WAITING and NOT_STARTED pass. Any other status, null included, throws
		// java.lang.Error rather than one of the declared exceptions, so a caller catching only
		// CfgException will not catch it.
		if (!(jobStatus == Progress.FAILED ||
			jobStatus == Progress.WAITING ||
			jobStatus == Progress.NOT_STARTED)) {
			String internationalString = InternationalHelper.getInternationalString(
					InternationalStringConstants.ModifyJobInStatusError, jobStatus);
			throw new Error(internationalString);
		}
		
		// Holds the exit names accepted so far in this call. Duplicates are detected by exit name,
		// because the map's keys are already distinct.
		List<String> seenUserExits = new ArrayList<String>();
		// A raw map from sequence key to the object built by rf.getUserExitType. Its value type is
		// not named here, hence the raw types and the suppressed warnings.
		Map repoUserExits = new HashMap();
		
		// entries without a sequence key are skipped
		for(Map.Entry<String, CfgUserExitType> inputExit : userExits.entrySet()){
			String sequence = inputExit.getKey();
			// Entries with a null or empty key are dropped before the name check, so their exits
			// neither count as seen nor reach the repository.
			if(sequence!=null && !sequence.isEmpty()){
				CfgUserExitType userExit = inputExit.getValue();
				String exitName = userExit.getName();
				// Example: keys "1" and "2" both holding an exit named backup fail on whichever of
				// the two the map yields second. The first one has already been converted by then,
				// but nothing is sent to the repository.
				if(!seenUserExits.contains(exitName)){
					seenUserExits.add(exitName);
					// Every field of the input exit, including password and file content, goes to
					// the repository to build its own user exit object.
					Object rUserExit = rf.getUserExitType(userExit.getId(), userExit.getName(),userExit.getDescription(), userExit.getHostId(),
							userExit.getCommand(),userExit.getUsername(),userExit.getPassword(),userExit.isUserIntervention(),userExit.getFileContent()
						);
					repoUserExits.put(sequence, rUserExit);
				}else{
					//This exit already exisits
					String errorString = InternationalHelper.getInternationalString(
							InternationalStringConstants.CfgFactoryImpl_DuplicateUserExitError);
					throw new CfgException(errorString);
				}
			}
		}
		
		boolean returnValue = false;
		try {
			// A RepositoryException is logged and its message rethrown as CfgException; the
			// original exception is not attached as the cause.
			returnValue = rf.modifyUserExits(id, name, description, repoUserExits, timestamp);	 	
		} catch (RepositoryException e) {
			LoggingHelper.logException("Modify UserExits Failed", e);
			throw new CfgException(e.getMessage());
		}
		return returnValue;
	}

	/**
	 * Flattens a repository job into a CfgJob, replacing its configuration and job type objects
	 * with their ids. Null input gives null. For non-null input, both getConfiguration and getType
	 * must return objects, since they are dereferenced without a check.
	 */
	@SuppressWarnings("unused")
	private CfgJob makeCfgJob(RepositoryJob repositoryObject) {
		CfgJob returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			Progress status = repositoryObject.getStatus();
			Date startTime = repositoryObject.getStartTime();
			Date endTime = repositoryObject.getEndTime();
			String configurationId = repositoryObject.getConfiguration().getId();
			String jobTypeId = repositoryObject.getType().getId();
			Date timestamp = repositoryObject.getTimestamp();
			returnValue = new CfgJob(id, name, description, status, startTime,
					endTime, configurationId, jobTypeId, timestamp);
		}
		return returnValue;
	}

	/**
	 * Builds a CfgJobStep from a stored step. While the step is active and bound to a flow, the
	 * live progress and message of the running workflow replace the stored status and message.
	 * Null input gives null.
	 */
	@SuppressWarnings("unused")
	private CfgJobStep makeCfgJobStep(RepositoryJobStep repositoryObject) {
		CfgJobStep returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			Progress status = repositoryObject.getStatus();
			String message = repositoryObject.getMessage();
			Date startTime = repositoryObject.getStartTime();
			Date endTime = repositoryObject.getEndTime();
			String jobTypeId = null;
			String userExitId = null;
			// A step is either a user exit or a typed step. Exactly one of userExitId and
			// jobTypeId is set, and the other stays null.
			if (repositoryObject.isUserExit()) {
				userExitId = repositoryObject.getUserExit().getId();
			} else {
				jobTypeId = repositoryObject.getType().getId();
			}
			String jobId = repositoryObject.getJob().getId();
			int sequenceNo = repositoryObject.getSequenceNumber();
			String flowId = repositoryObject.getFlowId();
			// Only active steps (CANCELLING, MONITORING or IN_PROGRESS) that have a flow id
			// consult the workflow. Finished or pending steps keep their stored status and
			// message.
			if ((status == Progress.CANCELLING)
					|| (status == Progress.MONITORING)
					|| (status == Progress.IN_PROGRESS)) {
				if (flowId != null) {

					// find Workflow factory for this flow
					RepositoryJobTypeStep jobTypeStep = repositoryObject
							.getType();
					// The job type step names the workflow factory that owns the flow, so the flow
					// is looked up in that factory by flowId.
					String factoryId = jobTypeStep.getWorkflowFactory();

					// find the Flow object
					Flow flow = FactoryAccess.getInstance()
							.getWorkflowFactory(factoryId).getFlow(flowId);

					// get Progress and message from the Flow object
					if (flow != null) {
						// When the factory returns no flow, the stored status and message are kept
						// as they are.
						status = flow.getProgress();
						message = flow.getProgressMessage();
					}
				}
			}
			returnValue = new CfgJobStep(id, name, description, status,
					startTime, endTime, jobTypeId, jobId, sequenceNo,
					flowId, message, repositoryObject.isUserExit(), userExitId);
		}
		return returnValue;
	}

	/**
	 * Copies id, name and description, and replaces the configuration type object with its id;
	 * that configuration type must be non-null.
	 */
	@SuppressWarnings("unused")
	private CfgJobType makeCfgJobType(RepositoryJobType repositoryObject) {
		CfgJobType returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			RepositoryConfigurationType configType = repositoryObject
					.getConfigurationType();
			String configTypeId = configType.getId();
			returnValue = new CfgJobType(id, name, description, configTypeId);
		}
		return returnValue;
	}

	/**
	 * Copies the step's own fields and replaces the owning job type with its id; getOwner must be
	 * non-null for non-null input.
	 */
	@SuppressWarnings("unused")
	private CfgJobTypeStep makeCfgJobTypeStep(
			RepositoryJobTypeStep repositoryObject) {
		CfgJobTypeStep returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			String workflowName = repositoryObject.getWorkflowName();
			String workflowFactory = repositoryObject.getWorkflowFactory();
			boolean userIntervention = repositoryObject.isUserIntervention();
			boolean optional = repositoryObject.isOptional();
			int sequenceNumber = repositoryObject.getSequenceNumber();
			RepositoryJobType repositoryJobType = repositoryObject.getOwner();
			String jobTypeId = repositoryJobType.getId();
			returnValue = new CfgJobTypeStep(id, name, description,
					workflowName, workflowFactory, userIntervention, optional,
					sequenceNumber, jobTypeId);
		}
		return returnValue;
	}

	/**
	 * Builds a CfgConfiguration from id, name, description, type id and timestamp; null input
	 * gives null, and getType must be non-null otherwise.
	 */
	@SuppressWarnings("unused")
	private CfgConfiguration makeCfgConfiguration(
			RepositoryConfiguration repositoryObject) {
		CfgConfiguration returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			String typeId = repositoryObject.getType().getId();
			Date timestamp = repositoryObject.getTimestamp();
			List<RepositoryConfigurationParameter> repoConfigParams = repositoryObject
					.getConfigurationParameters();
			List<CfgConfigurationParameter> cfgConfigParams = new ArrayList<CfgConfigurationParameter>();
			for (RepositoryConfigurationParameter repositoryParam : repoConfigParams) {
				cfgConfigParams
						.add(makeCfgConfigurationParameter(repositoryParam));
			}
			returnValue = new CfgConfiguration(id, name, description, typeId,
					timestamp);
		}
		return returnValue;
	}

	/**
	 * Copies id, name and description one to one; null input gives null.
	 */
	@SuppressWarnings("unused")
	private CfgConfigurationType makeCfgConfigurationType(
			RepositoryConfigurationType repositoryObject) {
		CfgConfigurationType returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			returnValue = new CfgConfigurationType(id, name, description);
		}
		return returnValue;
	}

	/**
	 * Converts a configuration parameter. Each referenced repository entity becomes a CfgEntity
	 * through makeCfgEntity, and the stored values are passed on as getValues returns them. Type
	 * and owner are replaced by their ids, so both must be non-null, and getEntities must not
	 * return null because it is iterated.
	 */
	@SuppressWarnings("unused")
	private CfgConfigurationParameter makeCfgConfigurationParameter(
			RepositoryConfigurationParameter repositoryObject) {
		CfgConfigurationParameter returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			boolean valueType = repositoryObject.isValueType();
			boolean userInput = repositoryObject.isUserInput();
			boolean encrypted = repositoryObject.isEncrypted();
			String dataType = repositoryObject.getDataType();
			String typeId = repositoryObject.getType().getId();
			String jobId = repositoryObject.getOwner().getId();
			List<RepositoryEntity> repositoryEntities = repositoryObject
					.getEntities();
			List<CfgEntity> cfgEntities = new ArrayList<CfgEntity>();
			for (RepositoryEntity repositoryEntity : repositoryEntities) {
				CfgEntity cfgEntity = makeCfgEntity(repositoryEntity);
				cfgEntities.add(cfgEntity);
			}
			returnValue = new CfgConfigurationParameter(id, name, valueType,
					userInput, encrypted, dataType, repositoryObject.getValues(), cfgEntities,
					typeId, jobId);
		}
		return returnValue;
	}

	/**
	 * Converts a configuration type parameter and replaces its owner with the owner's id, so
	 * getOwner must be non-null.
	 */
	@SuppressWarnings("unused")
	private CfgConfigurationTypeParameter makeCfgConfigurationTypeParameter(
			RepositoryConfigurationTypeParameter repositoryObject) {
		CfgConfigurationTypeParameter returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			boolean valueType = repositoryObject.isValueType();
			boolean userInput = repositoryObject.isUserInput();
			boolean encrypted = repositoryObject.isEncrypted();
			String entityTypeId = null;
			RepositoryEntityType repositoryEntityType = repositoryObject
					.getEntityType();
			// When no entity type is set, a fixed id string is passed instead of null, so the
			// resulting parameter always has a non-null entityTypeId.
			if (repositoryEntityType == null) {
				entityTypeId = "RepositoryEntityTypeImpl_-1";
			} else {
				entityTypeId = repositoryEntityType.getId();
			}
			String configurationTypeId = repositoryObject.getOwner().getId();
			String dataType = repositoryObject.getDataType();
			returnValue = new CfgConfigurationTypeParameter(id, name,
					description, valueType, userInput, encrypted, entityTypeId,
					configurationTypeId, dataType);
		}
		return returnValue;
	}

	/**
	 * A shallow conversion: only id, name, description, type id and timestamp are copied; the
	 * entity's parameters are not carried over.
	 */
	@SuppressWarnings("unused")
	private CfgEntity makeCfgEntity(RepositoryEntity repositoryObject) {
		CfgEntity returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			String typeId = repositoryObject.getType().getId();
			Date timestamp = repositoryObject.getTimestamp();
			returnValue = new CfgEntity(id, name, description, typeId, timestamp);
		}
		return returnValue;
	}

	/**
	 * Converts an entity type and replaces its super type with that type's id.
	 */
	@SuppressWarnings("unused")
	private CfgEntityType makeCfgEntityType(RepositoryEntityType repositoryObject) {
		CfgEntityType returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			boolean isAbstract = repositoryObject.isAbstract();
			String superTypeId = null;
			RepositoryEntityType superType = repositoryObject.getSuperType();
			// A type without a super type yields a null superTypeId.
			if (superType != null) {
				 superTypeId = superType.getId();
			}
			returnValue = new CfgEntityType(id, name, description, isAbstract,
					superTypeId);
		}
		return returnValue;
	}

	/**
	 * Treats a missing entity type the same way as the configuration type parameter conversion,
	 * using the same fixed id string.
	 */
	@SuppressWarnings("unused")
	private CfgEntityTypeParameter makeCfgEntityTypeParameter(
			RepositoryEntityTypeParameter repositoryObject) {
		CfgEntityTypeParameter returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			boolean valueType = repositoryObject.isValueType();
			boolean encrypted = repositoryObject.isEncrypted();
			boolean userInput = repositoryObject.isUserInput();
			String entityTypeId = null;
			RepositoryEntityType repositoryEntityType = repositoryObject
					.getEntityType();
			if (repositoryEntityType == null) {
				entityTypeId = "RepositoryEntityTypeImpl_-1";
			} else {
				entityTypeId = repositoryEntityType.getId();
			}
			String ownerEntityTypeId = repositoryObject.getOwner().getId();
			String dataType = repositoryObject.getDataType();
			int maxQuantity = repositoryObject.getMaxQuantity();
			int minQuantity = repositoryObject.getMinQuantity();
			// The constructor takes encrypted before userInput; then owner id, data type and
			// entity type id in that order; then maxQuantity before minQuantity. These arguments
			// are positional and several share a type, so a reordering would still compile and
			// silently swap values.
			returnValue = new CfgEntityTypeParameter(id, name, description,
					valueType, encrypted, userInput, ownerEntityTypeId,
					dataType, entityTypeId, maxQuantity, minQuantity);
		}
		return returnValue;
	}

	/**
	 * Like the configuration parameter conversion, but the owner is an entity. Each referenced
	 * entity is converted through makeCfgEntity, and getEntities must not return null.
	 */
	@SuppressWarnings("unused")
	private CfgEntityParameter makeCfgEntityParameter(
			RepositoryEntityParameter repositoryObject) {
		CfgEntityParameter returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			boolean valueType = repositoryObject.isValueType();
			boolean encrypted = repositoryObject.isEncrypted();
			boolean userInput = repositoryObject.isUserInput();
			String typeId = repositoryObject.getType().getId();
			List<RepositoryEntity> repositoryEntities = repositoryObject
					.getEntities();
			List<CfgEntity> cfgEntities = new ArrayList<CfgEntity>();
			for (RepositoryEntity repositoryEntity : repositoryEntities) {
				CfgEntity cfgEntity = makeCfgEntity(repositoryEntity);
				cfgEntities.add(cfgEntity);
			}
			String entityId = repositoryObject.getOwner().getId();
			String dataType = repositoryObject.getDataType();
			returnValue = new CfgEntityParameter(id, name, valueType, encrypted,
					userInput, repositoryObject.getValues(), typeId, cfgEntities, entityId, dataType);
		}
		return returnValue;
	}

	/**
	 * The query's entity type is required here, since it is dereferenced without a null check.
	 */
	@SuppressWarnings("unused")
	private CfgQuery makeCfgQuery(RepositoryQuery repositoryObject) {
		CfgQuery returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			String queryClass = repositoryObject.getQueryClass();
			RepositoryEntityType entityType = repositoryObject.getEntityType();
			String entityTypeId = entityType.getId();
			returnValue = new CfgQuery(id, name, description, queryClass,
					entityTypeId);
		}
		return returnValue;
	}

	/**
	 * Converts a query parameter. Its owner is replaced by the owner's id, and the bounds are
	 * passed as maxQuantity and then minQuantity.
	 */
	@SuppressWarnings("unused")
	private CfgQueryParameter makeCfgQueryParameter(
			RepositoryQueryParameter repositoryObject) {
		CfgQueryParameter returnValue = null;
		if (repositoryObject != null) {
			String id = repositoryObject.getId();
			String name = repositoryObject.getName();
			String description = repositoryObject.getDescription();
			boolean optional = repositoryObject.isOptional();
			boolean valueType = repositoryObject.isValueType();
			boolean encrypted = repositoryObject.isEncrypted();
			boolean userInput = repositoryObject.isUserInput();
			String entityTypeId = null;
			RepositoryEntityType entityType = repositoryObject.getEntityType();
			// A missing entity type gives a null entityTypeId here, unlike the two type-parameter
			// conversions that substitute a fixed id string.
			if (entityType != null) {
				entityTypeId = entityType.getId();
			}
			String ownerEntityTypeId = repositoryObject.getOwner().getId();
			String dataType = repositoryObject.getDataType();
			int maxQuantity = repositoryObject.getMaxQuantity();
			int minQuantity = repositoryObject.getMinQuantity();
			returnValue = new CfgQueryParameter(id, name, description, optional,
					valueType, encrypted, userInput, entityTypeId,
					ownerEntityTypeId, dataType, maxQuantity, minQuantity);
		}
		return returnValue;
	}

	/**
	 * Copies credentials, command and file content as stored and replaces the host with its id;
	 * null input gives null.
	 */
	@SuppressWarnings("unused")
	private CfgUserExitStep makeCfgUserExitStep(RepositoryUserExitStep userExitStep) {
		CfgUserExitStep returnValue = null;
		if (userExitStep != null) {
			String id = userExitStep.getId();
			String name = userExitStep.getName();
			String description = userExitStep.getDescription();
			String username = userExitStep.getUsername();
			String password = userExitStep.getPassword();
			String command = userExitStep.getCommand();
			boolean userIntervention = userExitStep.isUserIntervention();
			// The host is dereferenced directly, so a user exit step without a host fails here
			// with NullPointerException.
			String hostId = userExitStep.getHost().getId();
			
			returnValue = new CfgUserExitStep(id, name, description, hostId, username, password, command, userIntervention, userExitStep.getFileContent());
		}
		return returnValue;
	}

	/**
	 * Increments first, then formats, so successive calls on one instance return Request_1,
	 * Request_2 and so on.
	 */
	private String generateRequestId() {
		this.lastRequestNumber++;
		return ("Request_" + this.lastRequestNumber);
	}

	/**
	 * Builds label=value lines by pairing labels[i] with values[i]. values must have at least as
	 * many elements as labels, otherwise ArrayIndexOutOfBoundsException is thrown; extra values
	 * are ignored. Example: labels Job Id and Job Name with values "7" and null give Job Id=7 and
	 * Job Name=null, each followed by NEWLINE.
	 */
	private String generateParameterDescription(String[] labels, Object... values) {
		// The capacity of 1000 is only a starting size; the buffer grows if the description is
		// longer.
		StringBuffer returnBuff = new StringBuffer(1000);
		for (int i = 0; i < labels.length; i++) {
			String key = labels[i];
			Object value = values[i];
			returnBuff.append(key);
			returnBuff.append("=");
			returnBuff.append(valueToDisplayable(value));
			returnBuff.append(NEWLINE);
		}
		return returnBuff.toString();
	}

	/**
	 * Renders one value for the log. Null becomes the text null and strings stay as they are.
	 * Lists and maps are rendered recursively inside square brackets, and the listed Cfg types
	 * show as (SimpleType) followed by their name. Anything else falls through to its simple class
	 * name in parentheses followed by toString.
	 */
	private CharSequence valueToDisplayable(Object value) {
		if (value == null) {
			return "null";
		} else if (value instanceof String) {
			return ((String) value);
		} else if (value instanceof List) {
			// Elements are separated by a comma and a space, with no separator before the first
			// element.
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("[");
			boolean first = true;
			// Example: a list holding "a", null and Integer 3 renders as [a, null, (Integer)3].
			for (Object obj2 : (List<?>) value) {
				if (first) {
					first = false;
				} else {
					returnBuff.append(", ");
				}
				returnBuff.append(valueToDisplayable(obj2));
			}
			returnBuff.append("]");
			return returnBuff;
		} else if (value instanceof Map) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("[");
			boolean first = true;
			// The double cast only adapts the wildcard entry set to Map.Entry<?, ?>. Entries
			// appear in the map's own iteration order, each written as key=value with both sides
			// rendered recursively.
			for (Map.Entry<?, ?> mapEntry : (Set<Map.Entry<?, ?>>) (Set<?>) ((Map<?, ?>) value).entrySet()) {
				if (first) {
					first = false;
				} else {
					returnBuff.append(", ");
				}
				returnBuff.append(valueToDisplayable(mapEntry.getKey()));
				returnBuff.append("=");
				returnBuff.append(valueToDisplayable(mapEntry.getValue()));
			}
			returnBuff.append("]");
			return returnBuff;
		} else if (value instanceof CfgConfigurationType) {
			// The instanceof checks run top to bottom and the first match wins, so a value that is
			// an instance of two of these types is shown under the earlier branch.
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgConfigurationType)");
			CfgConfigurationType configType = (CfgConfigurationType) value;
			returnBuff.append(configType.getName());
			return returnBuff;
		} else if (value instanceof CfgConfigurationTypeParameter) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgConfigurationTypeParameter)");
			CfgConfigurationTypeParameter configParam = (CfgConfigurationTypeParameter) value;
			returnBuff.append(configParam.getName());
			return returnBuff;
		} else if (value instanceof CfgConfiguration) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgConfiguration)");
			CfgConfiguration configuration = (CfgConfiguration) value;
			returnBuff.append(configuration.getName());
			return returnBuff;
		} else if (value instanceof CfgQuery) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgQuery)");
			CfgQuery query = (CfgQuery) value;
			returnBuff.append(query.getName());
			return returnBuff;
		} else if (value instanceof CfgQueryParameter) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgQueryParameter)");
			CfgQueryParameter queryParam = (CfgQueryParameter) value;
			returnBuff.append(queryParam.getName());
			return returnBuff;
		} else if (value instanceof CfgQueryResult) {
			// A query result is shown through its entity, which goes back through this method. A
			// result holding an entity named host1 therefore renders as
			// (CfgQueryResult)Entity=(CfgEntity)host1.
			CfgQueryResult qr = (CfgQueryResult) value;
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgQueryResult)");
			returnBuff.append("Entity=");
			returnBuff.append(valueToDisplayable(qr.getEntity()));
			return returnBuff;
		} else if (value instanceof CfgJobType) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgJobType)");
			CfgJobType query = (CfgJobType) value;
			returnBuff.append(query.getName());
			return returnBuff;
		} else if (value instanceof CfgJobTypeStep) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgJobTypeStep)");
			CfgJobTypeStep query = (CfgJobTypeStep) value;
			returnBuff.append(query.getName());
			return returnBuff;
		} else if (value instanceof CfgEntity) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgEntity)");
			CfgEntity query = (CfgEntity) value;
			returnBuff.append(query.getName());
			return returnBuff;
		} else if (value instanceof CfgEntityType) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgEntityType)");
			CfgEntityType query = (CfgEntityType) value;
			returnBuff.append(query.getName());
			return returnBuff;
		} else if (value instanceof CfgEntityTypeParameter) {
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(CfgEntityTypeParameter)");
			CfgEntityTypeParameter query = (CfgEntityTypeParameter) value;
			returnBuff.append(query.getName());
			return returnBuff;
		} else {
			// Null was handled at the top, so value is never null here and getClass can be called
			// directly.
			StringBuffer returnBuff = new StringBuffer();
			returnBuff.append("(");
			returnBuff.append(value.getClass().getSimpleName());
			returnBuff.append(")");
			returnBuff.append(value.toString());
			return returnBuff;
		}
	}

}
