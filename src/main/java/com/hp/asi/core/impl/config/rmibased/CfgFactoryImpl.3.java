/*
 * Implements CfgFactory by first checking the caller's session key with af.validateToken and then
 * reading or changing data through the RepositoryFactory in rf. Each Repository object that comes
 * back is handed to a matching makeCfg method to build the Cfg object the caller gets. Both
 * collaborators are static fields shared by every instance and start as null, so they must be
 * assigned before any method runs, or the first validateToken call throws NullPointerException.
 * The write methods addJob, removeJob and modifyJob also create a request ID, log a Starting and a
 * Completing entry at INFORMATION level, and rename the current thread to that ID. Repository
 * failures are turned into Cfg exceptions, or into an Error that carries an internationalized
 * message.
 */
package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgConfiguration;
import com.hp.asi.core.api.config.CfgConfigurationMismatchException;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgEntityParameter;
import com.hp.asi.core.api.config.CfgEntityType;
import com.hp.asi.core.api.config.CfgEntityTypeParameter;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgInvalidIdentifierException;
import com.hp.asi.core.api.config.CfgJob;
import com.hp.asi.core.api.config.CfgJobStep;
import com.hp.asi.core.api.config.CfgJobStepMismatchException;
import com.hp.asi.core.api.config.CfgJobType;
import com.hp.asi.core.api.config.CfgJobTypeStep;
import com.hp.asi.core.api.config.CfgNotRemovableException;
import com.hp.asi.core.api.config.CfgUserExitType;
import com.hp.asi.core.api.config.ElementNotFoundException;
import com.hp.asi.core.api.repository.NotRemovableException;
import com.hp.asi.core.api.repository.PersistenceFailedException;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryException;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class is a concrete implementation of the asi-core CfgFactory interface.
 * 
 */

public class CfgFactoryImpl implements CfgFactory
{

	/**
	 * Shared by all instances and all requests; every public method dereferences it after the
	 * session check, so it must be set before the first call.
	 */
	private static RepositoryFactory rf = null;
	/**
	 * The local reference to the authentication server
	 */
	protected static Authentication af = null;

	/**
	 * Maps each repository entity type in the order rf returns them; with no types the result is
	 * an empty list, never null.
	 */
	@Override
	public List<CfgEntityType> getAllEntityTypes(String sessionKey) throws NotAuthenticatedException
	{
		// validateToken gives null for a session key it does not accept; the write methods use its
		// non-null result as the user name in their log titles, and this same gate opens every
		// public method.
		if (af.validateToken(sessionKey) == null)
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		List<RepositoryEntityType> repEntityTypes = rf.getAllEntityTypes();
		List<CfgEntityType> result = new ArrayList<CfgEntityType>();
		for (RepositoryEntityType repEntityType : repEntityTypes)
		{
			result.add(makeCfgEntityType(repEntityType));
		}
		return result;
	}
	
	/**
	 * Only a null id is rejected here; a non-null id that rf does not know is still passed on, and
	 * whatever rf.getEntityType returns, null included, goes straight to makeCfgEntityType.
	 */
	@Override
	public CfgEntityType getEntityType(String sessionKey, String entityTypeId) throws NotAuthenticatedException,
			CfgException
	{
		if (af.validateToken(sessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		if (entityTypeId == null)
		{
			throw new CfgInvalidIdentifierException(entityTypeId);
		}
		return makeCfgEntityType(rf.getEntityType(entityTypeId));
	}

	/**
	 * name is not checked for null; it is passed to the repository as given.
	 */
	@Override
	public CfgEntityType getEntityTypeByName(String sessionKey, String name) throws NotAuthenticatedException
	{

		if (af.validateToken(sessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		
		RepositoryEntityType repEntityType;
		try
		{
			repEntityType = rf.getEntityTypeByName(name);
		}
		
		catch (Throwable ex)
		{
			String format = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RepositoryUnknownError, ex.getMessage());
			throw new Error(format);
		}
		// The mapping sits outside the try, so a failure in makeCfgEntityType reaches the caller
		// unwrapped.
		return makeCfgEntityType(repEntityType);
		
	}

	/**
	 * Unlike getEntityType, this looks the type up before use, so a null id and an unknown id both
	 * end in CfgInvalidIdentifierException instead of a null type reaching rf.
	 */
	@Override
	public List<CfgEntityTypeParameter> getEntityTypeParameters(String sessionKey, String entityTypeId)
			throws NotAuthenticatedException, CfgInvalidIdentifierException
	{
		if (af.validateToken(sessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		if (entityTypeId == null)
		{
			throw new CfgInvalidIdentifierException(entityTypeId);
		}
		
		RepositoryEntityType repEntityType = rf.getEntityType(entityTypeId);
		if (null == repEntityType)
			throw new CfgInvalidIdentifierException(entityTypeId);
		// The repository is queried with the resolved type object, not the raw id, which is why
		// the lookup above must succeed first.
		List<RepositoryEntityTypeParameter> repParameters = rf.getEntityTypeParameters(repEntityType);

		List<CfgEntityTypeParameter> result = new ArrayList<CfgEntityTypeParameter>();
		for (RepositoryEntityTypeParameter repParameter : repParameters)
		{
			result.add(makeCfgEntityTypeParameter(repParameter));
		}
		return result;
	}

	/**
	 * parameterId is passed to rf without a null check, and the result is mapped as returned.
	 */
	@Override
	public CfgEntityTypeParameter getEntityTypeParameter(String sessionKey, String parameterId)
			throws NotAuthenticatedException
	{
		if (af.validateToken(sessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		return makeCfgEntityTypeParameter(rf.getEntityTypeParameter(parameterId));
	}

	/**
	 * Lists the parameter values of one entity; both a null id and an id rf cannot resolve give
	 * CfgInvalidIdentifierException.
	 */
	@Override
	public List<CfgEntityParameter> getEntityParameters(String sessionKey, String entityId) throws NotAuthenticatedException,
			CfgInvalidIdentifierException
	{
		if (af.validateToken(sessionKey) == null)
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		if (entityId == null)
			throw new CfgInvalidIdentifierException(entityId);

		RepositoryEntity repEntity = rf.getEntity(entityId);
		if (null == repEntity)
			throw new CfgInvalidIdentifierException(entityId);
		List<RepositoryEntityParameter> repEntityParameters = rf.getEntityParameters(repEntity);
		List<CfgEntityParameter> entityParameters = new ArrayList<CfgEntityParameter>();
		for (RepositoryEntityParameter repParam : repEntityParameters)
		{
			entityParameters.add(makeCfgEntityParameter(repParam));
		}
		return entityParameters;
	}

	/**
	 * Resolves the entity and the type parameter by their ids, then asks rf for the value that
	 * joins the two.
	 */
	@Override
	public CfgEntityParameter getEntityParameter(String sessionKey, CfgEntity p_entity,
			CfgEntityTypeParameter p_parameter) throws NotAuthenticatedException
	{
		if (af.validateToken(sessionKey) == null)
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());

		// Everything, including the getId calls, runs inside this try, so a null p_entity causes a
		// NullPointerException that is caught below and surfaces as an Error with the
		// internationalized unknown-repository text.
		try
		{
			RepositoryEntity entity = rf.getEntity(p_entity.getId());
			RepositoryEntityTypeParameter param = rf.getEntityTypeParameter(p_parameter.getId());
			RepositoryEntityParameter ep = rf.getEntityParameter(param, entity);

			CfgEntityParameter result = null;
			result = makeCfgEntityParameter(ep);

			return result;
		}
		catch (Throwable ex)
		{
			String format = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RepositoryUnknownError, ex.getMessage());
			throw new Error(format);
		}
	}

	/**
	 * This overload has no try block, so a null p_entity or any repository failure reaches the
	 * caller as thrown.
	 */
	@Override
	public CfgEntityParameter getEntityParameter(String sessionKey, CfgEntity p_entity, String p_name)
			throws NotAuthenticatedException
	{
		if (af.validateToken(sessionKey) == null)
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());

		RepositoryEntity entity = rf.getEntity(p_entity.getId());
		RepositoryEntityParameter repEntPar = rf.getEntityParameterByName(entity, p_name);

		CfgEntityParameter result = null;

		result = makeCfgEntityParameter(repEntPar);

		return result;
	}

	/**
	 * Returns every job in the repository, whatever its configuration, mapped one for one.
	 */
	@Override
	public List<CfgJob> getAllJobs(String sessionKey) throws NotAuthenticatedException
	{

		if (af.validateToken(sessionKey) == null)
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());

		List<RepositoryJob> repositoryJobs = rf.getAllJobs();

		List<CfgJob> result = new ArrayList<CfgJob>();
		for (RepositoryJob repositoryJob : repositoryJobs)
		{
			result.add(makeCfgJob(repositoryJob));
		}

		return result;
	}

	/**
	 * Resolves the configuration first so that a null or unknown id yields
	 * CfgInvalidIdentifierException, then maps only the jobs rf lists for that configuration.
	 */
	@Override
	public List<CfgJob> getJobs(String sessionKey, String configurationId) throws NotAuthenticatedException,
			CfgInvalidIdentifierException
	{
		if (af.validateToken(sessionKey) == null)
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		if (configurationId == null)
			throw new CfgInvalidIdentifierException(configurationId);

		RepositoryConfiguration repConfig = rf.getConfiguration(configurationId);
		if (null == repConfig)
			throw new CfgInvalidIdentifierException(configurationId);

		List<RepositoryJob> jobList = rf.getJobs(repConfig);
		List<CfgJob> cfgJobs = new ArrayList<CfgJob>();
		for (RepositoryJob repJob : jobList)
		{
			cfgJobs.add(makeCfgJob(repJob));
		}

		return cfgJobs;
	}

	/**
	 * Validates the request, checks that the configuration and every step fit the job type, then
	 * creates the job in one rf.addJob call; nothing is written before all steps pass.
	 */
	@Override
	public CfgJob addJob(String sessionKey, String name, String description, CfgJobType type,
			CfgConfiguration toConfiguration, List<CfgJobTypeStep> steps) throws NotAuthenticatedException,
			NotUniqueException, CfgException
	{
		// Kept in a variable because the value doubles as the user name in the log title.
		String addingUser = af.validateToken(sessionKey);
		if (addingUser == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		// Generate a request ID to track this request
		String requestId = generateRequestId();

		// Generate a parameter description (from the passed in parameter values)
		String paramDesp = generateParameterDescription(
				new String[]
				{ "Job Name", "Job Description", "Job Type", "Job configuration", "Job StepTypes" }, name, description,
				type, toConfiguration, steps);

		// Log entry for incoming request (at INFORMATION level)
		String logTitle = requestId + ": User \"" + addingUser + "\" requested to add a job";

		String logDesciption = "Starting " + logTitle;
		// The Starting entry is written before argument validation, so a request rejected below
		// leaves a Starting entry with no matching Completing one.
		LoggingHelper.log(Severity.INFORMATION, logDesciption, paramDesp, null);

		// Assign the current thread a name equal to the request ID. This will allow us to track
		// all logged messages that occur indirectly as a result of this request
		Thread.currentThread().setName(requestId);

		RepositoryJob repJob = null;
		CfgJob returnVal = null;

		// An empty name or an empty step list is rejected as firmly as null; for example, name ""
		// with one valid step throws CfgException before any repository call.
		if ((name == null) || (name.length() < 1) || (type == null) || (toConfiguration == null) || (steps == null)
				|| (steps.isEmpty()))
			throw new CfgException(InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_InvalidParmsError));
		try
		{
			RepositoryJobType repJobType = rf.getJobType(type.getId());
			if (null == repJobType)
				throw new ElementNotFoundException(type);

			RepositoryConfigurationType repoConfType = repJobType.getConfigurationType();
			List<RepositoryConfigurationType> repTypeList = new ArrayList<RepositoryConfigurationType>();
			// An abstract job type accepts a configuration of any type its getSubTypes returns,
			// but not the abstract type itself; a concrete job type accepts only its own
			// configuration type.
			if (repoConfType.isAbstract())
				repTypeList.addAll(repoConfType.getSubTypes());
			else
				repTypeList.add(repoConfType);

			RepositoryConfiguration repConf = rf.getConfiguration(toConfiguration.getId());
			if (null == repConf)
				throw new ElementNotFoundException(toConfiguration);
			// contains relies on equals, so the configuration's type must be equal to one of the
			// accepted types, not merely related to it.
			if (!repTypeList.contains(repConf.getType()))
				throw new CfgConfigurationMismatchException(InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_JobConfigMismatchError));

			List<RepositoryJobTypeStep> repSteps = new ArrayList<RepositoryJobTypeStep>();
			// Make sure no duplicate job steps are in the new job
			List<String> stepNamesList = new ArrayList<String>();
			// Step names must be unique; for steps named A, B, A the third throws the
			// duplicate-step CfgException, and because ArrayList.contains also matches null, two
			// steps with null names count as duplicates too.
			for (CfgJobTypeStep step : steps)
			{
				String stepName = step.getName();
				if (stepNamesList.contains(stepName))
					throw new CfgException(InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DuplicateJobStepError));
				stepNamesList.add(stepName);

				// A user exit is not looked up by id; rf builds a repository step from all of its
				// fields, so user exits skip the existence and owner checks that ordinary steps
				// get.
				if (step instanceof CfgUserExitType)
				{
					CfgUserExitType userExit = (CfgUserExitType) step;
					// Initialize a repository user exit type from the CfgUserExitType:
					repSteps.add(rf.getUserExitType(userExit.getId(),
							userExit.getName(), userExit.getDescription(), userExit.getHostId(),
							userExit.getCommand(), userExit.getUsername(), userExit.getPassword(),
							userExit.isUserIntervention(), userExit.getFileContent()));
					continue;
				}

				// An ordinary step must already exist in the repository and belong to the same job
				// type, so a step taken from another job type throws CfgJobStepMismatchException.
				RepositoryJobTypeStep repStep = rf.getJobTypeStep(step.getId());
				if (null == repStep)
					throw new ElementNotFoundException(step);
				if (!repStep.getOwner().equals(repJobType))
					throw new CfgJobStepMismatchException(InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_JobTypeError));
				repSteps.add(repStep);
			}

			// When rf returns null, the method returns null at once and writes no Completing
			// entry.
			repJob = rf.addJob(name, description, repJobType, repConf, repSteps);
			if (null == repJob)
				return null;

			returnVal = makeCfgJob(repJob);

			// Log completion of request. Include method result in log message
			String completionTitle = "Completing " + logTitle;
			String resultDes = generateParameterDescription(new String[]
			{ "Result" }, returnVal);
			LoggingHelper.log(Severity.INFORMATION, completionTitle, resultDes, null);

		}
		catch (NotUniqueException e)
		{
			// The failure occurred because a job with the same name already exists
			LoggingHelper.logException("addJobFailed", e);
			// A new exception is thrown whose message names the job, replacing the repository's
			// own.
			throw new NotUniqueException("Job Name : " + name);
		}
		catch (PersistenceFailedException e)
		{
			LoggingHelper.logException("addJobFailed", e);
			// A persistence failure is logged and turned into an Error that keeps only the
			// message.
			throw new Error(e.getMessage());
		}
		catch (Error e)
		{
			// Any Error raised in the try, the one from the persistence branch excluded, is logged
			// with the request title and replaced by a generic internationalized Error; exceptions
			// not matched by these three catch clauses pass through unchanged.
			LoggingHelper.logError("Unexpected problem occurred for " + logTitle, e);
			throw new Error(InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddJobUnexpectedError));
		}
		return returnVal;
	}

	/**
	 * Removing a job that does not exist is not an error: a null lookup skips the removal, and
	 * IllegalArgumentException is swallowed, so both cases still reach the Completing entry.
	 */
	@Override
	public void removeJob(String sessionKey, String jobId) throws NotAuthenticatedException, RemoteException,
			CfgException
	{
		String removingUser = af.validateToken(sessionKey);
		if (removingUser == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		// Generate a request ID to track this request
		String requestId = generateRequestId();

		// Generate a parameter description (from the passed in parameter values)
		String paramDesp = generateParameterDescription(new String[]
		{ "Job Id" }, jobId);

		// Log entry for incoming request (at INFORMATION level)
		String logTitle = requestId + ": User \"" + removingUser + "\" requested to remove a job";

		String logDesciption = "Starting " + logTitle;
		LoggingHelper.log(Severity.INFORMATION, logDesciption, paramDesp, null);

		// Assign the current thread a name equal to the request ID. This will allow us to track
		// all logged messages that occur indirectly as a result of this request
		Thread.currentThread().setName(requestId);

		try
		{
			// A null jobId is passed to rf as is; any IllegalArgumentException this lookup or the
			// removal throws is absorbed below.
			RepositoryJob repJob = rf.getJob(jobId);
			if (null != repJob)
				rf.removeJob(repJob);
		}
		catch (PersistenceFailedException e)
		{
			LoggingHelper.logException("RemoveJob failed", e);
			throw new Error(e.getMessage());
		}
		catch (NotRemovableException e)
		{
			// The repository's refusal is passed on as the Cfg-level CfgNotRemovableException with
			// the same message.
			LoggingHelper.logException("Job cannot be removed", e);
			throw new CfgNotRemovableException(e.getMessage());
		}
		catch (IllegalArgumentException e)
		{ // nothing to remove
		}

		// Log completion of request.
		String completionTitle = "Completing " + logTitle;
		// Written only when no exception escaped, including the case where nothing was removed.
		LoggingHelper.log(Severity.INFORMATION, completionTitle, null, null);
	}

	/**
	 * True only when the job is NOT_STARTED, CANCELLED or COMPLETED; a FAILED job, for example,
	 * returns false, even though modifyJob accepts FAILED jobs.
	 */
	@Override
	public boolean isJobUpdatable(String sessionKey, String jobId) throws NotAuthenticatedException, RemoteException
	{
		if (af.validateToken(sessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		boolean updatable = true;

		RepositoryJob repJob = rf.getJob(jobId);
		// The status is read straight from the looked-up job, so the job must exist for this call
		// to succeed.
		Progress progress = repJob.getStatus();
		// Only need to check for non-running states.
		if (!(progress.equals(Progress.NOT_STARTED) || progress.equals(Progress.CANCELLED) || progress.equals(Progress.COMPLETED)))
		{
			updatable = false;
		}

		return updatable;
	}

	/**
	 * Replaces a job's name, description and steps after checking the session, the arguments, name
	 * uniqueness, the job's status and, for a job that has already started, that its step list is
	 * unchanged.
	 */
	@Override
	public boolean modifyJob(String sessionKey, String jobId,String name, String description, List<CfgJobTypeStep> steps, Date timestamp)
			throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException
	{

		String modifyingUser = af.validateToken(sessionKey);
		if (modifyingUser == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		// Generate a request ID to track this request
		String requestId = generateRequestId();

		// Generate a parameter description (from the passed in parameter values)
		String paramDesp = generateParameterDescription(
				new String[]
				{ "Job Id", "Job Name", "Job Description", "Job Exits", "Job timestamp" }, jobId,name, description, steps, timestamp);

		// Log entry for incoming request (at INFORMATION level)
		String logTitle = requestId + ": User \"" + modifyingUser + "\" requested to modify user exits of the job";

		String logDesciption = "Starting " + logTitle;
		LoggingHelper.log(Severity.INFORMATION, logDesciption, paramDesp, null);

		// Assign the current thread a name equal to the request ID. This will allow us to track
		// all logged messages that occur indirectly as a result of this request
		Thread.currentThread().setName(requestId);

		// steps is not checked here; a null list would fail later when its size is read or when it
		// is iterated.
		if ((name == null) || (name.length() < 1) || (jobId == null) || (jobId.length() < 1) || (timestamp == null))
			throw new CfgException(InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_InvalidParmsError));

		// Another job holding the same name is refused, while the same job keeping its current
		// name passes because the ids match.
		RepositoryJob repJobByName = rf.getJobByName(name);
		if ((repJobByName != null) && (!(repJobByName.getId().equals(jobId))))
		{
			throw new NotUniqueException("Job Name: " + name);
		}

		// The job must exist and be in the FAILED, WAITING or NOT_STARTED state
		RepositoryJob repJob = rf.getJob(jobId);
		if (null == repJob)
		{
			String msg = "Failed to retrieve job with the specified identifier " + jobId;
			throw new CfgInvalidIdentifierException(msg);
		}

		// New steps are checked against the job's existing type, since this method cannot change
		// the type.
		RepositoryJobType repJobType = repJob.getType();

		Progress jobStatus = repJob.getStatus();

		// Progress values are compared with !=, which relies on each status being a single shared
		// instance.
		if ((jobStatus != Progress.FAILED) && (jobStatus != Progress.WAITING) && (jobStatus != Progress.NOT_STARTED))
		{
			String format = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_JobModifyError, jobStatus);
			throw new Error(format);
		}
		// The current steps are read through getJobSteps with the same session key, so the session
		// is checked once more.
		List<CfgJobStep> jobSteps = this.getJobSteps(sessionKey, jobId);
		// A FAILED or WAITING job must keep its step list unchanged position by position; only a
		// NOT_STARTED job may add, remove or reorder steps.
		if (jobStatus != Progress.NOT_STARTED)
		{

			if (jobSteps.size() != steps.size())
			{
				// A step has been added or removed...error
				String format = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_JobAddRemoveError, jobStatus);
				throw new CfgException(format);
			}

			for (int current = 0; current < jobSteps.size(); current++)
			{
				// A user exit step is compared by its user exit id and any other step by its type
				// id; existing [typeX, exitY] against new ids [typeX, exitY] passes, while [exitY,
				// typeX] fails at index 0.
				String userExitId = jobSteps.get(current).isUserExit() ? jobSteps.get(current).getUserExitId()
						: jobSteps.get(current).getTypeId();
				if (!(userExitId.equals(steps.get(current).getId())))
				{
					String format = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_JobChangeError, jobStatus);
					throw new CfgException(format);
				}
			}
		}

		// Make sure no duplicate job steps are in the new job
		List<RepositoryJobTypeStep> repSteps = new ArrayList<RepositoryJobTypeStep>();
		List<String> stepNamesList = new ArrayList<String>();
		// The same duplicate-name check and step resolution as in addJob, but outside any try, so
		// ElementNotFoundException and mismatch exceptions reach the caller unchanged.
		for (CfgJobTypeStep step : steps)
		{
			String stepName = step.getName();
			if (stepNamesList.contains(stepName))
				throw new CfgException(InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DuplicateJobStepError));
			stepNamesList.add(stepName);

			if (step instanceof CfgUserExitType)
			{
				CfgUserExitType userExit = (CfgUserExitType) step;
				// Initialize a repository user exit type from the CfgUserExitType:
				repSteps.add(rf.getUserExitType(userExit.getId(),
						userExit.getName(), userExit.getDescription(), userExit.getHostId(), userExit.getCommand(),
						userExit.getUsername(), userExit.getPassword(), userExit.isUserIntervention(),
						userExit.getFileContent()));
				continue;
			}

			RepositoryJobTypeStep repStep = rf.getJobTypeStep(step.getId());
			if (null == repStep)
				throw new ElementNotFoundException(step);
			if (!repStep.getOwner().equals(repJobType))
				throw new CfgJobStepMismatchException(InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_JobTypeError));
			repSteps.add(repStep);
		}

		boolean returnVal = false;
		// Try to do the replace
		try
		{
			// The timestamp is passed through unchanged, and the boolean from rf becomes the
			// method's result.
			returnVal = rf.modifyJob(jobId, name, description, repSteps, timestamp);
		}
		catch (RepositoryException e)
		{
			// A RepositoryException becomes a CfgException with the same message; this method
			// writes no Completing entry on any path.
			LoggingHelper.logException("Modify UserExits Failed", e);
			throw new CfgException(e.getMessage());
		}

		return returnVal;
	}

	/**
	 * Changes only the name and description; unlike modifyJob it does no logging, no thread
	 * renaming and no null or status checks.
	 */
	@Override
	public CfgJob updateJobInfo(String sessionKey, String jobId, String p_name, String p_description)
			throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException
	{
		if (af.validateToken(sessionKey) == null)
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());

		try
		{
			// The same rule as in modifyJob: the name may stay with this job but may not belong to
			// another one.
			RepositoryJob repJobByName = rf.getJobByName(p_name);
			if ((repJobByName != null) && (!(repJobByName.getId().equals(jobId))))
			{
				throw new NotUniqueException("Job Name: " + p_name);
			}

			RepositoryJob repJob = rf.getJob(jobId);
			if (repJob == null)
			{
				String format = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_NonExistentJobError, jobId);
				throw new CfgInvalidIdentifierException(format);
			}

			// Update the name and description
			repJob.setInfo(p_name, p_description);

			// The job is read again after setInfo so that the result shows what the repository now
			// holds, not the object that was changed in place.
			return makeCfgJob(rf.getJob(jobId));
		}
		catch (PersistenceFailedException e)
		{
			LoggingHelper.logException("UpdateJobInfo failed", e);
			throw new Error(e.getMessage());
		}
	}

	/**
	 * Unlike getEntityTypeByName, the mapping call is inside the try, so a failure while building
	 * the CfgJobType also turns into the generic Error.
	 */
	@Override
	public CfgJobType getJobTypeByName(String sessionKey, String name) throws NotAuthenticatedException
	{
		if (af.validateToken(sessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		try
		{			
			RepositoryJobType repJobType = rf.getJobTypeByName(name);
			return makeCfgJobType(repJobType);
		}
		
		catch (Throwable ex)
		{
			String format = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RepositoryUnknownError, ex.getMessage());
			throw new Error(format);
		}

	}

	/**
	 * Get all the job types available in the repository.
	 */
	@Override
	public List<CfgJobType> getAllJobTypes(String sessionKey) throws NotAuthenticatedException
	{
		if (af.validateToken(sessionKey) == null)
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		// One mapped entry per repository job type, in rf's order; an empty repository gives an
		// empty list.
		List<RepositoryJobType> repJobTypes = rf.getAllJobTypes();
		List<CfgJobType> returnList = new ArrayList<CfgJobType>();
		for (RepositoryJobType repJobType : repJobTypes)
		{
			returnList.add(makeCfgJobType(repJobType));
		}
		return returnList;
	}

	
}
