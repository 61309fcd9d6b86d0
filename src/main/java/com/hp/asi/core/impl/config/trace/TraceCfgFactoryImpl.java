/*
 * Wraps another CfgFactory and answers each of its CfgFactory methods by handing the same
 * arguments, in the same order, to that wrapped instance and returning its result unchanged. Any
 * exception the wrapped factory throws reaches the caller untouched, because none of the
 * forwarding methods catch anything. The wrapped factory is set once in the constructor and is the
 * only per-instance state. A private nested Request type holds the tracing machinery. It records a
 * caller, method name, parameter names and values, a start time and a number from one static
 * counter, and formats start, completion and exception messages for LoggingHelper.
 */
package com.hp.asi.core.impl.config.trace;

import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.StorageAdministratorType;
import com.hp.asi.core.api.config.CfgArray;
import com.hp.asi.core.api.config.CfgArrayException;
import com.hp.asi.core.api.config.CfgChangePasswordFailedException;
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
import com.hp.asi.core.api.config.CfgLicenseInfo;
import com.hp.asi.core.api.config.CfgQuery;
import com.hp.asi.core.api.config.CfgQueryParameter;
import com.hp.asi.core.api.config.CfgQueryResult;
import com.hp.asi.core.api.config.CfgRemoveUserFailedException;
import com.hp.asi.core.api.config.CfgStoragePool;
import com.hp.asi.core.api.config.CfgUserExitStep;
import com.hp.asi.core.api.config.CfgUserExitType;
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
import com.hp.asi.core.api.populate.PopulateInfo;
import com.hp.asi.core.api.vm.VInvalidParameterException;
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
import com.hp.asi.core.api.vmmgmtdata.ClusterView;
import com.hp.asi.core.api.vmmgmtdata.DSView;
import com.hp.asi.core.api.vmmgmtdata.HBAView;
import com.hp.asi.core.api.vmmgmtdata.HostView;
import com.hp.asi.core.api.vmmgmtdata.PathView;
import com.hp.asi.core.api.vmmgmtdata.ReplicationView;
import com.hp.asi.core.api.vmmgmtdata.StorageArrayView;
import com.hp.asi.core.api.vmmgmtdata.StorageDiskView;
import com.hp.asi.core.api.vmmgmtdata.StoragePoolView;
import com.hp.asi.core.api.vmmgmtdata.VMToVolumeView;
import com.hp.asi.core.api.vmmgmtdata.VMView;
import com.hp.asi.core.api.vmmgmtdata.VirtualDiskView;
import com.hp.asi.core.util.LoggingHelper;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Adds no behaviour of its own to the forwarded calls: every override below is a single delegation
 * to cfgFactory, with the wrapped factory's return value or exception passed straight back.
 */
public class TraceCfgFactoryImpl
    implements CfgFactory
{
    /**
     * Shared by all instances of this class and by every Request, starting at 1. It is read and
     * advanced only through generateRequestId, so concurrent callers get distinct numbers until
     * the int wraps around.
     */
    private static int nextRequestId = 1;

    /**
     * Being static synchronized, this locks the class object, so the read and the post-increment
     * form one atomic step. The caller gets the value before the increment: the first call returns
     * 1 and leaves 2. After Integer.MAX_VALUE has been handed out, the counter wraps to
     * Integer.MIN_VALUE and numbering continues with negative values.
     */
    private static synchronized int generateRequestId()
    {
        return nextRequestId++;
    }

    /**
     * This is asked at every log call rather than stored in the Request. A TRACE request that logs
     * some time after it was built therefore follows LoggingHelper's setting at the moment of
     * logging, not at construction.
     */
    private static boolean isTraceEnabled()
    {
        return LoggingHelper.isTraceEnabled();
    }

    /**
     * Each Request describes one traced call. Building it stamps the start time and takes the next
     * request number, and its log methods report that same number and measure from that stamp. It
     * therefore has to be created just before the call it times, with logStart before the call and
     * exactly one of logCompleted or logThrowable after it, for the elapsed figure to cover the
     * call.
     */
    private static class Request
    {
        private String    username;
        private String    methodName;
        private String[]  parameterNames;
        /**
         * These values are matched to parameterNames by index. The array must hold at least as
         * many entries as parameterNames, or building the label throws
         * ArrayIndexOutOfBoundsException. Extra values are ignored, and null elements print as
         * null.
         */
        private Object[]  values;
        private int       requestId;
        /**
         * Lazy cache for getLabel: it stays null until the first log call builds it, and every
         * later message of the same request then reuses the identical text.
         */
        private String    title;
        /**
         * Lazy cache for getDescription, filled on first use in the same way as title and never
         * rebuilt afterwards.
         */
        private String    description;
        /**
         * Set only in the constructor; it is the base from which logCompleted and logThrowable
         * compute elapsed milliseconds.
         */
        private Date      startTime;
        /**
         * Serves both as the level handed to LoggingHelper.log and as the switch for the trace
         * gate: only Severity.TRACE is held back when tracing is off, and every other severity is
         * always written.
         */
        private Severity  severity;

        /**
         * The arrays are kept as the references given, not copied. Changes a caller makes to their
         * contents before the first log call therefore show up in the cached text, and changes
         * made after that do not.
         */
        public Request(String username, String methodName, String[] parameterNames, Object[] values, Severity severity)
        {
            this.username = username;
            this.methodName = methodName;
            this.parameterNames = parameterNames;
            this.values = values;
            this.severity = severity;
            // The wall-clock start is captured at construction. Any work done between building the
            // Request and making the timed call is counted in the elapsed time.
            this.startTime = new Date();
            this.requestId = generateRequestId();
        }

        /**
         * Builds the text once and caches it in title. For example, request 7 by user admin
         * calling getJob with names {sessionId, jobId} and values {s1, j2} gives "Request 7: User
         * admin called CfgFactory method getJob with parameters sessionId=s1, jobId=j2". With an
         * empty names array, the text ends right after "with parameters ".
         */
        private String getLabel()
        {
            // A null title is the only signal that the label has not been built yet. Nothing
            // resets it, so the request number and values are frozen at the first call.
            if (this.title == null)
            {
                StringBuilder sb = new StringBuilder();

                sb.append("Request ");
                sb.append(this.requestId);
                sb.append(": ");

                sb.append("User ");
                // A null username is appended as the text null, since StringBuilder.append(String)
                // writes null for a null reference.
                sb.append(this.username);
                sb.append(" called CfgFactory method ");
                sb.append(this.methodName);
                sb.append(" with parameters ");
                // The loop is bounded by parameterNames.length, not values.length, which is why
                // values must be at least as long as the names array.
                for (int i = 0; i < this.parameterNames.length; i++)
                {
                    // The separator goes before every pair except the first, so three pairs come
                    // out as a=1, b=2, c=3 with no leading or trailing comma.
                    if (i != 0)
                    {
                        sb.append(", ");
                    }
                    sb.append(this.parameterNames[i]);
                    sb.append("=");
                    // append(Object) goes through String.valueOf. A null value prints as null, and
                    // an array value prints in Object.toString form rather than as its elements.
                    sb.append(this.values[i]);
                }

                this.title = sb.toString();
            }

            return this.title;
        }

        /**
         * Starts from the cached label, appends " with parameters " and each name=value pair with
         * the same separator rule as getLabel, and caches the result in description. Every later
         * message for this request reuses that text.
         */
        private String getDescription()
        {
            if (this.description == null)
            {
                // Calling getLabel here also fills the title cache, so whichever of the two
                // getters runs first, both end up built from the same request number and values.
                StringBuilder sb = new StringBuilder(this.getLabel());

                sb.append(" with parameters ");
                for (int i = 0; i < this.parameterNames.length; i++)
                {
                    if (i != 0)
                    {
                        sb.append(", ");
                    }
                    sb.append(this.parameterNames[i]);
                    sb.append("=");
                    sb.append(this.values[i]);
                }

                this.description = sb.toString();
            }

            return this.description;
        }

        /**
         * Writes a message with the label and description both prefixed with "Starting ". It is
         * meant to run before the timed call so the start message comes before the completion or
         * exception message for the same request number.
         */
        public void logStart()
        {
            // Because || short-circuits, isTraceEnabled is consulted only for TRACE requests. A
            // WARNING-level request, for instance, logs regardless of the trace setting, while a
            // TRACE request logs only when tracing is on.
            if ((this.severity != Severity.TRACE) || isTraceEnabled())
            {
                String label = "Starting " + this.getLabel();
                String description = "Starting " + this.getDescription();
                
                // The same severity decides both whether this message is written and at which
                // level, so a TRACE request that passes the gate is logged at TRACE.
                LoggingHelper.log(this.severity, label, description, null);
            }
        }

        /**
         * Reports the returned value and the elapsed milliseconds. The value goes through string
         * concatenation, so a null result prints as null and other objects print through their
         * toString.
         */
        public void logCompleted(Object value)
        {
            if ((this.severity != Severity.TRACE) || isTraceEnabled())
            {
                Date currentTime = new Date();
                // This is a wall-clock difference taken from Date.getTime. With a start of 5000
                // and a current time of 6250, the interval is 1250 milliseconds. A system clock
                // change between start and finish can make the figure negative or too large.
                long interval = currentTime.getTime() - this.startTime.getTime();

                String label = "Completed " + this.getLabel();
                // The description is built from the cached getDescription text, so the parameter
                // values shown are those seen at the first log call, not any later contents of the
                // arrays.
                String description = "Completed " + this.getDescription() + " which returned value " + value + ".  "
                        + "Elapsed time = " + interval + " milliseconds";
                
                LoggingHelper.log(this.severity, label, description, null);
            }
        }

        /**
         * Used in place of logCompleted when the timed call ends by throwing. The throwable must
         * be non-null, because getClass is called on it to name the exception type.
         */
        public void logThrowable(Throwable throwable)
        {
            if ((this.severity != Severity.TRACE) || isTraceEnabled())
            {
                Date currentTime = new Date();
                // Computed the same way as in logCompleted, so success and failure messages for
                // comparable calls report comparable durations.
                long interval = currentTime.getTime() - this.startTime.getTime();

                String label = "Completed with exception " + this.getLabel();
                // Class.toString puts "class " before the type name, so a RemoteException appears
                // as "class java.rmi.RemoteException". A throwable with no message prints its
                // message as null.
                String description = "Completed with exception " + this.getDescription() + " threw exception of type "
                        + throwable.getClass() + " with message " + throwable.getMessage() + ".  "
                        + "Elapsed time = " + interval + " milliseconds";
                
                LoggingHelper.log(this.severity, label, description, null);
            }
        }
    }

    /**
     * The wrapped factory that receives every forwarded call. It is assigned only in the
     * constructor and never replaced afterwards.
     */
    private CfgFactory cfgFactory;

    /**
     * There is no null check here. A null delegate is accepted, and the first forwarded call then
     * fails with a NullPointerException when it dereferences cfgFactory.
     */
    public TraceCfgFactoryImpl(CfgFactory cfgFactory)
    {
        this.cfgFactory = cfgFactory;
    }

    /**
     * All five arguments are forwarded in the same order, and the parameters map goes by
     * reference. NotUniqueException and CfgException from the wrapped factory reach the caller
     * unchanged because nothing here catches them.
     */
    @Override
    public CfgConfiguration addConfiguration(String sessionId, String name, String description,
            CfgConfigurationType configurationType, Map<CfgConfigurationTypeParameter, List<Object>> parameters)
            throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException
    {
        return this.cfgFactory.addConfiguration(sessionId, name, description, configurationType, parameters);
    }

    /**
     * Same argument order as addConfiguration, with name before description. modifyEntity further
     * down takes description before name, so the two differ when argument lists are edited.
     */
    @Override
    public CfgEntity addEntity(String sessionId, String name, String description, CfgQuery query,
            Map<CfgQueryParameter, List<Object>> parameters) throws NotAuthenticatedException, RemoteException,
            CfgException, NotUniqueException
    {
        return this.cfgFactory.addEntity(sessionId, name, description, query, parameters);
    }

    /**
     * The jobTypeSteps list is handed over as the same object the caller passed, and the CfgJob
     * returned is whatever the wrapped factory produced.
     */
    @Override
    public CfgJob addJob(String sessionId, String name, String description, CfgJobType jobType,
            CfgConfiguration configuration, List<CfgJobTypeStep> jobTypeSteps) throws NotAuthenticatedException,
            RemoteException, NotUniqueException, CfgException
    {
        return this.cfgFactory.addJob(sessionId, name, description, jobType, configuration, jobTypeSteps);
    }

    /**
     * A void forward, so success is signalled only by returning normally. The data map is passed
     * along without being inspected or copied.
     */
    @Override
    public void addJobData(String sessionId, String jobId, Map<String, String> data)
            throws NotAuthenticatedException, RemoteException
    {
        this.cfgFactory.addJobData(sessionId, jobId, data);
    }

    /**
     * The password string goes straight to the wrapped factory, and nothing in this method builds
     * a Request or logs the arguments.
     */
    @Override
    public void addOrModifyUserPassword(String sessionId, String username, String password)
        throws RemoteException, NotAuthenticatedException, CfgChangePasswordFailedException
    {
        this.cfgFactory.addOrModifyUserPassword(sessionId, username, password);
    }

    @Override
    public void cancelPopulate(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        this.cfgFactory.cancelPopulate(sessionId);
    }

    /**
     * The boolean result is returned exactly as computed by the wrapped factory.
     * VInvalidParameterException is declared here so it can pass through alongside the other
     * checked exceptions.
     */
    @Override
    public boolean checkVAuthorizationPrivileges(String sessionId, String authManagerDescription,
            Map<String, String> vcLoginInfo) throws NotAuthenticatedException, CfgException, RemoteException,
            VInvalidParameterException
    {
        return this.cfgFactory.checkVAuthorizationPrivileges(sessionId, authManagerDescription, vcLoginInfo);
    }

    @Override
    public void clearCache(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        this.cfgFactory.clearCache(sessionId);
    }

    /**
     * The two result lists and skipDate are forwarded unchanged, with no filtering here. Any
     * skipping of results happens only in the wrapped factory.
     */
    @Override
    public List<CfgEntity> completeQueryResult(String sessionId, List<CfgQueryResult> queryResults,
            List<CfgQueryResult> skipQueryResults, Date skipDate) throws NotAuthenticatedException, RemoteException,
            CfgException
    {
        return this.cfgFactory.completeQueryResult(sessionId, queryResults, skipQueryResults, skipDate);
    }

    @Override
    public boolean deleteVM(String sessionId, String vCenterUUID, String vmMor)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.deleteVM(sessionId, vCenterUUID, vmMor);
    }

    /**
     * queryName and entityTypeName keep their positions ahead of the query object. Swapping them
     * would still compile, because both are String, but would send the wrong values.
     */
    @Override
    public List<CfgQueryResult> executeQuery(String sessionId, String queryName, String entityTypeName, CfgQuery query,
            Map<CfgQueryParameter, List<Object>> queryParameters) throws NotAuthenticatedException, RemoteException,
            CfgException
    {
        return this.cfgFactory.executeQuery(sessionId, queryName, entityTypeName, query, queryParameters);
    }

    /**
     * This method and login are the shown methods that take no session id, so they can be called
     * before any session exists. Only RemoteException is declared.
     */
    @Override
    public String getAdminUsername() throws RemoteException
    {
        return this.cfgFactory.getAdminUsername();
    }

    /**
     * The list of attribute maps is the wrapped factory's own object, returned without copying.
     */
    @Override
    public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getAllArrayDiskPaths(String sessionId,
            String vCenter, String arrayDiskId)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllArrayDiskPaths(sessionId, vCenter, arrayDiskId);
    }

    /**
     * The arrayType enum and the three filter strings are forwarded as-is. This method declares
     * CfgArrayException rather than the broader CfgException that most neighbours declare.
     */
    @Override
    public List<CfgArray> getAllArrays(String sessionId, ArrayType arrayType, String cluster, String vCenter,
            String host)
        throws NotAuthenticatedException, RemoteException, CfgArrayException
    {
        return this.cfgFactory.getAllArrays(sessionId, arrayType, cluster, vCenter, host);
    }

    /**
     * The vCenter identifier and data-center reference are passed in the delegate's parameter
     * order; both are plain Strings, so the compiler cannot catch a swap.
     */
    @Override
    public List<CfgVCluster> getAllClusters(String sessionId, String vcenterUUID, String dataCenterMor)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllClusters(sessionId, vcenterUUID, dataCenterMor);
    }

    /**
     * A single-argument list lookup: the session id is the only input, and the returned list is
     * the delegate's object.
     */
    @Override
    public List<CfgConfiguration> getAllConfigurations(String sessionId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getAllConfigurations(sessionId);
    }

    @Override
    public List<CfgConfigurationType> getAllConfigurationTypes(String sessionId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getAllConfigurationTypes(sessionId);
    }

    @Override
    public List<CfgVDataCenter> getAllDataCenters(String sessionId, String vcenterUUID)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllDataCenters(sessionId, vcenterUUID);
    }

    @Override
    public List<CfgVDataStore> getAllDataStores(String sessionId, String vcenterUUID, String dataCenterMor)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllDataStores(sessionId, vcenterUUID, dataCenterMor);
    }

    @Override
    public List<CfgEntity> getAllEntities(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getAllEntities(sessionId);
    }

    @Override
    public List<CfgEntityType> getAllEntityTypes(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getAllEntityTypes(sessionId);
    }

    @Override
    public List<CfgVGuest> getAllGuests(String sessionId, String vcenterUUID, String hostMor)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllGuests(sessionId, vcenterUUID, hostMor);
    }

    @Override
    public List<CfgVHost> getAllHosts(String sessionId, String vcenterUUID, String clusterMor)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllHosts(sessionId, vcenterUUID, clusterMor);
    }

    @Override
    public List<CfgJob> getAllJobs(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getAllJobs(sessionId);
    }

    @Override
    public List<CfgJobType> getAllJobTypes(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getAllJobTypes(sessionId);
    }

    @Override
    public List<CfgVPhysicalDisk> getAllPhysicalDisks(String sessionId, String vcenterUUID, String hostMor)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllPhysicalDisks(sessionId, vcenterUUID, hostMor);
    }

    /**
     * Four String arguments in a row, with arrayMor last. Reordering them compiles silently, so
     * changes must keep vcenterUUID, hostMor, arrayMor in this exact sequence.
     */
    @Override
    public List<CfgVPresentation> getAllPresentations(String sessionId, String vcenterUUID, String hostMor, String arrayMor)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllPresentations(sessionId, vcenterUUID, hostMor, arrayMor);
    }

    @Override
    public List<CfgVRawDisk> getAllRawDisks(String sessionId, String vcenterUUID, String hostMor)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllRawDisks(sessionId, vcenterUUID, hostMor);
    }

    @Override
    public List<CfgVCenter> getAllVCenters(String sessionId) throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllVCenters(sessionId);
    }

    @Override
    public List<CfgVVirtualDisk> getAllVirtualDisks(String sessionId, String vcenterUUID, String hostMor)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllVirtualDisks(sessionId, vcenterUUID, hostMor);
    }

    /**
     * The requested attribute list is passed through, and the map keyed by ArrayAttribute comes
     * back as produced by the delegate.
     */
    @Override
    public Map<ArrayAttribute, List<String>> getArrayAttributes(String sessionId, String vcenter, String arrayMor,
            List<ArrayAttribute> arrayAttributes) throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getArrayAttributes(sessionId, vcenter, arrayMor, arrayAttributes);
    }

    @Override
    public Map<ArrayControllerAttribute, List<String>> getArrayControllerAttributes(String sessionId,
            String vcenter, List<ArrayControllerAttribute> attributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getArrayControllerAttributes(sessionId, vcenter, attributes);
    }

    /**
     * arrayDiskMorRef is a primitive long here, while getArrayDiskPathAttributes below takes an
     * int reference. Each forwards its primitive without conversion.
     */
    @Override
    public Map<ArrayDiskAttribute, List<String>> getArrayDiskAttributes(String sessionId, String vcenter,
            long arrayDiskMorRef, String arrayMor, List<ArrayDiskAttribute> arrayDiskAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getArrayDiskAttributes(sessionId, vcenter, arrayDiskMorRef, arrayMor,
            arrayDiskAttributes);
    }

    /**
     * The int path reference is passed unchanged, so callers holding a long must narrow it
     * themselves before calling.
     */
    @Override
    public Map<ArrayDiskPresentationPathAttribute, List<String>> getArrayDiskPathAttributes(String sessionId,
            String vcenter, int arrayDiskPathMorRef, String arrayMor, List<ArrayDiskPresentationPathAttribute> pathAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getArrayDiskPathAttributes(sessionId, vcenter, arrayDiskPathMorRef, arrayMor,
            pathAttributes);
    }

    @Override
    public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getArrayDiskPaths(String sessionId,
            String vcenter, String arrayDiskMor, List<String> sharedControllers)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getArrayDiskPaths(sessionId, vcenter, arrayDiskMor, sharedControllers);
    }

    /**
     * Although named vcenterMor and arrayDiskMorRef here, both are Strings placed in the
     * delegate's second and third positions. The names in this class do not affect what the
     * delegate receives.
     */
    @Override
    public List<Map<ArrayDiskReplicaAttribute, List<String>>> getArrayDiskReplicationAttributes(String sessionId,
            String vcenterMor, String arrayDiskMorRef, List<ArrayDiskReplicaAttribute> attributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getArrayDiskReplicationAttributes(sessionId, vcenterMor, arrayDiskMorRef,
            attributes);
    }

    /**
     * The final modifiers only stop the parameters from being reassigned inside this method; the
     * call itself is a plain forward.
     */
    @Override
    public Map<ArrayManagementServerAttribute, List<String>> getArrayManagementServerAttributes(final String sessionId,
            final String vcenterId, final String arrayId, final List<ArrayManagementServerAttribute> attributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getArrayManagementServerAttributes(sessionId, vcenterId, arrayId, attributes);
    }

    /**
     * The wildcard return type lets the delegate hand back a list of any DSView subtype. Callers
     * can read elements as DSView but cannot add to the list through this type, except null.
     */
    @Override
    public List<? extends DSView> getClusterDatastores(String sessionId, String vcenterId, String clusterId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getClusterDatastores(sessionId, vcenterId, clusterId);
    }

    @Override
    public List<? extends HostView> getClusterHosts(String sessionId, String vcenterId, String clusterId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getClusterHosts(sessionId, vcenterId, clusterId);
    }

    @Override
    public ClusterView getClusterInfo(String sessionId, String vcenterId, String clusterId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getClusterInfo(sessionId, vcenterId, clusterId);
    }

    @Override
    public List<? extends VMView> getClusterVMs(String sessionId, String vcenterId, String clusterId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getClusterVMs(sessionId, vcenterId, clusterId);
    }

    /**
     * The throws clause lists CfgException first, unlike its neighbours, but declaration order has
     * no effect on which exception the caller sees.
     */
    @Override
    public List<? extends VMToVolumeView> getClusterVMToVolumeInfo(String sessionId, String vcenterId, String clusterId)
            throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getClusterVMToVolumeInfo(sessionId, vcenterId, clusterId);
    }

    @Override
    public CfgConfiguration getConfiguration(String sessionId, String configId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfiguration(sessionId, configId);
    }

    @Override
    public CfgConfiguration getConfigurationByName(String sessionId, String name)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfigurationByName(sessionId, name);
    }

    /**
     * This overload takes the parameter as a CfgConfigurationTypeParameter, and Java resolves the
     * forward to the delegate's matching overload by that static type. A caller passing a literal
     * null as the third argument gets an ambiguous-call compile error between the two overloads.
     */
    @Override
    public CfgConfigurationParameter getConfigurationParameter(String sessionId, CfgConfiguration cfgToken,
            CfgConfigurationTypeParameter configParam) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfigurationParameter(sessionId, cfgToken, configParam);
    }

    /**
     * This String-keyed overload forwards to the delegate's String overload, so a lookup by name
     * never crosses over to the typed one.
     */
    @Override
    public CfgConfigurationParameter getConfigurationParameter(String sessionId, CfgConfiguration cfgToken,
            String configurationTypeParameter) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfigurationParameter(sessionId, cfgToken, configurationTypeParameter);
    }

    @Override
    public List<CfgConfigurationParameter> getConfigurationParameters(String sessionId, String configuration)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getConfigurationParameters(sessionId, configuration);
    }

    @Override
    public List<CfgConfiguration> getConfigurations(String sessionId, String configurationTypeId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfigurations(sessionId, configurationTypeId);
    }

    @Override
    public CfgConfigurationType getConfigurationType(String sessionId, String configurationTypeId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfigurationType(sessionId, configurationTypeId);
    }

    @Override
    public CfgConfigurationType getConfigurationTypeByName(String sessionId, String name)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfigurationTypeByName(sessionId, name);
    }

    @Override
    public CfgConfigurationTypeParameter getConfigurationTypeParameter(String sessionId,
            String configurationTypeParameterId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfigurationTypeParameter(sessionId, configurationTypeParameterId);
    }

    @Override
    public List<CfgConfigurationTypeParameter> getConfigurationTypeParameters(String sessionId, String configurationType)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getConfigurationTypeParameters(sessionId, configurationType);
    }

    /**
     * The first argument is named token rather than sessionId but occupies the same position. The
     * int result is returned as a primitive, so it cannot be null.
     */
    @Override
    public int getConfiguredArrayCount(String token)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getConfiguredArrayCount(token);
    }

    @Override
    public List<CfgStorageArray> getConfiguredArrays(String sessionId)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getConfiguredArrays(sessionId);
    }

    /**
     * The CfgEntity object is passed through as-is, and the DatabaseType enum comes back from the
     * delegate.
     */
    @Override
    public DatabaseType getDatabaseType(String sessionId, CfgEntity entity)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getDatabaseType(sessionId, entity);
    }

    @Override
    public List<? extends StorageArrayView> getDatastoreArrays(String sessionId, String vcenterId, String datastoreId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getDatastoreArrays(sessionId, vcenterId, datastoreId);
    }

    @Override
    public List<? extends HostView> getDatastoreHosts(String sessionId, String vcenterId, String datastoreId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getDatastoreHosts(sessionId, vcenterId, datastoreId);
    }

    @Override
    public List<? extends VMView> getDatastoreVMs(String sessionId, String vcenterId, String datastoreId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getDatastoreVMs(sessionId, vcenterId, datastoreId);
    }

    @Override
    public DSView getDSInfo(String sessionId, String vcenterId, String datastoreId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getDSInfo(sessionId, vcenterId, datastoreId);
    }

    @Override
    public List<? extends PathView> getDSPaths(String sessionId, String vcenterId, String datastoreId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getDSPaths(sessionId, vcenterId, datastoreId);
    }

    @Override
    public List<? extends ReplicationView> getDSReplicas(String sessionId, String vcenterId, String datastoreId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getDSReplicas(sessionId, vcenterId, datastoreId);
    }

    @Override
    public List<? extends StorageDiskView> getDSStorageDisks(String sessionId, String vcenterId, String datastoreId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getDSStorageDisks(sessionId, vcenterId, datastoreId);
    }

    @Override
    public List<? extends VirtualDiskView> getDSVirtualDisks(String sessionId, String vcenterId, String datastoreId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getDSVirtualDisks(sessionId, vcenterId, datastoreId);
    }

    @Override
    public List<CfgEntity> getEntities(String sessionId, String entityType)
            throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException
    {
        return this.cfgFactory.getEntities(sessionId, entityType);
    }

    @Override
    public CfgEntity getEntity(String sessionId, String entityId)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getEntity(sessionId, entityId);
    }

    /**
     * The argument named what is forwarded in second position, ahead of entityType, matching the
     * delegate's order.
     */
    @Override
    public CfgEntity getEntityByTypeAndName(String sessionId, String what, String entityType)
            throws RemoteException, NotAuthenticatedException, CfgInvalidIdentifierException
    {
        return this.cfgFactory.getEntityByTypeAndName(sessionId, what, entityType);
    }

    /**
     * Same overload pairing as getConfigurationParameter: a CfgEntityTypeParameter third argument
     * reaches the delegate's typed overload, and a String reaches the String one below.
     */
    @Override
    public CfgEntityParameter getEntityParameter(String sessionId, CfgEntity name, CfgEntityTypeParameter paramName)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getEntityParameter(sessionId, name, paramName);
    }

    @Override
    public CfgEntityParameter getEntityParameter(String sessionId, CfgEntity name, String paramName)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getEntityParameter(sessionId, name, paramName);
    }

    @Override
    public List<CfgEntityParameter> getEntityParameters(String sessionId, String entity)
            throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException
    {
        return this.cfgFactory.getEntityParameters(sessionId, entity);
    }

    @Override
    public CfgEntityType getEntityType(String sessionId, String name)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getEntityType(sessionId, name);
    }

    @Override
    public CfgEntityType getEntityTypeByName(String sessionId, String name)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getEntityTypeByName(sessionId, name);
    }

    @Override
    public CfgEntityTypeParameter getEntityTypeParameter(String sessionId, String parameterName)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getEntityTypeParameter(sessionId, parameterName);
    }

    @Override
    public List<CfgEntityTypeParameter> getEntityTypeParameters(String sessionId, String entityType)
            throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException
    {
        return this.cfgFactory.getEntityTypeParameters(sessionId, entityType);
    }

    @Override
    public List<? extends StorageArrayView> getHostArrays(String sessionId, String vcenterId, String hostId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getHostArrays(sessionId, vcenterId, hostId);
    }

    @Override
    public List<? extends DSView> getHostDatastores(String sessionId, String vcenterId, String hostId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getHostDatastores(sessionId, vcenterId, hostId);
    }

    /**
     * The throws clause order differs from the other host lookups, but the forward and the
     * exceptions that can surface are the same kind of pass-through.
     */
    @Override
    public List<? extends HBAView> getHostHBAs(String sessionId, String vcenterId, String hostId)
            throws CfgException, RemoteException, NotAuthenticatedException
    {
        return this.cfgFactory.getHostHBAs(sessionId, vcenterId, hostId);
    }

    @Override
    public HostView getHostInfo(String sessionId, String vcenterId, String hostId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getHostInfo(sessionId, vcenterId, hostId);
    }

    @Override
    public List<? extends PathView> getHostPaths(String sessionId, String vcenterId, String hostId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getHostPaths(sessionId, vcenterId, hostId);
    }

    @Override
    public List<? extends ReplicationView> getHostReplicas(String sessionId, String vcenterId, String hostId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getHostReplicas(sessionId, vcenterId, hostId);
    }

    @Override
    public List<? extends StorageDiskView> getHostStorageDisks(String sessionId, String vcenterId, String hostId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getHostStorageDisks(sessionId, vcenterId, hostId);
    }

    @Override
    public List<? extends VMView> getHostVMs(String sessionId, String vcenterId, String hostId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getHostVMs(sessionId, vcenterId, hostId);
    }

    @Override
    public List<? extends VMToVolumeView> getHostVMToVolumeInfo(String sessionId, String vcenterId, String hostId)
            throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getHostVMToVolumeInfo(sessionId, vcenterId, hostId);
    }

    @Override
    public CfgJob getJob(String sessionId, String jobId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getJob(sessionId, jobId);
    }

    /**
     * The job data map is returned as the delegate's own instance, so a caller that changes it
     * acts on whatever object the delegate handed out.
     */
    @Override
    public Map<String, String> getJobData(String sessionId, String jobId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getJobData(sessionId, jobId);
    }

    @Override
    public List<CfgJob> getJobs(String sessionId, String jobTypeId)
            throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException
    {
        return this.cfgFactory.getJobs(sessionId, jobTypeId);
    }

    @Override
    public CfgJobStep getJobStep(String sessionId, String jobStepId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getJobStep(sessionId, jobStepId);
    }

    @Override
    public String getJobStepMessage(String sessionId, String jobStepId)
            throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException
    {
        return this.cfgFactory.getJobStepMessage(sessionId, jobStepId);
    }

    @Override
    public List<CfgJobStep> getJobSteps(String sessionId, String jobIdentifier)
            throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException
    {
        return this.cfgFactory.getJobSteps(sessionId, jobIdentifier);
    }

    @Override
    public CfgJobType getJobType(String sessionId, String name)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getJobType(sessionId, name);
    }

    @Override
    public CfgJobType getJobTypeByName(String sessionId, String name)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getJobTypeByName(sessionId, name);
    }

    @Override
    public CfgJobTypeStep getJobTypeStep(String sessionId, String jobTypeStepId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getJobTypeStep(sessionId, jobTypeStepId);
    }

    @Override
    public List<CfgJobTypeStep> getJobTypeSteps(String sessionId, String jobType)
            throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException
    {
        return this.cfgFactory.getJobTypeSteps(sessionId, jobType);
    }

    /**
     * Only NotAuthenticatedException and RemoteException are declared. A CfgException-style
     * failure in the delegate can only surface here as one of these or as an unchecked exception.
     */
    @Override
    public String getPhysicalHostname(String sessionId, String vcenterUUID, String hostMor, String arrayMor)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getPhysicalHostname(sessionId, vcenterUUID, hostMor, arrayMor);
    }

    @Override
    public PopulateInfo getPopulateInfo(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getPopulateInfo(sessionId);
    }

    /**
     * This four-argument overload returns attribute maps keyed by ArrayStoragePoolAttribute. The
     * three-argument overload below returns StoragePoolView objects instead, and arity alone
     * selects which one runs.
     */
    @Override
    public List<Map<ArrayStoragePoolAttribute, List<String>>> getProvisionableStoragePools(String sessionId,
            String vcenter, String arrayDiskMor, List<ArrayStoragePoolAttribute> arrayStoragePoolAttributes)
        throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getProvisionableStoragePools(sessionId, vcenter, arrayDiskMor,
            arrayStoragePoolAttributes);
    }

    /**
     * The three-argument form forwards to the delegate's three-argument overload, and the result
     * is read through the StoragePoolView wildcard.
     */
    @Override
    public List<? extends StoragePoolView> getProvisionableStoragePools(String sessionId, String vcenterId,
            String arrayId) throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getProvisionableStoragePools(sessionId, vcenterId, arrayId);
    }

    @Override
    public List<CfgQuery> getQueries(String sessionId, String entityType)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getQueries(sessionId, entityType);
    }

    @Override
    public List<CfgQueryParameter> getQueryParameters(String sessionId, CfgQuery query)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getQueryParameters(sessionId, query);
    }

    @Override
    public CfgEntity getQueryResultEntity(String sessionId, CfgQueryResult queryResult, String what)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getQueryResultEntity(sessionId, queryResult, what);
    }

    @Override
    public List<CfgEntityParameter> getQueryResultParameters(String sessionId, CfgQueryResult queryResult,
            CfgEntity entity) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getQueryResultParameters(sessionId, queryResult, entity);
    }

    @Override
    public String getSAPInstanceNumber(String sessionId, String vcenterUUID, String hostMor) throws NotAuthenticatedException,
            RemoteException
    {
        return this.cfgFactory.getSAPInstanceNumber(sessionId, vcenterUUID, hostMor);
    }

    @Override
    public String getSessionUsername(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getSessionUsername(sessionId);
    }

    @Override
    public StorageAdministratorType getStorageAdministratorType(String sessionId)
            throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getStorageAdministratorType(sessionId);
    }

    @Override
    public List<String> getStorageAdministratorUsers(String sessionId)
            throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getStorageAdministratorUsers(sessionId);
    }

    /**
     * With a poolId, the answer is the single ArrayPoolAccess value for that pool. The
     * two-argument overload below returns the list of pools for the array instead.
     */
    @Override
    public ArrayPoolAccess getStorageArrayPoolAccess(String sessionId, String arrayId, String poolId)
        throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getStorageArrayPoolAccess(sessionId, arrayId, poolId);
    }

    /**
     * The two-argument form returns CfgStoragePool objects, so callers needing one pool's access
     * level use the three-argument overload.
     */
    @Override
    public List<CfgStoragePool> getStorageArrayPoolAccess(String sessionId, String arrayId)
        throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.getStorageArrayPoolAccess(sessionId, arrayId);
    }

    /**
     * The presentations list is forwarded as the caller's own object, and a single CfgStorageInfo
     * is returned.
     */
    @Override
    public CfgStorageInfo getStorageAttributes(String sessionId, List<CfgVPresentation> vPresentations)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getStorageAttributes(sessionId, vPresentations);
    }

    @Override
    public CfgLicenseInfo getTotalLicenseCount(String sessionId)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getTotalLicenseCount(sessionId);
    }

    @Override
    public CfgUserExitStep getUserExit(String sessionId, String name)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getUserExit(sessionId, name);
    }

    @Override
    public Map<VCenterAttribute, List<String>> getVCenterAttributes(String sessionId, String vCenter,
            List<VCenterAttribute> vcenterAttributes) throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVCenterAttributes(sessionId, vCenter, vcenterAttributes);
    }

    @Override
    public List<? extends ClusterView> getVCenterClusters(String sessionId, String vcenterId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVCenterClusters(sessionId, vcenterId);
    }

    @Override
    public List<? extends HostView> getVCenterHosts(String sessionId, String vcenterId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVCenterHosts(sessionId, vcenterId);
    }

    /**
     * A nested map is returned without copying, so both map levels are the delegate's objects.
     */
    @Override
    public Map<String, Map<String, String>> getVCenterHostsAndGuests(String sessionId, String vcenterId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVCenterHostsAndGuests(sessionId, vcenterId);
    }

    @Override
    public Map<VClusterAttribute, List<String>> getVClusterAttributes(String sessionId, String vCenter,
            String vClusterMorRef, List<VClusterAttribute> vClusterAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVClusterAttributes(sessionId, vCenter, vClusterMorRef, vClusterAttributes);
    }

    @Override
    public List<String> getVCustomizationSpecs(String sessionId, String vCenter) throws NotAuthenticatedException,
            CfgException, RemoteException
    {
        return this.cfgFactory.getVCustomizationSpecs(sessionId, vCenter);
    }

    @Override
    public Map<VDatacenterAttribute, List<String>> getVDataCenterAttributes(String sessionId, String vcenterUUID,
            String dataCenterMor, List<VDatacenterAttribute> dcAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVDataCenterAttributes(sessionId, vcenterUUID, dataCenterMor, dcAttributes);
    }

    @Override
    public Map<VDatastoreAttribute, List<String>> getVDataStoreAttributes(String sessionId, String vcenterUUID,
            String dataStoreMor, List<VDatastoreAttribute> dataStoreAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVDataStoreAttributes(sessionId, vcenterUUID, dataStoreMor, dataStoreAttributes);
    }

    @Override
    public Map<VGuestAttribute, List<String>> getVGuestAttributes(String sessionId, String vcenterUUID,
            String guestMor, List<VGuestAttribute> vGuestAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVGuestAttributes(sessionId, vcenterUUID, guestMor, vGuestAttributes);
    }

    /**
     * Five arguments, the last being the attribute list. Every one is final and forwarded in the
     * declared order.
     */
    @Override
    public Map<VHostBusAdapterAttribute, List<String>> getVHostBusAdapterAttributes(final String sessionId,
            final String vcenterUUID, final String hostMor, final String adapterId,
            final List<VHostBusAdapterAttribute> hostBusAdapterAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVHostBusAdapterAttributes(sessionId, vcenterUUID, hostMor, adapterId,
            hostBusAdapterAttributes);
    }

    @Override
    public List<? extends StorageArrayView> getVMArrays(String sessionId, String vcenterId, String vmId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVMArrays(sessionId, vcenterId, vmId);
    }

    @Override
    public List<? extends DSView> getVMDatastores(String sessionId, String vcenterId, String vmId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVMDatastores(sessionId, vcenterId, vmId);
    }

    @Override
    public Map<VHostAttribute, List<String>> getVMHostAttributes(String sessionId, String vcenterUUID, String hostMor,
            List<VHostAttribute> vHostAttributes)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVMHostAttributes(sessionId, vcenterUUID, hostMor, vHostAttributes);
    }

    @Override
    public List<? extends HostView> getVMHosts(String sessionId, String vcenterId, String vmId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVMHosts(sessionId, vcenterId, vmId);
    }

    @Override
    public VMView getVMInfo(String sessionId, String vcenterId, String vmId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVMInfo(sessionId, vcenterId, vmId);
    }

    @Override
    public List<? extends PathView> getVMPaths(String sessionId, String vcenterId, String vmId)
            throws CfgException, RemoteException, NotAuthenticatedException
    {
        return this.cfgFactory.getVMPaths(sessionId, vcenterId, vmId);
    }

    /**
     * The first parameter is named session here but is the same session id the other methods take,
     * forwarded in first position.
     */
    @Override
    public List<? extends ReplicationView> getVMReplicas(String session, String vcenterId, String vmId)
            throws CfgException, RemoteException, NotAuthenticatedException
    {
        return this.cfgFactory.getVMReplicas(session, vcenterId, vmId);
    }

    @Override
    public List<? extends StorageDiskView> getVMStorageDisks(String sessionId, String vcenterId, String vmId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVMStorageDisks(sessionId, vcenterId, vmId);
    }

    @Override
    public List<? extends VirtualDiskView> getVMVirtualDisks(String sessionId, String vcenterId, String vmId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVMVirtualDisks(sessionId, vcenterId, vmId);
    }

    @Override
    public Map<VPhysicalDiskAttribute, List<String>> getVPhysicalDiskAttributes(String sessionId, String vcenterUUID,
            String vHostMor, String vPhysicalDiskId, List<VPhysicalDiskAttribute> vPhysicalDiskAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVPhysicalDiskAttributes(sessionId, vcenterUUID, vHostMor, vPhysicalDiskId,
            vPhysicalDiskAttributes);
    }

    /**
     * scsiPath and wwn are adjacent Strings forwarded in this order. Exchanging them compiles but
     * sends the wrong identifier in each slot.
     */
    @Override
    public Map<VPresentationAttribute, List<String>> getVPresentationAttributes(String sessionId,
            String vcenterUUID, String hostMor, String scsiPath, String wwn,
            List<VPresentationAttribute> vPresentationAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVPresentationAttributes(sessionId, vcenterUUID, hostMor, scsiPath, wwn,
            vPresentationAttributes);
    }

    @Override
    public List<Map<VPresentationAttribute, List<String>>> getVPresentationAttributesOfRawDisk(String sessionId,
            String vcenterUUID, String hostMor, String rawDiskId, List<VPresentationAttribute> vPresentationAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVPresentationAttributesOfRawDisk(sessionId, vcenterUUID, hostMor, rawDiskId,
            vPresentationAttributes);
    }
    
    /**
     * A single raw disk is returned as CfgVRawDisk, whereas getVRawDiskAttributes below returns
     * only the requested attributes.
     */
    @Override
    public CfgVRawDisk getVRawDisk(String sessionId, String vcenterUUID, String hostMor, String rawDiskId)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVRawDisk(sessionId, vcenterUUID, hostMor, rawDiskId);
    }

    /**
     * Note the order here: rawDiskMor comes before vHostMor, unlike getVRawDisk above, where
     * hostMor precedes rawDiskId. Each forward keeps its own method's order.
     */
    @Override
    public Map<VRawDiskAttribute, List<String>> getVRawDiskAttributes(String sessionId, String vcenterUUID,
            String rawDiskMor, String vHostMor, List<VRawDiskAttribute> vRawDiskAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVRawDiskAttributes(sessionId, vcenterUUID, rawDiskMor, vHostMor,
            vRawDiskAttributes);
    }

    @Override
    public List<? extends VMView> getVTemplates(String sessionId, String vcenterId)
            throws NotAuthenticatedException, CfgException, RemoteException
    {
        return this.cfgFactory.getVTemplates(sessionId, vcenterId);
    }

    @Override
    public Map<VVirtualDiskAttribute, List<String>> getVVirtualDiskAttributes(String sessionId, String vCenter,
            String vHostMor, String vmMor, List<VVirtualDiskAttribute> vVirtualDiskAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getVVirtualDiskAttributes(sessionId, vCenter, vHostMor, vmMor,
            vVirtualDiskAttributes);
    }

    /**
     * The boolean answer comes straight from the delegate, with nothing cached in this wrapper, so
     * repeated calls reflect the delegate's current state each time.
     */
    @Override
    public boolean isEntityRemovable(String sessionId, String entityId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.isEntityRemovable(sessionId, entityId);
    }

    @Override
    public boolean isJobUpdatable(String sessionId, String jobId)
            throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.isJobUpdatable(sessionId, jobId);
    }

    @Override
    public void logDebugInformation(String sessionId)
        throws RemoteException, NotAuthenticatedException
    {
        this.cfgFactory.logDebugInformation(sessionId);
    }

    /**
     * The username and password are forwarded without any check, and the returned String is
     * exactly what the delegate produced. Only RemoteException is declared, so failures surface
     * through that exception or through the delegate's return value.
     */
    @Override
    public String login(String username, String password)
            throws RemoteException
    {
        return this.cfgFactory.login(username, password);
    }

    @Override
    public void logout(String sessionId)
            throws RemoteException, NotAuthenticatedException
    {
        this.cfgFactory.logout(sessionId);
    }

    /**
     * The current and new passwords keep this order, and CfgChangePasswordFailedException from the
     * delegate passes straight through.
     */
    @Override
    public void modifyAdminPassword(String sessionId, String currentPassword, String newPassword)
        throws RemoteException, NotAuthenticatedException, CfgChangePasswordFailedException
    {
        this.cfgFactory.modifyAdminPassword(sessionId, currentPassword, newPassword);
    }

    /**
     * Argument order is entityId, description, name, unlike addEntity's name-then-description.
     * lastModifiedTime is forwarded last and unchanged, so any comparison of it happens in the
     * delegate.
     */
    @Override
    public CfgEntity modifyEntity(String sessionId, String entityId, String description,
            String name, CfgQuery query, Map<CfgQueryParameter, List<Object>> queryParameters, Date lastModifiedTime)
            throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException
    {
        return this.cfgFactory.modifyEntity(sessionId, entityId, description, name, query, queryParameters,
                lastModifiedTime);
    }

    /**
     * modifyJob takes name before description with lastModifiedTime last, and its boolean result
     * is returned as given.
     */
    @Override
    public boolean modifyJob(String sessionId, String jobId, String name, String description,
            List<CfgJobTypeStep> steps, Date lastModifiedTime)
            throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException
    {
        return this.cfgFactory.modifyJob(sessionId, jobId, name, description, steps, lastModifiedTime);
    }

    /**
     * The steps map keyed by step name is forwarded by reference together with lastModifiedTime,
     * in the same positions as in modifyJob.
     */
    @Override
    public boolean modifyUserExits(String sessionId, String jobId, String name, String description,
            Map<String, CfgUserExitType> steps, Date lastModifiedTime)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.modifyUserExits(sessionId, jobId, name, description, steps, lastModifiedTime);
    }

    @Override
    public void refresh(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        this.cfgFactory.refresh(sessionId);
    }

    @Override
    public void removeConfiguraton(String sessionId, String configId)
        throws NotAuthenticatedException, RemoteException, CfgException
    {
        this.cfgFactory.removeConfiguraton(sessionId, configId);
    }

    @Override
    public void removeEntity(String sessionId, String entityId) throws NotAuthenticatedException, RemoteException,
            CfgException
    {
        this.cfgFactory.removeEntity(sessionId, entityId);
    }

    @Override
    public void removeJob(String sessionId, String jobId) throws NotAuthenticatedException,
            RemoteException, CfgException
    {
        this.cfgFactory.removeJob(sessionId, jobId);
    }

    @Override
    public void removeUser(String sessionId, String username)
        throws RemoteException, NotAuthenticatedException, CfgRemoveUserFailedException
    {
        this.cfgFactory.removeUser(sessionId, username);
    }

    /**
     * The boolean from the delegate is returned as-is, with no retry or state kept here, so a
     * false answer reaches the caller unchanged.
     */
    @Override
    public boolean repopulate(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.repopulate(sessionId);
    }

    @Override
    public boolean restartRepopulate(String sessionId) throws NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.restartRepopulate(sessionId);
    }

    /**
     * The single key and value pair is forwarded as two Strings, in contrast to addJobData, which
     * passes a whole map.
     */
    @Override
    public void setJobData(String sessionId, String jobId, String key, String value)
            throws NotAuthenticatedException, RemoteException
    {
        this.cfgFactory.setJobData(sessionId, jobId, key, value);
    }

    @Override
    public void setStorageArrayPoolAccess(String sessionId, String arrayId, String poolId, ArrayPoolAccess poolAccess)
        throws CfgException, NotAuthenticatedException, RemoteException
    {
        this.cfgFactory.setStorageArrayPoolAccess(sessionId, arrayId, poolId, poolAccess);
    }

    /**
     * Here lastModifiedTime comes third, before name and description, whereas modifyJob and
     * modifyEntity take it last. Keep this order when changing the call.
     */
    @Override
    public boolean updateConfiguration(String sessionId, String configurationId, Date lastModifiedTime, String name,
            String description, Map<CfgConfigurationTypeParameter, List<Object>> modifiedParameters)
            throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.updateConfiguration(sessionId, configurationId, lastModifiedTime, name, description,
                modifiedParameters);
    }

    @Override
    public CfgJob updateJobInfo(String sessionId, String jobId, String name, String description)
            throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException
    {
        return this.cfgFactory.updateJobInfo(sessionId, jobId, name, description);
    }

    /**
     * All six arguments are forwarded in order, configType before configParams, and the boolean
     * result comes back unchanged.
     */
    @Override
    public boolean validatePartialConfiguration(String sessionId, String configId, String name,
            String description, CfgConfigurationType configType,
            Map<CfgConfigurationTypeParameter, List<Object>> configParams)
        throws RemoteException, NotAuthenticatedException, CfgException, NotUniqueException
    {
        return this.cfgFactory.validatePartialConfiguration(sessionId, configId, name, description, configType,
                configParams);
    }

    @Override
    public boolean validateStorageAdministratorUser(String sessionId)
        throws CfgException, NotAuthenticatedException, RemoteException
    {
        return this.cfgFactory.validateStorageAdministratorUser(sessionId);
    }

    /**
     * The result stays a boxed Integer with no unboxing here, so a null from the delegate reaches
     * the caller as null.
     */
    @Override
    public Integer getAllowableNumberOfReplications(final String sessionId, final String vcenterId, final String arrayId,
        final ArrayReplicationType replicationType) throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getAllowableNumberOfReplications(sessionId, vcenterId, arrayId, replicationType);
    }
    
    /**
     * The list of replication types is returned as the delegate's own list object.
     */
    @Override
    public List<ArrayReplicationType> getApplicableReplicationTypes(final String sessionId, final String vcenterId,
        final String arrayId) throws NotAuthenticatedException, RemoteException, CfgException
    {
        return this.cfgFactory.getApplicableReplicationTypes(sessionId, vcenterId, arrayId);
    }

	@Override
	public List<? extends VMToVolumeView> getDSVMToVolumeInfo(String sessionId,
			String vcenterId, String datastoreId) throws CfgException,
			NotAuthenticatedException, RemoteException {

		// This follows the same forwarding pattern as the host and VM volume lookups, passing
		// vcenterId and datastoreId in that order.
		return this.cfgFactory.getDSVMToVolumeInfo(sessionId, vcenterId, datastoreId);
	}

    /**
     * This forward has no arguments and no result, so a normal return means the delegate's call
     * completed, and any RemoteException is passed to the caller.
     */
    @Override
    public void testRMIConnection() throws RemoteException
    {
        this.cfgFactory.testRMIConnection();
    }
    
    /**
     * No session id is needed. The String result is returned exactly as the delegate gives it.
     */
    @Override
    public String getUIMHelpRoot() throws RemoteException
    {
        return this.cfgFactory.getUIMHelpRoot();
    }

}
