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
package com.hp.asi.core.impl.config.rmibased;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VObject;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.vmmgmtdata.HostViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.PathViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageDiskViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMToVolumeViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VirtualDiskViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.RepositoryHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CfgFactoryImpl implements CfgFactory
{
    /**
     * Token validator shared by all instances. Every public method calls validateToken on it
     * before doing anything else, so it must be assigned before the first request arrives or that
     * call throws a NullPointerException.
     */
    protected static Authentication af = null;
    /**
     * Shared VM factory that turns a VCenter url and an identifier into a host or cluster. Like
     * af, it must be set before any query method runs.
     */
    private static VFactory vf = null;
    
    /**
     * Base for worker threads. It holds a cancel flag and the exception the worker hit. The thread
     * that started the worker reads e only after join returns, and join makes the worker's write
     * visible to it.
     */
    private abstract static class QueryThread extends Thread {
        /**
         * Resolved once, when QueryThread is first initialized, and shared by every worker.
         * Subclasses fetch most of their views through this instance.
         */
        protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();
        private boolean cancel = false;
        protected Exception e = null;
        /**
         * Repeated calls leave the flag true and change nothing. The method is synchronized with
         * isCancelled, so a flag set on one thread is seen by the worker thread.
         */
        public synchronized void cancel() {
            if (cancel) return;
            cancel = true;
        }
        public synchronized boolean isCancelled() {
            return cancel;
        }
        /**
         * @return Any exception that might have occurred during re-creating
         * the view.
         */
        public Exception getException() {
            return this.e;
        }
    }

    /**
     * Wraps an executor with getThreadSize() threads and records every task handed to it, so that
     * cancel can flag all of them.
     */
    private static class FixedThreadPool {
        private final ExecutorService es = Executors.newFixedThreadPool(getThreadSize());
        private List<QueryThread> threads = new ArrayList<QueryThread>();
        
        public FixedThreadPool() {
        }
        
        /**
         * Shuts the executor down, then polls for termination once a second. Interrupts are
         * swallowed, so this returns only after every submitted task has finished.
         */
        public void waitForCompletion() {
            es.shutdown();
            while (!es.isTerminated()) {
                try {
                    es.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Ignore Interrupts
                }
            }
        }
        
        /**
         * Synchronized so that recording a task and submitting it happen together. After shutdown
         * a new task is dropped silently rather than rejected by the executor.
         */
        public synchronized void addTask(QueryThread qt) {
            if (es.isShutdown()) return;
            threads.add(qt);
            es.execute(qt);
        }
        
        /**
         * Only raises each recorded task's flag. A task that never reads isCancelled runs to
         * completion anyway.
         */
        public void cancel() {
            for (QueryThread qt: threads) {
                qt.cancel();
            }
        }
        
        public void shutdown() {
            es.shutdown();
        }
    }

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
    
    List<VDatacenter> dcs = null;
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
      List<VHost> vhs = null;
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

    List<VGuest> guests = vhost.getGuests();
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
    List<VGuest> guests = vcluster.getGuests();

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


}
