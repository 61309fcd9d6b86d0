package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.enums.ArrayReplicationStatus;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.WWN;

import java.util.List;
import java.util.Map;

// primary interface for working with a specific Array
public interface Array {

    String getName();

    String getDisplayName();

    ArrayType getType();

    ArrayDisk getArrayDisk(String diskId) throws ArrayCommunicationException;

    /**
     * Returned lists use a wildcard type, so callers can read elements as ArrayDisk but cannot add
     * to them. Copy into a new List<ArrayDisk> to build on the result.
     */
    List<? extends ArrayDisk> getArrayDisks(List<String> diskIds) throws ArrayCommunicationException;

    /**
     * The no-argument form covers every disk on the array rather than a chosen set of ids.
     */
    List<? extends ArrayDisk> getArrayDisks() throws ArrayCommunicationException;

    /**
     * UnsupportedOperationException is unchecked, so listing it in a throws clause here and below
     * is documentation only. Methods that omit it can still throw it, and callers are never forced
     * to catch it.
     */
    List<WWN> getArrayPortWWNs() throws ArrayCommunicationException, UnsupportedOperationException;

    ArrayPort getArrayPort(WWN portWWN) throws ArrayCommunicationException;

    List<? extends ArrayPort> getArrayPorts() throws ArrayCommunicationException;

    List<String> getProcessorIdentifiers() throws ArrayCommunicationException;

    /**
     * Performs arrayNative processing steps required prior to suspending source to target array pair(s) Not
     * all arrays
     * require this function
     *
     * @param sourceDiskList List of source array disks
     * @param targetDiskList List of target array disks
     * @param replicationType Type of replication
     * @param pairCloneProps parameter to pass psecialized arrayDisk pair propersies (optional)
     * @return List of target diks , if not null, otherwise the targetdDiskList is unchanged
     * @throws ArrayCommunicationException Thrown if any errors are encountered communicating with the
     * array
     * @throws UnsupportedOperationException Thrown if this operation is unsupported on the array
     */
    List<? extends ArrayDisk> preSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType,
        List<Map<DiskPropertyType, String>> pairCloneProps)
        throws ArrayCommunicationException, UnsupportedOperationException,
        LicenseValidationException;

    /**
     * Rolls back preSuspendClone processing steps provided by the array
     *
     * @param sourceDiskList List of source array disks
     * @param targetDiskList List of target array disks
     * @param replicationType Type of replication
     * @throws ArrayCommunicationException Thrown if any errors are encountered
     * communicating with the array
     * @throws UnsupportedOperationException Thrown if this operation is
     * unsupported on the array
     */
    void cleanupPreSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Performs requires steps to suspend source to target array pair(s)
     *
     * @param sourceDiskList List of source array disks
     * @param targetDiskList List of target array disks
     * @param replicationType Type of replication
     * @param pairCloneProps parameter to pass psecialized arrayDisk pair propersies (optional)
     * @return List of target diks , if not null, otherwise the targetdDiskList is unchanged
     * @throws ArrayCommunicationException Thrown if any errors are encountered communicating with the
     * array
     * @throws UnsupportedOperationException Thrown if this operation is unsupported on the array
     */
    List<? extends ArrayDisk> suspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType,
        List<Map<DiskPropertyType, String>> pairCloneProps)
        throws ArrayCommunicationException, UnsupportedOperationException,
        LicenseValidationException;

    /**
     * Rolls back provided suspendClone processing steps
     *
     * @param sourceDiskList List of source array disks
     * @param targetDiskList List of target array disks
     * @param replicationType Type of replication
     * @throws ArrayCommunicationException Thrown if any errors are encountered communicating with the
     * array
     * @throws UnsupportedOperationException Thrown if this operation is unsupported on the array
     */
    void cleanupSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Performs requires steps after source to target array pair(s) have been suspended
     *
     * @param sourceDiskList List of source array disks
     * @param targetDiskList List of target array disks
     * @param replicationType Type of replication
     * @throws ArrayCommunicationException Thrown if any errors are encountered communicating with the
     * array
     * @throws UnsupportedOperationException Thrown if this operation is unsupported on the array
     */
    void postSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Rolls back provided postSuspendClone processing steps
     *
     * @param sourceDiskList List of source array disks
     * @param targetDiskList List of target array disks
     * @param replicationType Type of replication
     * @throws ArrayCommunicationException Thrown if any errors are encountered communicating with the
     * array
     * @throws UnsupportedOperationException Thrown if this operation is unsupported on the array
     */
    void cleanupPostSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void delete(List<? extends ArrayDisk> arrayDisks, ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Every parking call below declares UnsupportedOperationException, so check this first rather
     * than relying on the exception.
     */
    boolean supportsParking() throws ArrayCommunicationException;

    List<String> getParkingLocations() throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Location arguments are plain strings, the same element type that getParkingLocations
     * returns.
     */
    void moveParkingLot(String existingLocationIdentifier, String targetLocationIdentifier,
        String parkingLotName, String description)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void parkDisks(List<? extends ArrayDisk> arrayDisks, String parkingLotName, String parkingLocationId)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void unparkDisks(List<? extends ArrayDisk> arrayDisks, String parkingLotName, String parkingLocationId)
        throws ArrayCommunicationException, UnsupportedOperationException;

    boolean isReadyToProvision() throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Values here are lists of strings per property, whereas createArrayDisks, createClone and the
     * suspend calls take a single string per property.
     */
    List<Map<DiskPropertyType, List<String>>> getSupportedProperties(List<ArrayDisk> arrayDiskList, ArrayReplicationType replicationType) throws ArrayCommunicationException;

    /**
     * There are two creation paths. This one keys by DiskPropertyType with one string each, and
     * createDisks keys by ArrayDiskAttribute with a list of strings each. Both declare
     * DiskCreationException alongside communication failures.
     */
    List<? extends ArrayDisk> createArrayDisks(List<Map<DiskPropertyType, String>> diskProperties)
        throws ArrayCommunicationException, DiskCreationException, UnsupportedOperationException;

    List<? extends ArrayDisk> createDisks(List<Map<ArrayDiskAttribute, List<String>>> attrs)
        throws ArrayCommunicationException, DiskCreationException, UnsupportedOperationException;

    /**
     * Declares LicenseValidationException, so modifying disks can fail on licensing as well as on
     * communication.
     */
    List<? extends ArrayDisk> modifyDisks(List<? extends ArrayDisk> disks, List<Map<ArrayDiskAttribute, List<String>>> attrs)
        throws ArrayCommunicationException, LicenseValidationException;

    /**
     * This only creates the clones. Syncing, suspending, splitting and resyncing are separate
     * calls below, and isCloneSupported, isCloneSplitSupported and isCloneResyncSupported check
     * each of them.
     */
    List<? extends ArrayDisk> createClone(List<? extends ArrayDisk> sourceDiskList, ArrayReplicationType arrayReplicationType, List<Map<DiskPropertyType, String>> diskPropertiesList)
        throws ArrayCommunicationException, LicenseValidationException;

    void waitForCloneSync(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList, final ArrayReplicationType replicationType)
        throws ArrayCommunicationException, LicenseValidationException;

    /**
     * Takes only source disks, unlike waitForCloneSync, which also takes the targets.
     */
    void waitForSuspendSync(List<? extends ArrayDisk> sourceDiskList, final ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Split and resync are each three separate calls (pre, main, post). Unlike the suspend steps,
     * none of them has a cleanup counterpart to roll it back.
     */
    void preSplitClone(final List<? extends ArrayDisk> cloneDiskList, final ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void splitClone(final List<? extends ArrayDisk> cloneDiskList, final ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void postSplitClone(final List<? extends ArrayDisk> cloneDiskList, final ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void preResyncClone(final List<? extends ArrayDisk> sourceDiskList, final List<? extends ArrayDisk> targetDiskList, final ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void resyncClone(final List<? extends ArrayDisk> sourceDiskList, final List<? extends ArrayDisk> targetDiskList, ArrayReplicationType blockCloneTypeLocal)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void postResyncClone(final List<? extends ArrayDisk> sourceDiskList, final List<? extends ArrayDisk> targetDiskList, final ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    List<? extends ArrayDisk> checkPairStatus(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList)
        throws ArrayCommunicationException, UnsupportedOperationException;

    List<ArrayReplicationStatus> getPairStatus(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList)
        throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Declares InconsistentGroupStatusException, so a single overall status is not available for
     * every set of pairs. getPairStatus gives the per-pair values instead.
     */
    ArrayReplicationStatus getOverallPairStatus(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList)
        throws ArrayCommunicationException, InconsistentGroupStatusException, UnsupportedOperationException;

    /**
     * Returned as a boxed Integer, while ArrayDisk.getCloneCopyProgress returns a Double. Convert
     * explicitly when comparing the two.
     */
    Integer getOverallCopyProgress(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList)
        throws ArrayCommunicationException, UnsupportedOperationException;

    void resize(List<? extends ArrayDisk> disks, List<Long> newDiskSizeList)
        throws ArrayCommunicationException, UnsupportedOperationException;

    boolean isCloneSupported(ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException, UnsupportedOperationException;

    boolean isCloneSplitSupported(ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    boolean isCloneResyncSupported(ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Takes the source disks as well as the replication type, so the answer can differ between
     * disk sets on one array.
     */
    List<CloneStepRequirement> getCloneStepRequirements(List<? extends ArrayDisk> sourceDiskList, ArrayReplicationType replicationType)
        throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Every attribute value comes back as a list of strings, even for single-valued attributes.
     */
    Map<ArrayAttribute, List<String>> queryAttributes(List<ArrayAttribute> attrs) throws ArrayCommunicationException;

    /**
     * This and the management-server accessors below declare no checked exception, so they cannot
     * report ArrayCommunicationException to callers.
     */
    List<ArrayAttribute> getSupportedAttributes();

    boolean isManagedByManagementServer();

    List<? extends ArrayController> getArrayControllers() throws UnsupportedOperationException, ArrayCommunicationException;

    ArrayController getArrayController(String id) throws ArrayCommunicationException;

    List<? extends ArrayManagementServer> getActiveManagementServers();

    ArrayManagementServer getManagementServer(String managementServerId);

    List<? extends ArrayManagementServer> getPassiveManagementServers();

    List<? extends ArrayDiskPresentationPath> getHostPaths(List<WWN> hostWWNList) throws ArrayCommunicationException, UnsupportedOperationException;

    Map<WWN, List<Map<ArrayHostGroupAttribute, List<String>>>> getArrayHostGroupAttributes(List<WWN> hostWWNList, List<ArrayHostGroupAttribute> attributesToFetch) throws ArrayCommunicationException;

    List<? extends ArrayDiskPresentationPath> getPaths(List<WWN> hostWWNList, List<ArrayDisk> disks) throws ArrayCommunicationException;

    List<? extends ArrayDiskPresentationPath> getDiskPaths(List<ArrayDisk> disks) throws ArrayCommunicationException;

    /**
     * Resolves exactly one path from the host port, controller port and LUN together.
     */
    ArrayDiskPresentationPath getPath(WWN hostWWN, WWN controllerPortWWN, long LUN) throws ArrayCommunicationException;

    ArrayController getArrayController(WWN controllerPortWWN) throws ArrayCommunicationException;

    List<? extends ArrayController> getArrayControllers(List<WWN> controllerPortWWNList) throws ArrayCommunicationException;

    Map<ArrayReplicationType, Integer> getAvailableReplicationTypes(List<ArrayDisk> disks) throws ArrayCommunicationException;

    List<? extends ArrayDisk> present(List<WWN> hostWWNList, List<? extends ArrayDisk> disks, List<Long> luns) throws ArrayCommunicationException, LicenseValidationException;

    List<? extends ArrayDisk> present(List<WWN> hostWWNList, List<? extends ArrayDisk> disks, List<Long> luns, List<Map<ArrayDiskPresentationPathAttribute, List<String>>> attributes, boolean isReaplceExisting)
        throws ArrayCommunicationException, LicenseValidationException;

    void unpresent(List<WWN> hostWWNList, List<? extends ArrayDisk> arrayDiskList) throws ArrayCommunicationException, LicenseValidationException;

    void unpresent(List<WWN> hostWWNList, List<? extends ArrayDisk> arrayDiskList, boolean pathsOnly) throws ArrayCommunicationException, LicenseValidationException;

    List<? extends ArrayStoragePool> getAllStoragePools() throws ArrayCommunicationException, LicenseValidationException;

    ArrayStoragePool getStoragePool(String poolIdentifier) throws ArrayCommunicationException, LicenseValidationException;

    List<? extends ArrayStoragePool> getStoragePools(List<String> poolIdentifiers) throws ArrayCommunicationException, LicenseValidationException;

    ArrayHostGroup createHostGroup(Map<ArrayHostGroupAttribute, List<String>> attributes) throws ArrayCommunicationException, LicenseValidationException;

    void deleteHostGroup(ArrayHostGroup hostGroup) throws ArrayCommunicationException, LicenseValidationException;

    List<? extends ArrayHostGroup> getHostGroups() throws ArrayCommunicationException, LicenseValidationException;

    List<? extends ArrayHostGroup> getHostGroupsByIDs(List<String> identifierList) throws ArrayCommunicationException, LicenseValidationException;

    List<? extends ArrayHostGroup> getHostGroupsByWWNs(List<WWN> hostWWNList) throws ArrayCommunicationException, LicenseValidationException;
    
    List<WWN> getHostPortWWNs() throws ArrayCommunicationException, UnsupportedOperationException;

    List<? extends com.hp.asi.core.api.array.ArrayReplicaGroup> getReplicaGroups() throws ArrayCommunicationException;

    /**
     * The replication calls take the peer Array together with the groups, so obtain it first, for
     * example from ArrayFactory.getArray.
     */
    void changeReplicationDirection(Array peerArray, List<ArrayReplicaGroup> replicationGroups, boolean sameSite)
            throws ArrayCommunicationException, UnsupportedOperationException;

    void suspendReplication(Array peerArray, List<ArrayReplicaGroup> replicationGroups)
            throws ArrayCommunicationException;

    void resumeReplication(Array peerArray, List<ArrayReplicaGroup> replicationGroups)
            throws ArrayCommunicationException;

    /**
     * Unlike the cleanup methods, rollback takes no replication type.
     */
    void rollback(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList)
            throws ArrayCommunicationException, UnsupportedOperationException;

    com.hp.asi.core.api.array.ArrayReplicaGroup getReplicaGroup(String arrayReplicaGroupId)
            throws ArrayCommunicationException;

    /**
     * Takes a list of names and returns a list of any length. Do not assume one disk per name or a
     * matching order.
     */
    List<? extends ArrayDisk> getArrayDiskByName(List<String> names) throws UnsupportedOperationException, ArrayCommunicationException, LicenseValidationException;
}
