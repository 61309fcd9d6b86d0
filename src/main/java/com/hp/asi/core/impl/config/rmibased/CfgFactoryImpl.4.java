package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgAlreadyModifiedException;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgEntityParameter;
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
import com.hp.asi.core.api.config.ElementNotFoundException;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.HostFactory;
import com.hp.asi.core.api.query.Query;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.AlreadyModifiedException;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobStep;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;
import com.hp.asi.core.api.repository.RepositoryQuery;
import com.hp.asi.core.api.repository.RepositoryQueryParameter;
import com.hp.asi.core.api.workflow.Flow;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.common.FakeEntity;
import com.hp.asi.core.impl.query.common.UpdateEntity;
import com.hp.asi.core.util.LoggingHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class implements CfgFactory interface.
 */
public class CfgFactoryImpl implements CfgFactory {

	private static RepositoryFactory rf = null;

	protected static Authentication af = null;

	private boolean requiresStorageAdministrator = false;

	private final Map<CfgQueryResult, QueryResultCache> queryResultCache = new HashMap<CfgQueryResult, QueryResultCache>();

	private final Map<QueryResult, QueryResultCache> queryResultCachePrivate = new HashMap<QueryResult, QueryResultCache>();

	private List<CfgEntity> completeQueryResult(List<QueryResult> returnVal, List<QueryResult> discardVal, Date timestamp)
			throws NotAuthenticatedException, RemoteException, CfgException {

		Query query = null;
		List<QueryResult> queryResults = new ArrayList<QueryResult>();
		for (QueryResult qr : returnVal) {
			QueryResultCache cache = queryResultCachePrivate.get(qr);
			query = cache.getQuery();
			queryResults.add(qr);
		}

		List<RepositoryEntity> queryResult = null;
		try {
			queryResult = query.completeQuery(queryResults, timestamp);
		} catch (AlreadyModifiedException e) {
			LoggingHelper.logException(e.getMessage(), e);
			throw new CfgAlreadyModifiedException(e.getMessage());
		} catch (Exception e) {
			LoggingHelper.logException("Unexpected problem adding/updating entity", e);
			String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddModifyEntityUnexpected2Error,
					e.getMessage());
			throw new Error(errorMessage);
		} catch (Error e) {
			LoggingHelper.logError("Unexpected problem adding/updating entity", e);
			String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddModifyEntityUnexpectedError);
			throw new Error(errorMessage);
		}
		List<CfgEntity> retval = new ArrayList<CfgEntity>();
		for (RepositoryEntity repositoryEntity : queryResult) {
			retval.add(makeCfgEntity(repositoryEntity));
		}

		for (QueryResult qr : returnVal) {
			queryResultCachePrivate.remove(qr);
		}
		for (QueryResult qr : discardVal) {
			queryResultCachePrivate.remove(qr);
		}

		return retval;

	}

	@Override
	public List<CfgEntity> completeQueryResult(String sessionKey, List<CfgQueryResult> returnVal, List<CfgQueryResult> discardVal, Date timestamp)
			throws NotAuthenticatedException, RemoteException, CfgException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		Query query = null;
		List<QueryResult> queryResults = new ArrayList<QueryResult>();
		for (CfgQueryResult cfgqr : returnVal) {
			QueryResultCache cache = queryResultCache.get(cfgqr);
			query = cache.getQuery();
			QueryResult qr = cache.getQueryResult();
			RepositoryEntity repositoryEntity = qr.getEntity();

			// An entity being updated must carry a timestamp
			if (repositoryEntity instanceof UpdateEntity) {
				if (repositoryEntity.getTimestamp() == null) {
					String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ModifyEntityNullTimestampError,
							repositoryEntity.getName());
					throw new Error(errorMessage);
				}
			}

			queryResults.add(qr);
		}

		List<RepositoryEntity> queryResult = null;
		String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddModifyEntityUnexpectedError);
		try {
			queryResult = query.completeQuery(queryResults, timestamp);
		} catch (AlreadyModifiedException e) {
			LoggingHelper.logException(e.getMessage(), e);
			throw new CfgAlreadyModifiedException(e.getMessage());
		} catch (Exception e) {
			LoggingHelper.logException("Unexpected problem adding/updating entity", e);
			throw new Error(errorMessage);
		} catch (Error e) {
			LoggingHelper.logError("Unexpected problem adding/updating entity", e);
			throw new Error(errorMessage);
		}
		List<CfgEntity> retval = new ArrayList<CfgEntity>();
		for (RepositoryEntity repositoryEntity : queryResult) {
			retval.add(makeCfgEntity(repositoryEntity));
		}

		for (CfgQueryResult qr : returnVal) {
			queryResultCache.remove(qr);
		}
		for (CfgQueryResult qr : discardVal) {
			queryResultCache.remove(qr);
		}

		return retval;
	}

	@Override
	public CfgEntity modifyEntity(String sessionKey, String entityId, String name, String description, CfgQuery query,
			Map<CfgQueryParameter, List<Object>> parameters, Date timestamp) throws NotAuthenticatedException, RemoteException, CfgException,
			NotUniqueException {

		if (timestamp == null) {
			String error = "Cannot modify entity with Time stamp value null.  Entiy Name: " + name;
			LoggingHelper.log(Severity.ERROR, error, " Time stamp parameter cannot be null", null);
			String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ModifyEntityNullTimestampError, name);
			throw new Error(errorMessage);
		}

		RepositoryEntityType repositoryEntityType = rf.getEntityType(query.getEntityTypeId());
		verifyAddEntityPermission(repositoryEntityType, sessionKey);

		// Check uniqueness of the name for the entity type
		RepositoryEntity repositoryEntity = rf.getEntityByTypeAndName(repositoryEntityType, name);
		if (repositoryEntity != null && !repositoryEntity.getId().equals(entityId)) {
			throw new NotUniqueException("Entity Name: " + name);
		}

		List<QueryResult> queryResult = null;

		String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddEntityUnexpectedError, "");
		try {
			queryResult = executeQuery(name, description, query, parameters);
		} catch (CfgException e1) {
			throw e1;
		} catch (Throwable e) {
			throw new Error(errorMessage);
		}
		if (queryResult == null || queryResult.size() == 0) {
			throw new Error(errorMessage);
		} else {
			List<QueryResult> discardVal = new ArrayList<QueryResult>();

			for (QueryResult qr : queryResult) {
				if (qr.getEntity() instanceof FakeEntity) {
					throw new ElementNotFoundException(name);
				}
			}
			return completeQueryResult(queryResult, discardVal, timestamp).get(0);
		}
	}

	@Override
	public CfgEntity addEntity(String sessionKey, String name, String description, CfgQuery query, Map<CfgQueryParameter, List<Object>> parameters)
			throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException {

		String owner = af.validateToken(sessionKey);
		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		String request = generateRequestId();
		String[] parmName = { "Entity Name", "Entity Description", "Entity Query", "Query Parameters" };

		String parameterDescription = generateParameterDescription(parmName, name, description, query, parameters);
		String addMessage = request + ": User \"" + owner + "\" requested to add an Entity";
		String startMessage = "Starting " + addMessage;
		LoggingHelper.log(Severity.INFORMATION, startMessage, parameterDescription, null);
		// Record the request ID of this query in the worker threads name
		Thread.currentThread().setName(request);

		RepositoryEntityType repositoryEntityType = rf.getEntityType(query.getEntityTypeId());
		verifyAddEntityPermission(repositoryEntityType, sessionKey);

		// Check uniqueness of the name for the entity type
		RepositoryEntity repositoryEntity = rf.getEntityByTypeAndName(repositoryEntityType, name);
		if (repositoryEntity != null) {
			throw new NotUniqueException("Entity Name: " + name);
		}

		List<QueryResult> queryResult = null;
		try {
			queryResult = executeQuery(name, description, query, parameters);
		} catch (CfgException ce) {
			throw ce;
		} catch (Throwable e) {
			LoggingHelper.logThrowable("Error occured while adding entity", e);
			String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddEntityUnexpectedError, e.getMessage());
			throw new Error(errorMessage);
		}

		if (queryResult == null || queryResult.size() == 0) {
			String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddEntityUnexpectedError);
			throw new Error(errorMessage);
		} else {
			for (QueryResult qr : queryResult) {
				if (!(qr.getEntity() instanceof FakeEntity)) {
					queryResultCachePrivate.remove(qr);
					// Return error immediately
					String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_EntityParmValuesError);
					throw new NotUniqueException(errorMessage);
				}
			}

			CfgEntity result = completeQueryResult(queryResult, new ArrayList<QueryResult>(), null).get(0);
			String completeMessage = "Completing " + addMessage;
			String[] parm = { "Result" };
			String resultDescription = generateParameterDescription(parm, result);
			LoggingHelper.log(Severity.INFORMATION, completeMessage, resultDescription, null);
			return result;
		}
	}

	/**
	 * Validates if the user has 'Add' permission to the entity type.
	 * 
	 * @param repositoryEntityType
	 *            - Entity Type
	 * @param sessionKey
	 *            - User session key
	 * @throws NotAuthenticatedException
	 * @throws RemoteException
	 * @throws CfgException
	 */
	private void verifyAddEntityPermission(RepositoryEntityType repositoryEntityType, String sessionKey) throws RemoteException, CfgException,
			NotAuthenticatedException {
		if (this.requiresStorageAdministrator == false) {
			return;
		}

		// Only storage administrators may add entities
		boolean validate = validateStorageAdministratorUser(sessionKey);
		if (!validate) {
			String errorMessage = InternationalHelper.getInternationalString("CfgFactoryImpl_verifyAddEntityPermission_ERROR");
			throw new CfgException(errorMessage);
		}

	}

	private List<QueryResult> executeQuery(String name, String description, CfgQuery query, Map<CfgQueryParameter, List<Object>> parameters)
			throws CfgException {
		try {
			RepositoryQuery repositoryQuery = rf.getQuery(query.getId());
			Class<?> queryClass = Class.forName(repositoryQuery.getQueryClass());
			Method cms = queryClass.asSubclass(Query.class).getMethod("getInstance");
			Query queryImpl = (Query) cms.invoke(null);
			Map<String, List<Object>> parms = new HashMap<String, List<Object>>();
			for (Entry<CfgQueryParameter, List<Object>> parameter : parameters.entrySet()) {
				CfgQueryParameter cfgParameter = parameter.getKey();
				List<Object> parmList = new ArrayList<Object>();
				if (cfgParameter.isValue()) {
					parmList.addAll(parameter.getValue());
				} else {
					List<CfgEntity> entityList = (List<CfgEntity>) (List<?>) parameter.getValue();
					for (CfgEntity entity : entityList) {
						RepositoryEntity repositoryEntity = null;

						if (entity != null) {
							repositoryEntity = rf.getEntity(entity.getId());
							parmList.add(repositoryEntity);
						}
					}
				}
				parms.put(cfgParameter.getName(), parmList);
			}

			List<QueryResult> queryResult = new ArrayList<QueryResult>();
			try {
				queryResult = queryImpl.executeQuery(name, description, parms);
			} catch (Error e) {
				return Collections.emptyList();
			}

			for (QueryResult qr : queryResult) {
				QueryResultCache cache = new QueryResultCache(queryImpl, qr);
				queryResultCachePrivate.put(qr, cache);
			}
			return queryResult;

		} catch (SecurityException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (IllegalArgumentException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (ClassNotFoundException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (NoSuchMethodException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (IllegalAccessException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (InvocationTargetException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		}
		return null;
	}

	@Override
	public List<CfgQueryResult> executeQuery(String sessionKey, String name, String description, CfgQuery query,
			Map<CfgQueryParameter, List<Object>> parameters) throws NotAuthenticatedException, RemoteException, CfgException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		try {
			RepositoryQuery repositoryQuery = rf.getQuery(query.getId());
			Class<?> queryClass = Class.forName(repositoryQuery.getQueryClass());
			Method cms = queryClass.asSubclass(Query.class).getMethod("getInstance");
			Query queryImpl = (Query) cms.invoke(null);
			Map<String, List<Object>> parms = new HashMap<String, List<Object>>();
			for (Entry<CfgQueryParameter, List<Object>> parameter : parameters.entrySet()) {
				CfgQueryParameter cfgParameter = parameter.getKey();
				List<Object> parmList = new ArrayList<Object>();
				if (cfgParameter.isValue()) {
					parmList.addAll(parameter.getValue());
				} else {
					List<CfgEntity> entityList = (List<CfgEntity>) (List<?>) parameter.getValue();
					for (CfgEntity entity : entityList) {
						RepositoryEntity repositoryEntity = null;
						repositoryEntity = rf.getEntity(entity.getId());
						parmList.add(repositoryEntity);
					}
				}
				parms.put(cfgParameter.getName(), parmList);
			}
			List<QueryResult> queryResult = new ArrayList<QueryResult>();
			try {
				queryResult = queryImpl.executeQuery(name, description, parms);
			} catch (Error e) {
				return Collections.emptyList();
			}
			// Do a partial resolve on the query results to turn them into CfgQueryResults
			List<CfgQueryResult> retval = new ArrayList<CfgQueryResult>();
			for (QueryResult qr : queryResult) {
				QueryResultCache cache = new QueryResultCache(queryImpl, qr);
				CfgQueryResult cfgQueryResult = cache.getCfgQueryResult();
				queryResultCache.put(cfgQueryResult, cache);
				retval.add(cfgQueryResult);
			}

			return retval;

		} catch (SecurityException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (IllegalArgumentException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (ClassNotFoundException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (NoSuchMethodException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (IllegalAccessException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		} catch (InvocationTargetException e) {
			LoggingHelper.logException("executeQuery Failed", e);
		}
		return null;
	}

	@Override
	public CfgJob getJob(String sessionKey, String jobId) throws NotAuthenticatedException, RemoteException {
		String owner = af.validateToken(sessionKey);
		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		RepositoryJob job = rf.getJob(jobId);
		return makeCfgJob(job);
	}

	@Override
	public void addJobData(String sessionKey, String jobId, Map<String, String> values) throws NotAuthenticatedException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		} else {
			RepositoryJob job = rf.getJob(jobId);
			job.addJobData(values);
		}
	}

	@Override
	public Map<String, String> getJobData(String sessionKey, String jobId) throws NotAuthenticatedException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		} else {
			RepositoryJob job = rf.getJob(jobId);
			return Collections.unmodifiableMap(job.getJobData());
		}
	}

	@Override
	public void setJobData(String sessionKey, String jobId, String key, String value) throws NotAuthenticatedException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		} else {
			RepositoryJob job = rf.getJob(jobId);
			job.addJobData(key, value);
		}
	}

	@Override
	public CfgJobStep getJobStep(String sessionKey, String jobStepId) throws NotAuthenticatedException, RemoteException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		RepositoryJobStep jobStep = rf.getJobStep(jobStepId);
		return makeCfgJobStep(jobStep);
	}

	@Override
	public String getJobStepMessage(String sessionKey, String jobStepId) {
		RepositoryJobStep jobStep = rf.getJobStep(jobStepId);
		String flowId = jobStep.getFlowId();
		if (flowId != null) {
			String workflowFactoryName = jobStep.getType().getWorkflowFactory();
			Flow flow = FactoryAccess.getInstance().getWorkflowFactory(workflowFactoryName).getFlow(flowId);
			if (flow != null) {
				return flow.getProgressMessage();
			}
		}
		return null;
	}

	@Override
	public List<CfgJobStep> getJobSteps(String sessionKey, String jobId) throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		RepositoryJob job = rf.getJob(jobId);
		if (job == null) {
			throw new CfgInvalidIdentifierException(jobId);
		}
		List<RepositoryJobStep> repositoryJobStepList = rf.getJobSteps(job);

		List<CfgJobStep> retVal = new ArrayList<CfgJobStep>();
		for (RepositoryJobStep repositoryJobStep : repositoryJobStepList) {
			retVal.add(makeCfgJobStep(repositoryJobStep));
		}

		return retVal;
	}

	@Override
	public CfgJobType getJobType(String sessionKey, String jobTypeId) throws NotAuthenticatedException, RemoteException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		RepositoryJobType jobType = rf.getJobType(jobTypeId);
		return makeCfgJobType(jobType);
	}

	@Override
	public CfgJobTypeStep getJobTypeStep(String sessionKey, String jobTypeStepId) throws NotAuthenticatedException, RemoteException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		RepositoryJobTypeStep jobTypeStep = rf.getJobTypeStep(jobTypeStepId);
		return makeCfgJobTypeStep(jobTypeStep);
	}

	@Override
	public List<CfgJobTypeStep> getJobTypeSteps(String sessionKey, String jobTypeId) throws NotAuthenticatedException, RemoteException,
			CfgInvalidIdentifierException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		RepositoryJobType jobType = rf.getJobType(jobTypeId);
		if (jobType == null) {
			throw new CfgInvalidIdentifierException(jobTypeId);
		}
		List<RepositoryJobTypeStep> jobTypeStepList = rf.getJobTypeSteps(jobType);

		List<CfgJobTypeStep> retVal = new ArrayList<CfgJobTypeStep>();
		for (RepositoryJobTypeStep jobTypeStep : jobTypeStepList) {
			retVal.add(makeCfgJobTypeStep(jobTypeStep));

		}

		return retVal;
	}

	@Override
	public List<CfgQuery> getQueries(String sessionKey, String entityTypeId) throws NotAuthenticatedException, RemoteException {

		String owner = af.validateToken(sessionKey);
		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		RepositoryEntityType entityType = rf.getEntityType(entityTypeId);
		List<RepositoryQuery> queries = rf.getQueries(entityType);
		List<CfgQuery> retVal = new ArrayList<CfgQuery>();
		for (RepositoryQuery query : queries) {
			retVal.add(makeCfgQuery(query));
		}
		return retVal;

	}

	@Override
	public List<CfgQueryParameter> getQueryParameters(String sessionKey, CfgQuery query) throws NotAuthenticatedException, RemoteException {

		String owner = af.validateToken(sessionKey);
		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		RepositoryQuery repositoryQuery = rf.getQuery(query.getId());
		List<RepositoryQueryParameter> queryParameters = rf.getQueryParameters(repositoryQuery);
		List<CfgQueryParameter> retVal = new ArrayList<CfgQueryParameter>();
		for (RepositoryQueryParameter queryParameter : queryParameters) {
			retVal.add(makeCfgQueryParameter(queryParameter));
		}
		return retVal;
	}

	@Override
	public CfgEntity getQueryResultEntity(String sessionKey, CfgQueryResult queryResult, String type) throws NotAuthenticatedException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		QueryResultCache cache = queryResultCache.get(queryResult);
		return cache.getCfgEntity(type);
	}

	@Override
	public List<CfgEntityParameter> getQueryResultParameters(String sessionKey, CfgQueryResult queryResult, CfgEntity entity)
			throws NotAuthenticatedException, RemoteException {
		String owner = af.validateToken(sessionKey);

		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		QueryResultCache cache = queryResultCache.get(queryResult);
		List<CfgEntityParameter> retval = cache.getParameters(entity);
		return retval;
	}

	/**
	 * Asks each host factory in turn for the physical host name and returns the
	 * first one found, or null if none is found or a lookup fails.
	 */
	@Override
	public String getPhysicalHostname(String sessionKey, String entityName, String entityType, String phaseEntity)
			throws NotAuthenticatedException, RemoteException {

		String owner = af.validateToken(sessionKey);
		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		FactoryAccess factoryAccess = FactoryAccess.getInstance();
		String retval = null;
		for (HostFactory hf : factoryAccess.getHostFactories()) {
			try {
				retval = hf.getPhysicalHostname(entityName, entityType, phaseEntity);
				if (retval != null) {
					break;
				}
			} catch (HostCommunicationException e) {
				LoggingHelper.logException("Failed to retrieve physical host name.", e);
				return null;
			} catch (Exception e) {
				LoggingHelper.logException("Failed to retrieve physical host name.", e);
				return null;
			}
		}
		return retval;
	}

}
