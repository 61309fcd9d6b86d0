/*
 * Checks a configuration request against its repository configuration type before it is used. It
 * length-checks the entity name, description and each supplied parameter, then copies selected
 * parameter values into locals. It then cross-checks them: required inputs, key format, logins to
 * the source and target hosts, OS, SID and host differences, and target credentials. Problems are
 * gathered in four parallel instance lists through checkLength and constructInvalid, and all are
 * thrown together in one CfgInvalidParametersException. The lists are reset on every validate
 * call, so concurrent calls on one instance would share them. A final SA-credential check through
 * a DatabaseFactory runs only for DatabaseType.MSSQL sources.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.config.CfgConfigurationType;
import com.hp.asi.core.api.config.CfgConfigurationTypeParameter;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.config.ElementNotFoundException;
import com.hp.asi.core.api.config.ValidateConfiguration;
import com.hp.asi.core.api.database.DatabaseFactory;
import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.ManagedHost;
import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.specific.QueryHelper;
import com.hp.asi.core.util.Encryptor;
import com.hp.asi.core.util.LoggingHelper;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ValidateConfigurationImpl implements ValidateConfiguration {

    private static final String SOURCE_SAP_INSTANCE = "Source SAP Instance";
    private static final String TARGET_SAP_DB_SID = "Target SAP CI/DB SID";
    private static final String TARGET_CI_DB_SERVER = "Target SAP CI/DB Host";
    private static final String TARGET_SAP_USERNAME = "Target SAP Admin Username";
    private static final String TARGET_SAP_PASSWORD = "Target SAP Admin Password";
    private static final String TARGET_DBA_USERNAME = "Target SAP DBA Username";
    private static final String TARGET_DBA_PASSWORD = "Target SAP DBA Password";
    private static final String SOL_MAN_KEY = "Solution Manager Key";
    private static final String SA_UNAME_PARAMETER = "Target DB SA Username";
    private static final String SA_PSSWD_PARAMETER = "Target DB SA Password";

    /**
     * Set once when the class loads. When true, both credential checks in validate log in with the
     * target host's stored Admin Username instead of the username that was supplied.
     */
    private static boolean useSecureLogin = false;
    private static final String SECURE_LOGIN_PROPERTY = "Host.HPUX.useSecureLogin";
    private static final String INSTALL_SAP_ON_TARGET = "Install SAP on Target via SAPInst";
    private static final String USR_RUNS_TARGET_SAPINST = "[Manual] User runs SAPInst on target manually";

    static {
        // The comparison ignores case and defaults to "FALSE", so a missing property, or any value
        // other than "true" in some case, leaves secure login off.
        if ("TRUE".equalsIgnoreCase(ApplicationConfiguration.getProperty(SECURE_LOGIN_PROPERTY, "FALSE"))) {
            useSecureLogin = true;
        }
    }
    /**
     * Obtained once in the constructor; supplies configuration types, entities and the length
     * limits read on each validate call.
     */
    private RepositoryFactory rf = null;
    //keep a list of all invalid Parameters and their problems
    List<String> invalidParameters;
    /**
     * Parallel to invalidParameters: entry i in each of the four lists describes the same problem.
     * This one holds a one-element list with the reported value, so all four must always be
     * appended together.
     */
    List<List<Object>> invalidParamValues;
    /**
     * Kind of problem for entry i, such as UNEXPECTED_NULL, OVERSIZED_FIELD, INCORRECT or
     * INCOMPATIBLE.
     */
    List<CfgInvalidParametersException.Problem> parameterProblems;
    /**
     * Human-readable detail text for entry i.
     */
    List<Object> parameterProblemsContent;

    public ValidateConfigurationImpl() {

        rf = FactoryAccess.getInstance().getRepositoryFactory();

    }

    @Override
    public void validate(String entityName,
            String entityDescription,
            CfgConfigurationType cfgConfigurationType,
            Map<CfgConfigurationTypeParameter, List<Object>> parameterValues,
            boolean partialFlag)
            throws CfgInvalidParametersException,
            ElementNotFoundException {

        // The type is looked up by id. An unknown type aborts validation before the problem lists
        // are created.
        RepositoryConfigurationType repositoryConfigurationType =
                rf.getConfigurationType(cfgConfigurationType.getId());

        if (repositoryConfigurationType == null) {
            throw new ElementNotFoundException(cfgConfigurationType);
        }

        int maxNameLength = rf.getMaxNameLength();
        int maxDescLength = rf.getMaxDescriptionLength();
        int maxParamValueLength = rf.getMaxParameterValueLength();

        // Fresh lists on every call so problems from an earlier validation are not reported again.
        invalidParameters = new ArrayList<String>();
        invalidParamValues = new ArrayList<List<Object>>();
        parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
        parameterProblemsContent = new ArrayList<Object>();

        // check the entity name.
        checkLength("Entity Name", entityName, maxNameLength, false);
        // The name is always checked, so an empty name gives UNEXPECTED_NULL. An empty description
        // is skipped, so the description can only be reported as too long.
        if (entityDescription.length() > 0) {
            checkLength("Entity Description", entityDescription, maxDescLength,
                    false);
        }

        /*
         * For validation of SID and Hostname.
         */
        RepositoryEntity sourceInstance = null;

        String targetSid = null;
        RepositoryEntity targetCiDbServer = null;
        String targetHostAdmin = null;
        String targetSapPassword = null;
        String targetDbaUser = null;
        String targetDbaPassword = null;
        String solManKey = null;
        String userRunsSapInstParam = null;
        String installSapOnTarget = null;
        String targetDbaSaUsername = null;
        String targetDbaSaPassword = null;
        List<RepositoryConfigurationTypeParameter> repParamsMissing = new ArrayList<RepositoryConfigurationTypeParameter>();
        // Starts as every parameter of the type; each supplied parameter is removed in the loop,
        // leaving only the ones that were not supplied.
        repParamsMissing.addAll(repositoryConfigurationType.getParameters());
        for (Map.Entry<CfgConfigurationTypeParameter, List<Object>> currentParam : parameterValues.entrySet()) {
            CfgConfigurationTypeParameter cfgParam = currentParam.getKey();
            String currentParamName = cfgParam.getName();
            // Lookup is by name. An unknown name aborts the whole validation with
            // ElementNotFoundException, discarding any problems already collected.
            RepositoryConfigurationTypeParameter repfgParam = repositoryConfigurationType.getParameter(cfgParam.getName());

            if (repfgParam == null) {
                /*
                 * The parameter does not exist.
                 */
                throw new ElementNotFoundException(cfgParam);
            }
            /*
             * The parameter exists. Remove that parameter from the params missing
             * list.
             */
            repParamsMissing.remove(repfgParam);
            /*
             * Check the length.
             */
            String argumentString = null;
            CfgEntity entityContainer = null;
            List<Object> nextValue = currentParam.getValue();
            // Only the first element of each value list is inspected. A null first value counts as
            // a missing entity only for SOURCE_SAP_INSTANCE and TARGET_CI_DB_SERVER. For other
            // parameters, a null or a value of another type leaves both argumentString and
            // entityContainer null.
            if ((nextValue.get(0) == null && (currentParamName.equals(SOURCE_SAP_INSTANCE) || currentParamName.equals(TARGET_CI_DB_SERVER)))
                    || nextValue.get(0) instanceof CfgEntity) {
                entityContainer = (CfgEntity) nextValue.get(0);
                if (entityContainer == null) {
                    constructInvalid(currentParamName, "", CfgInvalidParametersException.Problem.UNEXPECTED_NULL, "Value cannot be null.");
                }
            } else if (nextValue.get(0) instanceof String) {
                argumentString = (String) nextValue.get(0);

                // If the parameter is an encrypted parameter, decrypt the value
                // before
                // checking the length.
                if (repfgParam.isEncrypted()) {
                    // checkLength uses the decrypted value for the emptiness test and the stored
                    // encrypted string for the maximum length.
                    checkLength(currentParamName, argumentString, maxParamValueLength, true);

                    // An empty decrypted value becomes null so later credential checks skip it.
                    // Otherwise argumentString keeps the stored encrypted string, not the
                    // decrypted text.
                    if (this.getDecryptedValue(argumentString).length() < 1) {
                        argumentString = null;
                    }
                } else {
                    checkLength(currentParamName, argumentString, maxParamValueLength, false);

                    // An empty string is normalised to null, meaning the same as an absent value.
                    if (argumentString.length() < 1) {
                        argumentString = null;
                    }

                }
            }


            // Names are matched exactly against the constants. Entity parameters are resolved to
            // repository entities by id. Parameters with other names are only length-checked.
            if (currentParamName.equals(SOURCE_SAP_INSTANCE)) {
                sourceInstance = entityContainer == null ? null : rf.getEntity(entityContainer.getId());
            } else if (currentParamName.equals(TARGET_SAP_DB_SID)) {
                targetSid = argumentString;
            } else if (currentParamName.equals(TARGET_CI_DB_SERVER)) {
                targetCiDbServer = entityContainer == null ? null : rf.getEntity(entityContainer.getId());
            } else if (currentParamName.equals(TARGET_SAP_USERNAME)) {
                targetHostAdmin = argumentString;
            } else if (currentParamName.equals(TARGET_SAP_PASSWORD)) {
                targetSapPassword = argumentString;
            } else if (currentParamName.equals(TARGET_DBA_USERNAME)) {
                targetDbaUser = argumentString;
            } else if (currentParamName.equals(TARGET_DBA_PASSWORD)) {
                targetDbaPassword = argumentString;
            } else if (currentParamName.equals(SOL_MAN_KEY)) {
                solManKey = argumentString;
            } else if (currentParamName.equals(USR_RUNS_TARGET_SAPINST)) {
                userRunsSapInstParam = argumentString;
            } else if (currentParamName.equals(INSTALL_SAP_ON_TARGET)) {
                installSapOnTarget = argumentString;
            } else if (currentParamName.equals(SA_UNAME_PARAMETER)) {
                targetDbaSaUsername = argumentString;
            } else if (currentParamName.equals(SA_PSSWD_PARAMETER)) {
                targetDbaSaPassword = argumentString;
            }

        }

        /*
         * Throw a error when one of the user input wasn't provided.
         */
        for (RepositoryConfigurationTypeParameter repositoryParam : repParamsMissing) {
            // A missing parameter matters only if it is user input. A full validation then throws
            // an Error with a localised message instead of collecting a problem; partial
            // validation lets it pass.
            if (repositoryParam.isUserInput()) {
                if (!partialFlag) {
                    String errMsg = InternationalHelper.getInternationalString(InternationalStringConstants.ValidateConfigurationImpl_InsufficientParmsError);
                    throw new Error(errMsg);
                }
            }
        }

        if (!partialFlag) {
            // Both flags are compared ignoring case; null or any other value skips the key checks.
            // Example: "12AB" has length 4, not 10, so INCORRECT; "12345678ZZ" has length 10 but
            // fails isHex. A key such as "XYZ" records both problems, and a one-character key
            // skips the hex test.
            if ("true".equalsIgnoreCase(installSapOnTarget)) {
                if ("false".equalsIgnoreCase(userRunsSapInstParam)) {
                    if (solManKey != null && solManKey.length() != 10) {
                        constructInvalid(SOL_MAN_KEY, solManKey, CfgInvalidParametersException.Problem.INCORRECT, "Solution manager key should contain 10 characters.");
                    }
                    if (solManKey != null && solManKey.length() > 1 && !isHex(solManKey)) {
                        constructInvalid(SOL_MAN_KEY, solManKey, CfgInvalidParametersException.Problem.INCORRECT, "Solution manager key needs to contain hex characters.");
                    }
                }
            }
        }

        /*
         * Grab the source sid and source host value, and the target sid and
         * target host value.
         */
        String sourceSid = null;
        String sourceHostValue = null;
        ManagedHost sourceManagedHost = null;
        String dbInstanceType = null;
        if (sourceInstance != null) {
            // Walks the entity graph: instance to SID, instance to database instance to database
            // to its type, and instance to central instance to host. Each step takes element 0 of
            // the parameter's values or entities.
            sourceSid = (String) sourceInstance.getParameter("SID").getValues().get(0);
            RepositoryEntity sourceCiSys = (RepositoryEntity) sourceInstance.getParameter("SAP Central Instance").getEntities().get(0);
            RepositoryEntity dbInstance = (RepositoryEntity) sourceInstance.getParameter("SAP Database Instance").getEntities().get(0);
            RepositoryEntity db = (RepositoryEntity) dbInstance.getParameter("Database").getEntities().get(0);
            dbInstanceType = (String) db.getParameter("Database Type").getValues().get(0);
            RepositoryEntity sourceServer = (RepositoryEntity) sourceCiSys.getParameter("Host").getEntities().get(0);
            // Logs in with the source host's stored admin credentials. On success, the physical
            // name is kept for host comparison. On failure, INCOMPATIBLE is recorded and
            // sourceHostValue stays null, so the OS and host comparisons below are skipped.
            sourceManagedHost = authenticateHost((String) sourceServer.getParameter("HostName").getValues().get(0), (String) sourceServer.getParameter("Admin Username").getValues().get(0), (String) sourceServer.getParameter("Admin Password").getValues().get(0));
            if (sourceManagedHost != null) {
                sourceHostValue = sourceManagedHost.getPhysicalName();
            } else {
                constructInvalid(SOURCE_SAP_INSTANCE, sourceInstance.getName(), CfgInvalidParametersException.Problem.INCOMPATIBLE, "Could not log in to the source host.");
            }
        }

        String targetHostNameValue = null;
        String targetAdminHost = null;
        String targetHostValue = null;
        ManagedHost targetManagedHost = null;
        if (targetCiDbServer != null) {
            // The target host also logs in with its stored admin credentials. Failure records
            // nothing here; it only leaves targetHostValue and targetManagedHost null.
            targetHostNameValue = (String) targetCiDbServer.getParameter("HostName").getValues().get(0);
            targetAdminHost = (String) targetCiDbServer.getParameter("Admin Username").getValues().get(0);
            targetManagedHost = authenticateHost(targetHostNameValue, targetAdminHost, (String) targetCiDbServer.getParameter("Admin Password").getValues().get(0));
            targetHostValue = targetManagedHost == null ? null : targetManagedHost.getPhysicalName();
        }

        /*
         * Check if the source host and target host OS type is mismatched.
         */
        if (sourceManagedHost != null && targetManagedHost != null
                && !sourceManagedHost.getOS().equals(targetManagedHost.getOS())) {
            // Reached only when both logins succeeded and getOS() values differ by equals.
            constructInvalid(TARGET_CI_DB_SERVER, targetHostValue, CfgInvalidParametersException.Problem.INCORRECT, "Target host must be of the same OS type as the source host.");
        }

        /*
         * Check if the target sid and the source sid are the same.
         */
        if (sourceSid != null && targetSid != null && sourceSid.equals(targetSid)) {
            // Exact, case-sensitive match: "ABC" against "ABC" is flagged, "abc" against "ABC" is
            // not.
            constructInvalid(TARGET_SAP_DB_SID, targetSid, CfgInvalidParametersException.Problem.INCORRECT, "Target sid cannot be same as source sid.");
        }

        /*
         * Check if the target host and the source host are the same.
         */
        if (sourceHostValue != null && targetHostValue != null && sourceHostValue.equals(targetHostValue)) {
            // Compares physical names returned by the logins, so two different repository entities
            // that reach the same machine are still flagged.
            constructInvalid(TARGET_CI_DB_SERVER, targetCiDbServer.getName(), CfgInvalidParametersException.Problem.INCORRECT, "Target host should be different from source host.");
        }

        /*
         * Check if we can connect to target host using the credentials provided.
         */
        ManagedHost newHost;

        // Runs only with a non-empty host name, a non-empty username and a non-null password. The
        // password is passed exactly as held in targetSapPassword.
        if(targetHostNameValue != null && !targetHostNameValue.isEmpty() && targetHostAdmin != null && ! targetHostAdmin.isEmpty() && targetSapPassword != null)
        {
            if (useSecureLogin) {
                newHost = authenticateHost(targetHostNameValue, targetAdminHost, targetSapPassword);
            } else {
                newHost = authenticateHost(targetHostNameValue, targetHostAdmin, targetSapPassword);
            }
            if (newHost == null) {
                constructInvalid(TARGET_SAP_USERNAME, targetHostAdmin, CfgInvalidParametersException.Problem.INCOMPATIBLE, "Valid username password combination needed.");
                // The password is reported as the literal "<ENCRYPTED>" so its value is not placed
                // in the exception.
                constructInvalid(TARGET_SAP_PASSWORD, "<ENCRYPTED>", CfgInvalidParametersException.Problem.INCOMPATIBLE, "Valid username password combination needed.");
            }
        }

        // Same login check for the DBA account, gated the same way on host name, username and
        // password.
        if(targetHostNameValue != null && !targetHostNameValue.isEmpty() && targetDbaUser != null && ! targetDbaUser.isEmpty()  && targetDbaPassword != null)
        {
            if (useSecureLogin) {
                newHost = authenticateHost(targetHostNameValue, targetAdminHost, targetDbaPassword);
            } else {
                newHost = authenticateHost(targetHostNameValue, targetDbaUser, targetDbaPassword);
            }
            if (newHost == null) {
                constructInvalid(TARGET_DBA_USERNAME, targetDbaUser, CfgInvalidParametersException.Problem.INCOMPATIBLE, "Valid username password combination needed.");
                constructInvalid(TARGET_DBA_PASSWORD, "<ENCRYPTED>", CfgInvalidParametersException.Problem.INCOMPATIBLE, "Valid username password combination needed.");
            }
        }
        /*
         * Throw exceptions if we have invalidParams.
         */
        if (!invalidParameters.isEmpty()) {
            // All collected problems are raised together; the SA check below runs only when
            // everything above passed.
            throw new CfgInvalidParametersException(invalidParameters, invalidParamValues, parameterProblems, parameterProblemsContent);
        }

        /*
         * Validation of SA username/password combination, skipped when the source instance or the
         * target host is missing.
         */
        if (dbInstanceType == null || targetManagedHost == null) {
            // dbInstanceType is null when no source instance was given; targetManagedHost is null
            // when no target host was given or its login failed.
            return;
        }
        // valueOf throws IllegalArgumentException if the stored database type string is not
        // exactly an enum constant name.
        DatabaseType type = DatabaseType.valueOf(dbInstanceType);
        if (type != DatabaseType.MSSQL) {
            return;
        }
        DatabaseFactory dbFactoryToUse = null;
        for (DatabaseFactory fact : FactoryAccess.getInstance().getDatabaseFactories()) {
            // The first factory that supports the target OS and the type, and accepts the
            // credentials, is chosen. Short-circuit && means verifySaCredentials is called only on
            // factories that pass both support checks.
            if (fact.getSupportedOS().contains(targetManagedHost.getOS())
                    && fact.getSupportedDatabaseTypes().contains(type) &&
                    fact.verifySaCredentials(targetHostNameValue, targetDbaUser, targetDbaPassword, targetDbaSaUsername, targetDbaSaPassword)) {
                // The credentials are valid.
                dbFactoryToUse = fact;
                break;
            }
        }
        if (dbFactoryToUse == null) {
            // Reported whether no factory matched the OS or type, or every matching factory
            // rejected the credentials.
            constructInvalid(SA_UNAME_PARAMETER, targetDbaSaUsername, CfgInvalidParametersException.Problem.INCOMPATIBLE, "Valid SA user Credentials needed.");
            constructInvalid(SA_PSSWD_PARAMETER, "<ENCRYPTED>", CfgInvalidParametersException.Problem.INCOMPATIBLE, "Valid SA user Credentials needed.");

            // The lists were empty before these two entries, otherwise the earlier throw would
            // have fired, so this exception carries only the SA username and password.
            throw new CfgInvalidParametersException(invalidParameters, invalidParamValues, parameterProblems, parameterProblemsContent);
        }
    }

    /**
     * An empty string yields true. Only ASCII 0-9, a-f and A-F count as hex; any other character
     * stops the scan and yields false.
     */
    private boolean isHex(String string) {
        /*
         * This function checks if the user entered a solution manager key is
         * a hex string or not.
         */
        boolean isHex = true;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (!((c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || (c >= '0' && c <= '9'))) {
                isHex = false;
                break;

            }

        }
        return isHex;
    }

    /**
     * Authenticates the host against the specified credentials
     */
    private ManagedHost authenticateHost(String serverName,
            String userName, String password) {
        // A null return is the only failure signal callers test. Any exception is logged and
        // turned into null, and a null from QueryHelper passes through unchanged.
        ManagedHost managedHost = null;
        try {
            managedHost = QueryHelper.getManagedHost(serverName,
                    userName, password);
        } catch (HostCommunicationException ce) {
            LoggingHelper.logException("Failed to authenticate host name.", ce);
            return null;
        } catch (Exception e) {
            LoggingHelper.logException("Failed to authenticate host name.", e);
            return null;
        }

        return managedHost;
    }

    /**
     * Validates the length of a String against some defined upper and lower length limits.
     */
    private void checkLength(String name, String value, int maxLength,
            boolean bEncrypted) {

        // These three names are never length-checked, not even for emptiness. The key is checked
        // separately in validate, and the SA credentials through a DatabaseFactory.
        if (name.equalsIgnoreCase(SOL_MAN_KEY) || name.equalsIgnoreCase(SA_UNAME_PARAMETER) || name.equalsIgnoreCase(SA_PSSWD_PARAMETER)) {
            return;
        }

        CfgInvalidParametersException.Problem problemType = null;
        List<Object> problems = null;
        // Built on every call but recorded only when a problem is found.
        String additionalText = "Minimum length: 1 and Maximum Length: " + maxLength + ".";
        // Example with maxLength 64: an empty decrypted value gives UNEXPECTED_NULL with "" as the
        // value. A stored encrypted string of 88 characters gives OVERSIZED_FIELD even when its
        // plaintext is short.
        if (bEncrypted) {

            // the emptiness check uses the decrypted value, the size check the stored one.
            if (getDecryptedValue(value).length() < 1) {
                problemType = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
                problems = Collections.singletonList((Object) "");
            } else if (value.length() > maxLength) {
                // An oversized encrypted value is reported as OVERSIZED_FIELD with its value
                // masked.
                problemType = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
                problems = Collections.singletonList((Object) "<ENCRYPTED>");
            }
        } else {
            // Example with maxLength 30: "" gives UNEXPECTED_NULL and a 31-character value gives
            // OVERSIZED_FIELD. The value is wrapped even when there is no problem, but is used
            // only if problemType is set.
            if (value.length() < 1) {
                problemType = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
            } else if (value.length() > maxLength) {
                problemType = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
            }
            problems = Collections.singletonList((Object) value);
        }

        /*
         * If there is some problem with a given parameter then add it to the invalid list.
         */
        if (problemType != null) {
            // The four lists are appended together so their indices stay aligned.
            invalidParameters.add(name);
            invalidParamValues.add(problems);
            parameterProblems.add(problemType);
            parameterProblemsContent.add(additionalText);
        }

    }

    private String getDecryptedValue(String encryptedValue) {
        // Returns "" when decryption throws GeneralSecurityException. Callers then treat the value
        // as empty: checkLength reports UNEXPECTED_NULL and validate sets argumentString to null.
        String decryptedString = "";
        try {
            Encryptor encryptor = Encryptor.getInstance();

            decryptedString = encryptor.decrypt(encryptedValue);

        } catch (GeneralSecurityException gse) {
            gse.printStackTrace();
            System.err.println("Failed to decrypt the value supplied for "
                    + encryptedValue + ".");
        }

        return decryptedString;
    }

    /**
     * Appends one entry to each of the four parallel lists, wrapping the value in a one-element
     * list to match checkLength.
     */
    private void constructInvalid(String name, Object value, CfgInvalidParametersException.Problem problemType, String addtionalText) {
        invalidParameters.add(name);
        invalidParamValues.add(Collections.singletonList(value));
        parameterProblems.add(problemType);
        parameterProblemsContent.add(addtionalText);
    }

}
