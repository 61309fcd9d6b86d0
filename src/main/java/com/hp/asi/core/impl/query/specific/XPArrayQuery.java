package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException.Problem;
import com.hp.asi.core.api.config.CfgLicenseValidationException;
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
import com.hp.asi.core.util.RepositoryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of Query interface. Used to Query for XPStorage arrays. This
 * class provides a singleton implementation and validates the parameters
 * against Storage Array management's system to check if the unique identifier
 * and hostname match with what management returns.
 */
public class XPArrayQuery extends BaseQuery {

    /**
     * Singleton instance of this class.
     */
    private static XPArrayQuery singleton = null;

    /**
     * Name of Manager Entity ASI SDK.
     */
    private static final String MANAGER_ENTITY_TYPE =
	    "Storage Array Manager";
    /**
     * Name of Host name parameter ASI SDK.
     */
    private static final String HOSTNAME = "Host Name";
    /**
     * Name of Username parameter ASI SDK.
     */
    private static final String USERNAME = "Login Name";
    /**
     * Name of Password parameter ASI SDK.
     */
    private static final String PASSWORD = "Password";
    /**
     * Name of Array type parameter ASI SDK.
     */
    private static final String MANAGER_ARRAY_TYPE = "Array Type";
    /**
     * Name of Display name parameter ASI SDK.
     */
    private static final String DISPLAY_NAME = "Display Name";
    /**
     * Name of Serial number parameter ASI SDK.
     */
    private static final String UNIQUE_IDENTIFER = "Unique Identifier";
    /**
     * Name of Host Management parameter ASI SDK.
     */
    private static final String MANAGING_SERVERS = "Managing Servers";
    /**
     * Name of Storage Array entity type ASI SDK.
     */
    private static final String STORAGE_ARRAY_ENTITY_TYPE_NAME =
	    "Storage Array";
    /**
     * Name of Array type parameter ASI SDK.
     */
    private static final String ARRAY_TYPE = "Array Type";

    /**
     * Cache for maintaining invalid parameter list.
     */
    private List<String> invalidParameters;
    /**
     * Cache for maintaining invalid parameter values
     */
    private List<Object> invalidParamValues;
    /**
     * Cache for maintaining invalid parameter problem types
     */
    private List<Problem> parameterProblems;
    /**
     * Cache for maintaining invalid parameter problems content
     */
    private List<Object> parameterProblemsContent;

    /**
     * Ensures single instance of this class accessed by multiple threads.
     *
     * @return singelton instance of this class
     */
    public static synchronized XPArrayQuery getInstance() {
	if (singleton == null) {
	    singleton = new XPArrayQuery();
	}
	return singleton;
    }

    @Override
    public synchronized List<QueryResult> executeQuery(String entityName,
            String entityDescription, Map<String, List<Object>> parameters)
            throws CfgException {

	// The four lists are parallel: entry i of each describes the same rejected parameter. They are
	// rebuilt on every call so problems from an earlier query are never reported again.
	this.invalidParameters = new ArrayList<String>();
	this.invalidParamValues = new ArrayList<Object>();
	this.parameterProblems = new ArrayList<Problem>();
	this.parameterProblemsContent = new ArrayList<Object>();

	RepositoryFactory repFactory =
		FactoryAccess.getInstance().getRepositoryFactory();
	int maxNameLength = repFactory.getMaxNameLength();
	int maxDescrLength = repFactory.getMaxDescriptionLength();
	int maxParamLength = repFactory.getMaxParameterValueLength();
	// Display Name and Unique Identifier must be present with at least one value. Only the first
	// value of any parameter is used.
	String displayName = (String) parameters.get(DISPLAY_NAME).get(0);
	String serialNumber = (String) parameters.get(UNIQUE_IDENTIFER).get(0);
	String hostname = null;
	List<Object> hostnamePar = parameters.get(HOSTNAME);
	// Host Name, Login Name and Password are optional; a missing key or an empty list leaves the
	// value null.
	if (hostnamePar != null && hostnamePar.size() > 0) {
	    hostname = (String) hostnamePar.get(0);
	}
	String username = null;
	List<Object> usernamePar = parameters.get(USERNAME);
	if (usernamePar != null && usernamePar.size() > 0) {
	    username = (String) usernamePar.get(0);
	}
	String password = null;
	List<Object> passwordPar = parameters.get(PASSWORD);
	if (passwordPar != null && passwordPar.size() > 0) {
	    password = (String) passwordPar.get(0);
	}
	// Name validation
	checkLength("Entity Name", entityName, maxNameLength);
	// Description Validation
	if (entityDescription != null && entityDescription.length() > 0) {
	    // The description is optional, so its length is checked only when one is given.
	    checkLength("Entity Description", entityDescription, maxDescrLength);
	}
	checkLength(DISPLAY_NAME, displayName, maxParamLength);
	// unique identifier validation
	checkLength(UNIQUE_IDENTIFER, serialNumber, maxParamLength);
	// An empty host name is turned into null so later code only has to test for null. Credentials
	// without a host are dropped so they never reach a manager entity.
	if (hostname == null || hostname.length() == 0) {
	    // if hostname is empty, ignore username and password
	    hostname = null;
	    username = null;
	    password = null;
	}
	// This runs even if the length checks failed, so one exception can report every problem at
	// once.
	ArrayType arrayType = validateXPArray(serialNumber, hostname, username,
		password);
	// validateXPArray returns null only after recording a problem, so arrayType is never null past
	// this throw.
	if (!invalidParameters.isEmpty()) {
	    throw new CfgInvalidEntityParametersException(invalidParameters,
		    invalidParamValues, parameterProblems,
		    parameterProblemsContent);
	}
	// The license is checked only after the parameters pass, so parameter errors are reported
	// ahead of license errors.
	boolean validLicense = QueryHelper.checkLicense();
	if (!validLicense) {
	    String message =
		    InternationalHelper
			    .getInternationalString(InternationalStringConstants.XPArrayQuery_ValidLicenseError);
	    throw new CfgLicenseValidationException(message);
	}
	RepositoryEntityType arrayRepEntityType =
		repFactory.getEntityTypeByName(STORAGE_ARRAY_ENTITY_TYPE_NAME);
	// The existing array is looked up by serial number together with the detected array type.
	RepositoryEntity array =
		RepositoryHelper.getArrayEntity(serialNumber, arrayType);
	// With no stored array, a new unsaved entity is built. A manager entity is attached only when
	// a host name was given.
	if (array == null) {
	    // create new array
	    FakeEntity managementServer = null;
	    if (hostname != null) {
		RepositoryEntityType hostEntityType =
			repFactory.getEntityTypeByName(MANAGER_ENTITY_TYPE);
		Map<RepositoryEntityTypeParameter, List<Object>> hostPars =
			new HashMap<RepositoryEntityTypeParameter, List<Object>>();
		List<Object> hostnameList = new ArrayList<Object>();
		hostnameList.add(hostname);
		List<Object> usernameList = new ArrayList<Object>();
		usernameList.add(username);
		List<Object> passwordList = new ArrayList<Object>();
		passwordList.add(password);
		List<Object> arrayTypeList = new ArrayList<Object>();
		arrayTypeList.add(arrayType.toString());
		hostPars.put(hostEntityType.getParameter(HOSTNAME), hostnameList);
		hostPars.put(hostEntityType.getParameter(USERNAME), usernameList);
		hostPars.put(hostEntityType.getParameter(PASSWORD), passwordList);
		hostPars.put(hostEntityType.getParameter(MANAGER_ARRAY_TYPE),
			arrayTypeList);
		String hostEntityName = hostname;
		// For example, host "mgr1" and serial "12345" give "mgr1 managing 12345".
		String hostEntityDescr = hostname + " managing " + serialNumber;
		managementServer =
			new FakeEntity(hostEntityName, hostEntityDescr, hostPars,
				hostEntityType, null);
	    }
	    // create the new array using the management server (if any) and
	    // the provided parameters
	    Map<RepositoryEntityTypeParameter, List<Object>> parametersMap =
		    new HashMap<RepositoryEntityTypeParameter, List<Object>>();
	    List<Object> displayNameList = new ArrayList<Object>();
	    displayNameList.add(displayName);
	    List<Object> serialNumberList = new ArrayList<Object>();
	    serialNumberList.add(serialNumber);
	    List<Object> arraytypeList = new ArrayList<Object>();
	    arraytypeList.add(arrayType.toString());
	    parametersMap.put(arrayRepEntityType.getParameter(DISPLAY_NAME),
		    displayNameList);
	    parametersMap.put(
		    arrayRepEntityType.getParameter(UNIQUE_IDENTIFER),
		    serialNumberList);
	    parametersMap.put(
		    arrayRepEntityType.getParameter(ARRAY_TYPE), arraytypeList);
	    if (managementServer != null) {
		List<Object> managementServerList = new ArrayList<Object>();
		managementServerList.add(managementServer);
		parametersMap.put(arrayRepEntityType.getParameter(MANAGING_SERVERS), managementServerList);
	    }
	    FakeEntity fakeArrayEntity = new FakeEntity(entityName,
                    entityDescription, parametersMap, arrayRepEntityType, null);
	    // The "Fake Entity" tag marks an entity that is not yet in the repository.
	    return Collections.<QueryResult>singletonList(new QueryResultImpl(
		    "Fake Entity", fakeArrayEntity));
	} else {
	    // array already exists
            RepositoryEntity existingEntity = array;
            // If the existing entity parameters and the provided parameters are
            // equal then it means fake entities need not be created and the
            // existing array entity is returned to avoid any (Update)
            // operation on it.
            String existedSerialNumber = (String) existingEntity.getParameter(
                    UNIQUE_IDENTIFER).getValues().get(0);
            String existedDisplayName = (String) existingEntity.getParameter(
                    DISPLAY_NAME).getValues().get(0);
            String existedHostname = null;
            
            // The host name, login and password stay null when the array has no managing server,
            // matching the null used for an empty host above.
            RepositoryEntity hostEntity =  RepositoryHelper.getParameterEntity(existingEntity, MANAGING_SERVERS);
            
            if (hostEntity != null) {
                existedHostname = RepositoryHelper.getParameterValue(hostEntity, HOSTNAME);
            }
            String existedUsername = null;
            if (hostEntity != null) {
                existedUsername = RepositoryHelper.getParameterValue(hostEntity, USERNAME);
            }
            String existedPassword = null;
            if (hostEntity != null) {
                existedPassword = RepositoryHelper.getParameterValue(hostEntity, PASSWORD);
            }
            
            // The three host fields use a null-aware comparison; "==" covers the case where both
            // sides are null.
            if (existingEntity.getName().equals(entityName)
                    && existingEntity.getDescription().equals(entityDescription)
                    && existedSerialNumber.equals(serialNumber)
                    && existedDisplayName.equals(displayName)
                    && (existedHostname == hostname || (existedHostname != null && existedHostname.equals(hostname)))
                    && (existedUsername == username || (existedUsername != null && existedUsername.equals(username)))
                    && (existedPassword == password || (existedPassword != null && existedPassword.equals(password)))) {
                // Nothing changed, so the stored entity is returned as is and no update is made.
                return Collections.<QueryResult>singletonList(new QueryResultImpl(
                        "Original Entity", existingEntity));
            }
            else {
                // The update keeps the stored serial number. The name, description, display name,
                // array type and managing server come from this request.
                Map<RepositoryEntityTypeParameter,
                        List<Object>> parametersMap
                        = new HashMap<>();
                List<Object> displayNameList = new ArrayList<>();
                displayNameList.add(displayName);
                List<Object> serialNumberList = new ArrayList<>();
                serialNumberList.add(existedSerialNumber);
                List<Object> arraytypeList = new ArrayList<Object>();
                arraytypeList.add(arrayType.toString());
                parametersMap.put(arrayRepEntityType.
                        getParameter(DISPLAY_NAME), displayNameList);
                parametersMap.put(arrayRepEntityType.
                        getParameter(UNIQUE_IDENTIFER), serialNumberList);
                parametersMap.put(arrayRepEntityType.
                        getParameter(ARRAY_TYPE), arraytypeList);

                if (hostname != null) {
                    List<Object> hostEntityList = new ArrayList<>();
                    // The managing server is read again here, giving the same entity as the lookup
                    // above.
                    hostEntity = RepositoryHelper.getParameterEntity(existingEntity, MANAGING_SERVERS);
	    // host is not registered as an entity yet
                    if (hostEntity == null) {
                        RepositoryEntityType hostEntityType =
                                repFactory.getEntityTypeByName(MANAGER_ENTITY_TYPE);
                        Map<RepositoryEntityTypeParameter, List<Object>> repositoryMap = new HashMap<>();
                        List<Object> hostnameList = new ArrayList<>();
                        hostnameList.add(hostname);
                        List<Object> usernameList = new ArrayList<>();
                        usernameList.add(username);
                        List<Object> passwordList = new ArrayList<>();
                        passwordList.add(password);
                        List<Object> arrayTypeList = new ArrayList<>();
                        arrayTypeList.add(arrayType.toString());
                        repositoryMap.put(hostEntityType.getParameter(HOSTNAME), hostnameList);
                        repositoryMap.put(hostEntityType.getParameter(USERNAME), usernameList);
                        repositoryMap.put(hostEntityType.getParameter(PASSWORD), passwordList);
                        repositoryMap.put(hostEntityType.getParameter(MANAGER_ARRAY_TYPE), arrayTypeList);

                        String hostEntityName = hostname;
                        String hostEntityDescr = hostname + " managing " + serialNumber;
                        FakeEntity fakeHostEntity = new FakeEntity(hostEntityName, hostEntityDescr, repositoryMap, hostEntityType, null);
                        hostEntityList.add(fakeHostEntity);

                    }
                    else {
                        // host is registered as an entity already
                        RepositoryEntityType hostEntityType =
                            repFactory.getEntityTypeByName(MANAGER_ENTITY_TYPE);
                        Map<RepositoryEntityTypeParameter, List<Object>> repositoryMap = new HashMap<>();
                        List<Object> hostnameList = new ArrayList<>();
                        hostnameList.add(hostname);
                        List<Object> usernameList = new ArrayList<>();
                        usernameList.add(username);
                        List<Object> passwordList = new ArrayList<>();
                        passwordList.add(password);
                        List<Object> arrayTypeList = new ArrayList<>();
                        arrayTypeList.add(arrayType.toString());
                        repositoryMap.put(hostEntityType.getParameter(HOSTNAME), hostnameList);
                        repositoryMap.put(hostEntityType.getParameter(USERNAME), usernameList);
                        repositoryMap.put(hostEntityType.getParameter(PASSWORD), passwordList);
                        repositoryMap.put(hostEntityType.getParameter(MANAGER_ARRAY_TYPE), arrayTypeList);

                        String hostEntityName = hostname;
                        String hostEntityDescr = hostname + " managing " + serialNumber;
                        // The existing manager entity is updated with the new host name, login and
                        // password, carrying its stored timestamp.
                        UpdateEntity updatedHostEntity = new UpdateEntity(hostEntity, hostEntityName, hostEntityDescr,
                                repositoryMap, hostEntity.getTimestamp());
                        hostEntityList.add(updatedHostEntity);

                    }
                    parametersMap.put(arrayRepEntityType.
                            getParameter(MANAGING_SERVERS), hostEntityList);
		} else {
	    // host is empty
                    parametersMap.put(arrayRepEntityType
                            .getParameter(MANAGING_SERVERS), Collections.<Object> emptyList());
		}
               
				// The array update carries the timestamp read from the stored entity.
				UpdateEntity updateArray = new UpdateEntity(existingEntity, entityName,
						entityDescription, parametersMap, existingEntity.getTimestamp());
               
               return Collections.<QueryResult> singletonList(new QueryResultImpl("Update Entity", updateArray));
            }
	}
    }


    /**
     * Utility method for validating a XPStorage Array.
     *
     * @param serialNumber
     *            Serial Number of the array.
     * @param hostname
     *            Host name for the agent managing the array
     * @param username
     *            Username for logging into the agent
     * @param password
     *            Password for the user name to access the agent.
     * @return Array Type of the array if its an XPStorage Array, null otherwise
     */
    private ArrayType validateXPArray(String serialNumber, String hostname,
	    String username, String password) {
	// HP_XP is tried first and HP_P9000 only if that fails. The first type that matches is
	// returned.
	boolean isXP = false;
	try {
	    // The serial number is passed for both identifier arguments.
	    isXP =
		    QueryHelper.checkArrayExists(ArrayType.HP_XP, hostname,
			    username, password, serialNumber, serialNumber);
	} catch (CfgException e) { // NOSONAR
	    // treated as not an XP array
	}
	if (isXP) {
	    return ArrayType.HP_XP;
	}
	boolean isP9000 = false;
	try {
	    isP9000 =
		    QueryHelper.checkArrayExists(ArrayType.HP_P9000, hostname,
			    username, password, serialNumber, serialNumber);
	} catch (CfgException e) { // NOSONAR
	    // treated as not a P9000 array
	}
	if (isP9000) {
	    return ArrayType.HP_P9000;
	}
	// Add invalid parameters since no array with the provided serial
	// number was found
	invalidParameters.add(UNIQUE_IDENTIFER);
	// Values are recorded wrapped in a one-element list, the same as in checkLength.
	invalidParamValues.add(Collections.<Object> singletonList(serialNumber));
	parameterProblems.add(Problem.INCORRECT);
	String problemContent =
		"Provide Valid Serial Number. "
			+ "Could not find an Array with the specified identifier.";
	parameterProblemsContent.add(problemContent);
	// The null return is paired with the recorded problem, which makes executeQuery throw before
	// the type is used.
	return null;
    }

    /**
     * This method validates a string's length.
     *
     * @param parameterType
     *            type of the parameter
     * @param parameterValue
     *            value being verified
     * @param maxLength
     *            maxLength for this parameter
     */
    private void checkLength(String parameterType, String parameterValue,
	    int maxLength) {
	// A valid value has between 1 and maxLength characters. Null and empty values are both
	// reported as UNEXPECTED_NULL. Longer values are reported as OVERSIZED_FIELD.
	if (parameterValue == null || parameterValue.length() < 1
		|| parameterValue.length() > maxLength) {
	    Problem problem;
	    if (parameterValue == null || parameterValue.length() < 1) {
		problem = Problem.UNEXPECTED_NULL;
	    } else {
		problem = Problem.OVERSIZED_FIELD;
	    }
	    // For example, a maxLength of 64 gives "Minimum length: 1 and Maximum Length: 64".
	    String problemContent =
		    "Minimum length: " + 1 + " and Maximum Length: " + maxLength;
	    // Problems are only collected here; executeQuery throws once all checks have run.
	    invalidParameters.add(parameterType);
	    invalidParamValues.add(Collections.<Object> singletonList(parameterValue));
	    parameterProblems.add(problem);
	    parameterProblemsContent.add(problemContent);
	}
    }
}
