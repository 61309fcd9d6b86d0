/*
 * Builds configuration views of storage arrays, storage pools, hosts and clusters by fanning
 * queries out to worker threads and merging what they collect. Top-level queries run as their own
 * threads, and their subtasks share one FixedThreadPool per call. The caller joins the top-level
 * threads before it shuts the pool down, and only then reads the views and any recorded exception.
 * Any failure is rethrown as a CfgException. getDatastoreHosts is the public entry: it validates
 * the session token, resolves the datastore's hosts and returns one HostViewImpl per host.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArrayManagementType;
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
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.api.vm.attributes.VHostAttribute;
import com.hp.asi.core.impl.vmmgmtdata.ClusterViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.HostViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.ManagementServerViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageArrayViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StoragePoolViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CfgFactoryImpl implements CfgFactory
{
  /**
   * Used by getDatastoreHosts to turn a session key into a user name. It starts as null, so it
   * must be assigned before any public query runs.
   */
  protected static Authentication af  = null;
  /**
   * Used by getDatastoreHosts to look up the datastore by vCenter name and identifier. It starts
   * as null and must be assigned before that call.
   */
  private static VFactory          vf  = null;

  /**
   * Base for every query task. It carries a cancel flag that the task checks at its own points,
   * and an exception slot that the owning thread reads only after the task has finished.
   */
  private static abstract class QueryThread extends Thread
  {
    protected static CfgFactoryImpl   cfg = CfgFactoryImpl.getInstance();
    private boolean                   cancel;
    /**
     * Set by a subclass's run() when its query fails, and null on success. The check methods treat
     * any non-null value as a failure of the whole request.
     */
    protected Exception               e   = null;

    public QueryThread()
    {
      this.cancel = false;
    }

    /*
     * @ThreadSafe
     */
    public synchronized void cancel()
    {
      if (this.cancel)
      {
        return;
      }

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

  /**
   * Pairs a fixed-size executor with the list of tasks it was given, so that every submitted task
   * can later be flagged as cancelled.
   */
  private static class FixedThreadPool
  {
    private final ExecutorService es;
    /**
     * Holds every task accepted by addTask, and is what cancel() walks. Tasks rejected after
     * shutdown are not recorded.
     */
    private List<QueryThread>     threads;

    public FixedThreadPool()
    {
      this.es = Executors.newFixedThreadPool(getThreadSize());
      this.threads = new ArrayList<QueryThread>();
    }

    /**
     * Stops intake and then blocks until every queued and running task has finished. Interrupts
     * are swallowed and the wait simply resumes, so this returns only when the executor has
     * terminated.
     */
    public void waitForCompletion()
    {
      this.es.shutdown();

      while (!this.es.isTerminated())
      {
        try
        {
          this.es.awaitTermination(1, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
          // do nothing
        }
      }
    }

    /*
     * @ThreadSafe
     */
    public synchronized void addTask(QueryThread thread)
    {
      if (!es.isShutdown()) 
      {
        this.threads.add(thread);
        es.execute(thread);
      }
    }
    
    /**
     * Flags every recorded task. Tasks that already finished are unaffected, so calling this in a
     * finally block after completion does nothing harmful.
     */
    public void cancel()
    {
      for (QueryThread thread : this.threads)
      {
        thread.cancel();
      }
    }
    
    /**
     * Safe to call more than once. After waitForCompletion the executor is already shut down and
     * this has no further effect.
     */
    public void shutdown()
    {
      es.shutdown();
    }
  }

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
}
