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
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.host.enums.HostMultipathStatus;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.attributes.VRawDiskAttribute;
import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;
import com.hp.asi.core.api.vm.enums.VHostBusAdapterType;
import com.hp.asi.core.impl.vmmgmtdata.HostViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.PathViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VirtualDiskViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 *  This is the main class where all of the heavy-lifting of data discovery is done.
 */
public class CfgFactoryImpl implements CfgFactory {
    /**
     * Shared by every request and used without a null check, so it must be assigned before
     * getVMHosts or getVMPaths is called; both call validateToken on it first.
     */
    protected static Authentication af = null;

    /**
     * Source of guests, hosts and disks for both public queries; like af, it must be set before
     * any request or the first call fails with a NullPointerException.
     */
    private static VFactory vf = null;

    /**
     * Base for the worker threads: a synchronized cancel flag plus a slot for the exception a run
     * caught. Cancelling never interrupts work in progress. It only stops a thread that has not
     * yet reached one of its isCancelled checks.
     */
    private abstract static class QueryThread extends Thread {
        /**
         * Resolved once, when the class is initialized, and shared by all query threads so they
         * can reach the factory's private helpers such as checkMultipath and
         * createVirtualDiskFromRaw.
         */
        protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();

        private boolean cancel = false;

        protected Exception e = null;

        /**
         * Idempotent: a second call finds the flag already set and returns without change.
         */
        public synchronized void cancel() {
            if (cancel)
                return;

            cancel = true;
        }

        public synchronized boolean isCancelled() {
            return cancel;
        }

        /**
         * Null when run has not finished, or when it finished without hitting one of the
         * exceptions its subclass catches; other runtime failures are not stored here.
         */
        public Exception getException() {
            return e;
        }
    }

    /**
     * Wraps a fixed-size executor and records every task it accepted, so they can all be cancelled
     * together; getVMPathViews creates one per call and shares it among that call's PathQuery
     * threads.
     */
    private static class FixedThreadPool {
        /**
         * The pool size comes from getThreadSize(); tasks beyond that number wait in the
         * executor's queue.
         */
        private final ExecutorService es = Executors.newFixedThreadPool(CfgFactoryImpl.getThreadSize());
        private List<QueryThread> threads = new ArrayList<QueryThread>();

        public FixedThreadPool() {

        }

        /**
         * Shutdown must come first, because isTerminated can only turn true after shutdown, once
         * queued tasks drain. The loop then waits in one-second steps and ignores interrupts, so
         * the caller blocks until every accepted task has ended. Any addTask after this point is
         * dropped.
         */
        public void waitForCompletion() {
            es.shutdown();
            while (!es.isTerminated()) {
                try {
                    es.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // don't care
                }
            }
        }

        /**
         * Synchronized so that the shutdown check, the recording and the submission are not
         * interleaved with another addTask. Once the executor is shut down, the task is neither
         * recorded nor run, and its caller gets no sign of this.
         */
        public synchronized void addTask(QueryThread qt) {
            if (!es.isShutdown()) {
                threads.add(qt);
                es.execute(qt);
            }
        }

        /**
         * Only sets flags. A queued task sees the flag when it starts and returns early, while a
         * task already past its checks finishes normally.
         */
        public void cancel() {
            for (QueryThread qt : threads) {
                qt.cancel();
            }
        }

        /**
         * Does not wait; tasks already queued still run, but later submissions are refused by
         * addTask.
         */
        public void shutdown() {
            es.shutdown();
        }
    }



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
                vd.setTotalSize(attrValue.get(0));
                break;
            case PROVISIONED_SIZE:
                vd.setAllocatedSize(attrValue.get(0));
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

}
