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
package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.api.vm.attributes.VPhysicalDiskAttribute;
import com.hp.asi.core.api.vm.attributes.VRawDiskAttribute;
import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;
import com.hp.asi.core.impl.vmmgmtdata.ClusterViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.HostViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Both public methods shown follow the same order: validate the token, log the start with a
 * request id, rename the current thread to that id, run the query, then log the result and return
 * it.
 */
public class CfgFactoryImpl implements CfgFactory
{
   /**
    * Static and null here; validateToken is called on it before any try block, so it must be
    * non-null before a request arrives or that call throws straight to the caller.
    */
   protected static Authentication af = null;
   /**
    * Static; host lookups go through it inside the try blocks, so if it were still null the
    * NullPointerException would be caught as a RuntimeException and rethrown as CfgException.
    */
   private static VFactory vf = null;

   /**
    * Base for every worker thread: a cooperative cancel flag plus a slot for the exception that
    * stopped the worker, so the starting thread reads the failure after the worker ends instead of
    * catching it.
    */
   private static abstract class QueryThread extends Thread
   {
      /**
       * Set once when QueryThread is first loaded; every subclass calls its helpers through this
       * shared instance, not through the factory object that created the thread.
       */
      protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();
      /**
       * Read and written only under this object's monitor, through cancel and isCancelled, so a
       * flag set from another thread is seen by the worker.
       */
      private boolean cancel = false;
      /**
       * Assigned by run when a checked exception stops the worker; null means no failure was
       * stored, including when the thread ended by an uncaught runtime exception.
       */
      protected Exception e = null;

      /**
       * Sets the flag once; a second call changes nothing. Workers only test the flag at fixed
       * points in run, so a remote call already under way is not interrupted.
       */
      public synchronized void cancel()
      {
         if (cancel)
         {
            return;
         }
         else
         {
            cancel = true;
         }
      }

      public synchronized boolean isCancelled()
      {
         return cancel;
      }
      
      public Exception getException()
      {
         return e;
      }
   }
   
   /**
    * Wraps a fixed-size executor sized by getThreadSize and records every task it accepted, so all
    * of them can be flagged for cancellation together.
    */
   private static class FixedThreadPool 
   {
      private final ExecutorService es;
      
      /**
       * Appended to only inside the synchronized addTask; cancel iterates it without the lock.
       */
      private List<QueryThread> threads = new ArrayList<QueryThread>();
      public FixedThreadPool()
      {
         es = Executors.newFixedThreadPool(CfgFactoryImpl.getThreadSize());
      }
      
      /**
       * Stops new submissions, then polls in one-second steps until every queued and running task
       * has ended; interrupts are ignored, so the loop keeps waiting. Once it starts, addTask
       * refuses further tasks, so every producer must have finished adding first.
       */
      public void waitForCompletion()
      {
         es.shutdown();
         while (!es.isTerminated())
         {
            try
            {
               es.awaitTermination(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
         }
      }
      
      /**
       * Synchronized so several VMInfoQuery threads append one at a time. A task offered after
       * shutdown is dropped silently and not recorded, so it never runs and the view fields it
       * would fill stay unset.
       */
      public synchronized void addTask(QueryThread thread)
      {
         if(!es.isShutdown())
         {
            threads.add(thread);
            es.execute(thread);
         }
      }
      
      /**
       * Only raises each task's flag; a task already past its last isCancelled check runs to the
       * end.
       */
      public void cancel()
      {
         for(QueryThread thread : threads)
         {
            thread.cancel();
         }
      }
      /**
       * Has no further effect after waitForCompletion, which has already shut the executor down;
       * it matters when an exception cut getVMViews short.
       */
      public void shutdown()
      {
         es.shutdown();
      }
   }
   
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
}
