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
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.impl.vmmgmtdata.DSViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.PathViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.ReplicationViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageDiskViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Both af and vf are static, so every instance and every nested task works against the same pair
 * of objects.
 */
public class CfgFactoryImpl implements CfgFactory {

    /**
     * Each public query calls validateToken on this first and treats a null user as
     * unauthenticated. It starts null, and because that call sits before each try block, a query
     * made while it is still null fails with a raw NullPointerException that is not wrapped in
     * CfgException.
     */
    protected static Authentication af           = null;

    /**
     * Resolves hosts, guests and datastores by vCenter name and ID. It is only used inside the try
     * blocks, so if it is still null the NullPointerException is caught as a RuntimeException and
     * surfaces as CfgException.
     */
    private static VFactory          vf           = null;

    /**
     * Base for background query tasks, holding a cooperative cancel flag and a slot for the
     * failure a task hit. The subclasses shown here check isCancelled once, near the start of run.
     * Cancelling therefore stops only tasks that have not yet reached that check; a task already
     * doing its work runs to the end.
     */
    private abstract static class QueryThread extends Thread {
        /**
         * Obtained once, when QueryThread is first initialized, and shared by every subclass.
         * Their run methods call back into this instance to build views, not into whichever
         * factory instance started them.
         */
        protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();

        /* cancel the task */
        private boolean cancel = false;

        /**
         * Synchronized together with isCancelled, so a flag set by the request thread is visible
         * to the worker. Calling it again changes nothing, because the flag only ever goes from
         * false to true.
         */
        public synchronized void cancel() {
            if (cancel)
                return;
            cancel = true;
        }

        public synchronized boolean isCancelled() {
            return cancel;
        }

        /* get thread exception */
        protected Exception e = null;

        /**
         * Null unless run recorded a failure. Read it only after the task has ended, for example
         * after join, which guarantees the worker's write is visible to the caller.
         */
        public Exception getException() {
            return e;
        }
    }

    /**
     * Wraps a fixed-size ExecutorService, sized by getThreadSize(), and keeps every task it
     * accepted so that cancel can flag them all. Each instance is single-use: once
     * waitForCompletion or shutdown has run, addTask ignores new tasks.
     */
    private static class FixedThreadPool {
        private final ExecutorService es = Executors.newFixedThreadPool(getThreadSize());
        /**
         * Appended to by addTask under the pool's lock; cancel walks it to flag each recorded
         * task.
         */
        private List<QueryThread>     threads;

        public FixedThreadPool() {
            super();
            threads = new ArrayList<QueryThread>();
        }

        /**
         * Shutting down lets queued tasks still run but refuses new ones. The loop then polls once
         * a second until every task has finished, and it swallows interrupts, so it returns only
         * once the pool has terminated.
         */
        public void waitForCompletion() {
            /* wait for all thread to finish */
            es.shutdown();
            while (!es.isTerminated())
                try {
                    es.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException ie) {
                    // nothing to do
                }
        }

        public synchronized void addTask(QueryThread qt) {
            // After shutdown the task is neither recorded nor run, and the caller gets no error.
            if (es.isShutdown())
                return;
            threads.add(qt);
            // The Thread object is handed to the executor as a Runnable, so run executes on a pool
            // worker rather than on a thread of its own. The task is recorded first so that cancel
            // can reach it even before it starts.
            es.execute(qt);
        }

        /* cancel for shutdown */
        public void cancel() {
            // Only sets each task's flag. Tasks already past their isCancelled check keep running;
            // queued ones return at that check once a worker picks them up.
            for (QueryThread qt : threads)
                qt.cancel();
        }

        /* just shutdown */
        public void shutdown() {
            // Unlike waitForCompletion this does not wait. Queued tasks still run afterwards
            // unless cancel flagged them first.
            es.shutdown();
        }
    }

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
                Map<VGuestAttribute, Object> attrs = guest.getAttributes(interestedAttributes);
                cfg.createVMView(attrs, vmView);

                // Queried with a singleton list holding just this guest. Either value is null if
                // the map lacks its key, and it is stored on the view as is.
                Map<VGuestAttribute, Object> vmdk_rdmAttr = cfg.getVMDK_RDMCapacities(Collections.singletonList(guest));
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
}
