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

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayDiskReplica;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArrayManagementType;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.authenticate.ChangePasswordFailedException;
import com.hp.asi.core.api.authenticate.RemoveUserFailedException;
import com.hp.asi.core.api.common.DataType;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.StorageAdministratorType;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgAlreadyModifiedException;
import com.hp.asi.core.api.config.CfgArray;
import com.hp.asi.core.api.config.CfgArrayException;
import com.hp.asi.core.api.config.CfgChangePasswordFailedException;
import com.hp.asi.core.api.config.CfgConfiguration;
import com.hp.asi.core.api.config.CfgConfigurationMismatchException;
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
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.config.CfgJob;
import com.hp.asi.core.api.config.CfgJobStep;
import com.hp.asi.core.api.config.CfgJobStepMismatchException;
import com.hp.asi.core.api.config.CfgJobType;
import com.hp.asi.core.api.config.CfgJobTypeStep;
import com.hp.asi.core.api.config.CfgLicenseInfo;
import com.hp.asi.core.api.config.CfgLicenseValidationException;
import com.hp.asi.core.api.config.CfgNotRemovableException;
import com.hp.asi.core.api.config.CfgQuery;
import com.hp.asi.core.api.config.CfgQueryParameter;
import com.hp.asi.core.api.config.CfgQueryResult;
import com.hp.asi.core.api.config.CfgRemoveUserFailedException;
import com.hp.asi.core.api.config.CfgStoragePool;
import com.hp.asi.core.api.config.CfgUserExitStep;
import com.hp.asi.core.api.config.CfgUserExitType;
import com.hp.asi.core.api.config.ElementNotFoundException;
import com.hp.asi.core.api.config.si.storage.CfgStorageArray;
import com.hp.asi.core.api.config.si.storage.CfgStorageInfo;
import com.hp.asi.core.api.config.si.vm.CfgVCenter;
import com.hp.asi.core.api.config.si.vm.CfgVCluster;
import com.hp.asi.core.api.config.si.vm.CfgVDataCenter;
import com.hp.asi.core.api.config.si.vm.CfgVDataStore;
import com.hp.asi.core.api.config.si.vm.CfgVGuest;
import com.hp.asi.core.api.config.si.vm.CfgVHost;
import com.hp.asi.core.api.config.si.vm.CfgVPhysicalDisk;
import com.hp.asi.core.api.config.si.vm.CfgVPresentation;
import com.hp.asi.core.api.config.si.vm.CfgVRawDisk;
import com.hp.asi.core.api.config.si.vm.CfgVVirtualDisk;
import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.HostFactory;
import com.hp.asi.core.api.host.enums.HostMultipathStatus;
import com.hp.asi.core.api.invocation.InvocationFactory;
import com.hp.asi.core.api.license.LicenseInfoObject;
import com.hp.asi.core.api.license.LicenseValidationFactory;
import com.hp.asi.core.api.populate.PopulateHelper;
import com.hp.asi.core.api.populate.PopulateInfo;
import com.hp.asi.core.api.query.Query;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.AlreadyModifiedException;
import com.hp.asi.core.api.repository.NotRemovableException;
import com.hp.asi.core.api.repository.PersistenceFailedException;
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
import com.hp.asi.core.api.sap.HostNotFoundException;
import com.hp.asi.core.api.sap.NoSAPInstanceException;
import com.hp.asi.core.api.sap.SAPException;
import com.hp.asi.core.api.sap.SAPFactory;
import com.hp.asi.core.api.sap.SAPInstance;
import com.hp.asi.core.api.vm.CannotDeleteVMException;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VHostBusAdapter;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VObject;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VCenterAttribute;
import com.hp.asi.core.api.vm.attributes.VClusterAttribute;
import com.hp.asi.core.api.vm.attributes.VDatacenterAttribute;
import com.hp.asi.core.api.vm.attributes.VDatastoreAttribute;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.api.vm.attributes.VHostAttribute;
import com.hp.asi.core.api.vm.attributes.VHostBusAdapterAttribute;
import com.hp.asi.core.api.vm.attributes.VPhysicalDiskAttribute;
import com.hp.asi.core.api.vm.attributes.VPresentationAttribute;
import com.hp.asi.core.api.vm.attributes.VRawDiskAttribute;
import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;
import com.hp.asi.core.api.vm.enums.VHostBusAdapterType;
import com.hp.asi.core.api.vm.enums.VPathState;
import com.hp.asi.core.api.vmmgmtdata.DSView;
import com.hp.asi.core.api.vmmgmtdata.HostView;
import com.hp.asi.core.api.vmmgmtdata.StoragePoolView;
import com.hp.asi.core.api.vmmgmtdata.VMToVolumeView;
import com.hp.asi.core.api.vmmgmtdata.VMView;
import com.hp.asi.core.api.workflow.Flow;
import com.hp.asi.core.impl.array.cache.CachedArrayFactoryImpl;
import com.hp.asi.core.impl.authenticate.multi.MultipleAuthentication;
import com.hp.asi.core.impl.invocation.InvocationFactoryImpl;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.ApplicationStoragePortal;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.common.FakeEntity;
import com.hp.asi.core.impl.query.common.UpdateEntity;
import com.hp.asi.core.impl.query.specific.QueryHelper;
import com.hp.asi.core.impl.vm.cache.CachedVFactoryImpl;
import com.hp.asi.core.impl.vmmgmtdata.ClusterViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.DSViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.HBAViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.HostViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.ManagementServerViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.PathViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.ReplicationViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageArrayViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageDiskViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StoragePoolViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMToVolumeViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VirtualDiskViewImpl;
import com.hp.asi.core.util.EnvironmentLoggingThread;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.RepositoryHelper;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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

            // verify if the new parameter values are valid; as in addConfiguration, only SAP Full System Copy ones
            if (rConfigType.getSuperType().getName().equals("SAP Full System Copy"))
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
/**
 * This class is a concrete implementation of the asi-core CfgFactory interface.
 * 
 */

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

/**
 * This class implements CfgFactory interface.
 */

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

		String owner = af.validateToken(sessionKey);
		if (owner == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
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
	 * Asks each host factory in turn for the physical host name of the host entity
	 * of that name and type and returns the first one found, or null if none is
	 * found or a lookup fails.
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
		try {
			RepositoryEntity host = rf.getEntityByTypeAndName(rf.getEntityTypeByName(entityType), entityName);
			String hostname = RepositoryHelper.getParameterValue(host, RepositoryHelper.HOST_HOSTNAME_PARAMETER);
			String username = RepositoryHelper.getParameterValue(host, RepositoryHelper.HOST_USERNAME_PARAMETER);
			String password = RepositoryHelper.getParameterValue(host, RepositoryHelper.HOST_PASSWORD_PARAMETER);
			for (HostFactory hf : factoryAccess.getHostFactories()) {
				retval = hf.getPhysicalHostname(hostname, username, password);
				if (retval != null) {
					break;
				}
			}
		} catch (HostCommunicationException e) {
			LoggingHelper.logException("Failed to retrieve physical host name.", e);
			return null;
		} catch (Exception e) {
			LoggingHelper.logException("Failed to retrieve physical host name.", e);
			return null;
		}
		return retval;
	}

/*
 * Serves configuration requests from remote callers. Each public method first checks the session
 * key through the shared authentication object. It then either queries the array API through
 * QueryHelper or reads and writes the repository through the shared repository factory, and the
 * private make* helpers turn repository objects into Cfg objects. Logged requests get an id from a
 * per-instance counter, which also becomes the current thread's name, and a readable parameter
 * description built by generateParameterDescription and valueToDisplayable. Failures from lower
 * layers are logged and rethrown as CfgException subclasses that carry internationalized messages.
 */
/**
 * Implements CfgFactory. The repository factory and the authentication object are static, so all
 * instances share them, and they must be set before any public method runs because every public
 * method calls af.validateToken before doing anything else. The request counter is per-instance
 * state, so two instances each hand out their own Request_1, Request_2 and so on.
 */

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
			DataType dataType = repositoryObject.getDataType();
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
			DataType dataType = repositoryObject.getDataType();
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
			DataType dataType = repositoryObject.getDataType();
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
			DataType dataType = repositoryObject.getDataType();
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
			DataType dataType = repositoryObject.getDataType();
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

/*
 * Answers configuration queries about licences, SAP instances and storage arrays by asking the
 * factories that the FactoryAccess singleton exposes and copying what they return into Cfg
 * transfer objects. Every public method first passes the caller's token to the shared static
 * Authentication `af` and throws NotAuthenticatedException when it yields null. Array lookups by
 * port WWN go through getArrayByPort, which both the single-disk query (getArrayDisk) and the
 * multi-presentation storage query rely on. Lower-level failures are logged and usually rethrown
 * as CfgException carrying an internationalized message followed by the original message, with no
 * cause attached.
 */
/**
 * Configuration Factory implementation.
 */

    @Override
    public int getConfiguredArrayCount(String token) throws NotAuthenticatedException {

        // A null result from validateToken is the only signal that the session is invalid; the
        // method then does no work.
        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        // The licence factory supplies the count directly, with no per-array work done here.
        int configuredArrayCount = lvf.getConfiguredArrayCount();

        return configuredArrayCount;
    }

    @Override
    public CfgLicenseInfo getTotalLicenseCount(String token) throws CfgLicenseValidationException,
            NotAuthenticatedException {
        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());

        } else {
            LicenseInfoObject info = null;
            try {
                // Only the message of the LicenseValidationException is carried into
                // CfgLicenseValidationException; its stack trace and cause are dropped.
                info = lvf.getValidLicenseCount();
            } catch (LicenseValidationException ex) {
                throw new CfgLicenseValidationException(ex.getMessage());
            }

            // Copies the licence type, expiry date, count and description field by field into the
            // transfer object returned to the caller.
            CfgLicenseInfo licenseInfo = new CfgLicenseInfo(info.getLicenceType(), info.getExpiryDate(),
                    info.getLicenseCount(), info.getDescription());
            return licenseInfo;
        }
    }

    /**
     * Asks each SAP factory in turn for the instance, and the first non-null instance number wins.
     * Any of the caught exceptions from any factory ends the whole search with null, even if a
     * later factory could have answered. For example, with factories A and B, a
     * HostNotFoundException from A returns null without B being asked.
     */
    @Override
    public String getSAPInstanceNumber(String token, String hostname, String sapInstance)
            throws NotAuthenticatedException {

        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        String sapInstanceNumber = null;
        FactoryAccess fa = FactoryAccess.getInstance();
        // Built once before the loop so every catch branch logs the same text, naming the SID and
        // host that were looked up.
        String msg = "Failed to retrieve Instance number of SAP Instance with SID=" + sapInstance + " and hostname="
                + hostname;
        for (SAPFactory sapFactory : fa.getSAPFactories()) {
            try {
                SAPInstance sapInstance1 = sapFactory.getSAPInstance(hostname, sapInstance);
                if (sapInstance1 != null) {
                    // An instance whose number is null leaves sapInstanceNumber null, so the loop
                    // goes on to the next factory.
                    sapInstanceNumber = sapInstance1.getInstanceNumber();
                }
            } catch (UnsupportedOperationException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            } catch (NoSAPInstanceException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            } catch (HostNotFoundException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            } catch (SAPException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            } catch (HostCommunicationException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            }

            // Stops at the first factory that produced a number, so the factory order decides
            // which answer is used.
            if (sapInstanceNumber != null) {
                break;
            }
        }

        return sapInstanceNumber;
    }

    /**
     * Collects arrays from every array factory and then converts each into a CfgStorageArray. A
     * failure in any one factory aborts the whole call, so the caller gets either the full list or
     * a CfgException, never a partial list.
     */
    @Override
    public List<CfgStorageArray> getConfiguredArrays(String token) throws NotAuthenticatedException, RemoteException,
            CfgException {

        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        FactoryAccess fa = FactoryAccess.getInstance();

        List<Array> storageArrays = new ArrayList<Array>();
        for (ArrayFactory arrayFactory : fa.getArrayFactories()) {
            List<? extends Array> arrays;
            try {
                arrays = arrayFactory.getArrays();
                storageArrays.addAll(arrays);
            } catch (ArrayCommunicationException ace) {
                String logMsg = "Error occured while retrieving array from the  array factory: "
                        + arrayFactory.getSupportedArrayTypes();
                LoggingHelper.logException(logMsg, ace);
                String errMsg = InternationalHelper
                        .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayFromFactoryError,
                                arrayFactory.getSupportedArrayTypes());
                throw new CfgException(errMsg + " " + ace.getMessage());
            } catch (Throwable ex) {
                // Catching Throwable also turns Errors from a factory into CfgException. This
                // message uses only the first supported array type, not the whole list.
                String logMsg = "Error occured while retrieving array from the  array factory: "
                        + arrayFactory.getSupportedArrayTypes();
                LoggingHelper.logThrowable(logMsg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayFromFactoryError,
                                arrayFactory.getSupportedArrayTypes().get(0));
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        List<CfgStorageArray> configuredArrays = new ArrayList<CfgStorageArray>();
        for (Array array : storageArrays) {
            CfgStorageArray configuredArray = makeCfgStorageArray(array);
            configuredArrays.add(configuredArray);
        }

        return configuredArrays;
    }

    /**
     * Builds the transfer object from the array's name, display name, type, port WWNs and
     * management server names. Active servers come before passive ones, and duplicates are kept.
     * Port WWNs are optional: if the array does not support them or cannot be reached, the failure
     * is logged and an empty WWN list is used instead of failing the conversion.
     */
    private CfgStorageArray makeCfgStorageArray(Array array) {
        List<String> mgmtServers = new ArrayList<String>();

        List<ArrayManagementServer> mgmtServerList = new ArrayList<ArrayManagementServer>();
        mgmtServerList.addAll(array.getActiveManagementServers());
        mgmtServerList.addAll(array.getPassiveManagementServers());

        for (ArrayManagementServer mgmtServer : mgmtServerList) {
            mgmtServers.add(mgmtServer.getServerName());
        }

        // Get all the array port wwns of the array.
        List<WWN> portWwns = null;
        List<String> wwns = new ArrayList<String>();
        // A single message is shared by both catch branches below.
        String logMsg = "Error occured whhile creating CfgStorageArray object.";
        try {
            portWwns = array.getArrayPortWWNs();
        } catch (UnsupportedOperationException ex) {
            LoggingHelper.logException(logMsg, ex);
        } catch (ArrayCommunicationException ex) {
            LoggingHelper.logException(logMsg, ex);

        }

        // portWwns is still null here when getArrayPortWWNs threw, and in that case the list stays
        // empty.
        if (portWwns != null) {
            for (WWN wwn : portWwns) {
                wwns.add(wwn.toString());
            }
        }

        CfgStorageArray aArray = new CfgStorageArray(array.getName(), array.getDisplayName(), wwns, array.getType(),
                mgmtServers);
        return aArray;
    }

    /**
     * Finds the disk seen by a host port through an array port at a given LUN. It parses both
     * WWNs, finds the owning array via getArrayByPort, asks the array for the presentation path,
     * then asks the path for its disk. A missing path throws CfgException, but a missing disk is
     * only logged, and the method then returns null. If no factory knows the port, `array` is
     * null, so getPath throws NullPointerException, which the RuntimeException handler below turns
     * into a CfgException.
     */
    private ArrayDisk getArrayDisk(String arrayPortWWN, long lunNumber, String hostPortWWN) throws CfgException {
        ArrayDiskPresentationPath path = null;
        WWN arrayPort = null;
        WWN hostPort = null;
        ArrayDisk arrayDisk = null;

        // Parsing happens before the outer try, so anything WWN.parse throws is not converted by
        // the handlers below.
        arrayPort = WWN.parse(arrayPortWWN);
        hostPort = WWN.parse(hostPortWWN);

        // get a handle to the array by looking up storage arrays.
        Array array = getArrayByPort(arrayPort);
        String msg = "Failed to retrieve ArrayDiskPresentationPath object";
        // This path-error message is reused as the CfgException text when retrieving the disk from
        // an existing path fails.
        String errmsg = InternationalHelper
                .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayPresentationPathObjError);
        try {
            try {
                path = array.getPath(arrayPort, hostPort, lunNumber);
            } catch (ArrayCommunicationException ex) {
                LoggingHelper.logException(msg, ex);
                throw new CfgException(errmsg + ":" + ex.getMessage());
            }
            if (path != null) {
                // Switches the log text so that a failure in getArrayDisk is logged as a disk
                // failure rather than a path failure.
                msg = "Failed to retrieve ArrayDisk object";

                try {
                    arrayDisk = path.getArrayDisk();
                } catch (ArrayCommunicationException ex) {
                    LoggingHelper.logException(msg, ex);
                    throw new CfgException(errmsg + ":" + ex.getMessage());
                }
                // A null disk is not an exception here. The caller receives null and has to handle
                // it; getArrayDiskAttributes does so by returning an empty map.
                if (arrayDisk == null) {
                    msg = "Failed to get array disk on host port: " + hostPortWWN + " on array with port "
                            + arrayPortWWN + " and lun number " + lunNumber;
                    LoggingHelper.log(Severity.ERROR, "Failed to retrieve ArrayDisk object", msg, null);
                }

            } else {
                msg = "Presentation path does not exist for host port: " + hostPortWWN + " on array with port "
                        + arrayPortWWN + " and lun number " + lunNumber;
                LoggingHelper.log(Severity.ERROR, "Failed to retrieve ArrayDiskPresentationPath object", msg, null);
                throw new CfgException(errmsg);
            }

        } catch (RuntimeException rex) {
            // Unchecked exceptions from the array, the path or the disk are logged and rethrown as
            // the checked CfgException, so callers only have to deal with the declared exceptions.
            String logMsg = "Runtime exception occured while retrieving array disk object.";
            LoggingHelper.logException(logMsg, rex);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskObjectRuntimeExceptionError);
            throw new CfgException(errMsg + " Error " + rex.getMessage());

        } catch (Error err) {
            // Errors are converted too, so nothing thrown by the array layer escapes this method
            // unwrapped.
            String logMsg = "Error occured while retrieving array disk object.";
            LoggingHelper.logError(logMsg, err);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskObjectError);
            throw new CfgException(errMsg + " Error: " + err.getMessage());

        }
        return arrayDisk;
    }

    /**
     * Looks up one disk and returns the requested attribute values, or all supported ones when
     * none are requested. It logs a "Starting" and a "Completing" line tagged with a generated
     * request ID and the authenticated user, and it renames the current thread to that request ID
     * and does not restore the old name. When no disk is found it returns an empty map, and only
     * the starting line is logged.
     */
    @Override
    public Map<ArrayDiskAttribute, List<String>> getArrayDiskAttributes(String token, String arrayPortWWN,
            long lunNumber, String hostPortWWN, List<ArrayDiskAttribute> requestedAttributes)
            throws NotAuthenticatedException, RemoteException, CfgException {

        String user = null;
        // The assignment inside the condition both validates the token and keeps the returned user
        // name for the log messages.
        if ((user = af.validateToken(token)) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        String s_requestID = generateRequestId();
        String s_parameterDesc = generateParameterDescription(
                new String[] { "ArrayPortWWN", "Lun Number", "HostPortWWN", "RequestedAttributes" }, arrayPortWWN,
                lunNumber, hostPortWWN, requestedAttributes);

        String s_msg1 = s_requestID + ": User \"" + user + "\" requested to query for array disk attributes";
        String s_msg = "Starting " + s_msg1;

        // Parameters are logged before any array work, so a failed request still leaves a record
        // of what was asked.
        LoggingHelper.log(Severity.INFORMATION, s_msg, s_parameterDesc, null);

        // Name the current thread after the request ID.
        Thread.currentThread().setName(s_requestID);

        ArrayDisk disk = null;

        Map<ArrayDiskAttribute, List<String>> attributeValues = new HashMap<ArrayDiskAttribute, List<String>>();

        disk = getArrayDisk(arrayPortWWN, lunNumber, hostPortWWN);
        if (disk == null) {

            // Collections.emptyMap is immutable, unlike the HashMap returned on success, so
            // callers must not modify the result. The "Completing" log line is skipped on this
            // path.
            return Collections.emptyMap();
        }

        // A null or empty request is treated as "all attributes"; the parameter itself is
        // replaced, so the query below always gets a concrete list.
        if (requestedAttributes == null || requestedAttributes.isEmpty()) {
            requestedAttributes = disk.getSupportedAttributes();
        }
        try {
            // queryAttributes returns a raw Map, and copying it into the typed HashMap is
            // unchecked; it relies on the disk returning ArrayDiskAttribute keys with List<String>
            // values.
            Map out = disk.queryAttributes(requestedAttributes);
            attributeValues.putAll(out);
        } catch (ArrayCommunicationException ex) {
            String logMsg = "Failed to retrieve attributes of array disk on array port " + arrayPortWWN
                    + " on host port " + hostPortWWN + " with lun number " + lunNumber;
            LoggingHelper.logException(logMsg, ex);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskAttributeFailedError,
                            arrayPortWWN, hostPortWWN, lunNumber);
            throw new CfgException(errMsg + " " + ex.getMessage());
        } catch (RuntimeException rex) {
            String logMsg = "Runtime exception occured while retrieving array disk attributes.";
            LoggingHelper.logException(logMsg, rex);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskAttributeRuntimeError);
            throw new CfgException(errMsg + " Error returned: " + rex.getMessage());
        } catch (Error err) {
            String logMsg = "Error occured while retrieving array disk attributes.";
            LoggingHelper.logError(logMsg, err);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskAttributeError);
            throw new CfgException(errMsg + " Error returned: " + err.getMessage());
        }

        s_msg = "Completing " + s_msg1;
        // The result map itself is logged on completion, so the log shows exactly what was
        // returned.
        String s_parameterDesc1 = generateParameterDescription(new String[] { "Result" }, attributeValues);
        LoggingHelper.log(Severity.INFORMATION, s_msg, s_parameterDesc1, null);

        // return the result back to the caller.
        return attributeValues;
    }

    /**
     * Builds a storage snapshot in three phases. First, each presentation that has both WWNs is
     * resolved to its array and its distinct presentation paths. Second, each array's attributes
     * are queried along with its paths, distinct disks, replicas, controllers and, when it is
     * managed, its management servers. Third, the collected replicas, servers and controllers are
     * queried for their attributes. Any ArrayCommunicationException aborts the whole call with
     * CfgException.
     */
    @Override
    public CfgStorageInfo getStorageAttributes(String token, List<CfgVPresentation> appPresentations)
            throws CfgException, NotAuthenticatedException {

        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());

        }
        ArrayDiskPresentationPath path = null;
        WWN arrayPortWWN = null;
        WWN hostPortWWN = null;
        long lun = 0;
        CfgVPresentation ap = null;

        // Caches array lookups per port WWN so that several presentations through one array port
        // cost one factory lookup.
        Map<WWN, Array> arrayPortWWNArrayMap = new HashMap<WWN, Array>();

        // Groups distinct presentation paths per array. It relies on Array equals and hashCode to
        // treat the same array as one key.
        Map<Array, List<ArrayDiskPresentationPath>> arrayAndPaths = new HashMap<Array, List<ArrayDiskPresentationPath>>();

        // Sets keep one entry per management server, controller and disk even when several arrays
        // or paths share them, so each is queried only once.
        Set<ArrayManagementServer> s_arrayMgmtServers = new HashSet<ArrayManagementServer>();
        Set<ArrayController> s_arrayControllers = new HashSet<ArrayController>();
        Set<ArrayDisk> s_arrayDisks = new HashSet<ArrayDisk>();

        List<ArrayDiskReplica> arrayDiskReplicas = new ArrayList<ArrayDiskReplica>();
        // Raw lists filled with whatever the various queryAttributes calls return. They are handed
        // to CfgStorageInfo unchanged.
        List arrays = new ArrayList();
        List paths = new ArrayList();

        List arrayDisks = new ArrayList();
        List replicaDisks = new ArrayList();
        List arrayControllers = new ArrayList();

        List arrayMgmtServers = new ArrayList();

        for (CfgVPresentation appPresentation : appPresentations) {

            // Presentations missing either WWN are skipped silently rather than reported.
            if (appPresentation.getHostPortWWN() == null || appPresentation.getArrayPortWWN() == null) {
                continue;
            }
            ap = appPresentation;
            hostPortWWN = WWN.parse(ap.getHostPortWWN());
            arrayPortWWN = WWN.parse(ap.getArrayPortWWN());
            lun = ap.getLUNNumber();
            // A null lookup result is also stored, but get returns null for it anyway, so an
            // unknown port is looked up again on every presentation that uses it.
            Array array = arrayPortWWNArrayMap.get(arrayPortWWN);
            if (array == null) {
                array = getArrayByPort(arrayPortWWN);
                arrayPortWWNArrayMap.put(arrayPortWWN, array);
            }
            // Presentations whose array no factory recognises are skipped, and the array simply
            // does not appear in the result.
            if (array == null) {
                continue;
            }
            try {
                path = array.getPath(arrayPortWWN, hostPortWWN, lun);
                List<ArrayDiskPresentationPath> presentationPaths = arrayAndPaths.get(array);
                if (presentationPaths == null) {
                    presentationPaths = new ArrayList<ArrayDiskPresentationPath>();
                    presentationPaths.add(path);

                } else if (!presentationPaths.contains(path)) {
                    presentationPaths.add(path);

                }
                // Re-putting an existing list changes nothing; the put only matters when the list
                // was just created.
                arrayAndPaths.put(array, presentationPaths);
            } catch (ArrayCommunicationException ex) {
                String msg = "Could not retrieve array ArrayDiskPresentationPath for  arrayPortWWN: " + arrayPortWWN
                        + " host port ";
                LoggingHelper.logException(msg, ex);
                String errmsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayPresentationPathError,
                                arrayPortWWN);
                throw new CfgException(errmsg + " " + ex.getMessage());
            }
        }

        // HashMap iteration order is unspecified, so the order of arrays and paths in the result
        // need not follow the order of the input presentations.
        Iterator<Entry<Array, List<ArrayDiskPresentationPath>>> it = arrayAndPaths.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Array, List<ArrayDiskPresentationPath>> arrayFromMap = it.next();
            Array array = arrayFromMap.getKey();
            List<ArrayDiskPresentationPath> arrayPath = arrayFromMap.getValue();
            try {
                arrays.add(array.queryAttributes(array.getSupportedAttributes()));
                // Management servers are collected only for arrays that report being managed by
                // one; active and passive servers go into the same set.
                if (array.isManagedByManagementServer()) {
                    s_arrayMgmtServers.addAll(array.getActiveManagementServers());
                    s_arrayMgmtServers.addAll(array.getPassiveManagementServers());
                }
                s_arrayControllers.addAll(array.getArrayControllers());

                for (ArrayDiskPresentationPath p : arrayPath) {
                    paths.add(p.queryAttributes(p.getSupportedAttributes()));
                    // Paths without a disk still contribute their own attributes, but add no disk
                    // or replica.
                    ArrayDisk arrayDisk = p.getArrayDisk();
                    if (arrayDisk != null) {
                        // A disk reached through several paths is queried, and its replicas
                        // collected, only the first time it is seen.
                        if (!s_arrayDisks.contains(arrayDisk)) {
                            arrayDisks.add(arrayDisk.queryAttributes(arrayDisk.getSupportedAttributes()));
                            s_arrayDisks.add(arrayDisk);
                            try {

                                // Replicas go into a List, not a Set, so the same replica returned
                                // by two different disks would be queried twice.
                                arrayDiskReplicas.addAll(arrayDisk.getReplications());
                            } catch (UnsupportedOperationException oex) {
                                // Eat the exception as the array disk
                                // may not support replication.
                            }
                        }
                    }
                }

            } catch (ArrayCommunicationException ex) {
                String msg = "Error occured while retrieving array and array disk path attributes";
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayArrayPathAttributeError);
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        // Replica attributes are queried only after every array has been processed; one failure
        // discards all the work done so far.
        for (ArrayDiskReplica adr : arrayDiskReplicas) {
            try {
                replicaDisks.add(adr.queryAttributes(adr.getSupportedAttributes()));
            } catch (ArrayCommunicationException ex) {
                String msg = "Error occured while retrieving replica attributes";
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetReplicaAttributeError);
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        // Each distinct management server is queried once, in HashSet order, and a failure names
        // the server in both messages.
        for (ArrayManagementServer mgmtServer : s_arrayMgmtServers) {
            try {
                arrayMgmtServers.add(mgmtServer.queryAttributes(mgmtServer.getSupportedAttributes()));
            } catch (ArrayCommunicationException ex) {
                String msg = "Error occured while retrieving attributes of array management server "
                        + mgmtServer.getServerName();
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayMgmtServerIDAttributeError,
                                mgmtServer.getServerName());
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        // Controllers are queried in the same way, and a failure names the controller ID.
        for (ArrayController ca : s_arrayControllers) {
            try {
                arrayControllers.add(ca.queryAttributes(ca.getSupportedAttributes()));
            } catch (ArrayCommunicationException ex) {
                String msg = "Error occured while retrieving attributes of array controller " + ca.getID();
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayControllerIDAttributeError, ca
                                        .getID());
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        // The six lists are passed in the order arrays, paths, disks, replicas, controllers,
        // management servers.
        CfgStorageInfo storageInfo = new CfgStorageInfo(arrays, paths, arrayDisks, replicaDisks, arrayControllers,
                arrayMgmtServers);
        return storageInfo;
    }
    
    /**
     * Returns the first non-null array any factory reports for the identifier. An
     * ArrayCommunicationException aborts with CfgException, while any other exception is logged
     * and the next factory is tried. When no factory knows the identifier, a warning is logged and
     * null is returned.
     */
    private Array getArrayByIdentifier(String arrayIdentifier) throws CfgException {
        String msg = "Could not retrieve array with the specified identifier: " + arrayIdentifier;

        FactoryAccess fa = FactoryAccess.getInstance();
        Array array = null;
        for (ArrayFactory arrayFactory : fa.getArrayFactories()) {
            try {
                array = arrayFactory.getArray(arrayIdentifier);
                if (array != null) {
                    break;
                }
            } catch (ArrayCommunicationException ex) {
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayWithIdentifierError, arrayIdentifier);
                throw new CfgException(errMsg + " " + ex.getMessage());
            } catch (Exception aex) {
                LoggingHelper.logException(msg, aex);

            }
        }

        if (array == null) {
            LoggingHelper.log(Severity.WARNING, msg, null, null);
        }
        return array;
    }

    /**
     * Finds the array that owns a port WWN. For a Fibre Channel WWN only factories supporting one
     * of the listed HP FC-capable types are asked; for any other protocol only factories
     * supporting LeftHand, MSA or P2000 are asked. The first non-null answer wins, and null is
     * returned when none matches. The two branches handle errors differently: the FC branch skips
     * a factory on ArrayCommunicationException, but the other branch aborts on it and instead
     * skips factories that throw any other exception.
     */
    private Array getArrayByPort(WWN arrayPortWWN) throws CfgException {
        FactoryAccess fa = FactoryAccess.getInstance();
        Array array = null;
        for (ArrayFactory arrayFactory : fa.getArrayFactories()) {
            List<ArrayType> supportedArrayTypes = arrayFactory.getSupportedArrayTypes();
            // The protocol does not change between iterations, so every factory is filtered by the
            // same branch.
            if (ArrayProtocol.FC.equals(arrayPortWWN.getProtocol())) {
                if (supportedArrayTypes.contains(ArrayType.HP_EVA) || supportedArrayTypes.contains(ArrayType.HP_XP)
                        || supportedArrayTypes.contains(ArrayType.HP_MSA)
                        || supportedArrayTypes.contains(ArrayType.HP_P2000)
                        || supportedArrayTypes.contains(ArrayType.HP_P9000)
                        || supportedArrayTypes.contains(ArrayType.HP_P10000)) {
                    try {
                        array = arrayFactory.getArray(arrayPortWWN);
                        if (array != null) {
                            break;
                        }
                    } catch (ArrayCommunicationException ex) {
                        String msg = "Could not retrieve array with the specified arrayPortWWN: " + arrayPortWWN
                                + "from array factory "
                                + arrayFactory.getSupportedArrayTypes().get(0).toString();
                        LoggingHelper.logException(msg, ex);
                        // A factory that cannot be reached is logged and passed over, so another
                        // factory may still find the array.
                        continue;
                    } catch (RuntimeException rex) {
                        String msg = "Runtime exception occured while retrieving  array object with arrayPortWWN: "
                                + arrayPortWWN;
                        LoggingHelper.logException(msg, rex);
                        String errMsg = InternationalHelper
                                .getInternationalString(
                                        InternationalStringConstants.CfgFactoryImpl_GetArrayObjectRuntimeError,
                                        arrayPortWWN);
                        throw new CfgException(errMsg + ". " + rex.getMessage());
                    } catch (LicenseValidationException lex) {
                        String msg = "License Validation exception occured while retrieving array object with arrayPortWWN: "
                                + arrayPortWWN;
                        LoggingHelper.logException(msg, lex);
                        String errMsg = InternationalHelper
                                .getInternationalString(
                                        InternationalStringConstants.CfgFactoryImpl_LicenseValidationExceptionError,
                                        arrayPortWWN);
                        throw new CfgException(errMsg + ". " + lex.getMessage());
                    }
                }
            } else if (supportedArrayTypes.contains(ArrayType.HP_LEFTHAND)
                    || supportedArrayTypes.contains(ArrayType.HP_MSA)
                    || supportedArrayTypes.contains(ArrayType.HP_P2000)) {
                try {
                    array = arrayFactory.getArray(arrayPortWWN);
                    if (array != null) {

                        break;
                    }
                } catch (ArrayCommunicationException ex) {
                    String msg = "Could not retrieve array with the specified arrayPortWWN: " + arrayPortWWN;
                    LoggingHelper.logException(msg, ex);
                    String errMsg = InternationalHelper.getInternationalString(
                            InternationalStringConstants.CfgFactoryImpl_GetArrayError, arrayPortWWN);
                    throw new CfgException(errMsg + " " + ex.getMessage());
                } catch (Exception aex) {
                    String msg = "Could not retrieve array with the specified arrayPortWWN: " + arrayPortWWN;
                    LoggingHelper.logException(msg, aex);
                }
            }
        }

        if (array == null) {
            // A missing array is logged only at trace level, and the detail text is built only
            // when tracing is on. Callers decide whether null is an error.
            if (LoggingHelper.isTraceEnabled()) {
                String msg = "Failed to retrieve array object";
                String details = "Failed to get array with arrayPortWWN: " + arrayPortWWN;
                LoggingHelper.log(Severity.TRACE, msg, details, null);
            }
        }

        return array;
    }

/*
 * Answers remote queries for the attributes of storage arrays, their controllers, management
 * servers, disk presentation paths and disk replicas, and turns virtual-center and datacenter
 * objects into config objects that hold only names. Most public queries follow one path: validate
 * the session key through the shared static af, create a request id that tags the log lines and
 * renames the current thread, find the Array by port WWN (or by identifier), and query the
 * requested attributes. When no attributes are requested, each object's full supported set is
 * queried instead. Communication, runtime and sometimes Error failures are logged and rethrown as
 * CfgException with a localized message. The private helpers at the end build CfgVCenter and
 * CfgVDataCenter values from name lists.
 */

	/**
	 * Returns attribute values keyed by attribute for one array, found by port WWN or, when no
	 * port is given, by identifier. The result is empty when no array matches.
	 */
	public Map<ArrayAttribute, List<String>> getArrayAttributes(String sessionKey, String arrayPort, String arrayIdentifier, List<ArrayAttribute> requestedAttributes)
			throws NotAuthenticatedException, RemoteException, CfgException {

		// A null user id means the key was rejected, so the call fails before any logging or
		// lookup happens.
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "arrayIdentifier", "RequestedAttributes" }, arrayPort, arrayIdentifier, requestedAttributes);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		// Renaming the thread lets later log lines on this thread carry the request id; nothing
		// here restores the old name afterwards.
		Thread.currentThread().setName(requestUId);

		Map<ArrayAttribute, List<String>> arrayAttributes = new HashMap<ArrayAttribute, List<String>>();
		Array array = null;
		String failureMsg = "Could not retrieve attributes of array with the specified arrayPortWWN: " + arrayPort;
		// A port always wins over the identifier; only a null or empty port falls back to
		// identifier lookup, e.g. arrayPort "" with arrayIdentifier "A1" calls
		// getArrayByIdentifier("A1").
		if (arrayPort != null && !arrayPort.isEmpty()) {
			WWN arrayPortWWN = WWN.parse(arrayPort);
			array = getArrayByPort(arrayPortWWN);
		} else {
			array = getArrayByIdentifier(arrayIdentifier);
		}
		// Collections.emptyMap is immutable, unlike the HashMap returned on success, so callers
		// must not modify a result they did not check. This early return also skips the completion
		// log.
		if (array == null) {
			return Collections.emptyMap();
		}
		// A null or empty request means every attribute the array supports; the parameter is
		// reassigned, so the end log shows the expanded list only through the result.
		if (requestedAttributes == null || requestedAttributes.isEmpty()) {
			requestedAttributes = array.getSupportedAttributes();
		}
		try {
			// Copying into the local HashMap gives the caller a map that does not depend on the
			// one the array returned.
			arrayAttributes.putAll(array.queryAttributes(requestedAttributes));
		} catch (UnsupportedOperationException ex) {
			LoggingHelper.logException(failureMsg, ex);
			throw new CfgException(failureMsg + " " + ex.getMessage());
		} catch (ArrayCommunicationException ex) {
			LoggingHelper.logException(failureMsg, ex);
			throw new CfgException(failureMsg + " " + ex.getMessage());
		} catch (RuntimeException runex) {
			String message = "Runtime exception occured while retrieving attributes of array with arrayPortWWN: " + arrayPort; //$NON-NLS-1$
			LoggingHelper.logException(message, runex);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayControllerError, arrayPort);
			throw new CfgException(runtimeErrorString + " " + runex.getMessage());//$NON-NLS-1$
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, arrayAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);
		return arrayAttributes;
	}

	/**
	 * Returns the attributes of the controller that owns the given array port, using the same WWN
	 * both to find the array and to pick the controller.
	 */
	public Map<ArrayControllerAttribute, List<String>> getArrayControllerAttributes(String sessionKey, String arrayPort, List<ArrayControllerAttribute> requestedAttributes)
			throws NotAuthenticatedException, RemoteException, CfgException {

		String userId = af.validateToken(sessionKey);

		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "RequestedAttributes" }, arrayPort, requestedAttributes);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array controller attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		Thread.currentThread().setName(requestUId);

		Map<ArrayControllerAttribute, List<String>> controllerAttributes = new HashMap<ArrayControllerAttribute, List<String>>();
		// No null or empty check comes before this call, unlike getArrayAttributes, and it runs
		// outside the try, so a parse failure is not turned into a CfgException.
		WWN arrayPortWWN = WWN.parse(arrayPort);
		Array array = getArrayByPort(arrayPortWWN);
		ArrayController controller = null;
		
		// No matching array returns the mutable, empty local HashMap rather than an immutable
		// empty map.
		if (array == null) {
			return controllerAttributes;
		}

		try {
			// If no controller is found and null comes back, the dereference on the next lines
			// raises NullPointerException, which the RuntimeException catch below turns into a
			// CfgException.
			controller = array.getArrayController(arrayPortWWN);
			if (requestedAttributes == null || requestedAttributes.isEmpty()) {
				requestedAttributes = controller.getSupportedAttributes();
			}
			controllerAttributes.putAll(controller.queryAttributes(requestedAttributes));
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException("Could not retrieve array controller with the specified arrayPortWWN: " + arrayPort, e);
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayControllerError, arrayPort);
			throw new CfgException(internationalString + " " + e.getMessage()); //$NON-NLS-1$
		} catch (RuntimeException runex) {
			String message = "Runtime exception occured while retrieving attributes of array controller with portWWN: " + arrayPort; //$NON-NLS-1$
			LoggingHelper.logException(message, runex);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayControllerRuntimeError, arrayPort);
			throw new CfgException(runtimeErrorString + " " + runex.getMessage());//$NON-NLS-1$
		} catch (Error err) {
			String message = "Error occured while retrieving attributes of array controller with portWWN: " + arrayPort; //$NON-NLS-1$
			LoggingHelper.logError(message, err);
			
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayControllerAttributeError, arrayPort);

			throw new CfgException(runtimeErrorString + " " + err.getMessage());//$NON-NLS-1$
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, controllerAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);
		return controllerAttributes;

	}

	/**
	 * Returns the attributes of the named management server of the array that owns the given port.
	 */
	public Map<ArrayManagementServerAttribute, List<String>> getArrayManagementServerAttributes(String sessionKey, String arrayPort, String mgmtServerName,
			List<ArrayManagementServerAttribute> requestedAttributes) throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "MgmtServerName", "RequestedAttributes" }, arrayPort, mgmtServerName, requestedAttributes);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array mgmt server attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		Thread.currentThread().setName(requestUId);

		Map<ArrayManagementServerAttribute, List<String>> mgmtServerAttributes = new HashMap<ArrayManagementServerAttribute, List<String>>();
		WWN arrayPortWWN = null;

		arrayPortWWN = WWN.parse(arrayPort);

		Array array = getArrayByPort(arrayPortWWN);
		if (array == null) {
			return Collections.emptyMap();
		}
		// The server lookup and the supported-attribute fallback sit outside the try below, so
		// failures or a null server here propagate as they are instead of as CfgException.
		ArrayManagementServer server = array.getManagementServer(mgmtServerName);
		if (requestedAttributes == null || requestedAttributes.isEmpty()) {
			requestedAttributes = server.getSupportedAttributes();
		}
		try {
			// Only the attribute query itself is covered by the translation of communication,
			// runtime and Error failures into CfgException.
			mgmtServerAttributes.putAll(server.queryAttributes(requestedAttributes));
		} catch (ArrayCommunicationException ex) {
			LoggingHelper.logException("Could not retrieve attributes of the management server " + mgmtServerName + " that is managing the array with the array port " + arrayPort, ex);
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ArrayMgmtServerAttributeRetrieveError, mgmtServerName, arrayPort);
			throw new CfgException(internationalString + " " + ex.getMessage());//$NON-NLS-1$
		}
		catch (RuntimeException runex) {
			String errorMessage = "Runtime exception occured while retrieving attributes of array mgmt server with hostname: " + mgmtServerName;
			LoggingHelper.logException(errorMessage, runex);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayMgmtServerAttributeRuntimeError, mgmtServerName);
			throw new CfgException(runtimeErrorString + " " + runex.getMessage());//$NON-NLS-1$

		}
		catch (Error err) {
			String errorMessage = "Error occured while retrieving attributes of array mgmt server with hostname: " + mgmtServerName;
			LoggingHelper.logError(errorMessage, err);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayMgmtServerAttributeError, mgmtServerName);

			throw new CfgException(runtimeErrorString + " " + err.getMessage());//$NON-NLS-1$
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, mgmtServerAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);

		return mgmtServerAttributes;
	}

	/**
	 * Collects one attribute map, holding all supported attributes, for each presentation path of
	 * the given disk that reaches any of the given host ports.
	 */
	public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getArrayDiskPaths(String sessionKey, String arrayPort, String diskIdentifier, List<String> hostPorts)
			throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "DiskIdentifier", "HostPorts" }, arrayPort, diskIdentifier, hostPorts);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array mgmt server attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		Thread.currentThread().setName(requestUId);

		// Everything after this point runs inside one try, so runtime failures from WWN.parse, a
		// null hostPorts list or a null disk on a path become CfgException through the outer
		// catch.
		List<Map<ArrayDiskPresentationPathAttribute, List<String>>> pathAttributes = new ArrayList<Map<ArrayDiskPresentationPathAttribute, List<String>>>();
		try {
			Array array = getArrayByPort(WWN.parse(arrayPort));
			if (array == null) {
				return pathAttributes;
			}
			List<WWN> adWWNs = new ArrayList<WWN>();
			// Every host port string is parsed before the array is asked for paths, so one
			// malformed entry aborts the whole call.
			for (String hppWWN : hostPorts) {
				adWWNs.add(WWN.parse(hppWWN));
			}

			List<ArrayDiskPresentationPath> paths = new ArrayList<ArrayDiskPresentationPath>();
			try {
				// The array returns paths for all of its disks on these host ports, so the loop
				// below keeps only the requested disk.
				paths.addAll(array.getHostPaths(adWWNs));
			} catch (ArrayCommunicationException e) {

				String errorMessage = "Failed to get presentation paths for disk identifier: " + diskIdentifier + " on array with port " + arrayPort;
				LoggingHelper.logException(errorMessage, e);

				String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetPresentationError, diskIdentifier, arrayPort);
				throw new CfgException(internationalString + " " + e.getMessage());
			}
			for (ArrayDiskPresentationPath p : paths) {
				try {
					// The comparison is exact and case-sensitive, and a null diskIdentifier
					// matches nothing. For example, three paths where two belong to disk "D1" give
					// a list of two maps, in the order the array returned them.
					if (p.getArrayDisk().getDiskIdentifier().equals(diskIdentifier)) {
						Map<ArrayDiskPresentationPathAttribute, List<String>> attrMap = p.queryAttributes(p.getSupportedAttributes());
						pathAttributes.add(attrMap);
					} else {
						continue;
					}
				} catch (ArrayCommunicationException e) {

					// One failing path aborts the whole call; maps already gathered for earlier
					// paths are discarded along with the exception.
					String errorMessage = "Failed to get attrributes for path on array port: " + p.getArrayPortWWN().toString() + " and on host port "
							+ p.getHostPortWWN().toString();
					LoggingHelper.logException(errorMessage, e);
					String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetPathsAttributeError, p.getArrayPortWWN().toString(), p.getHostPortWWN()
							.toString());

					throw new CfgException(internationalString + " " + e.getMessage());
				}
			}

		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (RuntimeException runex) {

			String errorMessage = "Runtime exception occured while retrieving array disk paths for the disk with identifier: " + diskIdentifier;
			LoggingHelper.logException(errorMessage, runex);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskPathsRuntimeError, diskIdentifier);
			throw new CfgException(runtimeErrorString + " " + runex.getMessage());//$NON-NLS-1$
		}

		catch (Error err) {

			String errorMessage = "Error occured while retrieving array disk paths for the disk with identifier: " + diskIdentifier;
			LoggingHelper.logError(errorMessage, err);

			throw new CfgException(errorMessage + " " + err.getMessage());//$NON-NLS-1$
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, pathAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);

		return pathAttributes;

	}

	/**
	 * Returns attribute maps for every presentation path of one disk, with no host-port filtering.
	 * Unlike the other queries, it writes no start or completion log and does not rename the
	 * thread.
	 */
	public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getAllArrayDiskPaths(String sessionKey, String arrayPort, String diskIdentifier) throws NotAuthenticatedException,
			RemoteException, CfgException {

		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		List<Map<ArrayDiskPresentationPathAttribute, List<String>>> pathAttributes = new ArrayList<Map<ArrayDiskPresentationPathAttribute, List<String>>>();
		ArrayDisk adDisk = null;
		List<ArrayDiskPresentationPath> paths = new ArrayList<ArrayDiskPresentationPath>();
		try {

			// The array is not checked for null; a missing array or a missing disk shows up as
			// NullPointerException, which the outer RuntimeException catch turns into
			// CfgException.
			Array array = getArrayByPort(WWN.parse(arrayPort));
			try {
				adDisk = array.getArrayDisk(diskIdentifier);
			} catch (ArrayCommunicationException e) {

				String errorMessage = "Failed to get array disk with identifier " + diskIdentifier + " on array " + array.getDisplayName();
				LoggingHelper.logException(errorMessage, e);
				String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskError, diskIdentifier, array.getDisplayName());

				throw new CfgException(internationalString + " " + e.getMessage());
			}

			try {
				// The disk's own paths are used, so every host port that sees this disk is
				// included.
				paths.addAll(adDisk.getPresentationPaths());
			} catch (ArrayCommunicationException e) {

				String errorMessage = "Failed to get presentation paths for disk identifier: " + diskIdentifier + " on array with port " + arrayPort;
				LoggingHelper.logException(errorMessage, e);

				throw new CfgException(errorMessage + " " + e.getMessage());
			}

			for (ArrayDiskPresentationPath p : paths) {

				try {
					// Each path is queried for all of its supported attributes; the list holds one
					// map per path, in the order getPresentationPaths returned them.
					pathAttributes.add(p.queryAttributes(p.getSupportedAttributes()));
				} catch (ArrayCommunicationException e) {

					String errorMessage = "Failed to get attrributes for path on array port: " + p.getArrayPortWWN().toString() + " and on host port " + p.getHostPortWWN().toString();
					LoggingHelper.logException(errorMessage, e);
					String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetPathAttribError, p.getArrayPortWWN().toString(), p
							.getHostPortWWN().toString());

					throw new CfgException(internationalString + " " + e.getMessage());
				}
			}
		} catch (RuntimeException runex) {

			String errorMessage = "Runtime exception occured while retrieving array disk paths for the disk with identifier: " + diskIdentifier;
			LoggingHelper.logException(errorMessage, runex);

			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ArrayDiskPathsRetrievalRuntimeError, diskIdentifier);
			throw new CfgException(internationalString + " " + runex.getMessage());//$NON-NLS-1$
		}

		catch (Error err) {

			String errorMessage = "Error occured while retrieving array disk paths for the disk with identifier: " + diskIdentifier;
			LoggingHelper.logError(errorMessage, err);

			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ArrayDiskPathsRetrievalError, diskIdentifier);
			throw new CfgException(internationalString + " " + err.getMessage());//$NON-NLS-1$
		}

		return pathAttributes;

	}

	/**
	 * Returns attributes of the single presentation path fixed by array port, host port and LUN
	 * number.
	 */
	public Map<ArrayDiskPresentationPathAttribute, List<String>> getArrayDiskPathAttributes(String sessionKey, String arrayPort, int lunNumber, String hostPort,
			List<ArrayDiskPresentationPathAttribute> requestedAttributes) throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "Lun Number", "HostPortWWN", "RequestedAttributes" }, arrayPort, lunNumber, hostPort, requestedAttributes);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array disk attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		Thread.currentThread().setName(requestUId);

		Map<ArrayDiskPresentationPathAttribute, List<String>> pathAttributes = new HashMap<ArrayDiskPresentationPathAttribute, List<String>>();

		ArrayDiskPresentationPath path = null;
		WWN arrayPortWWN = WWN.parse(arrayPort);
		// Both WWNs are parsed before any lookup and outside any try, so a malformed host port
		// fails the call even when the array does not exist.
		WWN hostPortWWN = WWN.parse(hostPort);

		Array array = getArrayByPort(arrayPortWWN);
		if (array == null) {
			return Collections.emptyMap();
		}

		try {
			path = array.getPath(arrayPortWWN, hostPortWWN, lunNumber);
		} catch (ArrayCommunicationException e1) {

			String errorMessage = "Failed to get presentation path on host port: " + hostPort + " on array with port " + arrayPort;
			LoggingHelper.logException(errorMessage, e1);
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PresentationPathRetrievalError, hostPort, arrayPort);

			throw new CfgException(internationalString + " " + e1.getMessage());
		}

		// A path that cannot be found is an error here, not an empty result: it is logged at ERROR
		// severity and rethrown with a localized message that carries no cause text.
		if (path == null) {
			String errorMessage = "Failed to retrieve array presentation path";
			String additionalInfo = "Failed to get presentation path on host port: " + hostPort + " on array with port " + arrayPort;
			LoggingHelper.log(Severity.ERROR, errorMessage, additionalInfo, null);
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetPresentationPathError);

			throw new CfgException(internationalString);
		}

		if (requestedAttributes == null || requestedAttributes.isEmpty()) {
			requestedAttributes = path.getSupportedAttributes();
		}
		try {
			pathAttributes.putAll(path.queryAttributes(requestedAttributes));
		} catch (ArrayCommunicationException e) {

			String errorMessage = "Failed to get attributes of presentation path  on host port: " + hostPort + " on array with port " + arrayPort;
			LoggingHelper.logException(errorMessage, e);
			// The same localized constant serves both the failed path lookup and the failed
			// attribute query, so the two cases look alike to the caller.
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PresentationPathRetrievalError, hostPort, arrayPort);

			throw new CfgException(internationalString + " " + e.getMessage());
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, pathAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);

		return pathAttributes;
	}

	/**
	 * Returns one attribute map per replica of the given disk. It writes no request logging and
	 * does not rename the thread.
	 */
	public List<Map<ArrayDiskReplicaAttribute, List<String>>> getArrayDiskReplicationAttributes(String sessionKey, String arrayPort, String diskIdentifier,
			List<ArrayDiskReplicaAttribute> requestedAttributes) throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		List<Map<ArrayDiskReplicaAttribute, List<String>>> diskReplicationAttributes = new ArrayList<Map<ArrayDiskReplicaAttribute, List<String>>>();

		// The array lookup and WWN parsing are outside any try, so their failures propagate
		// unwrapped; no matching array yields an empty list.
		Array array = getArrayByPort(WWN.parse(arrayPort));
		if (array == null) {
			return diskReplicationAttributes;
		}

		ArrayDisk disk = null;
		List<ArrayDiskReplica> replicas = new ArrayList<ArrayDiskReplica>();
		try {
			// A null disk is not checked for, so a NullPointerException would come from
			// getReplications below and escape, since that try does not catch RuntimeException.
			disk = array.getArrayDisk(diskIdentifier);
		} catch (ArrayCommunicationException e) {

			String errorMessage = "Error occured while retrieving array disk object with disk identifier " + diskIdentifier + "on array " + array.getName();
			LoggingHelper.logException(errorMessage, e);

			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DiskRetrievalError, diskIdentifier, array.getName());
			throw new CfgException(internationalString + " " + e.getMessage());
		}

		try {
			replicas.addAll(disk.getReplications());
			for (ArrayDiskReplica replica : replicas) {

				// The fallback fills requestedAttributes from the first replica and keeps that
				// list for every later one. For example, with no request and replicas R1 and R2,
				// R2 is queried with R1's supported attributes.
				if (requestedAttributes == null || requestedAttributes.isEmpty()) {
					requestedAttributes = replica.getSupportedAttributes();
				}
				Map<ArrayDiskReplicaAttribute, List<String>> attr = replica.queryAttributes(requestedAttributes);
				diskReplicationAttributes.add(attr);
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (ArrayCommunicationException e) {

			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DiskReplicaAttributeRetrievalError, diskIdentifier);

			throw new CfgException(internationalString + " " + e.getMessage());
		}

		return diskReplicationAttributes;
	}

	/**
	 * Maps each object to its name in list order; a null list gives an empty list, while null
	 * elements are not handled.
	 */
	private <T extends VObject> List<String> getNames(List<T> objectList) {
		List<String> result = new ArrayList<String>();
		if (objectList == null) {
			return result;
		}
		for (VObject object : objectList) {
			result.add(object.getName());
		}
		return result;
	}

	/**
	 * Builds a CfgVCenter from the vCenter's id and name and the names of its datacenters, in the
	 * order getDatacenters returned them.
	 */
	private CfgVCenter makeCfgVCenter(VCenter vCenter) throws CfgException {

		List<? extends VDatacenter> dataCenters;
		List<String> dataCenterNames = new ArrayList<String>();
		try {
			dataCenters = vCenter.getDatacenters();
			for (VDatacenter dataCenter : dataCenters) {
				dataCenterNames.add(dataCenter.getName());
			}
		} catch (VConnectionFailureException e) {
			String errMessage = "Error occured while retrieving DataCenter objects";
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetDatacenterObjError);
			LoggingHelper.logException(errMessage, e);
			throw new CfgException(internationalString + " " + e.getMessage());
		}

		return new CfgVCenter(vCenter.getVCenterId(), vCenter.getName(), dataCenterNames);
	}

	/**
	 * Builds a CfgVDataCenter that records the given vCenter name and the names of the
	 * datacenter's guests, hosts, datastores and clusters.
	 */
	private CfgVDataCenter makeCfgDataCenter(VDatacenter dataCenter, String vCenterName) throws CfgException {

		List<? extends VObject> dataStores = null;
		List<? extends VObject> clusters = null;
		List<? extends VObject> hosts = null;
		List<? extends VObject> guests = null;

		String errorMessage = "Error occured while creating DataCenter object";
		// The localized message is looked up before any remote call, so it is ready if the fetches
		// fail; the lookup happens even on success.
		String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateDatacenterObjError);
		// The four fetches share one try, so the first connection failure aborts the rest and
		// nothing partial is built.
		try {
			dataStores = dataCenter.getDatastores();
			clusters = dataCenter.getClusters();
			hosts = dataCenter.getHosts();
			guests = dataCenter.getGuests();
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(internationalString + " " + e.getMessage());
		}

		// The constructor is positional, taking identifier, vCenter name, then guests, hosts,
		// datastores and clusters, with the datacenter name last. That order differs from the
		// fetch order above and must be kept when editing; a null list returned by a fetch becomes
		// an empty name list through getNames.
		return new CfgVDataCenter(dataCenter.getIdentifier(), vCenterName, getNames(guests), getNames(hosts), getNames(dataStores), getNames(clusters), dataCenter.getName());
	}

/*
 * Builds serializable configuration snapshots (vCenters, datacenters, clusters, datastores,
 * guests, hosts, physical disks and their presentations) from the live objects returned by a
 * shared VFactory. Each public method first validates the session key through the shared
 * Authentication, then navigates vCenter, datacenter and entity through private lookup helpers. It
 * converts every live object with a matching private make method that reads the related objects
 * and keeps only their names or identifiers. Failures are logged through LoggingHelper and
 * rethrown as CfgException, with a localized message from InternationalHelper and, usually, the
 * cause's message appended.
 */

	/**
	 * Converts a live datastore into its configuration form, tagged with the given datacenter and
	 * vCenter names so the snapshot keeps its place in the hierarchy.
	 */
	private CfgVDataStore makeCfgDataStore(VDatastore vds, String dcName,
			String vcName) throws CfgException {

		List<? extends VHost> vhosts = null;
		List<? extends VPhysicalDisk> vphyDisks = null;
		List<? extends VVirtualDisk> vvirDisks = null;

		// All three related lists are fetched before anything is built, so a connection failure on
		// any of them aborts the whole datastore rather than yielding a partial object.
		try {
			vhosts = vds.getHosts();
			vphyDisks = vds.getPhysicalDisks();
			vvirDisks = vds.getVirtualDisks();

		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating DataStore object", e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateDSObjError);
			throw new CfgException(error + " " + e.getMessage());
		}

		// The related hosts, physical disks and virtual disks are passed through getNames, so the
		// snapshot holds no live references.
		return new CfgVDataStore(vds.getIdentifier(), vds.getName(), dcName,
				vcName, getNames(vhosts), getNames(vphyDisks),
				getNames(vvirDisks));
	}

	/**
	 * Converts a live cluster. The localized message is resolved before the call, so it is looked
	 * up even when nothing fails.
	 */
	private CfgVCluster makeCfgCluster(VCluster cluster, String dcName,
			String vcName) throws CfgException {
		String logMsg = "Error occured while creating cluster object";
		String error = InternationalHelper
				.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateClusterObjError);
		List<? extends VHost> vhosts = null;
		try {
			vhosts = cluster.getHosts();
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
		// CfgVCluster takes the name before the identifier, the reverse of the datastore, guest
		// and host constructors; keep that order when editing.
		return new CfgVCluster(cluster.getName(), cluster.getIdentifier(),
				dcName, vcName, getNames(vhosts));
	}

	/**
	 * Converts a live guest, reading its current host, owner, virtual disks and raw disks inside
	 * one try so that one connection failure aborts the whole guest.
	 */
	private CfgVGuest makeCfgGuest(VGuest vguest, String dcName, String vcName)
			throws CfgException {

		VHost host = null;
		VOwner owner = null;
		List<? extends VVirtualDisk> vvds = null;
		List<? extends VRawDisk> vrds = null;
		try {
			host = vguest.getCurrentHost();
			owner = vguest.getOwner();
			vvds = vguest.getVirtualDisks();
			vrds = vguest.getRawDisks();

		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating Guest(VM) object", e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateGuestObjError);
			throw new CfgException(error + " " + e.getMessage());
		}

		// Only the names of the current host and owner are kept, so both lookups must return
		// objects for the constructor call to succeed.
		return new CfgVGuest(vguest.getIdentifier(), vguest.getName(), dcName,
				vcName, host.getName(), owner.getName(), getNames(vvds),
				getNames(vrds));
	}

	/**
	 * Converts a live host, collecting its guests, physical disks, datastores, host ports and host
	 * bus adapters inside one connection-failure handler.
	 */
	private CfgVHost makeCfgHost(VHost vhost, String dcName, String vcName)
			throws CfgException {

		List<? extends VGuest> vguests = null;
		List<? extends VPhysicalDisk> vphs = null;
		List<? extends VDatastore> vdss = null;
		// The host port and adapter lists are raw; getHostPortNames iterates the ports as WWN, so
		// every element returned by getAllHostPorts must be a WWN or the loop throws
		// ClassCastException.
		List vhps = null;
		List vhbas = null;

		try {
			vguests = vhost.getGuests();
			vphs = vhost.getAllPhysicalDisks();
			vdss = vhost.getDatastores();
			vhps = vhost.getAllHostPorts();
			vhbas = vhost.getHostBusAdapters();

		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating Host object", e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateHostObjError);
			throw new CfgException(error + " " + e.getMessage());
		}

		// The arguments run datastores, guests, physical disks, host ports, adapters; host ports
		// go through getHostPortNames rather than getNames because they are WWN values.
		return new CfgVHost(vhost.getIdentifier(), vhost.getName(), dcName,
				vcName, getNames(vdss), getNames(vguests), getNames(vphs),
				getHostPortNames(vhps), getNames(vhbas));
	}

	/**
	 * Turns each WWN into its toString form, keeping the input order; an empty list gives an empty
	 * list, and a null argument throws NullPointerException at the loop.
	 */
	private List<String> getHostPortNames(List<? extends WWN> vHostPorts) {
		List<String> wwnlist = new ArrayList<String>();
		for (WWN wwn : vHostPorts) {
			wwnlist.add(wwn.toString());
		}
		return wwnlist;
	}

	/**
	 * Converts a live physical disk together with the names of its presentations, keyed by disk id
	 * rather than by name.
	 */
	private CfgVPhysicalDisk makeCfgPhysicalDisk(VPhysicalDisk vd,
			String hostName, String vcName) throws CfgException {
		List<? extends VPresentation> vps = null;
		try {
			vps = vd.getPresentations();
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating Physical Disk object",
					e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreatePhyDiskObjError);
			throw new CfgException(error + " " + e.getMessage());
		}

		// The constructor takes the vCenter name before the host name, the opposite of this
		// method's parameter order.
		return new CfgVPhysicalDisk(vd.getDiskId(), vcName, hostName,
				getNames(vps));
	}

	/**
	 * Converts a live virtual disk, keeping its name and the names of the physical disks that back
	 * it.
	 */
	private CfgVVirtualDisk makeCfgVirtualDisk(VVirtualDisk vd, String hostName,
			String vcName) throws CfgException {
		List<? extends VPhysicalDisk> vps = null;

		try {
			vps = vd.getPhysicalDisks();
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating Virtual Disk object", e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateVDiskObjError);
			throw new CfgException(error + " " + e.getMessage());
		}
		return new CfgVVirtualDisk(vd.getName(), vcName, hostName,
				getNames(vps));
	}

	/**
	 * Converts a raw disk attached to the named VM into a record naming its backing physical disk.
	 */
	private CfgVRawDisk makeCfgRawDisk(VRawDisk vd, String vmName, String vcName)
			throws CfgException {

		// Both the log text and the localized error carry the disk, VM and vCenter names, so a
		// failure can be traced to one disk.
		String logMsg = "Error occured while creating Raw Disk object for disk= "
				+ vd.getName() + " on VM= " + vmName + " on VCenter= " + vcName;
		String error = InternationalHelper.getInternationalString(
				InternationalStringConstants.CfgFactoryImpl_CreateRawDiskObjError, vd.getName(), vmName, vcName);
		String pdisk = null;
		// Catching Throwable covers connection failures and also a missing physical disk, where
		// the chained getName call throws NullPointerException; every such case becomes a
		// CfgException joined with " : " instead of a space.
		try {
			pdisk = vd.getPhysicalDisk().getName();
		} catch (Throwable e) {
			LoggingHelper.logThrowable(logMsg, e);
			throw new CfgException(error + " : " + e.getMessage());
		}

		return new CfgVRawDisk(vd.getName(), vcName, vmName, pdisk);
	}

	/**
	 * Converts a presentation into its configuration form, with the host and array port WWNs
	 * flattened to strings and the LUN number kept.
	 */
	private CfgVPresentation makeCfgPresentation(VPresentation vp,
			String hostName, String vcName) throws CfgException {

		String logMsg = "Error occured while creating Presentation object";
		String error = InternationalHelper
				.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreatePresentationObjsError);
		// The whole build runs inside the try because every getter on the live presentation can
		// fail, not just the port lookups.
		try {
			WWN hostPort = vp.getHostPortWWN();
			WWN arrayPort = vp.getArrayPortWWN();
			// A missing port WWN is passed on as null instead of throwing, so callers must accept
			// null port strings.
			return new CfgVPresentation(vp.getName(), vp.getPresentationId(),
					vcName, hostName, vp.getPhysicalDisk().getDiskId(),
					(hostPort == null ? null : hostPort.toString()),
					(arrayPort == null ? null : arrayPort.toString()),
					vp.getLUNNumber());

		} catch (VNoLongerExistsException e) {
			// A presentation that no longer exists gives the localized message alone, without the
			// cause's detail; a connection failure below appends the cause's message.
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error);
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVCenter} objects.
	 * @param sessionKey session key to validate
	 * 
	 * @return
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVCenter> getAllVCenters(String sessionKey) throws CfgException, NotAuthenticatedException {
		// Authentication comes before any lookup, so an invalid key never reaches the factory.
		if (af.validateToken(sessionKey)==null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVCenter> vcs = new ArrayList<CfgVCenter>();
		

		// The outer handlers turn any RuntimeException or Error raised while listing or converting
		// vCenters into a CfgException, so callers see only the declared exception types.
		try {
			List<VCenter> vlist = new ArrayList<VCenter>();
			try {
				// Copying into a new list keeps the loop below independent of the list the factory
				// returns.
				vlist.addAll(vf.getAllVCenters());
			} catch (VException e) {
				LoggingHelper.logException("Failed to get VCenter objects", e);
				String error = InternationalHelper
						.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrieval3Error);
				throw new CfgException(error + " " + e.getMessage());
			}
			for (VCenter vc : vlist) {
				vcs.add(makeCfgVCenter(vc));
			}
			return vcs;

		} catch (RuntimeException e) {
			// Each failure kind maps to its own localized message: VException to the third
			// retrieval string, runtime exceptions to the second, Errors to the first.
			LoggingHelper.logException("Runtime exception occured while retrieving VCenter objects.",
					e);
			String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrieval2Error);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError("Error occured while retrieving VCenter objects.", e);
			String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrievalError);
			throw new CfgException(error + " " + e.getMessage());
		}

	}

	/**
	 * Resolves a vCenter by name through the shared factory, turning connection failures, runtime
	 * exceptions and Errors into CfgException. The shown callers that check the result treat a
	 * null return as "not found".
	 */
	private VCenter getVCenter(String vCenterName)
	throws CfgException {

	String logMsg = "Error occured while retrieving vCenter object";
	String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrievalError);
	// a URL-style name is cut down to the part between the scheme and the 4-character suffix
	if(vCenterName.contains("http")){
		// For example, a 30-character name that contains "http" keeps characters 8 through 25,
		// dropping eight leading and four trailing characters.
		vCenterName = vCenterName.substring(8, vCenterName.length()-4);
	}
	// The name trimming above runs outside this try, so an index failure on a short name is not
	// converted into a CfgException here.
	try {
		return vf.getVCenter(vCenterName);
	} catch (VConnectionFailureException e) {
		LoggingHelper.logException(logMsg, e);
		throw new CfgException(error + " " + e.getMessage());
	} catch(RuntimeException e){
		LoggingHelper.logException("Runtime exception occured while retrieving VCenter object.",
				e);
		// Only the runtime case swaps in the second retrieval message; the Error handler below
		// still uses the message resolved at the top, because the reassignment is confined to this
		// handler.
		error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrieval2Error);
		throw new CfgException(error+ " " +e.getMessage());
		
	}catch (Error e) {
		LoggingHelper.logError(logMsg, e);
		throw new CfgException(error + " " + e.getMessage());
	}

	}

	/**
	 * Resolves a datacenter within a vCenter. The vCenter lookup happens before this method's own
	 * handlers, so its CfgException passes straight to the caller with its own message.
	 */
	private VDatacenter getVDatacenter(String vCenterName,
			String dataCenterName) throws CfgException {
		// The result is used without a null check, so a vCenter name that resolves to null makes
		// the next call throw NullPointerException, which the RuntimeException handler below
		// wraps.
		VCenter vc = getVCenter(vCenterName);
		String logMsg = "Error occured while retrieving vDatacenter object";
		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetDatacenterObjError);
		try {
			return vc.getDatacenter(dataCenterName);
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		} catch(RuntimeException e){
			LoggingHelper.logException("Runtime exception occured while retrieving VDatacenter object.",
				e);
			throw new CfgException(error+ " " +e.getMessage());
		}
		catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}

	}

	/**
	 * Gets a list of all the {@link CfgVDataCenter} objects in the specified
	 * {@link CfgVCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param vCenterName
	 * @return
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVDataCenter> getAllDataCenters(String sessionKey,String vCenterName)
			throws CfgException, NotAuthenticatedException {
		// The session is checked before the vCenter is resolved, so a bad key fails even when the
		// vCenter name is also wrong.
		if (af.validateToken(sessionKey)==null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVDataCenter> dcs = new ArrayList<CfgVDataCenter>();

		// Any CfgException from getVCenter propagates unchanged; a null result gets its own
		// "cannot find" message naming the vCenter.
		VCenter vc = getVCenter(vCenterName);
		if (vc == null) {
			String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CannotFindVCenterError, vCenterName);
			throw new CfgException(error);
		}

		List<VDatacenter> vlist = new ArrayList<VDatacenter>();

		String logMsg = "Error occured while retrieving datacenters from VCenter object "
				+ vCenterName;

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DatacenterRetrievalError,
				vCenterName);

		// The inner handler covers the datacenter listing only; the outer handlers also cover
		// conversion of each datacenter, all with the same datacenter-retrieval message.
		try {
			try {
				// The datacenters are copied first, so a connection failure yields no partial
				// result list.
				vlist.addAll(vc.getDatacenters());
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}

			for (VDatacenter vd : vlist) {
				dcs.add(makeCfgDataCenter(vd, vCenterName));
			}
			return dcs;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVCluster} objects in the specified
	 * {@link CfgVCenter} name and specified {@link CfgVDataCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param dataCenterName
	 * @param vCenterName
	 * 
	 * @return
	 * @throws RemoteException
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVCluster> getAllClusters(String sessionKey,String dataCenterName,
			String vCenterName) throws NotAuthenticatedException,
			RemoteException, CfgException {
		// Authentication is checked first, before the log and error texts are built.
		if (af.validateToken(sessionKey)==null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVCluster> clusterLst = new ArrayList<CfgVCluster>();
		String logMsg = "Error occured while retrieving clusters from "
				+ vCenterName + " and DataCenter " + dataCenterName;

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ClusterRetrievalError,
				vCenterName, dataCenterName);
		List<VCluster> vlist = new ArrayList<VCluster>();
		try {
			try {
				// Navigation goes through getVDatacenter, so an unknown vCenter or datacenter ends
				// in a CfgException from there or in a NullPointerException wrapped by the outer
				// handler.
				VDatacenter vdc = getVDatacenter(vCenterName, dataCenterName);
				vlist.addAll(vdc.getClusters());
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
			for (VCluster vc : vlist) {
				// Each cluster is tagged with the datacenter and vCenter names it was requested
				// under, not with names read back from the live object.
				clusterLst.add(makeCfgCluster(vc, dataCenterName, vCenterName));
			}
			return clusterLst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVDataStore} objects in the specified
	 * {@link CfgVCenter} name and specified {@link CfgVDataCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param dataCenterName
	 * @param vCenterName
	 * @return
	 * @throws RemoteException
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVDataStore> getAllDataStores(String sessionKey,String dataCenterName,
			String vCenterName) throws NotAuthenticatedException,
			RemoteException, CfgException {
		// Same session gate as the other public methods; the error strings below are resolved only
		// after it passes.
		if (af.validateToken(sessionKey) == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVDataStore> lst = new ArrayList<CfgVDataStore>();
		String logMsg = "Error occured while retrieving datastores from "
				+ vCenterName + " and DataCenter " + dataCenterName;

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DSRetrievalError,
				vCenterName, dataCenterName);
		// Unlike getAllClusters and getAllGuests, this method resolves the vCenter itself and
		// checks for null, reporting a missing vCenter by name before the datacenter is touched.
		VCenter vc = getVCenter(vCenterName);
		if (vc == null) {
			String errMsg = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CannotFindVCenterError, vCenterName);
			throw new CfgException(errMsg);
		}
		List<VDatastore> vlist = new ArrayList<VDatastore>();
		try {
			try {
				// The datacenter result is dereferenced directly, so an unknown datacenter name
				// throws NullPointerException, which the outer RuntimeException handler turns into
				// a CfgException.
				vlist.addAll(vc.getDatacenter(dataCenterName).getDatastores());
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
			for (VDatastore vs : vlist) {
				lst.add(makeCfgDataStore(vs, dataCenterName, vCenterName));
			}
			return lst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVGuest} objects in the specified
	 * {@link CfgVCenter} name and specified {@link CfgVDataCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param dataCenterName
	 * @param vCenterName
	 * @return
	 * @throws RemoteException
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVGuest> getAllGuests(String sessionKey,String dataCenterName,
			String vCenterName) throws NotAuthenticatedException,
			RemoteException, CfgException {

		// The session key is validated first, as in every public entry point.
		if (af.validateToken(sessionKey) == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVGuest> lst = new ArrayList<CfgVGuest>();
		String logMsg = "Error occured while retrieving guests from VCenter"+ vCenterName + " and DataCenter "+ dataCenterName;

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GuestsRetrievalError,
				vCenterName, dataCenterName);

		List<VGuest> vlist = new ArrayList<VGuest>();
		try {
			try {
				// The datacenter lookup sits inside the inner try, so connection failures while
				// resolving it or listing its guests share this method's message.
				VDatacenter vdc = getVDatacenter(vCenterName, dataCenterName);
				vlist.addAll(vdc.getGuests());
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
			for (VGuest vg : vlist) {
				// A CfgException from makeCfgGuest passes through the outer handlers unchanged,
				// because they catch only RuntimeException and Error; the guest-specific message
				// reaches the caller and the whole list is abandoned.
				lst.add(makeCfgGuest(vg, dataCenterName, vCenterName));
			}
			return lst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Lists the live hosts of one datacenter. It does no session check, so it is only reached
	 * after a public method has validated the key.
	 */
	private List<VHost> getDatacenterHosts(String vCenterName, String dataCenterName) throws CfgException {

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_HostsRetrievalError, vCenterName, dataCenterName);
		String logMsg = "Error occured while retrieving hosts from VCenter"
				+ vCenterName + " and DataCenter " + dataCenterName;
		List<VHost> hostlist = new ArrayList<VHost>();

		
		// Every failure, whether a connection problem, a runtime exception or an Error, is
		// reported with the same hosts-retrieval message.
		try
		{
			try {
					VDatacenter vdc = getVDatacenter(vCenterName, dataCenterName);
					hostlist.addAll(vdc.getHosts());
			}
			catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
		}catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
		// On success the list may be empty when the datacenter has no hosts; it is never null.
		return hostlist;
	}
	
	
	/**
	 * Gets a list of all the {@link CfgVHost} objects in the specified
	 * {@link CfgVCenter} name and specified {@link CfgVDataCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param dataCenterName
	 * @param vCenterName
	 * @return
	 * @throws CfgException
	 * @throws RemoteException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVHost> getAllHosts(String sessionKey,String dataCenterName,
			String vCenterName) throws NotAuthenticatedException, RemoteException, CfgException {


		// Authentication is checked before any host lookup.
		if (af.validateToken(sessionKey) == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}		List<CfgVHost> lst = new ArrayList<CfgVHost>();
		String logMsg = "Error occured while retrieving hosts from VCenter"+ vCenterName + " and DataCenter " + dataCenterName;
		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_HostsRetrievalError,
				vCenterName, dataCenterName);

		// The host list is fetched outside this method's try, so retrieval failures arrive already
		// wrapped by getDatacenterHosts and are not logged twice.
		List<VHost> hostlist = getDatacenterHosts(vCenterName, dataCenterName);

		// Only the conversion loop is guarded here; a CfgException from makeCfgHost passes
		// straight through and abandons the whole list.
		try {
			for (VHost vh : hostlist) {
				lst.add(makeCfgHost(vh, dataCenterName, vCenterName));
			}
			return lst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVPhysicalDisk} objects for the specified
	 * {@link CfgVHost} name in the specified {@link CfgVCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param vCenterName
	 * @param hostName
	 * @return
	 * @throws CfgException
	 * @throws RemoteException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVPhysicalDisk> getAllPhysicalDisks(String sessionKey,String vCenterName,
			String hostName) throws NotAuthenticatedException, RemoteException, CfgException {
	
		// The session gate runs before the host is fetched directly from the factory by vCenter
		// and host name.
		if (af.validateToken(sessionKey) == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVPhysicalDisk> lst = new ArrayList<CfgVPhysicalDisk>();
		// A HashSet removes duplicate physical disks before conversion, using VPhysicalDisk
		// equality; the result order therefore follows the set's iteration order, not the order
		// the host returned.
		Set<VPhysicalDisk> vlist = new HashSet<VPhysicalDisk>();


		String logMsg = "Error occured while retrieving physical disks from VCenter "
				+ vCenterName + " on host " + hostName;
		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PhyDiskRetrievalError,
				vCenterName, hostName);
		try 
		{
			try {
				//Get just VHost from the vCenter
				VHost host = vf.getVHost(vCenterName, hostName);
				// A host that cannot be found comes back null here and throws
				// NullPointerException, which the outer handler reports with the physical-disk
				// message.
				vlist.addAll(host.getAllPhysicalDisks());
				
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
			// Each disk is converted with the requested host and vCenter names, and a CfgException
			// from makeCfgPhysicalDisk aborts the whole list.
			for (VPhysicalDisk vd : vlist) {
				lst.add(makeCfgPhysicalDisk(vd, hostName, vCenterName));
			}
			return lst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

/*
 * Answers configuration queries about a virtualization inventory, behind a session check. Each
 * public method first validates the session key with the shared Authentication, then walks from
 * the shared VFactory to the requested vCenter, host, datastore, guest, cluster or disk object.
 * The three getAll methods copy the children of a guest, datastore or physical disk into a local
 * list and convert each one through a builder. The attribute methods return the object's own
 * attribute map, and a null or empty request is widened to every supported attribute. Connection
 * failures, runtime exceptions and errors are all logged with English text and rethrown as
 * CfgException, whose message is localized text plus a space and the cause's message.
 */
/**
 * Configuration factory implementation. Retrieves raw disks, virtual disks
 * and presentations, and looks up attributes for the vCenter, datacenter,
 * host, datastore, guest, cluster, and disk objects. Each public method
 * validates the session first.
 */

    /**
     * Returns one configuration entry per raw disk of the named guest, in the order the guest
     * reports them; a guest with no raw disks yields an empty list. The session check runs before
     * any message is built or any lookup is made.
     */
    @Override
    public List<CfgVRawDisk> getAllRawDisks(String sessionKey, String vCenterName, 
            String vGuestName) throws NotAuthenticatedException, RemoteException, CfgException {
        // A rejected session is reported as NotAuthenticatedException, not CfgException. The check
        // sits outside the try, so it is neither logged nor wrapped.
        if (af.validateToken(sessionKey) == null) 
            throw new NotAuthenticatedException (getInternationalizedSessionKeyErrorString());
        
        List<CfgVRawDisk> cfgDiskList = new ArrayList<CfgVRawDisk>();
        // Staging list filled from the guest before conversion. Lookup failures are handled by the
        // inner catch, and conversion failures by the outer ones.
        List<VRawDisk> vDiskList = new ArrayList<VRawDisk>();
        // English text used only for the log; the caller sees the localized message built on the
        // next line.
        String logError = "Error occured while retrieving raw disks from VM" + vGuestName + " in VCenter" + vCenterName + " and VM " + vGuestName;
        // Localized message that takes the guest name first and the vCenter name second. Every
        // failure path appends a space and the cause's message to it.
        String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_RawDiskRetrievalError, new Object[]{vGuestName, vCenterName});
        try {
            try {
                // Connection failures while locating the guest or reading its raw disks go to the
                // inner catch. Any other runtime fault here falls to the outer catches, including
                // a NullPointerException if the lookup yields null.
                VGuest guest = vf.getVGuest(vCenterName, vGuestName);
                vDiskList.addAll(guest.getRawDisks()); 
            } catch (VConnectionFailureException e) {
                LoggingHelper.logException(logError, e);
                // For example, if the cause's message is "timeout", the caller sees the localized
                // text, one space, then "timeout".
                throw new CfgException(errorMessage + " " + e.getMessage());
            }
            
            Iterator<VRawDisk> disksIterator = vDiskList.iterator();
            while(disksIterator.hasNext()) {
                VRawDisk disk = disksIterator.next();
                // Conversion runs inside the outer try. A runtime fault in the builder for any one
                // disk ends the whole call with CfgException, and the entries already built are
                // discarded rather than returned.
                CfgVRawDisk cfgDisk = makeCfgRawDisk(disk, vGuestName, vCenterName);
                cfgDiskList.add(cfgDisk);
            }                
        } catch (RuntimeException e) {
            // Any runtime exception in the body, from the lookup or from conversion, is logged
            // with the full exception. It then reaches the caller as a CfgException, so callers
            // handle one failure type.
            LoggingHelper.logException(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        } catch (Error e) {
            // Errors are caught as well and logged through logError instead of logException. They
            // then surface as CfgException like every other failure, instead of propagating as the
            // original Error.
            LoggingHelper.logError(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        }
        // A fresh ArrayList is built on every call, so the caller owns the returned list.
        return cfgDiskList;
    }
    
    /**
     * Follows the same scheme as the raw-disk listing, but the source is every virtual disk on the
     * named datastore. The datastore and vCenter names go to the builder, and a datastore without
     * virtual disks yields an empty list.
     */
    @Override
    public List<CfgVVirtualDisk> getAllVirtualDisks(String sessionKey, String vCenterName, 
            String datastoreName) throws NotAuthenticatedException, RemoteException, CfgException {
        if (af.validateToken(sessionKey) == null) 
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        
        List<CfgVVirtualDisk> cfgDiskList = new ArrayList<CfgVVirtualDisk>();
        List<VVirtualDisk> vDiskList = new ArrayList<VVirtualDisk>();
        String logError = "Error occured while retrieving virtual disks from VCenter " + vCenterName + " and Datastore " + datastoreName;
        // The placeholders here are ordered vCenter then datastore, the reverse of the
        // guest-then-vCenter order in the raw-disk message.
        String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VirtualDiskRetrievalError, new Object[]{vCenterName, datastoreName});
        try {
            try {
                // The datastore lookup and the read of its disks are both in the inner try, so a
                // connection failure at either step gives the same message.
                VDatastore vdstore = vf.getVDatastore(vCenterName, datastoreName);
                vDiskList.addAll(vdstore.getVirtualDisks());
            } catch (VConnectionFailureException e) {
                LoggingHelper.logException(logError, e);
                throw new CfgException(errorMessage + " " + e.getMessage());
            }
            
            Iterator<VVirtualDisk> disksIterator = vDiskList.iterator();
            while(disksIterator.hasNext()) {
                VVirtualDisk disk = disksIterator.next();
                // A runtime failure while converting any one disk ends the call with CfgException,
                // and the disks already converted are lost.
                CfgVVirtualDisk cfgDisk = makeCfgVirtualDisk(disk, datastoreName, vCenterName);
                cfgDiskList.add(cfgDisk);                
            }                
        } catch (RuntimeException e) {
            // Logs under the datastore text and wraps with the localized datastore message, as the
            // raw-disk method does.
            LoggingHelper.logException(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        }
        return cfgDiskList;
    }
    
    /**
     * Lists the presentations of one physical disk, reached through the host and then the disk
     * name. The results keep the disk's order, and a disk with no presentations gives an empty
     * list.
     */
    @Override
    public List<CfgVPresentation> getAllPresentations(String sessionKey, String vCenterName, 
            String hostName, String physicalDiskName) throws NotAuthenticatedException, RemoteException, CfgException {
        if (af.validateToken(sessionKey) == null) 
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        
        List<CfgVPresentation> cfgPresentationList = new ArrayList<CfgVPresentation>();
        List<VPresentation> vPresentationList = new ArrayList<VPresentation>();
        String logError = "Error occured while retrieving presentations for physical disk " + physicalDiskName + " from VCenter " + vCenterName + " and Host " + hostName;
        // This message takes the disk, vCenter and host, in that order.
        String errorMessage = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CannotFindPhyDiskPresentationError, new Object[]{physicalDiskName, vCenterName, hostName});
        try {
            try {
                VHost vhost = vf.getVHost(vCenterName, hostName);
                // If the host has no disk of that name and this call yields null, the next line
                // raises NullPointerException. The RuntimeException handler turns that into
                // CfgException with this same message.
                VPhysicalDisk vPhyDisk = vhost.getPhysicalDisk(physicalDiskName);
                vPresentationList.addAll(vPhyDisk.getPresentations());
            } catch (VConnectionFailureException e) {
                LoggingHelper.logException(logError, e);
                throw new CfgException(errorMessage + " " + e.getMessage());
            }
            
            Iterator<VPresentation> presentationsIterator = vPresentationList.iterator();
            while(presentationsIterator.hasNext()) {
                VPresentation presentation = presentationsIterator.next();
                // The host name, not the physical disk name, is passed to the builder with each
                // presentation.
                CfgVPresentation cfgPresentation = makeCfgPresentation(presentation, hostName, vCenterName);
                cfgPresentationList.add(cfgPresentation);                
            }                
        } catch (RuntimeException e) {
            LoggingHelper.logException(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logError, e);
            throw new CfgException(errorMessage + " " + e.getMessage());
        }
        return cfgPresentationList;
    }

    /**
     * Maps each requested vCenter attribute to its values. A list is kept per key because one
     * attribute can carry several strings.
     */
    @Override
    public Map<VCenterAttribute, List<String>> getVCenterAttributes(
            String sessionKey, String vCenterName,
            List<VCenterAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of vCenter "
                + vCenterName + ".";
        String internationalErrorMsg = InternationalHelper.getInternationalString(
                InternationalStringConstants.CfgFactoryImpl_CannotFindVCenterError,
                new Object[] { vCenterName });
        // This lookup runs before the try, so a runtime failure inside it is neither logged nor
        // wrapped here. Only a null result is turned into CfgException.
        VCenter vcenter = getVCenter(vCenterName);
        
        // A missing vCenter is reported without logging, unlike the failures caught below.
        if (vcenter == null)
            throw new CfgException (internationalErrorMsg);
        try {
            // Null and empty both mean all attributes. For example, an empty list returns an entry
            // for every attribute the vCenter reports as supported. Only the local parameter is
            // reassigned, so the caller's list is left as it was.
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vcenter.getSupportedAttributes();
            }
            // The map comes straight from the vCenter object, with no copying or filtering here.
            return vcenter.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            // This branch joins the localized text and the cause's message without a separating
            // space, unlike the other handlers.
            throw new CfgException(internationalErrorMsg + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Datacenter attributes are reached through the vCenter object, not directly through the
     * factory. An unknown vCenter is therefore reported before the datacenter is looked up.
     */
    @Override
    public Map<VDatacenterAttribute, List<String>> getVDataCenterAttributes(
            String sessionKey, String vCenterName, String vDCName,
            List<VDatacenterAttribute> requestedAttributes)
            throws CfgException, NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of DataCenter "
                + vDCName + " on VCenter " + vCenterName;
        // Placeholders are the datacenter name then the vCenter name. This message is used only
        // once the vCenter has been found.
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindDatacenterAttributesError,
                        new Object[] { vDCName, vCenterName });

        VCenter vc = getVCenter(vCenterName);
        // An unknown vCenter gets the vCenter-not-found message, not the datacenter message, and
        // it is thrown before the try, so it is not logged.
        if (vc == null) {
            String vcenterErrorMsg = InternationalHelper
                    .getInternationalString(
                            InternationalStringConstants.CfgFactoryImpl_CannotFindVCenterError,
                            new Object[] { vCenterName });
            throw new CfgException(vcenterErrorMsg);
        }
        
        try {
            // If the datacenter name is unknown and this yields null, the first call on the result
            // raises NullPointerException. That exception is wrapped into CfgException with the
            // datacenter message.
            VDatacenter vdc = vc.getDatacenter(vDCName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vdc.getSupportedAttributes();
            }
            return vdc.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Unlike the vCenter and datacenter methods, the host is fetched through the factory inside
     * the try. Lookup failures of every kind therefore end up as CfgException with the host
     * message.
     */
    @Override
    public Map<VHostAttribute, List<String>> getVMHostAttributes(
            String sessionKey, String vCenterName, String vmHostName,
            List<VHostAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of VMHost "
                + vmHostName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindVMHostAttributesError,
                        new Object[] { vmHostName, vCenterName });
        try {
            // A host that cannot be reached raises VConnectionFailureException, which is logged
            // and wrapped by the first handler.
            VHost vhost = vf.getVHost(vCenterName, vmHostName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vhost.getSupportedAttributes();
            }
            // The host object builds the map; this method only chooses which attributes are
            // requested.
            return vhost.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Looks up a host bus adapter by initiator name on the named host and returns its attributes,
     * with the same widening rule and failure scheme as the other attribute methods.
     */
    @Override
    public Map<VHostBusAdapterAttribute, List<String>> getVHostBusAdapterAttributes(
            String sessionKey, String vCenterName, String hostName,
            String iscsiInitiatorName,
            List<VHostBusAdapterAttribute> requestedAttributes)
            throws NotAuthenticatedException, RemoteException, CfgException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of IScsiInitiator"
                + " on host " + hostName + " on VCenter " + vCenterName;
        // The generic message names only the host and vCenter; the initiator name appears only in
        // the not-found message below.
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindIScsiInitiatorAttributesError,
                        new Object[] { hostName, vCenterName });

        try {
            VHost vhost = vf.getVHost(vCenterName, hostName);
            VHostBusAdapter vhbAdapter = vhost
                    .getHostBusAdapter(iscsiInitiatorName);
            // Here the child lookup is checked for null explicitly. The resulting message names
            // the initiator, host and vCenter, in that order.
            if (vhbAdapter == null) {
                String simpleErrorMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_CannotFindIScsiInitiatorError,
                                new Object[] { iscsiInitiatorName, hostName,
                                        vCenterName });
                throw new CfgException(simpleErrorMsg);
            }
            // The check runs only after the adapter is known to exist, so asking for supported
            // attributes cannot dereference null.
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vhbAdapter.getSupportedAttributes();
            }
            return vhbAdapter.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Datastore attributes are fetched through the factory, with the same session check, widening
     * rule and failure handling as the host method.
     */
    @Override
    public Map<VDatastoreAttribute, List<String>> getVDataStoreAttributes(
            String sessionKey, String vCenterName, String dataStoreName,
            List<VDatastoreAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of DataStore "
                + dataStoreName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindDSAttributeError,
                        new Object[] { dataStoreName, vCenterName });
        try {
            // An unknown datastore that yields null leads to NullPointerException on first use,
            // which becomes CfgException with the datastore message.
            VDatastore vdstore = vf.getVDatastore(vCenterName, dataStoreName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vdstore.getSupportedAttributes();
            }
            return vdstore.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Guest attributes, looked up by vCenter and guest name through the factory, with the same
     * pattern as the datastore method.
     */
    @Override
    public Map<VGuestAttribute, List<String>> getVGuestAttributes(
            String sessionKey, String vCenterName, String vGuestName,
            List<VGuestAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of VGuest "
                + vGuestName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindVGuestAttributeError,
                        new Object[] { vGuestName, vCenterName });
        try {
            // Every failure after this lookup, including one inside getAttributes, is reported
            // with the guest message.
            VGuest vguest = vf.getVGuest(vCenterName, vGuestName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vguest.getSupportedAttributes();
            }
            return vguest.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Cluster attributes, and the only method here that calls getVCluster. A null or empty request
     * again means all supported attributes.
     */
    @Override
    public Map<VClusterAttribute, List<String>> getVClusterAttributes(
            String sessionKey, String vCenterName, String vClusterName,
            List<VClusterAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of cluster "
                + vClusterName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindClusterAttributeError,
                        new Object[] { vClusterName, vCenterName });
        try {
            // A cluster that is missing or unreachable surfaces as CfgException with the cluster
            // message, after logging.
            VCluster vcluster = vf.getVCluster(vCenterName, vClusterName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vcluster.getSupportedAttributes();
            }
            return vcluster.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Physical disk attributes, reached through the host. The host name is used for the lookup but
     * does not appear in either message.
     */
    @Override
    public Map<VPhysicalDiskAttribute, List<String>> getVPhysicalDiskAttributes(
            String sessionKey, String vCenterName, String hostName,
            String pDiskName,
            List<VPhysicalDiskAttribute> requestedAttributes)
            throws CfgException, NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of physical disk "
                + pDiskName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindPhysicalDiskAttributeError,
                        new Object[] { pDiskName, vCenterName });
        try {

            VHost vhost = vf.getVHost(vCenterName, hostName);
            // If this yields null, the next dereference throws NullPointerException, which is
            // wrapped with the physical disk message.
            VPhysicalDisk vPhysicalDisk = vhost.getPhysicalDisk(pDiskName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vPhysicalDisk.getSupportedAttributes();
            }
            return vPhysicalDisk.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Virtual disk attributes, reached through the datastore. The messages name the disk and
     * vCenter but not the datastore.
     */
    @Override
    public Map<VVirtualDiskAttribute, List<String>> getVVirtualDiskAttributes(
            String sessionKey, String vCenterName, String dataStoreName,
            String vDiskName,
            List<VVirtualDiskAttribute> requestedAttributes)
            throws CfgException, NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of virtual disk "
                + vDiskName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindVDiskAttributeError,
                        new Object[] { vDiskName, vCenterName });
        try {

            VDatastore vdstore = vf.getVDatastore(vCenterName, dataStoreName);

            // The disk is resolved by name on the datastore. A null result fails on first use and
            // is reported through the runtime handler.
            VVirtualDisk vvDisk = vdstore.getVirtualDisk(vDiskName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vvDisk.getSupportedAttributes();
            }
            return vvDisk.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Raw disk attributes, reached through the guest that owns the disk. The messages name the raw
     * disk and vCenter only.
     */
    @Override
    public Map<VRawDiskAttribute, List<String>> getVRawDiskAttributes(
            String sessionKey, String vCenterName, String vGuestName,
            String vRawDiskName,
            List<VRawDiskAttribute> requestedAttributes) throws CfgException,
            NotAuthenticatedException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of raw disk "
                + vRawDiskName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindDiskAttributeError,
                        new Object[] { vRawDiskName, vCenterName });
        try {

            VGuest vguest = vf.getVGuest(vCenterName, vGuestName);

            // The raw disk is resolved on the guest by name. It must exist for the widening step
            // and the attribute read that follow.
            VRawDisk vvDisk = vguest.getRawDisk(vRawDiskName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vvDisk.getSupportedAttributes();
            }
            return vvDisk.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

    /**
     * Presentation attributes, reached through a three-step chain of host, physical disk and
     * presentation. A null at any step raises NullPointerException, which becomes CfgException
     * carrying the presentation message.
     */
    @Override
    public Map<VPresentationAttribute, List<String>> getVPresentationAttributes(
            String sessionKey, String vCenterName, String vHost,
            String pDiskName, String vPresentationName,
            List<VPresentationAttribute> requestedAttributes)
            throws NotAuthenticatedException, RemoteException, CfgException {

        if (af.validateToken(sessionKey) == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String errorMsg = "Error occured while retrieving attributes of presentation "
                + vPresentationName + " on VCenter " + vCenterName;
        String internationalErrorMsg = InternationalHelper
                .getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindPresentationAttributeError,
                        new Object[] { vPresentationName, vCenterName });
        try {

            VHost vhost = vf.getVHost(vCenterName, vHost);
            VPhysicalDisk physicalDisk = vhost.getPhysicalDisk(pDiskName);

            // The presentation is looked up on the physical disk, so the same presentation name
            // under a different disk resolves separately.
            VPresentation vPresentation = physicalDisk
                    .getPresentation(vPresentationName);
            if (requestedAttributes == null || requestedAttributes.isEmpty()) {
                // Get all attributes
                requestedAttributes = vPresentation.getSupportedAttributes();
            }
            // As in the other attribute methods, the result is the presentation's own map for the
            // chosen attributes, returned unchanged.
            return vPresentation.getAttributes(requestedAttributes);
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(errorMsg, e);
            throw new CfgException(internationalErrorMsg + " " + e.getMessage());
        }
    }

/*
 * Answers configuration queries about a virtual machine's disks. Each public method first
 * validates the session token through the shared Authentication, then looks up the guest through
 * the shared VFactory and builds its result from the guest's raw, virtual and physical disks.
 * Storage disk views combine VM-side physical disk data with array-side disk data. Virtual disk
 * views are built by query threads run in a FixedThreadPool; once the pool has terminated, their
 * results or recorded exceptions are collected in submission order. Failures are logged and
 * rethrown as CfgException or Error, carrying an internationalized user message.
 */

    @Override
    public List<Map<VPresentationAttribute, List<String>>>
            getVPresentationAttributesOfRawDisk(String token,
                                                String vcname,
                                                String guestID,
                                                String diskName,
                                                List<VPresentationAttribute> vpas)
                    throws NotAuthenticatedException, RemoteException,
                           CfgException
    {

        // An unknown or expired token yields null here. No disk lookup happens until the session
        // is valid.
        if (af.validateToken(token) == null)
        {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        String logMessage;
        logMessage = "Error occured while retrieving attributes of raw disk " +
                     diskName + " on VCenter " + vcname;
        // Built up front so that every catch branch below reports the same localized text naming
        // the disk and VCenter.
        String userStr = InternationalHelper.getInternationalString(
                InternationalStringConstants.CfgFactoryImpl_CannotFindDiskAttributeError,
                diskName, vcname);
            try
        {
            VGuest theVG = vf.getVGuest(vcname, guestID);
            VRawDisk vrd = theVG.getRawDisk(diskName);
                // Goes from the raw disk to its backing physical disk and then to the
                // presentations of that physical disk. One map is returned per presentation, in
                // the order this list gives.
                List<? extends VPresentation> presentations = vrd.getPhysicalDisk().getPresentations();
                 if (presentations == null || presentations.isEmpty()) {
                     // With no presentations, the result is an empty, unmodifiable list rather
                     // than null.
                     return Collections.emptyList();
                 }
                List<Map<VPresentationAttribute, List<String>>> result =
                    new ArrayList<Map<VPresentationAttribute, List<String>>>();
                 // A null or empty attribute list means "all attributes". The first presentation's
                 // supported set is then applied to every presentation, which assumes they all
                 // support the same attributes.
                 if (vpas == null || vpas.isEmpty()) {
                     vpas = presentations.get(0).getSupportedAttributes();
                 }
                 for (VPresentation p : presentations) {
                     result.add(p.getAttributes(vpas));
                 }
            return result;
        }
        catch (VConnectionFailureException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw new Error(userStr + ":" + e.getMessage());
        }
        catch (RuntimeException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw new Error(userStr + ":" + e.getMessage());
        }
        catch (Error e)
        {
            LoggingHelper.logError(logMessage, e);
            throw new CfgException(userStr + ":" + e.getMessage());
        }
        }
    /**
     * Returns the VRawDisk of the given virtual machine.
     * @param token security token used to validate user's session
     * @param vcName name of the VCenter
     * @param vmID identifier of the virtual machine
     * @param name the name of the VRawDisk
     *
     */
    @Override
    public CfgVRawDisk getVRawDisk(String token, String vcName, String vmID,
                                   String name) throws NotAuthenticatedException,
            RemoteException, CfgException
    {
                // Assigned only inside the inner try, which either sets it or throws. That is what
                // makes the null check and the use below valid.
                VRawDisk srvVRawDisk;

            if (af.validateToken(token) == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        CfgVRawDisk vRD = null;
        String logMessage;
            logMessage = "Error occured while retrieving Raw Disk " + name +
                             " on VCenter " + vcName;
        try
        {
            // The inner try separates connection failures from a missing disk. Both throw Error,
            // and that Error then reaches the outer catch (Error) below.
            try
            {
                            srvVRawDisk = vf.getVGuest(vcName, vmID).getRawDisk(name);
            }
            catch (VConnectionFailureException e)
            {
                LoggingHelper.logException(logMessage, e);
                String userStr = InternationalHelper.getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_CannotFindVRawDiskError,
                     name, vcName);
                throw new Error(userStr +
                                ":" + e.getMessage());
            }
            // A lookup that succeeds but finds no disk with this name is reported as "does not
            // exist", not as a connection problem.
            if (srvVRawDisk == null)
            {
                String userStr = InternationalHelper.getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_VRawDiskDoesNotExistError,
                     name);
                throw new Error(userStr);
            }
                        vRD = makeCfgRawDisk(srvVRawDisk, vmID, vcName);
        }
        catch (RuntimeException e)
        {
            LoggingHelper.logException(logMessage, e);
            String userStr = InternationalHelper.getInternationalString(
                    InternationalStringConstants.CfgFactoryImpl_CannotFindVRawDiskError,
                     name, vcName);
            throw new Error(userStr +
                            ":" + e.getMessage());
        }
        catch (Error err)
        {
            LoggingHelper.logError(logMessage, err);
            String userStr = InternationalHelper.getInternationalString(
                    InternationalStringConstants.CfgFactoryImpl_CannotFindVRawDiskError,
                     name, vcName);
            throw new Error(userStr +
                            ":" + err.getMessage());
        }
        return vRD;
    }

    @Override
    public List<StorageDiskViewImpl> getVMStorageDisks(String token, String vcName,
                                                       String vmID) throws CfgException,
            NotAuthenticatedException
    {
        // The validated user name is kept for the start log line, unlike the methods above, which
        // only test it for null.
        String userName = af.validateToken(token);
        if (userName == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        // The request ID ties together the start and completion log lines. It also becomes the
        // name of the calling thread, and that name is not restored afterwards.
        String requestId = generateRequestId();
        String paramDesc = generateParameterDescription(
                new String[]{"VCenter Name", "VM ID"}, vcName, vmID);
        String requestDesc = requestId + ": User \"" + userName +
                             "\" requested to query for VM Storage Disks";
        String startMessage = "Starting " + requestDesc;
        LoggingHelper.log(Severity.INFORMATION, startMessage, paramDesc, null);
        Thread.currentThread().setName(requestId);
        String logMessage = "Failed to retrieve storage disk views for virtual machine " +
                            vmID + " on VCenter " + vcName;
        try
        {
            // The whole view list is built on this request's thread before the completion message
            // is logged. A failure in any disk aborts the request.
            List<StorageDiskViewImpl> result = getVMStorageDiskViews(vf.getVGuest(vcName, vmID));
            String completeMessage = "Completing " + requestDesc;
            String resultDesc = generateParameterDescription(new String[]{"Result"}, result);
            LoggingHelper.log(Severity.INFORMATION, completeMessage, resultDesc, null);
            return result;
        }
        catch (VInvalidNameException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw new CfgException(e.getMessage());
        }
        catch (VConnectionFailureException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw new CfgException(e.getMessage());
        }
        catch (CfgException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw e;
        }
        catch (RuntimeException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw new CfgException(e.getMessage());
        }
        catch (Error err)
        {
            LoggingHelper.logError(logMessage, err);
            throw new CfgException(err.getMessage());
        }
    }

    /**
     * Raw disks contribute their physical disks first, then the physical disks behind the virtual
     * disks. getStorageDiskViews turns the combined list into views.
     */
    private List<StorageDiskViewImpl> getVMStorageDiskViews(VGuest guest)
            throws VNoLongerExistsException, VConnectionFailureException, CfgException
    {
        String vmID = guest.getIdentifier();
        List<VPhysicalDisk> phyDisks = new ArrayList<VPhysicalDisk>();
        phyDisks.addAll(getRawPhysicalDisks(guest.getRawDisks()));
        phyDisks.addAll(getPhysicalDisks(guest.getVirtualDisks()));
        return getStorageDiskViews(vmID, phyDisks);
    }

    /**
     * Collects results in query order. It stops at the first query that recorded an exception: it
     * cancels all the queries and throws that exception wrapped in a CfgException. Query types
     * other than StorageDiskQuery and LocalDiskQuery are skipped.
     */
    private List<StorageDiskViewImpl> waitForSDThreads(List<? extends QueryThread> queries)
            throws CfgException
    {
        List<StorageDiskViewImpl> result = new ArrayList<StorageDiskViewImpl>();
        for (QueryThread t : queries)
        {
            if (t instanceof StorageDiskQuery)
            {
                StorageDiskQuery sdq = (StorageDiskQuery) t;
                if (sdq.getException() != null)
                {
                    cancelQueries(queries);
                    throw new CfgException(sdq.getException());
                }
                result.add(sdq.getStorageDiskView());
                continue;
            }
            if (t instanceof LocalDiskQuery)
            {
                LocalDiskQuery ldq = (LocalDiskQuery) t;
                if (ldq.getException() != null)
                {
                    cancelQueries(queries);
                    throw new CfgException(ldq.getException());
                }
                result.add(ldq.getStorageDiskView());
            }
        }
        return result;
    }

    private List<VPhysicalDisk> getPhysicalDisks(List<? extends VVirtualDisk> virtualDisks)
            throws VConnectionFailureException
    {
        // a set, so physical disks shared by several virtual disks appear once
        Set<VPhysicalDisk> phyDisks = new HashSet<VPhysicalDisk>();
        // A virtual disk that disappears while being examined is logged and left out, so the rest
        // still produce results. A connection failure aborts the whole call.
        for (VVirtualDisk vDisk : virtualDisks)
        {
            try
            {
                phyDisks.addAll(vDisk.getPhysicalDisks());
            }
            catch (VNoLongerExistsException e)
            {
                LoggingHelper.logException("Physical disks no longer exists for virtual disk " +
                                           vDisk, e);
            }
        }
        // The HashSet loses the order of the virtual disks, so the returned list has no defined
        // order.
        return new ArrayList<VPhysicalDisk>(phyDisks);
    }

    private void setStorageDiskVMInfo(VPhysicalDisk phyDisk, StorageDiskViewImpl sdv)
            throws VNoLongerExistsException, VConnectionFailureException
    {
        // All supported attributes are fetched in one call. Attributes that come back with empty
        // value lists are skipped in the loop below.
        Map<VPhysicalDiskAttribute, List<String>> phyData =
                phyDisk.getAttributes(phyDisk.getSupportedAttributes());
        VRawDisk rawDisk = phyDisk.getRawDisk();
        VDatastore datastore = phyDisk.getVDatastore();
        // When a physical disk has a raw disk mapping, that takes precedence over a datastore. Its
        // name is then stored as the datastore name, tagged "RDM". With neither, both fields are
        // set to empty strings rather than left unset.
        if (rawDisk != null)
        {
            sdv.setVMStoreType("RDM");
            sdv.setDataStoreName(rawDisk.getName());
        }
        else if (datastore != null)
        {
            sdv.setVMStoreType("Datastore");
            sdv.setDataStoreID(datastore.getIdentifier());
            sdv.setDataStoreName(datastore.getName());
        }
        else
        {
            sdv.setVMStoreType("");
            sdv.setDataStoreName("");
        }
        for (VPhysicalDiskAttribute at : phyData.keySet())
        {
            List<String> valueList = phyData.get(at);
            if (valueList.isEmpty())
                continue;

            // Single-valued attributes take only the first value.
            switch (at)
            {
                case VPHYSICALDISKNAME:
                    sdv.setVMDiskName(valueList.get(0));
                    break;
                case DEVICEMULTIPATHPOLICY:
                    sdv.setVMMultipathPolicy(valueList.get(0));
                    break;
                case NUMBEROFPATHS:
                    sdv.setVMNumberOfPaths(valueList.get(0));
                    break;
                case TOTALCAPACITY:
                    sdv.setVMTotalCapacity(valueList.get(0));
                    break;
                // The whole list of runtime names is kept as presentation names, and the first one
                // doubles as the path ID. For names [a, b], the path ID is a.
                case RUNTIMENAMES:
                    sdv.setVMPresentationNames(valueList);
                    sdv.setPathID(valueList.get(0));
                    break;
                default:
                    break;
            }
        }
    }

    private void setStorageDiskStorageInfo(ArrayDisk arrayDisk, StorageDiskViewImpl sdv)
            throws ArrayCommunicationException
    {
        // Read before the array query, although it is only used for the disk query further down.
        List<ArrayDiskAttribute> diskAttributes = arrayDisk.getSupportedAttributes();
        List<ArrayAttribute> arrayAttributes = new ArrayList<ArrayAttribute>();
        // Only the array's name and type are requested. Any other key that comes back reaches the
        // default branch and is ignored.
        arrayAttributes.add(ArrayAttribute.NAME);
        arrayAttributes.add(ArrayAttribute.TYPE);
        Array array = arrayDisk.getArray();
        Map<ArrayAttribute, List<String>> arrayData = array.queryAttributes(arrayAttributes);
        // The identifier is taken from getName() on the Array itself, independently of the NAME
        // attribute value queried above.
        sdv.setStorageArrayIdentifier(array.getName());
        for (ArrayAttribute at : arrayData.keySet())
        {
            List<String> valueList = arrayData.get(at);
            if (valueList.isEmpty())
                continue;

            switch (at)
            {
                case NAME:
                    sdv.setStorageArrayName(valueList.get(0));
                    break;
                case TYPE:
                    sdv.setStorageArrayType(valueList.get(0));
                    break;
                default:
                    break;
            }
        }
        Map<ArrayDiskAttribute, List<String>> diskData = arrayDisk.queryAttributes(diskAttributes);
        // An empty answer is treated as a disk that no longer exists on the array. Only the
        // placeholder name is set, and every other storage field is left as it was.
        if (diskData.isEmpty())
        {
            sdv.setStorageDiskName("Missing Disk");
            return;
        }
        for (ArrayDiskAttribute at : diskData.keySet())
        {
            List<String> valueList = diskData.get(at);
            if (valueList.isEmpty())
                continue;

            switch (at)
            {
                case DISK_NAME:
                    // A null or empty first value also gives the "Missing Disk" placeholder, so
                    // the name field is never set to an empty string.
                    if (valueList.get(0) != null && !valueList.get(0).isEmpty())
                    {
                        sdv.setStorageDiskName(valueList.get(0));
                    }
                    else
                    {
                        sdv.setStorageDiskName("Missing Disk");
                    }
                    break;
                case DISK_IDENTIFIER:
                    sdv.setStorageDiskID(valueList.get(0));
                    break;
                case DISK_TYPE:
                    sdv.setStorageDiskType(valueList.get(0));
                    break;
                case EMULATION_TYPE:
                    sdv.setStorageEmulationType(valueList.get(0));
                    break;
                case DISK_RAID_LEVEL:
                    if (!valueList.isEmpty())
                        sdv.setStorageRaidLevel(valueList.get(0));
                    break;
                case IS_THIN_PROVISIONED:
                    // The comparison ignores case, so "true" and "True" both count. Any other
                    // value, including "yes" or "1", gives false.
                    if ("TRUE".equalsIgnoreCase(valueList.get(0)))
                        sdv.setThinProvisioned(true);
                    else
                        sdv.setThinProvisioned(false);
                    break;
                case IS_REPLICATED:
                    if ("TRUE".equalsIgnoreCase(valueList.get(0)))
                        sdv.setReplicationStatus(true);
                    else
                        sdv.setReplicationStatus(false);
                    break;
                // Both keys feed the same field. If the map holds both, whichever comes later in
                // its key iteration overwrites the other.
                case TOTAL_CAPACITY:
                case REQUESTED_CAPACITY:
                    sdv.setStorageRequestedCapacity(valueList.get(0));
                    break;
                // Same rule as the capacity pair above: used and allocated capacity share one
                // field, and the last one iterated wins.
                case USED_CAPACITY:
                case ALLOCATED_CAPACITY:
                    sdv.setStorageAllocatedCapacity(valueList.get(0));
                    break;
                case DISK_GROUP_NAME:
                    sdv.setStorageDiskGroup(valueList.get(0));
                    break;
                case STORAGE_POOL_ID:
                    sdv.setStoragePoolName(valueList.get(0));
                    break;
                case DISK_GROUP_AVAILABLE_CAPACITY:
                case STORAGE_POOL_CAPACITY:
                    sdv.setStoragePoolCapacity(valueList.get(0));
                    break;
                // The whole list is stored, because a disk can have several clones.
                case CLONE_DISKS:
                    sdv.setCloneDiskNames(valueList);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public List<VirtualDiskViewImpl> getVMVirtualDisks(String token, String vcName,
                                                       String vmID) throws CfgException,
            NotAuthenticatedException
    {
        // Same authentication, request ID, logging and thread renaming as getVMStorageDisks, but
        // the views are built concurrently.
        String userName = af.validateToken(token);
        if (userName == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        String requestId = generateRequestId();
        String paramDesc = generateParameterDescription(
                new String[]{"VCenter Name", "VM ID"}, vcName, vmID);
        String requestDesc = requestId + ": User \"" + userName +
                             "\" requested to query for VM Virtual Disks";
        String startMessage = "Starting " + requestDesc;
        LoggingHelper.log(Severity.INFORMATION, startMessage, paramDesc, null);
        Thread.currentThread().setName(requestId);
        new ArrayList<VirtualDiskViewImpl>();
        String logMessage = "Error while trying to obtain virtual disk views for virtual machine " +
                            vmID + " on VCenter " + vcName;
        List<VirtualDiskViewImpl> result;
        try
        {
            // Any failure from the guest lookup or from the query threads is logged with the same
            // message and converted to CfgException. A CfgException from the collection step keeps
            // its message.
            result = getVMVirtualDiskViews(vf.getVGuest(vcName, vmID));
        }
        catch (VInvalidNameException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw new CfgException(e.getMessage());
        }
        catch (VConnectionFailureException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw new CfgException(e.getMessage());
        }
        catch (CfgException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw e;
        }
        catch (RuntimeException e)
        {
            LoggingHelper.logException(logMessage, e);
            throw new CfgException(e.getMessage());
        }
        catch (Error err)
        {
            LoggingHelper.logError(logMessage, err);
            throw new CfgException(err.getMessage());
        }
        // Completion is logged only after a result has been assigned. Every failure path has
        // already thrown above.
        String completeMessage = "Completing " + requestDesc;
        String resultDesc = generateParameterDescription(new String[]{"Result"}, result);
        LoggingHelper.log(Severity.INFORMATION, completeMessage, resultDesc, null);
        return result;
    }

    /**
     * One query per virtual disk and one per raw disk are submitted before any waiting. The pool
     * is then drained, and results are read only afterwards, so no query's fields are read while
     * it is still running.
     */
    private List<VirtualDiskViewImpl> getVMVirtualDiskViews(VGuest guest)
            throws VNoLongerExistsException, VConnectionFailureException, CfgException
    {
        List<QueryThread> queries = new ArrayList<QueryThread>();
        FixedThreadPool pool = new FixedThreadPool();
        try
        {
            for (VVirtualDisk vDisk : guest.getVirtualDisks())
            {
                VMVDQuery query = new VMVDQuery(vDisk);
                pool.addTask(query);
                queries.add(query);
            }
            for (VRawDisk rawDisk : guest.getRawDisks())
            {
                VMRDQuery query = new VMRDQuery(rawDisk);
                pool.addTask(query);
                queries.add(query);
            }
            pool.waitForCompletion();
            return waitForVDThreads(queries);
        }
        finally
        {
            pool.cancel();
            pool.shutdown();
        }
    }

    /**
     * A VMVDQuery can yield several views and a VMRDQuery yields exactly one. The result follows
     * submission order: all virtual disk views first, then raw disk views.
     */
    private List<VirtualDiskViewImpl> waitForVDThreads(List<? extends QueryThread> queries)
            throws CfgException
    {
        List<VirtualDiskViewImpl> result = new ArrayList<VirtualDiskViewImpl>();
        for (QueryThread t : queries)
        {
            if (t instanceof VMVDQuery)
            {
                VMVDQuery vdq = (VMVDQuery) t;
                // The first query with a recorded exception cancels all queries and ends
                // collection. Views already gathered are discarded.
                if (t.getException() != null)
                {
                    cancelQueries(queries);
                    throw new CfgException(t.getException());
                }
                result.addAll(vdq.getVirtualDiskView());
                continue;
            }
            if (t instanceof VMRDQuery)
            {
                VMRDQuery rdq = (VMRDQuery) t;
                if (t.getException() != null)
                {
                    cancelQueries(queries);
                    throw new CfgException(t.getException());
                }
                result.add(rdq.getVirtualDiskView());
            }
        }
        return result;
    }

    /**
     * Produces one VirtualDiskViewImpl per physical disk backing one virtual disk, each stamped
     * with the datastore ID, the VM ID and the guest's template flag.
     */
    private class VMVDQuery extends QueryThread
    {
        private String prefix = "VM virtual disk query thread";
        private VVirtualDisk vDisk;
        private List<VirtualDiskViewImpl> vdv;
        private String threadName;

        public VMVDQuery(VVirtualDisk vDisk)
        {
            super();
            this.vDisk = vDisk;
            // getId() is available once super() has returned, so the name is unique per query
            // object.
            threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        @Override
        public void run()
        {
            String info1 = "vmware virtual disk info";
            String info2 = vDisk.getName();
            CfgHelper.logThreadStart(threadName, info1, info2);
            try
            {
                String datastoreID = vDisk.getDatastore().getIdentifier();
                String vmID = vDisk.getVGuest().getIdentifier();
                List<VVirtualDiskAttribute> supportedAttributes = vDisk.getSupportedAttributes();
                // The only cancellation check comes after the first remote lookups and before the
                // guest and attribute queries. A cancelled query returns with vdv still null and e
                // still null.
                if (isCancelled())
                {
                    CfgHelper.logThreadCancel(threadName, info1, info2);
                    return;
                }
                VGuest guest = vDisk.getVGuest();
                List<VGuestAttribute> configAttributes = new ArrayList<VGuestAttribute>();
                configAttributes.add(VGuestAttribute.IS_TEMPLATE);
                List<String> valueList =
                        guest.getAttributes(configAttributes).get(VGuestAttribute.IS_TEMPLATE);
                boolean isTemplate = false;
                // An empty value list leaves isTemplate false. Boolean.valueOf gives true only for
                // "true", ignoring case.
                if (!valueList.isEmpty())
                    isTemplate = Boolean.valueOf(valueList.get(0));

                // Assigned only once the template check has succeeded. A failure before this point
                // leaves the getter returning null.
                vdv = new ArrayList<VirtualDiskViewImpl>();
                Map<VVirtualDiskAttribute, List<String>> vdData =
                        vDisk.getAttributes(supportedAttributes);
                // one view per physical disk backing this virtual disk
                for (String phyDiskName : vdData.get(VVirtualDiskAttribute.PHYSICALDISKNAME))
                {
                    // Each view is built from the same attribute map and then differs only in its
                    // physical disk name. Two names [p1, p2] give two views with identical
                    // datastore, VM and template fields.
                    VirtualDiskViewImpl view = cfg.createVirtualDisk(vdData);
                    view.setDatastoreID(datastoreID);
                    view.setVMID(vmID);
                    view.setIsTemplate(isTemplate);
                    view.setPhysicalDiskName(phyDiskName);
                    vdv.add(view);
                }
            }
            catch (VNoLongerExistsException e)
            {
                this.e = e;
                CfgHelper.logThreadException(threadName, info1, info2, e);
                return;
            }
            catch (VConnectionFailureException e)
            {
                this.e = e;
                CfgHelper.logThreadException(threadName, info1, info2, e);
                return;
            }

            // Reached only when every physical disk name has produced a view.
            CfgHelper.logThreadCompletion(threadName, info1, info2);
        }

        /**
         * Returns the live list, not a copy. It is meant to be read after the pool has terminated.
         */
        public Collection<? extends VirtualDiskViewImpl> getVirtualDiskView()
        {
            return vdv;
        }
    }

/*
 * Gathers configuration data for one virtual machine by combining the virtualization layer
 * (VFactory) with storage array queries, and returns host views and path views. The public entry
 * points validate the session token through the shared Authentication, rename the calling thread
 * to a request id, log start and completion, and turn every failure into a CfgException. Path
 * discovery starts one PathQuery thread per presentation. Each PathQuery submits a VMPathQuery
 * and, when an array path is known, a StoragePathQuery to a shared FixedThreadPool, and both write
 * into the same PathViewImpl. Query threads call back into the factory through a static instance
 * and report failures by storing an exception rather than throwing.
 */
/**
 *  This is the main class where all of the heavy-lifting of data discovery is done.
 */

    /**
     * Reads the attributes of one raw-mapped disk and turns them into a view through
     * createVirtualDiskFromRaw, then tags it with the owning guest's id and the physical disk
     * name.
     */
    private static class VMRDQuery extends QueryThread {
        private static String prefix = "VM raw disk query thread";
        private VRawDisk rDisk;
        private VirtualDiskViewImpl vdv;

        private String threadName;

        public VMRDQuery(VRawDisk rd) {
            this.rDisk = rd;
            // getId is unique per thread, giving names like "VM raw disk query thread-42" that tie
            // log lines to one worker.
            this.threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        @Override
        public void run() {
            String taskName = "vmware raw disk info";
            String itemId = rDisk.getName();
            CfgHelper.logThreadStart(threadName, taskName, itemId);

            try {
                String guestId = rDisk.getVGuest().getIdentifier();

                List attrList = rDisk.getSupportedAttributes();

                // Checked after the guest id and attribute list are fetched but before the
                // attribute values, which is the main query.
                if (isCancelled()) {
                    CfgHelper.logThreadCancel(threadName, taskName, itemId);
                    return;
                }

                // Every supported attribute is requested, so the switch in
                // createVirtualDiskFromRaw sees all keys it knows about.
                Map<VRawDiskAttribute,List<String>> vRdiskInfo = rDisk.getAttributes(attrList);
                vdv = cfg.createVirtualDiskFromRaw(vRdiskInfo);
                vdv.setVMID(guestId);
                vdv.setPhysicalDiskName(rDisk.getPhysicalDisk().getName());
            } catch (VNoLongerExistsException e) {
                // The failure is stored rather than thrown, and vdv stays null, so a reader must
                // check getException before using the view.
                this.e = e;
                CfgHelper.logThreadException(threadName, taskName, itemId, e);
                return;
            } catch (VConnectionFailureException e) {
                this.e = e;
                CfgHelper.logThreadException(threadName, taskName, itemId, e);
                return;
            }

            CfgHelper.logThreadCompletion(threadName, taskName, itemId);
        }

        /**
         * Null if the thread failed, was cancelled, or has not run.
         */
        public VirtualDiskViewImpl getVirtualDiskView() {
            return vdv;
        }
    }

    /**
     * Creates a VirtualDiskViewImpl object from a VM hash table of data
     *
     * @param vDiskInfo - Hash table of VM data
     * @return VirtualDiskViewImpl object
     */
    private VirtualDiskViewImpl createVirtualDisk(Map<VVirtualDiskAttribute,List<String>> vDiskInfo) {
        VirtualDiskViewImpl vd = new VirtualDiskViewImpl();

        // Every view built here is marked as a file-backed disk; the raw-disk variant uses a
        // different type.
        vd.setDSType("VMDK");

        for(VVirtualDiskAttribute	attr : vDiskInfo.keySet()) {
            List<String> attrValue  = vDiskInfo.get(attr);
            // Skipping empty lists keeps get(0) below from failing; each map value must be
            // non-null, though, or isEmpty throws.
            if(attrValue.isEmpty()){
                continue;
            }
            // Only the first value of each list is used, and attributes missing from this switch
            // are ignored, so their fields keep their defaults.
            switch(attr) {
            case DATASTORENAME:
                vd.setDatastoreName(attrValue.get(0));
                break;
            case VIRTUALDISKNAME:
                vd.setName(attrValue.get(0));
                break;
            case FILENAME:
                vd.setPath(attrValue.get(0));
                break;
            case ALLOCATED_SIZE:
                vd.setAllocatedSize(attrValue.get(0));
                break;
            case PROVISIONED_SIZE:
                vd.setTotalSize(attrValue.get(0));
                break;
            case VMWAREPROVISIONED_TYPE:
                vd.setVMThPStatus(attrValue.get(0));
                break;
            case MODE:
                vd.setMode(attrValue.get(0));
                break;
            case PHYSICALDISKNAME:
                String pd = attrValue.get(0);
                vd.setPhysicalDiskName(pd);
                break;
            case GUESTNAME:
                vd.setVMName(attrValue.get(0));
                break;
            }
        }

        return vd;
    }

    /**
     * Creates a VirtualDiskViewImpl object from a VM hash table of data
     *
     * @param vrDiskInfo - Hash table of VM data
     * @return VirtualDiskViewImpl object
     */
    private VirtualDiskViewImpl createVirtualDiskFromRaw(Map<VRawDiskAttribute,List<String>> vrDiskInfo) {
        // Raw-mapped disks have no datastore or thin provisioning of their own, so the type, the
        // datastore name and the provisioning status are fixed before any attribute is read.
        VirtualDiskViewImpl vd = new VirtualDiskViewImpl();
        vd.setDSType("RDM");
        vd.setDatastoreName("RDM");
        vd.setVMThPStatus("Thick");

        for (VRawDiskAttribute attr : vrDiskInfo.keySet()) {
            List<String> attrValue  = vrDiskInfo.get(attr);
            // Same rule as in createVirtualDisk: empty lists are skipped so get(0) cannot fail on
            // them.
            if(attrValue.isEmpty()){
                continue;
            }
            switch(attr) {

            case RAWDISKNAME:
                 vd.setName(attrValue.get(0));
                 break;
            case PHYSICALDISKNAME:
                 vd.setPhysicalDiskName(attrValue.get(0));
                 break;
            // A raw mapping reports a single size, so it fills both the total and the allocated
            // size.
            case SIZE:
                 vd.setTotalSize(attrValue.get(0));
                 vd.setAllocatedSize(attrValue.get(0));
                 break;
            case FILENAME:
                 vd.setPath(attrValue.get(0));
                 break;
            case GUESTNAME:
                 vd.setVMName(attrValue.get(0));
                 break;
            case DISKMODE:
                 vd.setMode(attrValue.get(0));
                 break;
            }
        }

        return vd;
    }

    /**
     * Queries Storage Manager for a presentation with the corresponding LUN, host port WWN, and array port WWN
     *
     * @param arrayPortWWN - WWN of the array port which the path terminates in
     * @param lunNumber - LUN number which the path terminates in
     * @param hostPortWWN - host port WWN which the path originates from
     *
     * @return ArrayDisk that the path terminates in
     * @throws CfgException - SM exceptions are encapsulated as CfgExceptions
     */
    private ArrayDisk getArrayDisk(WWN arrayPortWWN,long lunNumber,WWN hostPortWWN) throws CfgException {
        // Used as the title of every log entry this method writes.
        String taskName = "Failed to retrieve storage array disk object";

        /*
         * It's possible for us to not find this array because we
         * don't manage it.
         */
        Array array = getArrayByPort(arrayPortWWN);
        // An unmanaged array is not an error: the method returns null, and the caller treats that
        // as no array disk.
        if (array == null) {
            if (LoggingHelper.isTraceEnabled()) {
                String details = "Failed to find array with port WWN " + arrayPortWWN + ".  Array may not be managed.";
                LoggingHelper.log(Severity.DEBUG, taskName, details, null);
            }
            return null;
        }

        ArrayDiskPresentationPath path = null;
        try {
            // Unlike the missing-array case, a communication failure here is raised as an Error
            // carrying a localized message; the public methods catch Error and wrap it in a
            // CfgException.
            path = array.getPath(arrayPortWWN,hostPortWWN,lunNumber);
        } catch(ArrayCommunicationException ace) {
            String message = InternationalHelper.getInternationalString(
                    InternationalStringConstants.CfgFactoryImpl_CannotFindArrayPortError,
                    arrayPortWWN);
            throw new Error(message);
        }

        // So we got an array, and can query it properly...
        // If we don't have a path, there is no presentation.
        if(path == null) {
            // Logged at ERROR severity, but only when trace logging is on; the Error thrown below
            // is raised either way.
            if (LoggingHelper.isTraceEnabled()) {
                String details = "Presentation path does not exist for host port: " + hostPortWWN + " on array with port " + arrayPortWWN + " and lun number " + lunNumber;
                LoggingHelper.log(Severity.ERROR, taskName, details, null);
            }

            // A managed array with no matching path means the presentation does not exist, so this
            // is fatal like the communication failure above.
            String message = InternationalHelper.getInternationalString(
                    InternationalStringConstants.CfgFactoryImpl_NoPresentationError,
                    hostPortWWN,
                    arrayPortWWN,
                    Long.valueOf(lunNumber));
            throw new Error(message);
        }

        ArrayDisk arrayDisk = null;
        try {
            // A failure at this last step is logged and returns null instead of throwing, so only
            // array or path failures abort the caller.
            arrayDisk = path.getArrayDisk();
        } catch(ArrayCommunicationException ace) {
            LoggingHelper.logException("Failed to get array disk on host port: " + hostPortWWN + " on array with port " + arrayPortWWN + " and lun number " + lunNumber, ace);
            return null;
        }

        // A null disk without an exception is only traced, and null is returned silently
        // otherwise.
        if (arrayDisk == null && LoggingHelper.isTraceEnabled()) {
            String details = "Failed to get array disk on host port: " + hostPortWWN + " on array with port " + arrayPortWWN + " and lun number " + lunNumber;
            LoggingHelper.log(Severity.TRACE, taskName, details, null);
        }

        return arrayDisk;
    }

    /**
     *
     * {@inheritDoc} <br>
     * This method first generates a thread name and sets it as the name for the requesting thread and
     * sets up the logging of the entry and exit arguments for informational logging.
     *
     */
    @Override
    public List<HostViewImpl> getVMHosts(String sessionID, String vcName, String vmGuestID) throws CfgException,NotAuthenticatedException
    {
        // Validate token
        String userID = af.validateToken(sessionID);
        // Authentication is checked before any logging or thread renaming, so rejected calls leave
        // no request id behind.
        if (userID==null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        // Setup logging...
        String threadName = generateRequestId();
        // Names are paired by position with the values that follow, here vcName and vmGuestID.
        String[] argNames = {"VCenter Name".intern(), "VM ID".intern()};
        String argNamesString = generateParameterDescription(argNames,vcName,vmGuestID);
        String loggingString = threadName + ": User \"" + userID + "\" requested to query for VM Hosts";

        String beginMessage = "Starting " + loggingString;
        LoggingHelper.log(Severity.INFORMATION, beginMessage, argNamesString, null);

        // Renaming the request thread makes later log lines carry the request id; the name is not
        // restored on return.
        Thread.currentThread().setName(threadName);
        List<HostViewImpl> hvList = new ArrayList<HostViewImpl>();

        String message = "Error while trying to obtain host views for virtual machine " + vmGuestID + " on VCenter " + vcName;

        try {
            VGuest guest = vf.getVGuest(vcName, vmGuestID);
            VHost currentHost = guest.getCurrentHost();
            // Builds views for every host the guest can run on; getHostViews returns them keyed by
            // VHost so they can be matched against the current host.
            Map<VHost,HostViewImpl> hvMap = getHostViews(vcName,guest.getAllHosts());

            // Correctly mark the current host for display
            for(VHost vH : hvMap.keySet()) {
                HostViewImpl hvi = hvMap.get(vH);
                if(currentHost.equals(vH)) {
                    hvi.setIsCurrentOwner(true);
                } else {
                    hvi.setIsCurrentOwner(false);
                }
            }

            hvList.addAll(hvMap.values());
        } catch (VInvalidNameException vine) {
            LoggingHelper.logException(message, vine);
            throw new CfgException(vine.getMessage());
        } catch (VNoLongerExistsException vnlee) {
            LoggingHelper.logException(message, vnlee);
            throw new CfgException(vnlee.getMessage());
        } catch (VConnectionFailureException vcfe) {
            LoggingHelper.logException(message, vcfe);
            throw new CfgException(vcfe.getMessage());
        } catch (RuntimeException re) {
            LoggingHelper.logException(message, re);
            throw new CfgException(re.getMessage());
        } catch(Error e) {
            LoggingHelper.logError(message, e);
            throw new CfgException(e.getMessage());
        }

        String completeMessage = "Completing " + loggingString;
        // The whole result list is written into the completion log entry.
        String argsString = generateParameterDescription(new String[]{"Result"}, hvList);

        LoggingHelper.log(Severity.INFORMATION, completeMessage, argsString, null);

        return hvList;
    }


    /**
     * Computes one host's multipath status from its physical disks and stores it in the shared
     * host view. Cancellation is honoured only before the check starts.
     */
    private static class CheckHostMultiPath extends QueryThread {
        private static String prefix = "Host multipath query thread";
        private HostViewImpl hv;
        private List<? extends VPhysicalDisk> pDisks;

        private String threadName;

        public CheckHostMultiPath(List<? extends VPhysicalDisk> pDisks,HostViewImpl hv) {
            this.hv = hv;
            this.pDisks = pDisks;

            this.threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        @Override
        public void run() {
            String hostId = hv.getHostId();
            String taskName = "host multipath info";

            CfgHelper.logThreadStart(threadName, taskName, hostId);

            if (isCancelled()) {
                CfgHelper.logThreadCancel(threadName, taskName, hostId);
                return;
            }

            try {
                hv.setMultiPathStatus(cfg.checkMultipath(pDisks));
            } catch (VNoLongerExistsException e) {
                this.e = e;
                CfgHelper.logThreadException(threadName, taskName, hostId, e);
                return;
            } catch (VConnectionFailureException e) {
                this.e = e;
                CfgHelper.logThreadException(threadName, taskName, hostId, e);
                return;
            } catch (ArrayCommunicationException e) {
                this.e = e;
                CfgHelper.logThreadException(threadName, taskName, hostId, e);
                return;
            }

            CfgHelper.logThreadCompletion(threadName, taskName, hostId);
        }

    }

    /**
     * Determines whether any of the passed in physical disks has more than one presentation (multipathing)
     *
     * @param pDisks - disks to be examined
     * @return string representation of the HostMultipathStatus enum
     * @throws VNoLongerExistsException
     * @throws VConnectionFailureException
     */
    private String checkMultipath(List<? extends VPhysicalDisk> pDisks) throws VNoLongerExistsException, VConnectionFailureException, ArrayCommunicationException {
        // Returns YES at the first disk with more than one presentation; for disks with 1, 1 and 2
        // presentations, the loop stops at the third. An empty list, or disks with at most one
        // presentation each, gives NO.
        for (VPhysicalDisk vpd : pDisks) {
            List<? extends VPresentation> vPresentations = vpd.getPresentations();
            if (vPresentations.size() > 1) {
                return HostMultipathStatus.YES.toString();
            }
        }

        return HostMultipathStatus.NO.toString();
    }

    /**
     *
     * {@inheritDoc} <br>
     * This method first generates a thread name and sets it as the name for the requesting thread and
     * sets up the logging of the entry and exit arguments for informational logging.
     *
     */
    @Override
    public List<PathViewImpl> getVMPaths(String sessionID, String vcName, String vmGuestId) throws CfgException,NotAuthenticatedException
    {
        String userID = af.validateToken(sessionID);
        // Same token rule as getVMHosts: an unknown session is rejected before any work or
        // logging.
        if (userID==null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        // Setup logging...
        String threadName = generateRequestId();
        String[] argNames = {"VCenter Name".intern(), "VM ID".intern()};
        String argNamesString = generateParameterDescription(argNames,vcName,vmGuestId);
        String loggingString = threadName + ": User \"" + userID + "\" requested to query for VM Paths";

        String beginMessage = "Starting " + loggingString;
        LoggingHelper.log(Severity.INFORMATION, beginMessage, argNamesString, null);

        Thread.currentThread().setName(threadName);
        List<PathViewImpl> pvList = null;
        String message = "Failed to obtain path views for virtual machine " + vmGuestId + " on VCenter " + vcName;

        try {
            VGuest guest = vf.getVGuest(vcName, vmGuestId);
            pvList = getVMPathViews(guest);
        } catch (VInvalidNameException vine) {
            LoggingHelper.logException(message, vine);
            throw new CfgException(vine.getMessage());
        } catch (VNoLongerExistsException vnlee) {
            LoggingHelper.logException(message, vnlee);
            throw new CfgException(vnlee.getMessage());
        } catch (VConnectionFailureException vcfe) {
            LoggingHelper.logException(message, vcfe);
            throw new CfgException(vcfe.getMessage());
        } catch (CfgException cfge) {
            LoggingHelper.logException(message, cfge);
            throw cfge;
        } catch (ArrayCommunicationException ace) {
            LoggingHelper.logException(message, ace);
            throw new CfgException(ace.getMessage());
        } catch (RuntimeException re) {
            LoggingHelper.logException(message, re);
            throw new CfgException(re.getMessage());
        } catch(Error e) {
            LoggingHelper.logError(message, e);
            throw new CfgException(e.getMessage());
        }

        String completeMessage = "Completing " + loggingString;
        String argsString = generateParameterDescription(new String[]{"Result"}, pvList);

        LoggingHelper.log(Severity.INFORMATION, completeMessage, argsString, null);

        return pvList;
    }

    /**
     * Queries both Storage Manager and vSphere in query threads to get object data for all paths on the device
     *
     * @param vg - the VM to be queried
     * @return list of PathViewImpl objects, one for every VPresentation on the VM
     * @throws CfgException
     * @throws VConnectionFailureException
     * @throws VNoLongerExistsException
     */
    private List<PathViewImpl> getVMPathViews(VGuest vg) throws VNoLongerExistsException, VConnectionFailureException, CfgException, ArrayCommunicationException {
        // Builds one PathQuery per presentation of every physical disk behind the guest's raw and
        // virtual disks, then waits for them and for the pool tasks they submit, and collects the
        // views in submission order.
        List<PathQuery> queries = new ArrayList<PathQuery>();
        FixedThreadPool pool = new FixedThreadPool();

        List<VPhysicalDisk> pDisks = new ArrayList<VPhysicalDisk>();

        try {
            // Raw-disk backing disks come first, then virtual-disk backing disks; this fixes the
            // order of the returned views.
            pDisks.addAll(getRawPhysicalDisks(vg.getRawDisks()));

            pDisks.addAll(getPhysicalDisks(vg.getVirtualDisks()));

            for (VPhysicalDisk pDisk : pDisks) {
                List<? extends VPresentation> vpl = pDisk.getPresentations();

                for(VPresentation vp : vpl) {
                    ArrayDiskPresentationPath adp = null;

                    WWN arrayPortWWN = vp.getArrayPortWWN();
                    // A null path tells PathQuery to label the disk itself, because no array data
                    // is available; that happens with no array port, an unmanaged array, or no
                    // matching path.
                    if (arrayPortWWN == null) {
                        // Local disks will not have arrayPortWWNs

                        PathQuery query = new PathQuery(adp,vp,pool);
                        query.start();
                        queries.add(query);
                        continue;
                    }

                    WWN hostWWN = vp.getHostPortWWN();
                    long LUN = vp.getLUNNumber();

                    Array array = getArrayByPort(arrayPortWWN);

                    if(array == null) {
                        PathQuery query = new PathQuery(adp,vp,pool);
                        query.start();
                        queries.add(query);
                        continue;
                    }

                    // An ArrayCommunicationException here leaves the loop. PathQuery threads
                    // already started keep running, and the finally block stops their queued
                    // subtasks.
                    adp = array.getPath(arrayPortWWN,hostWWN,LUN);
                    if (adp == null) {
                        PathQuery query = new PathQuery(adp,vp,pool);
                        query.start();
                        queries.add(query);
                        continue;
                    }

                    PathQuery query = new PathQuery(adp,vp,pool);
                    query.start();
                    queries.add(query);
                }
            }

            // All PathQuery threads must end before waitForCompletion, because it shuts the pool
            // down and addTask then drops tasks; joining first ensures every subtask is queued.
            // The isAlive loop retries the join after an interrupt.
            for (PathQuery qt : queries) {
                while(qt.isAlive()){
                    try {
                        qt.join();
                    } catch (InterruptedException e) {

                    }
                }
            }

            // Blocks until every VMPathQuery and StoragePathQuery has finished writing into its
            // view.
            pool.waitForCompletion();

            return getPathViews(queries);
        } finally {
            // After success, the pool has already terminated and this changes nothing. After an
            // exception, it flags the subtasks already accepted so queued ones skip their work,
            // and refuses submissions from PathQuery threads still running.
            pool.cancel();
            pool.shutdown();
        }
    }

    /**
     * The first query holding an exception aborts the whole result and becomes the cause of the
     * CfgException. Otherwise, one view per query is returned in query order.
     */
    private List<PathViewImpl> getPathViews(List<PathQuery> queries)  throws CfgException {
        List<PathViewImpl> pvList = new ArrayList<PathViewImpl>();

        for (PathQuery qt : queries) {
            Exception e = qt.getException();

            if (e != null) {
                throw new CfgException(e);
            }

            pvList.add(qt.getPathView());
        }

        return pvList;
    }

    /**
     * Fills the virtualization-side fields of the shared path view through setVMPathInfo. Failures
     * are stored in e rather than thrown.
     */
    private static class VMPathQuery extends QueryThread {
        private static String prefix = "Path vmware query thread";
        private VPresentation vp;
        private PathViewImpl pv;
        private String threadName;

        public VMPathQuery(VPresentation vp, PathViewImpl pv) {
            this.vp = vp;
            this.pv = pv;

            this.threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        @Override
        public void run() {
            String taskName = "vmware path info";
            String itemId = vp.getName();

            CfgHelper.logThreadStart(threadName, taskName, itemId);

            if (isCancelled()) {
                CfgHelper.logThreadCancel(threadName, taskName, itemId);
                return;
            }

            try {
                cfg.setVMPathInfo(vp, pv);
            } catch (VNoLongerExistsException e) {
                this.e = e;
                CfgHelper.logThreadException(threadName, taskName, itemId, e);
                return;
            } catch (VConnectionFailureException e) {
                this.e = e;
                CfgHelper.logThreadException(threadName, taskName, itemId, e);
                return;
            }

            CfgHelper.logThreadCompletion(threadName, taskName, itemId);
        }
    }

    /**
     * Fills the array-side fields of the shared path view through setStoragePathInfo. The path
     * must be non-null, since run dereferences it to build the log id before anything else.
     */
    private static class StoragePathQuery extends QueryThread {
        private static String prefix = "Path storage query thread";
        private ArrayDiskPresentationPath adp;
        private VPresentation vp;
        private PathViewImpl pv;
        private String threadName;

        public StoragePathQuery(ArrayDiskPresentationPath adp, VPresentation vp, PathViewImpl pv) {
            this.adp = adp;
            this.pv = pv;
            this.vp = vp;

            this.threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        @Override
        public void run() {
            String taskName = "storage path info";
            // Example id: "Presentation path with array port: <wwn>, host port: <wwn>, and lun 3".
            String itemId = "Presentation path with array port: " + adp.getArrayPortWWN().toString() + ", host port: " + adp.getHostPortWWN().toString() + ", and lun " + adp.getLUN();

            CfgHelper.logThreadStart(threadName, taskName, itemId);

            if (isCancelled()) {
                CfgHelper.logThreadCancel(threadName, taskName, itemId);
                return;
            }

            try {
                cfg.setStoragePathInfo(adp, vp, pv);
            } catch (ArrayCommunicationException e) {
                this.e = e;
                CfgHelper.logThreadException(threadName, taskName, itemId, e);
                return;
            }

            CfgHelper.logThreadCompletion(threadName, taskName, itemId);
        }
    }

    /**
     * Coordinates the two lookups for one presentation: it labels paths that have no array data
     * and submits the subtasks to the shared pool. It does not wait for them, so the view is
     * complete only once the pool has drained.
     */
    private static class PathQuery extends QueryThread {
        private static String prefix = "Path query thread";
        private ArrayDiskPresentationPath adp;
        private VPresentation vp;
        /**
         * Created up front, so getPathView never returns null even when the subtasks fail or are
         * skipped.
         */
        private PathViewImpl pv = new PathViewImpl();
        private FixedThreadPool pool;

        private String threadName;

        public PathQuery(ArrayDiskPresentationPath adp,VPresentation vp, FixedThreadPool pool) {
            this.adp = adp;
            this.vp = vp;
            this.pool = pool;

            this.threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        @Override
        public void run() {
            String taskName = "path info";
            String itemId = vp.getName();

            CfgHelper.logThreadStart(threadName, taskName, itemId);

            VMPathQuery vmq = new VMPathQuery(vp,pv);

            StoragePathQuery spq = null;

            // With an array path, array data supplies the disk identity; without one, a label is
            // set here instead.
            if(adp != null)
            {
                spq = new StoragePathQuery(adp,vp,pv);
            } else {
                // Make a best-effort guess as to whether the disk is local or unmanaged.
                try {
                    VHostBusAdapterType type = vp.getHostPortType();
                    // Fibre Channel or iSCSI ports mean SAN storage on an array that is not
                    // managed; any other port type is taken to be a local disk.
                    if(VHostBusAdapterType.FIBRE_CHANNEL.equals(type) || VHostBusAdapterType.ISCSI.equals(type)) {
                        // SAN port type, but the array is not managed
                        pv.setDiskID("Unmanaged Disk");
                    } else {
                        // Local disks...
                        pv.setDiskID("Local Disk");
                    }
                }
                catch(Exception e) {
                    // We failed to determine the type so indicate as much...
                    String details = "Could not determine port type for path " + itemId;
                    // Any failure while reading the port type falls back to the local-disk label
                    // and is logged only at debug level.
                    LoggingHelper.log(Severity.DEBUG, details, null, "Marking disk as local.");
                    pv.setDiskID("Local Disk");
                }
            }

            // Checked before submitting anything, so a cancelled query puts no work on the pool.
            if (isCancelled()) {
                CfgHelper.logThreadCancel(threadName, taskName, itemId);
                return;
            }

            // If the pool has already been shut down, this submission is silently dropped and the
            // view keeps only the label set above.
            pool.addTask(vmq);

            if(spq != null) {
                pool.addTask(spq);
            }

            // In case pool was cancelled after getting caught up with above adds
            if (isCancelled()) {
                vmq.cancel();
                if (spq != null)
                    spq.cancel();

                CfgHelper.logThreadCancel(threadName, taskName, itemId);
                return;
            }

            // Completion here means the subtasks were submitted, not that they finished.
            CfgHelper.logThreadCompletion(threadName, taskName, itemId);
        }

        /**
         * The returned view is shared with the subtasks and is fully filled only after the pool
         * has completed.
         */
        public PathViewImpl getPathView() {
            return pv;
        }
    }

/*
 * Answers two authenticated configuration queries: replica views for a virtual machine and HBA
 * views for a host. Each query fans per-object work out to its own FixedThreadPool and gathers the
 * filled views once the pool has terminated. Each public query checks the session token, logs
 * start and completion, turns every failure into a CfgException, and cancels and shuts down its
 * pool in a finally block. For replicas, getVMReplicas maps each physical disk to an array disk
 * and starts one ReplicaQuery thread per replicated disk; those threads submit StorageReplicaQuery
 * and VMReplicaQuery tasks that fill shared ReplicationViewImpl objects. Two further helpers fill
 * a PathViewImpl from the VM-side and array-side attributes of a presentation path.
 */
/**
 * Implementation of the {@link CfgFactory <code>CfgFactory</code>} interface; 
 * a singleton for creating configuration related views.
 */

	/* Set the attributes of a path view, starting with VM specific info 
	**
	** @param path The path to query
	** @param pathView The view to populate
	**
	** @throws VNoLongerExistsException
	** @throws VConnectionFailureException
	*/
	private void setVMPathInfo(VPresentation path, PathViewImpl pathView) 
		throws VNoLongerExistsException, VConnectionFailureException {
		
		// The host identifier comes from the presentation's host object rather than from the
		// attribute map.
		pathView.setHostID(path.getHost().getIdentifier());
		// Requests every supported attribute in one call; each attribute maps to a list of values.
		Map<VPresentationAttribute, List<String>> attrs = 
			path.getAttributes(path.getSupportedAttributes());
			
		// populate the attributes if there are values
		Iterator<VPresentationAttribute> attrIt = 
			attrs.keySet().iterator();
		while (attrIt.hasNext()) {
			VPresentationAttribute pa = attrIt.next();
			List<String> pathValList = attrs.get(pa);
			// Attributes with no values leave the matching field untouched; for the others only
			// the first value is used, and attributes not listed below are ignored.
			if (pathValList.isEmpty()) continue;
			switch (pa) {
				case CANONICALNAME:
					pathView.setPathID(pathValList.get(0));
					break;
				case HOSTNAME:
					pathView.setHostName(pathValList.get(0));
					break;
				case PATH_STATE:
					pathView.setActivePath(pathValList.get(0));
					break;
				case ARRAYPORTWWN:
					pathView.setArrayPortWWN(pathValList.get(0));
					break;
				case HOSTPORTWWN:
					pathView.setHostPortWWN(pathValList.get(0));
					break;
				case LUN:
					pathView.setLunNumber(pathValList.get(0));
					break;
			}
		}
	}
	
	
	/* Set the storage specific path info    
	**
	** @param path The path to query
	** @param vmPath The VM path associated with the path
	** @param pathView The view to populate
	**
	** @throws ArrayCommunicationException
	*/
	private void setStoragePathInfo(ArrayDiskPresentationPath ap, 
			VPresentation vmPath, PathViewImpl pathView) 
			throws ArrayCommunicationException {

		Array array = ap.getArray();
		
		// set the array and array disk name
		pathView.setArrayName(array.getDisplayName());
		
		ArrayProtocol protocol = ap.getProtocol();
		pathView.setArrayType(array.getType());
		
		ArrayDisk ad = ap.getArrayDisk();
		
		// Fetched up front but queried only when the path has an array disk.
		List<ArrayDiskPresentationPathAttribute> attrs = ap.getSupportedAttributes();
		
		// Without an array disk, FC or iSCSI paths are reported as a missing disk and any other
		// protocol as a local one; port WWNs and LUN then come from the path object's own getters.
		if (ad == null) {
			// Local and missing disk paths do not have associated disks 
			switch (protocol) {
				case FC:
				case ISCSI:
					pathView.setDiskID("Missing Disk");
					break;
				default:
					pathView.setDiskID("Local Disk");
					break;	
			}

			pathView.setArrayPortWWN(ap.getArrayPortWWN().toString());
			pathView.setHostPortWWN(ap.getHostPortWWN().toString());
			pathView.setLunNumber(ap.getLUN().toString());
			
		} else {
			String diskName = ad.getDiskDisplayName();
			// A null or empty display name is reported the same way as a missing disk.
			if (diskName == null || diskName.isEmpty()) {
				pathView.setDiskID("Missing Disk");
			} else {
				pathView.setDiskID(diskName);
			}
			
			// other attributes more complicated
			Map<ArrayDiskPresentationPathAttribute, List<String>> pathAttrs = ap.queryAttributes(attrs);
			// The value index used for every attribute below; it stays 0 unless the array port
			// lists more than one IP address.
			int ix = 0;
			
			// if the array port has several IP addresses, pick the one 
			// matching the VM's iSCSI target IP (without its port)
			List<String> apIPs = pathAttrs.get(ArrayDiskPresentationPathAttribute.ARRAY_PORT_IP_ADDRESS);
			if (apIPs != null && apIPs.size() > 1) {
				// If the VM-side lookup throws either caught exception, ix stays 0 and the first
				// value of each attribute is used.
				try {
					// get the target IP if one exists
					VPresentationAttribute vpa = VPresentationAttribute.ISCSI_TARGET_IP_ADDRESS;
					List<VPresentationAttribute> vpas = Collections.singletonList(vpa);
					Map<VPresentationAttribute, List<String>> vmTargetIps = vmPath.getAttributes(vpas);
					List<String> tIPs = vmTargetIps.get(vpa);
					String vmTargetIP = tIPs.get(0);
					
					if (vmTargetIP != null) {
						ix = apIPs.indexOf(vmTargetIP.substring(0,vmTargetIP.indexOf(':')));
					}
					
					// A target IP that is not among the port's addresses makes indexOf return -1,
					// which falls back to the first entry.
					if (ix < 0) ix = 0; // correct -1 to 0
				} catch (VNoLongerExistsException e) {
				} catch (VConnectionFailureException e) {
				}
			}
			
			Iterator<ArrayDiskPresentationPathAttribute> attrIt = 
				pathAttrs.keySet().iterator();
			
			while(attrIt.hasNext()) {
				ArrayDiskPresentationPathAttribute pa = attrIt.next();
				List<String> pathValList = pathAttrs.get(pa);
				if (pathValList == null || pathValList.isEmpty()) continue;
				String val = null;
				// Lists shorter than the chosen index fall back to their first value, so
				// single-valued attributes are not affected by ix.
				if (pathValList.size() > ix) {
					val = pathValList.get(ix);
				} else {
					val = pathValList.get(0);
				}
				// Attributes not listed below leave the view unchanged.
				switch (pa) {
					case ARRAY_PORT_WWN:
						pathView.setArrayPortWWN(val);
						break;
					case ARRAY_PORT_NAME:
						pathView.setArrayPortName(val);
						break;
					case ARRAY_PORT_OPERATIONAL_STATUS:
						pathView.setArrayPortOpStatus(val);
						break;
					case ARRAY_PORT_CONNECTION_STATUS:
						pathView.setArrayPortConnectionStatus(val);
						break;
					case ARRAY_PORT_SPEED:
						pathView.setArrayPortSpeed(val);
						break;
					case HOST_GROUP_NAME:
						pathView.setHostGroupName(val);
						break;
					case HOST_WWN:
						pathView.setHostPortWWN(val);
						break;
					case HOST_MODE:
						pathView.setHostMode(val);
						break;
					case HOST_ACCESS:
						pathView.setAccessMode(val);
						break;
					case IS_PREFERRED_PATH:
						pathView.setPreferredPath(val);
						break;
					case LUN_NUMBER:
						pathView.setLunNumber(val);
						break;
					case CONTROLLER_NAME:
						pathView.setArrayControllerName(val);
						break;
				}
			}
		}
	}

	
	/**
	 * Retrieves the VM Replica Views for the given VM on the given VCenter.
	 *
	 * @param enc the session token
	 * @param vCenterName name of the VCenter
	 * @param vmId the identifier of the virtual machine
	 * @return A list of views 
	 * @throws CfgException
	 * @throws NotAuthenticatedException
	 */
	@Override
	public List<ReplicationViewImpl> getVMReplicas(String enc, String vCenterName,
		String vmId) throws CfgException, NotAuthenticatedException{
		
		// A null user means the token was rejected; nothing is logged or queried in that case.
		String user = af.validateToken(enc);
		if (user == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		// The request id prefixes the start and completion log messages and becomes the calling
		// thread's name below.
		String id = generateRequestId();
		String source = null;
		String destination = null;
		String errorMsg = null;

		// Logged with every failure caught below.
		errorMsg = "Failed to obtain replication views for virtual machine " + vmId + 
			" on VCenter " +
			vCenterName;
			
		source = vCenterName;
		destination = vmId;
		
		String description = generateParameterDescription(
			new String[] {"VCenter Name", "VM ID"}, source, destination);

		String message = id + ": User \"" + user
			+ "\" requested to query for VM Replicas";
		
		LoggingHelper.log(Severity.INFORMATION, "Starting " + message, 
			description, null);
	
		// The calling thread keeps this name afterwards; it is not restored.
		Thread.currentThread().setName(id);
		
		List<ReplicationViewImpl> vReplicaViews = null;
		// Only physical disks whose array disk reports at least one replica get an entry; HashMap
		// iteration order decides the order of the returned views.
		Map<VPhysicalDisk, List<ArrayDiskReplica>> pdMap = 
			new HashMap<VPhysicalDisk, List<ArrayDiskReplica>>();
		List<ReplicaQuery> queries = new ArrayList<ReplicaQuery>();
		
		// A new pool per request, so concurrent requests never share executor threads or task
		// lists.
		FixedThreadPool pool = new FixedThreadPool();
		try {
			VGuest vmGuest = vf.getVGuest(vCenterName, vmId);

			// retrieve the physical disks behind the virtual and raw disks of the VM
			List<VPhysicalDisk> pDisks = getPhysicalDisks(vmGuest.getVirtualDisks());
			
			// Physical disks behind raw disks are appended to those behind virtual disks, so both
			// kinds are examined the same way.
			pDisks.addAll(getRawPhysicalDisks(vmGuest.getRawDisks()));
	
			// An array disk reached from two physical disks is queried, and reported, only for the
			// first of them.
			List<ArrayDisk> checkedDisks = new ArrayList<ArrayDisk>();
	
			// for each physical disk find the array disk behind its first 
			// resolvable presentation and collect that disk's replicas
			for (VPhysicalDisk pd : pDisks) {

				List<? extends VPresentation> presentations = pd.getPresentations();
	
				for (VPresentation vmPath: presentations) {
					WWN arrayPortWWN = vmPath.getArrayPortWWN();
					
					// A presentation with no array port WWN cannot be mapped to an array, so the
					// next presentation is tried.
					if (arrayPortWWN == null) continue; 
					
					WWN hostPortWWN = vmPath.getHostPortWWN();
					long hostLun = vmPath.getLUNNumber();
					
					Array array = getArrayByPort(arrayPortWWN);
					// A null array means no array is known for that port; the next presentation is
					// tried.
					if (array == null) continue;
					
					
					ArrayDiskPresentationPath targetPath =
						array.getPath(arrayPortWWN, hostPortWWN,
								hostLun);
					if (targetPath == null) continue;
					
					ArrayDisk	 ad = targetPath.getArrayDisk();
					if (ad == null) continue;
					
					// skip array disks already queried
					if (checkedDisks.contains(ad)) {
						// Ends the search for this whole physical disk, not just this
						// presentation, because its array disk was already handled earlier.
						break;
					}
					
					checkedDisks.add(ad);
					
					List<ArrayDiskReplica> replicas = new ArrayList<ArrayDiskReplica>();
					// Array types which do not support replicas will 
					// throw an UnsupportedOperationException
					try {
						// Gathered into a local list so that the emptiness check below also covers
						// arrays that throw.
						replicas.addAll(ad.getReplications());
					} catch (UnsupportedOperationException uoe) {}
					
					if (!replicas.isEmpty()) {
						// have at least one replica so add to replicated disks
						pdMap.put(pd, new ArrayList<ArrayDiskReplica>(replicas));
					}
					// Only the first presentation that resolves to an array disk is used, whether
					// or not it had replicas.
					break;
	
				}
			}
			
			// iterate over replicated disks and call set info
			for (VPhysicalDisk pd : pdMap.keySet()) {
				// Each ReplicaQuery runs as its own started thread outside the pool and submits
				// its subtasks to the shared pool.
				ReplicaQuery rq = new ReplicaQuery(pd, pdMap.get(pd), pool);
				rq.start();
				queries.add(rq);
			}
			
			// wait for the queries to submit their tasks before waiting on the pool
			for(ReplicaQuery rq : queries) {
				// All joins must finish before waitForCompletion shuts the pool down; a
				// ReplicaQuery still submitting after that would have its tasks dropped by
				// addTask. The loop retries join after an interrupt until the thread is dead.
				while (rq.isAlive()) {
					try {
						rq.join();
					} catch (InterruptedException e) {}
				}
			}
			
			// Blocks until every storage and VM replica task has ended.
			pool.waitForCompletion();
			// A failure recorded in any ReplicaQuery becomes a CfgException here, which is caught
			// and logged below.
			vReplicaViews = getReplicaViews(queries);
			
		} catch (VInvalidNameException e) {
			LoggingHelper.logException(errorMsg, e);
			// Checked VM and array exceptions are rewrapped with only their message, so the
			// original stack trace is logged here but not passed on.
			throw new CfgException(e.getMessage());
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (CfgException e) {
			LoggingHelper.logException(errorMsg, e);
			// A CfgException, including one from getReplicaViews, is rethrown unchanged after
			// logging.
			throw e;
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (RuntimeException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(errorMsg, e);
			throw new CfgException(e.getMessage());
		} finally {
			// Runs on success too; after a failure it flags the tasks still queued so they return
			// at once, and shutdown does not wait for running ones.
			pool.cancel();
			pool.shutdown();
		}

	
		// Reached only on success; a VM with no replicated disks yields an empty list.
		description = generateParameterDescription(new String[] {"Result"}, vReplicaViews);
		
		LoggingHelper.log(Severity.INFORMATION, "Completing " + message, 
			description, null);

		return vReplicaViews;
	}
	
	
	/**
	 * Concatenates each ReplicaQuery's views in query order, but throws a CfgException wrapping
	 * the first stored exception it meets, so one failed query discards every result.
	 */
	private List<ReplicationViewImpl> getReplicaViews(List<ReplicaQuery> queries) throws CfgException {
		List<ReplicationViewImpl> rvs = new ArrayList<ReplicationViewImpl>();
		for (ReplicaQuery rq : queries) {
			// if not null it means that the call to the array/vcenter threw an exception
			// and therefore is not reliable.
			if (rq.getException() != null) {
				throw new CfgException(rq.getException());	
			}
			rvs.addAll(rq.getReplicaViews());
		}
		return rvs;
	}
	
	
	/**
	 * Pool task that sets the datastore or RDM fields on every view of one physical disk; its list
	 * holds the same view objects whose array-side fields the StorageReplicaQuery tasks fill.
	 */
	private static class VMReplicaQuery extends QueryThread {
		private static String prefix = "Replica vmware query";
		private VPhysicalDisk pDisk;
		private List<ReplicationViewImpl> rvs;
		private String threadName;
		
		public VMReplicaQuery(VPhysicalDisk vDisk, List<ReplicationViewImpl> rvs) {
			super();
			this.pDisk = vDisk;
			this.rvs = rvs;
			// getId is this Thread object's own id, which keeps names distinct even though the
			// pool runs the task on one of its own threads.
			threadName = prefix + "-" + getId();
			setName(threadName);
		}

		/**
		 * A VM-side failure is stored in e and logged; the views keep whatever the storage tasks
		 * set.
		 */
		@Override
		public void run() {
			String action = "storage replica info";
			String id = pDisk.getName();
			CfgHelper.logThreadStart(threadName, action, id);
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			try {
				cfg.setVMReplicaInfo(pDisk, rvs);
			} catch (VNoLongerExistsException e) {
				this.e = e; CfgHelper.logThreadException(threadName, action, id, e);
				return;
			} catch (VConnectionFailureException e) {
				this.e = e; CfgHelper.logThreadException(threadName, action, id, e);
				return;
			}
			CfgHelper.logThreadCompletion(threadName, action, id);
		}
	}


	/**
	 * Pool task that fills the array-side fields of one replica's view.
	 */
	private static class StorageReplicaQuery extends QueryThread {
		private static String prefix = "Replica storage query";
		private ArrayDiskReplica adr;
		private ReplicationViewImpl rv;
		private String id;
		private String threadName;
		
		/**
		 * id is the physical disk name and is used only in log messages.
		 */
		public StorageReplicaQuery(String id, ArrayDiskReplica adr, ReplicationViewImpl rv) {
			super();
			this.adr = adr;
			this.rv = rv;
			this.id = id;
			threadName = prefix + "-" + getId();
			setName(threadName);
		}

		@Override
		public void run() {
			String action = "storage replica info";
			CfgHelper.logThreadStart(threadName, action, id);
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			try {
				cfg.setStorageReplicaInfo(adr, rv);
			} catch (ArrayCommunicationException e) {
				CfgHelper.logThreadException(threadName, action, id, e);
				this.e = e;
				return;
			}
			CfgHelper.logThreadCompletion(threadName, action, id);
		}
	}	
	
	
	
	
	/**
	 * Started as a real thread for each replicated physical disk. It creates one empty view per
	 * replica and submits a StorageReplicaQuery for each, then a single VMReplicaQuery over all of
	 * them. It ends once everything is submitted, not when those tasks have run.
	 */
	private static class ReplicaQuery extends QueryThread {
		private static String prefix = "Replica query thread";
		private VPhysicalDisk pDisk;
		private List<ArrayDiskReplica> adrs;
		/**
		 * Filled only by run and read only after the thread has been joined, so the caller sees
		 * every view created, including ones whose tasks were cancelled or dropped.
		 */
		private List<ReplicationViewImpl> rvs = new ArrayList<ReplicationViewImpl>();
		private FixedThreadPool pool;
		private String threadName; 
		
		public ReplicaQuery(VPhysicalDisk vDisk, List<ArrayDiskReplica> adrs, FixedThreadPool pool) {
			super();
			this.pDisk = vDisk;
			this.adrs = adrs;
			this.pool = pool;
			threadName = prefix + "-" + getId();
			setName(threadName);
		}
		
		/**
		 * Checks the cancel flag before, during and after submitting; on cancel it flags every
		 * task already submitted so that queued ones skip their work.
		 */
		@Override
		public void run() {
			String action = "replica info";
			String id = pDisk.getName();
			CfgHelper.logThreadStart(threadName, action, id);
			List<StorageReplicaQuery> srqs = new ArrayList<StorageReplicaQuery>();
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			for (ArrayDiskReplica adr: adrs) {
				if (isCancelled()) break;
				ReplicationViewImpl rv = new ReplicationViewImpl();
				StorageReplicaQuery srq = new StorageReplicaQuery(id, adr, rv);
				// The view is added to rvs right after submission; rvs reaches the VMReplicaQuery
				// only after this loop, so it then holds every view.
				pool.addTask(srq);
				rvs.add(rv);
				srqs.add(srq);
			}
			if (isCancelled()) {
				cancelQueries(srqs);
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			// Submitted last so that it receives the complete view list; it may still run
			// alongside the storage tasks, which write other fields of the same views.
			VMReplicaQuery vmrq = new VMReplicaQuery(pDisk, rvs);
			pool.addTask(vmrq);
			
			if (isCancelled()) {
				vmrq.cancel();
				cancelQueries(srqs);
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			CfgHelper.logThreadCompletion(threadName, action, id);
		}
	
		/**
		 * Returns the live list, not a copy.
		 */
		public List<ReplicationViewImpl> getReplicaViews() {
			return rvs;
		}
		
		private void cancelQueries(List<StorageReplicaQuery> srqs) {
			for (StorageReplicaQuery srq : srqs) {
				srq.cancel();
			}
		}
	}

	
	/* Replication view fields which do not require info from the VM  
	**
	** @param adr The replica to query
	** @param rv The view to populate
	**
	** @throws ArrayCommunicationException
	*/
	private void setStorageReplicaInfo(ArrayDiskReplica adr, ReplicationViewImpl rv) 
			throws ArrayCommunicationException {
		
		// One query fetches all supported attributes, each mapped to a list of values.
		Map<ArrayDiskReplicaAttribute, List<String>> replicaAttrs = 
			adr.queryAttributes(adr.getSupportedAttributes());
		
		Iterator<ArrayDiskReplicaAttribute> attrIt = 
			replicaAttrs.keySet().iterator();
		
		while (attrIt.hasNext()) {
			ArrayDiskReplicaAttribute ra = attrIt.next();
			List<String> replicaValList = replicaAttrs.get(ra);
			switch (ra) {
				// The disk ID comes from the replica's source disk display name, not from this
				// attribute's values.
				case SOURCE_DISK_ID:
					rv.setDiskID(adr.getSourceDisk().getDiskDisplayName());
					break;
				case SOURCE_ARRAY_NAME:
					// An empty value list leaves the field unset; otherwise the first value is
					// used, as in each case below.
					if (!replicaValList.isEmpty())
						rv.setArrayName(replicaValList.get(0));
					break;
				case REPLICATION_TYPE:
					if (!replicaValList.isEmpty())
						rv.setReplicaType(replicaValList.get(0));
					break;
				case TARGET_DISK_NAME:
					if (!replicaValList.isEmpty())
						rv.setReplicaName(replicaValList.get(0));
					break;
				case TARGET_ARRAY_NAME:
					if (!replicaValList.isEmpty())
						rv.setReplicaArrayName(replicaValList.get(0));
					break;
				case REPLICATION_STATUS:
					if (!replicaValList.isEmpty())
						rv.setReplicaStatus(replicaValList.get(0));
					break;
				case DR_GROUP_NAME:
					if (!replicaValList.isEmpty())
						rv.setReplicationGroup(replicaValList.get(0));
					break;
			}
		}
	}
	
	
	/* Replication view fields which need extra info from the VM  
	**
	** @param vmDisk Used to discover the VM disk type
	** @param rvs Replica views to populate
	**
	** @throws VNoLongerExistsException
	** @throws VConnectionFailureException
	*/
	private void setVMReplicaInfo(VPhysicalDisk vmDisk, List<ReplicationViewImpl> rvs) throws VNoLongerExistsException,
		VConnectionFailureException {
	
		// determine VM datastore/RDM type
		VRawDisk rdm = vmDisk.getRawDisk();
		// Both backings are fetched first; an RDM takes precedence over a datastore when both are
		// present.
		VDatastore ds = vmDisk.getVDatastore();
	
		if (rdm != null) {
			for (ReplicationViewImpl rv: rvs) {
				rv.setStoreType("RDM");
				rv.setStoreName(rdm.getName());
			}
		} else if (ds != null) {
			for (ReplicationViewImpl rv: rvs) {
				rv.setStoreType("DataStore");
				rv.setStoreID(ds.getIdentifier());
				rv.setStoreName(ds.getName());
			}
		} else {
			// With neither backing, type and name are set to empty strings, and the store ID stays
			// unset as in the RDM case.
			for (ReplicationViewImpl rv: rvs) {
				rv.setStoreType("");
				rv.setStoreName("");
			}
		}
	}

	/**
	 * Retrieves a list of HBA views for the HostBusAdapters on the specified host.
	 *
	 * @param enc the session token
	 * @param vCenterName name of the VCenter
	 * @param hostID the identifier of the host
	 * @return list of views
	 * @throws CfgException
	 * @throws NotAuthenticatedException
	 */
	@Override
	public List<HBAViewImpl> getHostHBAs(String enc, String vCenterName,
		String hostID) throws CfgException, NotAuthenticatedException {

		// Same token check and logging pattern as getVMReplicas, with a host in place of a VM.
		String user = af.validateToken(enc);
		if (user == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String id = generateRequestId();
		String source = null;
		String destination = null;
		String errorMsg = null;
		
		errorMsg = "Failed to obtain hba views for host " + hostID + 
			" on VCenter " +
			vCenterName;
		
		source = vCenterName;
		destination = hostID;
		
		String description = generateParameterDescription(
			new String[] {"VCenter Name", "Host ID"}, source, destination);

		String message = id + ": User \"" + user
			+ "\" requested to query for Host HBAs";
		
		LoggingHelper.log(Severity.INFORMATION, "Starting " + message, 
			description, null);
			
		Thread.currentThread().setName(id);
		
		List<HBAViewImpl> hbaViewList = null;

		List<HBAQuery> queries = new ArrayList<HBAQuery>();
		// Unlike the replica query, HBA tasks are submitted straight from this thread, so no join
		// is needed before waiting on the pool.
		FixedThreadPool pool = new FixedThreadPool();
		try {
			// If getVHost or getHostBusAdapters throws, no task has been submitted yet, and the
			// finally block still shuts the empty pool down.
			for (VHostBusAdapter hba : vf.getVHost(vCenterName, hostID).getHostBusAdapters()) {
				HBAQuery hq = new HBAQuery(hba);
				pool.addTask(hq);
				queries.add(hq);
			}
			
			pool.waitForCompletion();
			hbaViewList = getHBAViews(queries);
		} catch (VInvalidNameException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (CfgException e) {
			LoggingHelper.logException(errorMsg, e);
			throw e;
		} catch (RuntimeException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(errorMsg, e);
			throw new CfgException(e.getMessage());
		} finally {
			pool.cancel();
			pool.shutdown();
		}
	
		description = generateParameterDescription(new String[] { "Result" }, hbaViewList);
		
		LoggingHelper.log(Severity.INFORMATION, "Completing " + message,
			description, null);

		return hbaViewList;
	}
	
	
	/**
	 * Pool task that fills one adapter's view through setHBAView; a VM-side failure is stored in e
	 * and logged.
	 */
	private static class HBAQuery extends QueryThread {
		private static String prefix = "HBA query thread";
		private VHostBusAdapter hba;
		private HBAViewImpl hbaView;
		private String threadName; 
		
		public HBAQuery(VHostBusAdapter hba) {
			super();
			this.hba = hba;
			// Created up front so that getHBAView never returns null, even when the task was
			// cancelled or failed.
			hbaView = new HBAViewImpl();
			threadName = prefix + "-" + getId();
			setName(threadName);
		}
		
		@Override
		public void run() {
			String action = "hba info";
			String id = hba.getName();
			CfgHelper.logThreadStart(threadName, action, id);
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			try {
				cfg.setHBAView(hba, hbaView);
			} catch (VNoLongerExistsException e) {
				this.e = e; CfgHelper.logThreadException(threadName, action, id, e);
				return;
			} catch (VConnectionFailureException e) {
				this.e = e; CfgHelper.logThreadException(threadName, action, id, e);
				return;
			}
			CfgHelper.logThreadCompletion(threadName, action, id);
		}
	
		public HBAViewImpl getHBAView() {
			return hbaView;  
		}
	}

/*
 * Answers datastore queries for storage disks, paths, virtual disks and replicas for authenticated
 * users, spreading the per-disk work over QueryThread subclasses. Each public method validates the
 * token through the shared af and logs a start line. It then renames the calling thread to a fresh
 * request id and resolves the datastore through the shared vf. Next it walks physical disks and
 * their presentations, mapping array port WWN, host port WWN and LUN to array objects. Queries are
 * either started as threads or submitted to a per-request FixedThreadPool; the caller joins them,
 * drains the pool, gathers the views, and finally cancels and shuts the pool down. Every failure
 * is logged and surfaced as a CfgException.
 */

   /**
    * Base class for all threads that are needed by the Config Factory
    * 
    * 
    */
   private static abstract class QueryThread extends Thread
   {
      /** Cached config factory instance */
      protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();

      /** request cancellation flag */
      private boolean cancel;

      /** caught exception, if any */
      protected Exception e;

      /**
       * Default constructor
       */
      public QueryThread()
      {
         // A new query starts uncancelled and without an error; a failure stored in e is what the
         // collecting methods later turn into a CfgException.
         cancel = false;
         e = null;
      }

      /**
       * Cancels a request if not already cancelled
       */
      public synchronized void cancel()
      {
         // Idempotent: a second call changes nothing. Both accessors lock the query object, so a
         // flag set by the requesting thread is seen by the thread running the query.
         if (cancel)
         {
            return;
         }
         cancel = true;
      }

      /**
       * @return true if request cancelled, false if not
       */
      public synchronized boolean isCancelled()
      {
         return cancel;
      }

      /**
       * @return exception caught during processing, if any
       */
      public Exception getException()
      {
         // Unsynchronized, so it is meaningful only once the query has finished, which the join
         // and waitForCompletion steps in this class ensure before results are gathered.
         return e;
      }
   }

   
   /**
    * retrieves all calculated HBA views of the given queries and validates that none of them errored out during
    * processing.
    * 
    * @param pList List of HBA queries being processed
    * 
    * @return list of HBA views, one per query.
    * 
    * @throws CfgException if certain error conditions occurred
    */
   private List < HBAViewImpl > getHBAViews(List < HBAQuery > pList) throws CfgException
   {
      // Views keep the order of pList. The first query holding an exception aborts the collection
      // and the views already gathered are dropped; for three queries where the second failed, the
      // result is a CfgException wrapping its exception.
      List < HBAViewImpl > hba = new ArrayList < HBAViewImpl >();
      for (HBAQuery p:pList)
      {
         if (p.getException() != null)
         {
            throw new CfgException(p.getException());
         }
         hba.add(p.getHBAView());
      }
      return hba;
   }

   /**
    * sets the name, protocol, host and wwn for this HBA
    * @param pHBA hba in question
    * @param pView view to set
    * @throws VNoLongerExistsException 
    * @throws VConnectionFailureException 
    */
   private void setHBAView(final VHostBusAdapter pHBA, HBAViewImpl pView) throws VNoLongerExistsException,
         VConnectionFailureException
   {

      // Fetches every attribute the adapter reports as supported in one call; each maps to a list
      // of values, and only the first value is copied into the view.
      Map < VHostBusAdapterAttribute, List < String >> m = pHBA.getAttributes(pHBA.getSupportedAttributes());
      for (Map.Entry < VHostBusAdapterAttribute, List < String >> e:m.entrySet())
      {
         VHostBusAdapterAttribute app = e.getKey();
         List < String > values = e.getValue();
         // An empty list leaves the matching view field as it was.
         if (values.isEmpty())
         {
            // .... nothing to be done with the attribute
            continue;
         }
         // Attributes other than these four are fetched but ignored.
         switch (app)
         {
            case DEVICENAME:
               pView.setDeviceName(values.get(0));
               break;
            case PORTWWN:
               pView.setDeviceWWN(values.get(0));
               break;
            case PROTOCOL:
               pView.setDeviceType(values.get(0));
               break;
            case HOSTNAME:
               pView.setHostName(values.get(0));
               break;
            default:
               // do nothing
         }
      }
   }
   
   /**
    * @inheritDoc
    */
   public List < StorageDiskViewImpl > getDSStorageDisks(String authToken, final String vCenterName, final String datastoreUUID)
         throws CfgException, NotAuthenticatedException
   {
      String user = af.validateToken(authToken);

      // A null user means the token was rejected; in that case nothing is logged and the thread is
      // not renamed.
      if (user == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }

      // The request id prefixes every log line of this call and also becomes the calling thread's
      // name, which stays in place after the method returns.
      String loggerRequestID = generateRequestId();
      String commonParameters = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName,
            datastoreUUID);
      String commonMessage = loggerRequestID + ": User \"" + user + "\" requested to query for DS Storage Disks";
      String startMessage = "Starting " + commonMessage;
      LoggingHelper.log(Severity.INFORMATION, startMessage, commonParameters, null);

      Thread.currentThread().setName(loggerRequestID);
      List < StorageDiskViewImpl > dsList = null;

      String errorMessage = "Failed to obtain virtual disk views for datastore " + datastoreUUID + " on VCenter "
            + vCenterName;

      // Any failure is logged with the datastore and vCenter in errorMessage and then surfaced as
      // a CfgException.
      try
      {
         VDatastore ds = vf.getVDatastore(vCenterName, datastoreUUID);
         dsList = getDSStorageViews(ds);
      }
      catch (VInvalidNameException v)
      {
         // Wrapping keeps only the message, so the original type and stack trace reach the caller
         // only through this log line.
         LoggingHelper.logException(errorMessage, v);
         throw new CfgException(v.getMessage());
      }
      catch (VConnectionFailureException f)
      {
         LoggingHelper.logException(errorMessage, f);
         throw new CfgException(f.getMessage());
      }
      catch (CfgException c)
      {
         // Already the declared type, so it is rethrown unchanged after logging.
         LoggingHelper.logException(errorMessage, c);
         throw c;
      }
      catch (RuntimeException r)
      {
         LoggingHelper.logException(errorMessage, r);
         throw new CfgException(r.getMessage());
      }
      catch (Error e)
      {
         // Even an Error is caught and reaches the caller as a checked CfgException carrying its
         // message.
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      
      // Reached only on success, so dsList holds the computed list here.
      String endMessage = "Completing " + commonMessage;
      String endDSLstParams = generateParameterDescription(new String[] {"Result"}, dsList);
      LoggingHelper.log(Severity.INFORMATION, endMessage, endDSLstParams, null);

      return dsList;
   }

   /**
    * retrieves all storage disks for a given set of physical disks created from a vmware object class
    * @param pPaths list of physical disks of interest
    * @param datastoreId the datastore ID handed to each storage disk query
    * @return a list of storage disk views
    * @throws VNoLongerExistsException 
    * @throws VConnectionFailureException 
    * @throws CfgException 
    */
   private List < StorageDiskViewImpl > getStorageDiskViews(final String datastoreId,
                                                            List < ? extends VPhysicalDisk > pPaths)
         throws CfgException, VNoLongerExistsException, VConnectionFailureException
   {
      // tList collects every query started here so they can all be joined; set holds array disks
      // already claimed, so two physical disks backed by the same array disk yield one view.
      List < QueryThread > tList = new ArrayList < QueryThread >();
      FixedThreadPool pool = new FixedThreadPool();
      List < ArrayDisk > set = new ArrayList < ArrayDisk >();
      try {
        // getFilteredPhysicalDisk decides which of the given disks are considered at all.
        for (VPhysicalDisk disk : getFilteredPhysicalDisk(pPaths))
        {
           List < ? extends VPresentation > pres = disk.getPresentations();
           // A disk with no presentation still gets a query, with no array disk, no proxy flag and
           // no adapter type.
           if (pres.isEmpty())
           {
              StorageDiskQuery p = new StorageDiskQuery(datastoreId, disk, null, false, pool, null);
              p.start();
              tList.add(p);
              continue;
           }

           // Only the single presentation picked by getPresentation is examined, even when the
           // disk has several paths.
           VPresentation vp = getPresentation(pres);

           WWN arrayWWN = vp.getArrayPortWWN();
           long lun = vp.getLUNNumber();
           WWN hbaWWN = vp.getHostPortWWN();
           VHostBusAdapterType type = vp.getHostPortType();

           ArrayDisk d = null;
           boolean isIndirectOrProxy = false;
           switch (type)
           {
              case BLOCK:
              case PARALLEL_SCSI:
              {
                 // For BLOCK and PARALLEL_SCSI adapters, the presence of an array port WWN decides
                 // between an array-backed and a local disk.
                 if (arrayWWN != null)
                 {
                    d = getArrayDisk(arrayWWN, lun, hbaWWN);
                    if (d != null)
                    {
                       // Lookup by equals on a list: if an earlier physical disk already produced
                       // this array disk, the current disk is skipped and gets no query. Example:
                       // disks A and B both reaching array disk X over BLOCK give one
                       // StorageDiskQuery, for A.
                       if (!set.contains(d))
                       {
                          set.add(d);
                       }
                       else
                       {
                          continue;
                       }
                    }

                    else
                    {
                       // No array disk resolved, but the port belongs to a known array: the disk
                       // is flagged as indirect or proxy and queried without an array disk.
                       if (getArrayByPort(arrayWWN) != null)
                       {
                          isIndirectOrProxy = true;
                       }
                    }
       
                    StorageDiskQuery p = new StorageDiskQuery(datastoreId, disk, d, isIndirectOrProxy, pool, type);
                    p.start();
                    tList.add(p);
                 }
                 else
                 { 
                    // With no array port WWN, a BLOCK or PARALLEL_SCSI disk is handled as a local
                    // disk.
                    LocalDiskQuery p = new LocalDiskQuery(datastoreId, disk, pool);
                    p.start();
                    tList.add(p);
                 }

                 break;
              }
              default:
              {
                 // Other adapter types use the same lookup and de-duplication, but a missing array
                 // WWN still yields a StorageDiskQuery with a null array disk rather than a local
                 // query.
                 d = null;

                 if (arrayWWN != null)
                 {
                    d = getArrayDisk(arrayWWN, lun, hbaWWN);
                    if (d != null)
                    {
                       if (!set.contains(d))
                       {
                          set.add(d);
                       }
                       else
                       {
                          continue;
                       }
                    }
                    else
                    {
                       if (getArrayByPort(arrayWWN) != null)
                       {
                          isIndirectOrProxy = true;
                       }
                    }
                 }
       
                 StorageDiskQuery p = new StorageDiskQuery(datastoreId, disk, d, isIndirectOrProxy, pool, type);
                 p.start();
                 tList.add(p);
              }
           }
        }

        // The queries run as their own threads; join is repeated while a thread is alive, so an
        // interrupt of the caller cannot end the wait early.
        for (QueryThread t:tList)
        {
           while (t.isAlive())
           {
              try
              {
                 t.join();
              }
              catch (InterruptedException ignore)
              {
                 // do nothing
              }
           }
        }

        // The pool was handed to every query, so draining it here makes sure any work placed on it
        // has finished before results are read.
        pool.waitForCompletion();

        // waitForSDThreads gathers the results of the finished queries.
        return waitForSDThreads(tList);
      }
      finally
      {
        // Runs on success and on failure, so the pool's threads are released even when a lookup
        // throws part way through the loop.
        pool.cancel();
        pool.shutdown();
      }
   }

   /**
    * retrieves all storage disk views for the physical disks of a datastore
    * 
    * @param pDisk the datastore in question
    * @return a list of storage disk views
    * 
    * @throws VNoLongerExistsException
    * @throws VConnectionFailureException 
    * @throws CfgException 
    */
   private List < StorageDiskViewImpl > getDSStorageViews(VDatastore pDisk) throws VNoLongerExistsException,
         VConnectionFailureException, CfgException
   {
      // The datastore identifier is passed to every storage disk query created for its physical
      // disks.
      return getStorageDiskViews(pDisk.getIdentifier(), pDisk.getPhysicalDisks());
   }

   /**
    * @inheritDoc
    */
   public List < PathViewImpl > getDSPaths(String authToken, final String vCenterName, final String datastoreUUID)
         throws CfgException, NotAuthenticatedException
   {
      String user = af.validateToken(authToken);

      if (user == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }
      
      String loggerRequestID = generateRequestId();
      String commonParameters = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName,
            datastoreUUID);
      String commonMessage = loggerRequestID + ": User \"" + user + "\" requested to query for Datastore Paths";
      String startMessage = "Starting " + commonMessage;
      LoggingHelper.log(Severity.INFORMATION, startMessage, commonParameters, null);
      
      Thread.currentThread().setName(loggerRequestID);
      List < PathViewImpl > dsList = null;
      
      String errorMessage = "Failed to obtain path views for datastore " + datastoreUUID + " on VCenter "
            + vCenterName;
      
      // Created before the try, so the finally block can always cancel and shut it down.
      List < PathQuery > tList = new ArrayList < PathQuery >();
      FixedThreadPool pool = new FixedThreadPool();
     try
      {
         VDatastore ds = vf.getVDatastore(vCenterName, datastoreUUID);
         // One PathQuery per presentation rather than per disk; a disk with four presentations
         // yields four queries.
         for (VPhysicalDisk disk:ds.getPhysicalDisks())
         {
            for (VPresentation pres:disk.getPresentations())
            {
               WWN arrayWWN = pres.getArrayPortWWN();
               // Every unresolvable case (no array port WWN, no array owning the port, or no path
               // for that port, host port and LUN) still yields a query with a null path, so each
               // presentation is represented in the result.
               if (arrayWWN == null)
               {
                  PathQuery p = new PathQuery(null, pres, pool);
                  p.start();
                  tList.add(p);
                  continue;
               }
         
               WWN hbaWWN = pres.getHostPortWWN();
               long lun = pres.getLUNNumber();
         
               Array arr = getArrayByPort(arrayWWN);
               if (arr == null)
               {
                  PathQuery p = new PathQuery(null, pres, pool);
                  p.start();
                  tList.add(p);
                  continue;
               }
         
               // The path is keyed by array port, host port and LUN; array communication failures
               // from these lookups are caught below.
               ArrayDiskPresentationPath adpp = arr.getPath(arrayWWN, hbaWWN, lun);
         
               if (adpp == null)
               {
                  PathQuery p = new PathQuery(null, pres, pool);
                  p.start();
                  tList.add(p);
                  continue;
               }
         
               PathQuery p = new PathQuery(adpp, pres, pool);
               p.start();
               tList.add(p);
            }
         }
      
         // Same interrupt-proof join as for storage disks, followed by draining the pool the
         // queries were given.
         for (PathQuery p:tList)
         {
            while (p.isAlive())
            {
               try
               {
                  p.join();
               }
               catch (InterruptedException ignore)
               {
                  // do nothing
               }
            }
         }
      
         pool.waitForCompletion();
      
         // getPathViews gathers the results of the finished queries.
         dsList = getPathViews(tList);
      }
      catch (VInvalidNameException v)
      {
         LoggingHelper.logException(errorMessage, v);
         throw new CfgException(v.getMessage());
      }
      catch (VNoLongerExistsException l)
      {
         LoggingHelper.logException(errorMessage, l);
         throw new CfgException(l.getMessage());
      }
      catch (VConnectionFailureException f)
      {
         LoggingHelper.logException(errorMessage, f);
         throw new CfgException(f.getMessage());
      }
      catch (CfgException c)
      {
         LoggingHelper.logException(errorMessage, c);
         throw c;
      }
      catch (ArrayCommunicationException ae)
      {
         // Array communication failures are logged and wrapped by message only, like the vCenter
         // failures above.
         LoggingHelper.logException(errorMessage, ae);
         throw new CfgException(ae.getMessage());
      }
      catch (RuntimeException r)
      {
         LoggingHelper.logException(errorMessage, r);
         throw new CfgException(r.getMessage());
      }
      catch (Error e)
      {
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      finally
      {
         // Always runs, including when a CfgException leaves the try, so pool threads never
         // outlive the request.
         pool.cancel();
         pool.shutdown();
      }

      String endMessage = "Completing " + commonMessage;
      String endPathsParams = generateParameterDescription(new String[] {"Result"}, dsList);
      LoggingHelper.log(Severity.INFORMATION, endMessage, endPathsParams, null);

      // Reached only on success, after the completion line has logged the result.
      return dsList;
   }

   /**
    * @inheritDoc
    */
   public List < VirtualDiskViewImpl > getDSVirtualDisks(String authToken, final String vCenterName, final String datastoreUUID)
         throws CfgException, NotAuthenticatedException
   {
      String user = af.validateToken(authToken);

      if (user == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }

      // Same request id logging and thread renaming as the other datastore queries.
      String loggerRequestID = generateRequestId();
      String commonParameters = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName,
            datastoreUUID);
      String commonMessage = loggerRequestID + ": User \"" + user + "\" requested to query for Datastore Virtual Disks";
      String startMessage = "Starting " + commonMessage;
      LoggingHelper.log(Severity.INFORMATION, startMessage, commonParameters, null);

      Thread.currentThread().setName(loggerRequestID);
      List < VirtualDiskViewImpl > dsList = null;

      String errorMessage = "Failed to obtain virtual disk views for datastore " + datastoreUUID + " on VCenter "
            + vCenterName;

      try
      {
         VDatastore ds = vf.getVDatastore(vCenterName, datastoreUUID);
         // All concurrency for this query is handled inside getDSVirtualDiskViews.
         dsList = getDSVirtualDiskViews(ds);
      }
      catch (VInvalidNameException v)
      {
         LoggingHelper.logException(errorMessage, v);
         throw new CfgException(v.getMessage());
      }
      catch (VConnectionFailureException f)
      {
         LoggingHelper.logException(errorMessage, f);
         throw new CfgException(f.getMessage());
      }
      catch (CfgException c)
      {
         LoggingHelper.logException(errorMessage, c);
         throw c;
      }
      catch (RuntimeException r)
      {
         LoggingHelper.logException(errorMessage, r);
         throw new CfgException(r.getMessage());
      }
      catch (Error e)
      {
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }

      // Reached only on success, so dsList holds the computed list here.
      String endMessage = "Completing " + commonMessage;
      String endVDListParams = generateParameterDescription(new String[] {"Result"}, dsList);
      LoggingHelper.log(Severity.INFORMATION, endMessage, endVDListParams, null);

      return dsList;
   }

   /**
    * retrieves all virtual disk views for a given datastore and validates that none of them errored out
    * during processing.
    * 
    * @param pDatastore the datastore in question
    * 
    * @return list of virtual disk views for each calculated virtual disk.
    * 
    * @throws VNoLongerExistsException
    * @throws VConnectionFailureException 
    * @throws CfgException 
    */
   private List < VirtualDiskViewImpl > getDSVirtualDiskViews(VDatastore pDatastore) throws VNoLongerExistsException,
         VConnectionFailureException, CfgException
   {
      // Unlike the other collectors, every VMVDQuery is submitted to the pool rather than started,
      // so the pool alone runs them and waitForCompletion is the only wait needed.
      List < QueryThread > tList = new ArrayList < QueryThread >();
      FixedThreadPool pool = new FixedThreadPool();
      try
      {
         for (VVirtualDisk v:pDatastore.getVirtualDisks())
         {
            // One query per virtual disk of the datastore; addTask also records it so cancel in
            // the finally block reaches it.
            VMVDQuery p = new VMVDQuery(v);
            pool.addTask(p);
            tList.add(p);
         }
         pool.waitForCompletion();
         // waitForVDThreads gathers the results once the pool has terminated.
         return waitForVDThreads(tList);
      }
      finally
      {
         pool.cancel();
         pool.shutdown();
      }
   }

   /**
    * starts all processing of underlying physical disks that are replicated 
    * and returns a list of query threads for further processing
    * 
    * @param pPhysicalDisks list of physical disks
    * @param pool the thread pool to use
    * @return a list of active query threads
    * 
    * @throws VNoLongerExistsException 
    * @throws VConnectionFailureException 
    * @throws CfgException 
    * @throws ArrayCommunicationException 
    */
   private List < ReplicaQuery > startReplicaQuery(List < ? extends VPhysicalDisk > pPhysicalDisks, FixedThreadPool pool)
         throws VNoLongerExistsException, VConnectionFailureException, CfgException, ArrayCommunicationException
   {

      // Maps each physical disk to a copy of its replication list; only disks with at least one
      // replication get an entry, and only those get a ReplicaQuery.
      Map < VPhysicalDisk, List < ArrayDiskReplica >> map = new HashMap < VPhysicalDisk, List < ArrayDiskReplica >> ();
      List < ReplicaQuery > tList = new ArrayList < ReplicaQuery >();
      // adSet remembers array disks already handled, so one array disk's replications are queried
      // once.
      List < ArrayDisk > adSet = new ArrayList < ArrayDisk >();
      for (VPhysicalDisk disk:pPhysicalDisks)
      {
         for (VPresentation pres:disk.getPresentations())
         {
            WWN arrayWWN = pres.getArrayPortWWN();
            // Presentations without an array port, an owning array, a path or an array disk are
            // passed over in favour of the disk's next presentation.
            if (arrayWWN == null)
            {
               continue; // can only deal with array disks here
            }

            WWN hbaWWN = pres.getHostPortWWN();
            long lun = pres.getLUNNumber();

            Array arr = getArrayByPort(arrayWWN);
            if (arr == null)
            {
               continue;
            }

            ArrayDiskPresentationPath adpp = arr.getPath(arrayWWN, hbaWWN, lun);

            if (adpp == null)
            {
               continue;
            }

            ArrayDisk ad = adpp.getArrayDisk();

            if (ad == null)
            {
               continue;
            }

            // An array disk seen before ends the scan of this disk's presentations, leaving the
            // disk without an entry. Example: disks A and B on array disk X give an entry for A
            // only.
            if (adSet.contains(ad)) 
            {
               break;
            }
            adSet.add(ad);
            // getReplications may throw UnsupportedOperationException; that disk is then left out
            // of the map and the scan goes on with the next disk.
            try
            {
               List < ArrayDiskReplica > adrList =  new ArrayList<ArrayDiskReplica>();
               adrList.addAll(ad.getReplications());

               if (!adrList.isEmpty())
               {
                  map.put(disk, new ArrayList < ArrayDiskReplica >(adrList));
               }
            }
            catch (UnsupportedOperationException u)
            {
               // do nothing explicitly
            }
            
            // only the first resolvable presentation of a physical disk is used
            break;
         }
      }

      // HashMap iteration, so queries start in no particular disk order.
      Set < VPhysicalDisk > disks = map.keySet();
      for (VPhysicalDisk d:disks)
      {
         ReplicaQuery p = new ReplicaQuery(d, map.get(d), pool);
         p.start();
         tList.add(p);
      }

      // The threads are already running; the caller must join them and drain the pool before
      // reading their results.
      return tList;
   }

   /**
    * @inheritDoc
    */
   public List < ReplicationViewImpl > getDSReplicas(String authToken, final String vCenterName, final String datastoreUUID)
         throws CfgException, NotAuthenticatedException
   {
   
      String user = af.validateToken(authToken);
   
      if (user == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }

      String loggerRequestID = generateRequestId();
      String commonParameters = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName,
            datastoreUUID);
      String commonMessage = loggerRequestID + ": User \"" + user + "\" requested to query for Datastore Replicas";
      String startMessage = "Starting " + commonMessage;
      LoggingHelper.log(Severity.INFORMATION, startMessage, commonParameters, null);
      
      Thread.currentThread().setName(loggerRequestID);
      List < ReplicationViewImpl > dsList = null;
      
      // Declared outside the try but filled only inside it, by the presentation scan below.
      Map < VPhysicalDisk, List < ArrayDiskReplica >> map = new HashMap <VPhysicalDisk, List < ArrayDiskReplica >> ();
      String errorMessage = "Failed to obtain replication views for datastore " + datastoreUUID + " on VCenter "
            + vCenterName;
      
      List < ReplicaQuery > tList = new ArrayList < ReplicaQuery >();
      FixedThreadPool pool = new FixedThreadPool();
      
      try
      {
         VDatastore ds = vf.getVDatastore(vCenterName, datastoreUUID);
         List < ArrayDisk > adSet = new ArrayList < ArrayDisk >();
         // Physical disks are derived from the datastore's virtual disks through getPhysicalDisks,
         // not read from the datastore directly.
         for (VPhysicalDisk disk:getPhysicalDisks(ds.getVirtualDisks()))
         {
            for (VPresentation pres:disk.getPresentations())
            {
               WWN arrayWWN = pres.getArrayPortWWN();
               if (arrayWWN == null)
               {
                  continue; // can only deal with array disks here
               }
         
               WWN hbaWWN = pres.getHostPortWWN();
               long lun = pres.getLUNNumber();
         
               Array arr = getArrayByPort(arrayWWN);
               if (arr == null)
               {
                  continue;
               }
         
               ArrayDiskPresentationPath adpp = arr.getPath(arrayWWN, hbaWWN, lun);
         
               if (adpp == null)
               {
                  continue;
               }
         
               ArrayDisk ad = adpp.getArrayDisk();
         
               if (ad == null)
               {
                  continue;
               }
         
               // As in startReplicaQuery, a repeated array disk ends this disk's scan with no map
               // entry.
               if (adSet.contains(ad))
               {
                  break;
               }
               adSet.add(ad);
               try
               {
               
               // A copy is built so the map holds its own list rather than the collection returned
               // by the array disk.
               List < ArrayDiskReplica > adrList = new ArrayList <ArrayDiskReplica>();
               adrList.addAll(ad.getReplications());
               
               // Now, insert into map.
               if (!adrList.isEmpty())
               {
                  map.put(disk, new ArrayList < ArrayDiskReplica >(adrList));
               }
               }
               catch (UnsupportedOperationException u)
               {
                  // do nothing
               }
               // only the first resolvable presentation of a physical disk is used
               break;
            }
         }
      
         // One started ReplicaQuery per disk that has replications; disks without any contribute
         // nothing to the result.
         Set < VPhysicalDisk > disks = map.keySet();
      
         for (VPhysicalDisk d:disks)
         {
            ReplicaQuery p = new ReplicaQuery(d, map.get(d), pool);
            p.start();
            tList.add(p);
         }
      
         // Interrupt-proof join of each query, then the pool is drained before views are gathered.
         for (ReplicaQuery p:tList)
         {
            while (p.isAlive())
            {
               try
               {
                  p.join();
               }
               catch (InterruptedException ignore)
               {
                  // do nothing
               }
            }
         }
      
         pool.waitForCompletion();
      
         // getReplicaViews gathers the results of the finished queries.
         dsList = getReplicaViews(tList);
      }
      catch (VInvalidNameException v)
      {
         LoggingHelper.logException(errorMessage, v);
         throw new CfgException(v.getMessage());
      }
      catch (VNoLongerExistsException n)
      {
         LoggingHelper.logException(errorMessage, n);
         throw new CfgException(n.getMessage());
      }
      catch (VConnectionFailureException f)
      {
         LoggingHelper.logException(errorMessage, f);
         throw new CfgException(f.getMessage());
      }
      catch (CfgException c)
      {
         LoggingHelper.logException(errorMessage, c);
         throw c;
      }
      catch (ArrayCommunicationException ae)
      {
         LoggingHelper.logException(errorMessage, ae);
         throw new CfgException(ae.getMessage());
      }
      catch (RuntimeException r)
      {
         LoggingHelper.logException(errorMessage, r);
         throw new CfgException(r.getMessage());
      }
      catch (Error e)
      {
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      finally
      {
         // Always runs, so the pool is cancelled and shut down even when the scan threw before any
         // query started.
         pool.cancel();
         pool.shutdown();
      }

      // Reached only on success, so dsList holds the computed list here.
      String endMessage = "Completing " + commonMessage;
      String endReplicationsParams = generateParameterDescription(new String[] {"Result"}, dsList);
      LoggingHelper.log(Severity.INFORMATION, endMessage, endReplicationsParams, null);
   
      return dsList;
   }

/*
 * Serves storage and virtualization configuration queries for a host, a virtual machine or a
 * datastore. Each public query checks the session token with af, logs a start record under a fresh
 * request ID, resolves the object through vf, builds view objects and logs a completion record
 * with the result. Failures from the virtualization and array layers are logged and rethrown as
 * CfgException carrying only the original message. Path and replica queries fan work out to
 * QueryThread tasks and a FixedThreadPool, wait for both the threads and the pool, then build
 * views from the finished tasks. The nested tasks fill in view objects handed to them, calling
 * back into one shared CfgFactoryImpl instance.
 */
/**
 * Both af and vf are static, so every instance and every nested task works against the same pair
 * of objects.
 */

    /**
     * Builds storage disk views for one host on the calling thread, with no pool. Everything
     * thrown after the token check is logged with the host and vCenter, then turned into
     * CfgException; a CfgException itself is rethrown unchanged.
     */
    @Override
    public List<StorageDiskViewImpl> getHostStorageDisks(String sessionKey,
                                                         String vCenterName,
                                                         String hostId)
        throws CfgException, NotAuthenticatedException {
        String user = af.validateToken(sessionKey);
        // A null user means the token was not accepted. Nothing is logged for a rejected request,
        // because the start record comes after this check.
        if (user == null)
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        // The request ID prefixes both the start and the completion message, so the two log
        // records for one call can be matched.
        String requestId = generateRequestId();
        String params = generateParameterDescription(new String[] { "VCenter Name", "Host ID" },
                                                     vCenterName, hostId);
        String msg = new StringBuilder().append(requestId).append(
                ": User \"").append(user).
                append("\" requested to query for Host Storage Disks").toString();
        LoggingHelper.log(Severity.INFORMATION, "Starting " + msg, params, null);

        // Renames the calling thread to the request ID; the previous name is not restored when the
        // method returns.
        Thread.currentThread().setName(requestId);

        List<StorageDiskViewImpl> disks = null;
        // Built before the try so that every catch block logs the same host and vCenter context.
        String logMsg = new StringBuilder().append(
                "Failed to obtain storage disk views for host ").append(hostId).
                append(" on VCenter ").append(vCenterName).
                toString();

        try {
            VHost vh = vf.getVHost(vCenterName, hostId);
            disks = getHostStrorageDiskViews(vh);
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (CfgException e) {
            LoggingHelper.logException(logMsg, e);
            throw e;
        } catch (RuntimeException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logMsg, e);
            throw new CfgException(e.getMessage());
        }

        // Reached only on success; the completion record includes the resulting list.
        msg = new StringBuilder().append("Completing ").append(msg).
                toString();
        params = generateParameterDescription(new String[] { "Result" },
                                              disks);
        LoggingHelper.log(Severity.INFORMATION, msg, params, null);

        return disks;
    }

    /**
     * Takes every physical disk the host reports and passes them, with the host's identifier, to
     * getStorageDiskViews. Duplicates are not removed here.
     */
    private List<StorageDiskViewImpl> getHostStrorageDiskViews(VHost vh)
        throws VNoLongerExistsException, VConnectionFailureException,
               CfgException {
        List<? extends VPhysicalDisk> pdisks = vh.getAllPhysicalDisks();

        return getStorageDiskViews(vh.getIdentifier(), pdisks);
    }

    /**
     * Removes duplicate disks by passing them through a HashSet, so sameness is whatever
     * VPhysicalDisk's equals and hashCode define, and the original order is lost. An empty input
     * gives an empty list.
     */
    private List<VPhysicalDisk>
    getFilteredPhysicalDisk(List<? extends VPhysicalDisk> pdisks) {
        Set<VPhysicalDisk> set = new HashSet<VPhysicalDisk>();

        for (VPhysicalDisk pd : pdisks)
            set.add(pd);

        return new ArrayList<VPhysicalDisk>(set);
    }

    /**
     * Returns the first presentation that has an array port WWN, a host port WWN and a LUN number
     * of zero or more. If none qualifies, the last one examined is returned anyway, and an empty
     * list gives null. For example, [p1 lacking an array WWN, p2 complete, p3 complete] gives p2,
     * while [p1, p3] with both incomplete gives p3.
     */
    private VPresentation
    getPresentation(List<? extends VPresentation> presentations)
        throws VNoLongerExistsException, VConnectionFailureException {
        VPresentation result = null;

        for (VPresentation p : presentations) {
            WWN awwn = p.getArrayPortWWN();
            long lunnum = p.getLUNNumber();
            WWN hwwn = p.getHostPortWWN();
            result = p;

            if (awwn != null && lunnum >= 0 && hwwn != null)
                break;
        }

        return result;
    }

    /**
     * Creates one PathQuery for every presentation of every physical disk on the host, each
     * started as its own thread and all given the same pool, then builds the result through
     * getPathViews. The error handling and logging follow getHostStorageDisks, with array and
     * no-longer-exists failures also wrapped.
     */
    @Override
    public List<PathViewImpl> getHostPaths(String sessionKey,
                                           String vCenterName,
                                           String hostId)
        throws CfgException, NotAuthenticatedException {
        String user = af.validateToken(sessionKey);
        if (user == null)
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        String requestId = generateRequestId();
        String params = generateParameterDescription(new String[] { "VCenter Name", "Host ID" },
                                                     vCenterName, hostId);
        String msg = new StringBuilder().append(requestId).append(
                ": User \"").append(user).
                append("\" requested to query for Host Paths").toString();
        LoggingHelper.log(Severity.INFORMATION, "Starting " + msg, params, null);

        Thread.currentThread().setName(requestId);

        List<PathViewImpl> paths = null;
        String logMsg = new StringBuilder().append(
                "Failed to obtain path views for host ").append(hostId).
                append(" on VCenter ").append(vCenterName).
                toString();
        // Every PathQuery started is added here, including those without an array path, so the
        // join loop and getPathViews see all of them.
        List<PathQuery> threads = new ArrayList<CfgFactoryImpl.PathQuery>();
        FixedThreadPool tp = new FixedThreadPool();
        try {
            VHost vh = vf.getVHost(vCenterName, hostId);

            for (VPhysicalDisk pd : vh.getAllPhysicalDisks()) {
                List<? extends VPresentation> presentations = pd.getPresentations();
                for (VPresentation vp : presentations) {
                    WWN awwn = vp.getArrayPortWWN();
                    // A presentation without an array port WWN cannot be matched to an array, so
                    // its query gets a null array path and only the presentation itself.
                    if (awwn == null) {
                        PathQuery pq = new PathQuery(null, vp, tp);
                        // Started directly rather than through the pool, so the number of threads
                        // grows with the number of presentations.
                        pq.start();
                        threads.add(pq);
                        continue;
                    }
                    WWN hwwn = vp.getHostPortWWN();
                    long lunnum = vp.getLUNNumber();
                    // A null array here and a null path below are handled the same way as a
                    // missing WWN, so each presentation yields exactly one PathQuery whether or
                    // not array-side data was found.
                    Array a = getArrayByPort(awwn);
                    if (a == null) {
                        /* no known array for this port */
                        PathQuery pq = new PathQuery(null, vp, tp);
                        pq.start();
                        threads.add(pq);
                        continue;
                    }
                    // The host WWN and LUN number are passed through unchecked, so hwwn may be
                    // null and lunnum negative at this point.
                    ArrayDiskPresentationPath adpp = a.getPath(awwn, hwwn,
                                                               lunnum);
                    if (adpp == null) {
                        PathQuery pq = new PathQuery(null, vp, tp);
                        pq.start();
                        threads.add(pq);
                        continue;
                    }
                    PathQuery pq = new PathQuery(adpp, vp, tp);
                    pq.start();
                    threads.add(pq);
                }
            }

            /* wait for all threads to finish */
            for (PathQuery pq : threads) {
                // The loop retries join after a swallowed InterruptedException, so this waits for
                // every PathQuery to actually end whatever interrupts arrive.
                while (pq.isAlive()) {
                    try {
                        pq.join();
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
            }

            // Runs only after all PathQuery threads have ended. That order matters because
            // waitForCompletion shuts the pool down, and addTask silently drops anything submitted
            // afterwards.
            tp.waitForCompletion();

            // threads is passed in the order the queries were started, after every one of them has
            // finished.
            paths = getPathViews(threads);
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (ArrayCommunicationException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (CfgException e) {
            LoggingHelper.logException(logMsg, e);
            throw e;
        } catch (RuntimeException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logMsg, e);
            throw new CfgException(e.getMessage());
        } finally {
            // Runs on success and on failure alike. On failure it flags tasks still queued so they
            // return without querying, and shutdown stops the pool taking new work without waiting
            // for it.
            tp.cancel();
            tp.shutdown();
        }
        msg = new StringBuilder().append("Completing ").append(msg).
                toString();
        params = generateParameterDescription(new String[] { "Result" }, paths);
        LoggingHelper.log(Severity.INFORMATION, msg, params, null);

        return paths;
    }

    /**
     * Same shape as getHostPaths, except that startReplicaQuery creates and starts the
     * ReplicaQuery tasks for all of the host's physical disks, and getReplicaViews turns the
     * finished tasks into views.
     */
    @Override
    public List<ReplicationViewImpl> getHostReplicas(String sessionKey,
                                                     String vCenterName,
                                                     String hostId)
        throws CfgException, NotAuthenticatedException {
        String user = af.validateToken(sessionKey);
        if (user == null)
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        String requestId = generateRequestId();
        String params = generateParameterDescription(new String[] { "VCenter Name", "Host ID" },
                                                     vCenterName, hostId);
        String msg = new StringBuilder().append(requestId).append(
                ": User \"").append(user).
                append("\" requested to query for Host Replicas").toString();
        LoggingHelper.log(Severity.INFORMATION, "Starting " + msg, params, null);

        Thread.currentThread().setName(requestId);

        List<ReplicationViewImpl> replicas = null;
        String logMsg = new StringBuilder().append(
                "Failed to obtain replication views for host ").append(hostId).
                append(" on VCenter ").append(vCenterName).
                toString();
        FixedThreadPool tp = new FixedThreadPool();
        try {
            VHost vh = vf.getVHost(vCenterName, hostId);
            List<? extends VPhysicalDisk> pdisks = vh.getAllPhysicalDisks();
            List<ReplicaQuery> threads = startReplicaQuery(pdisks, tp);

            /* wait for all threads to finish */
            for (ReplicaQuery rq : threads) {
                // Same retry-on-interrupt join as in getHostPaths; the pool is drained only after
                // every ReplicaQuery has ended.
                while (rq.isAlive()) {
                    try {
                        rq.join();
                    } catch (InterruptedException e) {
                        // nothing to do
                    }
                }
            }

            tp.waitForCompletion();

            replicas = getReplicaViews(threads);
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (ArrayCommunicationException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (CfgException e) {
            LoggingHelper.logException(logMsg, e);
            throw e;
        } catch (RuntimeException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logMsg, e);
            throw new CfgException(e.getMessage());
        } finally {
            // Flags and releases the pool on every exit, as in getHostPaths.
            tp.cancel();
            tp.shutdown();
        }
        msg = new StringBuilder().append("Completing ").append(msg).
                toString();
        params = generateParameterDescription(new String[] { "Result" },
                                              replicas);
        LoggingHelper.log(Severity.INFORMATION, msg, params, null);

        return replicas;
    }

    /**
     * Wraps the one guest in a singleton list so getVMViews can be reused, then takes element 0.
     * If that list came back empty, get(0) throws IndexOutOfBoundsException, which the
     * RuntimeException handler logs and converts to CfgException.
     */
    @Override
    public VMViewImpl getVMInfo(String sessionKey,
                                String vCenterName,
                                String vmId)
        throws CfgException, NotAuthenticatedException {
        String user = af.validateToken(sessionKey);
        if (user == null)
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        String requestId = generateRequestId();
        String params = generateParameterDescription(new String[] { "VCenter Name", "VM ID" },
                                                     vCenterName, vmId);
        String msg = new StringBuilder().append(requestId).append(
                ": User \"").append(user).
                append("\" requested to query for VM Info").toString();
        LoggingHelper.log(Severity.INFORMATION, "Starting " + msg, params, null);

        Thread.currentThread().setName(requestId);

        VMViewImpl vi = null;
        String logMsg = new StringBuilder().append(
                "Failed to obtain information for virtual machine ").append(vmId).
                append(" on VCenter ").append(vCenterName).
                toString();

        try {
            VGuest vg = vf.getVGuest(vCenterName, vmId);
            List<VMViewImpl> vis = getVMViews(Collections.singletonList(vg));
            vi = vis.get(0);
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (ArrayCommunicationException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logMsg, e);
            throw new CfgException(e.getMessage());
        }
        msg = new StringBuilder().append("Completing ").append(msg).
                toString();
        params = generateParameterDescription(new String[] { "Result" }, vi);
        LoggingHelper.log(Severity.INFORMATION, msg, params, null);

        return vi;
    }

    /**
     * Fills an existing VMViewImpl from one guest: name, provisioned and allocated space and the
     * template flag, then the capacities from getVMDK_RDMCapacities. The view is filled in place,
     * so the caller reads the result from the object it passed in once the task has ended.
     */
    private static class VMQuery extends QueryThread {

        private static String prefix = "VMWare VM query thread";
        private VGuest        guest;
        private VMViewImpl    vmView;
        private String        threadName;

        public VMQuery(VGuest vg,
                       VMViewImpl vi) {
            super();

            this.guest = vg;
            this.vmView = vi;
            // getId is the Thread ID, so names such as "VMWare VM query thread-42" are unique
            // among live threads.
            this.threadName = prefix + "-" + getId();
            setName(threadName);
        }

        @Override
        public void run() {
            String operation = "vmware virtual machine info";
            String identifier = vmView.getVMId();

            CfgHelper.logThreadStart(threadName, operation, identifier);

            // createVMView receives only the map read for these four attributes.
            List<VGuestAttribute> interestedAttributes = new ArrayList<VGuestAttribute>();
            interestedAttributes.add(VGuestAttribute.GUESTNAME);
            interestedAttributes.add(VGuestAttribute.PROVISIONED_SPACE);
            interestedAttributes.add(VGuestAttribute.ALLOCATED_SPACE);
            interestedAttributes.add(VGuestAttribute.IS_TEMPLATE);

            /* check for cancellation */
            if (isCancelled()) {
                // A cancelled task logs the cancellation and returns with no completion record and
                // with e still null. getException alone therefore cannot tell it apart from
                // success.
                CfgHelper.logThreadCancel(threadName, operation, identifier);
                return;
            }

            try {
                /* read the guest attributes and fill in the view */
                Map<VGuestAttribute, List<String>> attrs = guest.getAttributes(interestedAttributes);
                cfg.createVMView(attrs, vmView);

                // Queried with a singleton list holding just this guest. Either value is null if
                // the map lacks its key, and it is stored on the view as is.
                Map<VGuestAttribute, String> vmdk_rdmAttr = cfg.getVMDK_RDMCapacities(Collections.singletonList(guest));
                String provisionedCapacity = (String) vmdk_rdmAttr.get(VGuestAttribute.PROVISIONED_SPACE);
                String usedCapacity = (String) vmdk_rdmAttr.get(VGuestAttribute.ALLOCATED_SPACE);
                vmView.setVMDK_RDMProvisionedCapacity(provisionedCapacity);
                vmView.setVMDK_RDMUsedCapacity(usedCapacity);

            } catch (VNoLongerExistsException e) {
                /* VI no longer exists */
                this.e = e;
                // The failure is kept in e for the caller, and run returns before the completion
                // log. Any other throwable escapes run and leaves e null.
                CfgHelper.logThreadException(threadName, operation, identifier, e);
                return;
            } catch (VConnectionFailureException e) {
                /* a connection failure */
                this.e = e;
                CfgHelper.logThreadException(threadName, operation, identifier, e);
                return;
            }
            CfgHelper.logThreadCompletion(threadName, operation, identifier);
        }
    }

    /**
     * Sets the storage array views on an existing VMViewImpl, built from the given arrays through
     * createStorageArrayView. A CfgException is kept in e and skips the completion log.
     */
    private static class StorageVMQuery extends QueryThread {

        private static String prefix = "VM storage query thread";
        private List<Array>   arrays;
        private VMViewImpl    vmView;
        private String        threadName;

        public StorageVMQuery(List<Array> aa,
                              VMViewImpl vi) {
            super();

            this.arrays = aa;
            this.vmView = vi;
            this.threadName = prefix + "-" + getId();
            setName(threadName);
        }

        @Override
        public void run() {
            String operation = "storage virtual machine info";
            String identifier = vmView.getVMId();

            CfgHelper.logThreadStart(threadName, operation, identifier);

            /* check for cancellation */
            if (isCancelled()) {
                CfgHelper.logThreadCancel(threadName, operation, identifier);
                return;
            }

            try {
                // setStorageArrays is called only when createStorageArrayView succeeds, so on
                // failure the view keeps whatever arrays it already had.
                vmView.setStorageArrays(cfg.createStorageArrayView(arrays));
            } catch (CfgException e) {
                /* a failure */
                this.e = e;
                CfgHelper.logThreadException(threadName, operation, identifier, e);
                return;
            }
            CfgHelper.logThreadCompletion(threadName, operation, identifier);
        }
    }

    /**
     * Builds views for the single datastore through createDatastoreViews and returns the first. An
     * empty result makes it return null at once, without writing the completion record.
     */
    @Override
    public DSViewImpl getDSInfo(String sessionKey,
                                String vCenterName,
                                String datastoreId)
        throws CfgException, NotAuthenticatedException {
        String user = af.validateToken(sessionKey);
        if (user == null)
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        String requestId = generateRequestId();
        String params = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" },
                                                     vCenterName, datastoreId);
        String msg = new StringBuilder().append(requestId).append(
                ": User \"").append(user).
                append("\" requested to query for Datastore Info").toString();
        LoggingHelper.log(Severity.INFORMATION, "Starting " + msg, params, null);

        Thread.currentThread().setName(requestId);

        DSViewImpl dv = null;
        // Starts empty. Every catch block throws, so after the try it always holds the result of
        // createDatastoreViews.
        List<DSViewImpl> dvs = new ArrayList<DSViewImpl>();
        String logMsg = new StringBuilder().append(
                "Failed to obtain information for datastore ").append(datastoreId).
                append(" on VCenter ").append(vCenterName).
                toString();

        try {
            VDatastore vd = vf.getVDatastore(vCenterName, datastoreId);
            dvs = createDatastoreViews(Collections.singletonList(vd));
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (ArrayCommunicationException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logMsg, e);
            throw new CfgException(e.getMessage());
        }

        if (dvs.isEmpty())
            return null;
        dv = dvs.get(0);
        msg = new StringBuilder().append("Completing ").append(msg).
                toString();
        params = generateParameterDescription(new String[] { "Result" }, dv);
        LoggingHelper.log(Severity.INFORMATION, msg, params, null);

        return dv;
    }

    /**
     * Gathers the datastore of each of the guest's virtual disks into a HashSet, so a datastore
     * holding several of its disks yields one view. For example, three disks on datastores A, A
     * and B give views for A and B only. The result does not follow disk order, and a guest with
     * no virtual disks gives an empty list.
     */
    @Override
    public List<DSViewImpl> getVMDatastores(String sessionKey,
                                            String vCenterName,
                                            String vmId)
        throws CfgException, NotAuthenticatedException {
        String user = af.validateToken(sessionKey);
        if (user == null)
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        String requestId = generateRequestId();
        String params = generateParameterDescription(new String[] { "VCenter Name", "VM ID" },
                                                     vCenterName, vmId);
        String msg = new StringBuilder().append(requestId).append(
                ": User \"").append(user).
                append("\" requested to query for VM Datastores").toString();
        LoggingHelper.log(Severity.INFORMATION, "Starting " + msg, params, null);

        Thread.currentThread().setName(requestId);

        List<DSViewImpl> dvs = new ArrayList<DSViewImpl>();
        String logMsg = new StringBuilder().append(
                "Failed to obtain datastores for virtual machine ").append(vmId).
                append(" on VCenter ").append(vCenterName).
                toString();

        try {
            VGuest vg = vf.getVGuest(vCenterName, vmId);
            Set<VDatastore> dsset = new HashSet<VDatastore>();
            List<? extends VVirtualDisk> vvds = vg.getVirtualDisks();
            for (VVirtualDisk vvd : vvds)
                dsset.add(vvd.getDatastore());
            dvs.addAll(createDatastoreViews(new ArrayList<VDatastore>(dsset)));
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (ArrayCommunicationException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(logMsg, e);
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(logMsg, e);
            throw new CfgException(e.getMessage());
        }
        msg = new StringBuilder().append("Completing ").append(msg).
                toString();
        params = generateParameterDescription(new String[] { "Result" }, dvs);
        LoggingHelper.log(Severity.INFORMATION, msg, params, null);

        return dvs;
    }

    /**
     * Fills an existing DSViewImpl with virtual machine information for one datastore through
     * setDSVMInfo on the shared instance. The two virtualization failures are kept in e.
     */
    private static class VMDSQuery extends QueryThread {

        private static String prefix = "VMWare datastore query thread";
        private VDatastore    datastore;
        private DSViewImpl    dsv;
        private String        threadName;

        public VMDSQuery(VDatastore vd,
                         DSViewImpl dv) {
            super();

            this.datastore = vd;
            this.dsv = dv;
            this.threadName = prefix + "-" + getId();
            setName(threadName);
        }

        @Override
        public void run() {
            String operation = "vmware datastore info";
            // Read before the cancellation check, so even a cancelled task calls getIdentifier on
            // the datastore.
            String identifier = datastore.getIdentifier();

            CfgHelper.logThreadStart(threadName, operation, identifier);

            /* check for cancellation */
            if (isCancelled()) {
                CfgHelper.logThreadCancel(threadName, operation, identifier);
                return;
            }

            try {
                /* retrieve VM related information */
                cfg.setDSVMInfo(datastore, dsv);
            } catch (VNoLongerExistsException e) {
                /* VI no longer exists */
                this.e = e;
                // Either failure is kept in e and logged, and it ends run before the completion
                // record.
                CfgHelper.logThreadException(threadName, operation, identifier, e);
                return;
            } catch (VConnectionFailureException e) {
                /* a connection failure */
                this.e = e;
                CfgHelper.logThreadException(threadName, operation, identifier, e);
                return;
            }
            CfgHelper.logThreadCompletion(threadName, operation, identifier);
        }
    }

/*
 * Builds one view per datastore that combines hypervisor-side figures with the capacities and
 * arrays of the storage behind it, gathering the data in parallel. createDatastoreViews starts one
 * DSInfoQuery thread per datastore. Each of those submits a VMDSQuery and a StorageDSQuery to one
 * shared FixedThreadPool, and both write into the same DSViewImpl. StorageDSQuery follows physical
 * disks to presentations to array disks, sums disk and pool capacities, then runs ArrayQuery tasks
 * on a second, nested pool to build one StorageArrayViewImpl per distinct array. Query threads
 * call back into the shared instance from getInstance, record failures on themselves, and callers
 * read those failures once the pool has drained.
 */

	// ------------------------------------------------------------------------
	// Inner Classes
	// ------------------------------------------------------------------------


	/**
	 * Fills the storage-side fields of a datastore view; runs on the pool alongside the VMDSQuery
	 * that writes to the same DSViewImpl.
	 */
	private static class StorageDSQuery extends QueryThread {
		private static String prefix = "Storage datastore query thread";
		private VDatastore datastore;
		private DSViewImpl dsv;
		private String threadName;

		public StorageDSQuery(VDatastore datastore, DSViewImpl dsv) {
			super();
			this.datastore = datastore;
			this.dsv = dsv;
			// getId is unique per Thread object, so the name passed to the log calls tells queries
			// apart even though the code runs on a pool worker.
			this.threadName = prefix + "-" + this.getId();
			this.setName(threadName);
		}
		
		@Override
		public void run() {
			String action = "storage datastore info";
			String identifier = datastore.getIdentifier();
			CfgHelper.logThreadStart(threadName, action, identifier);
			
			// Checked only once, before the remote work; once setDSStorageInfo starts,
			// cancellation has no effect on this task.
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			// Each checked failure is stored on the query and logged, and returning skips the
			// completion log.
			try {
				cfg.setDSStorageInfo(datastore, dsv);
			} catch (VNoLongerExistsException e) {
				this.e = e;
				CfgHelper.logThreadException(threadName, action, identifier, e);
				return;
			} catch (VConnectionFailureException e) {
				this.e = e;
				CfgHelper.logThreadException(threadName, action, identifier, e);
				return;
			} catch (CfgException e) {
				this.e = e;
				CfgHelper.logThreadException(threadName, action, identifier, e);
				return;
			} catch (ArrayCommunicationException e) {
				this.e = e;
				CfgHelper.logThreadException(threadName, action, identifier, e);
				return;
			}
			
			CfgHelper.logThreadCompletion(threadName, action, identifier);
		}
	}

	/**
	 * Runs on its own thread, one per datastore, and only fans out: it creates the shared view,
	 * hands it to two sub-queries and queues them on the pool, then finishes without waiting for
	 * them.
	 */
	private static class DSInfoQuery extends QueryThread {
		private static String prefix = "Datastore query thread";
		private VDatastore datastore;
		/**
		 * Created with the query so getDSView is never null; the sub-queries fill it in after run
		 * has returned.
		 */
		private DSViewImpl dsv = new DSViewImpl();
		private FixedThreadPool pool;
		private String threadName;
		
		public DSInfoQuery(VDatastore datastore, FixedThreadPool pool) {
			super();
			this.datastore = datastore;
			this.pool = pool;
			this.threadName = prefix + "-" + this.getId();
			this.setName(threadName);
		}
		
		@Override
		public void run() {
			String action = "datastore info";
			String identifier = datastore.getIdentifier();
			CfgHelper.logThreadStart(threadName, action, identifier);
			
			// Set before the sub-queries exist, so the identifier is present even if the query is
			// cancelled.
			dsv.setDatastoreId(datastore.getIdentifier());
			
			VMDSQuery vmdsq = new VMDSQuery(datastore, dsv);
			StorageDSQuery sdsq = new StorageDSQuery(datastore, dsv);
			
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			// Both sub-queries share dsv; if the pool is already shut down these calls do nothing
			// and the view keeps only its identifier.
			pool.addTask(vmdsq);
			pool.addTask(sdsq);
			
			// A second check catches a cancel that arrives during submission; sub-queries not yet
			// started then return early, but ones already running continue.
			if (isCancelled()) {
				vmdsq.cancel();
				sdsq.cancel();
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			CfgHelper.logThreadCompletion(threadName, action, identifier);
		}
		
		public DSViewImpl getDSView() {
			return dsv;
		}
	}

	// ------------------------------------------------------------------------
	// Interface Operations
	// ------------------------------------------------------------------------
	
	private List<DSViewImpl> createDatastoreViews(List<? extends VDatastore> datastores)
		throws VNoLongerExistsException, VConnectionFailureException, CfgException,
	ArrayCommunicationException {
		// Order matters: every DSInfoQuery is joined before waitForCompletion, because that call
		// shuts the pool down and sub-queries added afterwards would be dropped. Example with
		// three datastores: three DSInfoQuery threads start, six sub-queries are queued, the joins
		// wait until all three have finished queuing, and only then does the pool drain. Any
		// exception, including a CfgException from getDSViews, is wrapped in a new CfgException.
		List<DSInfoQuery> infoQueries = new ArrayList<DSInfoQuery>();
		FixedThreadPool pool = new FixedThreadPool();
		
		try {
			for (VDatastore datastore : datastores) {
				DSInfoQuery query = new DSInfoQuery(datastore, pool);
				query.start();
				infoQueries.add(query);
			}
			
			for (DSInfoQuery query : infoQueries) {
				// Loops on isAlive and ignores interrupts, so an interrupted join cannot let the
				// method move on before the thread has ended.
				while (query.isAlive()) {
					try {
						query.join();
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			}

			pool.waitForCompletion();

			return getDSViews(infoQueries);
		} catch (Exception e) {
			throw new CfgException(e);
		} finally {
			// Runs on both paths; after a normal drain it changes nothing, and after a failure it
			// flags queued sub-queries to return early and stops the pool from accepting more.
			pool.cancel();
			pool.shutdown();
		}
	}
	
	/**
	 * The first DSInfoQuery with a recorded exception aborts the whole list; otherwise views come
	 * back in the same order as the datastores passed in.
	 */
	private List<DSViewImpl> getDSViews(List<DSInfoQuery> inQueries) throws CfgException {
		List<DSViewImpl> out = new ArrayList<DSViewImpl>();
		
		for (DSInfoQuery query : inQueries) {
			if (query.getException() != null) {
				throw new CfgException(query.getException());
			}
			out.add(query.getDSView());
		}
		return out;
	}
	
	/**
	 * Copies the first value of each requested datastore attribute into dsv as a string, without
	 * parsing, then sets the summed virtual-disk capacities; an attribute with an empty list is
	 * skipped, so that field keeps whatever it held.
	 */
	private void setDSVMInfo(VDatastore datastore, DSViewImpl dsv) throws VNoLongerExistsException, VConnectionFailureException {
		List<VDatastoreAttribute> attributes = new ArrayList<VDatastoreAttribute>();
		attributes.add(VDatastoreAttribute.DATASTORENAME);
		attributes.add(VDatastoreAttribute.CAPACITY);
		attributes.add(VDatastoreAttribute.FREESPACE);
		attributes.add(VDatastoreAttribute.USEDSPACE);
		
		Map<VDatastoreAttribute, List<String>> dsAttributes = datastore.getAttributes(attributes);

		Iterator<VDatastoreAttribute> iter = dsAttributes.keySet().iterator();
		while (iter.hasNext()) {
			VDatastoreAttribute key = iter.next();
			List<String> values = dsAttributes.get(key);
			if (values.isEmpty()) {
				continue;
			}
			
			switch (key) {
			case DATASTORENAME:
				dsv.setDSName(values.get(0));
				break;
			case CAPACITY:
				dsv.setVMTotalCapacity(values.get(0));
				break;
			case FREESPACE:
				dsv.setDatastoreFreeCapacity(values.get(0));
				break;
			case USEDSPACE:
				dsv.setDatastoreUsedCapacity(values.get(0));
				break;
			default:
				break;
			}
		}
		
		// With no virtual disks both sums are "0", not null.
		List<? extends VVirtualDisk> vmdks = datastore.getVirtualDisks();
		
		Map<VVirtualDiskAttribute, String> capacities = getVmdkCapacities(vmdks);
		dsv.setVmdkProvisionedCapacity(capacities.get(VVirtualDiskAttribute.PROVISIONED_SIZE));
		dsv.setVmdkUsedCapacity(capacities.get(VVirtualDiskAttribute.ALLOCATED_SIZE));
	}

	/**
	 * Sums provisioned and allocated sizes over all virtual disks as long values and returns them
	 * as decimal strings. Example: provisioned sizes "10", "20" and "abc" give "30", with "abc"
	 * logged and skipped; a disk with an empty list adds nothing.
	 */
	private Map<VVirtualDiskAttribute, String> getVmdkCapacities(List<? extends VVirtualDisk> vmdks) throws VNoLongerExistsException, VConnectionFailureException {
		long provisionedCapacity = 0;
		long usedCapacity = 0;
		Map<VVirtualDiskAttribute, String> out = new HashMap<VVirtualDiskAttribute, String>();
		List<VVirtualDiskAttribute> attributes = new ArrayList<VVirtualDiskAttribute>();
		attributes.add(VVirtualDiskAttribute.PROVISIONED_SIZE);
		attributes.add(VVirtualDiskAttribute.ALLOCATED_SIZE);

		for (VVirtualDisk vmdk : vmdks) {
			// Capacities are returned as strings
			Map<VVirtualDiskAttribute, List<String>> values = vmdk.getAttributes(attributes);
			List<String> prov_capacity_strings = values.get(VVirtualDiskAttribute.PROVISIONED_SIZE);
			List<String> used_capacity_strings = values.get(VVirtualDiskAttribute.ALLOCATED_SIZE);

			if (! prov_capacity_strings.isEmpty()) {
				// String -> Long
				try {
					long value = Long.parseLong(prov_capacity_strings.get(0));
					provisionedCapacity += value;
				} catch (NumberFormatException e) {
					LoggingHelper.logException("Failed to convert provisioned size "
						+ prov_capacity_strings.get(0) + " to long representation.", e);
				}
			}
			
			if (! used_capacity_strings.isEmpty()) {
				// String -> Long
				try {
					long value = Long.parseLong(used_capacity_strings.get(0));
					usedCapacity += value;
				} catch (NumberFormatException e) {
					LoggingHelper.logException("Failed to convert allocated capacity "
						+ used_capacity_strings.get(0) + " to long representation.", e);
				}
			}
		}
		
		// Long -> String
		out.put(VVirtualDiskAttribute.PROVISIONED_SIZE, Long.toString(provisionedCapacity));
		out.put(VVirtualDiskAttribute.ALLOCATED_SIZE, Long.toString(usedCapacity));
		return out;
	}
	
	/**
	 * Walks from datastore down to storage: physical disks, their presentations, the distinct
	 * array disks behind usable paths, then capacity totals and the arrays. The last call builds
	 * array views on a nested pool, so this task holds a worker of the outer pool while the inner
	 * one runs.
	 */
	private void setDSStorageInfo(VDatastore datastore, DSViewImpl dsv) throws VNoLongerExistsException, VConnectionFailureException, CfgException, ArrayCommunicationException {
		List<? extends VPhysicalDisk> pDisks = datastore.getPhysicalDisks();
		List<? extends VPresentation> presentations = getPresentations(pDisks);
		List<ArrayDisk> diskList = getStorageDiskFromPath(presentations);
		
		Map<ArrayDiskAttribute, String> capacity = getStorageCapacity(diskList);
		Map<ArrayStoragePoolAttribute, String> poolCapacity = getStoragePoolCapacities(diskList);
		
		dsv.setStorageAllocatedCapacity(capacity.get(ArrayDiskAttribute.ALLOCATED_CAPACITY));
		dsv.setStorageProvisionedCapacity(capacity.get(ArrayDiskAttribute.REQUESTED_CAPACITY));
		dsv.setStoragePoolCapacity(poolCapacity.get(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW));
		dsv.setStorageArrays(createStorageArrayView(getArraysFromDisks(diskList)));
	}
	
	/**
	 * Collects the backing physical disk of each raw disk, one per raw disk, in input order.
	 */
	@SuppressWarnings("unused")
	private List<? extends VPhysicalDisk> getRawPhysicalDisks(List<? extends VRawDisk> rawDisks)
	throws VNoLongerExistsException, VConnectionFailureException {
		List<VPhysicalDisk> disks = new ArrayList<VPhysicalDisk>();
		for (VRawDisk rawDisk : rawDisks) {
			disks.add(rawDisk.getPhysicalDisk());
		}

		return disks;
	}
	
	/**
	 * Flattens the presentations of every physical disk into one list, keeping order and
	 * duplicates; getStorageDiskFromPath collapses repeated disks later.
	 */
	private List<? extends VPresentation> getPresentations(List<? extends VPhysicalDisk> pDisks) throws VNoLongerExistsException, VConnectionFailureException {
		List<VPresentation> presentations = new ArrayList<VPresentation>();
		
		for (VPhysicalDisk pDisk : pDisks) {
			presentations.addAll(pDisk.getPresentations());
		}
		
		return presentations;
	}
	
	// Returns the unique array disks behind active or standby presentations.
	private List<ArrayDisk> getStorageDiskFromPath(List<? extends VPresentation> presentations)
	throws VConnectionFailureException, VNoLongerExistsException, CfgException {
		// A set, so a disk reached through several usable paths appears once, as judged by
		// ArrayDisk's equals and hashCode; the returned list's order is not defined.
		Set<ArrayDisk> drives = new HashSet<ArrayDisk>();
		List<VPresentationAttribute> pathAttributes =
			Collections.singletonList(VPresentationAttribute.PATH_STATE);
		List<String> pathStates = null;
		String value = null;
		
		for (VPresentation presentation : presentations) {
			// Get the path state of the presentation
			pathStates = presentation.getAttributes(pathAttributes).get(VPresentationAttribute.PATH_STATE);
			// Only the first reported path state is compared, against the string forms of ACTIVE
			// and STANDBY.
			value = pathStates.get(0);
			
			// Only active or standby paths are considered
			if (! (VPathState.ACTIVE.toString().equals(value) || VPathState.STANDBY.toString().equals(value)))
				continue;
			
			// Get the identifiers
			WWN arrayPortId = presentation.getArrayPortWWN();
			WWN hostPortId = presentation.getHostPortWWN();
			long lunId = presentation.getLUNNumber();
			
			// A presentation without an array port WWN cannot be resolved to an array disk and is
			// skipped.
			if (arrayPortId == null) {
				continue;
			}
			
			ArrayDisk drive = getArrayDisk(arrayPortId, lunId, hostPortId);
			
			// A null from getArrayDisk means no matching array disk, and the presentation is
			// skipped instead of failing the call.
			if (drive != null) {
				drives.add(drive);
			}
		}
		return new ArrayList<ArrayDisk>(drives);
	}
	
	/**
	 * Collects the distinct arrays of the disks and sums the available raw capacity of all their
	 * pools. A failure on one array is logged and that array adds 0, so the total covers only
	 * arrays that answered; with no disks the result is "0.0".
	 */
	private Map<ArrayStoragePoolAttribute, String> getStoragePoolCapacities(List<ArrayDisk> diskList) {
		Map<ArrayStoragePoolAttribute, String> capacities = new HashMap<ArrayStoragePoolAttribute, String>();
		Set<Array> arrays = new HashSet<Array>();
		
		for (ArrayDisk disk : diskList) {
			Array array = disk.getArray();
			arrays.add(array);
		}
		
		Double totalCapacity = Double.valueOf(0.0);
		
		for (Array array : arrays) {
			try {
				totalCapacity += getArrayStoragePoolCapacity(array);
			} catch (Throwable e) {
				LoggingHelper.logThrowable("Failed to get storage pool capacities for array " +
					array.getName(), e);
			}
		}
		
		capacities.put(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW,
			totalCapacity.toString());
		
		return capacities;
	}
	
	/**
	 * Adds the first AVAILABLE_CAPACITY_RAW value of every pool; null or empty strings add
	 * nothing, and unparseable ones are logged and skipped. Example: pools reporting "100.5" and
	 * "" give 100.5.
	 */
	private Double getArrayStoragePoolCapacity(Array array)
		throws ArrayCommunicationException, LicenseValidationException {
		Double capacity = Double.valueOf(0.0);
		List<ArrayStoragePoolAttribute> arrayStoragePoolAttributes = 
			Collections.singletonList(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW);
		List<? extends ArrayStoragePool> storagePools = array.getAllStoragePools();
		
		for (ArrayStoragePool storagePool : storagePools) {
			Map<ArrayStoragePoolAttribute, List<String>> storagePoolCapacities = 
				storagePool.queryAttributes(arrayStoragePoolAttributes);
			List<String> capacityVals =
				storagePoolCapacities.get(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW);
			String capacityStr = capacityVals.get(0);
			
			if (null != capacityStr && !capacityStr.isEmpty()) {
				try {
					double cap = Double.parseDouble(capacityStr);
					capacity += cap;
				}catch(NumberFormatException e){
					LoggingHelper.logException("Failed to format pool capacity string " + capacityStr +
						" for storage pool " + storagePool.getIdentifier(), e);
				}
			}
		}
		
		return capacity;
	}
	
	/**
	 * Sums allocated and requested capacity over the disks, asking each disk only for the capacity
	 * attributes it lists as supported. A disk whose query throws ArrayCommunicationException or
	 * returns null is skipped without logging.
	 */
	private Map<ArrayDiskAttribute, String> getStorageCapacity(List<ArrayDisk> diskList)
			throws ArrayCommunicationException {

		Map<ArrayDiskAttribute, String> capacities = new HashMap<ArrayDiskAttribute, String>();

		List<ArrayDiskAttribute> arrayCapacityAttributes = new ArrayList<ArrayDiskAttribute>();
		double totalAllocatedCapacity = 0;
		double totalRequestedCapacity = 0;

		for (ArrayDisk disk : diskList) {
			arrayCapacityAttributes.clear();

			List<ArrayDiskAttribute> supportedAttributes = disk
					.getSupportedAttributes();
			if (supportedAttributes
					.contains(ArrayDiskAttribute.ALLOCATED_CAPACITY))
				arrayCapacityAttributes
						.add(ArrayDiskAttribute.ALLOCATED_CAPACITY);
			if (supportedAttributes
					.contains(ArrayDiskAttribute.REQUESTED_CAPACITY))
				arrayCapacityAttributes
						.add(ArrayDiskAttribute.REQUESTED_CAPACITY);
			if (supportedAttributes
					.contains(ArrayDiskAttribute.TOTAL_CAPACITY))
				arrayCapacityAttributes.add(ArrayDiskAttribute.TOTAL_CAPACITY);

			Map<ArrayDiskAttribute, List<String>> attributeValues = null;
			try {
				attributeValues = disk.queryAttributes(arrayCapacityAttributes);
			} catch (ArrayCommunicationException e) {
				continue;
			}
			if (null == attributeValues)
				continue;

			Set<Entry<ArrayDiskAttribute, List<String>>> values = attributeValues
					.entrySet();
			for (Entry<ArrayDiskAttribute, List<String>> value : values) {
				ArrayDiskAttribute attribute = value.getKey();
				List<String> capacityValues = null;

				switch (attribute) {
				// TOTAL_CAPACITY counts towards both totals. Example: a disk that supports only
				// TOTAL_CAPACITY and reports "100" adds 100 to allocated and 100 to requested.
				case TOTAL_CAPACITY:
					capacityValues = attributeValues.get(ArrayDiskAttribute.TOTAL_CAPACITY);
					if (! capacityValues.isEmpty()){
						try{
							String capacity = capacityValues.get(0);
							if (capacity != null && ! capacity.isEmpty()){
								double tCapacity = Double.parseDouble(capacity);
								totalAllocatedCapacity += tCapacity;
								totalRequestedCapacity += tCapacity;
							}
						}
						catch(NumberFormatException e){
							LoggingHelper.logException("Failed to format total capacity string " + capacityValues +
								" for array disk " + disk.getDiskIdentifier(), e);
						}
					}
					break;
				case REQUESTED_CAPACITY:
					capacityValues = attributeValues.get(ArrayDiskAttribute.REQUESTED_CAPACITY);
					if (! capacityValues.isEmpty()) {
						try{
							String capacity = capacityValues.get(0);
							if (capacity != null && ! capacity.isEmpty())
								totalRequestedCapacity += Double.parseDouble(capacity);
						}
						catch(NumberFormatException e){
							LoggingHelper.logException("Failed to format requested capacity string " + capacityValues +
								" for array disk " + disk.getDiskIdentifier(), e);
						}
					}
					break;
				case ALLOCATED_CAPACITY:
					capacityValues = attributeValues.get(ArrayDiskAttribute.ALLOCATED_CAPACITY);
					if (! capacityValues.isEmpty()) {
						try{
							String capacity = capacityValues.get(0);
							if (capacity != null && ! capacity.isEmpty())
								totalAllocatedCapacity += Double.parseDouble(capacity);
						}
						catch(NumberFormatException e){
							LoggingHelper.logException("Failed to format allocated capacity string " + capacityValues +
								" for array disk " + disk.getDiskIdentifier(), e);
						}
					}
					break;
				default:
					break;
				}
			}
		}

		// Convert double totals to string
		capacities.put(ArrayDiskAttribute.ALLOCATED_CAPACITY, Double.toString(totalAllocatedCapacity));
		capacities.put(ArrayDiskAttribute.REQUESTED_CAPACITY, Double.toString(totalRequestedCapacity));
		
		return capacities;
	}
	
	/**
	 * Distinct arrays of the given disks, in undefined order; each becomes one ArrayQuery in
	 * createStorageArrayView.
	 */
	private List<Array> getArraysFromDisks(List<ArrayDisk> disks) throws ArrayCommunicationException {
		Set<Array> arrays = new HashSet<Array>();
		
		for (ArrayDisk disk : disks) {
			arrays.add(disk.getArray());
		}
		
		return new ArrayList<Array>(arrays);
	}

	/**
	 * Runs one ArrayQuery per array on a pool of its own and waits for all of them. Every task is
	 * queued from this thread before waitForCompletion, so none is dropped. Arrays whose query
	 * failed are left out of the result and do not fail the call.
	 */
	private List<StorageArrayViewImpl> createStorageArrayView(List<Array> dsvArrays)
	throws CfgException {
		List<StorageArrayViewImpl> arrayList = new ArrayList<StorageArrayViewImpl>();
		List<ArrayQuery> arrayQueries = new ArrayList<ArrayQuery>();
		FixedThreadPool pool = new FixedThreadPool();
		
		try {
			for (Array dsvArray : dsvArrays) {
				ArrayQuery query = new ArrayQuery(dsvArray);
				pool.addTask(query);
				arrayQueries.add(query);
			}
			
			pool.waitForCompletion();
			
			arrayList.addAll(getArrayViews(arrayQueries));
			
			return arrayList;
		} catch (Exception e) {
			throw new CfgException(e);
		} finally {
			pool.cancel();
			pool.shutdown();
		}
	}

	/**
	 * Builds one array view: it queries the supported descriptive attributes, then the management
	 * servers, then the storage pool views, and checks for cancellation between these remote
	 * steps.
	 */
	private static class ArrayQuery extends QueryThread {
		private static String prefix = "Storage Array query thread";
		private Array array;
		private StorageArrayViewImpl arrayView = null;
		private String threadName;

		public ArrayQuery(Array array) {
			super();
			this.array = array;
			this.threadName = prefix + "-" + this.getId();
			this.setName(threadName);
		}
		
		@Override
		public void run() {
			String identifier = array.getName();
			String action = "storage array info";
			CfgHelper.logThreadStart(threadName, action, identifier);

			List<ArrayAttribute> arrayAttributes = array.getSupportedAttributes();
			List<ArrayAttribute> queryAttributes = new ArrayList<ArrayAttribute>();
			
			// Only attributes the array reports as supported are requested;
			// setStorageArrayAttributes copies IDENTIFIER, NAME, TYPE and OVERALL_HEALTH_STATUS,
			// and any other key goes to its default branch.
			if (arrayAttributes.contains(ArrayAttribute.IDENTIFIER))
				queryAttributes.add(ArrayAttribute.IDENTIFIER);
			if (arrayAttributes.contains(ArrayAttribute.NAME))
				queryAttributes.add(ArrayAttribute.NAME);
			if (arrayAttributes.contains(ArrayAttribute.TYPE))
				queryAttributes.add(ArrayAttribute.TYPE);
			if (arrayAttributes.contains(ArrayAttribute.OVERALL_HEALTH_STATUS))
				queryAttributes.add(ArrayAttribute.OVERALL_HEALTH_STATUS);
			if (arrayAttributes.contains(ArrayAttribute.SUPPORTED_CREATE_REPLICATION_TYPES))
				queryAttributes.add(ArrayAttribute.SUPPORTED_CREATE_REPLICATION_TYPES);

			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			try {
				Map<ArrayAttribute, List<String>> arrayAttributeMap = array
						.queryAttributes(queryAttributes);
				// The view is created only after the attribute query succeeds, so a communication
				// failure there leaves getArrayView null.
				arrayView = new StorageArrayViewImpl();
				
				cfg.setStorageArrayAttributes(arrayAttributeMap, arrayView);
				
				if (isCancelled()) {
					CfgHelper.logThreadCancel(threadName, action, identifier);
					return;
				}
				
				arrayView.setManagementServers(cfg.getArrayManagementServers(array));
				
			} catch (ArrayCommunicationException e) {
				CfgHelper.logThreadException(threadName, action, identifier, e);
				this.e = e;
				return;
			}

			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			// The pool views are built from both the partly filled arrayView and the array.
			try {
				arrayView.setStoragePools(cfg.getArrayStoragePoolViews(
						arrayView, array));
			} catch (CfgException e) {
				CfgHelper.logThreadException(threadName, action, identifier, e);
				this.e = e;
				return;
			}

			CfgHelper.logThreadCompletion(threadName, action, identifier);
		}
		
		public StorageArrayViewImpl getArrayView() {
			return arrayView;
		}
	}
	
	/**
	 * Skips queries that recorded an exception and those that produced no view, so the result can
	 * hold fewer views than arrays, down to an empty list.
	 */
	private List<StorageArrayViewImpl> getArrayViews(List<ArrayQuery> inQueries) throws CfgException {
		List<StorageArrayViewImpl> out = new ArrayList<StorageArrayViewImpl>();
		
		for (ArrayQuery query : inQueries) {
			if (query.getException() != null)
				continue;

			StorageArrayViewImpl v = query.getArrayView();
			if (v != null)
				out.add(v);
		}
		return out;
	}
	
	/**
	 * Copies the first value of each known attribute; an empty list is skipped and leaves that
	 * field of the view unset.
	 */
	private void setStorageArrayAttributes(Map<ArrayAttribute, List<String>> arrayAttributeMap, StorageArrayViewImpl arrayView) {
		Iterator<ArrayAttribute> arrayAttrIter = arrayAttributeMap.keySet()
				.iterator();
		while (arrayAttrIter.hasNext()) {
			ArrayAttribute key = arrayAttrIter.next();

			List<String> values = arrayAttributeMap.get(key);
			if (values.isEmpty())
				continue;

			switch (key) {
			case IDENTIFIER:
				arrayView.setArrayId(values.get(0));
				break;
			case NAME:
				arrayView.setArrayName(values.get(0));
				break;
			case TYPE:
				arrayView.setArrayType(values.get(0));
				break;
			case OVERALL_HEALTH_STATUS:
				arrayView.setArrayHealth(values.get(0));
				break;
			default:
				break;
			}
		}
	}

/*
 * Builds configuration views of storage arrays, storage pools, hosts and clusters by fanning
 * queries out to worker threads and merging what they collect. Top-level queries run as their own
 * threads, and their subtasks share one FixedThreadPool per call. The caller joins the top-level
 * threads before it shuts the pool down, and only then reads the views and any recorded exception.
 * Any failure is rethrown as a CfgException. getDatastoreHosts is the public entry: it validates
 * the session token, resolves the datastore's hosts and returns one HostViewImpl per host.
 */

  /**
   * Builds one view per management server, active servers first and then passive ones, with the
   * status set from ArrayManagementType. A failure to list the servers propagates, but a failure
   * to query one server's attributes does not. For example, if a passive server's attributes
   * cannot be read, its view still appears with status PASSIVE, its name set to the server's
   * hostname, and no URL.
   */
  private List<ManagementServerViewImpl> getArrayManagementServers(Array array)
      throws ArrayCommunicationException
  {
    List<ManagementServerViewImpl> ret = new ArrayList<ManagementServerViewImpl>();

    Map<ArrayManagementServerAttribute, List<String>> serverAttributesMap;

    for (ArrayManagementServer arrayManagementServer : array
        .getActiveManagementServers())
    {
      List<ArrayManagementServerAttribute> supportedAttributes = arrayManagementServer
          .getSupportedAttributes();
      ManagementServerViewImpl mgdArrayServerView = new ManagementServerViewImpl();
      mgdArrayServerView.setServerStatus(ArrayManagementType.ACTIVE.toString());

      try
      {
        serverAttributesMap = arrayManagementServer
            .queryAttributes(supportedAttributes);
      }
      catch (ArrayCommunicationException e)
      {
        // The fallback map has only NAME, so setManagmentServerView leaves the URL unset for this
        // server.
        serverAttributesMap = new HashMap<ArrayManagementServerAttribute, List<String>>();
        String mgmtServerHostname = arrayManagementServer.getServerName();
        // use hostname if unable to query management server attributes
        serverAttributesMap.put(ArrayManagementServerAttribute.NAME,
            Collections.singletonList(mgmtServerHostname));
        LoggingHelper
            .logThrowable(
                Severity.WARNING,
                "Exception thrown while retrieving management server attributes",
                "Will instead return hostname as management server name and null for the URL.",
                e);
      }

      setManagmentServerView(serverAttributesMap, mgdArrayServerView);
      ret.add(mgdArrayServerView);
    }

    for (ArrayManagementServer arrayManagementServer : array
        .getPassiveManagementServers())
    {
      List<ArrayManagementServerAttribute> supportedAttributes = arrayManagementServer
          .getSupportedAttributes();
      ManagementServerViewImpl mgdArrayServerView = new ManagementServerViewImpl();
      mgdArrayServerView
          .setServerStatus(ArrayManagementType.PASSIVE.toString());

      try
      {
        serverAttributesMap = arrayManagementServer
            .queryAttributes(supportedAttributes);
      }
      catch (ArrayCommunicationException e)
      {
        serverAttributesMap = new HashMap<ArrayManagementServerAttribute, List<String>>();
        String mgmtServerHostname = arrayManagementServer.getServerName();
        // use hostname if unable to query management server attributes
        serverAttributesMap.put(ArrayManagementServerAttribute.NAME,
            Collections.singletonList(mgmtServerHostname));
        LoggingHelper
            .logThrowable(
                Severity.WARNING,
                "Exception thrown while retrieving management server attributes",
                "Will instead return hostname as management server name and null for the URL.",
                e);
      }

      setManagmentServerView(serverAttributesMap, mgdArrayServerView);
      ret.add(mgdArrayServerView);
    }

    return ret;
  }

  /**
   * Submits one StoragePoolQuery per pool, waits for all of them, and then collects the views in
   * the order the pools were listed. Any exception, including the CfgException from
   * getStoragePoolViews, is wrapped in a new CfgException. The finally block then cancels and
   * shuts down a pool that is normally already idle.
   */
  private List<StoragePoolViewImpl> getArrayStoragePoolViews(
      StorageArrayViewImpl sArray, Array array) throws CfgException
  {
    List<StoragePoolViewImpl> storagePools = new ArrayList<StoragePoolViewImpl>();
    List<StoragePoolQuery> queries = new ArrayList<StoragePoolQuery>();

    FixedThreadPool pool = new FixedThreadPool();
    try
    {
      StoragePoolQuery query;
      // Get Storage Pools
      for (ArrayStoragePool arrayStoragePool : array.getAllStoragePools())
      {
        query = new StoragePoolQuery(sArray, arrayStoragePool);
        pool.addTask(query);
        queries.add(query);
      }
      // The results must be read only after this returns. Each query fills its poolView on a pool
      // thread, so reading earlier could see half-filled views.
      pool.waitForCompletion();

      storagePools.addAll(getStoragePoolViews(queries));
    }
    catch (Exception e)
    {
      throw new CfgException(e);
    }
    finally
    {
      pool.cancel();
      pool.shutdown();
    }

    return storagePools;
  }

  /**
   * Returns the views in query order, or throws on the first query that recorded an exception. One
   * failed pool therefore fails the whole array.
   */
  private List<StoragePoolViewImpl> getStoragePoolViews(
      List<StoragePoolQuery> queries) throws CfgException
  {
    List<StoragePoolViewImpl> storagePools = new ArrayList<StoragePoolViewImpl>();

    for (StoragePoolQuery query : queries)
    {
      // get exceptions
      if (query.getException() != null)
      {
        throw new CfgException(query.getException());
      }
      else
      {
        storagePools.add(query.getStoragePoolView());
      }
    }

    return storagePools;
  }

  /**
   * Fills one StoragePoolViewImpl from a single ArrayStoragePool. It is handed to the executor, so
   * its run() executes on a pool worker thread rather than as a started thread.
   */
  private static class StoragePoolQuery extends QueryThread
  {
    private static String           prefix     = "Array Storage Pool query thread";
    private ArrayStoragePool        storagePool;
    private StorageArrayViewImpl    sav;
    private StoragePoolViewImpl     poolView   = new StoragePoolViewImpl();
    private String                  threadName;

    public StoragePoolQuery(StorageArrayViewImpl sav, ArrayStoragePool storagePool)
    {
      super();

      this.storagePool = storagePool;
      this.sav = sav;
      // getId() is the id of this Thread object, which is unique per query and keeps the log names
      // distinct.
      threadName = prefix + "-" + getId();
      setName(threadName);
    }

    public void run()
    {
      String id = storagePool.getIdentifier();
      String item = "array storage pool info";
      CfgHelper.logThreadStart(threadName, item, id);

      // Identity fields are set before the cancel check, so even a cancelled query yields a view
      // that has its id, name and parent array.
      poolView.setPoolID(id);
      poolView.setPoolName(storagePool.getDisplayName());     
      poolView.setPoolArray(sav);

      if (isCancelled())
      {
        CfgHelper.logThreadCancel(threadName, item, id);
        return;
      }
      try
      {
        // Get All Supported Attributes
        List<ArrayStoragePoolAttribute> supportedAttributes = storagePool
            .getSupportedAttributes();
        // and all their values.
        Map<ArrayStoragePoolAttribute, List<String>> supportedAttributesWithValues = storagePool
            .queryAttributes(supportedAttributes);

        List<String> used = (List<String>) supportedAttributesWithValues
            .get(ArrayStoragePoolAttribute.USED_CAPACITY_RAW);
        List<String> total = (List<String>) supportedAttributesWithValues
            .get(ArrayStoragePoolAttribute.TOTAL_CAPACITY_RAW);
        List<String> avail = (List<String>) supportedAttributesWithValues
            .get(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW);
        List<String> provisioned = (List<String>) supportedAttributesWithValues
            .get(ArrayStoragePoolAttribute.PROVISIONED_CAPACITY_RAW);
        List<String> raidLevels = (List<String>) supportedAttributesWithValues
            .get(ArrayStoragePoolAttribute.AVAILABLE_RAID_TYPES);
        List<String> raidCapacities = (List<String>) supportedAttributesWithValues
            .get(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAID);
        List<String> thinProvisioningSupport = (List<String>) supportedAttributesWithValues
            .get(ArrayStoragePoolAttribute.THIN_PROVISIONING_SUPPORT);

        // Only attributes the pool reports as supported are copied, so unsupported ones stay at
        // the view's defaults. Boolean.valueOf yields true only for "true", in any case; any other
        // value gives false.
        if (supportedAttributes
            .contains(ArrayStoragePoolAttribute.THIN_PROVISIONING_SUPPORT))
        {
          boolean supported = Boolean.valueOf(thinProvisioningSupport.get(0));
          poolView.setThinProvisioningSupport(supported);
        }
        if (supportedAttributes
            .contains(ArrayStoragePoolAttribute.TOTAL_CAPACITY_RAW))
        {
          // Scalar capacities use only the first value of the list. The RAID type and RAID
          // capacity lists below are passed through whole.
          poolView.setTotalCapacity(total.get(0));
        }
        if (supportedAttributes
            .contains(ArrayStoragePoolAttribute.USED_CAPACITY_RAW))
        {
          poolView.setUsedCapacity(used.get(0));
        }
        if (supportedAttributes
            .contains(ArrayStoragePoolAttribute.PROVISIONED_CAPACITY_RAW))
        {
          poolView.setProvisionedCapacity(provisioned.get(0));
        }
        if (supportedAttributes
            .contains(ArrayStoragePoolAttribute.AVAILABLE_RAID_TYPES))
        {
          poolView.setSupportedRaidLevels(raidLevels);
        }
        if (supportedAttributes
            .contains(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAID))
        {
          poolView.setRaidCapacities(raidCapacities);
        }
        if (supportedAttributes
            .contains(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW))
        {
          poolView.setAvailableCapacity(avail.get(0));
        }
        
        poolView.setPoolAccess(storagePool.getStoragePoolAccess());
        
      }
      catch (ArrayCommunicationException e1)
      {
        // Only ArrayCommunicationException is recorded in e. getStoragePoolViews later turns it
        // into a CfgException for the whole request.
        CfgHelper.logThreadException(threadName, item, id, e1);
        e = e1;
        return;
      }

      CfgHelper.logThreadCompletion(threadName, item, id);
    }

    public StoragePoolViewImpl getStoragePoolView()
    {
      return poolView;
    }
  }

  /*
   * This method will set the Management Server View attributes
   */
  private void setManagmentServerView(
      Map<ArrayManagementServerAttribute, List<String>> serverAttributesMap,
      ManagementServerViewImpl mgdArrayServerView)
  {
    Iterator<ArrayManagementServerAttribute> iterator = serverAttributesMap
        .keySet().iterator();
    while (iterator.hasNext())
    {
      ArrayManagementServerAttribute managementServerAttribute = (ArrayManagementServerAttribute) iterator
          .next();
      List<String> values = (List<String>) serverAttributesMap
          .get(managementServerAttribute);

      if (values.isEmpty())
      {
        continue;
      }

      switch (managementServerAttribute)
      {
        case URL:
          mgdArrayServerView.setServerURL((String) values.get(0));
          break;
        case NAME:
          mgdArrayServerView.setServerName((String) values.get(0));
          break;
      }
    }
  }

  
  /**
   * @param sessionKey
   *          the session key used to authenticate and validate the connection
   * @param vCenterName
   *          the name of the vCenter
   * @param datastoreID
   *          the datastore identifier
   * @return list of datastore hosts
   * 
   * @throws CfgException
   * @throws NotAuthenticatedException
   */
  @Override
  public List<HostViewImpl> getDatastoreHosts(String sessionKey,
      String vCenterName, String datastoreID) throws CfgException,
      NotAuthenticatedException
  {
    // A null user name means the token is invalid, and the request is rejected before any logging
    // or querying happens.
    String userName = af.validateToken(sessionKey);
    if (userName == null)
    {
      throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
    }
    String requestId = generateRequestId();
    String reqString = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName, datastoreID);
    String message = requestId + ": User \"" + userName + "\" requested to query for Datastore Hosts ";
    String timerMessage = "Starting " + message;
    LoggingHelper.log(Severity.INFORMATION, timerMessage, reqString, null);
    // The request id is used as the calling thread's name, so log lines from this thread can be
    // tied to the request.
    Thread.currentThread().setName(requestId);
    
    ArrayList<HostViewImpl> result = new ArrayList<HostViewImpl>();
    // Retrieve the datastore information using VFactory
    String error = "Failed to get host views for datastore " + datastoreID + " on VCenter " + vCenterName;
    try {
      // The datastore's host list is resolved on this thread. Its per-host details are then filled
      // in parallel by getHostViews.
      Map<VHost, HostViewImpl> hostViewMap = getHostViews(vCenterName, vf.getVDatastore(vCenterName, datastoreID).getHosts());
      result = new ArrayList<HostViewImpl>(hostViewMap.values());
      
    } catch (VInvalidNameException e) {
      LoggingHelper.logException(error, e);
      // Only the message is kept, so the cause's stack trace reaches the caller only through the
      // log line above. A CfgException from getHostViews is not caught here and propagates
      // unchanged.
      throw new CfgException(e.getMessage());
    }
    catch (VNoLongerExistsException e) {
      LoggingHelper.logException(error, e);
      throw new CfgException(e.getMessage());
    }
    catch (VConnectionFailureException e) {
      LoggingHelper.logException(error, e);
      throw new CfgException(e.getMessage());
    }
    catch (RuntimeException re) {
      LoggingHelper.logException(error, re);
      throw new CfgException(re.getMessage());
    }
    catch (Error ee) {
      LoggingHelper.logError(error, ee);
      throw new CfgException(ee.getMessage());
    }
    String completeMessage = "Completing " + message;
    String returning = "Result";
    String resultString = generateParameterDescription(new String[] { returning }, result);
    LoggingHelper.log(Severity.INFORMATION, completeMessage, resultString, null);
    return (result);
  }

  /**
   * Starts one HostQuery thread per host. Each of these submits three subtasks into a pool shared
   * by the whole call. The result maps each host to its view, which the subtasks fill in. Any
   * failure, including one recorded by a HostQuery, is rethrown as a CfgException.
   */
  private Map<VHost, HostViewImpl> getHostViews(String vCenterName,
      List<? extends VHost> hostList) throws VNoLongerExistsException,
      VConnectionFailureException, CfgException
  {
    Map<VHost, HostViewImpl> hostViews = new HashMap<VHost, HostViewImpl>();
    Map<VHost, HostQuery> queries = new HashMap<VHost, HostQuery>();

    FixedThreadPool pool = new FixedThreadPool();

    try
    {
      HostQuery query;
      for (VHost host : hostList)
      {
        // The HostQuery is started as its own thread rather than pooled. Its only job is to submit
        // subtasks into pool, and if it ran inside that pool it would occupy one of the fixed
        // worker slots.
        query = new HostQuery(host, pool);
        query.start();
        queries.put(host, query);
      }

      // wait for host query threads to finish
      for (HostQuery hq : queries.values())
      {
        while (hq.isAlive())
        {
          try
          {
            hq.join();
          }
          catch (InterruptedException e)
          {
            // move on
          }
        }
      }

      // wait to finish
      pool.waitForCompletion();

      // checks for thread exceptions
      checkHostThreads(queries);
      
      for (VHost host : queries.keySet())
      {
        hostViews.put(host, queries.get(host).getHostView());
      }
    }
    catch (Exception e)
    {
      throw new CfgException(e);
    }
    finally
    {
      pool.cancel();
      pool.shutdown();
    }

    return hostViews;
  }

  /**
   * Top-level task for one host. It reads the host's physical disks and hands the multipath, VM
   * and storage subtasks, which share the same HostViewImpl, to the pool.
   */
  private static class HostQuery extends QueryThread
  {
    private static String   prefix   = "Host query thread";
    private VHost           host;
    private HostViewImpl    hv       = new HostViewImpl();
    private FixedThreadPool pool;
    private String          threadName;

    public HostQuery(VHost host, FixedThreadPool pool)
    {
      super();
      this.host = host;
      this.pool = pool;
      this.threadName = prefix + "-" + this.getId();
      this.setName(threadName);
    }

    public void run()
    {
      String id = host.getIdentifier();
      String item = "host info";
      CfgHelper.logThreadStart(threadName, item, id);

      try
      {
        // The id is set first, so a view that fails or is cancelled later still identifies its
        // host.
        hv.setHostId(id);

        // set array based values
        List<? extends VPhysicalDisk> disks = host.getAllPhysicalDisks();
        
        // The subtasks are built before the cancel check, so that a late cancellation can still
        // flag any of them that were already submitted.
        CheckHostMultiPath multiPathCheck = new CheckHostMultiPath(disks, hv);

        VMHostQuery vmQueryThread = new VMHostQuery(host, hv);
        StorageHostQuery storageHostQueryThread = new StorageHostQuery(host,
            hv);
        
        // check for cancellation
        if (isCancelled())
        {
          CfgHelper.logThreadCancel(threadName, item, id);
          return;
        }
        else
        {
          pool.addTask(vmQueryThread);
          pool.addTask(multiPathCheck);
          pool.addTask(storageHostQueryThread);
        }
        
        // check for cancellation
        if (isCancelled())
        {
          vmQueryThread.cancel();
          multiPathCheck.cancel();
          storageHostQueryThread.cancel();
          CfgHelper.logThreadCancel(threadName, item, id);
          return;
        }
      }
      catch (VNoLongerExistsException e1)
      {
        // Failures from getAllPhysicalDisks end the query before anything is submitted.
        // getHostViews then reads e and fails the whole request.
        e = e1;
        CfgHelper.logThreadException(threadName, item, id, e1);
        return;
      }
      catch (VConnectionFailureException e1)
      {
        e = e1;
        CfgHelper.logThreadException(threadName, item, id, e1);
        return;
      }

      // Completion here means the subtasks were submitted, not finished. The view is complete only
      // after the pool has drained.
      CfgHelper.logThreadCompletion(threadName, item, id);
    }

    public HostViewImpl getHostView()
    {
      return hv;
    }
  }

  /**
   * Starts one ClusterQuery thread per cluster, each of which submits its VM and storage subtasks
   * to a shared pool. While those run, this thread fetches each cluster's host views through
   * getHostViews, which uses its own pool. The host lists are attached to the cluster views only
   * after all the queries and pool tasks have finished.
   */
  private Map<VCluster, ClusterViewImpl> getClusterViews(String vCenterName,
      List<? extends VCluster> clusterList) throws CfgException
  {
    Map<VCluster, ClusterViewImpl> clusterViews = new HashMap<VCluster, ClusterViewImpl>();
    Map<VCluster, ClusterQuery> queries = new HashMap<VCluster, ClusterQuery>();

    FixedThreadPool pool = new FixedThreadPool();
    Map<VCluster, List<HostViewImpl>> clusterHosts = new HashMap<VCluster, List<HostViewImpl>>();

    try
    {
      for (VCluster cluster : clusterList)
      {
        ClusterQuery query = new ClusterQuery(cluster, pool);
        query.start();
        queries.put(cluster, query);
      }

      // get cluster hosts
      for (VCluster cluster : clusterList)
      {
        // This runs synchronously per cluster, overlapping with the cluster subtasks already
        // queued. Any CfgException it throws is wrapped again by the catch below.
        Map<VHost, HostViewImpl> hostViewsRet = getHostViews(vCenterName,
            cluster.getHosts());
        clusterHosts.put(cluster, new ArrayList<HostViewImpl>(hostViewsRet
            .values()));
      }

      // wait for all the queries
      for (ClusterQuery oh : queries.values())
      {
        while (oh.isAlive())
        {
          try
          {
            oh.join();
          }
          catch (InterruptedException e)
          {
            // move on
          }
        }
      }

      pool.waitForCompletion();

      // checks for thread exceptions
      checkClusterThreads(queries);

      for (VCluster cluster : queries.keySet())
      {
        ClusterQuery query = queries.get(cluster);
        List<HostViewImpl> hosts = clusterHosts.get(cluster);
        ClusterViewImpl cv = query.getClusterView();
        cv.setClusterHosts(hosts);
        clusterViews.put(cluster, cv);
      }

    }
    catch (Exception e)
    {
      throw new CfgException(e);
    }
    finally
    {
      pool.cancel();
      pool.shutdown();
    }

    return clusterViews;
  }

  /**
   * Throws on the first HostQuery with a recorded exception. HashMap value order is unspecified,
   * so when several hosts fail, which cause is reported is not fixed.
   */
  private void checkHostThreads(Map<VHost, HostQuery> queries)
      throws CfgException
  {
    for (HostQuery query : queries.values())
    {
      // get exceptions
      if (query.getException() != null)
      {
        throw new CfgException(query.getException());
      }
    }
  }

  /**
   * Top-level task for one cluster. It sets id and name and submits a VM-data subtask and a
   * storage-data subtask, both of which fill the same ClusterViewImpl. Host lists are added later
   * by getClusterViews.
   */
  private static class ClusterQuery extends QueryThread
  {
    private static String   prefix   = "Cluster query thread";
    private VCluster        cluster;
    private ClusterViewImpl cv       = new ClusterViewImpl();
    private FixedThreadPool pool;
    private String          threadName;

    public ClusterQuery(VCluster cluster, FixedThreadPool pool)
    {
      super();
      this.cluster = cluster;
      this.pool = pool;
      this.threadName = prefix + "-" + this.getId();
      this.setName(this.threadName);
    }

    public void run()
    {
      String id = cluster.getIdentifier();
      String item = "cluster info";
      CfgHelper.logThreadStart(threadName, item, id);

      cv.setClusterId(id);
      cv.setClusterName(cluster.getName());
 
      VMClusterQuery vmQueryThread = new VMClusterQuery(cluster, cv);
      StorageClusterQuery storageClusterQueryThread = new StorageClusterQuery(
          cluster, cv);

      // check for cancellation
      if (isCancelled())
      {
        CfgHelper.logThreadCancel(threadName, item, id);
        return;
      }
      else
      {
        pool.addTask(vmQueryThread);
        pool.addTask(storageClusterQueryThread);
      }
      // check for cancellation
      if (isCancelled())
      {
        vmQueryThread.cancel();
        storageClusterQueryThread.cancel();
        CfgHelper.logThreadCancel(threadName, item, id);
        return;
      }

      CfgHelper.logThreadCompletion(threadName, item, id);
    }

    public ClusterViewImpl getClusterView()
    {
      return cv;
    }
  }

  /**
   * Throws on the first ClusterQuery with a recorded exception. When several failed, which one is
   * reported depends on HashMap iteration order.
   */
  private void checkClusterThreads(Map<VCluster, ClusterQuery> queries)
      throws CfgException
  {
    for (ClusterQuery query : queries.values())
    {
      if (query.getException() != null)
      {
        throw new CfgException(query.getException());
      }
    }
  }

  /**
   * Only flags each query. Threads that are running keep going until they next check
   * isCancelled().
   */
  private void cancelQueries(Collection<? extends QueryThread> queryList)
  {
    for (QueryThread query : queryList)
    {
      query.cancel();
    }
  }

  /**
   * Hosts in a cluster can report the same disks and guests, so both are collected into sets first
   * and each is counted only once. Free capacity is total minus used, computed as longs: total
   * "1000" and used "400" give "600". Non-numeric strings throw NumberFormatException.
   */
  private void setClusterVMInfo(VCluster cluster, ClusterViewImpl cv)
      throws VNoLongerExistsException, VConnectionFailureException
  {
    Set<VPhysicalDisk> hostDisks = new HashSet<VPhysicalDisk>();
    Set<VGuest> vmGuests = new HashSet<VGuest>();

    // loop through cluster and gather info
    for (VHost host : cluster.getHosts())
    {
      hostDisks.addAll(host.getAllPhysicalDisks());
      vmGuests.addAll(host.getGuests());
    }
    
    List<VGuest> uniqueVmGuests = new ArrayList<VGuest>(vmGuests);

    // get total cluster capacity
    String totalCapacity = getTotalCapacity(new ArrayList<VPhysicalDisk>(
        hostDisks));

    // used cluster capacity
    String usedCapacity = getUsedHostCapacity(uniqueVmGuests);

    // Free cluster capacity
    String freeCapacity = Long.valueOf(
        Long.parseLong(totalCapacity) - Long.parseLong(usedCapacity))
        .toString();
    
    cv.setClusterFreeCapacity(freeCapacity);
    cv.setClusterUsedCapacity(usedCapacity);
    cv.setClusterTotalCapacity(totalCapacity);

    Map<VGuestAttribute, String> vmdkCapacities = getVMDK_RDMCapacities(uniqueVmGuests);
    // The VMDK/RDM figures come from the deduplicated guest list. A key missing from the map
    // leaves the corresponding value null.
    String vmdk_rdmProvisioned = (String) vmdkCapacities.get(VGuestAttribute.PROVISIONED_SPACE);
    String vmdk_rdmUsed = (String) vmdkCapacities.get(VGuestAttribute.ALLOCATED_SPACE);
    cv.setVmdk_rdm_provisioned(vmdk_rdmProvisioned);
    cv.setVmdk_rdm_used(vmdk_rdmUsed);
  }

  /**
   * Maps each host's disk presentations to array disks, and deduplicates them across hosts so that
   * shared LUNs count once. The set of disks is then summed into allocated, requested and
   * pool-available capacities on the cluster view.
   */
  private void setClusterStorageInfo(VCluster cluster, ClusterViewImpl cv)
      throws VNoLongerExistsException, VConnectionFailureException,
      CfgException, ArrayCommunicationException
  {
    Set<ArrayDisk> storageDisks = new HashSet<ArrayDisk>();

    // loop through cluster and gather info for storage disks
    for (VHost host : cluster.getHosts())
    {
      List<? extends VPresentation> presentations = getHostPresentations(host);
      storageDisks.addAll(getStorageDiskFromPath(presentations));
    }

    // Allocated cluster capacity
    List<ArrayDisk> sDisks = new ArrayList<ArrayDisk>(storageDisks);
    Map<ArrayDiskAttribute, String> disksWithCap = getStorageCapacity(sDisks);
    Map<ArrayStoragePoolAttribute, String> storagePoolWithCap = getStoragePoolCapacities(sDisks);

    cv.setStorageAllocatedCapacity(disksWithCap
        .get(ArrayDiskAttribute.ALLOCATED_CAPACITY));
    cv.setStorageProvisionedCapacity(disksWithCap
        .get(ArrayDiskAttribute.REQUESTED_CAPACITY));
    cv.setStoragePoolCapacity(storagePoolWithCap
        .get(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW));
  }

  /**
   * Flattens the presentations of every physical disk on the host into one list. Duplicates are
   * kept, and the caller deduplicates the array disks derived from them.
   */
  private List<? extends VPresentation> getHostPresentations(VHost host) throws VNoLongerExistsException,
      VConnectionFailureException
  {
    List<VPresentation> presentations = new ArrayList<VPresentation>();

    List<? extends VPhysicalDisk> allPhysicalDisks = host
        .getAllPhysicalDisks();

    for (VPhysicalDisk disk : allPhysicalDisks)
    {
      presentations.addAll(disk.getPresentations());
    }

    return (presentations);
  }

  /**
   * Requests only HOSTNAME and uses its first value as the view name. It then computes total, used
   * and free capacity the same way as setClusterVMInfo, but from this host's own disks and guests.
   * getGuests is called twice, once for used capacity and once for the VMDK/RDM figures.
   */
  private void setHostVMInfo(VHost host, HostViewImpl hv)
      throws VNoLongerExistsException, VConnectionFailureException
  {
    List<VHostAttribute> attributes = new ArrayList<VHostAttribute>();
    attributes.add(VHostAttribute.HOSTNAME);
    Map<VHostAttribute, List<String>> result = host.getAttributes(attributes);
    hv.setName(result.get(VHostAttribute.HOSTNAME).get(0));
    // total host capacity
    String totalCapacity = getTotalCapacity(host.getAllPhysicalDisks());

    // used host capacity
    String usedCapacity = getUsedHostCapacity(host.getGuests());
    
    // free host capacity
    String freeCapacity = Long.valueOf(
        Long.parseLong(totalCapacity) - Long.parseLong(usedCapacity))
        .toString();

    hv.sethostFreeCapacity(freeCapacity);
    hv.setHostUsedCapacity(usedCapacity);
    hv.setHostTotalCapacity(totalCapacity);

    Map<VGuestAttribute, String> vmdkCapacities = getVMDK_RDMCapacities(host.getGuests());
    String vmdk_rdmProvisioned = (String) vmdkCapacities.get(VGuestAttribute.PROVISIONED_SPACE);
    String vmdk_rdmUsed = (String) vmdkCapacities.get(VGuestAttribute.ALLOCATED_SPACE);
    hv.setVmdk_rdm_provisioned(vmdk_rdmProvisioned);
    hv.setVmdk_rdm_used(vmdk_rdmUsed);
  }

/*
 * Answers configuration queries by building view objects for a host's virtual machines and for a
 * host as a whole. Each public method checks the session token, logs the request under a generated
 * id, runs the query and turns any failure into a CfgException. For host VMs, one VMInfoQuery
 * thread per guest follows the guest's disks down to storage disks and arrays. It then queues a
 * VMQuery and a StorageVMQuery into a shared fixed-size pool, and both of these fill the same
 * VMViewImpl. The caller joins every VMInfoQuery before draining the pool, then reads each
 * thread's view or stored exception. All worker classes extend QueryThread, share one static
 * CfgFactoryImpl, keep a cancel flag and store failures instead of throwing them.
 */
/**
 * Both public methods shown follow the same order: validate the token, log the start with a
 * request id, rename the current thread to that id, run the query, then log the result and return
 * it.
 */

   /* (non-Javadoc)
    * @see com.hp.asi.core.api.config.CfgFactory#getHostVMs(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public List<VMViewImpl> getHostVMs(String sessionKey, String vcenterName, String hostName)
        throws CfgException, NotAuthenticatedException
   {
      // A null user name means the session key was refused; the request stops here, before
      // anything is logged.
      String userName = af.validateToken(sessionKey);
      if(userName == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }
      
      // The request id prefixes both the start and completion log entries and becomes the current
      // thread's name, so all log lines of one request share it.
      String requestIdentifier = generateRequestId();
      String paramDescription = generateParameterDescription(
         new String[]{ "VCenter Name", "Host ID" },
         new Object[]{vcenterName, hostName});
      String startingDescription = requestIdentifier + ": User \"" + userName + "\" requested to query for Host VMs";
      
      LoggingHelper.log(Severity.INFORMATION, "Starting " + startingDescription, paramDescription, null);
      // The old name is not restored, so the calling thread keeps this name after the method
      // returns.
      Thread.currentThread().setName(requestIdentifier);
      
      List<VMViewImpl> vmViews = null;
      
      String errorMessage = "Failed to get virtual machine views for host " + hostName + " on VCenter "
         + vcenterName;
      try
      {
         // The host lookup and guest list run on this thread; only the per-guest work runs in
         // parallel inside getVMViews.
         List<? extends VGuest> guests = vf.getVHost(vcenterName, hostName).getGuests();
         vmViews = getVMViews(guests);
      }
      catch (VInvalidNameException e)
      {
         // Each failure, including runtime exceptions and Errors, is logged with its stack and
         // rethrown as CfgException carrying only the message. A CfgException from getVMViews is
         // not caught here and reaches the caller unlogged.
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (VNoLongerExistsException e)
      {
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (VConnectionFailureException e)
      {
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (ArrayCommunicationException e)
      {
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (RuntimeException e)
      {
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (Error e)
      {
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      // Reached only on success; the completion entry logs the list of views itself as the Result
      // parameter.
      String completingDescription = "Completing " + startingDescription;  
      paramDescription = generateParameterDescription(
         new String[]{ "Result" },
         new Object[]{ vmViews });
      LoggingHelper.log(Severity.INFORMATION, completingDescription, paramDescription, null);
      
      return vmViews;
   }

   /**
    * Starts one VMInfoQuery per guest, waits for them and for the tasks they
    * queued, and collects the resulting views.
    */
   private List<VMViewImpl> getVMViews(List<? extends VGuest> guests) throws 
          VNoLongerExistsException,
          VConnectionFailureException, 
          CfgException, 
          ArrayCommunicationException
   {
      List<VMInfoQuery> threads = new ArrayList<VMInfoQuery>();
      // A new pool per call, so tasks from concurrent requests never share an executor.
      FixedThreadPool tp = new FixedThreadPool();
      try
      {
         for(VGuest guest : guests)
         {
            // Each VMInfoQuery is a plain Thread started directly, not given to the pool; only the
            // VMQuery and StorageVMQuery it creates go into tp.
            VMInfoQuery vmThread = new VMInfoQuery(guest, tp);
            vmThread.start();
            threads.add(vmThread);
         }
         // Every VMInfoQuery must be joined before waitForCompletion, because that call shuts the
         // pool down and addTask then drops any task still offered. The while loop joins again if
         // this thread is interrupted.
         for(VMInfoQuery vmThread : threads)
         {
            while(vmThread.isAlive())
            {
               try
               {
                  vmThread.join();
               }
               catch (InterruptedException e)
               {
               }
            }
         }
         // After this, every queued VMQuery and StorageVMQuery has ended, so the views hold all
         // they will get.
         tp.waitForCompletion();
         return getVMViewsFromThreads(threads);
      }
      catch(Exception e)
      {
         throw new CfgException(e);
      }
      finally
      {
         // Runs on success too; the pool has terminated by then, so these calls only take effect
         // when an exception cut the wait short.
         tp.cancel();
         tp.shutdown();
      }
   }
   
   /**
    * Worker for one guest: it follows the guest's disks to storage disks and arrays, then hands
    * two more queries to the pool that fill the same VMViewImpl.
    */
   private static class VMInfoQuery extends QueryThread
   {
      private VGuest guest;
      /**
       * Created with the thread and shared with the VMQuery and StorageVMQuery built in run, so
       * pool threads may still be writing to it after this thread has ended.
       */
      private VMViewImpl vmView = new VMViewImpl();
      private FixedThreadPool pool;
      private String threadName;
      private static String prefix = "VM query thread";
      public VMInfoQuery(VGuest guest, FixedThreadPool pool)
      {
         super();
         this.guest = guest;
         this.pool = pool;
         // getId is the Thread id, so names stay distinct among live threads, e.g. "VM query
         // thread-57".
         this.threadName = prefix + "-" + this.getId();    
         this.setName(threadName);
      }
      
      @Override
      public void run()
      {
         String vmId = guest.getIdentifier();
         String threadApp = "virtual machine info";
         List<VPhysicalDisk> physicalDisks;
         List presentations = null;
         List storageDisks;
         List arrays;
         VMQuery vmq;
         StorageVMQuery stvmq;
         CfgHelper.logThreadStart(threadName, threadApp, vmId);
         // The flag is checked again between the remote steps, so a cancelled worker stops before
         // its next call.
         if(this.isCancelled())
         {
            CfgHelper.logThreadCancel(threadName, threadApp, vmId);
            return;
         }
         
         try
         {
            this.vmView.setVMId(vmId);
            // This information will be utilized in the VMQuery and StorageVMQuery
            physicalDisks = new ArrayList<VPhysicalDisk>(cfg.getPhysicalDisks(guest.getVirtualDisks()));
            physicalDisks.addAll(cfg.getRawPhysicalDisks(guest.getRawDisks()));
            presentations = cfg.getPresentations(physicalDisks);
            if(this.isCancelled())
            {
               CfgHelper.logThreadCancel(threadName, threadApp, vmId);
               return;
            }
            // Each step feeds the next: physical disks, then presentations, then storage disks,
            // then arrays. A failure at any step ends the thread before either pool task is
            // queued.
            storageDisks = cfg.getStorageDiskFromPath(presentations);
            arrays = cfg.getArraysFromDisks(storageDisks);
            
            // Only built here; they run later on pool threads and write their results into vmView.
            vmq = new VMQuery(guest, this.vmView);
            stvmq = new StorageVMQuery(arrays, this.vmView);
            if(this.isCancelled())
            {
               CfgHelper.logThreadCancel(threadName, threadApp, vmId);
               return;
            }
            // Accepted only while the pool is open; getVMViews keeps it open until this thread has
            // been joined.
            this.pool.addTask(vmq);
            
            this.pool.addTask(stvmq);
         }
         catch (VNoLongerExistsException e)
         {
            // Checked failures are stored for getVMViewsFromThreads and the thread ends without
            // queuing work; the view then holds only the VM id.
            this.e = e;
            CfgHelper.logThreadException(threadName, threadApp, vmId, e);
            return;
         }
         catch (VConnectionFailureException e)
         {
            this.e = e;
            CfgHelper.logThreadException(threadName, threadApp, vmId, e);
            return;
         }
         catch (CfgException e)
         {
            this.e = e;
            CfgHelper.logThreadException(threadName, threadApp, vmId, e);
            return;
         }
         catch (ArrayCommunicationException e)
         {
            this.e = e;
            CfgHelper.logThreadException(threadName, threadApp, vmId, e);
            return;
         }
         // This last check can only flag the two queued queries; if the pool has already started
         // them, they run to the end.
         if(this.isCancelled())
         {
            vmq.cancel();
            stvmq.cancel();
            CfgHelper.logThreadCancel(threadName, threadApp, vmId);
            return;
         }
         CfgHelper.logThreadCompletion(threadName, threadApp, vmId);
      }
      
      public VMViewImpl getVMView()
      {
         return this.vmView;
      }
      
   }
   
   /**
    * Views come back in guest order. The first stored exception decides the outcome: a vanished VM
    * yields an empty list, anything else becomes CfgException. E.g. with three guests where the
    * second stored VNoLongerExistsException, the result is empty though the first and third
    * succeeded.
    */
   private List<VMViewImpl>getVMViewsFromThreads(List<VMInfoQuery> vmInfoQueries) throws CfgException
   {
      List<VMViewImpl> results = new ArrayList<VMViewImpl>();
      for(VMInfoQuery vmInfoQuery : vmInfoQueries)
      {
         if(vmInfoQuery.getException() != null)
         {
            Exception e = vmInfoQuery.getException();
            if(e instanceof VNoLongerExistsException)
            {
               String errorMessage = "Error occured while retrieving information on VM " + vmInfoQuery.guest.getName();
               LoggingHelper.logException(errorMessage, e);
               return Collections.emptyList();
            }
            throw new CfgException(e.getMessage());
         }
         results.add(vmInfoQuery.getVMView());
      }
      return results;
   }
   
   /**
    * Adds the first SIZE value of each raw disk and skips disks that report none. A non-numeric
    * value throws NumberFormatException to the caller here, unlike the summing methods below. E.g.
    * sizes 100 and 250 give 350.
    */
   private long getRawDisksTotalCapacity(List<VRawDisk> vRawDisks) throws VNoLongerExistsException, VConnectionFailureException
   {
      long capacity = 0;
      List<VRawDiskAttribute> list = Collections.singletonList(VRawDiskAttribute.SIZE);
      for(VRawDisk disk : vRawDisks)
      {
         List<String> values = disk.getAttributes(list).get(VRawDiskAttribute.SIZE);
         if(!values.isEmpty())
         {
            capacity += Long.parseLong(values.get(0));
         }
      }
      return capacity;
   }
   
   /**
    * Both totals start from the raw disk sum, then each virtual disk adds its provisioned and
    * allocated size to the matching total. E.g. one raw disk of 100 plus one virtual disk
    * provisioned at 50 and allocated at 20 gives provisioned 150 and allocated 120.
    */
   private Map <VGuestAttribute,String> getVMDK_RDMCapacities(List<? extends VGuest> guests) throws VConnectionFailureException, VNoLongerExistsException
   {
      Map <VGuestAttribute, String> map = new HashMap<VGuestAttribute, String>();
      List<VVirtualDiskAttribute> list = new ArrayList<VVirtualDiskAttribute>();
      list.add(VVirtualDiskAttribute.PROVISIONED_SIZE);
      list.add(VVirtualDiskAttribute.ALLOCATED_SIZE);
      
      List<VVirtualDisk> vDisks = new ArrayList<VVirtualDisk>();
      List<VRawDisk> vRawDisks = new ArrayList<VRawDisk>();
      for(VGuest guest : guests)
      {
         vDisks.addAll(guest.getVirtualDisks());
         vRawDisks.addAll(guest.getRawDisks());
      }
      
      long total_provision_capacity = getRawDisksTotalCapacity(vRawDisks);
      long total_allocated_capacity = total_provision_capacity;
      for(VVirtualDisk vDisk : vDisks)
      {
         // The code calls isEmpty on each list directly, so getAttributes must return a list,
         // possibly empty, for every requested key.
         Map <VVirtualDiskAttribute, List<String>> attrMap = vDisk.getAttributes(list);
         List<String> provConstraint = attrMap.get(VVirtualDiskAttribute.PROVISIONED_SIZE);
         List<String> allocConstraint = attrMap.get(VVirtualDiskAttribute.ALLOCATED_SIZE);
         if(!provConstraint.isEmpty())
         {
            try
            {
               // A value that does not parse is logged and left out; the same disk's other
               // attribute is still added.
               total_provision_capacity += Long.parseLong(provConstraint.get(0));
            }
            catch(NumberFormatException ne)
            {
               String errorMessage = "Failed to convert allocated capacity " +
                     provConstraint.get(0) + " to long representation.";
               LoggingHelper.logException(errorMessage,  ne);
            }
         }
         if(!allocConstraint.isEmpty())
         {
            try
            {
               total_allocated_capacity += Long.parseLong(allocConstraint.get(0));
            }
            catch(NumberFormatException ne)
            {
               String errorMessage = "Failed to convert allocated capacity " +
                     allocConstraint.get(0) + " to long representation.";
               LoggingHelper.logException(errorMessage,  ne);
            }
         }
      }
      String allocated_storage = Long.toString(total_allocated_capacity);
      String provisioned_storage = Long.toString(total_provision_capacity);
      map.put(VGuestAttribute.PROVISIONED_SPACE, provisioned_storage);
      map.put(VGuestAttribute.ALLOCATED_SPACE, allocated_storage);
      return map;
   }
   
   
   /**
    * Copies the first value of each known attribute into the view and ignores empty lists and
    * other attributes. IS_TEMPLATE goes through Boolean.valueOf, so any text other than "true", in
    * any case, becomes false.
    */
   private void createVMView(Map <VGuestAttribute, List<String>> properties, VMViewImpl vmView)
   {
      for(VGuestAttribute attr : properties.keySet())
      {
         List<String> values = properties.get(attr);
         if(values.isEmpty())
         {
            continue;
         }
         switch (attr)
         {
         case GUESTNAME:
            vmView.setName(values.get(0));
            break;
         case PROVISIONED_SPACE:
            vmView.setVM_ProvisionedCapacity(values.get(0));
            break;
         case ALLOCATED_SPACE:
            vmView.setVmUsedCapacity(values.get(0));
            break;
         case IS_TEMPLATE:
            vmView.setIsTemplate(Boolean.valueOf(values.get(0)));
         default:
            break;
         }
      }
   }
   
   /**
    * Adds each guest's first ALLOCATED_SPACE value, skipping empty and unparsable ones, and
    * returns the sum as a decimal string; an empty guest list gives "0".
    */
   private String getUsedHostCapacity(List<? extends VGuest> guests)
      throws VConnectionFailureException, VNoLongerExistsException
   {
      long capacity = 0;
      List<VGuestAttribute> list = Collections.singletonList(VGuestAttribute.ALLOCATED_SPACE);
      for(VGuest guest : guests)
      {
         List<String> values = guest.getAttributes(list).get(VGuestAttribute.ALLOCATED_SPACE);
         if(!values.isEmpty())
         {
            try
            {
               capacity += Long.parseLong(values.get(0));
            }
            catch(NumberFormatException e)
            {
               String errorMessage = "Failed to convert allocated capacity " +
                     values.get(0) + " to long representation.";
               LoggingHelper.logException(errorMessage,  e);
            }
            
         }
      }
      
      return Long.toString(capacity);
   }
   
   /**
    * Same summing over the disks' TOTALCAPACITY, but a null list for a disk is also skipped. E.g.
    * values 500, none, "abc" and 300 give "800", and "abc" is logged.
    */
   private String getTotalCapacity(List<? extends VPhysicalDisk> disks) throws VNoLongerExistsException,
         VConnectionFailureException 
   {
      
      long capacity = 0;
      List<VPhysicalDiskAttribute> list = new ArrayList<VPhysicalDiskAttribute>();
      list.add(VPhysicalDiskAttribute.TOTALCAPACITY);
      for(VPhysicalDisk disk  : disks)
      {
         Map<VPhysicalDiskAttribute, List<String>> attrs = disk.getAttributes(list);
         List<String> vals = attrs.get(VPhysicalDiskAttribute.TOTALCAPACITY);
         if(vals == null || vals.isEmpty())
         {
            continue;
         }
         try
         {
            capacity += Long.parseLong(vals.get(0));
         }
         catch(NumberFormatException e)
         {
            String errorMessage = "Failed to convert datastore capacity " +
                  vals.get(0) + " to long representation.";
            LoggingHelper.logException(errorMessage,  e);
         }
      }
      return Long.toString(capacity);
   }
   
   /**
    * Fills a HostViewImpl with VM figures through setHostVMInfo on the shared instance; the view
    * is updated in place, and getHostView returns that same object.
    */
   private static class VMHostQuery extends QueryThread
   {
      private VHost host;
      private HostViewImpl hostView;
      private String threadName;
      private static String prefix = "VMWare host query thread";
      public VMHostQuery(VHost host, HostViewImpl hostView)
      {
         super();
         this.host = host;
         this.hostView = hostView;
         this.threadName = prefix + "-" + this.getId();
         this.setName(this.threadName);
      }

      public void run()
      {
         // The id is read from the view, so the caller must set it before the thread starts.
         String hostId = this.hostView.getHostId();
         String threadApp = "vmware host info";
         CfgHelper.logThreadStart(threadName, threadApp, hostId);
         if (this.isCancelled())
         {
            CfgHelper.logThreadCancel(threadName, threadApp, hostId);
            return;
         }
         else
         {
            try
            {
               // Only the two checked exceptions are stored; any other exception ends the thread
               // with e still null.
               this.cfg.setHostVMInfo(host, hostView);
            }
            catch (VNoLongerExistsException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, hostId, e);
               return;
            }
            catch (VConnectionFailureException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, hostId, e);
               return;
            }
         }
         CfgHelper.logThreadCompletion(threadName, threadApp, hostId);
      }
      
      public HostViewImpl getHostView()
      {
         return this.hostView;
      }
   }
   
   /**
    * Cluster counterpart of VMHostQuery: it fills the given ClusterViewImpl in place through
    * setClusterVMInfo and stores the same two checked exceptions.
    */
   private static class VMClusterQuery extends QueryThread
   {
      private VCluster cluster;
      private ClusterViewImpl clusterView;
      private String threadName;
      private static String prefix = "VMWare cluster query thread";
      public VMClusterQuery(VCluster cluster, ClusterViewImpl clusterView)
      {
         super();
         this.cluster = cluster;
         this.clusterView = clusterView;
         this.threadName = prefix + "-" + this.getId();
         this.setName(this.threadName);
      }
      
      public void run()
      {
         // Like the host id above, the cluster id must already be set on the view.
         String clusterId = this.clusterView.getClusterId();
         String threadApp = "vmware cluster info";
         
         CfgHelper.logThreadStart(threadName, threadApp, clusterId);
         if(this.isCancelled())
         {
            CfgHelper.logThreadCancel(threadName, threadApp, clusterId);
            return;
         }
         else
         {
            try
            {
               this.cfg.setClusterVMInfo(cluster, clusterView);
            }
            catch (VNoLongerExistsException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, clusterId, e);
               return;
            }
            catch (VConnectionFailureException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, clusterId, e);
               return;
            }
         }
         CfgHelper.logThreadCompletion(threadName, threadApp, clusterId);
      }
      
      public ClusterViewImpl getClusterView()
      {
         return this.clusterView;
      }
   }

   /**
    * Presentations of the host lead to its storage disks; their allocated and requested capacity
    * and their pools' raw available capacity go into the view, then the arrays holding those
    * disks. The capacities are set before the array lookup, so a failure there leaves them set.
    */
   private void setHostStorageInfo(VHost host, HostViewImpl hostView)
      throws VNoLongerExistsException, VConnectionFailureException, CfgException, ArrayCommunicationException
   {
      List presentations = getHostPresentations(host);
      List disks = getStorageDiskFromPath(presentations);
      Map<ArrayDiskAttribute, String> diskAttributes = getStorageCapacity(disks);
      Map<ArrayStoragePoolAttribute, String> poolAttributes = getStoragePoolCapacities(disks);
      hostView.setStorageAllocatedCapacity(diskAttributes.get(ArrayDiskAttribute.ALLOCATED_CAPACITY));
      hostView.setStorageProvisionedCapacity(diskAttributes.get(ArrayDiskAttribute.REQUESTED_CAPACITY));
      hostView.setStoragePoolCapacity(poolAttributes.get(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW));
      List arrays = getArraysFromDisks(disks);
      hostView.setStorageArrays(createStorageArrayView(arrays));
   }
   
   /**
    * Runs setHostStorageInfo for one host on its own thread and stores any of its four checked
    * exceptions for the caller to read after the thread ends.
    */
   private static class StorageHostQuery extends QueryThread
   {
      private VHost host;
      private HostViewImpl hostView;
      private String threadName;
      private static String prefix = "Host storage query thread";
      public StorageHostQuery(VHost host, HostViewImpl hostView)
      {
         super();
         this.host = host;
         this.hostView = hostView;
         this.threadName = prefix + "-" + this.getId();
         this.setName(this.threadName);
      }
      
      public void run()
      {
         String hostId = this.hostView.getHostId();
         String threadApp = "storage host info";
         
         CfgHelper.logThreadStart(threadName, threadApp, hostId);
         if(this.isCancelled())
         {
            CfgHelper.logThreadCancel(threadName, threadApp, hostId);
            return;
         }
         else
         {
            try
            {
               this.cfg.setHostStorageInfo(host, hostView);
            }
            catch (VNoLongerExistsException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, hostId, e);
               return;
            }
            catch (VConnectionFailureException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, hostId, e);
               return;
            }
            catch (CfgException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, hostId, e);
               return;
            }
            catch(ArrayCommunicationException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, hostId, e);
               return;
            }
            
         }
         CfgHelper.logThreadCompletion(threadName, threadApp, hostId);
      }
      
      public HostViewImpl getHostView()
      {
         return this.hostView;
      }
   }

   /**
    * Cluster counterpart of StorageHostQuery, calling setClusterStorageInfo and storing the same
    * four checked exceptions.
    */
   private static class StorageClusterQuery extends QueryThread
   {
      private VCluster cluster;
      private ClusterViewImpl clusterView;
      private String threadName;
      private static String prefix = "Cluster storage query thread";
      public StorageClusterQuery(VCluster cluster, ClusterViewImpl clusterView)
      {
         super();
         this.cluster = cluster;
         this.clusterView = clusterView;
         this.threadName = prefix + "-" + this.getId();
         this.setName(this.threadName);
      }
      
      public void run()
      {
         String clusterId = this.clusterView.getClusterId();
         String threadApp = "storage cluster info";
         
         CfgHelper.logThreadStart(threadName, threadApp, clusterId);
         if(this.isCancelled())
         {
            CfgHelper.logThreadCancel(threadName, threadApp, clusterId);
            return;
         }
         else
         {
            try
            {
               this.cfg.setClusterStorageInfo(cluster, clusterView);
            }
            catch (VNoLongerExistsException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, clusterId, e);
               return;
            }
            catch (VConnectionFailureException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, clusterId, e);
               return;
            }
            catch (CfgException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, clusterId, e);
               return;
            }
            catch(ArrayCommunicationException e)
            {
               this.e = e;
               CfgHelper.logThreadException(threadName, threadApp, clusterId, e);
               return;
            }
            
         }
         CfgHelper.logThreadCompletion(threadName, threadApp, clusterId);
      }
      
      public ClusterViewImpl getClusterView()
      {
         return this.clusterView;
      }
   }

   /* (non-Javadoc)
    * @see com.hp.asi.core.api.config.CfgFactory#getHostInfo(java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public HostViewImpl getHostInfo(String sessionKey, String vcenterName, String hostName)
      throws CfgException, NotAuthenticatedException
   {
      // Same token check as getHostVMs: a null user name ends the request before logging.
      String userName = af.validateToken(sessionKey);
      if(userName == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }
      
      String requestIdentifier = generateRequestId();
      String paramDescription = generateParameterDescription(
         new String[]{ "VCenter Name", "Host ID" },
         new Object[]{vcenterName, hostName});
      String startingDescription = requestIdentifier + ": User \"" + userName + "\" requested to query for Host Info";
      
      LoggingHelper.log(Severity.INFORMATION, "Starting " + startingDescription, paramDescription, null);
      Thread.currentThread().setName(requestIdentifier);
      
      HostViewImpl view;
      VHost host;
      
      String errorMessage = "Failed to obtain host view for host " + hostName + " on VCenter "
         + vcenterName;
      try
      {
          host = vf.getVHost(vcenterName, hostName);
          // Reuses the multi-host path with a one-element list and looks the result up by the same
          // host object; if no entry is found, view is null and is returned as is.
          view = getHostViews(vcenterName, Collections.singletonList(host)).get(host);
      }
      catch (VInvalidNameException e)
      {
         // Unlike getHostVMs, there is no ArrayCommunicationException branch; any other failure is
         // logged and rethrown as CfgException with only its message.
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (VNoLongerExistsException e) 
      {
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (VConnectionFailureException e) 
      {
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (RuntimeException e) 
      {
         LoggingHelper.logException(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      catch (Error e) 
      {
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      // Completion logging matches getHostVMs, with the host view as the Result parameter.
      String completingDescription = "Completing " + startingDescription;  
      paramDescription = generateParameterDescription(
         new String[]{ "Result" },
         new Object[]{ view });
      LoggingHelper.log(Severity.INFORMATION, completingDescription, paramDescription, null);
      return view;
   }

/*
 * Answers configuration queries that map a vCenter host, datastore or VM to datastore views, VM
 * views or storage array views; it also cancels cache population and resets cached factories.
 * Every public method validates the session token, builds a request id, logs a start entry,
 * renames the current thread and does its work in a try that turns failures into CfgException or
 * Error, then logs completion. The nested QueryThread tasks run on a FixedThreadPool, where disk
 * queries submit subtasks that fill one shared StorageDiskViewImpl.
 */
/**
 * Implementation of the CfgFactory , description can be found there
 */

    @Override
    public List<DSViewImpl> getHostDatastores(String sessionID,
                                              String vCenterName,
                                              String hostMobRef)
            throws CfgException, NotAuthenticatedException {
        // A null username means the token was rejected. The check runs before any logging, so
        // failed authentication leaves no start entry.
        String username = af.validateToken(sessionID);

        if (null == username) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        List<DSViewImpl> dsviews = null;
        // The request id is used as a prefix in both the start and completion log lines and as the
        // thread name, which links the entries for one call.
        String requestId = generateRequestId();
        // The names pair by position with the values passed after them, so "VCenter Name" goes
        // with vCenterName and "Host ID" goes with hostMobRef.
        String[] paramNames = {"VCenter Name", "Host ID"};
        String params = generateParameterDescription(paramNames, vCenterName,
                                                     hostMobRef);
        String requestDescription = requestId +
                ": User \"" + username +
                "\" requested to query for Host Datastores";
        String startString = "Starting " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, startString, params, null);

        // This renames the caller's thread for the rest of its life, not just for this request;
        // the next request on the same thread renames it again.
        Thread.currentThread().setName(requestId);

        // Built before the try so that every catch branch logs the same text that names the host
        // and vCenter.
        String errorMessage = "Failed to obtain datastore views for host " +
                hostMobRef + " on VCenter " + vCenterName;

        // The host's datastores are fetched and turned into views in one step. Any failure leaves
        // dsviews null, and the method then throws instead of returning.
        try {
            // This is where the actual work gets done.
            dsviews = createDatastoreViews(
                    vf.getVHost(vCenterName, hostMobRef).getDatastores());
        } catch (VInvalidNameException vine) {
            LoggingHelper.logException(errorMessage, vine);

            // Only the message is kept. The original exception is logged on the line above but is
            // not attached as a cause, so callers see only the text.
            throw new CfgException(vine.getMessage());
        } catch (VNoLongerExistsException vnlee) {
            LoggingHelper.logException(errorMessage, vnlee);

            throw new CfgException(vnlee.getMessage());
        } catch (VConnectionFailureException vcfe) {
            LoggingHelper.logException(errorMessage, vcfe);

            throw new CfgException(vcfe.getMessage());
        } catch (ArrayCommunicationException ace) {
            LoggingHelper.logException(errorMessage, ace);

            throw new CfgException(ace.getMessage());
        } catch (RuntimeException re) {
            LoggingHelper.logException(errorMessage, re);

            throw new CfgException(re.getMessage());
        } catch (Error error) {
            // Errors are caught as well and turned into the checked CfgException, so no failure of
            // the lookup escapes as an Error.
            LoggingHelper.logError(errorMessage, error);

            throw new CfgException(error.getMessage());
        }

        String completionString = "Completing " + requestDescription;
        // The result list is logged as a single "Result" parameter in the completion entry, which
        // happens only after the query succeeds.
        String result = generateParameterDescription(
                new String[]{"Result"},
                dsviews);
        LoggingHelper.log(Severity.INFORMATION, completionString, result, null);

        return dsviews;
    }

    @Override
    public List<VMViewImpl> getDatastoreVMs(String sessionID,
                                            String vCenterName,
                                            String datastoreMobRef)
            throws CfgException, NotAuthenticatedException {
        // Same authentication gate as the other queries: the token must map to a username or no
        // work is done.
        String username = af.validateToken(sessionID);

        if (null == username) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        List<VMViewImpl> vmviews = null;
        String requestId = generateRequestId();
        String[] paramNames = {"VCenter Name", "Datastore ID"};
        String params = generateParameterDescription(paramNames, vCenterName,
                                                     datastoreMobRef);
        String requestDescription = requestId +
                ": User \"" + username +
                "\" requested to query for Datastore VMs";
        String startString = "Starting " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, startString, params, null);

        Thread.currentThread().setName(requestId);

        String errorMessage =
                "Failed to obtain virtual machine views for datastore " +
                        datastoreMobRef + " on VCenter " + vCenterName;

        // The VMs of the datastore are looked up and passed to getVMViews. The catch branches
        // below log each failure with errorMessage before converting it.
        try {
            // This is where the actual work get done.
            vmviews = getVMViews(
                    vf.getVDatastore(vCenterName, datastoreMobRef).getVMs());
        } catch (VInvalidNameException vine) {
            LoggingHelper.logException(errorMessage, vine);

            throw new CfgException(vine.getMessage());
        } catch (VNoLongerExistsException vnlee) {
            LoggingHelper.logException(errorMessage, vnlee);

            throw new CfgException(vnlee.getMessage());
        } catch (VConnectionFailureException vcfe) {
            LoggingHelper.logException(errorMessage, vcfe);

            throw new CfgException(vcfe.getMessage());
        } catch (ArrayCommunicationException ace) {
            LoggingHelper.logException(errorMessage, ace);

            throw new CfgException(ace.getMessage());
        } catch (RuntimeException re) {
            LoggingHelper.logException(errorMessage, re);

            throw new CfgException(re.getMessage());
        } catch (Error error) {
            LoggingHelper.logError(errorMessage, error);

            throw new CfgException(error.getMessage());
        }

        String completionString = "Completing " + requestDescription;
        String result = generateParameterDescription(
                new String[]{"Result"},
                vmviews);
        LoggingHelper.log(Severity.INFORMATION, completionString, result, null);

        return vmviews;
    }

    /**
     * Overrides the interface with an empty body: the token is not validated and nothing is
     * logged.
     */
    @Override
    public void refresh(String sessionID) throws NotAuthenticatedException {
    }

    @Override
    public List<StorageArrayViewImpl> getDatastoreArrays(
            String sessionID,
            String vCenterName,
            String datastoreMobRef)
            throws CfgException, NotAuthenticatedException {
        // The token is checked before any lookup, so an invalid session never reaches the vCenter
        // or the arrays.
        String username = af.validateToken(sessionID);

        if (null == username) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        List<StorageArrayViewImpl> saviews = null;
        String requestId = generateRequestId();
        String[] paramNames = {"VCenter Name", "Datastore ID"};
        String params = generateParameterDescription(paramNames, vCenterName,
                                                     datastoreMobRef);
        String requestDescription = requestId +
                ": User \"" + username +
                "\" requested to query for Datastore Arrays";
        String startString = "Starting " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, startString, params, null);

        Thread.currentThread().setName(requestId);

        String errorMessage =
                "Failed to obtain storage array views for datastore " +
                        datastoreMobRef + " on VCenter " + vCenterName;

        // Four stages run in order: the datastore's physical disks, their presentations, the
        // ArrayDisk objects found from those paths, then the arrays behind them, which become
        // views. Each stage needs the output of the one before.
        try {
            List<? extends VPhysicalDisk> pdisks = vf.getVDatastore(vCenterName,
                                              datastoreMobRef).getPhysicalDisks();
            List<ArrayDisk> sd = getStorageDiskFromPath(getPresentations(pdisks));

            // This is where the actual work get done.
            saviews = createStorageArrayView(getArraysFromDisks(sd));
        } catch (VInvalidNameException vine) {
            // The three checked exceptions are converted without being logged here, unlike
            // getHostDatastores and getDatastoreVMs; only RuntimeException and Error are logged in
            // this method.
            throw new CfgException(vine.getMessage());
        } catch (VConnectionFailureException vcfe) {
            throw new CfgException(vcfe.getMessage());
        } catch (ArrayCommunicationException ace) {
            throw new CfgException(ace.getMessage());
        } catch (RuntimeException re) {
            // errorMessage is used only for the runtime and Error branches in this method.
            LoggingHelper.logException(errorMessage, re);

            throw new CfgException(re.getMessage());
        } catch (Error error) {
            LoggingHelper.logError(errorMessage, error);

            throw new CfgException(error.getMessage());
        }

        String completionString = "Completing " + requestDescription;
        String result = generateParameterDescription(
                new String[]{"Result"},
                saviews);
        LoggingHelper.log(Severity.INFORMATION, completionString, result, null);

        return saviews;
    }

    @Override
    public List<StorageArrayViewImpl> getHostArrays(String sessionID,
                                                    String vCenterName,
                                                    String hostMobRef)
            throws CfgException, NotAuthenticatedException {
        String username = af.validateToken(sessionID);

        if (null == username) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        List<StorageArrayViewImpl> saviews = null;
        String requestId = generateRequestId();
        String[] paramNames = {"VCenter Name", "Host ID"};
        String params = generateParameterDescription(paramNames, vCenterName,
                                                     hostMobRef);
        String requestDescription = requestId +
                ": User \"" + username +
                "\" requested to query for Host Arrays";
        String startString = "Starting " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, startString, params, null);

        Thread.currentThread().setName(requestId);

        String errorMessage = "Failed to obtain storage array views for host " +
                hostMobRef + " on VCenter " + vCenterName;

        try {
            // getAllPhysicalDisks is used for a host, while the datastore variant uses
            // getPhysicalDisks; from there the pipeline is the same as in getDatastoreArrays.
            List<? extends VPhysicalDisk> pdisks =
                    vf.getVHost(vCenterName, hostMobRef).getAllPhysicalDisks();
            List<ArrayDisk> sd = getStorageDiskFromPath(getPresentations(pdisks));

            // This is where the actual work get done.
            saviews = createStorageArrayView(getArraysFromDisks(sd));
        } catch (VInvalidNameException vine) {
            // As in getDatastoreArrays, checked failures are rethrown without a log entry.
            throw new CfgException(vine.getMessage());
        } catch (VConnectionFailureException vcfe) {
            throw new CfgException(vcfe.getMessage());
        } catch (ArrayCommunicationException ace) {
            throw new CfgException(ace.getMessage());
        } catch (RuntimeException re) {
            LoggingHelper.logException(errorMessage, re);

            throw new CfgException(re.getMessage());
        } catch (Error error) {
            LoggingHelper.logError(errorMessage, error);

            throw new CfgException(error.getMessage());
        }

        String completionString = "Completing " + requestDescription;
        String result = generateParameterDescription(
                new String[]{"Result"},
                saviews);
        LoggingHelper.log(Severity.INFORMATION, completionString, result, null);

        return saviews;
    }

    @Override
    public List<StorageArrayViewImpl> getVMArrays(String sessionID,
                                                  String vCenterName,
                                                  String vmMobRef)
            throws CfgException, NotAuthenticatedException {
        String username = af.validateToken(sessionID);

        if (null == username) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        List<StorageArrayViewImpl> saviews = null;
        String requestId = generateRequestId();
        String[] paramNames = {"VCenter Name", "VM ID"};
        String params = generateParameterDescription(paramNames, vCenterName,
                                                     vmMobRef);
        String requestDescription = requestId +
                ": User \"" + username +
                "\" requested to query for VM Arrays";
        String startString = "Starting " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, startString, params, null);

        Thread.currentThread().setName(requestId);

        String errorMessage = "Failed to obtain storage array views for VM " +
                vmMobRef + " on VCenter " + vCenterName;
        // Created outside the try so the raw and virtual disk lists can be combined into one list
        // before array resolution.
        List<VPhysicalDisk> pdisks = new ArrayList<VPhysicalDisk>();

        try {
            // The guest lookup can throw VInvalidNameException or VConnectionFailureException;
            // both become CfgException below with only the message kept.
            VGuest vg = vf.getVGuest(vCenterName, vmMobRef);

            // Raw disks are added first and the physical disks behind virtual disks after them, so
            // later stages see them in that order. Duplicates are not removed here.
            pdisks.addAll(getRawPhysicalDisks(vg.getRawDisks()));

            pdisks.addAll(getPhysicalDisks(vg.getVirtualDisks()));

            // From here the list goes through the same presentation, disk, array and view stages
            // as the datastore and host variants.
            List<ArrayDisk> sd = getStorageDiskFromPath(getPresentations(pdisks));

            // This is where the actual work get done.
            saviews = createStorageArrayView(getArraysFromDisks(sd));
        } catch (VInvalidNameException vine) {
            throw new CfgException(vine.getMessage());
        } catch (VConnectionFailureException vcfe) {
            throw new CfgException(vcfe.getMessage());
        } catch (ArrayCommunicationException ace) {
            throw new CfgException(ace.getMessage());
        } catch (RuntimeException re) {
            LoggingHelper.logException(errorMessage, re);

            throw new CfgException(re.getMessage());
        } catch (Error error) {
            LoggingHelper.logError(errorMessage, error);

            throw new CfgException(error.getMessage());
        }

        String completionString = "Completing " + requestDescription;
        String result = generateParameterDescription(
                new String[]{"Result"},
                saviews);
        LoggingHelper.log(Severity.INFORMATION, completionString, result, null);

        return saviews;
    }

    /**
     * Subtask that fills the VM-side details of one storage disk view through the shared cfg
     * instance. A failure is kept in e instead of being thrown, so the code that waits on the pool
     * can inspect it.
     */
    private static class VMSDQuery extends QueryThread {
        private static String prefix = "VMWare storage disk query thread";
        /**
         * The physical disk to look up; the parent query supplies it and it is not changed here.
         */
        private VPhysicalDisk pDisk;
        /**
         * A view shared with its parent and possibly with a StorageSDQuery for the same disk, so
         * two tasks can write to it at the same time.
         */
        private StorageDiskViewImpl sdw;
        private String identifier;
        private String threadName;

        /**
         * Construct a thread for the purpose of storage disk VMWare query.
         *
         * @param identifier identifier for log purposes
         * @param pDisk      disk to query for VMWare info.
         * @param sdw        storage disk view to set information in.
         */
        public VMSDQuery(String identifier, VPhysicalDisk pDisk,
                         StorageDiskViewImpl sdw) {
            this.identifier = identifier;
            this.pDisk = pDisk;
            this.sdw = sdw;
            // getId() is unique per Thread object, which gives names such as "VMWare storage disk
            // query thread-42" that tell sibling tasks apart in logs.
            threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        /**
         * Checks cancellation before any work. Only VNoLongerExistsException and
         * VConnectionFailureException are stored; any other exception leaves this method and goes
         * to the pool worker.
         */
        @Override
        public void run() {
            String infoName = "vmware storage disk info";
            CfgHelper.logThreadStart(threadName, infoName, identifier);

            // First check to see that we haven't been cancelled.
            if (this.isCancelled()) {
                CfgHelper.logThreadCancel(threadName, infoName, identifier);

                return;
            }

            try {
                // Fills fields of sdw in place; the parent's getStorageDiskView returns the same
                // object.
                cfg.setStorageDiskVMInfo(pDisk, sdw);
            } catch (VNoLongerExistsException vnlee) {
                CfgHelper.logThreadException(threadName, infoName, identifier,
                                             vnlee);

                // Recording the exception lets the failure be read later through getException()
                // instead of being lost on the worker thread.
                this.e = vnlee;
            } catch (VConnectionFailureException vcfe) {
                CfgHelper.logThreadException(threadName, infoName, identifier,
                                             vcfe);

                this.e = vcfe;
            }

            // Logged even after an exception, so a completion entry does not by itself mean the
            // view was filled.
            CfgHelper.logThreadCompletion(threadName, infoName, identifier);
        }
    }

    /**
     * Array-side counterpart of VMSDQuery: it fills storage details of the same shared view from
     * an ArrayDisk and records an ArrayCommunicationException in e.
     */
    private static class StorageSDQuery extends QueryThread {
        private static String prefix = "Array storage disk query thread";
        private ArrayDisk disk;
        private StorageDiskViewImpl sdw;
        private String identifier;
        private String threadName;

        /**
         * Construct a thread for the purpose of storage array disk  query.
         *
         * @param identifier identifier for log purposes
         * @param disk       array disk to query for storage info.
         * @param sdw        storage disk view to set information in.
         */
        public StorageSDQuery(String identifier, ArrayDisk disk,
                              StorageDiskViewImpl sdw) {
            this.identifier = identifier;
            this.disk = disk;
            this.sdw = sdw;
            threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        /**
         * Same sequence as VMSDQuery.run: log the start, return early if cancelled, otherwise fill
         * the view and log completion even after a failure.
         */
        @Override
        public void run() {
            String infoName = "array storage disk info";
            CfgHelper.logThreadStart(threadName, infoName, identifier);

            // First check to see that we haven't been cancelled.
            if (this.isCancelled()) {
                CfgHelper.logThreadCancel(threadName, infoName, identifier);

                return;
            }

            try {
                // Writes into the view that the matching VMSDQuery may be filling at the same
                // time.
                cfg.setStorageDiskStorageInfo(disk, sdw);
            } catch (ArrayCommunicationException ace) {
                CfgHelper.logThreadException(threadName, infoName, identifier,
                                             ace);

                this.e = ace;
            }

            CfgHelper.logThreadCompletion(threadName, infoName, identifier);
        }
    }

    /**
     * Parent task for one disk: it creates the view, submits a VMSDQuery for it and, when an array
     * disk is known, a StorageSDQuery too; otherwise it names the disk itself. It returns without
     * waiting for those subtasks.
     */
    private static class StorageDiskQuery extends QueryThread {
        private static String prefix = "Storage disk query thread";
        private VPhysicalDisk pDisk;
        private ArrayDisk disk;
        /**
         * Created in the constructor, so getStorageDiskView returns a non-null view even if run()
         * never executes or is cancelled.
         */
        private StorageDiskViewImpl sdv;
        private String identifier;
        /**
         * The pool that this task itself runs on; subtasks are added to it, so it must not be shut
         * down before this task has submitted them.
         */
        private FixedThreadPool pool;
        private String threadName;
        /**
         * Checked only when disk is null; it decides between the "Missing Disk" label and the
         * port-type labels.
         */
        private boolean isMissingDisk;
        private VHostBusAdapterType portType;

        /**
         * Construct a thread for the purpose of storage disk query.
         *
         * @param identifier    identifier for log purposes
         * @param pDisk         physical disk to query.
         * @param disk          array disk to query.
         * @param isMissingDisk true if this disk is missing, false otherwise.
         * @param pool          Fixed thread pool, for spawning sub threads.
         * @param portType      type of port disk is on, see VHostBusAdapterType.
         */
        public StorageDiskQuery(String identifier, VPhysicalDisk pDisk,
                                ArrayDisk disk, boolean isMissingDisk,
                                FixedThreadPool pool,
                                VHostBusAdapterType portType) {
            this.identifier = identifier;
            this.pDisk = pDisk;
            this.disk = disk;
            this.isMissingDisk = isMissingDisk;
            this.pool = pool;
            this.portType = portType;
            sdv = new StorageDiskViewImpl();
            threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        @Override
        public void run() {
            String infoName = "storage disks";
            CfgHelper.logThreadStart(threadName, infoName, identifier);

            // Declared and never read.
            Object sdh = null;

            // Built before the cancel check so that the later cancel branch can flag it even after
            // it has been submitted.
            VMSDQuery vmsdq = new VMSDQuery(identifier, pDisk, sdv);

            // First check to see that we haven't been cancelled.
            if (this.isCancelled()) {
                CfgHelper.logThreadCancel(threadName, infoName, identifier);

                return;
            }

            // Once submitted, the VM lookup runs on its own schedule; this task does not wait for
            // it.
            pool.addTask(vmsdq);

            if (null != disk) {
                StorageSDQuery ssdq = new StorageSDQuery(identifier, disk, sdv);

                // Again, check cancel because one thread might have set it and
                // we don't want to clearout that case by blindly adding
                // another thread even after cancel was set.
                if (this.isCancelled()) {
                    // The VM subtask was already submitted, so it can only be stopped by its flag.
                    // If it has already passed its own check, it still runs.
                    vmsdq.cancel();

                    CfgHelper.logThreadCancel(threadName, infoName, identifier);

                    return;
                }

                pool.addTask(ssdq);
            } else {
                // Without an array disk the name depends on two inputs. For example, isMissingDisk
                // false with portType BLOCK gives "Local Disk"; isMissingDisk false with any other
                // port type gives "Unmanaged Disk"; isMissingDisk true gives "Missing Disk"
                // whatever the port type.
                if (isMissingDisk) {
                    sdv.setStorageDiskName("Missing Disk");
                } else {
                    if (VHostBusAdapterType.BLOCK.equals(portType)) {
                        sdv.setStorageDiskName("Local Disk");
                    } else {
                        sdv.setStorageDiskName("Unmanaged Disk");
                    }
                }

                // Set only in the no-array-disk branch; when an array disk exists, StorageSDQuery
                // fills in the storage details instead.
                sdv.setThinProvisioned(false);
            }

            // Logged when the subtasks have been submitted, not when they finish; the view can
            // still be incomplete at this point.
            CfgHelper.logThreadCompletion(threadName, infoName, identifier);
        }

        /**
         * Returns the live shared view. Its contents are final only after waitForCompletion on the
         * pool has returned.
         */
        public StorageDiskViewImpl getStorageDiskView() {
            return sdv;
        }
    }

    /**
     * Simpler parent task for a disk with no array side: it labels the view "Local Disk" and
     * submits only the VM lookup.
     */
    private static class LocalDiskQuery extends QueryThread {
        private static String prefix = "Local disk query thread";
        private VPhysicalDisk pDisk;
        private StorageDiskViewImpl sdv;
        private String identifier;
        private String threadName;
        private FixedThreadPool pool;

        /**
         * Construct a thread for the purpose of querying local disk
         *
         * @param identifier identifier for log purposes
         * @param pDisk      physical disk to query.
         * @param pool       FixedThreadPool, for spawning sub threads.
         */
        public LocalDiskQuery(String identifier, VPhysicalDisk pDisk,
                              FixedThreadPool pool) {
            this.pDisk = pDisk;
            this.identifier = identifier;
            sdv = new StorageDiskViewImpl();
            this.pool = pool;
            threadName = prefix + "-" + this.getId();
            this.setName(threadName);
        }

        @Override
        public void run() {
            String infoName = "local disk";
            CfgHelper.logThreadStart(threadName, infoName, identifier);
            // The name is set before the cancel check, so even a cancelled task returns a view
            // named "Local Disk".
            sdv.setStorageDiskName("Local Disk");

            VMSDQuery vmsdq = new VMSDQuery(identifier, pDisk, sdv);

            // First check to see that we haven't been cancelled.
            if (this.isCancelled()) {
                CfgHelper.logThreadCancel(threadName, infoName, identifier);

                return;
            }

            // The only subtask here; as with StorageDiskQuery, completion is logged before the VM
            // details are filled.
            pool.addTask(vmsdq);
            CfgHelper.logThreadCompletion(threadName, infoName, identifier);
        }

        public StorageDiskViewImpl getStorageDiskView() {
            return sdv;
        }
    }


    @Override
    public void cancelPopulate(String sessionID)
            throws NotAuthenticatedException, RemoteException {
        // The same token gate as the queries; cancelling population also needs a valid session.
        String username = af.validateToken(sessionID);

        if (null == username) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String requestId = generateRequestId();
        // With no parameters, the start entry records an empty parameter description.
        String[] paramNames = {};
        String params = generateParameterDescription(paramNames);
        String requestDescription = requestId +
                ": User \"" + username +
                "\" requested to cancel populate";
        String startString = "Starting " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, startString, params, null);

        Thread.currentThread().setName(requestId);

        PopulateHelper cachePopulateHelper =
                FactoryAccess.getInstance().getCachePopulateHelper();

        // When no populate helper is configured, there is nothing to cancel; this is logged and
        // the method completes normally, not as an error.
        if (null == cachePopulateHelper) {
            LoggingHelper.log(Severity.INFORMATION,
                              "Cancel populate is not necessary",
                              "No populate implementation is configured",
                              null);
        } else {
            try {
                cachePopulateHelper.cancelPopulate();
            } catch (RuntimeException re) {
                LoggingHelper.logException(
                        "Unexpected problem occurred for " + requestDescription,
                        re);

                // Failures are turned into an Error carrying a localized message built from the
                // original message, not into a checked exception, so they reach the caller
                // unchecked.
                throw new Error(InternationalHelper.getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_AddConfigError,
                        re.getMessage()));
            } catch (Error error) {
                LoggingHelper.logError(
                        "Unexpected problem occurred for " + requestDescription,
                        error);

                throw new Error(InternationalHelper.getInternationalString(
                        InternationalStringConstants.CfgFactoryImpl_AddConfigError,
                        error.getMessage()));
            }
        }

        String completionString = "Completing " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, completionString, null, null);
    }

    @Override
    public void clearCache(String sessionID)
            throws NotAuthenticatedException, RemoteException {
        // Clearing the cache needs a valid session like every other operation here.
        String username = af.validateToken(sessionID);

        if (null == username) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String requestId = generateRequestId();
        String[] paramNames = {};
        String params = generateParameterDescription(paramNames);
        String requestDescription = requestId +
                ": User \"" + username +
                "\" requested to clear the cache";
        String startString = "Starting " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, startString, params, null);

        Thread.currentThread().setName(requestId);

        PopulateHelper cachePopulateHelper =
                FactoryAccess.getInstance().getCachePopulateHelper();

        // The populate helper is cancelled before any factory is reset, so an ongoing population
        // is stopped first. A missing helper skips only that step.
        try {
            if (null != cachePopulateHelper) {
                cachePopulateHelper.cancelPopulate();
            }

            // Reset every cached factory by starting and committing a
            // repopulate on it.
            List<CachedArrayFactoryImpl> arrayImpls = getCachedArrayFactories();

            // Each start is followed at once by its commit with nothing loaded in between. Array
            // factories are processed before the V factory; if one throws, the rest are not reset.
            for (CachedArrayFactoryImpl caf : arrayImpls) {
                caf.startRepopulate();
                caf.commitRepopulate();
            }

            List<CachedVFactoryImpl> vImpls = getCachedVFactories();

            for (CachedVFactoryImpl cvf : vImpls) {
                cvf.startRepopulate();
                cvf.commitRepopulate();
            }

        } catch (RuntimeException re) {
            LoggingHelper.logException(
                    "Unexpected problem occurred for " + requestDescription, re);

            // Both runtime failures and Errors are logged and rethrown as a new Error with the
            // localized clear-cache message.
            throw new Error(InternationalHelper.getInternationalString(
                    InternationalStringConstants.CfgFactoryImpl_ClearCacheError,
                    re.getMessage()));
        } catch (Error error) {
            LoggingHelper.logError(
                    "Unexpected problem occurred for " + requestDescription,
                    error);

            throw new Error(InternationalHelper.getInternationalString(
                    InternationalStringConstants.CfgFactoryImpl_ClearCacheError,
                    error.getMessage()));
        }

        String completionString = "Completing " + requestDescription;

        LoggingHelper.log(Severity.INFORMATION, completionString, null, null);
    }

    /**
     * Keeps only the array factories that are CachedArrayFactoryImpl instances, in the order
     * FactoryAccess returns them. It returns an empty list when none are cached, and clearCache
     * then skips the array loop.
     */
    private List<CachedArrayFactoryImpl> getCachedArrayFactories() {
        FactoryAccess fa = FactoryAccess.getInstance();
        List<CachedArrayFactoryImpl> implList =
                new ArrayList<CachedArrayFactoryImpl>();

        // Inside this loop, af refers to the loop variable and hides the static authentication
        // field.
        for (ArrayFactory af : fa.getArrayFactories()) {
            if (af instanceof CachedArrayFactoryImpl) {
                implList.add((CachedArrayFactoryImpl) af);
            }
        }

        return implList;
    }

    /**
     * Returns a list of at most one element: the V factory from FactoryAccess when it is a
     * CachedVFactoryImpl, otherwise an empty list.
     */
    private List<CachedVFactoryImpl> getCachedVFactories() {
        FactoryAccess fa = FactoryAccess.getInstance();
        List<CachedVFactoryImpl> implList =
                new ArrayList<CachedVFactoryImpl>();
        // This local vf hides the static field and reads the current factory from FactoryAccess
        // instead.
        VFactory vf = fa.getVmFactory();

        // A null factory fails instanceof, so a missing V factory also gives an empty list.
        if (vf instanceof CachedVFactoryImpl) {
            implList.add((CachedVFactoryImpl) vf);
        }

        return implList;
    }

/*
 * Handles session-authenticated configuration requests: it starts, restarts and reports a cache
 * populate, lists the hosts, guests, clusters, templates and customization specs of a named
 * VCenter, and checks privileges over elements it looks up. Most public methods run the same steps
 * in order: validate the session token, build a request id and log a start message, rename the
 * current thread to that id, do the work, then log a completion message. Checked lookup failures
 * are rethrown as CfgException, while populate failures are rethrown as Error with an
 * internationalized message. The static af and vf fields are shared by every instance and request.
 * A nested fixed-size pool and a cancellable task base class let queries run concurrently.
 */

    @Override
    public boolean repopulate(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        // validateToken returns the user id for a valid session and null otherwise, and the user
        // id is then written into every log message for this request.
        String userId = af.validateToken(sessionId);
        
        if(userId == null)
        {
            // The rejection happens before a request id exists, so a refused call leaves no start
            // or completion entry in the log.
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        
        /**
         * Setup our full logging... especially useful for monitoring UI requests;
         */
        String requestId = generateRequestId();
        // The array of names is empty because the session id is the only argument, and it is
        // deliberately kept out of the logged parameters.
        String paramsDesc = generateParameterDescription(new String[0]);
        String eventMsg = requestId + ": User \"" + userId + "\" requested to repopulate";
        String eventStart = "Starting " + eventMsg;
        LoggingHelper.log(Severity.INFORMATION, eventStart, paramsDesc, null);
        
        /**
         * Set the thread name to the request id.
         */
        Thread.currentThread().setName(requestId);

        boolean result = false;
        // A null helper means no populate implementation is configured. This is treated as a
        // normal outcome: it is logged at INFORMATION and the method returns false instead of
        // throwing.
        PopulateHelper helper = FactoryAccess.getInstance().getCachePopulateHelper();
        if(helper == null)
        {
            String resultMsg = "Repopulate is not supported";
            String resultErrStr = "No populate implementation is configured";
            LoggingHelper.log(Severity.INFORMATION, resultMsg, resultErrStr, null);
            result = false;
        }
        else
        {
            try
            {
                result = helper.startRepopulate();
            }
            catch(RuntimeException e)
            {
                // The original exception is logged with its stack trace. The caller receives a new
                // Error that carries only the localized message, with no cause attached, so the
                // log is the only place the original trace survives.
                LoggingHelper.logException("Unexpected problem occurred for " + eventMsg, e);
                String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PopulateError, e.getMessage());
                throw new Error(internationalString);
            }
            catch(Error e)
            {
                // Errors are caught as well and replaced by a fresh Error that carries the same
                // localized message key, so callers see one failure type whatever went wrong
                // inside the helper.
                LoggingHelper.logError("Unexpected problem occurred for " + eventMsg, e);
                String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PopulateError, e.getMessage());
                throw new Error(internationalString);
            }
        }

        /**
         * Log completion and return result.
         */
        String eventFinish = "Completing " + eventMsg;
        // The single output label "Result" is paired with the boolean. For example, a started
        // repopulate is logged as Result with the value true.
        String outParamsDesc = generateParameterDescription(new String[]{"Result"}, result);
        LoggingHelper.log(Severity.INFORMATION, eventFinish, outParamsDesc, null);
        return result;
    }
    
    @Override
    public boolean restartRepopulate(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        // The same token check as repopulate. A null user id stops the call before any populate
        // work starts.
        String userId = af.validateToken(sessionId);
        
        if(userId == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        
        /**
         * Setup our full logging... especially useful for monitoring UI requests;
         */
        String requestId = generateRequestId();
        String paramsDesc = generateParameterDescription(new String[0]);
        String eventMsg = requestId + ": User \"" + userId + "\" requested to restart populate";
        String eventStart = "Starting " + eventMsg;
        LoggingHelper.log(Severity.INFORMATION, eventStart, paramsDesc, null);
        
        /**
         * Set the thread name to the request id.
         */
        Thread.currentThread().setName(requestId);

        boolean result = false;
        // The helper is fetched again on every call instead of being cached, so a helper
        // configured later is picked up by the next request.
        PopulateHelper helper = FactoryAccess.getInstance().getCachePopulateHelper();
        if(helper == null)
        {
            String resultMsg = "Restart repopulate is not supported";
            String resultErrStr = "No populate implementation is configured";
            LoggingHelper.log(Severity.INFORMATION, resultMsg, resultErrStr, null);
            result = false;
        }
        else
        {
            try
            {
                // This calls restartPopulate rather than startRepopulate. Everything else in this
                // method mirrors repopulate, so a change to one usually belongs in both.
                result = helper.restartPopulate();
            }
            catch(RuntimeException e)
            {
                LoggingHelper.logException("Unexpected problem occurred for " + eventMsg, e);
                // The PopulateRestartError key distinguishes a failed restart from a failed
                // repopulate in the message the caller sees.
                String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PopulateRestartError, e.getMessage());
                throw new Error(internationalString);
            }
            catch(Error e)
            {
                LoggingHelper.logError("Unexpected problem occurred for " + eventMsg, e);
                String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PopulateRestartError, e.getMessage());
                throw new Error(internationalString);
            }
        }

        /**
         * Log completion and return result.
         */
        String eventFinish = "Completing " + eventMsg;
        String outParamsDesc = generateParameterDescription(new String[]{"Result"}, result);
        LoggingHelper.log(Severity.INFORMATION, eventFinish, outParamsDesc, null);
        return result;
    }

    @Override
    public PopulateInfo getPopulateInfo(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        String userId = af.validateToken(sessionId);
        
        if(userId == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        
        /**
         * Setup our full logging... especially useful for monitoring UI requests;
         */
        String requestId = generateRequestId();
        String paramsDesc = generateParameterDescription(new String[0]);
        String eventMsg = requestId + ": User \"" + userId + "\" requested to get the populate info";
        String eventStart = "Starting " + eventMsg;
        LoggingHelper.log(Severity.INFORMATION, eventStart, paramsDesc, null);
        
        /**
         * Set the thread name to the request id.
         */
        Thread.currentThread().setName(requestId);

        PopulateInfo result = null;
        PopulateHelper helper = FactoryAccess.getInstance().getCachePopulateHelper();
        if(helper == null)
        {
            String resultMsg = "No populate can be in progress";
            String resultErrStr = "No populate implementation is configured";
            LoggingHelper.log(Severity.INFORMATION, resultMsg, resultErrStr, null);
            // With no helper, the method still returns an object instead of null. The fixed flags,
            // -1L values and null are paired with the live value of the static
            // PopulateHelper.getRefreshCounter, so callers can always read the counter.
            result = new PopulateInfo(false, false, -1L, -1L, -1L, null, PopulateHelper.getRefreshCounter());
        }
        else
        {
            try
            {
                result = helper.getPopulateInfo();
            }
            catch(RuntimeException e)
            {
                LoggingHelper.logException("Unexpected problem occurred for " + eventMsg, e);
                // Both catch branches use the EstPopulateTimeError key for their message, and both
                // rethrow as Error, just as the other populate methods do.
                String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_EstPopulateTimeError, e.getMessage());
                throw new Error(internationalString);
            }
            catch(Error e)
            {
                LoggingHelper.logError("Unexpected problem occurred for " + eventMsg, e);
                String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_EstPopulateTimeError, e.getMessage());
                throw new Error(internationalString);
            }
        }

        /**
         * Log completion and return result.
         */
        String eventFinish = "Completing " + eventMsg;
        String outParamsDesc = generateParameterDescription(new String[]{"Result"}, result);
        LoggingHelper.log(Severity.INFORMATION, eventFinish, outParamsDesc, null);
        return result;
    }
    
    /**
     * Get the thread pool size from the configuration, or 10 if the configured value is not positive.
     * @return the thread size number we determined from the Configuration or Default.
     */
    private static int getThreadSize()
    {
        // A missing property falls back to "10". A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which would escape from the pool's field initializer. For
        // example, "0" or "-3" gives 10, and "4" gives 4.
        int tSize = Integer.parseInt(ApplicationConfiguration.getProperty("Configuration.Threads", "10"));

        if (tSize <= 0)
            return 10;
        else
            return tSize;
    }

    /**
     * A fixed-size thread pool for running QueryThread tasks.
     * Usage:
     * a) not a singleton, instantiate when you need to use threads
     * b) create your Task (which should extend CfgFactoryImpl.QueryThread)
     * c) addTask(myTask)
     * d) waitForCompletion
     * Note: tasks added after the pool is shut down are ignored.
     */
    private static class FixedThreadPool
    {

        /**
         * The size is read from configuration each time a pool is constructed, so a changed
         * setting affects only pools created afterwards.
         */
        private final ExecutorService es = Executors.newFixedThreadPool(getThreadSize());
        /**
         * Every accepted task is kept here so that cancel can reach it later. The list is never
         * cleared, so it grows for the lifetime of the pool.
         */
        private List<QueryThread> threads = new ArrayList<>(); 

        public FixedThreadPool()
        {
        }

        /**
         * shutdown is called first so that no new tasks are accepted. The method then waits until
         * every queued and running task has finished. After it returns, addTask silently drops any
         * further tasks.
         */
        public void waitForCompletion()
        {
            es.shutdown();
            while (!es.isTerminated())
            {
                try
                {
                    // The method polls in one-second slices. Interrupts are swallowed and the loop
                    // continues, so the method returns only once the executor has terminated.
                    es.awaitTermination(1, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    // Ignored; keep waiting until the pool has terminated.
                }
            }
        }

        /**
         * Synchronized so that the shutdown check, the list append and the submission happen as
         * one step for concurrent callers. A QueryThread is passed as a Runnable, so its run
         * method executes on a pool thread and the Thread object itself is never started.
         */
        public synchronized void addTask(QueryThread task)
        {
            if (!es.isShutdown())
            {
                threads.add(task);
                es.execute(task);
            }
        }

        /**
         * Cancelling only sets the flag on each recorded task. Tasks must poll isCancelled to stop
         * early; the executor is not shut down and no thread is interrupted.
         */
        public void cancel()
        {
            for (QueryThread task : threads)
            {
                task.cancel();
            }
        }

        /**
         * Unlike waitForCompletion, this returns at once. Tasks already queued still run, and
         * later addTask calls are ignored.
         */
        public void shutdown()
        {
            es.shutdown();
        }
    }


    @Override
    public Map<String, Map<String, String>> getVCenterHostsAndGuests(String sessionId, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException
    {
        String userId = af.validateToken(sessionId);
        if (userId == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        /**
         * Setup our full logging... especially useful for monitoring UI requests;
         */
        String requestId = generateRequestId();
        String paramsDesc = generateParameterDescription(new String[]{"VCenter Name"}, vCenterName);
        String eventMsg = requestId + ": User \"" + userId + "\" requested to query for VCenter Hosts and guests";
        String eventStart = "Starting " + eventMsg;
        LoggingHelper.log(Severity.INFORMATION, eventStart, paramsDesc, null);

        /**
         * Set the thread name to the request id.
         */
        Thread.currentThread().setName(requestId);

        // The result maps each host name to a map from guest name to guest identifier. Duplicate
        // names overwrite earlier entries. For example, two guests named "web" on one host leave
        // only the identifier of the last one read.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        List<VHost> vHosts = null;
        String excepMsg = "Error occured while retrieving hosts and guests from VCenter " + vCenterName;

        // Lookup failures here already arrive as CfgException from getVCenterVHosts, so they
        // propagate without further wrapping.
        vHosts = getVCenterVHosts(vCenterName);


        Iterator<VHost> itv = vHosts.iterator();
        while (itv.hasNext())
        {
            VHost host = itv.next();
            String title = host.getName();
            Map<String, String> guestsMap = new HashMap<String, String>();
            try
            {
                List<? extends VGuest> vmsGuest = host.getGuests();
                Iterator<? extends VGuest> vmIterator = vmsGuest.iterator();

                while (vmIterator.hasNext())
                {
                    VGuest vmg = vmIterator.next();
                    String idKey = vmg.getIdentifier();
                    guestsMap.put(vmg.getName(), idKey);
                }
                // A host's guest map is stored only after all of its guests have been read. A
                // failure on any host aborts the whole call, and no partial result is returned.
                result.put(title, guestsMap);
            }
            catch(VNoLongerExistsException e)
            {
                LoggingHelper.logException(excepMsg, e);
                // Only the message is carried into the CfgException; the stack trace survives only
                // in the log entry written just before.
                throw new CfgException(e.getMessage());
            }
            catch(VConnectionFailureException e)
            {
                LoggingHelper.logException(excepMsg, e);
                throw new CfgException(e.getMessage());
            }
        }

        /**
         * Log completion and return result.
         */
        String eventFinish = "Completing " + eventMsg;
        LoggingHelper.log(Severity.INFORMATION, eventFinish, null, null);
        return result;
    }


    /**
     * Collects the hosts of every datacenter of the VCenter into one list, in datacenter order. It
     * performs no token check itself, so it relies on its public callers to have done so.
     */
    private List<VHost> getVCenterVHosts(String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException
    {
        String excepMsg = "Failed to obtain all hosts on VCenter " + vCenterName;
        List<VHost> vHosts = new ArrayList<VHost>();
        try
        {
            List<? extends VDatacenter> dcs = getVCenter(vCenterName).getDatacenters();

            //for each data center
            Iterator<? extends VDatacenter> itd = dcs.iterator();
            while(itd.hasNext())
            {
                VDatacenter dc = itd.next();
                List<? extends VHost> dcHosts = dc.getHosts();

                // All hosts of a datacenter are appended together, so hosts from the same
                // datacenter stay adjacent in the list.
                vHosts.addAll(dcHosts);
            }
        }
        catch(VInvalidNameException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(e.getMessage());
        }
        catch(VConnectionFailureException e)
        {
            // Connection failures are rethrown with their message but without a log entry, unlike
            // invalid-name failures.
            throw new CfgException(e.getMessage());
        }
        return vHosts;
    }



    @Override
    public List<HostViewImpl> getVCenterHosts(String sessionId, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException
    {
        String userId = af.validateToken(sessionId);
        if ( userId  == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        /**
         * Setup our full logging... especially useful for monitoring UI requests;
         */
        String requestId = generateRequestId();
        String paramsDesc = generateParameterDescription(new String[]{"VCenter Name"}, vCenterName);
        String eUserMsg = requestId + ": User \"" + userId + "\" requested to query for VCenter Hosts";
        String eventStart = "Starting " + eUserMsg;
        LoggingHelper.log(Severity.INFORMATION, eventStart, paramsDesc, null);

        /**
         * Set the thread name to the request id.
         */
        Thread.currentThread().setName(requestId);

        List<HostViewImpl> vcHosts = new ArrayList<HostViewImpl>();
        String excepMsg = "Failed to obtain all host views on VCenter " + vCenterName;
        try
        {
            // getVCenterVHosts converts its own lookup failures into CfgException, so the two
            // catches below can only receive exceptions raised while building the host views.
            List<VHost> dcHosts = getVCenterVHosts(vCenterName);

            Map<VHost, HostViewImpl> hostViews = getHostViews(vCenterName, dcHosts);
            // Only the view values are returned; the VHost keys are used just to build the map.
            vcHosts.addAll(hostViews.values());

            /**
             * Log completion and return result.
             */
            String eventFinish = "Completing " + eUserMsg;
            LoggingHelper.log(Severity.INFORMATION, eventFinish, null, null);
            return vcHosts;
        }
        catch(VInvalidNameException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(e.getMessage());
        }
        catch(VConnectionFailureException e)
        {
            throw new CfgException(e.getMessage());
        }
    }

    /**
     * Returns the identifiers of all hosts across every datacenter, in datacenter order, with
     * duplicates kept. This method takes no session id, writes no request log, and wraps each
     * lookup failure in CfgException using only its message.
     */
    public List<String> getAllHostIDs(String vCenterName) throws CfgException
    {
        List<String> vcHosts = new ArrayList<String>();
        try
        {
            List<? extends VDatacenter> dcs = getVCenter(vCenterName).getDatacenters();

            //for each data center
            Iterator<? extends VDatacenter> itd = dcs.iterator();
            while(itd.hasNext())
            {
                VDatacenter dc = itd.next();
                List<? extends VHost> dcHosts = dc.getHosts();

                for (VHost vHost : dcHosts)
                {
                     vcHosts.add(vHost.getIdentifier());
                }
            }
        }
        catch(VInvalidNameException e)
        {
            throw new CfgException(e.getMessage());
        }
        catch(VNoLongerExistsException e)
        {
            throw new CfgException(e.getMessage());
        }
        catch(VConnectionFailureException e)
        {
            throw new CfgException(e.getMessage());
        }
        return vcHosts;
    }

    @Override
    public List<ClusterViewImpl> getVCenterClusters(String sessionId, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException
    {
        String userId = af.validateToken(sessionId);
        if (userId == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        /**
         * Setup our full logging... especially useful for monitoring UI requests;
         */
        String requestId = generateRequestId();
        String paramsDesc = generateParameterDescription(new String[]{"VCenter Name"}, vCenterName);
        String eUserMsg = requestId + ": User \"" + userId + "\" requested to query for VCenter Clusters";
        String eventStart = "Starting " + eUserMsg;
        LoggingHelper.log(Severity.INFORMATION, eventStart, paramsDesc, null);

        /**
         * Set the thread name to the request id.
         */
        Thread.currentThread().setName(requestId);

        List<ClusterViewImpl> vcClusters = new ArrayList<ClusterViewImpl>();
        String excepMsg = "Failed to obtain all cluster views on VCenter " + vCenterName;

        try
        {
            List<? extends VDatacenter> dcs = getVCenter(vCenterName).getDatacenters();

            //for each data center
            Iterator<? extends VDatacenter> itd = dcs.iterator();
            while(itd.hasNext())
            {
                VDatacenter dc = itd.next();
                // Cluster views are built one datacenter at a time and appended. A failure in any
                // datacenter aborts the call, and clusters collected so far are discarded.
                List<? extends VCluster> dcClusters = dc.getClusters();

                Map<VCluster, ClusterViewImpl> clusterViews = getClusterViews(vCenterName, dcClusters);

                vcClusters.addAll(clusterViews.values());
            }
        }
        catch(VInvalidNameException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(e.getMessage());
        }
        catch(VConnectionFailureException e)
        {
            throw new CfgException(e.getMessage());
        }

        /**
         * Log completion and return result.
         */
        String eventFinish = "Completing " + eUserMsg;
        LoggingHelper.log(Severity.INFORMATION, eventFinish, null, null);
        return vcClusters;
    }
 
    @Override
    public List<String> getVCustomizationSpecs(String sessionId, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException
    {
        String userId = af.validateToken(sessionId);
        if (userId == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        /**
         * No request logging is done here.
         */

        String excepMsg = "Error occured while retrieving the configuration specs on VCenter " + vCenterName;
        List<String> cfgSpecs = new ArrayList<String>();
        // The localized message is built before the lookup, even on success, so that every catch
        // branch can prefix it. The thrown message reads as the localized text, a space, then the
        // cause's message.
        String errorMsg = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CfgSpecsAccessError, vCenterName);
        try
        {
            // The VM factory is fetched from FactoryAccess on each call rather than taken from the
            // static field used by the other methods.
            return FactoryAccess.getInstance().getVmFactory().getCustomizationSpecNames(vCenterName);
        }
        catch(VConnectionFailureException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
        /**
         * Unexpected problems are wrapped into a CfgException with a coherent message.
         */
        catch(RuntimeException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
        catch(Error e)
        {
            // Even an Error is converted into the checked CfgException, so callers see a single
            // failure type from this method.
            LoggingHelper.logError(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
    }


    @Override
    public ClusterViewImpl getClusterInfo(String sessionId,  String vCenterName, String id)
            throws NotAuthenticatedException, CfgException
    {
        String userId = af.validateToken(sessionId);
        if (userId == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        /**
         * Setup our full logging... especially useful for monitoring UI requests;
         */
        String requestId = generateRequestId();
        String paramsDesc = generateParameterDescription(new String[]{"VCenter Name", "Cluster ID"}, vCenterName, id);
        String eUserMsg = requestId + ": User \"" + userId + "\" requested to query for Cluster Info";
        String eventStart = "Starting " + eUserMsg;
        LoggingHelper.log(Severity.INFORMATION, eventStart, paramsDesc, null);

        /**
         * Set the thread name to the request id.
         */
        Thread.currentThread().setName(requestId);

        ClusterViewImpl vc = null;
        String excepMsg = "Failed to obtain cluster view for cluster " + id + " on VCenter " + vCenterName;
        try
        {
            // The cluster is looked up by id within the named VCenter, then passed as a
            // one-element list so the same batch view builder used by getVCenterClusters can be
            // reused.
            VCluster clusterObject =  vf.getVCluster(vCenterName, id);
            Map<VCluster, ClusterViewImpl> objectCluster = getClusterViews(vCenterName, Collections.singletonList(clusterObject));
            // The view is taken back out using the same cluster object as the key. If the builder
            // produced no entry for it, vc stays null and null is returned.
            vc = objectCluster.get(clusterObject);
        }
        catch(VInvalidNameException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(e.getMessage());
        }
        catch(VNoLongerExistsException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(e.getMessage());
        }
        catch(VConnectionFailureException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(e.getMessage());
        }
        
        /**
         * Unexpected problems are wrapped into a CfgException with a coherent message.
         */
        catch(RuntimeException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(e.getMessage());
        }
        catch(Error e)
        {
            LoggingHelper.logError(excepMsg, e);
            throw new CfgException(e.getMessage());
        }

        /**
         * Log completion and return result.
         */
        String eventFinish = "Completing " + eUserMsg;
        // The logged result may be null, for the reason given at the map lookup above.
        String outParamsDesc = generateParameterDescription(new String[]{"Result"}, vc);
        LoggingHelper.log(Severity.INFORMATION, eventFinish, outParamsDesc, null);
        return vc;
    }


    @Override
    public List<VMViewImpl> getVTemplates(String sessionId, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException
    {
        String userId = af.validateToken(sessionId);
        if (userId == null)
        {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        /**
         * Setup our full logging... especially useful for monitoring UI requests;
         */
        String requestId = generateRequestId();
        String paramsDesc = generateParameterDescription(new String[]{"VCenter Name"}, vCenterName);
        String eUserMsg = requestId + ": User \"" + userId + "\" requested to query for VM Templates";
        String eventStart = "Starting " + eUserMsg;
        LoggingHelper.log(Severity.INFORMATION, eventStart, paramsDesc, null);

        /**
         * Set the thread name to the request id.
         */
        Thread.currentThread().setName(requestId);

        String excepMsg = "Error occured while retrieving the Templates on VCenter " + vCenterName;
        List<VMViewImpl> vTemplates = new ArrayList<VMViewImpl>();
        String errorMsg = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_TemplateAccessError, vCenterName);
    
        try
        {

            // The templates come back as guests and are turned into views. The empty list assigned
            // above is replaced by this result.
            List<? extends VGuest> templates = vf.getVTemplates(vCenterName);
            vTemplates = getVMViews(templates);
            
            /**
             * Log completion and return result.
             */
            String eventFinish = "Completing " + eUserMsg;
            // Completion is logged inside the try block, so it is written only when the templates
            // were read successfully.
            String outParamsDesc = generateParameterDescription(new String[]{"Result"}, vTemplates);
            LoggingHelper.log(Severity.INFORMATION, eventFinish, outParamsDesc, null);
            return vTemplates;
        }
        catch(VConnectionFailureException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
        catch(ArrayCommunicationException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
        /**
         * Unexpected problems are wrapped into a CfgException with a coherent message.
         */
        catch(RuntimeException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
        catch(Error e)
        {
            LoggingHelper.logError(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
    }


    @Override
    public boolean checkVAuthorizationPrivileges(String vCenterName, String sessionId, Map<String, String> elementMap )
            throws NotAuthenticatedException, CfgException, VInvalidParameterException {
        String userId = af.validateToken(sessionId);
        if (userId == null)
        {
            throw new NotAuthenticatedException("Session key not valid");
        }

        String excepMsg = "Error occurred while checking the Authorization privileges for the session user in VCenter " + vCenterName;
        String errorMsg = InternationalHelper.getInternationalString(
                "CfgFactoryImpl_CheckAuthorizationError", vCenterName);
        int invalidIdentifiers = 0;

        List<VObject> vcElements = new ArrayList<VObject>();
        // Each key chooses a lookup, and its value is the id passed to that lookup. For example,
        // the entry "VHost" mapped to "h1" calls getVHost with the VCenter name and "h1". Because
        // map keys are unique, at most one element of each type can be checked per call.
        for (Map.Entry<String, String> mapElement : elementMap.entrySet())
        {
            VObject element = null;
            try
            {
                if (mapElement.getKey().equals("VGuest"))
                {
                    element = vf.getVGuest(vCenterName, mapElement.getValue());
                }
                else if (mapElement.getKey().equals("VHost"))
                {
                    element = vf.getVHost(vCenterName, mapElement.getValue());
                }
                else if (mapElement.getKey().equals("VCluster"))
                {
                    element = vf.getVCluster(vCenterName, mapElement.getValue());
                }
                else if (mapElement.getKey().equals("VDatastore"))
                {
                    element = vf.getVDatastore(vCenterName, mapElement.getValue());
                }
                else if (mapElement.getKey().equals("VDisk"))
                {
                    // Disks are not looked up directly; their entry is resolved through
                    // findOwnerType, and its result is checked in place of the disk.
                    element = findOwnerType(vCenterName, mapElement.getValue());
                }
                else {
                  // An unknown key is logged at ERROR and ends the call with
                  // VInvalidParameterException, which is not wrapped. Elements already looked up
                  // are discarded, and the privilege check is never reached.
                  LoggingHelper.log(
                          Severity.ERROR,
                          "Invalid Parameter.",
                          "Invalid object type is provided.",
                          "Please verify the object type."
                  );
                  throw new VInvalidParameterException();
                }

                // Lookups that return null are skipped, so the check may run on fewer elements
                // than were requested. An empty input map still reaches the check with an empty
                // list.
                if (element != null)
                {
                    vcElements.add(element);
                }
            }
            catch(VInvalidNameException e)
            {
                LoggingHelper.logException(excepMsg, e);
                throw new CfgException(errorMsg + " " + e.getMessage());
            }
            catch(VConnectionFailureException e)
            {
                LoggingHelper.logException(excepMsg, e);
                throw new CfgException(errorMsg + " " + e.getMessage());
            }
        }

        try
        {
            // All collected elements are checked in a single call, and the session id is passed
            // through along with them.
            boolean result = vf.checkAuthorizationPrivileges(vCenterName, sessionId, vcElements);
            return result;
        }
        catch(VConnectionFailureException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
        /**
         * Unexpected problems are wrapped into a CfgException with a coherent message.
         */
        catch(RuntimeException e)
        {
            LoggingHelper.logException(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
        catch(Error e)
        {
            LoggingHelper.logError(excepMsg, e);
            throw new CfgException(errorMsg + " " + e.getMessage());
        }
    }

/*
 * Serves configuration queries over RMI and builds VM-to-volume views for a host or a cluster.
 * Each public call first validates the session token through the static af, then resolves the
 * entity through the static vf. It then starts one VMToVolumeQuery thread per guest, joins them
 * all and joins their per-guest lists into one result. Each worker fetches the guest's VM, virtual
 * disk, storage disk, path and host views, matches them by disk names and IDs, and stores any
 * failure on itself; the caller rethrows that failure as a CfgException once every worker has
 * ended. The class also reads and writes per-array pool access in the repository, finds the host,
 * cluster or datacenter that owns a physical disk, and finds a managed array through the array
 * factories.
 */

  /**
   * Finds the owner of a physical disk. Every host of the VCenter that
   * reports the disk is collected. If only one host reports it, that host is
   * the owner; otherwise the owner is the datacenter of the hosts, or the
   * cluster in that datacenter containing the host. If not found, return
   * null.
   * 
   * @param vCenterName
   *            VCenter name associated with this object.
   * @param objectIdentifier
   *            Unique identifier for this object
   * @return The VObject representing the owner (either VHost, VCluster or
   * VDatacenter).
   * @throws VNoLongerExistsException
   *             If the VCenter name used by this object no longer exists
   * @throws VConnectionFailureException
   *             If unable to reach the host(s) to perform the query
   * @throws CfgException
   *             If the VCenter lookup fails
   */
  private VObject findOwnerType(String vCenterName, String objectIdentifier)
          throws VNoLongerExistsException, VConnectionFailureException,
          CfgException {
    // Collects each distinct host that reports the disk, then picks the owner from how many hosts
    // were found.
    VObject owner = null;
    List<VHost> hosts = new ArrayList<VHost>();
    
    VCenter vCenter = null;
    String msg = null;
    try {
      vCenter = getVCenter(vCenterName);
    } catch (CfgException e) {
      throw e;
    }
    
    // A null VCenter means the name no longer resolves, so the call fails with
    // VNoLongerExistsException and a localized message.
    if (vCenter == null) {
      msg = InternationalHelper.getInternationalString(
              "CfgFactoryImpl_VCenterError", vCenterName);
      throw new VNoLongerExistsException(msg);
    }
    
    List<? extends VDatacenter> dcs = null;
    try {
      dcs = vCenter.getDatacenters();
    } catch (VConnectionFailureException conf) {
      LoggingHelper.logException(
              "Caught exception while attempting to fetch the datacenters "
              + "for the vCenter server: " + vCenter.getName()
              + " in finding the owner for the object : " + objectIdentifier,
              conf);
    }
    
    for (VDatacenter vd : dcs) {
      List<? extends VHost> vhs = null;
      try {
        vhs = vd.getHosts();
      } catch (VConnectionFailureException conf) {
        LoggingHelper.logException(
                "Caught exception while attempting to fetch the hosts for the "
                + "datacenter: " + vd.getName() + " in finding the owner for "
                + "the object : " + objectIdentifier, conf);
      }
      for (VHost vh : vhs) {
        VPhysicalDisk pd = null;
        // VInvalidNameException means this host does not know the disk, so the host is skipped. A
        // logged connection failure leaves pd null, so that host is not counted either.
        try {
          pd = vh.getPhysicalDisk(objectIdentifier);
        } catch (VInvalidNameException ine) {
          continue;
        } catch (VConnectionFailureException conf) {
          LoggingHelper.logException(
                  "Caught exception while attempting to fetch physical disk "
                  + "for the host: " + vh.getName() + " in finding the owner "
                  + "for the object : " + objectIdentifier, conf);
        }
        // The contains check keeps each host at most once, even if it is reached twice.
        if (pd != null && !hosts.contains(vh)) {
          hosts.add(vh);
        }
      }
    }
    
    // Worked case: one reporting host becomes the owner itself. With hosts A (in cluster C1) and B
    // (in datacenter D, no cluster), A first sets the owner to C1, then B resets it to D. The last
    // host processed decides, so the result is D. With no reporting hosts the method returns null.
    if (hosts.size() == 1) {
      owner = hosts.get(0);
    } else if (hosts.size() != 0) {
      for (VHost ownerHost : hosts) {
        owner = ownerHost.getVDatacenter();
        // The cast holds because owner was set to a datacenter on the line above. The for-each
        // reads getClusters() once before it loops, so setting owner to a cluster inside the loop
        // does not disturb the iteration.
        for (VCluster cluster : ((VDatacenter) owner).getClusters()) {
          for (VHost host : cluster.getHosts()) {
            if (ownerHost.equals(host)) {
              owner = cluster;
            }
          }
        }
      }
    }
    
    return owner;    
  }

  /**
   * Get an internationalized error string for session key errors.
   * @return Error string with i18n
   */
  public String getInternationalizedSessionKeyErrorString() {
      // Used by every public method to build the message for NotAuthenticatedException.
      return InternationalHelper.getInternationalString(
              InternationalStringConstants.CfgFactoryImpl_SessionKeyError);
  }
  
  /**
   * List all the VM To Volume view of a given host. Internally, it invokes the
   * query thread and waits for all underlying query threads to complete prior
   * to returning all the VM To Volume views to be returned back.
   *
   * @param sessionKey
   *            The session key of the authenticated user.
   * @param vCenterUrl
   *            - VCenter url
   * @param hostId
   *            - The host id
   * @return Zero or more VM To Volume views of a specified host.
   * @throws CfgException
   *             If the operation fails internally.
   * @throws NotAuthenticatedException
   *             If the session key is invalid.
   * @throws RemoteException
   *             If the RPC causes a Remote Exception. On the client side, this
   *             should be RMI remote exceptions.
   */
  @Override
  public List<VMToVolumeViewImpl> getHostVMToVolumeInfo(String sessionKey,
      String vCenterUrl, String hostId) throws CfgException,
      NotAuthenticatedException, RemoteException {
    // First check if session key is valid
    String username = af.validateToken(sessionKey);
    
    // A null user name means the token did not validate. In that case nothing is logged and
    // nothing is queried.
    if (username == null) {
      throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
    }

    // We will requestID and parameter description for logging
    String requestId = generateRequestId();
    String parametersDesc = generateParameterDescription(new String[]{"VCenter Name", "Host ID"}, vCenterUrl, hostId);
    String requestMsg = "" + requestId + ": User \"" + username + "\" requested to query for VMs To Volumes Info for Host: " + hostId;
    
    // Log request to query for VM-to-Volume info
    String msg = "Starting " + requestMsg;
    LoggingHelper.log(Severity.INFORMATION, msg, parametersDesc, null);
    // Renames the serving thread to the request id for the rest of the call. The previous name is
    // not restored afterwards.
    Thread.currentThread().setName(requestId);
    
    // Prepare the result
    List<VMToVolumeViewImpl> result = new ArrayList<VMToVolumeViewImpl>();
    
    // Prepare the error message
    String errMsg = "Failed to obtain information for Host " + hostId 
        + " on VCenter " + vCenterUrl;

    // Each checked failure, runtime exception and Error is logged with errMsg. It is then rethrown
    // as a CfgException built only from the original exception's message.
    try {
      // Fetch the host and invoke internal helper method to
      // get the VM-to-Volume views
      VHost host = vf.getVHost(vCenterUrl, hostId);
      result = getHostVMToVolumeViews(sessionKey, vCenterUrl, host);
    } catch (VInvalidNameException ine) {
      LoggingHelper.logException(errMsg, ine);
      throw new CfgException(ine.getMessage());
    } catch (VNoLongerExistsException vne) {
      LoggingHelper.logException(errMsg, vne);
      throw new CfgException(vne.getMessage());
    } catch (VConnectionFailureException vce) {
      LoggingHelper.logException(errMsg, vce);
      throw new CfgException(vce.getMessage());
    } catch (ArrayCommunicationException ace) {
      LoggingHelper.logException(errMsg, ace);
      throw new CfgException(ace.getMessage());
    } catch (RuntimeException re) {
      LoggingHelper.logException(errMsg, re);
      throw new CfgException(re.getMessage());
    } catch (Error e) {
      LoggingHelper.logError(errMsg, e);
      throw new CfgException(e.getMessage());
    }
    
    // Log completion of request
    msg = "Completing " + requestMsg;
    // Reached only on success. The completion log line describes the whole result list.
    parametersDesc = generateParameterDescription(new String[]{"Result"}, result);
    LoggingHelper.log(Severity.INFORMATION, msg, parametersDesc, null);
    
    return result;
  }
  
  /**
   * List all the VM To Volume views of the given host. Internally, it invokes
   * the query thread and waits for all underlying query threads to complete
   * prior to returning all the VM To Volume views to be returned back.
   *
   * @param sessionKey
   *            The session key of the authenticated user.
   * @param vCenterUrl
   *            - VCenter url (replaced by the url of the host's VCenter)
   * @param vhost
   *            - The VMware Host which must be present in order for the
   *            operation to finish successfully.
   * @return Zero or more VM To Volume views of a specified host.
   * @throws VNoLongerExistsException
   *             If the Host was valid at the beginning of the operation and
   *             is no longer there.
   * @throws VConnectionFailureException
   *             If there was a communication issue between RPC server and the
   *             host
   * @throws CfgException
   *             If any query fails; the internal exception is attached as
   *             cause.
   * @throws ArrayCommunicationException
   *             If a storage volume must be retrieved from the host but unable
   *             to contact the array
   */
  private List<VMToVolumeViewImpl> getHostVMToVolumeViews(String sessionKey,
      String vCenterUrl, VHost vhost) throws VNoLongerExistsException,
      VConnectionFailureException, CfgException, ArrayCommunicationException {

    // Prepare the result
    List<VMToVolumeQuery> threads = new ArrayList<VMToVolumeQuery>();
    FixedThreadPool pool = new FixedThreadPool();

    List<? extends VGuest> guests = vhost.getGuests();
    // The caller's url is replaced by the url of the host's own VCenter, so every worker queries
    // that VCenter whatever argument was passed.
    vCenterUrl = vhost.getVCenter().getUrl();

    try {
      try {   
        // Starts one thread per guest at once, with no cap on how many. With no guests the method
        // returns an empty list.
        for (VGuest guest : guests) {
          VMToVolumeQuery thread = new VMToVolumeQuery(sessionKey,
              vCenterUrl, guest);
          thread.start();
          threads.add(thread);
        }
        
        // join is retried while the thread is alive because an interrupt ends join early. The
        // calling thread therefore blocks until every worker has exited.
        for (VMToVolumeQuery thread : threads) {
          while (thread.isAlive()) {
            try {
              thread.join();
            } catch (InterruptedException e) {
              // Ignore
            }
          }
        }
        
        pool.waitForCompletion();
        
        List<VMToVolumeViewImpl> result = new ArrayList<VMToVolumeViewImpl>();

        // Failures are checked in guest order. The first worker with a stored exception aborts the
        // whole call and discards the views the other workers built. For example, with three
        // guests where the second failed, no views are returned.
        for (VMToVolumeQuery thread : threads) {
          Exception e = thread.getException();
          if (e != null) {
            throw new CfgException(e);
          }
          result.addAll(thread.getVMToVolViews());
        }
        
        return result;
      } catch (Exception e) {
        throw new CfgException(e);
      }      
    } finally {
      // Runs on both success and failure, flagging and shutting down the pool's tasks.
      pool.cancel();
      pool.shutdown();
    }
  }
  
  /**
   * List all the VM To Volume view of a given cluster. Internally, it invokes
   * the query thread and waits for all underlying query threads to complete
   * prior to returning all the VM To Volume views to be returned back.
   *
   * @param sessionKey
   *            The session key of the authenticated user.
   * @param vCenterUrl
   *            - VCenter url
   * @param clusterId
   *            - The cluster id
   * @return Zero or more VM To Volume views of a specified cluster.
   * @throws CfgException
   *             If the operation fails internally.
   * @throws NotAuthenticatedException
   *             If the session key is invalid.
   * @throws RemoteException
   *             If the RPC causes a Remote Exception. On the client side, this
   *             should be RMI remote exceptions.
   */
  @Override
  public List<VMToVolumeViewImpl> getClusterVMToVolumeInfo(String sessionKey,
      String vCenterUrl, String clusterId) throws CfgException,
      NotAuthenticatedException, RemoteException {
    // First check if session key is valid
    String username = af.validateToken(sessionKey);
    
    if (username == null) {
      throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
    }

    // We will requestID and parameter description for logging
    String requestId = generateRequestId();
    String parametersDesc = generateParameterDescription(new String[]{"VCenter Name", "Cluster ID"}, vCenterUrl, clusterId);
    String requestMsg = "" + requestId + ": User \"" + username + "\" requested to query for VMs To Volumes Info for Cluster: " + clusterId;
    
    // Log request to query for VM-to-Volume info
    String msg = "Starting " + requestMsg;
    LoggingHelper.log(Severity.INFORMATION, msg, parametersDesc, null);
    // Renames the serving thread to the request id, exactly as the host variant does.
    Thread.currentThread().setName(requestId);
    
    // Prepare the result
    List<VMToVolumeViewImpl> result = new ArrayList<VMToVolumeViewImpl>();
    
    // Prepare the error message
    String errMsg = "Failed to obtain information for Cluster " + clusterId 
        + " on VCenter " + vCenterUrl;

    // Applies the same logging and message-only wrapping as the host variant to every kind of
    // failure.
    try {
      // Fetch the cluster and invoke internal helper method to
      // get the VM-to-Volume views
      VCluster cluster = vf.getVCluster(vCenterUrl, clusterId);
      result = getClusterVMToVolumeViews(sessionKey, vCenterUrl, cluster);
    } catch (VInvalidNameException ine) {
      LoggingHelper.logException(errMsg, ine);
      throw new CfgException(ine.getMessage());
    } catch (VNoLongerExistsException vne) {
      LoggingHelper.logException(errMsg, vne);
      throw new CfgException(vne.getMessage());
    } catch (VConnectionFailureException vce) {
      LoggingHelper.logException(errMsg, vce);
      throw new CfgException(vce.getMessage());
    } catch (ArrayCommunicationException ace) {
      LoggingHelper.logException(errMsg, ace);
      throw new CfgException(ace.getMessage());
    } catch (RuntimeException re) {
      LoggingHelper.logException(errMsg, re);
      throw new CfgException(re.getMessage());
    } catch (Error e) {
      LoggingHelper.logError(errMsg, e);
      throw new CfgException(e.getMessage());
    }
    
    // Log completion of request
    msg = "Completing " + requestMsg;
    parametersDesc = generateParameterDescription(new String[]{"Result"}, result);
    LoggingHelper.log(Severity.INFORMATION, msg, parametersDesc, null);
    
    return result;
  }
  
  /**
   * List all the VM To Volume views of the given cluster. Internally, it invokes
   * the query thread and waits for all underlying query threads to complete
   * prior to returning all the VM To Volume views to be returned back.
   *
   * @param sessionKey
   *            The session key of the authenticated user.
   * @param vCenterUrl
   *            - VCenter url
   * @param vcluster
   *            - The VMware Cluster which must be present in order for the
   *            operation to finish successfully.
   * @return Zero or more VM To Volume views of a specified cluster.
   * @throws VNoLongerExistsException
   *             If the Cluster was valid at the beginning of the operation and
   *             is no longer there.
   * @throws VConnectionFailureException
   *             If there was a communication issue between RPC server and the
   *             host
   * @throws CfgException
   *             If any query fails; the internal exception is attached as
   *             cause.
   * @throws ArrayCommunicationException
   *             If a storage volume must be retrieved from the host but unable
   *             to contact the array
   */
  private List<VMToVolumeViewImpl> getClusterVMToVolumeViews(String sessionKey,
      String vCenterUrl, VCluster vcluster) throws VNoLongerExistsException,
      VConnectionFailureException, CfgException, ArrayCommunicationException {

    // Prepare the result
    List<VMToVolumeQuery> threads = new ArrayList<VMToVolumeQuery>();
    FixedThreadPool pool = new FixedThreadPool();
    List<? extends VGuest> guests = vcluster.getGuests();

    try {
      try {   
        // Same fan-out as for hosts, except that vCenterUrl is forwarded unchanged instead of
        // being replaced by the url of the entity's own VCenter.
        for (VGuest guest : guests) {
          VMToVolumeQuery thread = new VMToVolumeQuery(sessionKey,
              vCenterUrl, guest);
          thread.start();
          threads.add(thread);
        }
        
        // Blocks until every worker has exited, retrying join after interrupts.
        for (VMToVolumeQuery thread : threads) {
          while (thread.isAlive()) {
            try {
              thread.join();
            } catch (InterruptedException e) {
              // Ignore
            }
          }
        }

        pool.waitForCompletion();
        
        List<VMToVolumeViewImpl> result = new ArrayList<VMToVolumeViewImpl>();

        // The first worker in guest order with a stored exception aborts the call, and all
        // collected views are dropped.
        for (VMToVolumeQuery thread : threads) {
          Exception e = thread.getException();
          if (e != null) {
            throw new CfgException(e);
          }
          result.addAll(thread.getVMToVolViews());
        }

        return result;
      } catch (Exception e) {
        // Also rewraps the CfgException thrown inside the try, so worker failures arrive wrapped
        // twice.
        throw new CfgException(e);
      }
    } finally {
      pool.cancel();
      pool.shutdown();
    }
  }

  /**
   * Background thread that gets the VM's view, Virtual Disk, Storage Disk,
   * Path and Host views. Virtual Disk views, Storage Disk views and Path views
   * are mapped together to create the VM to Volume views that would be the
   * result.
   */
  private class VMToVolumeQuery extends QueryThread {
      /**
       * Name prefix. With getId returning 42, the worker is named "VM To Volume query thread-42",
       * which tells workers apart in log lines.
       */
      private static final String prefix = "VM To Volume query thread";
      private VGuest guest = null;
      private String sessionKey = null;
      private String vCenterUrl = null;
      /**
       * Filled only in the final matching loop, so any early return from run leaves this list
       * empty.
       */
      private List<VMToVolumeViewImpl> vmToVolViewList = new ArrayList<VMToVolumeViewImpl>();
      private String threadName = null;

      /**
       * Constructor.
       * @param sessionKey - Session key for RPC
       * @param vCenterUrl - VCenter url
       * @param guest - the guest to be queried.
       */
      public VMToVolumeQuery(String sessionKey, String vCenterUrl, VGuest guest) {
          this.vCenterUrl = vCenterUrl;
          this.guest = guest;
          this.sessionKey = sessionKey;
          threadName = prefix + "-" + this.getId();
          this.setName(threadName);
      }

      /**
       * Overrides the run method in order to build the view.
       */
      @Override
      public void run() {
          // The steps run in a fixed order: VM view, virtual disks, storage disks, paths, hosts,
          // then matching. Any failure stores the exception in e, logs it under the worker's name
          // and ends the thread.
          final String idenfier = guest.getIdentifier();
          final String label = "guest info";
          VMViewImpl vmView = null;
          List<VirtualDiskViewImpl> vdvs = null;
          List<StorageDiskViewImpl> sdvs = null;
          List<PathViewImpl> pvs = null;
          // Virtual disks are keyed by physical disk name and storage disks by VM disk name; these
          // two keys are how the views are joined. Null keys are skipped, and a repeated key keeps
          // the last view.
          Map<String, VirtualDiskViewImpl> vmVirtualDiskMap = new HashMap<String, VirtualDiskViewImpl>();
          Map<String, StorageDiskViewImpl> vmStorageDiskMap = new HashMap<String, StorageDiskViewImpl>();
          Map<String, PathViewImpl>   pathViewMap   = new HashMap<String, PathViewImpl>();
          // Maps a host name to whether that host currently owns the VM.
          Map<String, Boolean>     hostView = new HashMap<String, Boolean>();
          CfgHelper.logThreadStart(this.threadName, label, idenfier);
          
          try {
              // The VM view is fetched through the enclosing instance, while the later views come
              // through the shared cfg.
              vmView = CfgFactoryImpl.this.getVMViews(Collections.singletonList((VGuest) guest)).get(0);
          } catch (CfgException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (VNoLongerExistsException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (VConnectionFailureException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (ArrayCommunicationException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          }
          
          // A null VM view ends the thread without storing an exception, so this guest adds
          // nothing to the result and the call still succeeds.
          if (vmView == null) {
              return;
          }
          
          try {
              vdvs = cfg.getVMVirtualDiskViews(this.guest);
              for (VirtualDiskViewImpl virtualView : vdvs) {
                  if (virtualView.getPhysicalDiskName() != null) {
                      vmVirtualDiskMap.put(virtualView.getPhysicalDiskName(),
                              virtualView);
                  }
              }
          } catch (CfgException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (VNoLongerExistsException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (VConnectionFailureException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          }
          
          try {
              sdvs = cfg.getVMStorageDiskViews(this.guest);
              for (StorageDiskViewImpl storageView : sdvs) {
                  if (storageView.getVMDiskName() != null) {
                      vmStorageDiskMap.put(storageView.getVMDiskName(),
                              storageView);
                  }
              }
          } catch (CfgException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (VNoLongerExistsException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (VConnectionFailureException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          }
          
          try {
              // Paths are keyed by path ID; the disk ID each path carries is compared during
              // matching.
              pvs = cfg.getVMPathViews(this.guest);
              for (PathViewImpl pathView : pvs) {
                  if (pathView.getPathID() != null) {
                      pathViewMap.put(pathView.getPathID(), pathView);
                  }
              }
          } catch (CfgException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (VNoLongerExistsException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (VConnectionFailureException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (ArrayCommunicationException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          }
          
          try {
              // Host views are looked up by the VM identifier. Each name maps to its
              // isCurrentOwner flag for the ownership filter below.
              List<HostViewImpl> hvs = cfg.getVMHosts(sessionKey, vCenterUrl, idenfier);
              for (HostViewImpl hvi : hvs) {
                  if (hvi.getName() != null) {
                      hostView.put(hvi.getName(), hvi.isCurrentOwner());
                  }
              }
          } catch (CfgException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          } catch (NotAuthenticatedException e) {
              this.e = e;
              CfgHelper.logThreadException(this.threadName, label, idenfier, e);
              return;
          }

          // Worked example: a virtual disk on physical disk "d1" pairs with the storage view whose
          // VM disk name is "d1". That storage view's disk name is compared, ignoring case, with
          // every path's disk ID, and each matching path yields one view. So one disk seen over
          // two paths produces two views.
          for (Map.Entry<String, VirtualDiskViewImpl> vdvEntry: vmVirtualDiskMap.entrySet()) {
              String diskName = vdvEntry.getKey();
              StorageDiskViewImpl storageDiskView = vmStorageDiskMap.get(diskName);
              
              // Skip virtual disks without a matching storage disk.
              if (storageDiskView == null) {
                  continue;
              }
              String storageDiskID = storageDiskView.getStorageDiskName();
              
              for (Map.Entry<String, PathViewImpl> pathEntry: pathViewMap.entrySet()) {
                  PathViewImpl pathView = pathEntry.getValue();
                  String diskID = pathView.getDiskID();
                  
                  if (!diskID.equalsIgnoreCase(storageDiskID)) {
                      continue;
                  }

                  // We are here because we have identified a match for the
                  // information in a VM-to-Volume view.
                  VMToVolumeViewImpl tempVmToVolView = new VMToVolumeViewImpl();
                  tempVmToVolView.setVmId(vmView.getVMId());
                  tempVmToVolView.setVMName(vmView.getName());
                  tempVmToVolView.setVMUsedCapacity(vmView.getVMUsedCapacity());
                  tempVmToVolView.setVMDK_RDMProvisionedCapacity(vmView.getVMDK_RDMProvisionedCapacity());
                  tempVmToVolView.setVMDK_RDMUsedCapacity(vmView.getVMDK_RDMUsedCapacity());
                  tempVmToVolView.setIsTemplate(vmView.isTemplate());
                  
                  VMToVolumeViewImpl vmToVolView = CfgHelper.getVMToVolumeView(
                          tempVmToVolView, vdvEntry.getValue(), storageDiskView,
                          pathEntry.getValue());

                  // Keeps a row only when its host name is one of the VM's hosts, copying that
                  // host's ownership flag onto it. Rows whose host is not known for the VM are
                  // dropped.
                  Boolean currHostInfo = hostView.get(vmToVolView.getHostName());

                  if (currHostInfo != null) {
                      vmToVolView.setIsCurrentOwner(currHostInfo);
                      this.vmToVolViewList.add(vmToVolView);
                  }

              } // End For PathViewEntry
          } // End For VDVEntry
          
          // Completion is logged only when every step succeeded.
          CfgHelper.logThreadCompletion(this.threadName, label, idenfier);
      }

      /**
       * @return The VM-to-Volume Views
       */
      public List<VMToVolumeViewImpl> getVMToVolViews() {
          // Returns the worker's own list rather than a copy. The caller reads it only after join.
          return this.vmToVolViewList;
      }

  }


    /**
     * Get the storage array pool access permission on the current host. 
     * @param sessionKey - The session key of the authenticated user.
     * @param vCenterUrl - VCenter url
     * @param arrayIdentifier - Storage array identifier
     * @return The storage array pool access permission.
     * @throws CfgException - If no valid access permission is stored.
     * @throws NotAuthenticatedException - If the session key is not valid.
     * @throws RemoteException - If the RPC causes a Remote Exception.
     * On the client side, this should be RMI remote exceptions.
     */
    @Override
    public ArrayPoolAccess getStorageArrayPoolAccess(String sessionKey,
            String vCenterUrl, String arrayIdentifier) throws CfgException,
            NotAuthenticatedException, RemoteException {

        // The error message is built before the token check but is used only when the stored
        // access is rejected.
        String msg = InternationalHelper.getInternationalString(
                "CfgFactoryImpl_GetArrayPoolAccessError",
                arrayIdentifier,
                vCenterUrl); 
        
        String username = af.validateToken(sessionKey);

        if (username == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        
        ArrayPoolAccess access = null;    
        
        access = RepositoryHelper.getStorageArrayPoolAccess(
                vCenterUrl, arrayIdentifier);
        
        // Only READ_ONLY and READ_WRITE count as valid. A missing value or any other stored value
        // raises CfgException.
        if (access == null || !(access.equals(ArrayPoolAccess.READ_ONLY) ||
                access.equals(ArrayPoolAccess.READ_WRITE))) {

            throw new CfgException(msg);
        }
        
        return access;
    }


    /**
     * Gets the {@link ManagedArray} for an array.
     * Uses the mappings to obtain the {@link ArrayFactory} and then
     * {@link ManagedArray}
     * @param arrayIdentifier - Array identifier
     * @return {@link ManagedArray}
     */
    private ManagedArray findManagedConfiguredArray(String arrayIdentifier) {
        
        FactoryAccess factoryAccess = FactoryAccess.getInstance();
        
        //Find the array type of this array and iterate to find the solution
        ArrayType alocalType = ArrayType.valueOf(RepositoryHelper.getParameterValue(
                RepositoryHelper.getArrayEntity(arrayIdentifier), "Array Type"));
        List<ManagedArray> managedConfiguredArrays =
                new ArrayList<ManagedArray>();
        // The first factory that supports the type and answers without error supplies the
        // candidate arrays. A communication failure moves on to the next supporting factory, and
        // break stops the loop after the first success, so later factories are never consulted.
        for (ArrayFactory arrayFactory : factoryAccess.getArrayFactories()) {
            if (arrayFactory.getSupportedArrayTypes().contains(alocalType)) {
                try {
                    managedConfiguredArrays.addAll(arrayFactory.getConfiguredManagedArrays());
                } catch (ArrayCommunicationException e) {
                    LoggingHelper.logException("Error occured "
                            + "while retrieving the managed array with the "
                            + "identifier " + arrayIdentifier, e);
                    continue;
                }
                break;
            }
        }
        // Linear search that returns the first array with an equal identifier. It returns null
        // when no array matches or when every supporting factory failed.
        for (ManagedArray managedArray : managedConfiguredArrays) {
            if (arrayIdentifier.equals(managedArray.getArrayIdentifier())) {
                return managedArray;
            }
        }
        
        return null;
    }


    /**
     * Sets the storage array pool access permission on the current host.
     * @param sessionKey - The session key of the authenticated user.
     * @param vCenterUrl - VCenter url
     * @param arrayIdentifier - Storage array identifier
     * @param configuredAccess - The configured access
     * @throws NotAuthenticatedException - If the session key is not valid.
     * @throws CfgException - If the VCenter url is null or empty.
     * @throws RemoteException - If the RPC causes a Remote Exception. On the
     * client side, this should be RMI remote exceptions.
     */
    @Override
    public void setStorageArrayPoolAccess(String sessionKey,
            String vCenterUrl, String arrayIdentifier,
            ArrayPoolAccess configuredAccess) throws NotAuthenticatedException,
            CfgException, RemoteException {

        String msg = InternationalHelper.getInternationalString(
                "CfgFactoryImpl_SetStorageArrayPoolAccessError",
                arrayIdentifier); 
        
        String username = af.validateToken(sessionKey);

        if (username == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        
        // Only a missing url is reported as an error. The two checks below end the call silently
        // without storing anything, so callers cannot tell those cases from success.
        if (vCenterUrl == null || vCenterUrl.isEmpty()) {
            throw new CfgException(msg);     
        }
        
        // A null or empty array identifier stores nothing.
        if (arrayIdentifier == null || arrayIdentifier.isEmpty()) {
            return;
        }
        
        // A null value or any value other than READ_ONLY or READ_WRITE is ignored rather than
        // stored.
        if (configuredAccess == null || !(configuredAccess.equals(
                ArrayPoolAccess.READ_ONLY) || configuredAccess.equals(
                        ArrayPoolAccess.READ_WRITE))) {

            return; 
        }
                
        // Store the access value in the repository
        RepositoryHelper.setStorageArrayPoolAccess(
                vCenterUrl, arrayIdentifier, configuredAccess);
    }

/*
 * Answers configuration queries: stored pool access for one array, the storage pools that can be
 * provisioned to a vCenter host or cluster, storage administrator checks, and the datastores and
 * hosts of a cluster. Almost every public request first calls validateToken on af and rejects a
 * null user name. It then logs a start line tagged with a generated request ID, which also becomes
 * the current thread's name, and most requests end with a completion line that carries the result.
 * Provisionable pools are found by resolving the owner to its hosts, collecting their port WWNs,
 * and keeping only arrays whose configured WWNs overlap the ports of every host. The
 * three-argument pool query calls the four-argument one and turns its attribute maps into array
 * and pool views. Administrator checks combine requiresStorageAdministrator, the configured
 * administrator type and the prefix of the session.
 */
/**
 * Implementation of CfgFactory.
 */

    /**
     * Return the Configuration Object which are specific to the array Id.
     *
     * @param sessionKey The session key for continued access to the request.
     * @param arrayId    The array serial number.
     * @return The list of StoragePools for a specific array id.
     * @throws NotAuthenticatedException
     */
    @Override
    public List<CfgStoragePool> getStorageArrayPoolAccess(
            String sessionKey,
            String arrayId) throws
            CfgException,
            NotAuthenticatedException,
            RemoteException {
        // A null user name means the session key is not valid, and the request is rejected before
        // anything is logged or queried.
        String userName = af.validateToken(sessionKey);
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        // The same ID prefixes the log lines and names the thread, so log output can be matched to
        // this request.
        String requestID = generateRequestId();

        String parameterDescription = generateParameterDescription(
                new String[]{"Array ID"},
                new Object[]{arrayId});
        String starting = requestID + ": User \"" + userName
                          + "\" requested to query for storage pools of array: "
                          + arrayId;

        LoggingHelper.log(
                Severity.INFORMATION,
                "Starting " + starting,
                parameterDescription,
                null);
        // The thread keeps this name after the method returns, because nothing here restores the
        // earlier name.
        Thread.currentThread().setName(requestID);

        // Use the managed array to retrieve the storage pool names.
        // Only managed arrays have pool names.
        ManagedArray managedArray = this.findManagedConfiguredArray(arrayId);
        // Stays null when no managed array matches the ID, and the method then returns an empty
        // list.
        Map<String, String> poolIDs_and_Names = null;
        if (managedArray != null) {
            poolIDs_and_Names = managedArray.getStoragePoolIdsAndNames();
        }
        // Get the persistent pool access using the pool IDs as keys.
        Map<String, ArrayPoolAccess> poolAccess = RepositoryHelper.getStorageArrayPoolAccess(
                arrayId);

        List<CfgStoragePool> cfgStoragePools = new ArrayList<CfgStoragePool>();
        // The pools can only be combined when both the names and the access info are known.
        if (poolIDs_and_Names != null && poolAccess != null) {
            // Iteration follows the stored access entries. A pool with an access entry but no
            // known name gets a null name, and a named pool with no access entry is left out.
            // Example: names {p1:A, p2:B} and access {p1:RW, p3:RO} give (p1, A, RW) and (p3,
            // null, RO).
            for (String poolID : poolAccess.keySet()) {
                CfgStoragePool candidate = new CfgStoragePool(
                        poolID,
                        poolIDs_and_Names.get(poolID),
                        poolAccess.get(poolID));
                cfgStoragePools.add(candidate);
            }
        }

        // Never null. The list is empty when the array is not managed or no access data is stored
        // for it.
        return cfgStoragePools;
    }

    /**
     * Gets the list of ASI storage pool views provisionable in the given owner.
     *
     * @param sessionKey the session key for authenticated access
     * @param vCenterUrl the vCenter containing the owner
     * @param ownerId the ID of the owner for which to retrieve storage info
     * @return a list of ASI storage pool views provisionable in the given owner
     * @throws CfgException when the storage pools cannot be retrieved
     * @throws NotAuthenticatedException when the session key is not valid
     */
    @Override
    public List<? extends StoragePoolView> getProvisionableStoragePools(
            String sessionKey,
            String vCenterUrl,
            String ownerId) throws
            CfgException,
            NotAuthenticatedException {
        // Caches one array view per array ID, so an array with several provisionable pools has its
        // view built only once in this request.
        final Map<String, StorageArrayViewImpl> arrayIds_to_ArrayViews = new HashMap<String, StorageArrayViewImpl>();

        // Rejects an invalid session before the nested query below, which validates the same key
        // again.
        String userName = af.validateToken(sessionKey);
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        String requestID = generateRequestId();
        String parameterDescription = generateParameterDescription(
                new String[]{"vCenterURL", "ownerId"},
                new Object[]{vCenterUrl, ownerId});
        String starting = requestID + ": User \"" + userName
                          + "\" requested a list of provisionable storage pools.";

        LoggingHelper.log(
                Severity.INFORMATION,
                "Starting " + starting,
                parameterDescription,
                null);
        // The nested call below generates its own request ID and renames the thread again, so the
        // thread carries the inner ID once that call returns.
        Thread.currentThread().setName(requestID);

        // Obtain the attributes of all the provisionable array storage pools
        // (each attribute value is a list of one string).
        List<Map<ArrayStoragePoolAttribute, List<String>>> provisionableArrayStoragePools = getProvisionableStoragePools(
                sessionKey,
                vCenterUrl,
                ownerId,
                Arrays.asList(ArrayStoragePoolAttribute.values()));

        // Now, obtain array and pool views that match the above
        // identifiers (for the provisionable storage pools).
        List<StoragePoolView> provisionableStoragePoolViews = new ArrayList<StoragePoolView>();

        // Each map comes from the four-argument query with every attribute requested. The code
        // relies on each map holding the ARRAY_ID and ID entries, each a list of one string.
        for (Map<ArrayStoragePoolAttribute, List<String>> provisionableArrayStoragePool : provisionableArrayStoragePools) {
            // The array and pool ID attributes hold single elements.
            String arrayId = provisionableArrayStoragePool.get(
                    ArrayStoragePoolAttribute.ARRAY_ID).get(0);
            String poolId = provisionableArrayStoragePool.get(
                    ArrayStoragePoolAttribute.ID).get(0);

            // Now get the array view.
            Array array = this.getArrayByIdentifier(arrayId);
            // A cache hit reuses the view built for an earlier pool of the same array.
            StorageArrayViewImpl arrayViewImpl = arrayIds_to_ArrayViews.get(
                    arrayId);
            if (arrayViewImpl == null) {
                // The view factory takes a list and returns one view per array, so element 0 is
                // the view for this array.
                arrayViewImpl = this.createStorageArrayView(
                        Collections.singletonList(array)).get(0);
                arrayIds_to_ArrayViews.put(arrayId, arrayViewImpl);
            }

            // Finally, get the matching pool view from the array view and add it
            // to the returned list.
            for (StoragePoolViewImpl poolViewImpl : arrayViewImpl.getStoragePools()) {
                // Pool IDs are matched by equals, and the loop stops at the first match. A pool
                // whose ID has no matching pool view is left out of the result.
                if (poolViewImpl.getPoolID().equals(poolId)) {
                    provisionableStoragePoolViews.add(poolViewImpl);
                    break;
                }
            }
        }

        // The completion line reuses the start text, so both log lines share the request ID.
        starting = "Completing " + starting;
        parameterDescription = this.generateParameterDescription(
                new String[]{"Result"},
                new Object[]{provisionableStoragePoolViews});
        LoggingHelper.log(Severity.INFORMATION, starting, parameterDescription, null);

        // Entries follow the order of the attribute maps, and each entry is a pool view taken from
        // a cached array view.
        return provisionableStoragePoolViews;
    }

    /**
     * Retrieves the list of all the provisionable storage pools in the given owner, with only the requested
     * attributes.
     *
     * @param sessionKey the session key for authenticated access
     * @param vCenterUrl the vCenter containing the owner
     * @param ownerId the ID of the owner for which to retrieve storage info
     * @param requestedAttributes the list of attributes requested for the storage pools
     * @return list of hash maps with storage pool information with attributes limited to those requested
     * @throws CfgException when there's an error getting the provisionable storage pools
     * @throws NotAuthenticatedException when the session key is not valid
     */
    @Override
    public List<Map<ArrayStoragePoolAttribute, List<String>>> getProvisionableStoragePools(
            String sessionKey,
            String vCenterUrl,
            String ownerId,
            List<ArrayStoragePoolAttribute> requestedAttributes) throws
            CfgException,
            NotAuthenticatedException {
        // An invalid session is rejected before any vCenter or array access.
        String userName = af.validateToken(sessionKey);
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        String requestID = generateRequestId();
        String parameterDescription = generateParameterDescription(
                new String[]{"vCenterURL", "ownerId", "requestedAttributes"},
                new Object[]{vCenterUrl, ownerId, requestedAttributes});
        String starting = requestID + ": User \"" + userName
                          + "\" requested a list of provisionable storage pools.";

        LoggingHelper.log(
                Severity.INFORMATION,
                "Starting " + starting,
                parameterDescription,
                null);
        Thread.currentThread().setName(requestID);

        // This list is returned even on early exits, so callers get an empty list rather than null
        // when hosts or their ports cannot be read.
        List<Map<ArrayStoragePoolAttribute, List<String>>> provisionableStoragePoolAttrs = new ArrayList<Map<ArrayStoragePoolAttribute, List<String>>>();

        // get all the hosts
        Collection<? extends VHost> hosts = null;
        // A connection failure is only logged here. hosts then stays null and is handled by the
        // early return below.
        try {
            hosts = this.getHosts(vCenterUrl, ownerId);
        } catch (VConnectionFailureException e) {
            String logMessage = InternationalHelper.getInternationalString(
                    "CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR");
            String logDescription = InternationalHelper.getInternationalString(
                    "CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR_DESCRIPTION",
                    new Object[]{vCenterUrl, ownerId});
            LoggingHelper.logThrowable(
                    Severity.ERROR,
                    logMessage,
                    logDescription,
                    e);
        }
        // Null covers a failed connection, a null URL or owner ID, an unknown vCenter and an owner
        // that was not found. In each case the request completes with an empty result.
        if (hosts == null) {
            starting = "Completing " + starting;
            parameterDescription = this.generateParameterDescription(
                    new String[]{"Result"},
                    new Object[]{provisionableStoragePoolAttrs});
            LoggingHelper.log(Severity.INFORMATION, starting, parameterDescription, null);
            return provisionableStoragePoolAttrs;
        }

        // hostWwns is the flat list of ports used to filter each array's configured WWNs, and
        // hostWwnMap keeps each host's own ports for the per-host overlap check.
        List<WWN> hostWwns = new ArrayList<WWN>();
        Map<VHost, List<WWN>> hostWwnMap = new HashMap<VHost, List<WWN>>();

        // get the wwns for each host
        try {
            // A failure on any host abandons the whole request. WWNs already collected are
            // discarded and an empty list is returned.
            for (VHost host : hosts) {
                List<WWN> ports = new ArrayList<WWN>();
                // Copied into a new list, so the same port list serves both the flat list and the
                // per-host map.
                ports.addAll(host.getAllHostPorts());
                hostWwns.addAll(ports);
                hostWwnMap.put(host, ports);
            }
        } catch (VConnectionFailureException e) {
            String logMessage = InternationalHelper.getInternationalString(
                    "CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR");
            String logDescription = InternationalHelper.getInternationalString(
                    "CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR_DESCRIPTION",
                    new Object[]{vCenterUrl, ownerId});
            LoggingHelper.logThrowable(
                    Severity.ERROR,
                    logMessage,
                    logDescription,
                    e);
            // Logs completion with the still-empty result, as the other early exit does.
            starting = "Completing " + starting;
            parameterDescription = this.generateParameterDescription(
                    new String[]{"Result"},
                    new Object[]{provisionableStoragePoolAttrs});
            LoggingHelper.log(Severity.INFORMATION, starting, parameterDescription, null);
            return provisionableStoragePoolAttrs;
        }

        // get the array pools
        Map<Array, List<ArrayStoragePool>> arraysPools = this.getProvisionableArrayStoragePools();

        // An array is provisionable only if every host shares at least one
        // configured port with it; then all of its pools are reported.
        boolean providable;
        // Reassigned for every array, and valid only within the iteration that set it.
        Collection<WWN> arrayHostWwns;

        // Only arrays with at least one read/write pool appear as keys. The map decides which
        // arrays are checked, while the pools reported come from the array itself.
        for (Map.Entry<Array, List<ArrayStoragePool>> entry : arraysPools.entrySet()) {
            Array array = entry.getKey();

            // Failures are caught per array, so one array that cannot be queried is logged and
            // skipped while the remaining arrays are still checked.
            try {
                //Check to see which host wwns belong to this array
                arrayHostWwns = this.getConfiguredWWNs(
                        array,
                        hostWwns);
                // Reset for every array. When the owner has no hosts, the map below is empty, the
                // check never fails, and every array in the map counts as providable.
                providable = true;

                //If any host has no physical port in the arrays list of configured wwns,
                //then the array is not suitable for provisioning the datastore.
                for (Map.Entry<VHost, List<WWN>> hostEntry : hostWwnMap.entrySet()) {

                    //Check whether one of the hosts doesn't even share one port with the array.
                    if (Collections.disjoint(
                            arrayHostWwns,
                            hostEntry.getValue())) {
                        // Example: hosts h1 with ports {a, b} and h2 with port {c} against
                        // configured WWNs {a} fail because h2 shares no port. Configured WWNs {b,
                        // c} pass because both hosts share one port.
                        providable = false;
                        break;
                    }
                }
                if (providable) {
                    for (ArrayStoragePool arrayStoragePool : array.getAllStoragePools()) {
                        //Query only the requested attributes that the pool supports.
                        List<ArrayStoragePoolAttribute> queryAttributes = new ArrayList<ArrayStoragePoolAttribute>(
                                requestedAttributes);
                        // The requested list is copied for each pool, so the caller's list is
                        // never modified. retainAll keeps the requested order and drops
                        // unsupported attributes. Example: requested [X, Y, Z] with supported {X,
                        // Z} queries [X, Z].
                        queryAttributes.retainAll(arrayStoragePool.getSupportedAttributes());

                        // Pools are added one at a time. If a later pool of the same array fails,
                        // the pools already added for that array stay in the result.
                        provisionableStoragePoolAttrs.add(
                                arrayStoragePool.queryAttributes(queryAttributes));
                    }
                }
            } catch (ArrayCommunicationException e) {
                // A communication failure skips this array only, and the description names the
                // vCenter and owner.
                String logMessage = InternationalHelper.getInternationalString(
                        "CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR");
                String logDescription = InternationalHelper.getInternationalString(
                        "CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR_DESCRIPTION",
                        new Object[]{vCenterUrl, ownerId});
                LoggingHelper.logThrowable(
                        Severity.ERROR,
                        logMessage,
                        logDescription,
                        e);
            } catch (LicenseValidationException e) {
                // A license failure is logged with the array name and skips this array only.
                String logMessage = InternationalHelper.getInternationalString(
                        "CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR");
                String logDescription = InternationalHelper.getInternationalString(
                        "CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR_DESCRIPTION",
                        new Object[]{array.getName()});
                LoggingHelper.logThrowable(
                        Severity.ERROR,
                        logMessage,
                        logDescription,
                        e);
            } catch (Throwable e) {
                // Any other failure, including Errors, is logged with the array's display name,
                // and the loop continues with the next array.
                LoggingHelper.logThrowable(
                        "Error occured while getting information on array " + array.getDisplayName(),
                        e);
            }
        }

        // Logs the final attribute maps, which may be empty if no array qualified.
        starting = "Completing " + starting;
        parameterDescription = this.generateParameterDescription(
                new String[]{"Result"},
                new Object[]{provisionableStoragePoolAttrs});
        LoggingHelper.log(Severity.INFORMATION, starting, parameterDescription, null);

        return provisionableStoragePoolAttrs;
    }

    /**
     * Gathers the read/write pools of each array that has any.
     * <p/>
     * A failure of one array or factory to provide information is logged and does not cause
     * the whole request to fail.
     *
     * @return a map from each array to its read/write pools.
     */
    private Map<Array, List<ArrayStoragePool>> getProvisionableArrayStoragePools() {
        // Never null. Only arrays with at least one READ_WRITE pool become keys, and each value
        // holds just those pools.
        Map<Array, List<ArrayStoragePool>> arrayPools = new HashMap<Array, List<ArrayStoragePool>>();

        // Every registered array factory is consulted, so arrays from all factories are merged
        // into one map.
        for (ArrayFactory arrayFactory : FactoryAccess.getInstance().getArrayFactories()) {
            try {
                //Add all the pools which are read/writable for each array
                for (Array array : arrayFactory.getArrays()) {
                    // The inner try isolates each array: a failure while reading one array's pools
                    // drops that array only.
                    try {
                        List<ArrayStoragePool> storagePools = new ArrayList<ArrayStoragePool>();
                        for (ArrayStoragePool storagePool : array.getAllStoragePools()) {
                            // Any access value other than READ_WRITE leaves the pool out.
                            if (storagePool.getStoragePoolAccess() == ArrayPoolAccess.READ_WRITE) {
                                storagePools.add(storagePool);
                            }
                        }
                        // Arrays without read/write pools get no entry, so the caller never checks
                        // them.
                        if (storagePools.size() > 0) {
                            arrayPools.put(
                                    array,
                                    storagePools);
                        }
                    } catch (Exception e) {
                        LoggingHelper.logException(
                                InternationalHelper.getInternationalString(
                                        "CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR"),
                                e);
                    }
                }
            } catch (ArrayCommunicationException e) {
                // A failure to list a factory's arrays skips that whole factory, and the other
                // factories are still read.
                LoggingHelper.logException(
                        InternationalHelper.getInternationalString(
                                "CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR"),
                        e);
            } catch (LicenseValidationException e) {
                // A license failure while listing a factory's arrays also skips only that factory.
                LoggingHelper.logException(
                        InternationalHelper.getInternationalString(
                                "CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR"),
                        e);
            }
        }

        // May be empty when no factory yields an array with a read/write pool.
        return arrayPools;
    }

    /**
     * Get the collection of hosts for the supplied owner.
     *
     * @param vCenterUrl vCenter containing the owner
     * @param ownerId owner for which to retrieve the hosts
     * @return collection of hosts for the supplied owner, or null if the owner is not found.
     * @throws VConnectionFailureException
     */
    private Collection<? extends VHost> getHosts(
            String vCenterUrl,
            String ownerId) throws
            VConnectionFailureException,
            CfgException {
        // Returns null for a null URL or owner ID, an unknown vCenter, or an ID that matches no
        // host or cluster.
        VOwner owner = this.getOwner(
                vCenterUrl,
                ownerId);
        // Null here tells the caller the owner was not resolved. It is distinct from an empty host
        // collection.
        if (owner == null) {
            return null;
        }
        Collection<? extends VHost> hosts;
        // getOwner only returns a VHost or a VCluster, so the cast in the else branch holds for
        // owners found by it. A single host is wrapped in a one-element collection so both cases
        // are handled alike.
        if (owner instanceof VHost) {
            hosts = Collections.singleton((VHost) owner);
        } else {
            hosts = ((VCluster) owner).getHosts();
        }
        // For a cluster this is whatever host collection the cluster returns, possibly empty.
        return hosts;
    }

    /**
     * Safely attempt to get the defined host wwns from the array; (if it is not supported,
     * retrieve them through the host group attributes).
     */
    private Collection<WWN> getConfiguredWWNs(
            Array array,
            List<WWN> hostWwns) throws
            ArrayCommunicationException {
        // The TreeSet copy removes duplicate WWNs and orders them by WWN's natural ordering, which
        // it requires.
        SortedSet<WWN> configuredWwns = new TreeSet<WWN>(hostWwns);
        //Keep only the host wwns that belong to this array
        try {
            // The normal path intersects the host WWNs with the host port WWNs the array reports.
            configuredWwns.retainAll(array.getHostPortWWNs());
        } catch (UnsupportedOperationException e) {
            // When the array does not support listing host port WWNs, port WWN attributes are
            // requested from its host groups for the given host WWNs instead.
            Map<WWN, List<Map<ArrayHostGroupAttribute, List<String>>>> hostPortAttr = array.getArrayHostGroupAttributes(
                    hostWwns,
                    Collections.singletonList(ArrayHostGroupAttribute.PORT_WWNS));

            // A null attribute map yields an empty collection, which shares no port with any host,
            // so the caller treats the array as not providable.
            if (hostPortAttr == null) {
                return Collections.emptyList();
            }

            // A host wwn with port wwn attributes is configured on the array.
            for (WWN wwn : hostWwns) {
                List<Map<ArrayHostGroupAttribute, List<String>>> portWwnAttrVal = hostPortAttr.get(wwn);
                // Host WWNs with no attribute entry, or an empty one, are skipped.
                if (portWwnAttrVal == null || portWwnAttrVal.isEmpty()) {
                    continue;
                }

                configuredWwns.add(wwn);
            }
        }

        // Always a sorted set, except for the empty list returned when the attribute map is null.
        return configuredWwns;
    }

    /**
     * Translates owner references from the CFG layer to VFactory.
     *
     * @param asiSvrUrl URL for vCenter containing the owner
     * @param ownerId   Identifier of owner
     * @return VOwner referenced by the input parameters, or null if not found
     * @throws CfgException                   Generic Cfg layer exception
     * @throws VConnectionFailureException    vCenter connection failure
     */
    private VOwner getOwner(
            String asiSvrUrl,
            String ownerId) throws
            VConnectionFailureException,
            CfgException {
        // Null inputs short-circuit to null without contacting any vCenter.
        if (asiSvrUrl == null || ownerId == null) {
            return null;
        }

        // An unknown vCenter URL is reported as an owner not found, not as an error.
        VCenter vcenter = this.getVCenter(asiSvrUrl);
        if (vcenter == null) {
            return null;
        }

        Collection<? extends VDatacenter> datacenters = vcenter.getDatacenters();
        Collection<? extends VHost> hosts;
        Collection<? extends VCluster> clusters;
        // Datacenters are searched in order, and in each one hosts are checked before clusters.
        // The first identifier match wins, so a host is returned over a cluster with the same ID.
        for (VDatacenter datacenter : datacenters) {
            hosts = datacenter.getHosts();

            for (VHost host : hosts) {
                if (ownerId.equals(host.getIdentifier())) {
                    return host;
                }
            }
            clusters = datacenter.getClusters();

            for (VCluster cluster : clusters) {
                if (ownerId.equals(cluster.getIdentifier())) {
                    return cluster;
                }
            }
        }

        // Null means no host or cluster in any datacenter matched the ID.
        return null;
    }

    /**
     * The session key is never passed to validateToken here. The call only triggers environment
     * logging.
     */
    @Override
    public void logDebugInformation(
            String sessionKey) throws
            RemoteException,
            NotAuthenticatedException {
        EnvironmentLoggingThread.logEnvironment();
    }

    /**
     * Returns the admin user type for the currently installed portal configuration. If the
     * type cannot be determined, a CfgException is thrown.
     *
     * @param sessionKey The session key for continued access to the request.
     */
    @Override
    public StorageAdministratorType getStorageAdministratorType(
            String sessionKey) throws
            CfgException,
            NotAuthenticatedException,
            RemoteException {
        // just authenticate, we don't really care about the username
        String userName = af.validateToken(sessionKey);
        // The user name is only checked for null, which is how an invalid session is recognised.
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        StorageAdministratorType storageAdminType = null;
        // The message is looked up before the try so the same text is used for the log entry and
        // the thrown exception.
        String message = InternationalHelper.getInternationalString(
                "CfgFactoryImpl_getStorageAdministratorType_ERROR");
        try {
            // A null type throws inside the try. The catch below logs it and throws a fresh
            // CfgException, so callers only ever see CfgException with this message and never the
            // original cause.
            storageAdminType = ApplicationStoragePortal.getAuthenticationCredentialType();
            if (storageAdminType == null) {
                throw new CfgException(message);
            }

        } catch (Throwable ex) {
            LoggingHelper.logThrowable(
                    message,
                    ex);
            throw new CfgException(message);
        }

        // Never null, because a null type always ends in a CfgException.
        return storageAdminType;
    }

    @Override
    public List<String> getStorageAdministratorUsers(String sessionKey) throws
            CfgException,
            NotAuthenticatedException,
            RemoteException {
        // just authenticate, we don't really care about the username
        String userName = af.validateToken(sessionKey);
        // This check comes before getStorageAdministratorType, which validates the same key again.
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        // A failure to determine the type propagates as CfgException.
        StorageAdministratorType storageAdminType = getStorageAdministratorType(sessionKey);

        List<String> storageAdministratorUsers = new ArrayList<String>();

        // ALL_VSPHERE_USERS gets an empty list because no named administrators apply to it.
        if (StorageAdministratorType.ALL_VSPHERE_USERS.equals(storageAdminType)) {
            return storageAdministratorUsers;
        }

        // For every other type the portal's stored user list is returned.
        return ApplicationStoragePortal.getStoragePortalUsers();
    }

    /**
     * Validates that the given session can execute admin-only commands.
     *
     * @param sessionKey The session key for continued access to the request.
     * @return true if the session may execute admin-only commands
     * @throws CfgException
     * @throws NotAuthenticatedException
     * @throws RemoteException
     */
    @Override
    public boolean validateStorageAdministratorUser(
            String sessionKey) throws
            CfgException,
            NotAuthenticatedException,
            RemoteException {
        // An invalid session fails with NotAuthenticatedException even when no administrator is
        // required.
        String userName = af.validateToken(sessionKey);
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        // If the factory (configuration) does not require
        // a storage administrator, then this operation is
        // always allowed.
        if (!requiresStorageAdministrator) {
            // With the flag off, no administrator type or prefix is looked up at all.
            return true;
        }

        // Never null, so the switch below always has a case value. A CfgException from the lookup
        // fails the whole check.
        StorageAdministratorType storageAdminType = getStorageAdministratorType(sessionKey);

        // We check if a prefix is applied to the sessionkey held by the current
        // authentication.  If we are using single sign-on, we will be checking a vCenter
        // session key, and thus there will be no prefix.
        String prefix = null;
        // Only a MultipleAuthentication can supply a prefix. With any other authentication the
        // prefix stays null, and the session is treated as unprefixed.
        Authentication authentication = FactoryAccess.getInstance().getAuthentication();
        if (authentication instanceof MultipleAuthentication) {
            prefix = ((MultipleAuthentication) authentication).getPrefix(
                    sessionKey);
        }

        // Fetched for every type, although only SINGLE_VSPHERE_USER reads it. A failure here fails
        // the check for every type.
        List<String> storageAdminUsers = getStorageAdministratorUsers(sessionKey);

        // Storage administrator auth users are recognized by their prefix alone; no
        // user name validation is done for them.
        switch (storageAdminType) {
            // Any unprefixed session passes. A prefixed session falls through and is refused.
            case ALL_VSPHERE_USERS: {
                if (prefix == null) {
                    return true;
                }
                break;
            }
            // Only an unprefixed session can pass, and only if its user name matches a listed
            // administrator, ignoring case. Example: user "Admin" matches list entry "admin".
            case SINGLE_VSPHERE_USER: {
                if (prefix == null) {
                    for (String currUser : storageAdminUsers) {
                        if (currUser.toLowerCase()
                              .equals(userName.toLowerCase())) {
                            return true;
                        }
                    }
                }
                break;
            }
            // Only sessions carrying the exact prefix "StorageAdministratorPortal" pass, whatever
            // their user name.
            case STORAGE_ADMINISTRATOR_USER: {
                if (prefix != null && prefix.equals(
                        "StorageAdministratorPortal")) {
                    return true;
                }
                break;
            }
        }

        // Every combination not accepted above is refused, such as a prefixed session under
        // ALL_VSPHERE_USERS or an unlisted user under SINGLE_VSPHERE_USER.
        return false;
    }

    /**
     * Sets whether or not storage administrator restrictions are required.  If this is set to true,
     * validateStorageAdministratorUser checks the session against the configured storage administrator type.
     * <p/>
     * A false setting will cause validateStorageAdministratorUser to return true for any authenticated session.
     *
     * @param requiresStorageAdministrator whether storage administrator restrictions apply
     */
    public void setRequiresStorageAdministrator(boolean requiresStorageAdministrator) {
        // Instance state, unlike af and vf, so each factory instance carries its own setting.
        this.requiresStorageAdministrator = requiresStorageAdministrator;
    }

    /**
     * Returns the list of datastores mounted by the given cluster.
     * @param vCenterName the name of the server with which the
     *      host is used to connect
     * @param clusterId the object id of the cluster for which to
     *      retrieve the datastores
     * @return a list elements representing the cluster's datastores.
     * @throws NotAuthenticatedException when an
     *      invalid session key is used.
     * @throws CfgException when
     *      unable to retrieve the requested resource.
     * @throws RemoteException when
     *      an RMI layer failure occurs.
     */
    @Override
    public List<? extends DSView> getClusterDatastores(String sessionKey,
            String vCenterName, String clusterId) throws NotAuthenticatedException, CfgException, RemoteException {
        // An invalid session is rejected before the cluster is looked up.
        String userName =
                af.validateToken(
                        sessionKey);

        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String requestID =
                generateRequestId();

        String parameterDescription =
                generateParameterDescription(new String[]{"VCenter Name", "Cluster ID"},
                new Object[]{vCenterName, clusterId});

        String starting =
                 requestID + ": User \""
                +
                 userName
                +
                "\" requested to query for Cluster Datastores";

        LoggingHelper.log(
                Severity.INFORMATION,
                 "Starting " + starting,
                 parameterDescription,
                 null);

        // As in the other queries, the thread keeps the request ID as its name after the method
        // returns.
        Thread.currentThread().setName(requestID);

        // Replaced by the collected datastores on success. Every failure path throws, so this
        // empty list is never returned.
        List<DSView> dsViews =
                 new java.util.ArrayList<DSView>();

        // One message serves every catch branch, so all failures are logged with the cluster and
        // vCenter names.
        String failuredMessage =
                 "Failed to obtain datastore views for cluster " + clusterId + " on VCenter " + vCenterName;

        try {
            // Looking up the cluster and listing its hosts both run inside the try, so a failure
            // in either one is caught below.
            List<? extends VHost> hosts =
                vf.getVCluster(vCenterName,
                        clusterId).getHosts();

            // Datastores mounted by several hosts are merged here. Example: h1 with {ds1, ds2} and
            // h2 with {ds2, ds3} give three entries when equal datastore views compare equal.
            Set<DSView> allDSViews =
                    new HashSet<DSView>();

            // The same session key is passed on for each host, and a failure on any host aborts
            // the whole cluster query.
            for (VHost host : hosts) {
                List<? extends DSView> dsViewList =
                        getHostDatastores(sessionKey,
                                vCenterName,
                                host.getIdentifier());

                allDSViews.addAll(dsViewList);
            }

            // List order follows the HashSet's iteration, not host order.
            dsViews =
                    new ArrayList<DSView>(allDSViews);
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Only the message is carried into CfgException. The original exception is logged
            // above but not attached as a cause.
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // A cluster that no longer exists is reported the same way, as a CfgException with the
            // original message.
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Connection failures are also converted, so callers see only CfgException and the RMI
            // layer's RemoteException.
            throw new CfgException(e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Runtime exceptions, including a null cluster or a null vf, are logged and converted
            // rather than thrown through.
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(
                    failuredMessage,
                    e);

            // Errors are logged with logError and then converted like exceptions.
            throw new CfgException(e.getMessage());
        }

        // Completion is logged only on success, because every failure path has already thrown.
        starting =
                "Completing "
                +
                starting;

        parameterDescription =
                generateParameterDescription(new String[]{"Result"},
                new Object[]{dsViews});

        LoggingHelper.log(
                Severity.INFORMATION,
                starting,
                parameterDescription,
                null);

        // Contains no duplicate datastore views, as judged by DSView equality.
        return dsViews;
    }

    /**
     * Returns the list of hosts for the given cluster.
     * @param vCenterName the name of the server with which the
     *      host is used to connect
     * @param clusterId the object id of the cluster for which to
     *      retrieve the child hosts
     * @return a list elements representing the cluster's hosts.
     * @throws NotAuthenticatedException when an
     *      invalid session key is used.
     * @throws CfgException when
     *      unable to retrieve the requested resource.
     * @throws RemoteException when
     *      an RMI layer failure occurs.
     */
    @Override
    public List<? extends HostView> getClusterHosts(String sessionKey,
            String vCenterName, String clusterId) throws NotAuthenticatedException, CfgException, RemoteException {
        // An invalid session is rejected before the cluster is looked up.
        String userName =
                af.validateToken(
                        sessionKey);

        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String requestID =
                generateRequestId();

        String parameterDescription =
                generateParameterDescription(new String[]{"VCenter Name", "Cluster ID"},
                new Object[]{vCenterName, clusterId});

        String starting =
                 requestID + ": User \""
                +
                 userName
                +
                "\" requested to query for Cluster Hosts";

        LoggingHelper.log(
                Severity.INFORMATION,
                 "Starting " + starting,
                 parameterDescription,
                 null);

        // Renames the thread for this request. The name is not restored afterwards.
        Thread.currentThread().setName(requestID);

        // Filled only on success, and every failure path throws instead of returning it.
        List<HostView> hostViews =
                 new java.util.ArrayList<HostView>();

        // Shared by all catch branches so each logged failure names the cluster and vCenter.
        String failuredMessage =
                 "Failed to obtain host views for cluster " + clusterId + " on VCenter " + vCenterName;

        try {
            // The cluster lookup and host listing sit inside the try, so failures in either map to
            // CfgException below.
            List<? extends VHost> hosts =
                    vf.getVCluster(vCenterName,
                            clusterId).getHosts();

            // getHostViews returns a map, and only its values are kept, in the map's iteration
            // order.
            hostViews.addAll(getHostViews(vCenterName,
                             hosts).values());
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Only the message of the original exception is kept in the CfgException.
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // A vanished cluster is reported as CfgException with the original message.
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Connection failures surface to callers as CfgException.
            throw new CfgException(e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Runtime exceptions, including a null cluster or a null vf, are logged and converted.
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(
                    failuredMessage,
                    e);

            // Errors are logged with logError before being converted.
            throw new CfgException(e.getMessage());
        }

        // Reached only when the host views were built without error.
        starting =
                "Completing "
                +
                starting;

        parameterDescription =
                generateParameterDescription(new String[]{"Result"},
                new Object[]{hostViews});

        LoggingHelper.log(
                Severity.INFORMATION,
                starting,
                parameterDescription,
                null);

        // Holds one entry per value of the host view map, so an empty cluster yields an empty
        // list.
        return hostViews;

    }

/*
 * Serves configuration queries behind the CfgFactory interface. Each public method first checks
 * the session key through the shared static af, then asks the static vf for vCenter objects
 * (clusters, guests, datastores) and wraps failures from the virtualization and array layers in
 * CfgException after logging them. The replication queries walk from a guest's virtual disks to
 * physical disks to presentations, find the array by its port WWN, and ask that array about the
 * disk behind the first presentation that has a path. Datastore queries start one VMToVolumeQuery
 * thread per guest, join them all, and then either merge their views or rethrow a recorded
 * exception. af and vf start as null and are used without a null check, so they must be assigned
 * before these methods run.
 */
/**
 * Every method that reaches vCenter or an array validates the session first, so an invalid key
 * fails with NotAuthenticatedException before any remote work starts.
 */

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.config.CfgFactory#getClusterVMs(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<? extends VMView> getClusterVMs(String strSessionKey, String strVCenterName, String strClusterID)
			throws NotAuthenticatedException, CfgException, RemoteException {
		// The returned id is used only for logging, but a null result stops the request before any
		// vCenter access.
		String userId = af.validateToken(strSessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		// The request id tags the start and finish log lines and also becomes the current thread's
		// name. That name is not restored when the method returns.
		String requestId = generateRequestId();
		String params = generateParameterDescription(new String[] { "VCenter Name", "Cluster ID" }, strVCenterName,
				strClusterID);

		String logMessage = requestId + ": User \"" + userId + "\" requested to query for Cluster VMs";
		String initialLogMessage = "Starting " + logMessage;
		LoggingHelper.log(Severity.INFORMATION,initialLogMessage,params,null);
		Thread.currentThread().setName(requestId);
		List<VMViewImpl> data = new ArrayList<VMViewImpl>();
		String errorMessage = "Failed to obtain vm views for cluster " + strClusterID + " on VCenter " + strVCenterName;
		// A set is used because the same VM may come back from several hosts. Entries that
		// VMViewImpl's equals and hashCode consider equal collapse into one.
		Set<VMViewImpl> vmSet = new HashSet<VMViewImpl>();
		try {
			// Throws VInvalidNameException or VNoLongerExistsException when the cluster cannot be
			// found. Each failure, including unchecked exceptions and Errors, is rethrown as a
			// CfgException that carries only the message.
			VCluster cluster = vf.getVCluster(strVCenterName, strClusterID);
			for (VHost host:cluster.getHosts()) {
				String hostid = host.getIdentifier();
				// Gets each host's VMs through getHostVMs with the same session key, so every host
				// is queried within this request.
				vmSet.addAll(getHostVMs(strSessionKey,strVCenterName,hostid));
			}
		} catch (VInvalidNameException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		}catch (RuntimeException e){
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(errorMessage, e);
			throw new CfgException(e.getMessage());
		}

		String finishMessage = "Completing " + logMessage;
		String outObjects = generateParameterDescription(new String[] { "Result" }, data);
		LoggingHelper.log(Severity.INFORMATION, finishMessage,outObjects,null);
		// Copies the set into a list. The order follows HashSet iteration order and is not tied to
		// host order.
		return new ArrayList<VMViewImpl>(vmSet);
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.hp.asi.core.api.config.CfgFactory#getSessionUsername(java.lang.String)
	 */
	@Override
	public String getSessionUsername(String strSessionKey) throws NotAuthenticatedException, RemoteException {
		// Returns exactly the name that validateToken gives for the key.
		String userName = af.validateToken(strSessionKey);
		if(userName == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		return userName;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.config.CfgFactory#deleteVM(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean deleteVM(String strSessionKey, String strVCenterName, String vmKey) throws NotAuthenticatedException,
			RemoteException, CfgException {
		String errorMessage = "Failure occurred while deleting the guest object " + vmKey + 
										" on the vCenter server "+strVCenterName ;
		// The session is checked before any call to vCenter, so an invalid key never reaches
		// deleteVM.
		if(af.validateToken(strSessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		try {
			// A false result from vf is passed back as false without logging. Only the connection
			// failure and CannotDeleteVMException become CfgException.
			if(!vf.deleteVM(strSessionKey, strVCenterName, vmKey))
			{
				return false;
			}
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (CannotDeleteVMException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		}
		
		return true;
	}

	
	/**
	 *	Return a List of the applicable replication types based on the physical disks on the corresponding VM/
	 * 	Return the  all possible supported Array Replication methods by a physical disk
	 *   
	 * @param strSessionKey the key to the current session
	 * @param strVCenterName the vCenter Name from which the VM is chosen
	 * @param vmKey the vmKey
	 * @return List <ArrayReplicationType>
	 * @throws NotAuthenticatedException the session check has failed
	 * @throws RemoteException Error communicating with the remote connection interface
	 * @throws CfgException  the operation failed
	 */
	@Override
	public List<ArrayReplicationType> getApplicableReplicationTypes(String strSessionKey, String strVCenterName, String vmKey) throws NotAuthenticatedException, RemoteException, CfgException {
		String errorMessage = "Failure occurred while fetching all the applicable replication types for the given Virtual machine: " + vmKey;
		// Built before authentication so that every failed step below reports the same localized
		// message, which names the VM and the vCenter.
		String exceptionMessage = InternationalHelper.getInternationalString("CfgFactoryImpl_getApplicableReplicationTypes_Error", vmKey, strVCenterName);
		if(af.validateToken(strSessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		
		// Step1: get the list of all vdisks
		List<? extends VVirtualDisk> vds = null;
		// Step2: call vdisk.getPhysicalDisk
		List<? extends VPhysicalDisk> vpds = null;
		// Step3: call pd.getPresentations 
		List<? extends VPresentation> vps  = null;
		// Step4: call array port for each presentation
		Array arr = null;
		Long lunNumber = null;
		WWN arrayWwn = null;
		WWN hostWwn= null;
		ArrayDiskPresentationPath path = null;
		
		List<ArrayDisk> arrDisks = null;
		// Maps each array to the disks to query on it. Because of the break in the loop, it ends
		// up with either no entries or exactly one array holding one disk.
		Map<Array, List<ArrayDisk>> arrayMap = new HashMap<Array, List<ArrayDisk>>();
		try {
			VGuest guest = vf.getVGuest(strVCenterName, vmKey);
			// A CfgException thrown inside this try is not matched by the catch clauses below, so
			// it reaches the caller unchanged.
			if(guest == null){
				throw new CfgException(exceptionMessage);
			}
		
			// Step1: get the list of all vdisks
			vds = guest.getVirtualDisks();
			if(vds == null || vds.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step2: call vdisk.getPhysicalDisk
			vpds = getPhysicalDisks(vds);
			if(vpds == null || vpds.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step3: call pd.getPresentations 
			vps = getPresentations(vpds);
			if(vps == null || vps.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step4: call array port for each presentation
			for(VPresentation aVp : vps){
				arrayWwn = aVp.getArrayPortWWN();
				// Resolves the owning array from the presentation's array port WWN.
				arr = getArrayByPort(arrayWwn);
				lunNumber = aVp.getLUNNumber();
				hostWwn = aVp.getHostPortWWN();
				// Any presentation whose array or port WWNs cannot be resolved aborts the whole
				// query, even if a later presentation would have had a path.
				if(arr == null || arrayWwn == null || hostWwn == null){
					throw new CfgException(exceptionMessage);
				}
				
				// The LUN number may be null here. It is passed on as is to the array's path
				// lookup.
				path = arr.getPath(arrayWwn, hostWwn, lunNumber);
				
				// Example: with three presentations where the first has no path and the second has
				// one, only the second's array and disk go into the map, and the third is never
				// examined.
				if(path != null){
					
					arrDisks = new ArrayList<ArrayDisk>();
					arrDisks.add(path.getArrayDisk());
					arrayMap.put(arr, arrDisks);
					// Only the first presentation with a path is used
					break;
				}
			}
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
			}
		
		
		// Keeps the order in which types are first seen and holds each type at most once.
		List<ArrayReplicationType> possibleReplicationTypes = new ArrayList<ArrayReplicationType>();
		Map<ArrayReplicationType, Integer> map = new HashMap<ArrayReplicationType, Integer>();
		
		Iterator arrayIter = arrayMap.entrySet().iterator();
		Map.Entry mapEntry = null;
		
		// For each array, find the array replication types and add it to the possibleReplicationTypes
		while(arrayIter.hasNext()){
			mapEntry = (Map.Entry) arrayIter.next();
			arr = (Array) mapEntry.getKey();
			arrDisks = new ArrayList<ArrayDisk>();
			// Get the array Disks in this array
			arrDisks.addAll((Collection<? extends ArrayDisk>) mapEntry.getValue());
			try {
				
				// Only the keys of the returned map are used here. The counts are ignored.
				map = arr.getAvailableReplicationTypes(arrDisks);				
			} catch (UnsupportedOperationException e) {
				String errMessage = "The disk(s) on the virtual machine " + vmKey + " on the vCenter server " +
							strVCenterName + " are from an array that" +" does not support provisioning operations.";
				LoggingHelper.logException(errMessage, e);
				String maessagestring = InternationalHelper.getInternationalString("CfgFactoryImpl_UnsupportedOpException", vmKey, strVCenterName);
				throw new CfgException(maessagestring);
				}  catch (ArrayCommunicationException e) {
				LoggingHelper.logException(errorMessage, e);
				// A communication failure at this stage reports the generic localized message
				// instead of the underlying exception text.
				throw new CfgException(exceptionMessage);
				}
			
			Iterator mapIter = map.entrySet().iterator();
			Map.Entry anEntry = null;
			while(mapIter.hasNext()){
				anEntry = (Map.Entry) mapIter.next();
				ArrayReplicationType art = (ArrayReplicationType) anEntry.getKey();
				// Add to the list only if it is not there already
				if(!possibleReplicationTypes.contains(art))
					possibleReplicationTypes.add(art);				
			}
		}		
		// Logs the final list at information level before returning it.
		LoggingHelper.log(Severity.INFORMATION, "Array Replication Types returning from CfgFactory: ", possibleReplicationTypes.toString() ,null);
		return possibleReplicationTypes;
	}

	
	/**
	 *  Return maximum number of replications for this Array Replication Type
	 *   
	 * @param strSessionKey the key to the current session
	 * @param strVCenterName the vCenter Name from which the VM is chosen
	 * @param vmKey the vmKey
	 * @param replicationType the Array Replication Type
	 * @return maximum number of replications
	 * @throws NotAuthenticatedException the session check has failed
	 * @throws RemoteException Error communicating with the remote connection interface
	 * @throws CfgException  the operation failed
	 */
	@Override
	public Integer getAllowableNumberOfReplications(String strSessionKey,String strVCenterName, String vmKey, ArrayReplicationType replicationType) throws NotAuthenticatedException, RemoteException, CfgException {
		String errorMessage = "Failure occurred while fetching the allowed number of  replication for the given Virtual machine: " + vmKey;
		// Serves as the single localized failure message for every lookup step, just as in
		// getApplicableReplicationTypes.
		String exceptionMessage = InternationalHelper.getInternationalString("CfgFactoryImpl_getAllowableNumberOfReplications_Error", vmKey, strVCenterName);
		if(af.validateToken(strSessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		
		// Step1: get the list of all vdisks
		List<? extends VVirtualDisk> vds = null;
		// Step2: call vdisk.getPhysicalDisk
		List<? extends VPhysicalDisk> vpds = null;
		// Step3: call pd.getPresentations 
		List<? extends VPresentation> vps  = null;
		// Step4: call array port for each presentation
		Array arr = null;
		Long lunNumber = null;
		WWN arrayWwn = null;
		WWN hostWwn= null;
		ArrayDiskPresentationPath path = null;
		
		List<ArrayDisk> arrDisks = null;
		// As in getApplicableReplicationTypes, this ends up holding no entries or exactly one
		// array with the disk from the first presentation that has a path.
		Map<Array, List<ArrayDisk>> arrayMap = new HashMap<Array, List<ArrayDisk>>();
		try {
			VGuest guest = vf.getVGuest(strVCenterName, vmKey);
			if(guest == null){
				throw new CfgException(exceptionMessage);
			}
		
			// Step1: get the list of all vdisks
			vds = guest.getVirtualDisks();
			if(vds == null || vds.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step2: call vdisk.getPhysicalDisk
			vpds = getPhysicalDisks(vds);
			if(vpds == null || vpds.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step3: call pd.getPresentations 
			vps = getPresentations(vpds);
			if(vps == null || vps.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step4: call array port for each presentation
			for(VPresentation aVp : vps){
				arrayWwn = aVp.getArrayPortWWN();
				arr = getArrayByPort(arrayWwn);
				lunNumber = aVp.getLUNNumber();
				hostWwn = aVp.getHostPortWWN();
				if(arr == null || arrayWwn == null || hostWwn == null){
					throw new CfgException(exceptionMessage);
				}
				
				path = arr.getPath(arrayWwn, hostWwn, lunNumber);
				
				if(path != null){
					// This array and this volume can be earmarked for further processing
					
					arrDisks = new ArrayList<ArrayDisk>();
					arrDisks.add(path.getArrayDisk());
					arrayMap.put(arr, arrDisks);
					// Only the first presentation with a path is used
					break;
				}
			}
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
			}
		
		
		// Reassigned for each array with that array's replication-type counts.
		Map<ArrayReplicationType, Integer> map = new HashMap<ArrayReplicationType, Integer>();
		
		Iterator arrayIter = arrayMap.entrySet().iterator();
		Map.Entry mapEntry = null;
		// Collects, for each array, the count for the requested type. This may be null when the
		// array does not offer that type.
		List<Integer> possibleNumOfReplications = new ArrayList<Integer>();
		// For each array, find the allowed number of replications for the requested type
		while(arrayIter.hasNext()){
			mapEntry = (Map.Entry) arrayIter.next();
			arr = (Array) mapEntry.getKey();
			arrDisks = new ArrayList<ArrayDisk>();
			// Get the array Disks in this array
			arrDisks.addAll((Collection<? extends ArrayDisk>) mapEntry.getValue());
			try {
				
				map = arr.getAvailableReplicationTypes(arrDisks);				
			} catch (UnsupportedOperationException e) {
				String errMessage = "The disk(s) on the virtual machine " + vmKey + " on the vCenter server " +
							strVCenterName + " are from an array that" +" does not support provisioning operations.";
				LoggingHelper.logException(errMessage, e);
				String maessagestring = InternationalHelper.getInternationalString("CfgFactoryImpl_UnsupportedOpException", vmKey, strVCenterName);
				throw new CfgException(maessagestring);
				}  catch (ArrayCommunicationException e) {
				LoggingHelper.logException(errorMessage, e);
				throw new CfgException(exceptionMessage);
				}
						
			// add the integer value to a list
			possibleNumOfReplications.add(map.get(replicationType));
		}		
		
		// If no presentation had a path, the list is empty and findMinInteger throws. With one
		// array the result is simply that array's count.
		Integer allowableReplications = findMinInteger(possibleNumOfReplications);
		return allowableReplications;
	}

	/**
	 * Returns the smallest value in the list. Example: for [4, 2, 3], minInt starts at 4, stays 4
	 * at index 0, drops to 2 at index 1 and stays 2 at index 2, so the result is 2.
	 */
	private Integer findMinInteger(List<Integer> possibleNumOfReplications) {
		int indexInt = 0;
		// An empty list makes get(0) throw IndexOutOfBoundsException. The loop then starts again
		// at index 0, so the first element is harmlessly compared with itself.
		Integer minInt = possibleNumOfReplications.get(indexInt);
		for(; indexInt < possibleNumOfReplications.size(); indexInt++){
			Integer nextInt = possibleNumOfReplications.get(indexInt);
			// A null element throws NullPointerException when it is unboxed for this comparison.
			if(nextInt < minInt)  minInt = nextInt;
		}
		
		return minInt;
	}
	
	
	
	
	/**
	 *	Get Datastore VM to Volume Information for the identifier provided
	 * 
	 * @param sessionKey		- The current session key
	 * @param vCenterName		- The vCenter name
	 * @param datastoreIdentifier	- The identifier of the datastore to obtain the info for
	 * @return					- DSVM to Volume Information object 
	 * @throws CfgException		- Configuration error
	 * @throws NotAuthenticatedException - The session key specified does not exist
	 * @throws RemoteException		- The RMI layer encountered a problem
	 */
	@Override
	public List<? extends VMToVolumeView> getDSVMToVolumeInfo(String sessionKey, String vCenterName, String datastoreIdentifier) 
					throws CfgException, NotAuthenticatedException, RemoteException {
		// The user id is needed only for the log lines, but a null result stops the request before
		// the datastore is looked up.
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		String requestId = generateRequestId();
		String params = generateParameterDescription(new String[] { "VCenter Name", "Cluster ID" }, vCenterName,
				datastoreIdentifier);

		String logMessage = requestId + ": User \"" + userId + "\" requested to query for VMs To Volumes Info for Datastore: " 
							+ datastoreIdentifier;
		String initialLogMessage = "Starting " + logMessage;
		LoggingHelper.log(Severity.INFORMATION,initialLogMessage,params,null);
		// As in getClusterVMs, the current thread keeps the request id as its name after this
		// method returns.
		Thread.currentThread().setName(requestId);
		List<VMToVolumeViewImpl> data = new ArrayList<VMToVolumeViewImpl>();
		String errorMessage = "Failed to obtain information for Datastore " + datastoreIdentifier + " on VCenter " + vCenterName;
		try {
			// Unchecked exceptions and Errors from the lookup or the query threads are also turned
			// into CfgException with only their message.
			VDatastore ds = vf.getVDatastore(vCenterName, datastoreIdentifier);
			data = getDSVMToVolumeViews(sessionKey, vCenterName, ds);
		} catch (VInvalidNameException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (RuntimeException e){
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(errorMessage, e);
			throw new CfgException(e.getMessage());
		}

		String finishMessage = "Completing " + logMessage;
		String outObjects = generateParameterDescription(new String[] { "Result" }, data);
		LoggingHelper.log(Severity.INFORMATION, finishMessage,outObjects,null);
		return data;
	}
	
	/**
	 *	Get Datastore VM to Volume Views
	 *
	 * @param strSessionKey	- The current session key
	 * @param strVCenterName	- The vCenter name
	 * @param ds			- The datastore whose guest systems are queried
	 * @return				- list of DatastoreVMToVolume views
	 * @throws VNoLongerExistsException - Exception while retrieving information due to resource not exist
	 * @throws VConnectionFailureException - Exception while retrieving information due to connection failure
	 */
	private List<VMToVolumeViewImpl> getDSVMToVolumeViews(String strSessionKey, String strVCenterName, VDatastore ds) 
		throws VNoLongerExistsException, VConnectionFailureException, CfgException, ArrayCommunicationException {
		// One query per guest is kept in guest order, so the merged result and the choice of which
		// exception is reported both follow that order.
		List<VMToVolumeQuery> vQueries = new ArrayList<VMToVolumeQuery>();
		FixedThreadPool pool = new FixedThreadPool();
		// Each guest found on the datastore gets its own query thread, with no limit on how many
		// run at once.
		List<? extends VGuest> guests = ds.getVMs();
		try {
			for(VGuest vm:guests){
				VMToVolumeQuery vQuery = new VMToVolumeQuery(strSessionKey,strVCenterName,vm);
				// VMToVolumeQuery is a Thread. It is started before the next one is created, so
				// the per-guest queries run at the same time.
				vQuery.start();
				vQueries.add(vQuery);
			}
			for(VMToVolumeQuery vmQuery:vQueries){
				// Joining in a loop on isAlive, with interrupts swallowed, makes sure every thread
				// has ended before any result is read.
				while(vmQuery.isAlive()){
					try {
						vmQuery.join();
					} catch (InterruptedException e) {
						// Keep waiting until the query thread has finished
					}
				}
			}
			// Shuts the pool down and waits until its executor has terminated.
			pool.waitForCompletion();
			// Get the mappings and store into a List of VMToVolumeViewImpls
			List<VMToVolumeViewImpl>	dsVMToVolViews = new ArrayList<VMToVolumeViewImpl>();
			for(VMToVolumeQuery query:vQueries){
				// First check to see if there were any problems populating the query.
				if(query.getException() != null){
					throw new CfgException(query.getException());
				}
				dsVMToVolViews.addAll(query.getVMToVolViews());
			}
			return dsVMToVolViews;
		} catch (Exception e) {
			throw new CfgException(e);
		} finally{
			// Runs on both success and failure, so the pool's tasks are always cancelled and its
			// executor always shut down.
			pool.cancel();
			pool.shutdown();
		}
	}

	/**
	 * Doing nothing is the test: if the call returns, the remote endpoint was reachable, and only
	 * RMI-layer RemoteExceptions can reach the caller.
	 */
	@Override
	public void testRMIConnection() throws RemoteException {
		// Do absolutely nothing, just determine if we can connect			
	}

	@Override
	public String getUIMHelpRoot() throws RemoteException {
		// Passes straight through to vf, with no session check.
		return vf.getUIMHelpRoot();
	}
}
