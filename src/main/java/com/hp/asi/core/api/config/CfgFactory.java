/*
 * Declares the remote operations of the configuration service, grouped around shared string
 * identifiers. A configuration, entity, job, job step or type id returned in one call's objects is
 * the string that later calls take to fetch, change or remove the same item. The groups cover
 * configurations with their types and parameters, entities built from queries, jobs with their
 * steps, job data and user exits, users and sessions, repository population, array and
 * storage-pool queries, and vCenter inventory views. Attribute queries return a map from each
 * attribute enum to a list of strings, the same shape as the array interfaces' queryAttributes.
 * modifyEntity, modifyJob, modifyUserExits, updateConfiguration and completeQueryResult also take
 * a Date, the kind of value CfgConfiguration and CfgEntity hold as their last modification time.
 */
package com.hp.asi.core.api.config;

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

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <tt>CfgFactory</tt> is the remote interface of the configuration service. Clients reach it over
 * RMI, so every method declares RemoteException and every value passed or returned is
 * Serializable. Every method except login, getAdminUsername, testRMIConnection and getUIMHelpRoot
 * takes the session key returned by login, as its first argument except in
 * checkVAuthorizationPrivileges.
 */
public interface CfgFactory
    extends Remote
{

    /**
     * Parameter values are keyed by CfgConfigurationTypeParameter, the kind
     * getConfigurationTypeParameters lists for a type id, and each key maps to a list so one
     * parameter can carry several values. NotUniqueException is declared separately from
     * CfgException, and its message pattern takes the name that is already in use.
     */
    public CfgConfiguration addConfiguration(String sessionKey, String configurationName,
            String configurationDescription, CfgConfigurationType type,
            Map<CfgConfigurationTypeParameter, List<Object>> parameters)
        throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException;

    /**
     * An entity is described by a CfgQuery and values for that query's CfgQueryParameter keys, the
     * same pair executeQuery and modifyEntity take, not by entity-type parameters directly.
     */
    public CfgEntity addEntity(String sessionKey, String name, String description, CfgQuery query,
            Map<CfgQueryParameter, List<Object>> parameters)
        throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException;

    /**
     * Needs a CfgJobType and the CfgConfiguration the job targets, plus CfgJobTypeStep objects,
     * the kind getJobTypeSteps returns for a job type id.
     */
    public CfgJob addJob(String sessionKey, String name, String description, CfgJobType type,
            CfgConfiguration toConfiguration, List<CfgJobTypeStep> steps)
        throws NotAuthenticatedException, RemoteException, NotUniqueException, CfgException;

    /**
     * Writes a whole map of string keys and values, whereas setJobData writes one pair and
     * getJobData reads the map back; no CfgException is declared, so only authentication and
     * remote failures are checked.
     */
    public void addJobData(String sessionKey, String jobId, Map<String, String> values)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Mirrors Authentication.addOrModifyUserPassword but declares CfgChangePasswordFailedException
     * instead of ChangePasswordFailedException, so remote callers catch the config-package type.
     */
    public void addOrModifyUserPassword(String sessionKey, String username, String newPassword)
        throws RemoteException, NotAuthenticatedException, CfgChangePasswordFailedException;

    /**
     * Belongs to the population group with getPopulateInfo, repopulate and restartRepopulate; each
     * of the four takes only the session key and declares no CfgException.
     */
    public void cancelPopulate(String sessionKey) throws NotAuthenticatedException, RemoteException;

    /**
     * The vCenter name comes first and the session key second. Each map entry names an
     * element kind (for example "VGuest") and the id of the element to check.
     */
    public boolean checkVAuthorizationPrivileges(String vCenterName, String sessionKey,
            Map<String, String> elementMap)
        throws NotAuthenticatedException, CfgException, RemoteException, VInvalidParameterException;

    /**
     * Takes nothing but the session key, so no argument narrows what is cleared.
     */
    public void clearCache(String sessionKey) throws NotAuthenticatedException, RemoteException;

    /**
     * Takes CfgQueryResult lists, the type executeQuery returns, split into a kept and a discarded
     * list, plus a Date, and yields CfgEntity objects.
     */
    public List<CfgEntity> completeQueryResult(String sessionKey, List<CfgQueryResult> queryResults,
            List<CfgQueryResult> discardedResults, Date timestamp)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * A VM is named by the vCenter name and a VM key, the same pair
     * getAllowableNumberOfReplications and getApplicableReplicationTypes take.
     */
    public boolean deleteVM(String sessionKey, String vCenterName, String vmKey)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Its arguments match addEntity one for one, but it returns CfgQueryResult objects instead of
     * a saved CfgEntity; those results feed completeQueryResult, getQueryResultEntity and
     * getQueryResultParameters.
     */
    public List<CfgQueryResult> executeQuery(String sessionKey, String name, String description,
            CfgQuery query, Map<CfgQueryParameter, List<Object>> parameters)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Takes no session key, so it can be called before login.
     */
    public String getAdminUsername() throws RemoteException;

    /**
     * Returns one attribute map per presentation path of the disk; unlike getArrayDiskPaths it
     * takes no host port list to narrow the paths.
     */
    public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getAllArrayDiskPaths(String sessionKey,
            String arrayPort, String diskIdentifier)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Connection details for the management server or proxy host are passed in directly as host
     * name, user and password; failures are declared as CfgArrayException rather than
     * CfgException.
     */
    public List<CfgArray> getAllArrays(String sessionKey, ArrayType arrayType,
            String managementServerOrProxyHostName, String mgmtServerUser, String mgmtServerPassword)
        throws NotAuthenticatedException, RemoteException, CfgArrayException;

    /**
     * Takes the data center name before the vCenter name, the reverse of most vCenter calls here;
     * getAllDataStores, getAllGuests and getAllHosts share this order, so swapping the two strings
     * compiles without error.
     */
    public List<CfgVCluster> getAllClusters(String sessionKey, String dataCenterName, String vCenterName)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Lists configurations of every type; getConfigurations narrows the list to one type id.
     */
    public List<CfgConfiguration> getAllConfigurations(String sessionKey)
        throws NotAuthenticatedException, RemoteException;

    /**
     * The source of the CfgConfigurationType objects that addConfiguration and
     * validatePartialConfiguration take.
     */
    public List<CfgConfigurationType> getAllConfigurationTypes(String sessionKey)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Only the vCenter name is needed; its results name the data centers that getAllClusters,
     * getAllDataStores, getAllGuests and getAllHosts take.
     */
    public List<CfgVDataCenter> getAllDataCenters(String sessionKey, String vCenterName)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public List<CfgVDataStore> getAllDataStores(String sessionKey, String dataCenterName, String vCenterName)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Lists entities of every type; getEntities narrows the list to one entity type id.
     */
    public List<CfgEntity> getAllEntities(String sessionKey)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Each CfgEntityType names its super type only by id, which getEntityType can resolve to the
     * super type's own object.
     */
    public List<CfgEntityType> getAllEntityTypes(String sessionKey)
        throws NotAuthenticatedException, RemoteException;

    public List<CfgVGuest> getAllGuests(String sessionKey, String dataCenterName, String vCenterName)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public List<CfgVHost> getAllHosts(String sessionKey, String dataCenterName, String vCenterName)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Lists jobs of every configuration; getJobs narrows the list to one configuration id.
     */
    public List<CfgJob> getAllJobs(String sessionKey) throws NotAuthenticatedException, RemoteException;

    public List<CfgJobType> getAllJobTypes(String sessionKey)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Takes the vCenter name first and then the host name, unlike getAllHosts, which puts the data
     * center before the vCenter.
     */
    public List<CfgVPhysicalDisk> getAllPhysicalDisks(String sessionKey, String vCenterName, String hostName)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Narrows by vCenter, host and physical disk name; the CfgVPresentation list it returns is the
     * type getStorageAttributes takes.
     */
    public List<CfgVPresentation> getAllPresentations(String sessionKey, String vCenterName, String hostName,
            String physicalDiskName) throws NotAuthenticatedException, RemoteException, CfgException;

    public List<CfgVRawDisk> getAllRawDisks(String sessionKey, String vCenterName, String vGuestName)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Takes no vCenter name, unlike the other vCenter inventory calls, which each take one.
     */
    public List<CfgVCenter> getAllVCenters(String sessionKey)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public List<CfgVVirtualDisk> getAllVirtualDisks(String sessionKey, String vCenterName,
            String datastoreName) throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Locates the array by port and identifier; only the attributes in requestedAttributes are
     * asked for, and each maps to its string values.
     */
    public Map<ArrayAttribute, List<String>> getArrayAttributes(String sessionKey, String arrayPort,
            String arrayIdentifier, List<ArrayAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Locates the controller by array port alone, with no controller identifier among the
     * arguments.
     */
    public Map<ArrayControllerAttribute, List<String>> getArrayControllerAttributes(String sessionKey,
            String arrayPort, List<ArrayControllerAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Locates the disk by array port WWN, LUN and host port WWN, the same three values an
     * ArrayDiskPresentationPath exposes; the LUN is a primitive long here, so no null LUN can be
     * passed.
     */
    public Map<ArrayDiskAttribute, List<String>> getArrayDiskAttributes(String sessionKey,
            String arrayPortWWN, long lunNumber, String hostPortWWN,
            List<ArrayDiskAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Takes the LUN as an int, so a Long LUN from ArrayDiskPresentationPath.getLUN must be
     * narrowed first and values above Integer.MAX_VALUE cannot be passed.
     */
    public Map<ArrayDiskPresentationPathAttribute, List<String>> getArrayDiskPathAttributes(String sessionKey,
            String arrayPort, int lunNumber, String hostPort,
            List<ArrayDiskPresentationPathAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Returns one attribute map per path, limited to the given host ports; getAllArrayDiskPaths
     * takes no such list.
     */
    public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getArrayDiskPaths(String sessionKey,
            String arrayPort, String diskIdentifier, List<String> hostPorts)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Returns a list with one map per replica, because one source disk may have several
     * ArrayDiskReplica relations.
     */
    public List<Map<ArrayDiskReplicaAttribute, List<String>>> getArrayDiskReplicationAttributes(String sessionKey,
            String arrayPort, String diskIdentifier, List<ArrayDiskReplicaAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Names the management server by name alongside the array port; the result is keyed by
     * ArrayManagementServerAttribute.
     */
    public Map<ArrayManagementServerAttribute, List<String>> getArrayManagementServerAttributes(String sessionKey,
            String arrayPort, String mgmtServerName, List<ArrayManagementServerAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * The cluster view calls return lists typed with "? extends", so callers read elements as the
     * view interface but cannot add elements other than null.
     */
    public List<? extends DSView> getClusterDatastores(String sessionKey, String vCenterName,
            String clusterId) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends HostView> getClusterHosts(String sessionKey, String vCenterName, String clusterId)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public ClusterView getClusterInfo(String sessionKey, String vCenterName, String clusterId)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends VMView> getClusterVMs(String sessionKey, String vCenterName, String clusterId)
        throws NotAuthenticatedException, CfgException, RemoteException;

    /**
     * Takes a vCenter URL rather than a vCenter name, as do getHostVMToVolumeInfo and both
     * getProvisionableStoragePools; getDSVMToVolumeInfo takes a name instead.
     */
    public List<? extends VMToVolumeView> getClusterVMToVolumeInfo(String sessionKey, String vCenterUrl,
            String clusterId) throws CfgException, NotAuthenticatedException, RemoteException;

    /**
     * Looks a configuration up by id; getConfigurationByName looks one up by name instead.
     */
    public CfgConfiguration getConfiguration(String sessionKey, String configId)
        throws NotAuthenticatedException, RemoteException;

    public CfgConfiguration getConfigurationByName(String sessionKey, String name)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Overloaded: this form names the parameter by its CfgConfigurationTypeParameter, while the
     * next form names it by a plain string.
     */
    public CfgConfigurationParameter getConfigurationParameter(String sessionKey,
            CfgConfiguration configuration, CfgConfigurationTypeParameter parameter)
        throws NotAuthenticatedException, RemoteException;

    public CfgConfigurationParameter getConfigurationParameter(String sessionKey,
            CfgConfiguration configuration, String parameterName)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Returns every parameter of one configuration in a single call, and unlike the
     * single-parameter getters it declares CfgException.
     */
    public List<CfgConfigurationParameter> getConfigurationParameters(String sessionKey, String configId)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Takes a configuration type id, as returned by CfgConfigurationType.getId, to filter
     * configurations.
     */
    public List<CfgConfiguration> getConfigurations(String sessionKey, String typeId)
        throws NotAuthenticatedException, RemoteException;

    public CfgConfigurationType getConfigurationType(String sessionKey, String typeId)
        throws NotAuthenticatedException, RemoteException;

    public CfgConfigurationType getConfigurationTypeByName(String sessionKey, String typeName)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Takes the parameter's own id, whereas getConfigurationTypeParameters takes the type id and
     * returns all of that type's parameters.
     */
    public CfgConfigurationTypeParameter getConfigurationTypeParameter(String sessionKey, String parameterId)
        throws NotAuthenticatedException, RemoteException;

    public List<CfgConfigurationTypeParameter> getConfigurationTypeParameters(String sessionKey,
            String typeId) throws NotAuthenticatedException, RemoteException;

    /**
     * Returns only a count; getConfiguredArrays returns the CfgStorageArray objects themselves.
     */
    public int getConfiguredArrayCount(String sessionKey)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public List<CfgStorageArray> getConfiguredArrays(String sessionKey)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Takes a whole CfgEntity rather than an id; CfgEntity equality depends on the id alone, so
     * any copy with the same id names the same entity.
     */
    public DatabaseType getDatabaseType(String sessionKey, CfgEntity entity)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Datastore calls use three kinds of datastore key: a managed-object reference here and in
     * getDatastoreVMs, a datastore id in getDatastoreHosts and getDSInfo, and a UUID in the getDS*
     * path, replica, disk and virtual-disk calls.
     */
    public List<? extends StorageArrayView> getDatastoreArrays(String sessionKey, String vCenterName,
            String datastoreMobRef) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends HostView> getDatastoreHosts(String sessionKey, String vCenterName,
            String datastoreId) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends VMView> getDatastoreVMs(String sessionKey, String vCenterName,
            String datastoreMobRef) throws NotAuthenticatedException, CfgException, RemoteException;

    public DSView getDSInfo(String sessionKey, String vCenterName, String datastoreId)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends PathView> getDSPaths(String sessionKey, String vCenterName, String datastoreUUID)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends ReplicationView> getDSReplicas(String sessionKey, String vCenterName,
            String datastoreUUID) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends StorageDiskView> getDSStorageDisks(String sessionKey, String vCenterName,
            String datastoreUUID) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends VirtualDiskView> getDSVirtualDisks(String sessionKey, String vCenterName,
            String datastoreUUID) throws NotAuthenticatedException, CfgException, RemoteException;

    /**
     * An unknown entity type id is reported through CfgInvalidIdentifierException rather than the
     * broader CfgException.
     */
    public List<CfgEntity> getEntities(String sessionKey, String entityTypeId)
        throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException;

    public CfgEntity getEntity(String sessionKey, String entityId)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Both the entity type id and the entity name are needed; the name alone is not the key here.
     */
    public CfgEntity getEntityByTypeAndName(String sessionKey, String entityTypeId, String entityName)
        throws RemoteException, NotAuthenticatedException, CfgInvalidIdentifierException;

    /**
     * Overloaded: this form names the parameter by its CfgEntityTypeParameter, the next by a plain
     * string.
     */
    public CfgEntityParameter getEntityParameter(String sessionKey, CfgEntity entity,
            CfgEntityTypeParameter parameter) throws NotAuthenticatedException, RemoteException;

    public CfgEntityParameter getEntityParameter(String sessionKey, CfgEntity entity, String parameterName)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Returns every parameter of one entity; an unknown id is reported as
     * CfgInvalidIdentifierException.
     */
    public List<CfgEntityParameter> getEntityParameters(String sessionKey, String entityId)
        throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException;

    public CfgEntityType getEntityType(String sessionKey, String entityTypeId)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public CfgEntityType getEntityTypeByName(String sessionKey, String name)
        throws NotAuthenticatedException, RemoteException;

    public CfgEntityTypeParameter getEntityTypeParameter(String sessionKey, String parameterId)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Lists the CfgEntityTypeParameter keys of one entity type, the kind getEntityParameter
     * accepts.
     */
    public List<CfgEntityTypeParameter> getEntityTypeParameters(String sessionKey, String entityTypeId)
        throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException;

    /**
     * Host calls use three kinds of host key: a managed-object reference here and in
     * getHostDatastores, a host id in the HBA, path, replica, storage-disk and VM-to-volume calls,
     * and a host name in getHostInfo and getHostVMs.
     */
    public List<? extends StorageArrayView> getHostArrays(String sessionKey, String vCenterName,
            String hostMobRef) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends DSView> getHostDatastores(String sessionKey, String vCenterName, String hostMobRef)
        throws NotAuthenticatedException, CfgException, RemoteException;

    /**
     * Returns HostBusAdapter views of one host; getVHostBusAdapterAttributes reads attributes of a
     * single adapter by its iSCSI initiator name instead.
     */
    public List<? extends HBAView> getHostHBAs(String sessionKey, String vCenterName, String hostId)
        throws CfgException, RemoteException, NotAuthenticatedException;

    public HostView getHostInfo(String sessionKey, String vCenterName, String hostName)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends PathView> getHostPaths(String sessionKey, String vCenterName, String hostId)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends ReplicationView> getHostReplicas(String sessionKey, String vCenterName,
            String hostId) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends StorageDiskView> getHostStorageDisks(String sessionKey, String vCenterName,
            String hostId) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends VMView> getHostVMs(String sessionKey, String vCenterName, String hostName)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends VMToVolumeView> getHostVMToVolumeInfo(String sessionKey, String vCenterUrl,
            String hostId) throws CfgException, NotAuthenticatedException, RemoteException;

    public CfgJob getJob(String sessionKey, String jobId) throws NotAuthenticatedException, RemoteException;

    /**
     * Returns the job's key-value data as a map of strings, the same data addJobData and
     * setJobData write.
     */
    public Map<String, String> getJobData(String sessionKey, String jobId)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Returns the jobs of the configuration with the given id.
     */
    public List<CfgJob> getJobs(String sessionKey, String configurationId)
        throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException;

    /**
     * Job steps have their own ids; getJobSteps lists them for a job and getJobStepMessage returns
     * one step's message text.
     */
    public CfgJobStep getJobStep(String sessionKey, String jobStepId)
        throws NotAuthenticatedException, RemoteException;

    public String getJobStepMessage(String sessionKey, String jobStepId)
        throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException;

    public List<CfgJobStep> getJobSteps(String sessionKey, String jobId)
        throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException;

    /**
     * Looks a job type up by id; getJobTypeByName does the same by name.
     */
    public CfgJobType getJobType(String sessionKey, String jobTypeId)
        throws NotAuthenticatedException, RemoteException;

    public CfgJobType getJobTypeByName(String sessionKey, String name)
        throws NotAuthenticatedException, RemoteException;

    public CfgJobTypeStep getJobTypeStep(String sessionKey, String jobTypeStepId)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Returns the CfgJobTypeStep list of a job type, the kind of list addJob and modifyJob take as
     * steps.
     */
    public List<CfgJobTypeStep> getJobTypeSteps(String sessionKey, String jobTypeId)
        throws NotAuthenticatedException, RemoteException, CfgInvalidIdentifierException;

    /**
     * All three lookup keys are plain strings, and nothing beyond authentication and remote
     * failures is declared.
     */
    public String getPhysicalHostname(String sessionKey, String entityName, String entityType,
            String phaseEntity) throws NotAuthenticatedException, RemoteException;

    /**
     * Reports the state of population; cancelPopulate, repopulate and restartRepopulate are its
     * controlling calls.
     */
    public PopulateInfo getPopulateInfo(String sessionKey) throws NotAuthenticatedException, RemoteException;

    /**
     * Overloaded with the next method: this form returns raw attribute maps for the requested
     * ArrayStoragePoolAttribute keys, one map per pool, and the other returns StoragePoolView
     * objects.
     */
    public List<Map<ArrayStoragePoolAttribute, List<String>>> getProvisionableStoragePools(String sessionKey,
            String vCenterUrl, String ownerId, List<ArrayStoragePoolAttribute> requestedAttributes)
        throws CfgException, NotAuthenticatedException, RemoteException;

    public List<? extends StoragePoolView> getProvisionableStoragePools(String sessionKey, String vCenterUrl,
            String ownerId) throws CfgException, NotAuthenticatedException, RemoteException;

    /**
     * Returns the CfgQuery objects for one entity type, which addEntity, executeQuery and
     * modifyEntity take.
     */
    public List<CfgQuery> getQueries(String sessionKey, String entityTypeId)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Lists the CfgQueryParameter keys of a query, the keys of the parameter maps passed with that
     * query.
     */
    public List<CfgQueryParameter> getQueryParameters(String sessionKey, CfgQuery query)
        throws NotAuthenticatedException, RemoteException;

    /**
     * The third argument is the id of the cached entity to return.
     */
    public CfgEntity getQueryResultEntity(String sessionKey, CfgQueryResult queryResult, String entityId)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Reads an entity's parameters as they stand in a query result, which the entity passed
     * alongside selects.
     */
    public List<CfgEntityParameter> getQueryResultParameters(String sessionKey, CfgQueryResult queryResult,
            CfgEntity entity) throws NotAuthenticatedException, RemoteException;

    /**
     * Takes a host name and SAP instance name as plain strings and returns the instance number as
     * a string.
     */
    public String getSAPInstanceNumber(String sessionKey, String hostname, String sapInstance)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Resolves the session key back to its user name.
     */
    public String getSessionUsername(String sessionKey) throws NotAuthenticatedException, RemoteException;

    /**
     * getStorageAdministratorType, getStorageAdministratorUsers and
     * validateStorageAdministratorUser form the storage administrator group, and each declares
     * CfgException.
     */
    public StorageAdministratorType getStorageAdministratorType(String sessionKey)
        throws CfgException, NotAuthenticatedException, RemoteException;

    public List<String> getStorageAdministratorUsers(String sessionKey)
        throws CfgException, NotAuthenticatedException, RemoteException;

    /**
     * Overloaded by arity: with a pool id it returns that pool's ArrayPoolAccess, and without one
     * it returns the CfgStoragePool list of the array; setStorageArrayPoolAccess writes the value.
     */
    public ArrayPoolAccess getStorageArrayPoolAccess(String sessionKey, String arrayId, String poolId)
        throws CfgException, NotAuthenticatedException, RemoteException;

    public List<CfgStoragePool> getStorageArrayPoolAccess(String sessionKey, String arrayId)
        throws CfgException, NotAuthenticatedException, RemoteException;

    /**
     * Takes the CfgVPresentation list that getAllPresentations returns and gathers storage details
     * into one CfgStorageInfo.
     */
    public CfgStorageInfo getStorageAttributes(String sessionKey, List<CfgVPresentation> appPresentations)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Returns license totals in a CfgLicenseInfo object rather than a plain number.
     */
    public CfgLicenseInfo getTotalLicenseCount(String sessionKey)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Fetches one user exit by id; modifyUserExits changes a job's user exits as a map from name
     * to CfgUserExitType.
     */
    public CfgUserExitStep getUserExit(String sessionKey, String userExitId)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * The V attribute calls each take the vCenter name and the element's names, and return only
     * the requested attribute keys mapped to lists of strings.
     */
    public Map<VCenterAttribute, List<String>> getVCenterAttributes(String sessionKey, String vCenterName,
            List<VCenterAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public List<? extends ClusterView> getVCenterClusters(String sessionKey, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends HostView> getVCenterHosts(String sessionKey, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException;

    /**
     * Returns a nested map of strings, keyed first by an outer string and then by an inner string.
     */
    public Map<String, Map<String, String>> getVCenterHostsAndGuests(String sessionKey, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public Map<VClusterAttribute, List<String>> getVClusterAttributes(String sessionKey, String vCenterName,
            String vClusterName, List<VClusterAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Returns customization spec names as plain strings for the given vCenter.
     */
    public List<String> getVCustomizationSpecs(String sessionKey, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public Map<VDatacenterAttribute, List<String>> getVDataCenterAttributes(String sessionKey,
            String vCenterName, String vDCName, List<VDatacenterAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public Map<VDatastoreAttribute, List<String>> getVDataStoreAttributes(String sessionKey,
            String vCenterName, String dataStoreName, List<VDatastoreAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public Map<VGuestAttribute, List<String>> getVGuestAttributes(String sessionKey, String vCenterName,
            String vGuestName, List<VGuestAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * The adapter is located by vCenter, host and iSCSI initiator name.
     */
    public Map<VHostBusAdapterAttribute, List<String>> getVHostBusAdapterAttributes(String sessionKey,
            String vCenterName, String hostName, String iscsiInitiatorName,
            List<VHostBusAdapterAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * VM calls use a managed-object reference here and a VM id elsewhere, while
     * getVMHostAttributes takes a host name.
     */
    public List<? extends StorageArrayView> getVMArrays(String sessionKey, String vCenterName,
            String vmMobRef) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends DSView> getVMDatastores(String sessionKey, String vCenterName, String vmId)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public Map<VHostAttribute, List<String>> getVMHostAttributes(String sessionKey, String vCenterName,
            String vmHostName, List<VHostAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public List<? extends HostView> getVMHosts(String sessionKey, String vCenterName, String vmId)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public VMView getVMInfo(String sessionKey, String vCenterName, String vmId)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends PathView> getVMPaths(String sessionKey, String vCenterName, String vmId)
        throws CfgException, RemoteException, NotAuthenticatedException;

    public List<? extends ReplicationView> getVMReplicas(String sessionKey, String vCenterName, String vmId)
        throws CfgException, RemoteException, NotAuthenticatedException;

    public List<? extends StorageDiskView> getVMStorageDisks(String sessionKey, String vCenterName,
            String vmId) throws NotAuthenticatedException, CfgException, RemoteException;

    public List<? extends VirtualDiskView> getVMVirtualDisks(String sessionKey, String vCenterName,
            String vmId) throws NotAuthenticatedException, CfgException, RemoteException;

    public Map<VPhysicalDiskAttribute, List<String>> getVPhysicalDiskAttributes(String sessionKey,
            String vCenterName, String hostName, String pDiskName,
            List<VPhysicalDiskAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public Map<VPresentationAttribute, List<String>> getVPresentationAttributes(String sessionKey,
            String vCenterName, String vHost, String pDiskName, String vPresentationName,
            List<VPresentationAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Returns a list of maps, one per presentation of the raw disk, while
     * getVPresentationAttributes returns a single map for one named presentation.
     */
    public List<Map<VPresentationAttribute, List<String>>> getVPresentationAttributesOfRawDisk(String sessionKey,
            String vCenterName, String guestId, String diskName,
            List<VPresentationAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Locates a raw disk by VM id and disk name, whereas getVRawDiskAttributes locates one by
     * guest name and disk name.
     */
    public CfgVRawDisk getVRawDisk(String sessionKey, String vCenterName, String vmId, String diskName)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public Map<VRawDiskAttribute, List<String>> getVRawDiskAttributes(String sessionKey, String vCenterName,
            String vGuestName, String vRawDiskName, List<VRawDiskAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Templates come back as VMView objects, the same view type as ordinary VMs.
     */
    public List<? extends VMView> getVTemplates(String sessionKey, String vCenterName)
        throws NotAuthenticatedException, CfgException, RemoteException;

    public Map<VVirtualDiskAttribute, List<String>> getVVirtualDiskAttributes(String sessionKey,
            String vCenterName, String dataStoreName, String vDiskName,
            List<VVirtualDiskAttribute> requestedAttributes)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Returns a boolean and declares no CfgException, so callers can check before calling
     * removeEntity.
     */
    public boolean isEntityRemovable(String sessionKey, String entityId)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Returns a boolean and declares no CfgException, so callers can check before calling
     * modifyJob or updateJobInfo.
     */
    public boolean isJobUpdatable(String sessionKey, String jobId)
        throws NotAuthenticatedException, RemoteException;

    public void logDebugInformation(String sessionKey) throws RemoteException, NotAuthenticatedException;

    /**
     * Takes no session key; the string it returns is the session key every later call takes, and
     * logout ends it.
     */
    public String login(String username, String password) throws RemoteException;

    public void logout(String sessionKey) throws RemoteException, NotAuthenticatedException;

    /**
     * Needs the old password as well as the new one, unlike addOrModifyUserPassword, which takes a
     * target user name.
     */
    public void modifyAdminPassword(String sessionKey, String oldPassword, String newPassword)
        throws RemoteException, NotAuthenticatedException, CfgChangePasswordFailedException;

    /**
     * Takes the same query and parameter shape as addEntity, plus the entity id and a Date.
     */
    public CfgEntity modifyEntity(String sessionKey, String entityId, String name, String description,
            CfgQuery query, Map<CfgQueryParameter, List<Object>> parameters, Date timestamp)
        throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException;

    /**
     * Replaces the job's name, description and steps together and takes a Date; updateJobInfo
     * changes only the name and description.
     */
    public boolean modifyJob(String sessionKey, String jobId, String name, String description,
            List<CfgJobTypeStep> steps, Date timestamp)
        throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException;

    public boolean modifyUserExits(String sessionKey, String jobId, String name, String description,
            Map<String, CfgUserExitType> userExits, Date timestamp)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Takes nothing but the session key, so no argument narrows what is refreshed.
     */
    public void refresh(String sessionKey) throws NotAuthenticatedException, RemoteException;

    /**
     * The method name is spelled removeConfiguraton; implementations and callers must match it.
     */
    public void removeConfiguraton(String sessionKey, String configurationId)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public void removeEntity(String sessionKey, String entityId)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public void removeJob(String sessionKey, String jobId)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public void removeUser(String sessionKey, String username)
        throws RemoteException, NotAuthenticatedException, CfgRemoveUserFailedException;

    /**
     * repopulate and restartRepopulate both return a boolean; cancelPopulate stops population and
     * getPopulateInfo reports on it.
     */
    public boolean repopulate(String sessionKey) throws NotAuthenticatedException, RemoteException;

    public boolean restartRepopulate(String sessionKey) throws NotAuthenticatedException, RemoteException;

    /**
     * Writes a single key and value; addJobData writes a whole map.
     */
    public void setJobData(String sessionKey, String jobId, String key, String value)
        throws NotAuthenticatedException, RemoteException;

    /**
     * Counterpart of getStorageArrayPoolAccess with a pool id, taking the array id, pool id and
     * new ArrayPoolAccess.
     */
    public void setStorageArrayPoolAccess(String sessionKey, String arrayId, String poolId,
            ArrayPoolAccess poolAccess) throws CfgException, NotAuthenticatedException, RemoteException;

    /**
     * Argument order differs from addConfiguration: the id and Date come before name and
     * description, and no configuration type is passed.
     */
    public boolean updateConfiguration(String sessionKey, String configId, Date timestamp, String name,
            String description, Map<CfgConfigurationTypeParameter, List<Object>> parameters)
        throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Changes only name and description, takes no Date and returns the resulting CfgJob rather
     * than a boolean.
     */
    public CfgJob updateJobInfo(String sessionKey, String jobId, String name, String description)
        throws NotAuthenticatedException, RemoteException, CfgException, NotUniqueException;

    /**
     * Takes the same arguments as addConfiguration with a configuration id in front, and declares
     * NotUniqueException as well.
     */
    public boolean validatePartialConfiguration(String sessionKey, String configurationId,
            String configurationName, String configurationDescription, CfgConfigurationType type,
            Map<CfgConfigurationTypeParameter, List<Object>> parameters)
        throws RemoteException, NotAuthenticatedException, CfgException, NotUniqueException;

    public boolean validateStorageAdministratorUser(String sessionKey)
        throws CfgException, NotAuthenticatedException, RemoteException;

    /**
     * The result is a boxed Integer, so null can be returned as well as a count; the replication
     * type is one of those getApplicableReplicationTypes lists.
     */
    public Integer getAllowableNumberOfReplications(String sessionKey, String vCenterName, String vmKey,
            ArrayReplicationType replicationType)
        throws NotAuthenticatedException, RemoteException, CfgException;

    public List<ArrayReplicationType> getApplicableReplicationTypes(String sessionKey, String vCenterName,
            String vmKey) throws NotAuthenticatedException, RemoteException, CfgException;

    /**
     * Takes the vCenter name, while getClusterVMToVolumeInfo and getHostVMToVolumeInfo take a
     * vCenter URL.
     */
    public List<? extends VMToVolumeView> getDSVMToVolumeInfo(String sessionKey, String vCenterName,
            String datastoreIdentifier) throws CfgException, NotAuthenticatedException, RemoteException;

    /**
     * Takes no session key and declares only RemoteException, so a call that returns shows only
     * that the service can be reached over RMI.
     */
    public void testRMIConnection() throws RemoteException;

    /**
     * Takes no session key, so it can be called before login.
     */
    public String getUIMHelpRoot() throws RemoteException;
}
