/*
 * Wraps one CfgFactoryImpl in a single shared object that implements CfgFactory by passing each
 * call to that delegate. Arguments go through unchanged, and the delegate's result or exception
 * comes back to the caller as is. Before forwarding, nearly every method calls activityOccurred on
 * the shared PeriodicRefreshManager, so each request is reported there before the delegate starts,
 * even if the delegate then throws. The object keeps no results of its own: its only state is the
 * delegate reference and the static manager fetched when the single instance is built. getInstance
 * has to run before anything else, because it is the only way to get an object and its constructor
 * is what fills the static manager field. getVCenterHosts is the one method that builds its result
 * from several calls instead of a single forward.
 */
package com.hp.asi.core.impl.config.cache;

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
import com.hp.asi.core.api.vmmgmtdata.DSView;
import com.hp.asi.core.api.vmmgmtdata.HostView;
import com.hp.asi.core.api.vmmgmtdata.StoragePoolView;
import com.hp.asi.core.api.vmmgmtdata.VMToVolumeView;
import com.hp.asi.core.api.vmmgmtdata.VMView;
import com.hp.asi.core.impl.config.rmibased.CfgFactoryImpl;
import com.hp.asi.core.impl.vmmgmtdata.ClusterViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.DSViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.HBAViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.HostViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.PathViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.ReplicationViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageArrayViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageDiskViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMToVolumeViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VirtualDiskViewImpl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements every CfgFactory operation as a plain forward. If the interface gains a method, a
 * matching forward must be added here, with the activity report placed first to match its
 * neighbours, or this non-abstract class no longer compiles.
 */
public class CfgFactoryCacheImpl
  implements CfgFactory
{
  /**
   * The delegate that does all real work. It is set once in the private constructor and never
   * reassigned, so every forward reaches the CfgFactoryImpl that was passed to the first
   * getInstance call.
   */
  private CfgFactoryImpl cfg = null;
  /**
   * The lazily created shared instance. It is read and written only inside the synchronized
   * getInstance, so two threads racing on the first call cannot build two instances.
   */
  private static CfgFactoryCacheImpl singleton = null;
  /**
   * Static, yet assigned in the instance constructor, so it stays null until the first getInstance
   * completes. Every forwarding method dereferences it without a check; this works because no
   * instance, and so no instance method, can exist before that assignment.
   */
  private static PeriodicRefreshManager refreshManager;
  
  /**
   * Returns the shared instance and creates it on the first call only. The impl argument matters
   * only on that first call; later calls return the existing instance and ignore the impl they
   * pass, even a different one. Synchronizing on the class makes the null check and the creation
   * one atomic step.
   */
  public static synchronized CfgFactoryCacheImpl getInstance(CfgFactoryImpl impl)
  {
    if (singleton == null) {
      singleton = new CfgFactoryCacheImpl(impl);
    }
    return singleton;
  }
  
  /**
   * Private, so getInstance is the only way to create an instance. It stores the delegate and then
   * fetches the refresh manager singleton into the static field that all forwards share.
   */
  private CfgFactoryCacheImpl(CfgFactoryImpl cfg)
  {
    this.cfg = cfg;
    // The manager is fetched here rather than in a static initializer, so it is obtained only when
    // this wrapper is first built, not when the class is loaded.
    refreshManager = PeriodicRefreshManager.getInstance();
  }

  /**
   * Returns virtual-disk views for the VM picked by vmFilter and vmName. The activity report comes
   * before the delegate call, so a call that ends in CfgException or NotAuthenticatedException has
   * still been counted as activity.
   */
  public List<VirtualDiskViewImpl> getVMVirtualDisks(String sessionId, String vmFilter, String vmName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return cfg.getVMVirtualDisks(sessionId, vmFilter, vmName);
  }
  
  /**
   * Same forwarding shape as getVMVirtualDisks but returns storage-disk views. The filter and name
   * pair is passed on untouched, so how a filter is matched is decided only by the delegate.
   */
  public List<StorageDiskViewImpl> getVMStorageDisks(String sessionId, String vmFilter, String vmName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return cfg.getVMStorageDisks(sessionId, vmFilter, vmName);
  }
  
  /**
   * Returns replication views for the selected VM; an empty or null list from the delegate reaches
   * the caller without change.
   */
  public List<ReplicationViewImpl> getVMReplicas(String sessionId, String vmFilter, String vmName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVMReplicas(sessionId, vmFilter, vmName);
  }
  
  /**
   * Returns path views for the selected VM, using the same filter and name pair as the other VM
   * queries.
   */
  public List<PathViewImpl> getVMPaths(String sessionId, String vmFilter, String vmName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVMPaths(sessionId, vmFilter, vmName);
  }
  
  /**
   * Returns one VM view instead of a list. Whatever the delegate produces for a VM that does not
   * match, a value or an exception, is handed to the caller unchanged.
   */
  public VMViewImpl getVMInfo(String sessionId, String vmFilter, String vmName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVMInfo(sessionId, vmFilter, vmName);
  }
  
  /**
   * Returns the host views linked to the selected VM, the reverse of getHostVMs.
   */
  public List<HostViewImpl> getVMHosts(String sessionId, String vmFilter, String vmName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVMHosts(sessionId, vmFilter, vmName);
  }
  
  /**
   * Host-side counterpart of the VM queries: hostFilter and hostName pick the host, and the result
   * lists the VM views the delegate links to it.
   */
  public List<VMViewImpl> getHostVMs(String sessionId, String hostFilter, String hostName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostVMs(sessionId, hostFilter, hostName);
  }
  
  /**
   * Returns storage-disk views for the selected host, forwarding the host filter and name as
   * given.
   */
  public List<StorageDiskViewImpl> getHostStorageDisks(String sessionId, String hostFilter, String hostName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostStorageDisks(sessionId, hostFilter, hostName);
  }
  
  /**
   * Returns replication views for the selected host.
   */
  public List<ReplicationViewImpl> getHostReplicas(String sessionId, String hostFilter, String hostName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostReplicas(sessionId, hostFilter, hostName);
  }
  
  /**
   * Returns path views for the selected host.
   */
  public List<PathViewImpl> getHostPaths(String sessionId, String hostFilter, String hostName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostPaths(sessionId, hostFilter, hostName);
  }
  
  /**
   * Returns one host view. getVCenterHosts also calls it once per host ID, so each of those
   * lookups reports activity again through this method.
   */
  public HostViewImpl getHostInfo(String sessionId, String hostFilter, String hostName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostInfo(sessionId, hostFilter, hostName);
  }
  
  /**
   * Returns host bus adapter views for the selected host.
   */
  public List<HBAViewImpl> getHostHBAs(String sessionId, String hostFilter, String hostName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostHBAs(sessionId, hostFilter, hostName);
  }
  
  /**
   * Returns datastore views for the selected host, the reverse of getDatastoreHosts.
   */
  public List<DSViewImpl> getHostDatastores(String sessionId, String hostFilter, String hostName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostDatastores(sessionId, hostFilter, hostName);
  }
  
  /**
   * Datastore-side queries start here: dsFilter and dsName pick the datastore, and this one
   * returns its virtual-disk views.
   */
  public List<VirtualDiskViewImpl> getDSVirtualDisks(String sessionId, String dsFilter, String dsName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDSVirtualDisks(sessionId, dsFilter, dsName);
  }
  
  /**
   * Returns storage-disk views for the selected datastore.
   */
  public List<StorageDiskViewImpl> getDSStorageDisks(String sessionId, String dsFilter, String dsName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDSStorageDisks(sessionId, dsFilter, dsName);
  }
  
  /**
   * Returns replication views for the selected datastore.
   */
  public List<ReplicationViewImpl> getDSReplicas(String sessionId, String dsFilter, String dsName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDSReplicas(sessionId, dsFilter, dsName);
  }
  
  /**
   * Returns path views for the selected datastore.
   */
  public List<PathViewImpl> getDSPaths(String sessionId, String dsFilter, String dsName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDSPaths(sessionId, dsFilter, dsName);
  }
  
  /**
   * Returns one datastore view instead of a list, forwarded as the delegate returns it.
   */
  public DSViewImpl getDSInfo(String sessionId, String dsFilter, String dsName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDSInfo(sessionId, dsFilter, dsName);
  }
  
  /**
   * Returns the VM views linked to the selected datastore.
   */
  public List<VMViewImpl> getDatastoreVMs(String sessionId, String dsFilter, String dsName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDatastoreVMs(sessionId, dsFilter, dsName);
  }
  
  /**
   * Returns the host views linked to the selected datastore.
   */
  public List<HostViewImpl> getDatastoreHosts(String sessionId, String dsFilter, String dsName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDatastoreHosts(sessionId, dsFilter, dsName);
  }
  
  /**
   * Returns datastore views for the selected VM, the reverse of getDatastoreVMs.
   */
  public List<DSViewImpl> getVMDatastores(String sessionId, String vmFilter, String vmName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVMDatastores(sessionId, vmFilter, vmName);
  }
  
  /**
   * Refreshing is done only by clearing the delegate's cache through clearCache below. Activity is
   * therefore reported once, inside that call, and the checked exceptions are the same two that
   * clearCache declares.
   */
  public void refresh(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    clearCache(sessionId);
  }
  
  /**
   * Returns storage-array views for the selected datastore.
   */
  public List<StorageArrayViewImpl> getDatastoreArrays(String sessionId, String dsFilter, String dsName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDatastoreArrays(sessionId, dsFilter, dsName);
  }
  
  /**
   * Returns storage-array views for the selected host.
   */
  public List<StorageArrayViewImpl> getHostArrays(String sessionId, String hostFilter, String hostName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostArrays(sessionId, hostFilter, hostName);
  }
  
  /**
   * Returns storage-array views for the selected VM.
   */
  public List<StorageArrayViewImpl> getVMArrays(String sessionId, String vmFilter, String vmName)
    throws CfgException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVMArrays(sessionId, vmFilter, vmName);
  }

  /**
   * Creates a configuration through the delegate. The parameter map, keyed by configuration type
   * parameter with a list of values for each, is passed on as given. A duplicate name's
   * NotUniqueException comes from the delegate unchanged.
   */
  public CfgConfiguration addConfiguration(String sessionId, String configurationName, String description, CfgConfigurationType configurationType, Map<CfgConfigurationTypeParameter, List<Object>> parameterValues)
    throws NotAuthenticatedException, RemoteException, CfgException,
    NotUniqueException
  {
    refreshManager.activityOccurred();
    return this.cfg.addConfiguration(
      sessionId,
      configurationName,
      description,
      configurationType,
      parameterValues);
  }

  /**
   * Creates an entity from a query and its parameter values. Like addConfiguration, it adds no
   * validation of its own before forwarding.
   */
  public CfgEntity addEntity(String sessionId, String entityName, String description, CfgQuery query, Map<CfgQueryParameter, List<Object>> parameterValues)
    throws NotAuthenticatedException, RemoteException, CfgException,
    NotUniqueException
  {
    refreshManager.activityOccurred();
    return this.cfg.addEntity(
      sessionId,
      entityName,
      description,
      query,
      parameterValues);
  }

  /**
   * Creates a job from a job type, a configuration and the chosen type steps. The steps list is
   * forwarded in the order the caller supplies.
   */
  public CfgJob addJob(String sessionId, String jobName, String description, CfgJobType jobType, CfgConfiguration configuration, List<CfgJobTypeStep> steps)
    throws NotAuthenticatedException, RemoteException,
    NotUniqueException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.addJob(
      sessionId,
      jobName,
      description,
      jobType,
      configuration,
      steps);
  }

  /**
   * Attaches a map of string key-value data to a job. Compare setJobData, which forwards a single
   * key and value.
   */
  public void addJobData(String sessionId, String jobId, Map<String, String> jobData)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    this.cfg.addJobData(sessionId, jobId, jobData);
  }

  /**
   * The password goes to the delegate untouched, and this layer neither checks nor logs it. Any
   * rule enforcement, and CfgChangePasswordFailedException, comes from the delegate.
   */
  public void addOrModifyUserPassword(String sessionId, String username, String password)
    throws RemoteException, NotAuthenticatedException,
    CfgChangePasswordFailedException
  {
    refreshManager.activityOccurred();
    this.cfg.addOrModifyUserPassword(sessionId, username, password);
  }

  /**
   * Forwards both result lists and the lastModified date together, unchanged, and returns the
   * entity list the delegate builds from them.
   */
  public List<CfgEntity> completeQueryResult(String sessionId, List<CfgQueryResult> selectedResults, List<CfgQueryResult> existingResults, Date lastModified)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.completeQueryResult(sessionId, selectedResults, existingResults, lastModified);
  }

  /**
   * Runs a query with the same name, description, query and parameter arguments that addEntity
   * takes, but returns query results instead of creating an entity.
   */
  public List<CfgQueryResult> executeQuery(String sessionId, String entityName, String description, CfgQuery query, Map<CfgQueryParameter, List<Object>> parameterValues)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.executeQuery(sessionId, entityName,
      description, query, parameterValues);
  }

  /**
   * Takes no session id, yet still reports activity, so even this lookup counts toward the
   * manager's activity tracking.
   */
  public String getAdminUsername()
    throws RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAdminUsername();
  }

  /**
   * Returns one attribute map per disk path. Each map links path attributes to lists of string
   * values, narrowed by the filter name and value.
   */
  public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getAllArrayDiskPaths(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllArrayDiskPaths(sessionId, filterName,
      filterValue);
  }

  /**
   * Lists arrays of the given ArrayType that match the filter and matchString. Its failure type is
   * CfgArrayException rather than the CfgException most neighbours declare.
   */
  public List<CfgArray> getAllArrays(String sessionId, ArrayType arrayType, String filterName, String filterValue, String matchString)
    throws NotAuthenticatedException, RemoteException,
    CfgArrayException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllArrays(
      sessionId,
      arrayType,
      filterName,
      filterValue,
      matchString);
  }

  /**
   * Lists clusters narrowed by a filter name and value.
   */
  public List<CfgVCluster> getAllClusters(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllClusters(sessionId, filterName,
      filterValue);
  }

  /**
   * Lists configuration types for the session; it declares no CfgException, only authentication
   * and remote failures.
   */
  public List<CfgConfigurationType> getAllConfigurationTypes(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllConfigurationTypes(sessionId);
  }

  /**
   * Lists all configurations for the session; compare getConfigurations, which narrows by
   * configuration type id.
   */
  public List<CfgConfiguration> getAllConfigurations(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllConfigurations(sessionId);
  }

  /**
   * Lists data centers for one vCenter name, with no separate filter pair.
   */
  public List<CfgVDataCenter> getAllDataCenters(String sessionId, String vCenterName)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllDataCenters(sessionId, vCenterName);
  }

  /**
   * Lists datastores narrowed by a filter name and value.
   */
  public List<CfgVDataStore> getAllDataStores(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllDataStores(sessionId, filterName,
      filterValue);
  }

  /**
   * Lists all entities; compare getEntities, which narrows by entity type id.
   */
  public List<CfgEntity> getAllEntities(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllEntities(sessionId);
  }

  /**
   * Lists all entity types for the session.
   */
  public List<CfgEntityType> getAllEntityTypes(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllEntityTypes(sessionId);
  }

  /**
   * Lists guests narrowed by a filter name and value.
   */
  public List<CfgVGuest> getAllGuests(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllGuests(sessionId, filterName, filterValue);
  }

  /**
   * Lists hosts narrowed by a filter name and value.
   */
  public List<CfgVHost> getAllHosts(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllHosts(sessionId, filterName, filterValue);
  }

  /**
   * Lists all job types for the session.
   */
  public List<CfgJobType> getAllJobTypes(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllJobTypes(sessionId);
  }

  /**
   * Lists all jobs; compare getJobs, which narrows by job type id.
   */
  public List<CfgJob> getAllJobs(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllJobs(sessionId);
  }

  /**
   * Lists physical disks narrowed by a filter name and value.
   */
  public List<CfgVPhysicalDisk> getAllPhysicalDisks(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllPhysicalDisks(sessionId, filterName,
      filterValue);
  }

  /**
   * Like the other filtered list calls, but with an extra diskName passed as the last argument to
   * the delegate.
   */
  public List<CfgVPresentation> getAllPresentations(String sessionId, String filterName, String filterValue, String diskName)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllPresentations(sessionId, filterName,
      filterValue, diskName);
  }

  /**
   * Lists raw disks narrowed by a filter name and value.
   */
  public List<CfgVRawDisk> getAllRawDisks(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllRawDisks(sessionId, filterName,
      filterValue);
  }

  /**
   * Lists vCenters using only the session id.
   */
  public List<CfgVCenter> getAllVCenters(String sessionId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllVCenters(sessionId);
  }

  /**
   * Lists virtual disks narrowed by a filter name and value.
   */
  public List<CfgVVirtualDisk> getAllVirtualDisks(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getAllVirtualDisks(sessionId, filterName,
      filterValue);
  }

  /**
   * Returns a map from each array attribute to its list of string values. The requested attributes
   * list is forwarded, so which keys appear is decided by the delegate.
   */
  public Map<ArrayAttribute, List<String>> getArrayAttributes(String sessionId, String filterName, String filterValue, List<ArrayAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getArrayAttributes(sessionId, filterName,
      filterValue, attributes);
  }

  /**
   * Returns controller attribute values looked up by controllerId alone, with no array id.
   */
  public Map<ArrayControllerAttribute, List<String>> getArrayControllerAttributes(String sessionId, String controllerId, List<ArrayControllerAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getArrayControllerAttributes(sessionId,
      controllerId, attributes);
  }

  /**
   * Passes both the numeric diskId and the diskName for the disk lookup; the long id is forwarded
   * without conversion.
   */
  public Map<ArrayDiskAttribute, List<String>> getArrayDiskAttributes(String sessionId, String arrayId, long diskId, String diskName, List<ArrayDiskAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getArrayDiskAttributes(sessionId, arrayId,
      diskId, diskName, attributes);
  }

  /**
   * Identifies the path by an int index within the named disk on the given array.
   */
  public Map<ArrayDiskPresentationPathAttribute, List<String>> getArrayDiskPathAttributes(String sessionId, String arrayId, int pathIndex, String diskName, List<ArrayDiskPresentationPathAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getArrayDiskPathAttributes(sessionId, arrayId,
      pathIndex, diskName, attributes);
  }

  /**
   * Like getAllArrayDiskPaths but limited to the listed diskIds, returning one attribute map per
   * path.
   */
  public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getArrayDiskPaths(String sessionId, String filterName, String filterValue, List<String> diskIds)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getArrayDiskPaths(sessionId, filterName,
      filterValue, diskIds);
  }

  /**
   * Returns a list of replica attribute maps for one disk, forwarded as the delegate builds it.
   */
  public List<Map<ArrayDiskReplicaAttribute, List<String>>> getArrayDiskReplicationAttributes(String sessionId, String arrayId, String diskName, List<ArrayDiskReplicaAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getArrayDiskReplicationAttributes(sessionId,
      arrayId, diskName, attributes);
  }

  /**
   * Returns management server attribute values for the named server of an array.
   */
  public Map<ArrayManagementServerAttribute, List<String>> getArrayManagementServerAttributes(String sessionId, String arrayId, String serverName, List<ArrayManagementServerAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getArrayManagementServerAttributes(sessionId,
      arrayId, serverName, attributes);
  }

  /**
   * Looks up a configuration by id; getConfigurationByName below does the same by name.
   */
  public CfgConfiguration getConfiguration(String sessionId, String configurationId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfiguration(sessionId, configurationId);
  }

  /**
   * Looks up a configuration by its name instead of its id.
   */
  public CfgConfiguration getConfigurationByName(String sessionId, String configurationName)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurationByName(sessionId, configurationName);
  }

  /**
   * One overload finds the configuration parameter by name; the next finds it by type parameter.
   * Both forward to the matching delegate overload.
   */
  public CfgConfigurationParameter getConfigurationParameter(String sessionId, CfgConfiguration configuration, String parameterName)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurationParameter(sessionId,
      configuration, parameterName);
  }

  /**
   * Overload keyed by the type parameter object instead of a parameter name.
   */
  public CfgConfigurationParameter getConfigurationParameter(String sessionId, CfgConfiguration configuration, CfgConfigurationTypeParameter typeParameter)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurationParameter(sessionId,
      configuration, typeParameter);
  }

  /**
   * Lists the parameters of a configuration given by id; unlike the single-parameter lookups, it
   * declares CfgException.
   */
  public List<CfgConfigurationParameter> getConfigurationParameters(String sessionId, String configurationId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurationParameters(sessionId,
      configurationId);
  }

  /**
   * Looks up a configuration type by id.
   */
  public CfgConfigurationType getConfigurationType(String sessionId, String configurationTypeId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurationType(sessionId, configurationTypeId);
  }

  /**
   * Looks up a configuration type by name.
   */
  public CfgConfigurationType getConfigurationTypeByName(String sessionId, String configurationTypeName)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurationTypeByName(sessionId,
      configurationTypeName);
  }

  /**
   * Looks up one configuration type parameter by its own id.
   */
  public CfgConfigurationTypeParameter getConfigurationTypeParameter(String sessionId, String parameterId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurationTypeParameter(sessionId,
      parameterId);
  }

  /**
   * Lists the parameters defined for a configuration type.
   */
  public List<CfgConfigurationTypeParameter> getConfigurationTypeParameters(String sessionId, String configurationTypeId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurationTypeParameters(sessionId,
      configurationTypeId);
  }

  /**
   * Lists the configurations of one configuration type.
   */
  public List<CfgConfiguration> getConfigurations(String sessionId, String configurationTypeId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfigurations(sessionId, configurationTypeId);
  }

  /**
   * Returns the delegate's count as a primitive int, forwarded without change.
   */
  public int getConfiguredArrayCount(String sessionId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfiguredArrayCount(sessionId);
  }

  /**
   * Lists the configured storage arrays for the session.
   */
  public List<CfgStorageArray> getConfiguredArrays(String sessionId)
    throws NotAuthenticatedException, RemoteException,
    CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getConfiguredArrays(sessionId);
  }

  /**
   * Returns the database type the delegate reports for the given entity.
   */
  public DatabaseType getDatabaseType(String sessionId, CfgEntity param)
    throws NotAuthenticatedException, RemoteException,
    CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getDatabaseType(sessionId, param);
  }

  /**
   * Lists the entities of one entity type. An unknown type id surfaces as the delegate's
   * CfgInvalidIdentifierException.
   */
  public List<CfgEntity> getEntities(String sessionId, String entityTypeId)
    throws NotAuthenticatedException, RemoteException,
    CfgInvalidIdentifierException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntities(sessionId, entityTypeId);
  }

  /**
   * Looks up one entity by id.
   */
  public CfgEntity getEntity(String sessionId, String entityId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntity(sessionId, entityId);
  }

  /**
   * Finds an entity by type name and entity name together, forwarded in that order.
   */
  public CfgEntity getEntityByTypeAndName(String sessionId, String entityTypeName, String entityName)
    throws RemoteException, NotAuthenticatedException,
    CfgInvalidIdentifierException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntityByTypeAndName(sessionId, entityTypeName,
      entityName);
  }

  /**
   * One overload takes an entity type parameter object, the next a parameter name; each forwards
   * to the matching delegate overload.
   */
  public CfgEntityParameter getEntityParameter(String sessionId, CfgEntity entity, CfgEntityTypeParameter param)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntityParameter(sessionId, entity, param);
  }

  /**
   * Overload keyed by parameter name.
   */
  public CfgEntityParameter getEntityParameter(String sessionId, CfgEntity entity, String parameterName)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntityParameter(sessionId, entity,
      parameterName);
  }

  /**
   * Lists the parameters of an entity given by id.
   */
  public List<CfgEntityParameter> getEntityParameters(String sessionId, String entityId)
    throws NotAuthenticatedException, RemoteException,
    CfgInvalidIdentifierException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntityParameters(sessionId, entityId);
  }

  /**
   * Looks up an entity type by id.
   */
  public CfgEntityType getEntityType(String sessionId, String entityTypeId)
    throws NotAuthenticatedException, RemoteException,
    CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntityType(sessionId, entityTypeId);
  }

  /**
   * Looks up an entity type by name.
   */
  public CfgEntityType getEntityTypeByName(String sessionId, String entityTypeName)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntityTypeByName(sessionId, entityTypeName);
  }

  /**
   * Looks up one entity type parameter by id.
   */
  public CfgEntityTypeParameter getEntityTypeParameter(String sessionId, String parameterId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntityTypeParameter(sessionId,
      parameterId);
  }

  /**
   * Lists the parameters defined for an entity type.
   */
  public List<CfgEntityTypeParameter> getEntityTypeParameters(String sessionId, String entityTypeId)
    throws NotAuthenticatedException, RemoteException,
    CfgInvalidIdentifierException
  {
    refreshManager.activityOccurred();
    return this.cfg.getEntityTypeParameters(sessionId,
      entityTypeId);
  }

  /**
   * Looks up a job by id.
   */
  public CfgJob getJob(String sessionId, String jobId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJob(sessionId, jobId);
  }

  /**
   * Returns a job's string key-value data, the counterpart of addJobData and setJobData.
   */
  public Map<String, String> getJobData(String sessionId, String jobId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobData(sessionId, jobId);
  }

  /**
   * Looks up one job step by id.
   */
  public CfgJobStep getJobStep(String sessionId, String jobStepId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobStep(sessionId, jobStepId);
  }

  /**
   * Returns the message text of a job step by id.
   */
  public String getJobStepMessage(String sessionId, String jobStepId)
    throws NotAuthenticatedException, RemoteException,
    CfgInvalidIdentifierException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobStepMessage(sessionId, jobStepId);
  }

  /**
   * Lists the steps of a job.
   */
  public List<CfgJobStep> getJobSteps(String sessionId, String jobId)
    throws NotAuthenticatedException, RemoteException,
    CfgInvalidIdentifierException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobSteps(sessionId, jobId);
  }

  /**
   * Looks up a job type by id.
   */
  public CfgJobType getJobType(String sessionId, String jobTypeId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobType(sessionId, jobTypeId);
  }

  /**
   * Looks up a job type by name.
   */
  public CfgJobType getJobTypeByName(String sessionId, String jobTypeName)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobTypeByName(sessionId, jobTypeName);
  }

  /**
   * Looks up one job type step by id.
   */
  public CfgJobTypeStep getJobTypeStep(String sessionId, String jobTypeStepId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobTypeStep(sessionId, jobTypeStepId);
  }

  /**
   * Lists the steps defined for a job type.
   */
  public List<CfgJobTypeStep> getJobTypeSteps(String sessionId, String jobTypeId)
    throws NotAuthenticatedException, RemoteException,
    CfgInvalidIdentifierException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobTypeSteps(sessionId, jobTypeId);
  }

  /**
   * Lists the jobs of one job type.
   */
  public List<CfgJob> getJobs(String sessionId, String jobTypeId)
    throws NotAuthenticatedException, RemoteException,
    CfgInvalidIdentifierException
  {
    refreshManager.activityOccurred();
    return this.cfg.getJobs(sessionId, jobTypeId);
  }

  /**
   * Forwards the host filter name, value and resultType in that order and returns the delegate's
   * string.
   */
  public String getPhysicalHostname(String sessionId, String hostFilterName, String filterValue, String resultType)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getPhysicalHostname(sessionId, hostFilterName,
      filterValue, resultType);
  }

  /**
   * Lists queries for an entity type id.
   */
  public List<CfgQuery> getQueries(String sessionId, String entityTypeId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getQueries(sessionId, entityTypeId);
  }

  /**
   * Lists the parameters of a query.
   */
  public List<CfgQueryParameter> getQueryParameters(String sessionId, CfgQuery query)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getQueryParameters(sessionId, query);
  }

  /**
   * Resolves a query result into an entity of the given type id.
   */
  public CfgEntity getQueryResultEntity(String sessionId, CfgQueryResult queryResult, String entityTypeId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getQueryResultEntity(sessionId, queryResult,
      entityTypeId);
  }

  /**
   * Returns entity parameters for a query result and entity pair.
   */
  public List<CfgEntityParameter> getQueryResultParameters(String sessionId, CfgQueryResult queryResult, CfgEntity entity)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getQueryResultParameters(sessionId,
      queryResult, entity);
  }

  /**
   * Returns the delegate's string for the filter name and value; it declares no CfgException.
   */
  public String getSAPInstanceNumber(String sessionId, String filterName, String filterValue)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getSAPInstanceNumber(sessionId, filterName, filterValue);
  }

  /**
   * Passes the list of presentations and returns the delegate's storage info for them.
   */
  public CfgStorageInfo getStorageAttributes(String sessionId, List<CfgVPresentation> presentations)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getStorageAttributes(sessionId, presentations);
  }

  /**
   * Returns license information for the session.
   */
  public CfgLicenseInfo getTotalLicenseCount(String sessionId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getTotalLicenseCount(sessionId);
  }

  /**
   * Returns the user exit for a job step id.
   */
  public CfgUserExitStep getUserExit(String sessionId, String jobStepId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getUserExit(sessionId, jobStepId);
  }

  /**
   * vCenter attribute lookup; the V-attribute methods that follow all return maps from attribute
   * to string lists for the objects they name.
   */
  public Map<VCenterAttribute, List<String>> getVCenterAttributes(String sessionId, String vCenterName, List<VCenterAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVCenterAttributes(sessionId, vCenterName,
      attributes);
  }

  /**
   * Cluster attributes, keyed by vCenter and cluster name.
   */
  public Map<VClusterAttribute, List<String>> getVClusterAttributes(String sessionId, String vCenterName, String clusterName, List<VClusterAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVClusterAttributes(sessionId, vCenterName,
      clusterName, attributes);
  }

  /**
   * Data center attributes, keyed by vCenter and data center name.
   */
  public Map<VDatacenterAttribute, List<String>> getVDataCenterAttributes(String sessionId, String vCenterName, String dataCenterName, List<VDatacenterAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVDataCenterAttributes(sessionId, vCenterName,
      dataCenterName, attributes);
  }

  /**
   * Datastore attributes, keyed by vCenter and datastore name.
   */
  public Map<VDatastoreAttribute, List<String>> getVDataStoreAttributes(String sessionId, String vCenterName, String dataStoreName, List<VDatastoreAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVDataStoreAttributes(sessionId, vCenterName,
      dataStoreName, attributes);
  }

  /**
   * Guest attributes, keyed by vCenter and guest name.
   */
  public Map<VGuestAttribute, List<String>> getVGuestAttributes(String sessionId, String vCenterName, String guestName, List<VGuestAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVGuestAttributes(sessionId, vCenterName,
      guestName, attributes);
  }

  /**
   * Adapter attributes need vCenter, host and adapter names, forwarded in that order.
   */
  public Map<VHostBusAdapterAttribute, List<String>> getVHostBusAdapterAttributes(String sessionId, String vCenterName, String hostName, String adapterName, List<VHostBusAdapterAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVHostBusAdapterAttributes(sessionId,
      vCenterName, hostName, adapterName, attributes);
  }

  /**
   * Host attributes, keyed by vCenter and host name.
   */
  public Map<VHostAttribute, List<String>> getVMHostAttributes(String sessionId, String vCenterName, String hostName, List<VHostAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVMHostAttributes(sessionId, vCenterName,
      hostName, attributes);
  }

  /**
   * Physical disk attributes, keyed by vCenter, host and disk name.
   */
  public Map<VPhysicalDiskAttribute, List<String>> getVPhysicalDiskAttributes(String sessionId, String vCenterName, String hostName, String diskName, List<VPhysicalDiskAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVPhysicalDiskAttributes(sessionId,
      vCenterName, hostName, diskName, attributes);
  }
  
  /**
   * Uses the longest key of the attribute calls: vCenter, guest, disk and presentation names, in
   * that order.
   */
  public Map<VPresentationAttribute, List<String>> getVPresentationAttributes(String sessionId, String vCenterName, String guestName, String diskName, String presentationName, List<VPresentationAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVPresentationAttributes(sessionId,
      vCenterName, guestName, diskName, presentationName,
      attributes);
  }

  /**
   * Returns a list of presentation attribute maps for all presentations of one raw disk, so no
   * presentation name is passed.
   */
  public List<Map<VPresentationAttribute, List<String>>> getVPresentationAttributesOfRawDisk(String sessionId, String vCenterName, String guestName, String diskName, List<VPresentationAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVPresentationAttributesOfRawDisk(sessionId,
      vCenterName, guestName, diskName, attributes);
  }

  /**
   * Returns the raw disk object itself instead of an attribute map.
   */
  public CfgVRawDisk getVRawDisk(String sessionId, String vCenterName, String guestName, String diskName)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVRawDisk(sessionId, vCenterName, guestName,
      diskName);
  }

  /**
   * Raw disk attributes, keyed by vCenter, guest and disk name.
   */
  public Map<VRawDiskAttribute, List<String>> getVRawDiskAttributes(String sessionId, String vCenterName, String guestName, String diskName, List<VRawDiskAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVRawDiskAttributes(sessionId, vCenterName,
      guestName, diskName, attributes);
  }

  /**
   * Virtual disk attributes, keyed by vCenter, guest and disk name.
   */
  public Map<VVirtualDiskAttribute, List<String>> getVVirtualDiskAttributes(String sessionId, String vCenterName, String guestName, String diskName, List<VVirtualDiskAttribute> attributes)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVVirtualDiskAttributes(sessionId,
      vCenterName, guestName, diskName, attributes);
  }

  /**
   * Returns the delegate's boolean for whether the entity may be removed; this layer does not
   * consult it before removeEntity.
   */
  public boolean isEntityRemovable(String sessionId, String entityId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.isEntityRemovable(sessionId, entityId);
  }

  /**
   * Returns the delegate's boolean for whether the job may be updated.
   */
  public boolean isJobUpdatable(String sessionId, String jobId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.isJobUpdatable(sessionId, jobId);
  }

  /**
   * Reports activity before the credentials are checked, so a failed login still counts. It takes
   * no session id and returns the delegate's session string.
   */
  public String login(String username, String password)
    throws RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.login(username, password);
  }

  /**
   * Activity is reported before the session is ended by the delegate.
   */
  public void logout(String sessionId)
    throws RemoteException, NotAuthenticatedException
  {
    refreshManager.activityOccurred();
    this.cfg.logout(sessionId);
  }

  /**
   * Both passwords go to the delegate unchanged; comparing the old one is left to it.
   */
  public void modifyAdminPassword(String sessionId, String oldPassword, String newPassword)
    throws RemoteException, NotAuthenticatedException,
    CfgChangePasswordFailedException
  {
    refreshManager.activityOccurred();
    this.cfg.modifyAdminPassword(sessionId, oldPassword, newPassword);
  }

  /**
   * Forwards all seven arguments, with lastModified last, and returns the entity the delegate
   * produces.
   */
  public CfgEntity modifyEntity(String sessionId, String entityId, String entityName, String description, CfgQuery query, Map<CfgQueryParameter, List<Object>> parameterValues, Date lastModified)
    throws NotAuthenticatedException, RemoteException, CfgException,
    NotUniqueException
  {
    refreshManager.activityOccurred();
    return this.cfg.modifyEntity(
      sessionId,
      entityId,
      entityName,
      description,
      query,
      parameterValues,
      lastModified);
  }

  /**
   * Returns the delegate's boolean outcome instead of a job; lastModified is forwarded as given.
   */
  public boolean modifyJob(String sessionId, String jobId, String jobName, String description, List<CfgJobTypeStep> steps, Date lastModified)
    throws NotAuthenticatedException, RemoteException, CfgException,
    NotUniqueException
  {
    refreshManager.activityOccurred();
    return this.cfg.modifyJob(sessionId, jobId, jobName,
      description, steps, lastModified);
  }

  /**
   * Forwards a map from string keys to user exit types together with the job details.
   */
  public boolean modifyUserExits(String sessionId, String jobId, String jobName, String description, Map<String, CfgUserExitType> userExits, Date lastModified)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.modifyUserExits(sessionId, jobId,
      jobName, description, userExits, lastModified);
  }

  /**
   * The method name is spelled as the interface requires; the configuration id is forwarded
   * unchanged.
   */
  public void removeConfiguraton(String sessionId, String configurationId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    this.cfg.removeConfiguraton(sessionId, configurationId);
  }

  /**
   * Removes an entity through the delegate without checking isEntityRemovable first.
   */
  public void removeEntity(String sessionId, String entityId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    this.cfg.removeEntity(sessionId, entityId);
  }

  /**
   * Removes a job by id.
   */
  public void removeJob(String sessionId, String jobId)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    this.cfg.removeJob(sessionId, jobId);
  }

  /**
   * Failure comes back as the delegate's CfgRemoveUserFailedException.
   */
  public void removeUser(String sessionId, String username)
    throws RemoteException, NotAuthenticatedException,
    CfgRemoveUserFailedException
  {
    refreshManager.activityOccurred();
    this.cfg.removeUser(sessionId, username);
  }

  /**
   * Sets one key and value on a job's data; addJobData takes a whole map.
   */
  public void setJobData(String sessionId, String jobId, String key, String value)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    this.cfg.setJobData(sessionId, jobId, key,
      value);
  }

  /**
   * Here lastModified comes third, before the name, unlike modifyEntity where it comes last; keep
   * this order when editing calls.
   */
  public boolean updateConfiguration(String sessionId, String configurationId, Date lastModified, String configurationName, String description, Map<CfgConfigurationTypeParameter, List<Object>> parameterValues)
    throws NotAuthenticatedException, RemoteException, CfgException
  {
    refreshManager.activityOccurred();
    return this.cfg.updateConfiguration(sessionId, configurationId,
      lastModified, configurationName, description, parameterValues);
  }

  /**
   * Changes only the job's name and description and returns the updated job.
   */
  public CfgJob updateJobInfo(String sessionId, String jobId, String jobName, String description)
    throws NotAuthenticatedException, RemoteException, CfgException,
    NotUniqueException
  {
    refreshManager.activityOccurred();
    return this.cfg.updateJobInfo(sessionId, jobId,
      jobName, description);
  }

  /**
   * Validates without saving and returns the delegate's boolean; NotUniqueException may still
   * surface.
   */
  public boolean validatePartialConfiguration(String sessionId, String configurationId, String configurationName, String description, CfgConfigurationType configurationType, Map<CfgConfigurationTypeParameter, List<Object>> parameterValues)
    throws RemoteException, NotAuthenticatedException, CfgException,
    NotUniqueException
  {
    refreshManager.activityOccurred();
    return this.cfg.validatePartialConfiguration(sessionId,
      configurationId, configurationName, description, configurationType, parameterValues);
  }

  /**
   * Asks the delegate to cancel the population run for the session.
   */
  public void cancelPopulate(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    this.cfg.cancelPopulate(sessionId);
  }

  /**
   * Also the body of refresh, so refresh reports activity only once, here.
   */
  public void clearCache(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    this.cfg.clearCache(sessionId);
  }

  public void clearCfgCache()
  {
  }

  /**
   * Returns the population status object from the delegate.
   */
  public PopulateInfo getPopulateInfo(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getPopulateInfo(sessionId);
  }

  /**
   * Starts repopulation and returns the delegate's boolean.
   */
  public boolean repopulate(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.repopulate(sessionId);
  }

  /**
   * Restarts repopulation and returns the delegate's boolean.
   */
  public boolean restartRepopulate(String sessionId)
    throws NotAuthenticatedException, RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.restartRepopulate(sessionId);
  }

  /**
   * Returns a nested string map for one vCenter, built entirely by the delegate.
   */
  public Map<String, Map<String, String>> getVCenterHostsAndGuests(String sessionId, String vCenterName)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVCenterHostsAndGuests(sessionId, vCenterName);
  }

  /**
   * The only method that builds its answer itself instead of forwarding a single call. It reports
   * activity here, fetches the host ids, then asks for each host's view in order, so the list
   * order follows the id order.
   */
  public List<HostViewImpl> getVCenterHosts(String sessionId, String vCenterName)
    throws NotAuthenticatedException, RemoteException,
    CfgException
  {
    refreshManager.activityOccurred();
    // Builds one host view per host ID known for the vCenter
    List<HostViewImpl> results = new ArrayList<HostViewImpl>();
    // getAllHostIDs receives only the vCenter name, with no session id; the per-host calls below
    // still pass the session.
    List<String> hostIds = this.cfg.getAllHostIDs(vCenterName);
    for (String hostId : hostIds) {
      // vCenterName fills the hostFilter slot of getHostInfo and the id fills hostName. Calling
      // this class's own method reports activity once per host: three ids give four reports and
      // three lookups. An empty id list returns an empty list, and an exception on any host
      // discards the hosts already collected.
      HostViewImpl hv = getHostInfo(sessionId, vCenterName, hostId);
      // A null view from getHostInfo is added as is, so the list always has one entry per id.
      results.add(hv);
    }
    return results;
  }

  /**
   * Lists cluster views for a vCenter.
   */
  public List<ClusterViewImpl> getVCenterClusters(String sessionId, String vCenterName)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVCenterClusters(sessionId, vCenterName);
  }

  /**
   * Returns customization spec names as strings for a vCenter.
   */
  public List<String> getVCustomizationSpecs(String sessionId, String vCenterName)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVCustomizationSpecs(sessionId, vCenterName);
  }

  /**
   * Returns one cluster view by vCenter and cluster name.
   */
  public ClusterViewImpl getClusterInfo(String sessionId, String vCenterName, String clusterName)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getClusterInfo(sessionId, vCenterName, clusterName);
  }

  /**
   * Returns template entries as VM views for a vCenter.
   */
  public List<VMViewImpl> getVTemplates(String sessionId, String vCenterName)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getVTemplates(sessionId, vCenterName);
  }

  /**
   * Forwards the VM id and its string data map. VInvalidParameterException from the delegate
   * passes through alongside the usual exceptions.
   */
  public boolean checkVAuthorizationPrivileges(String sessionId, String vmId, Map<String, String> vmData)
    throws NotAuthenticatedException, CfgException,
    RemoteException, VInvalidParameterException
  {
    refreshManager.activityOccurred();
    return this.cfg.checkVAuthorizationPrivileges(sessionId, vmId, vmData);
  }

  /**
   * Returns VM-to-volume views for a cluster within a vCenter.
   */
  public List<VMToVolumeViewImpl> getClusterVMToVolumeInfo(String sessionId, String vCenterName, String clusterName)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getClusterVMToVolumeInfo(sessionId, vCenterName, clusterName);
  }

  /**
   * Returns VM-to-volume views for a host within a vCenter.
   */
  public List<VMToVolumeViewImpl> getHostVMToVolumeInfo(String sessionId, String vCenterName, String hostName)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getHostVMToVolumeInfo(sessionId, vCenterName, hostName);
  }

  /**
   * Overload with a poolId that returns one access value; the two-argument overload below returns
   * a list of pools.
   */
  public ArrayPoolAccess getStorageArrayPoolAccess(String sessionId, String arrayResourceId, String poolId)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getStorageArrayPoolAccess(sessionId, arrayResourceId, poolId);
  }

  /**
   * Sets pool access through the delegate; it returns nothing, so failure shows only as an
   * exception.
   */
  public void setStorageArrayPoolAccess(String sessionId, String arrayResourceId, String poolId, ArrayPoolAccess poolAccess)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    this.cfg.setStorageArrayPoolAccess(sessionId, arrayResourceId, poolId, poolAccess);
  }

  /**
   * Without a poolId, returns the storage pool list for the array.
   */
  public List<CfgStoragePool> getStorageArrayPoolAccess(String sessionId, String arrayResourceId)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getStorageArrayPoolAccess(sessionId, arrayResourceId);
  }

  /**
   * One overload selects by array id and match string and returns attribute maps; the other
   * selects by VM host name and volume size and returns pool views.
   */
  public List<Map<ArrayStoragePoolAttribute, List<String>>> getProvisionableStoragePools(String sessionId, String arrayResourceId, String arrayMatchString,
      List<ArrayStoragePoolAttribute> poolAttributeList)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getProvisionableStoragePools(sessionId, arrayResourceId, arrayMatchString, poolAttributeList);
  }

  /**
   * The volume size is passed as a string, unparsed, to the delegate.
   */
  public List<? extends StoragePoolView> getProvisionableStoragePools(String sessionId, String vmHostName, String volumeSize)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getProvisionableStoragePools(sessionId, vmHostName, volumeSize);
  }

  /**
   * Unlike the neighbouring methods it does not call activityOccurred, so debug logging does not
   * count as activity.
   */
  public void logDebugInformation(String sessionId)
    throws RemoteException, NotAuthenticatedException
  {
    this.cfg.logDebugInformation(sessionId);
  }

  /**
   * Returns the storage administrator type for the session.
   */
  public StorageAdministratorType getStorageAdministratorType(String sessionId)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getStorageAdministratorType(sessionId);
  }
  
  /**
   * Lists storage administrator user names.
   */
  public List<String> getStorageAdministratorUsers(String sessionId)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getStorageAdministratorUsers(sessionId);
  }

  /**
   * Returns the delegate's boolean check for the session's user.
   */
  public boolean validateStorageAdministratorUser(String sessionId)
    throws CfgException, NotAuthenticatedException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.validateStorageAdministratorUser(sessionId);
  }

  /**
   * Datastore views for the cluster picked by the filter type and value.
   */
  public List<? extends DSView> getClusterDatastores(String sessionId, String vmFilterType, String vmFilterValue)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getClusterDatastores(sessionId, vmFilterType, vmFilterValue);
  }

  /**
   * Host views for the cluster picked by the filter type and value.
   */
  public List<? extends HostView> getClusterHosts(String sessionId, String vmFilterType, String vmFilterValue)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getClusterHosts(sessionId, vmFilterType, vmFilterValue);
  }

  /**
   * VM views for the cluster picked by the filter type and value.
   */
  public List<? extends VMView> getClusterVMs(String sessionId, String vmFilterType, String vmFilterValue)
    throws NotAuthenticatedException, CfgException,
    RemoteException
  {
    refreshManager.activityOccurred();
    return this.cfg.getClusterVMs(sessionId, vmFilterType, vmFilterValue);
  }

  /**
   * Returns the user name the delegate ties to the session.
   */
  public String getSessionUsername(String sessionId) throws NotAuthenticatedException, RemoteException {
    refreshManager.activityOccurred();
    return this.cfg.getSessionUsername(sessionId);
  }
  
  /**
   * Returns the delegate's boolean result of deleting the VM picked by the filter type and value.
   */
  public boolean deleteVM(String sessionId, String vmFilterType, String vmFilterValue) 
    throws NotAuthenticatedException, RemoteException, CfgException {
    refreshManager.activityOccurred();
    return this.cfg.deleteVM(sessionId, vmFilterType, vmFilterValue);
  }

  /**
   * Lists replication types allowed for a pool of an array.
   */
  public List<ArrayReplicationType> getApplicableReplicationTypes(String sessionId, String arrayResourceId, String poolId) 
    throws NotAuthenticatedException, RemoteException, CfgException {
    refreshManager.activityOccurred();
    return this.cfg.getApplicableReplicationTypes(sessionId, arrayResourceId, poolId);
  }

  /**
   * Returns a boxed Integer, so a null from the delegate reaches the caller without unboxing; the
   * replication type is forwarded last.
   */
  public Integer getAllowableNumberOfReplications(String sessionId, String arrayResourceId, String poolId, ArrayReplicationType replicationType) 
    throws NotAuthenticatedException, RemoteException, CfgException {
    refreshManager.activityOccurred();
    return this.cfg.getAllowableNumberOfReplications(sessionId, arrayResourceId, poolId,replicationType);
  }
  
  /**
   * Returns VM-to-volume views for the selected datastore.
   */
  public List<? extends VMToVolumeView> getDSVMToVolumeInfo(String sessionId, String dsFilter, String dsValue)
    throws CfgException, NotAuthenticatedException, RemoteException {
    refreshManager.activityOccurred();
    return this.cfg.getDSVMToVolumeInfo(sessionId, dsFilter, dsValue);
  }

  /**
   * Takes no session and reports no activity, so a connection check does not count as activity.
   */
  @Override
  public void testRMIConnection() throws RemoteException {
    this.cfg.testRMIConnection();
  }

  /**
   * Returns the delegate's string with no session and no activity report.
   */
  @Override
  public String getUIMHelpRoot() throws RemoteException {
    return this.cfg.getUIMHelpRoot();
  }
}
