/*
 * Answers configuration queries about a virtual machine's disks. Each public method first
 * validates the session token through the shared Authentication, then looks up the guest through
 * the shared VFactory and builds its result from the guest's raw, virtual and physical disks.
 * Storage disk views combine VM-side physical disk data with array-side disk data. Virtual disk
 * views are built by query threads run in a FixedThreadPool; once the pool has terminated, their
 * results or recorded exceptions are collected in submission order. Failures are logged and
 * rethrown as CfgException or Error, carrying an internationalized user message.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.si.vm.CfgVRawDisk;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.api.vm.attributes.VPhysicalDiskAttribute;
import com.hp.asi.core.api.vm.attributes.VPresentationAttribute;
import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;
import com.hp.asi.core.impl.vmmgmtdata.StorageDiskViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VirtualDiskViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CfgFactoryImpl implements CfgFactory
{
    /**
     * Shared by all instances and all query threads. Every public method dereferences it before
     * doing anything else, so it must be assigned before the first call.
     */
    protected static Authentication af = null;
    /**
     * Static like af. It is the only route to VGuest objects, so every lookup by VCenter name and
     * guest ID goes through it.
     */
    private static VFactory vf = null;
    /**
     * Base for work units submitted to FixedThreadPool. The pool calls run() on its own worker
     * threads. Cancellation is only a flag that run() has to poll. A failure is handed back
     * through the e field instead of being thrown, so the collecting method can decide to cancel
     * the rest.
     */
    private abstract static class QueryThread
            extends Thread
    {
        /**
         * Resolved once, when the class is initialized. Subclasses use it to build view objects,
         * such as VMVDQuery calling createVirtualDisk.
         */
        protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();
        private boolean cancel = false;
        /**
         * Written by run() on a pool thread and read by the collector after the pool has
         * terminated. Termination of the executor orders those reads after the writes. A null
         * value means no checked failure was recorded.
         */
        protected Exception e = null;

        /**
         * Synchronized together with isCancelled so that a flag set from the requesting thread is
         * seen by the worker. Calling it twice leaves the flag true, so repeated cancels are
         * harmless.
         */
        public synchronized void cancel()
        {
            if (this.cancel)
                return;
            this.cancel = true;
        }

        public synchronized boolean isCancelled()
        {
            return this.cancel;
        }

        public Exception getException()
        {
            return this.e;
        }
    }

    private static class FixedThreadPool
    {

        /**
         * The pool size comes from getThreadSize() and is fixed per pool instance. Each request
         * creates its own pool, so threads are never shared across requests.
         */
        private final ExecutorService es =
                Executors.newFixedThreadPool(getThreadSize());
        /**
         * Holds only tasks that were actually handed to the executor, so cancel() reaches exactly
         * those.
         */
        private List<QueryThread> threads = new ArrayList<QueryThread>();

        /**
         * Stops intake first and then polls in one-second steps until every submitted task has
         * finished. After this returns, no task can still be writing its results. The loop keeps
         * waiting when it is interrupted.
         */
        public void waitForCompletion()
        {
            es.shutdown();
            while (!es.isTerminated())
            {
                try
                {
                    es.awaitTermination(1L, TimeUnit.SECONDS);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }

        /**
         * A task offered after shutdown is neither recorded nor run, so it will never produce a
         * result or an exception. Callers must submit everything before waitForCompletion.
         */
        public synchronized void addTask(QueryThread t)
        {
            if (!es.isShutdown())
            {
                threads.add(t);
                es.execute(t);
            }
        }

        /**
         * Only sets each task's flag. Tasks already running stop only at their next isCancelled
         * check, and finished tasks are unaffected.
         */
        public void cancel()
        {
            for (QueryThread t : threads)
            {
                t.cancel();
            }
        }

        /**
         * ExecutorService.shutdown is idempotent, so calling this after waitForCompletion does no
         * harm.
         */
        public void shutdown()
        {
            es.shutdown();
        }
    }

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

}
