/*
 * Checks a request to register a storage array manager of the HP EVA array type and turns it into
 * a single query result that says what to do with the repository. executeQuery resets the shared
 * error lists, checks field lengths with checkLength, and tests the live connection with
 * validateCVServer. It throws once with every problem collected. Otherwise getCVServer looks up an
 * existing entity by host name, and the result is a "Fake Entity" to create, the "Original Entity"
 * when nothing changed, or an "Update Entity" carrying the new values.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException.Problem;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CVEVAServerQuery class is a subclass of <tt>BaseQuery</tt>.
 * </p>
 * 
 * CVEVAServerQuery validates the CV server connection details and ensures that create contract
 * will succeed. It also prevents duplicate CV EVA server objects in the repository.
 * 
 * 
 */
public class CVEVAServerQuery extends BaseQuery {

	/**
	 * Lazily created by getInstance, so every caller shares one instance and therefore the error
	 * lists below.
	 */
	private static CVEVAServerQuery singleton = null;

	private static final String HOSTNAME = "Host Name";

	private static final String USERNAME = "Login Name";

	private static final String PASSWORD = "Password";

	private static final String ARRAY_TYPE = "Array Type";

	private static final String CV_ENTITY_TYPE = "Storage Array Manager";

	/**
	 * These four lists are kept parallel: each detected problem appends exactly one entry to each,
	 * at the same index, and together they become the arguments of
	 * CfgInvalidEntityParametersException.
	 */
	private List<String> invalidParameters;

	private List<Object> invalidParamValues;

	private List<Problem> parameterProblems;

	private List<Object> parameterProblemsContent;

	/**
	 * Gets the instance of CVEVAServerQuery
	 * 
	 * @return CVEVAServerQuery singleton object.
	 */
	public static synchronized CVEVAServerQuery getInstance() {
		// getInstance is synchronized so two threads cannot each see null and build separate
		// instances.
		if (singleton == null) {
			singleton = new CVEVAServerQuery();
		}
		return singleton;
	}

	/**
	 * Executes the query to perform validations and check duplicates in the repository
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public synchronized List<QueryResult> executeQuery(String name, String description,
			Map<String, List<Object>> queryParams)
			throws CfgInvalidEntityParametersException,
			CfgException {

		// The lists are rebuilt on every call so errors from an earlier request never leak into
		// this one; the method is synchronized because the lists live on the shared singleton.
		invalidParameters = new ArrayList<String>();
		invalidParamValues = new ArrayList<Object>();
		parameterProblems = new ArrayList<Problem>();
		parameterProblemsContent = new ArrayList<Object>();
		RepositoryFactory repositoryFactory = FactoryAccess.getInstance()
				.getRepositoryFactory();

		// Length limits come from the repository, so validation always matches what the repository
		// can store.
		int maxEntityNameSize = repositoryFactory.getMaxNameLength();

		int maxEntityDescSize = repositoryFactory.getMaxDescriptionLength();

		int maxParamSize = repositoryFactory.getMaxParameterValueLength();

		// Each of the three keys must be present with at least one value; only the first value of
		// each is used.
		String hostName = (String) (queryParams.get(HOSTNAME).get(0));
		String userName = (String) (queryParams.get(USERNAME).get(0));
		String pwd = (String) (queryParams.get(PASSWORD).get(0));

		// nonempty entity name
		checkLength("Entity Name", name, maxEntityNameSize);

		// nonempty entity description
		if (description != null && description.length() > 0)
			checkLength("Entity Description", description, maxEntityDescSize);
		// nonempty hostName
		checkLength(HOSTNAME, hostName, maxParamSize);
		// nonempty user name
		checkLength(USERNAME, userName, maxParamSize);
		// nonempty password
		checkLength(PASSWORD, pwd, maxParamSize);
		// The connection test is skipped unless all three values are non-empty, since checkLength
		// has already recorded the empty ones and a connection attempt with them would only add a
		// second error.
		if (hostName != null && !hostName.isEmpty() && userName != null
				&& !userName.isEmpty() && pwd != null && !pwd.isEmpty()) {
			validateCVServer(hostName, userName, pwd);
		}

		// All problems found so far are reported together, so the caller sees every bad field at
		// once rather than one per attempt.
		if (!invalidParameters.isEmpty())
			throw new CfgInvalidEntityParametersException(invalidParameters,
					invalidParamValues, parameterProblems,
					parameterProblemsContent);

		// QUERY for existence of the CV in repository
		RepositoryEntityType cvEntityType = repositoryFactory
				.getEntityTypeByName(CV_ENTITY_TYPE);
		// The host name acts as the identity of a server: a second request for the same host never
		// creates a duplicate and is handled as the existing entity or an update to it.
		RepositoryEntity originalEntity = getCVServer(cvEntityType, hostName);

		// The parameter map for a new entity holds host, login, password and a fixed array type of
		// HP_EVA, each wrapped in a one-element list because repository parameters are
		// multi-valued.
		if (originalEntity == null) {

			// Add new CV to the repository
			Map<RepositoryEntityTypeParameter, List<Object>> parameters = new HashMap<RepositoryEntityTypeParameter, List<Object>>();
			List<Object> host = new ArrayList<Object>();
			host.add(hostName);
			List<Object> userN = new ArrayList<Object>();
			userN.add(userName);
			List<Object> userPwd = new ArrayList<Object>();
			userPwd.add(pwd);
			List<Object> type = new ArrayList<Object>();
			type.add(ArrayType.HP_EVA.toString());
			parameters.put(cvEntityType.getParameter(HOSTNAME), host);

			parameters.put(cvEntityType.getParameter(USERNAME), userN);
			parameters.put(cvEntityType.getParameter(PASSWORD), userPwd);
			parameters.put(cvEntityType.getParameter(ARRAY_TYPE), type);
			// The FakeEntity is built with a null final argument, the slot where the update branch
			// passes an existing timestamp.
			FakeEntity fakeEntity = new FakeEntity(name, description,
					parameters, cvEntityType, null);
			List<QueryResult> results = Collections
					.singletonList((QueryResult) new QueryResultImpl(
							"Fake Entity", fakeEntity));
			return results;
		} else {

			// Update the existing CV
			String username = (String) originalEntity.getParameter(USERNAME)
					.getValues().get(0);
			String pass = (String) originalEntity.getParameter(PASSWORD)
					.getValues().get(0);
			// Only when login, password, entity name and description all match is the stored
			// entity returned unchanged; a change in any one of them produces an update.
			if (username.equals(userName) && pass.equals(pwd)
					&& originalEntity.getName().equals(name)
					&& originalEntity.getDescription().equals(description)) {
				List<QueryResult> results = Collections
						.singletonList((QueryResult) new QueryResultImpl(
								"Original Entity", originalEntity));

				return results;
			} else {
				Map<RepositoryEntityTypeParameter, List<Object>> parameters = new HashMap<RepositoryEntityTypeParameter, List<Object>>();
				List<Object> host = new ArrayList<Object>();
				host.add(hostName);
				List<Object> userN = new ArrayList<Object>();
				userN.add(userName);
				List<Object> userPwd = new ArrayList<Object>();
				userPwd.add(pwd);
				List<Object> type = new ArrayList<Object>();
				type.add(ArrayType.HP_EVA.toString());
				parameters.put(cvEntityType.getParameter(HOSTNAME), host);
				parameters.put(cvEntityType.getParameter(USERNAME), userN);
				parameters.put(cvEntityType.getParameter(PASSWORD), userPwd);
				parameters.put(cvEntityType.getParameter(ARRAY_TYPE), type);
				// The update keeps the original entity's timestamp, and the parameter map is
				// rebuilt in full with the same four entries as in the create branch.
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
	 * Searches the "Storage Array Manager" entities by host name and returns the first match, or
	 * null after logging at information level when none is found; the entityType argument is not
	 * used in the search.
	 */
	private RepositoryEntity getCVServer(
			RepositoryEntityType entityType, String hostName) {

		RepositoryFactory repositoryFactory = FactoryAccess.getInstance()
				.getRepositoryFactory();
		Map<String, Object> searchParams = new HashMap<String, Object>();
		searchParams.put(HOSTNAME, hostName);
		List<RepositoryEntity> cvServers = new ArrayList<RepositoryEntity>();
		cvServers.addAll(repositoryFactory.getEntities(CV_ENTITY_TYPE, searchParams));
		if (cvServers.isEmpty()) {
			String message = "Failed to retrieve CV EVA server with hostname :" + hostName;
			LoggingHelper.log(Severity.INFORMATION,
					"CV server not in repository:", message, null);
			return null;
		} else {
			return cvServers.get(0);
		}
	}
	
	private void validateCVServer(String hostName, String userName,
			String pwd) {
		// Every registered array factory is tried, but only those whose first supported type is
		// HP_EVA run the management connection check with the given credentials.
		List<? extends ArrayFactory> arrayFactories = FactoryAccess.getInstance()
				.getArrayFactories();
		for (ArrayFactory arrayFactory : arrayFactories) {
			try {
				if (arrayFactory.getSupportedArrayTypes().get(0)
						.equals(ArrayType.HP_EVA)) {
					arrayFactory.checkManagementConnection(hostName, userName,
							pwd);
				}
			} catch (ArrayCommunicationException e) {
				// A communication failure from a factory records the combined host and credential
				// field as INCORRECT, listing only the host name as its value.
				LoggingHelper.logException(
						"Validation failed for the CV Server with hostname: "
								+ hostName, e);
				invalidParameters
						.add("Hostname or Username-password combination");
				invalidParamValues.add(Collections
						.singletonList("Hostname=" + hostName));
				parameterProblems.add(Problem.INCORRECT);
				parameterProblemsContent.add("Valid parameters needed.");
			} catch (Exception e) {
				// Any other exception raised in the loop body for any factory is recorded in the
				// same way, so one request can add several entries when several factories fail.
				LoggingHelper.logException(
						"Connection to the CV server failed for hostname: " + hostName 
						+ ", username: " + userName, e);
				invalidParameters
						.add("Hostname or Username-password combination");
				invalidParamValues.add(Collections
						.singletonList("Hostname=" + hostName));
				parameterProblems.add(Problem.INCORRECT);
				parameterProblemsContent.add("Valid parameters needed.");
			}
		}
	}

	/**
	 * Records an entry when value is null, empty or longer than minMax. For example, with minMax
	 * 64, a null or "" value gives UNEXPECTED_NULL, and a 70-character value gives
	 * OVERSIZED_FIELD.
	 */
	private void checkLength(String parameterName, String value, int minMax) {
		Problem problem;
		String conditiondesc = "";
		if (value == null || value.length() < 1 || value.length() > minMax) {
			if (value == null || value.length() < 1)
				problem = Problem.UNEXPECTED_NULL;
			else
				problem = Problem.OVERSIZED_FIELD;
			// Both failure kinds share the same message. With minMax 64 it reads "Minimum length:
			// 1 and Maximum Length: 64".
			conditiondesc = "Minimum length: 1 and Maximum Length: " + minMax;

			invalidParameters.add(parameterName);
			invalidParamValues.add(Collections.singletonList(value));
			parameterProblems.add(problem);
			parameterProblemsContent.add(conditiondesc);
		}
	}
}
