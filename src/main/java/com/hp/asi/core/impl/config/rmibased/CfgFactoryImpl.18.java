/*
 * Answers configuration queries that map a vCenter host, datastore or VM to datastore views, VM
 * views or storage array views; it also cancels cache population and resets cached factories.
 * Every public method validates the session token, builds a request id, logs a start entry,
 * renames the current thread and does its work in a try that turns failures into CfgException or
 * Error, then logs completion. The nested QueryThread tasks run on a FixedThreadPool, where disk
 * queries submit subtasks that fill one shared StorageDiskViewImpl.
 */
package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.populate.PopulateHelper;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.enums.VHostBusAdapterType;
import com.hp.asi.core.impl.array.cache.CachedArrayFactoryImpl;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.vm.cache.CachedVFactoryImpl;
import com.hp.asi.core.impl.vmmgmtdata.DSViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageArrayViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageDiskViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the CfgFactory , description can be found there
 */
public class CfgFactoryImpl implements CfgFactory {
    /**
     * Static and initially null, so it must be assigned before any public method runs; each of
     * them calls validateToken on it first and treats a null result as an unauthenticated session.
     */
    protected static Authentication af = null;
    /**
     * Static and initially null; the query methods resolve hosts, datastores and guests through
     * it, so it must also be assigned before the first query.
     */
    private static VFactory vf = null;

    /**
     * Helper class to set up and maintain the fixed thread pool in the framework.
     */
    private static class FixedThreadPool {
        /**
         * The pool size comes from getThreadSize() when the pool object is built; it is not
         * rechecked later.
         */
        private final ExecutorService es = Executors.newFixedThreadPool(getThreadSize());
        /**
         * Records every task accepted by addTask, so cancel() can flag them all, including tasks
         * that have already finished.
         */
        private List<QueryThread> threads = new ArrayList<QueryThread>();

        /**
         * Constructor for setting up the pool.
         */
        public FixedThreadPool() {
        }

        /**
         * Shut down the pool and wait until all submitted threads have finished.
         */
        public void waitForCompletion() {
            // Shutting down first stops new submissions; addTask then drops them silently. Any
            // subtask that a running task tries to add after this point is never run.
            es.shutdown();
            // The loop polls in one-second steps until every accepted task has ended. Because an
            // interrupt is swallowed and the loop goes on, this method only returns after
            // termination.
            while (!es.isTerminated()) {
                try {
                    es.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // We don't need to do anything here, we were just
                    // waiting for all the threads to finish up.
                }
            }
        }

        /**
         * Add an asynchronous thread to the pool.
         *
         * @param thread appropriate subclass of QueryThread.
         */
        public synchronized void addTask(QueryThread thread) {
            // After shutdown a task is neither recorded nor run, and the caller is not told.
            // Synchronizing with the list update keeps threads and the executor's accepted tasks
            // the same.
            if (!es.isShutdown()) {
                threads.add(thread);
                // The Thread subclass is passed as a plain Runnable, so its run() executes on a
                // pool worker and not on a thread of its own.
                es.execute(thread);
            }
        }

        /**
         * Cancel all pending threads by setting their cancel flag.
         */
        public void cancel() {
            // Only sets each flag. A task that has already passed its isCancelled() check still
            // runs to the end, and a task added after this loop is not flagged.
            for (QueryThread t : threads) {
                t.cancel();
            }
        }

        /**
         * Shutdown the pool
         */
        public void shutdown() {
            // Unlike waitForCompletion, this returns at once and leaves running tasks to finish on
            // their own.
            es.shutdown();
        }
    }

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

    /**
     * Base of all pool tasks: it holds the shared cfg instance, a cancel flag and the exception
     * captured by a subclass's run().
     */
    private static abstract class QueryThread extends Thread {
        /**
         * Static, so it is resolved once when the class first initializes and then shared by every
         * task of every request.
         */
        protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();
        /**
         * Guarded by the synchronized cancel() and isCancelled(), so a flag set from another
         * thread is seen by the next check.
         */
        private boolean cancel = false;
        /**
         * Set only by subclasses inside their catch blocks; it stays null when run() completes, is
         * cancelled or fails with an exception it does not catch.
         */
        protected Exception e = null;

        /**
         * Sets a flag that this thread was cancelled.
         */
        public synchronized void cancel() {
            // Makes the call idempotent: a second cancel leaves the flag true and changes nothing.
            if (cancel) {
                return;
            }

            cancel = true;
        }

        /**
         * Accessor to check if this thread is cancelled.
         *
         * @return true is thread has been cancelled, false if not.
         */
        public synchronized boolean isCancelled() {
            return cancel;
        }

        /**
         * Accessor to get the exception thrown from this thread.  Type of
         * exception should be checked for different action taking.
         *
         * @return exception that was thrown for this thread, or null if none
         * was.
         */
        public Exception getException() {
            // Not synchronized. The value is reliable after the pool has terminated, which
            // happens-after the task's run().
            return e;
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
}
