/*
 * Handles configuration and user-account requests for the CfgFactory interface. Each request first
 * checks the caller's session key against the shared Authentication, then hands the work to that
 * Authentication or to the repository factory. A typical mutating request follows a fixed order:
 * validate the token, obtain a request id from generateRequestId, log a "Starting" line with a
 * parameter description, rename the current thread to the request id, do the work, then log
 * "Completing". Failure reasons from the Authentication are translated one-to-one into the
 * matching Cfg exception reasons. Unexpected runtime exceptions and errors are logged and replaced
 * by a java.lang.Error carrying an internationalized message. The factory fields are static and
 * filled from FactoryAccess, while the query result caches and the request counter belong to the
 * single shared instance.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.authenticate.ChangePasswordFailedException;
import com.hp.asi.core.api.authenticate.RemoveUserFailedException;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgChangePasswordFailedException;
import com.hp.asi.core.api.config.CfgConfiguration;
import com.hp.asi.core.api.config.CfgConfigurationType;
import com.hp.asi.core.api.config.CfgConfigurationTypeParameter;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgInvalidIdentifierException;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.config.CfgNotRemovableException;
import com.hp.asi.core.api.config.CfgQueryResult;
import com.hp.asi.core.api.config.CfgRemoveUserFailedException;
import com.hp.asi.core.api.config.ElementNotFoundException;
import com.hp.asi.core.api.invocation.InvocationFactory;
import com.hp.asi.core.api.license.LicenseValidationFactory;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.NotRemovableException;
import com.hp.asi.core.api.repository.PersistenceFailedException;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.impl.invocation.InvocationFactoryImpl;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**-------------------------------------------------------------------------*
 * <B>Description:</B><BR>
 * Implements the CfgFactory interface.
 *
 *-------------------------------------------------------------------------*/

public class CfgFactoryImpl implements CfgFactory
{
    /*
     *-------------------------------------------------------------------------*
     * Class Variables
     *-------------------------------------------------------------------------*
     */

    private static final String NEWLINE = System.getProperty("line.separator");

    /** description name of property that controls number of worker threads */
    private static final String THREADCOUNT = "Configuration.Threads";

    /** Default number of worker threads, if not specified */
    private static final String DEFAULT_THREADCOUNT = "10";

    private static final String DATABASE_TYPE_PARAMETER = "Database Type";

    private static final String DB_INSTANCE_PARAMETER = "SAP Database Instance";

    private static final String DATABASE_PARAMETER = "Database";

    /**
     * Static, so every instance sees the same repository factory; both getInstance and the
     * constructor reassign it from the same FactoryAccess.
     */
    private static RepositoryFactory rf = null;

    /**
     * Protected and static, so subclasses share this one Authentication; every request method
     * resolves the caller's session key through it before doing anything else.
     */
    protected static Authentication af = null;

    private boolean requiresStorageAdministrator = false;

    private static LicenseValidationFactory lvf = null;

    /**
     * Assigned only in getInstance; the constructor does not set it.
     */
    private static VFactory vf = null;

    /**
     * Created lazily under the class lock in getInstance and never reset, so once it is non-null
     * every later call returns the same object.
     */
    private static CfgFactoryImpl singleton = null;

    /**
     * Returns the singleton CfgFactoryImpl, setting up the repository, authentication,
     * license validation and VM factories from FactoryAccess on first use.
     *
     * @return the shared CfgFactoryImpl
     */
    public static synchronized CfgFactoryImpl getInstance()
    {
        // The null check runs inside a synchronized static method, so two threads making the first
        // call at the same time cannot build two instances.
        if (singleton == null)
        {
            // The static factories are filled before the constructor runs; the constructor then
            // fetches the same factories again, except the VM factory, which only this path sets.
            FactoryAccess fa = FactoryAccess.getInstance();
            rf = fa.getRepositoryFactory();
            af = fa.getAuthentication();
            lvf = fa.getLicenseValidationFactory();
            vf = fa.getVmFactory();

            // Constructed only once under the class lock; later calls skip this whole block and
            // reuse the stored instance.
            singleton = new CfgFactoryImpl();
        }
        return singleton;
    }

    /*
     *-------------------------------------------------------------------------*
     * Instance Variables
     *-------------------------------------------------------------------------*
     */

    private final Map<CfgQueryResult, QueryResultCache> queryResultCache = new HashMap<CfgQueryResult, QueryResultCache>();

    /**
     * Keyed by the repository-side QueryResult, alongside queryResultCache, which is keyed by the
     * client-facing CfgQueryResult; both are plain HashMaps owned by the instance.
     */
    private final Map<QueryResult, QueryResultCache> queryResultCachePrivate = new HashMap<QueryResult, QueryResultCache>();

    /**
     * Instance state, so when the object is obtained through getInstance every request in the
     * process shares this one counter.
     */
    private int lastRequestNumber = 0;

    /*
     * -------------------------------------------------------------------------
     * Constructors
     * -------------------------------------------------------------------------
     */

    /*
     * Constructor. Takes the repository, authentication and license validation
     * factories from FactoryAccess.
     */
    protected CfgFactoryImpl()
    {
        // Re-reads the static factories, so creating another instance through a subclass
        // overwrites rf, af and lvf for all existing instances.
        FactoryAccess fa = FactoryAccess.getInstance();
        rf = fa.getRepositoryFactory();
        af = fa.getAuthentication();
        lvf = fa.getLicenseValidationFactory(); 
    } /* Constructor */

    /**
     * Logs into the configuration repository, using the supplied credentials.
     * 
     * Additionally, if the invocation factory is an InvocationFactoryImpl, its jobs are initialized.
     * 
     * @param userName
     *            Username for the configuration repository
     * @param password
     *            Password for the configuration repository
     * @return The session key that can be used to invoke configuration operations.
     * 
     * @see CfgFactory#login(String, String)
     */
    @Override
    public String login(String userName,String password)
    {
    	// Login itself is delegated; the invocation jobs below are initialized only after af.login
    	// returns normally, and the key it returns is passed back unchanged.
    	String sessionKey = af.login(userName, password);


    	// Jobs are initialized only when the configured invocation factory is the concrete
    	// InvocationFactoryImpl; any other implementation is left untouched. This runs on every
    	// login, not just the first.
    	InvocationFactory ifact = FactoryAccess.getInstance().getInvocationFactory();
    	if(ifact instanceof InvocationFactoryImpl)
    	{
   	    ((InvocationFactoryImpl)ifact).initializeJobs();
    	}

    	return sessionKey;

    } /* login() */


    /**
     * Executes actions to invalidate the supplied session key, effectively executing the logout of the user.
     * 
     * 
     * @param sessionKey
     *            The session key to logout.
     * @throws NotAuthenticatedException
     *             The session key for this call is no longer valid.
     * @see CfgFactory#logout(String)
     */
    @Override
    public void logout(String sessionKey) throws RemoteException,NotAuthenticatedException
    {
        // validateToken yields the user name for a live session and null otherwise; checking for
        // null here, before af.logout, is the same guard every request method in this class uses.
        String userName = af.validateToken(sessionKey);
        if (userName == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        af.logout(sessionKey);
    } /* logout() */

    
    @Override
    public String getAdminUsername()
    {
    	// Read-only delegation with no session key check, so it can be called before login.
    	return af.getAdminUsername();
    }
    

    /**
     * Executes actions to change the Administrator password.
     * 
     * If the Authentication reports a ChangePasswordFailedException, its failure reason and message
     * are passed on in a CfgChangePasswordFailedException.
     * 
     * @param sessionKey
     *            The session key of the client requesting the admin password change operation.
     * @param oldPassword
     *            The old password of the Admin.
     * @param newPassword
     *            The new password to set for the Admin.
     * @throws NotAuthenticatedException
     *             If the session key is invalid.
     * @throws CfgChangePasswordFailedException
     *             If the password change was rejected.
     * 
     * @see CfgFactory#modifyAdminPassword(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void modifyAdminPassword(String sessionKey,String oldPassword,String newPassword) throws RemoteException,NotAuthenticatedException,
        CfgChangePasswordFailedException
    {
        // The token is checked before a request id is taken or anything is logged, so an expired
        // session produces no "Starting" line.
        String userName = af.validateToken(sessionKey);
        if (userName == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        // The request id is obtained once and prefixed to every log message for this call, so the
        // start, completion and failure lines can be matched up.
        String requestID = generateRequestId();

        // Passwords are masked so they do not end up in the log
        String paramDesc = generateParameterDescription(new String[] { "oldAdminPassword", "newAdminPassword" }, "********", "********");

        // For example, with request id X and user u1 this reads: X: User "u1" requested to modify
        // the admin password; the "Starting", "Completing" and "Problem occurred for" lines reuse
        // it.
        String startMessageDesc = requestID + ": " + "User \"" + userName + "\" requested to modify the admin password"; 
        String startStatusMessage = "Starting " + startMessageDesc;
        LoggingHelper.log(Severity.INFORMATION, startStatusMessage, paramDesc, null);        
        // The thread is renamed to the request id before the delegated call, so anything the call
        // logs on this thread carries the id; the name is not restored afterwards.
        Thread.currentThread().setName(requestID);
        
        try
        {
            // The session key is passed through, so the Authentication decides whether this caller
            // may change the admin password.
            af.modifyAdminPassword(sessionKey, oldPassword, newPassword);
                      
            // Reached only when the delegated call returns without throwing; every failure path
            // instead logs through the catch blocks.
            String completedStatusMessage = "Completing " + startMessageDesc;
            LoggingHelper.log(Severity.INFORMATION, completedStatusMessage, "Completed successfully", null);
        } 
        catch (ChangePasswordFailedException e)
        {
            CfgChangePasswordFailedException.FailureReason reason = null;

            // Each Authentication failure reason maps to the constant of the same name; any other
            // constant of the source enum falls through to OTHER, so reason is never left null.
            switch (e.getFailureReason())
            {
                case ACCESS_DENIED:
                    reason = CfgChangePasswordFailedException.FailureReason.ACCESS_DENIED;
                    break;

                case INVALID_PASSWORD:
                    reason = CfgChangePasswordFailedException.FailureReason.INVALID_PASSWORD;
                    break;

                case OTHER:
                    reason = CfgChangePasswordFailedException.FailureReason.OTHER;
                    break;

                case PASSWORD_TOO_SHORT:
                    reason = CfgChangePasswordFailedException.FailureReason.PASSWORD_TOO_SHORT;
                    break;

                default:
                    reason = CfgChangePasswordFailedException.FailureReason.OTHER;
            }
            // Only the translated reason and the message are carried over; the original
            // ChangePasswordFailedException is not attached as a cause.
            CfgChangePasswordFailedException cpfe = new CfgChangePasswordFailedException(reason, e.getMessage());
            LoggingHelper.logException("Problem occurred for " + startMessageDesc, cpfe);
            throw cpfe;
        }
        catch (RuntimeException re)
        {
            // A RuntimeException is logged in full, but the caller receives only an Error with a
            // fixed internationalized message, so the original exception is not passed on to the
            // caller.
            LoggingHelper.logException("Unexpected problem occurred for " + startMessageDesc, re);            
            String errorMessage =  InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ChangeAdminPasswordError);
            throw new Error(errorMessage);
        }
        catch(Error e)
        {
            // Errors are also caught and replaced by a new Error with the same fixed message, so
            // every unexpected failure reaches the caller in one uniform form.
            LoggingHelper.logError("Unexpected problem occurred for " + startMessageDesc, e);
            
            String errorMessage =  InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ChangeAdminPasswordError);
            throw new Error(errorMessage);           
        }
    } /* modifyAdminPassword() */

    /**
     * Executes actions to change the password for the supplied user to the supplied password.
     * 
     * @param sessionKey
     *            The session key of the client requesting the password change operation.
     * @param userName
     *            The userName whose password will be changed.
     * @param newPassword
     *            New password to be set for the given user name.
     * @throws RemoteException
     * @throws NotAuthenticatedException
     *             If the session key is invalid.
     * @throws CfgChangePasswordFailedException
     *             If the password change was rejected.
     * @see CfgFactory#addOrModifyUserPassword(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void addOrModifyUserPassword(String sessionKey,String userName,String newPassword) throws RemoteException,NotAuthenticatedException,
        CfgChangePasswordFailedException
    {       
        // The name returned here belongs to the caller, not to the account being changed, and is
        // used only in the log messages.
        String requestingUserName = af.validateToken(sessionKey);
        if(requestingUserName == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        String requestID = generateRequestId();
    
        // The password is masked so it does not end up in the log
        String paramDesc = generateParameterDescription(new String[]{"username", "newPassword"}, userName, "********");
         
        // For example, caller u1 changing u2 under request id X logs: X: User "u1" requested to
        // modify the password for u2.
        String startMessageDesc = requestID + ": " + "User \"" + requestingUserName + "\" requested to modify the password for " + userName;
        String startStatusMessage = "Starting " + startMessageDesc;
        LoggingHelper.log(Severity.INFORMATION, startStatusMessage, paramDesc, null);        
        Thread.currentThread().setName(requestID);
        
        try
        {
            // The same entry point serves both creating a user and resetting a password; which of
            // the two happens, and whether the caller is allowed, is decided by the
            // Authentication.
            af.addOrModifyUserPassword(sessionKey, userName, newPassword); 
            
        }
        catch (ChangePasswordFailedException e)
        {
            CfgChangePasswordFailedException.FailureReason reason = null;
            
            // Same one-to-one reason translation as in modifyAdminPassword; reasons without a
            // matching case become OTHER. Unlike that method, no "Completing" line is logged on
            // success.
            switch(e.getFailureReason())
            {
                case ACCESS_DENIED :
                    reason = CfgChangePasswordFailedException.FailureReason.ACCESS_DENIED;
                    break;
                case INVALID_PASSWORD :
                    reason = CfgChangePasswordFailedException.FailureReason.INVALID_PASSWORD;
                    break;
                case OTHER :
                    reason = CfgChangePasswordFailedException.FailureReason.OTHER;
                    break;
                case PASSWORD_TOO_SHORT :
                    reason = CfgChangePasswordFailedException.FailureReason.PASSWORD_TOO_SHORT;
                    break;
                default :
                    reason = CfgChangePasswordFailedException.FailureReason.OTHER;
            }
            // The rejection is logged before it is rethrown, so the failure appears in the log
            // even if the caller discards the exception.
            CfgChangePasswordFailedException cpfe = new CfgChangePasswordFailedException(reason, e.getMessage());
            LoggingHelper.logException("Problem occurred for " + startMessageDesc, cpfe);
            throw cpfe;
        }
        catch (RuntimeException re)
        {
            // Wraps any runtime failure in an Error whose message comes from the user-password
            // error constant, not the admin one.
            LoggingHelper.logException("Unexpected problem occurred for " + startMessageDesc, re);
            String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ChangeUserPasswordError);
            throw new Error(errorMessage);
        }
        catch (Error e)
        {
            // Errors are logged with logError, not logException, and then replaced by a new Error
            // carrying the same localized message as the runtime case.
            LoggingHelper.logError("Unexpected problem occurred for " + startMessageDesc, e);
            
            String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ChangeUserPasswordError);
            throw new Error(errorMessage);
            
        }
    } /* addOrModifyUserPassword() */

    /**
     * Executes actions to remove a particular user account from the configuration repository user list.
     * 
     * @param sessionKey
     *            The session key of the client requesting the remove user operation.
     * @param userName
     *            The username to be deleted.
     * @throws RemoteException
     * @throws NotAuthenticatedException
     *             The session key for corresponding to this request is not valid.
     * @throws CfgRemoveUserFailedException 
     *             The underlying implementation has thrown an exception.  The exception could be because:
     *             a) there are not sufficient privileges, b) the user does not exist, or c) the user to delete is
     *             not removable.
     * @see com.hp.asi.core.api.config.CfgFactory#removeUser(java.lang.String, java.lang.String)
     */
    @Override
    public void removeUser(String sessionKey,String userName) throws RemoteException,NotAuthenticatedException, CfgRemoveUserFailedException 
    {
        // Validates the requester before anything else; the account being removed is identified
        // separately by userName.
        String requestingUserName = af.validateToken(sessionKey);
        if(requestingUserName == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        
        String requestID = generateRequestId();
        
        // Unlike the password methods, nothing is masked here, so the target user name is written
        // to the log as given.
        String paramDesc = generateParameterDescription(new String[]{"username"}, userName);

        String startMessageDesc = requestID + ": " + "User \"" + requestingUserName + "\" requested to remove user " + userName; 
        String startStatusMessage = "Starting " + startMessageDesc;
        LoggingHelper.log(Severity.INFORMATION, startStatusMessage, paramDesc, null);
        Thread.currentThread().setName(requestID);

        try
        {
            // Whether the caller may remove the account, and whether it exists, is decided by the
            // Authentication and reported through RemoveUserFailedException.
            af.removeUser(sessionKey, userName);        
        }
        catch(RemoveUserFailedException e)
        {
            CfgRemoveUserFailedException.FailureReason reason = null;
            // Translates the four removal failure reasons by name; any unknown reason becomes
            // OTHER, so the Cfg exception always has a reason.
            switch (e.getFailureReason())
            {
                case ACCESS_DENIED:
                    reason  = CfgRemoveUserFailedException.FailureReason.ACCESS_DENIED;
                    break;
                case NOT_REMOVABLE:
                    reason = CfgRemoveUserFailedException.FailureReason.NOT_REMOVABLE;
                    break;
                case OTHER:
                    reason = CfgRemoveUserFailedException.FailureReason.OTHER;
                    break;
                case USER_DOES_NOT_EXIST:
                    reason = CfgRemoveUserFailedException.FailureReason.USER_DOES_NOT_EXIST;
                    break;
                default:
                    reason = CfgRemoveUserFailedException.FailureReason.OTHER;
            }
            
            // The message of the Authentication exception is kept, but the exception itself is not
            // chained.
            CfgRemoveUserFailedException he = new CfgRemoveUserFailedException(reason, e.getMessage());
            LoggingHelper.logException("Problem occurred for " + startMessageDesc, he);
            throw he;
        }
        catch (RuntimeException re)
        {
            // Any runtime failure other than a RemoveUserFailedException ends up as an Error with
            // the remove-user message.
            LoggingHelper.logException("Unexpected problem occurred for " + startMessageDesc, re);
            String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RemoveUserError);
            throw new Error(errorMessage);
        }
        catch (Error e)
        {
            // Errors are logged, then replaced by a fresh Error with the localized remove-user
            // message rather than being rethrown as they are.
            LoggingHelper.logError("Unexpected problem occurred for " + startMessageDesc, e);
            
            String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RemoveUserError);
            throw new Error(errorMessage);            
        }
        

    } /* removeUser() */

    /**
     * Validates a configuration that may still be incomplete.
     * 
     * Fails with a NotUniqueException if another configuration (one with a different id, or any one
     * when no id is given) already has the given name; otherwise the parameters are checked by
     * ValidateConfigurationImpl in partial mode.
     * 
     * @return true if the configuration passed validation
     */
    @Override
    public boolean validatePartialConfiguration(String sessionKey,String configurationId,String configurationName,String configurationDescription,CfgConfigurationType type,
        Map<CfgConfigurationTypeParameter, List<Object>> configParam) throws RemoteException, NotAuthenticatedException, CfgException, NotUniqueException
    {
        // No token check is made here; sessionKey is not read in this method, and partial is
        // always true, so validation runs in partial mode.
        boolean partial = true;
        try
        {
            // A null result means no configuration uses this name yet, and the uniqueness test
            // below then never fails.
            RepositoryConfiguration existing = rf.getConfigurationByName(configurationName);
            // && binds tighter than ||, so this is a clash whenever a configuration with the name
            // exists and either no id was supplied or its id differs. For example, existing id
            // "A": configurationId "A" passes, "B" fails, null fails.
            if (existing != null && configurationId == null
                || existing != null && !existing.getId().equals(configurationId))
            {
                String errorMessage = "Configuration name " + configurationName;
                LoggingHelper.log(Severity.ERROR, "Cannot add configuration", errorMessage,
                    "Another configuration with the same name already exists");
                throw new NotUniqueException(errorMessage);
            }
            // Any CfgInvalidParametersException, ElementNotFoundException or NotUniqueException
            // from the validator reaches the matching catch below and is rethrown as it is.
            new ValidateConfigurationImpl().validate(configurationName, configurationDescription, type, configParam, partial);
            // Failure is always reported by an exception, so a call that returns at all returns
            // true.
            return true;
        }
        catch (CfgInvalidParametersException e)
        {
            // Rethrown without logging, unlike the next two cases, which are logged before being
            // rethrown.
            throw e;
        }
        catch (ElementNotFoundException e)
        {
            // The log text reads "addConfiguration failed" even though this method only validates.
            LoggingHelper.logException("addConfiguration failed", e);
            throw e;
        }
        catch (NotUniqueException e)
        {
            LoggingHelper.logException("addConfiguration failed", e);
            throw e;
        }
        catch (Exception e)
        {
            // Declared after the specific catches, so it only sees other exceptions, for example a
            // RemoteException or a runtime failure, which all become an Error carrying just the
            // original message.
            LoggingHelper.logException("Unexpected problem validating configuration", e);
            throw new Error(e.getMessage());
        }
        catch (Error e)
        {
            // An Error is replaced by a new Error with the same message, so the original stack
            // trace reaches only the log.
            LoggingHelper.logError("Unexpected problem validating configuration", e);
            throw new Error(e.getMessage());
        }
    } /* validatePartialConfiguration() */

    /**
     * Adds a new configuration to the configuration repository.
     * 
     * Fails with a NotUniqueException if a configuration with the given name already exists.
     * "SAP Full System Copy" configurations are validated before they are stored, and for
     * "VMWare Provisioning" configurations a cloned session key is stored as the "User Session Key" parameter.
     * 
     * @param sessionKey
     *            The session key of the client requesting the configuration addition.
     * @param configurationName
     *            The name of the configuration.
     * @param configurationDescription
     *            The description of the configuration.
     * @param type
     *            The type of the new configuration.
     * @param configParam
     *            The parameters of the configuration and their values.
     * @return The new configuration.
     * @throws NotAuthenticatedException
     *             The session has expired. Log in again.
     * @throws NotUniqueException
     *             A configuration with the same name already exists.
     */
    @Override
    public CfgConfiguration addConfiguration(String sessionKey,String configurationName,String configurationDescription,CfgConfigurationType type, Map<CfgConfigurationTypeParameter, List<Object>> configParam) throws RemoteException, 
    NotAuthenticatedException, CfgException, NotUniqueException
    {
        // Token validation comes before any repository work, so an expired session never causes a
        // lookup or a write.
        String requestingUserName = af.validateToken(sessionKey);
        if (requestingUserName == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }        

        /*
         * Log the user and operation details
         */

        String requestID = generateRequestId();

        // Names and values are paired by index, so both arrays must keep the same order and
        // length.
        String[] paramNames = new String[]{"Configuration Name", "Configuration Description", "Configuration Type", "Configuration Parameters"};
        Object[] paramValues = new Object[] {configurationName, configurationDescription, type, configParam};

        String paramDesc = generateParameterDescription(paramNames, paramValues);

        String startMessageDesc = requestID + ": " + "User \"" + requestingUserName + "\" requested to add a configuration";
        String startStatusMessage = "Starting " + startMessageDesc;
        LoggingHelper.log(Severity.INFORMATION, startStatusMessage, paramDesc, null);

        // Built once with an empty detail so the inner failure paths (null cloned key, persistence
        // failure) have a message ready. The outer catches rebuild it from the caught exception's
        // message, so an Error thrown inside the try is wrapped in the message a second time.
        String stage1InternationalizedErrorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddConfigError, "");

        Thread.currentThread().setName(requestID);

        CfgConfiguration cc = null;
        RepositoryConfiguration rc = null;

        try
        {
            // check the name of the Configuration
            RepositoryConfiguration rconf = rf.getConfigurationByName(configurationName);

            // if Configuration with given name already exists
            if (rconf != null)
            {
                String errorMessage = "Configuration name " + configurationName;
                LoggingHelper.log(Severity.ERROR, "Cannot add configuration", errorMessage, null);
                // This exception is caught by the NotUniqueException handler below and replaced
                // with one whose message reads "Configuration Name: " plus the name.
                throw new NotUniqueException(errorMessage);
            }

            // The repository type fetched by the client type's id is used for the supertype checks
            // and for mapping every parameter name below.
            RepositoryConfigurationType roct = rf.getConfigurationType(type.getId());

            // SAP Full System Copy configurations are validated up front
            if (roct.getSuperType().getName().equals("SAP Full System Copy"))
            {
                // Only "SAP Full System Copy" configurations get full, non-partial validation
                // here. Any exception it throws other than NotUniqueException reaches the generic
                // catch and becomes an Error.
                ValidateConfigurationImpl vci = new ValidateConfigurationImpl();
                vci.validate(configurationName, configurationDescription, type, configParam, false);        
            }

            // VMWare provisioning configurations need a cloned session key
            boolean stateChangeRequired = false;

            // The flag affects only the "VCenter URL" branch, where it triggers storing a cloned
            // session key.
            if (roct.getSuperType().getName().equals("VMWare Provisioning"))
            {
                stateChangeRequired = true;
            }
            // Rebuilt keyed by repository parameters, because rf.addConfiguration works on
            // repository types and not on the client-facing ones.
            Map<RepositoryConfigurationTypeParameter, List<Object>> paramsMap = new HashMap<RepositoryConfigurationTypeParameter, List<Object>>();

            //For each parameter in the incoming configParam
            for (Map.Entry<CfgConfigurationTypeParameter, List<Object>> entry : configParam.entrySet())
            {

                //Extract the corresponding repository configuration type parameter and the values
                CfgConfigurationTypeParameter cctp = entry.getKey();
                // May be null or empty; in that case the parameter is still stored below, mapped
                // to an empty list.
                List<Object> paramObjectValues = entry.getValue();

                // The repository parameter is matched by name, so a client parameter is tied to
                // its stored counterpart only through getName.
                RepositoryConfigurationTypeParameter rctp = roct.getParameter(cctp.getName());

                // A fresh list per parameter, so no values leak from one entry to the next, even
                // when the incoming list is null.
                List<Object> internalValues = new ArrayList<Object>();

                // If values have been set and there's at least one value present
                if (paramObjectValues != null && paramObjectValues.size() != 0)
                {
                    // If it's an entity parameter then retrieve the repository entities
                    if (paramObjectValues.get(0) instanceof CfgEntity)
                    {
                        // The whole list is treated as entities because its first element is one,
                        // and each element is replaced by the repository entity with the same id.
                        List<CfgEntity> cfgEntValues = (List<CfgEntity>) (Object) paramObjectValues;
                        for (CfgEntity ce : cfgEntValues)
                        {
                            internalValues.add(rf.getEntity(ce.getId()));
                        }
                    }
                    else if(rctp.getName().equals("Solution Manager Key") && !paramObjectValues.isEmpty())
                    {
                        // Convert solution manager key value to upper case
                        String solutionManagerKey = (String)paramObjectValues.get(0);
                        // An empty key is stored as is; otherwise, for example, "ab1" is stored as
                        // "AB1". Only the first value is kept.
                        if(solutionManagerKey.length() > 0)
                        {
                            solutionManagerKey = solutionManagerKey.toUpperCase();
                        }
                        
                        internalValues.add(solutionManagerKey);
                    }
                    else if (rctp.getName().equals("VCenter URL") && !paramObjectValues.isEmpty())
                    {
                        // Only the first URL value is kept, and any further values in the incoming
                        // list are dropped.
                        internalValues.add((String)paramObjectValues.get(0));


                        // For VMWare provisioning, store a cloned session key under the User Session Key parameter
                        if (stateChangeRequired)
                        {
                            // A new session is cloned from the caller's key for each configuration
                            // added; removeConfiguraton later closes the session stored under
                            // "User Session Key".
                            String clonesessionkey = af.cloneSession(sessionKey);

                            if (clonesessionkey != null)
                            {
                                // Written straight into paramsMap; if configParam also supplies
                                // "User Session Key", the iteration order of configParam decides
                                // which value is put last.
                                paramsMap.put(roct.getParameter("User Session Key"), Collections.singletonList((Object)clonesessionkey));
                            }
                            else
                            {                    

                                LoggingHelper.log(Severity.ERROR, "Cloned session key value is null.  Cannot add configuration.", paramDesc, null);
                                // This Error is caught by the outer catch (Error), so the caller
                                // sees the add-config message wrapped around this one.
                                throw new Error(stage1InternationalizedErrorMessage);                                
                            }
                        }

                    }
                    else
                    {

                        // Every other parameter is copied across unchanged, with all of its
                        // values.
                        internalValues.addAll(paramObjectValues);
                    }

                } /* length check, does a value exist? */

                // Runs for every entry, including those with no values, so each supplied parameter
                // appears in the stored configuration.
                paramsMap.put(rctp, internalValues);
            }


            try
            {
                // The nested try exists only to turn a PersistenceFailedException into the
                // add-config Error; other exceptions go straight to the outer catches.
                rc = rf.addConfiguration(configurationName, configurationDescription, roct, paramsMap);
            }
            catch (PersistenceFailedException pfe)
            {
                LoggingHelper.logException("addConfiguration failed", pfe);                   
                // This Error is caught again by the outer catch (Error) and rethrown with a
                // message built from this one.
                throw new Error(stage1InternationalizedErrorMessage);
            }


            // The result handed back to the caller is built from the stored repository record rc,
            // not from the input arguments.
            cc = makeCfgConfiguration(rc);
            
            String endStatusMessage = "Completing " + startMessageDesc;
            // The completion line describes the built result, whereas the start line described the
            // request parameters.
            String resultDesc = generateParameterDescription(new String[]{"Result"}, cc);
            LoggingHelper.log(Severity.INFORMATION, endStatusMessage, resultDesc, null);

        } /* try */
        catch (NotUniqueException e)
        {
            // Logged once here, then replaced with a new NotUniqueException whose message is
            // "Configuration Name: " plus the name, not the earlier text.
            LoggingHelper.logException("addConfiguration failed", e);                 
            stage1InternationalizedErrorMessage = "Configuration Name: " + configurationName;
            throw new NotUniqueException(stage1InternationalizedErrorMessage);
        }
        catch (Exception e)
        {
           // Catches everything else, checked or runtime (for example, validation failures or a
           // ClassCastException), and turns it into an Error carrying the add-config message with
           // the cause's text.
           LoggingHelper.logException("Unexpected problem occurred for " + startMessageDesc, e);

           stage1InternationalizedErrorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddConfigError, e.getMessage());
           throw new Error(stage1InternationalizedErrorMessage);
        }
        catch (Error e)
        {  
           // Errors thrown inside the try, including the ones raised deliberately above, end up
           // here and are rethrown with the add-config message wrapped around their own.
           LoggingHelper.logError("Unexpected problem occurred for " + startMessageDesc, e);

           stage1InternationalizedErrorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_AddConfigError, e.getMessage());
           throw new Error(stage1InternationalizedErrorMessage);
        }

        return cc;
    } /* addConfiguration() */


    /**
     * Executes actions to remove a configuration.
     * 
     * For a "VMWare Provisioning" configuration the cloned session stored under "User Session Key"
     * is closed first. A configuration that does not exist is ignored.
     * 
     * @param sessionKey
     *            The session key of the client requesting the removal.
     * @param configurationId
     *            The id of the configuration being removed (Primary Key)
     * @throws CfgInvalidIdentifierException
     *             If no id is given.
     * @throws CfgNotRemovableException 
     *             If the configuration is part of one or more jobs.
     * @throws RemoteException
     * @throws NotAuthenticatedException
     *             If a valid session key is not given.
     *
     * @see CfgFactory#removeConfiguraton(java.lang.String, java.lang.String)        
     */
    @Override
    public void removeConfiguraton(String sessionKey,String configurationId) throws NotAuthenticatedException, RemoteException,
    CfgException
    {
        // The session is checked first, before the id is examined or the start is logged.
        String requestingUserName = af.validateToken(sessionKey);

        /*
         * Ensure the session key is still valid
         */
        if (requestingUserName == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        /*
         * Log start details
         */
        String requestID = generateRequestId();

        // The raw id is logged as given, which may be null, because the start line is written
        // before the null check below.
        String paramDesc = generateParameterDescription(new String[]{"Configuration Id"}, configurationId);

        String startMessageDesc = requestID + ": " + "User \"" + requestingUserName + "\" requested to remove a configuration";
        String startStatusMessage = "Starting " + startMessageDesc;
        LoggingHelper.log(Severity.INFORMATION, startStatusMessage, paramDesc, null);
        Thread.currentThread().setName(requestID);

        /*
         * Check that the incoming parameter values are not null
         */
        if (configurationId == null)
        {
            // Thrown outside the try block, so it reaches the caller directly instead of being
            // turned into an Error.
            throw new CfgInvalidIdentifierException(configurationId);
        }

        /*
         * Perform the work
         */
        try
        {
            // A null result is accepted: nothing is removed, yet the completion line is still
            // logged, with a null result.
            RepositoryConfiguration conf = rf.getConfiguration(configurationId);

            if (conf != null)
            {
                // Close the cloned session if the configuration is of VMWare Provisioning
                RepositoryConfigurationType roct = conf.getType();


                // Check super type
                if (roct.getSuperType().getName().equals("VMWare Provisioning"))
                {
                    // The first value of "User Session Key", the clone stored by addConfiguration,
                    // is taken as the key to close.
                    List sessionKeyValue = conf.getParameter("User Session Key").getValues();
                    // The cloned session is closed before the repository removal is attempted.
                    af.closeClonedSession((String)sessionKeyValue.get(0));
                }
                // Reports a configuration still used by jobs through NotRemovableException, which
                // the catch below translates.
                rf.removeConfiguraton(conf);


            }

            String endStatusMessage = "Completing " + startMessageDesc;
            String resultDesc = generateParameterDescription(new String[]{"Result"}, conf);
            // Logs the removed configuration, or null when no configuration with the id existed.
            LoggingHelper.log(Severity.INFORMATION, endStatusMessage, resultDesc, null);        
        }
        catch (PersistenceFailedException e)
        {
            LoggingHelper.logException("Unexpected problem occurred for " + startMessageDesc, e);
            String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RemoveConfigError);
            // A persistence failure becomes an Error with the localized remove-config message; the
            // details go only to the log.
            throw new Error(errorMessage);
        }
        catch(NotRemovableException e)
        {
            String errorMessage = "Configuration is part of one or more jobs. Cannot Remove.";
            LoggingHelper.logException(errorMessage, e); 
            // The repository exception is logged, then replaced with a CfgNotRemovableException
            // carrying this fixed English message.
            throw new CfgNotRemovableException(errorMessage);
        }
        catch(IllegalArgumentException e)
        {
            // ignored
        }
        catch(Exception e)
        {
            // An IllegalArgumentException never reaches this branch, because the catch above
            // swallows it, so the method returns normally without a completion line.
            LoggingHelper.logException("Unexpected problem occurred for " + startMessageDesc, e);
            
            String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RemoveConfigError);
            throw new Error(errorMessage);
        }
        catch (Error e)
        {  
            // Errors, as in the other methods, are logged and replaced by a new Error with the
            // localized message.
            LoggingHelper.logError("Unexpected problem occurred for " + startMessageDesc, e);

            String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RemoveConfigError);
            throw new Error(errorMessage);
        }

    } /* removeConfiguraton() */

    /*
     * Returns false as soon as one of the configuration's jobs is completed or cancelled;
     * true if it has no jobs or none of them is.
     */
    private boolean isConfigurationUpdatable(RepositoryConfiguration configuration)
    {
        // A null or empty job list skips the loop, so a configuration with no jobs counts as
        // updatable.
        List jobs = rf.getJobs(configuration);
        if (jobs != null && !jobs.isEmpty())
        {
            for (RepositoryJob job : (List<RepositoryJob>) jobs)
            {
                // Example: statuses [other, CANCELLED] give false at the second job; [other,
                // other] run through the loop and give true.
                Progress status = job.getStatus();
                if (!status.equals(Progress.COMPLETED) && !status.equals(Progress.CANCELLED))
                {
                    continue;
                }
                // Reached at the first job that is COMPLETED or CANCELLED; any other status just
                // moves on to the next job.
                return false;
            }
            // Reached only when every job has a status other than COMPLETED or CANCELLED.
            return true;
        }
        return true;
    } /* isConfigurationUpdatable() */

}
