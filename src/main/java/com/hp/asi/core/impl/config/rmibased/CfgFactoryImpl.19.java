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
package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.populate.PopulateHelper;
import com.hp.asi.core.api.populate.PopulateInfo;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.vmmgmtdata.ClusterViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.HostViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CfgFactoryImpl implements CfgFactory
{

    protected static Authentication af = null;
    private static VFactory vf = null;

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

        List<Object> vcElements = new ArrayList<Object>();
        // Each key chooses a lookup, and its value is the id passed to that lookup. For example,
        // the entry "VHost" mapped to "h1" calls getVHost with the VCenter name and "h1". Because
        // map keys are unique, at most one element of each type can be checked per call.
        for (Map.Entry<String, String> mapElement : elementMap.entrySet())
        {
            Object element = null;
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

    /**
     * Base class for cancellable query tasks run by FixedThreadPool.
     */
    private abstract static class QueryThread extends Thread {

        /**
         * Initialized once when the class is initialized, and shared by every task rather than
         * passed to each one.
         */
        protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();
        
        /**
         * Read and written only through the synchronized methods below, so a flag set by the
         * thread calling cancel is seen by the pool thread running the task.
         */
        private boolean cancel = false;
        protected Exception e = null;
        
        /**
         * Cancelling is one-way and repeatable: the flag is never reset, and a second call returns
         * early without changing anything.
         */
        public synchronized void cancel()
        {
            if (cancel)
            {
                return;
            }
            cancel = true;
        }
        
        /**
         * Tasks are expected to poll this from run and stop early once it returns true, because
         * cancel neither interrupts nor stops the thread.
         */
        public synchronized boolean isCancelled()
        {
            return cancel;
        }

        public Exception getException()
        {
            return e;
        }
    }
}
