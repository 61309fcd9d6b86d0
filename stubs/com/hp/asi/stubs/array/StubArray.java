/*
 * Stand-in for one storage array behind an array provider: its disks, pools, controllers, ports,
 * presentation paths, replicas, host groups and parking lots, held in the shared in-memory model
 * of ArrayInventory (read from /inventory/arrays.xml). Provisioning calls change that model.
 */
package com.hp.asi.stubs.array;

import static com.hp.asi.core.util.AttributeHelper.getSingleAttributeValue;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayHostGroup;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.ArrayReplicaGroup;
import com.hp.asi.core.api.array.CloneStepRequirement;
import com.hp.asi.core.api.array.DiskCreationException;
import com.hp.asi.core.api.array.DiskPropertyType;
import com.hp.asi.core.api.array.InconsistentGroupStatusException;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.enums.ArrayHealth;
import com.hp.asi.core.api.array.enums.ArrayModel;
import com.hp.asi.core.api.array.enums.ArrayReplicationStatus;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.WWN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An array of the model. Capacities are in MB. Every method works under the inventory's lock.
 */
public class StubArray implements Array
{
    static final List<ArrayAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayAttribute.IDENTIFIER, ArrayAttribute.OBJECT_ID, ArrayAttribute.NAME, ArrayAttribute.TYPE,
        ArrayAttribute.MODEL, ArrayAttribute.FIRMWARE_VERSION, ArrayAttribute.OVERALL_HEALTH_STATUS,
        ArrayAttribute.TOTAL_CAPACITY, ArrayAttribute.USED_CAPACITY, ArrayAttribute.FREE_CAPACITY,
        ArrayAttribute.SUPPORTED_CREATE_REPLICATION_TYPES, ArrayAttribute.SUPPORTED_SPLIT_REPLICATION_TYPES,
        ArrayAttribute.SUPPORTED_RESYNC_REPLICATION_TYPES,
        ArrayAttribute.SUPPORTED_CHANGE_REPLICATION_DIRECTION_REPLICATION_TYPES,
        ArrayAttribute.SUPPORTS_THIN_PROVISIONING, ArrayAttribute.SUPPORTED_PROTOCOLS,
        ArrayAttribute.MANAGEMENT_SERVERS, ArrayAttribute.SUPPORTS_VOLUME_PRESENTATION,
        ArrayAttribute.SUPPORTS_VOLUME_UNPRESENTATION, ArrayAttribute.SUPPORTS_ADD_HOSTGROUP,
        ArrayAttribute.SUPPORTS_DELETE_HOSTGROUP));

    /** replication types between arrays */
    private static final List<ArrayReplicationType> REMOTE_TYPES = Arrays.asList(ArrayReplicationType.CONTINUOUS_ACCESS,
        ArrayReplicationType.SYNCHRONOUS_REMOTE_COPY, ArrayReplicationType.ASYNCHRONOUS_REMOTE_COPY,
        ArrayReplicationType.REMOTE_COPY, ArrayReplicationType.REMOTE_COPY_SCHEDULED);

    final ArrayInventory inventory;
    private final String name;
    private final String displayName;
    private final ArrayType type;
    private final ArrayModel model;
    private final String firmware;
    private final List<ArrayReplicationType> replicationTypes;
    private final List<String> parkingLocations;

    /** the first manager is the active one */
    final List<StubManagementServer> managers = new ArrayList<StubManagementServer>();
    final List<StubController> controllers = new ArrayList<StubController>();
    final List<StubPort> ports = new ArrayList<StubPort>();
    final List<WWN> hostPorts = new ArrayList<WWN>();
    final List<StubPool> pools = new ArrayList<StubPool>();
    final List<StubArrayDisk> disks = new ArrayList<StubArrayDisk>();
    final List<StubPath> paths = new ArrayList<StubPath>();
    /** replicas whose source disk lies on this array */
    final List<StubReplica> replicas = new ArrayList<StubReplica>();
    final List<StubHostGroup> hostGroups = new ArrayList<StubHostGroup>();

    StubArray(ArrayInventory inventory, String name, String displayName, ArrayType type, ArrayModel model,
              String firmware, List<ArrayReplicationType> replicationTypes, List<String> parkingLocations)
    {
        this.inventory = inventory;
        this.name = name;
        this.displayName = displayName;
        this.type = type;
        this.model = model;
        this.firmware = firmware;
        this.replicationTypes = replicationTypes;
        this.parkingLocations = parkingLocations;
    }

    ArrayModel getModel()
    {
        return model;
    }

    StubController controller(String id)
    {
        for (StubController controller : controllers)
        {
            if (controller.getID().equals(id))
            {
                return controller;
            }
        }
        return null;
    }

    StubPool pool(String id)
    {
        for (StubPool pool : pools)
        {
            if (pool.getIdentifier().equals(id))
            {
                return pool;
            }
        }
        return null;
    }

    StubArrayDisk disk(String id)
    {
        for (StubArrayDisk disk : disks)
        {
            if (disk.getIdentifier().equals(id))
            {
                return disk;
            }
        }
        return null;
    }

    StubArrayDisk diskByName(String diskName)
    {
        for (StubArrayDisk disk : disks)
        {
            if (disk.name.equals(diskName))
            {
                return disk;
            }
        }
        return null;
    }

    StubPort port(WWN wwn)
    {
        for (StubPort port : ports)
        {
            if (port.getIdentifier().equals(wwn))
            {
                return port;
            }
        }
        return null;
    }

    /**
     * @return the replica from source to target on this array
     * @throws ArrayCommunicationException if the two disks are no pair
     */
    private StubReplica pair(ArrayDisk source, ArrayDisk target) throws ArrayCommunicationException
    {
        for (StubReplica replica : replicas)
        {
            if (replica.source == source && replica.target == target)
            {
                return replica;
            }
        }
        throw new ArrayCommunicationException("The disks " + source.getIdentifier() + " and "
            + (target == null ? null : target.getIdentifier()) + " form no pair on array " + name + ".");
    }

    private List<StubReplica> pairs(List<? extends ArrayDisk> sources, List<? extends ArrayDisk> targets)
        throws ArrayCommunicationException
    {
        List<StubReplica> result = new ArrayList<StubReplica>();
        for (int i = 0; i < sources.size(); i++)
        {
            result.add(pair(sources.get(i), targets.get(i)));
        }
        return result;
    }

    /** the pairs whose target is one of the given disks */
    private List<StubReplica> pairsOfTargets(List<? extends ArrayDisk> targets) throws ArrayCommunicationException
    {
        List<StubReplica> result = new ArrayList<StubReplica>();
        for (ArrayDisk target : targets)
        {
            StubArrayDisk disk = (StubArrayDisk) target;
            if (disk.source() == null)
            {
                throw new ArrayCommunicationException("The disk " + disk.getIdentifier() + " is no clone on array " + name + ".");
            }
            result.add(disk.source());
        }
        return result;
    }

    private void setStatus(List<StubReplica> pairs, ArrayReplicationStatus status)
    {
        for (StubReplica replica : pairs)
        {
            replica.status = status;
        }
    }

    private void checkSupported(ArrayReplicationType replicationType)
    {
        if (replicationType != null && !replicationTypes.contains(replicationType))
        {
            throw new UnsupportedOperationException("Array " + name + " does not support " + replicationType + ".");
        }
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public ArrayType getType()
    {
        return type;
    }

    public ArrayDisk getArrayDisk(String diskId)
    {
        synchronized (inventory)
        {
            return disk(diskId);
        }
    }

    public List<StubArrayDisk> getArrayDisks(List<String> diskIds)
    {
        synchronized (inventory)
        {
            List<StubArrayDisk> result = new ArrayList<StubArrayDisk>();
            for (String diskId : diskIds)
            {
                result.add(disk(diskId));
            }
            return result;
        }
    }

    public List<StubArrayDisk> getArrayDisks()
    {
        synchronized (inventory)
        {
            return new ArrayList<StubArrayDisk>(disks);
        }
    }

    public List<WWN> getArrayPortWWNs()
    {
        synchronized (inventory)
        {
            List<WWN> result = new ArrayList<WWN>();
            for (StubPort port : ports)
            {
                result.add(port.getIdentifier());
            }
            return result;
        }
    }

    public StubPort getArrayPort(WWN portWWN)
    {
        synchronized (inventory)
        {
            return port(portWWN);
        }
    }

    public List<StubPort> getArrayPorts()
    {
        synchronized (inventory)
        {
            return new ArrayList<StubPort>(ports);
        }
    }

    public List<String> getProcessorIdentifiers()
    {
        synchronized (inventory)
        {
            List<String> result = new ArrayList<String>();
            for (StubController controller : controllers)
            {
                result.add(controller.getID());
            }
            return result;
        }
    }

    public List<? extends ArrayDisk> preSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType,
        List<Map<DiskPropertyType, String>> pairCloneProps) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            pairs(sourceDiskList, targetDiskList);
            return targetDiskList;
        }
    }

    public void cleanupPreSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            pairs(sourceDiskList, targetDiskList);
        }
    }

    public List<? extends ArrayDisk> suspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType,
        List<Map<DiskPropertyType, String>> pairCloneProps) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            setStatus(pairs(sourceDiskList, targetDiskList), ArrayReplicationStatus.SUSPEND);
            return targetDiskList;
        }
    }

    /**
     * Undoes suspendClone: the pairs are in sync again.
     */
    public void cleanupSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            setStatus(pairs(sourceDiskList, targetDiskList), ArrayReplicationStatus.PAIR);
        }
    }

    public void postSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            pairs(sourceDiskList, targetDiskList);
        }
    }

    public void cleanupPostSuspendClone(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList, ArrayReplicationType replicationType) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            pairs(sourceDiskList, targetDiskList);
        }
    }

    /**
     * Presented disks are refused; their paths must be removed first. The replicas from or to the
     * disks go with them, on whichever array they are kept.
     */
    public void delete(List<? extends ArrayDisk> arrayDisks, ArrayReplicationType replicationType)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            for (ArrayDisk disk : arrayDisks)
            {
                if (!((StubArrayDisk) disk).getPresentationPaths().isEmpty())
                {
                    throw new ArrayCommunicationException("The disk " + disk.getIdentifier() + " on array " + name
                        + " is still presented.");
                }
            }
            for (ArrayDisk disk : arrayDisks)
            {
                disks.remove(disk);
                for (StubArray array : inventory.getArrays(Arrays.asList(ArrayType.values())))
                {
                    for (StubReplica replica : new ArrayList<StubReplica>(array.replicas))
                    {
                        if (replica.source == disk || replica.target == disk)
                        {
                            array.replicas.remove(replica);
                        }
                    }
                }
            }
        }
    }

    public boolean supportsParking()
    {
        return !parkingLocations.isEmpty();
    }

    public List<String> getParkingLocations()
    {
        if (!supportsParking())
        {
            throw new UnsupportedOperationException("Array " + name + " has no parking locations.");
        }
        return new ArrayList<String>(parkingLocations);
    }

    public void moveParkingLot(String existingLocationIdentifier, String targetLocationIdentifier,
        String parkingLotName, String description) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            checkParkingLocation(targetLocationIdentifier);
            for (StubArrayDisk disk : disks)
            {
                if ((existingLocationIdentifier + "/" + parkingLotName).equals(disk.parkingLot))
                {
                    disk.parkingLot = targetLocationIdentifier + "/" + parkingLotName;
                }
            }
        }
    }

    private void checkParkingLocation(String parkingLocationId) throws ArrayCommunicationException
    {
        if (!getParkingLocations().contains(parkingLocationId))
        {
            throw new ArrayCommunicationException("Array " + name + " has no parking location " + parkingLocationId + ".");
        }
    }

    public void parkDisks(List<? extends ArrayDisk> arrayDisks, String parkingLotName, String parkingLocationId)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            checkParkingLocation(parkingLocationId);
            for (ArrayDisk disk : arrayDisks)
            {
                ((StubArrayDisk) disk).parkingLot = parkingLocationId + "/" + parkingLotName;
            }
        }
    }

    public void unparkDisks(List<? extends ArrayDisk> arrayDisks, String parkingLotName, String parkingLocationId)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            checkParkingLocation(parkingLocationId);
            for (ArrayDisk disk : arrayDisks)
            {
                ((StubArrayDisk) disk).parkingLot = null;
            }
        }
    }

    /**
     * Ready when a pool has room for a new disk.
     */
    public boolean isReadyToProvision()
    {
        synchronized (inventory)
        {
            for (StubPool pool : pools)
            {
                if (pool.available() > 0)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * DiskPropertyType names no property, so each disk gets an empty map.
     */
    public List<Map<DiskPropertyType, List<String>>> getSupportedProperties(List<ArrayDisk> arrayDiskList,
        ArrayReplicationType replicationType)
    {
        List<Map<DiskPropertyType, List<String>>> result = new ArrayList<Map<DiskPropertyType, List<String>>>();
        for (int i = 0; i < arrayDiskList.size(); i++)
        {
            result.add(new HashMap<DiskPropertyType, List<String>>());
        }
        return result;
    }

    /**
     * DiskPropertyType names no property to create a disk from; disks are created with createDisks.
     */
    public List<? extends ArrayDisk> createArrayDisks(List<Map<DiskPropertyType, String>> diskProperties)
    {
        throw new UnsupportedOperationException("Create disks of array " + name + " from disk attributes.");
    }

    /**
     * Each map needs STORAGE_POOL_ID and REQUESTED_CAPACITY (MB); DISK_NAME, IS_THIN_PROVISIONED and
     * COMMENTS are optional.
     */
    public List<StubArrayDisk> createDisks(List<Map<ArrayDiskAttribute, List<String>>> attrs)
        throws DiskCreationException
    {
        synchronized (inventory)
        {
            List<StubArrayDisk> created = new ArrayList<StubArrayDisk>();
            for (Map<ArrayDiskAttribute, List<String>> attributes : attrs)
            {
                StubPool pool = pool(getSingleAttributeValue(attributes, ArrayDiskAttribute.STORAGE_POOL_ID));
                String capacity = getSingleAttributeValue(attributes, ArrayDiskAttribute.REQUESTED_CAPACITY);
                if (pool == null || capacity == null)
                {
                    throw new DiskCreationException("A disk on array " + name + " needs an existing storage pool and a capacity.");
                }
                long size = Long.parseLong(capacity);
                if (size <= 0 || size > pool.available())
                {
                    throw new DiskCreationException("Storage pool " + pool.getDisplayName() + " has no room for " + size + " MB.");
                }
                String id = inventory.newIdentifier(pool.getIdentifier());
                String diskName = getSingleAttributeValue(attributes, ArrayDiskAttribute.DISK_NAME);
                String thin = getSingleAttributeValue(attributes, ArrayDiskAttribute.IS_THIN_PROVISIONED);
                // The disk id is made from the pool id and a running number, and the LUN WWN from
                // the hash of array name and id; a real array assigns both itself.
                StubArrayDisk disk = new StubArrayDisk(this, id, diskName == null ? id : diskName, pool, size,
                    String.format("6000C0DE%024X", Math.abs((long) (name + id).hashCode())), Boolean.parseBoolean(thin));
                disk.comments = getSingleAttributeValue(attributes, ArrayDiskAttribute.COMMENTS);
                disks.add(disk);
                created.add(disk);
            }
            return created;
        }
    }

    /**
     * Applies COMMENTS and REQUESTED_CAPACITY (a resize) per disk; other attributes are refused.
     */
    public List<? extends ArrayDisk> modifyDisks(List<? extends ArrayDisk> disks,
        List<Map<ArrayDiskAttribute, List<String>>> attrs) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            for (Map<ArrayDiskAttribute, List<String>> attributes : attrs)
            {
                if (!StubArrayFactory.MODIFY_DISK_ATTRIBUTES.containsAll(attributes.keySet()))
                {
                    throw new ArrayCommunicationException("Only " + StubArrayFactory.MODIFY_DISK_ATTRIBUTES
                        + " of a disk on array " + name + " can be modified.");
                }
            }
            for (int i = 0; i < disks.size(); i++)
            {
                StubArrayDisk disk = (StubArrayDisk) disks.get(i);
                Map<ArrayDiskAttribute, List<String>> attributes = attrs.get(i);
                if (attributes.containsKey(ArrayDiskAttribute.REQUESTED_CAPACITY))
                {
                    resize(disk, Long.parseLong(getSingleAttributeValue(attributes, ArrayDiskAttribute.REQUESTED_CAPACITY)));
                }
                if (attributes.containsKey(ArrayDiskAttribute.COMMENTS))
                {
                    disk.comments = getSingleAttributeValue(attributes, ArrayDiskAttribute.COMMENTS);
                }
            }
            return disks;
        }
    }

    private void resize(StubArrayDisk disk, long newSize) throws ArrayCommunicationException
    {
        if (newSize < disk.size || newSize - disk.size > disk.pool.available())
        {
            throw new ArrayCommunicationException("The disk " + disk.getIdentifier() + " cannot be resized from "
                + disk.size + " MB to " + newSize + " MB.");
        }
        disk.size = newSize;
    }

    /**
     * Each clone or snapshot is a new disk in the source's pool, paired with its source; clones
     * start copying, snapshots are in sync at once.
     */
    public List<StubArrayDisk> createClone(List<? extends ArrayDisk> sourceDiskList,
        ArrayReplicationType arrayReplicationType, List<Map<DiskPropertyType, String>> diskPropertiesList)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            checkSupported(arrayReplicationType);
            boolean snapshot = StubArrayDisk.SNAPSHOT_TYPES.contains(arrayReplicationType);
            List<Map<ArrayDiskAttribute, List<String>>> attrs = new ArrayList<Map<ArrayDiskAttribute, List<String>>>();
            for (ArrayDisk source : sourceDiskList)
            {
                StubArrayDisk disk = (StubArrayDisk) source;
                Map<ArrayDiskAttribute, List<String>> attributes = new HashMap<ArrayDiskAttribute, List<String>>();
                attributes.put(ArrayDiskAttribute.STORAGE_POOL_ID, Collections.singletonList(disk.pool.getIdentifier()));
                attributes.put(ArrayDiskAttribute.REQUESTED_CAPACITY, Collections.singletonList(Long.toString(disk.size)));
                attributes.put(ArrayDiskAttribute.DISK_NAME, Collections.singletonList(disk.name + (snapshot ? "-snap" : "-clone")));
                attrs.add(attributes);
            }
            List<StubArrayDisk> targets;
            try
            {
                targets = createDisks(attrs);
            }
            catch (DiskCreationException e)
            {
                throw new ArrayCommunicationException(e.getMessage(), e);
            }
            for (int i = 0; i < targets.size(); i++)
            {
                replicas.add(new StubReplica((StubArrayDisk) sourceDiskList.get(i), targets.get(i), null, null,
                    arrayReplicationType, snapshot ? ArrayReplicationStatus.PAIR : ArrayReplicationStatus.COPY, ""));
            }
            return targets;
        }
    }

    /**
     * The copy finishes at once.
     */
    public void waitForCloneSync(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList,
        ArrayReplicationType replicationType) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            List<StubReplica> pairs = pairs(sourceDiskList, targetDiskList);
            for (StubReplica replica : pairs)
            {
                if (replica.status == ArrayReplicationStatus.COPY)
                {
                    replica.status = ArrayReplicationStatus.PAIR;
                }
            }
        }
    }

    public void waitForSuspendSync(List<? extends ArrayDisk> sourceDiskList, ArrayReplicationType replicationType)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            for (ArrayDisk source : sourceDiskList)
            {
                for (StubReplica replica : replicas)
                {
                    if (replica.source == source && replica.status == ArrayReplicationStatus.SUSPEND_COPY)
                    {
                        // Moves SUSPEND_COPY straight to SUSPEND without waiting, whereas a real
                        // array leaves that state only once its copy has ended.
                        replica.status = ArrayReplicationStatus.SUSPEND;
                    }
                }
            }
        }
    }

    public void preSplitClone(List<? extends ArrayDisk> cloneDiskList, ArrayReplicationType replicationType)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            pairsOfTargets(cloneDiskList);
        }
    }

    /**
     * The clones become independent disks.
     */
    public void splitClone(List<? extends ArrayDisk> cloneDiskList, ArrayReplicationType replicationType)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            replicas.removeAll(pairsOfTargets(cloneDiskList));
        }
    }

    public void postSplitClone(List<? extends ArrayDisk> cloneDiskList, ArrayReplicationType replicationType)
    {
    }

    public void preResyncClone(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList,
        ArrayReplicationType replicationType) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            pairs(sourceDiskList, targetDiskList);
        }
    }

    public void resyncClone(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList,
        ArrayReplicationType blockCloneTypeLocal) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            setStatus(pairs(sourceDiskList, targetDiskList), ArrayReplicationStatus.PAIR);
        }
    }

    public void postResyncClone(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList,
        ArrayReplicationType replicationType) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            pairs(sourceDiskList, targetDiskList);
        }
    }

    /**
     * @return the source disks whose pair with the given target is in sync
     */
    public List<ArrayDisk> checkPairStatus(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList)
    {
        synchronized (inventory)
        {
            List<ArrayDisk> result = new ArrayList<ArrayDisk>();
            List<ArrayReplicationStatus> statuses = getPairStatus(sourceDiskList, targetDiskList);
            for (int i = 0; i < statuses.size(); i++)
            {
                if (statuses.get(i) == ArrayReplicationStatus.PAIR)
                {
                    result.add(sourceDiskList.get(i));
                }
            }
            return result;
        }
    }

    /**
     * Disks that form no pair are SMPLEX.
     */
    public List<ArrayReplicationStatus> getPairStatus(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList)
    {
        synchronized (inventory)
        {
            List<ArrayReplicationStatus> result = new ArrayList<ArrayReplicationStatus>();
            for (int i = 0; i < sourceDiskList.size(); i++)
            {
                try
                {
                    result.add(pair(sourceDiskList.get(i), targetDiskList.get(i)).status);
                }
                catch (ArrayCommunicationException e)
                {
                    result.add(ArrayReplicationStatus.SMPLEX);
                }
            }
            return result;
        }
    }

    public ArrayReplicationStatus getOverallPairStatus(List<? extends ArrayDisk> sourceDiskList,
        List<? extends ArrayDisk> targetDiskList) throws InconsistentGroupStatusException
    {
        Set<ArrayReplicationStatus> statuses = new LinkedHashSet<ArrayReplicationStatus>(getPairStatus(sourceDiskList, targetDiskList));
        if (statuses.size() != 1)
        {
            throw new InconsistentGroupStatusException("The pairs on array " + name + " are in the states " + statuses + ".");
        }
        return statuses.iterator().next();
    }

    /**
     * @return the share of the pairs, in percent, whose copy is complete
     */
    public Integer getOverallCopyProgress(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList)
    {
        List<ArrayReplicationStatus> statuses = getPairStatus(sourceDiskList, targetDiskList);
        if (statuses.isEmpty())
        {
            return 100;
        }
        int copied = 0;
        for (ArrayReplicationStatus status : statuses)
        {
            if (status != ArrayReplicationStatus.COPY && status != ArrayReplicationStatus.SMPLEX)
            {
                copied++;
            }
        }
        return copied * 100 / statuses.size();
    }

    public void resize(List<? extends ArrayDisk> disks, List<Long> newDiskSizeList) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            for (int i = 0; i < disks.size(); i++)
            {
                resize((StubArrayDisk) disks.get(i), newDiskSizeList.get(i));
            }
        }
    }

    public boolean isCloneSupported(ArrayReplicationType replicationType)
    {
        return replicationTypes.contains(replicationType) && !REMOTE_TYPES.contains(replicationType);
    }

    public boolean isCloneSplitSupported(ArrayReplicationType replicationType)
    {
        return isCloneSupported(replicationType) && !StubArrayDisk.SNAPSHOT_TYPES.contains(replicationType);
    }

    public boolean isCloneResyncSupported(ArrayReplicationType replicationType)
    {
        return isCloneSupported(replicationType);
    }

    /**
     * No step beyond the common sequence is needed.
     */
    public List<CloneStepRequirement> getCloneStepRequirements(List<? extends ArrayDisk> sourceDiskList,
        ArrayReplicationType replicationType)
    {
        checkSupported(replicationType);
        return new ArrayList<CloneStepRequirement>();
    }

    public Map<ArrayAttribute, List<String>> queryAttributes(List<ArrayAttribute> attrs)
    {
        synchronized (inventory)
        {
            long total = 0;
            long used = 0;
            boolean thin = false;
            for (StubPool pool : pools)
            {
                total += pool.capacity;
                used += pool.used();
                thin |= pool.thin;
            }
            Set<String> protocols = new LinkedHashSet<String>();
            for (StubPort port : ports)
            {
                protocols.add(port.protocol.toString());
            }
            List<String> servers = new ArrayList<String>();
            for (StubManagementServer server : managers)
            {
                servers.add(server.getServerName());
            }
            List<String> cloneTypes = new ArrayList<String>();
            List<String> splitTypes = new ArrayList<String>();
            List<String> remoteTypes = new ArrayList<String>();
            for (ArrayReplicationType replicationType : replicationTypes)
            {
                (isCloneSupported(replicationType) ? cloneTypes : remoteTypes).add(replicationType.toString());
                if (isCloneSplitSupported(replicationType))
                {
                    splitTypes.add(replicationType.toString());
                }
            }
            List<String> allTypes = new ArrayList<String>(cloneTypes);
            allTypes.addAll(remoteTypes);
            Map<ArrayAttribute, List<String>> values = new HashMap<ArrayAttribute, List<String>>();
            values.put(ArrayAttribute.IDENTIFIER, Collections.singletonList(name));
            values.put(ArrayAttribute.OBJECT_ID, Collections.singletonList(name));
            values.put(ArrayAttribute.NAME, Collections.singletonList(displayName));
            values.put(ArrayAttribute.TYPE, Collections.singletonList(type.toString()));
            values.put(ArrayAttribute.MODEL, Collections.singletonList(model.toString()));
            values.put(ArrayAttribute.FIRMWARE_VERSION, Collections.singletonList(firmware));
            // Health is always GOOD in this stub, whatever the model holds; a real array reports
            // its own state.
            values.put(ArrayAttribute.OVERALL_HEALTH_STATUS, Collections.singletonList(ArrayHealth.GOOD.toString()));
            values.put(ArrayAttribute.TOTAL_CAPACITY, Collections.singletonList(Long.toString(total)));
            values.put(ArrayAttribute.USED_CAPACITY, Collections.singletonList(Long.toString(used)));
            values.put(ArrayAttribute.FREE_CAPACITY, Collections.singletonList(Long.toString(total - used)));
            values.put(ArrayAttribute.SUPPORTED_CREATE_REPLICATION_TYPES, allTypes);
            values.put(ArrayAttribute.SUPPORTED_SPLIT_REPLICATION_TYPES, splitTypes);
            values.put(ArrayAttribute.SUPPORTED_RESYNC_REPLICATION_TYPES, cloneTypes);
            values.put(ArrayAttribute.SUPPORTED_CHANGE_REPLICATION_DIRECTION_REPLICATION_TYPES, remoteTypes);
            values.put(ArrayAttribute.SUPPORTS_THIN_PROVISIONING, Collections.singletonList(Boolean.toString(thin)));
            values.put(ArrayAttribute.SUPPORTED_PROTOCOLS, new ArrayList<String>(protocols));
            values.put(ArrayAttribute.MANAGEMENT_SERVERS, servers);
            values.put(ArrayAttribute.SUPPORTS_VOLUME_PRESENTATION, Collections.singletonList("true"));
            values.put(ArrayAttribute.SUPPORTS_VOLUME_UNPRESENTATION, Collections.singletonList("true"));
            values.put(ArrayAttribute.SUPPORTS_ADD_HOSTGROUP, Collections.singletonList("true"));
            values.put(ArrayAttribute.SUPPORTS_DELETE_HOSTGROUP, Collections.singletonList("true"));
            values.keySet().retainAll(attrs);
            return values;
        }
    }

    public List<ArrayAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public boolean isManagedByManagementServer()
    {
        return !managers.isEmpty();
    }

    public List<StubController> getArrayControllers()
    {
        synchronized (inventory)
        {
            return new ArrayList<StubController>(controllers);
        }
    }

    public ArrayController getArrayController(String id)
    {
        synchronized (inventory)
        {
            return controller(id);
        }
    }

    public List<StubManagementServer> getActiveManagementServers()
    {
        synchronized (inventory)
        {
            return managers.isEmpty() ? new ArrayList<StubManagementServer>()
                : new ArrayList<StubManagementServer>(managers.subList(0, 1));
        }
    }

    public ArrayManagementServer getManagementServer(String managementServerId)
    {
        synchronized (inventory)
        {
            for (StubManagementServer server : managers)
            {
                if (server.getServerName().equals(managementServerId))
                {
                    return server;
                }
            }
            return null;
        }
    }

    public List<StubManagementServer> getPassiveManagementServers()
    {
        synchronized (inventory)
        {
            return managers.isEmpty() ? new ArrayList<StubManagementServer>()
                : new ArrayList<StubManagementServer>(managers.subList(1, managers.size()));
        }
    }

    public List<StubPath> getHostPaths(List<WWN> hostWWNList)
    {
        synchronized (inventory)
        {
            List<StubPath> result = new ArrayList<StubPath>();
            for (StubPath path : paths)
            {
                if (hostWWNList.contains(path.getHostPortWWN()))
                {
                    result.add(path);
                }
            }
            return result;
        }
    }

    /**
     * @return for each host port WWN that belongs to host groups, the requested attributes of
     *         those groups
     */
    public Map<WWN, List<Map<ArrayHostGroupAttribute, List<String>>>> getArrayHostGroupAttributes(List<WWN> hostWWNList,
        List<ArrayHostGroupAttribute> attributesToFetch)
    {
        synchronized (inventory)
        {
            Map<WWN, List<Map<ArrayHostGroupAttribute, List<String>>>> result =
                new HashMap<WWN, List<Map<ArrayHostGroupAttribute, List<String>>>>();
            for (WWN hostWWN : hostWWNList)
            {
                for (StubHostGroup group : getHostGroupsByWWNs(Collections.singletonList(hostWWN)))
                {
                    if (!result.containsKey(hostWWN))
                    {
                        result.put(hostWWN, new ArrayList<Map<ArrayHostGroupAttribute, List<String>>>());
                    }
                    result.get(hostWWN).add(group.queryAttributes(attributesToFetch));
                }
            }
            return result;
        }
    }

    public List<StubPath> getPaths(List<WWN> hostWWNList, List<ArrayDisk> disks)
    {
        synchronized (inventory)
        {
            List<StubPath> result = new ArrayList<StubPath>();
            for (StubPath path : getHostPaths(hostWWNList))
            {
                if (disks.contains(path.getArrayDisk()))
                {
                    result.add(path);
                }
            }
            return result;
        }
    }

    public List<StubPath> getDiskPaths(List<ArrayDisk> disks)
    {
        synchronized (inventory)
        {
            List<StubPath> result = new ArrayList<StubPath>();
            for (StubPath path : paths)
            {
                if (disks.contains(path.getArrayDisk()))
                {
                    result.add(path);
                }
            }
            return result;
        }
    }

    /**
     * Callers give the array port first and the host port second.
     */
    public StubPath getPath(WWN arrayPortWWN, WWN hostPortWWN, long lun)
    {
        synchronized (inventory)
        {
            for (StubPath path : paths)
            {
                if (path.getArrayPortWWN().equals(arrayPortWWN) && path.getHostPortWWN().equals(hostPortWWN)
                    && path.getLUN().longValue() == lun)
                {
                    return path;
                }
            }
            return null;
        }
    }

    public ArrayController getArrayController(WWN controllerPortWWN)
    {
        synchronized (inventory)
        {
            StubPort port = port(controllerPortWWN);
            return port == null ? null : port.controller;
        }
    }

    public List<ArrayController> getArrayControllers(List<WWN> controllerPortWWNList)
    {
        List<ArrayController> result = new ArrayList<ArrayController>();
        for (WWN wwn : controllerPortWWNList)
        {
            result.add(getArrayController(wwn));
        }
        return result;
    }

    /**
     * @return for each replication type of the array, how many more replicas the disks may get
     *         (one source disk holds at most 8 replicas)
     */
    public Map<ArrayReplicationType, Integer> getAvailableReplicationTypes(List<ArrayDisk> disks)
    {
        synchronized (inventory)
        {
            int most = 0;
            for (ArrayDisk disk : disks)
            {
                most = Math.max(most, ((StubArrayDisk) disk).getReplications().size());
            }
            Map<ArrayReplicationType, Integer> result = new HashMap<ArrayReplicationType, Integer>();
            for (ArrayReplicationType replicationType : replicationTypes)
            {
                result.put(replicationType, 8 - most);
            }
            return result;
        }
    }

    public List<? extends ArrayDisk> present(List<WWN> hostWWNList, List<? extends ArrayDisk> disks, List<Long> luns)
        throws ArrayCommunicationException
    {
        return present(hostWWNList, disks, luns, null, false);
    }

    /**
     * Presents each disk at its LUN (the lowest free one when none is given) to every host port,
     * through the first array port of the host port's protocol. Existing paths of a disk to one of
     * the host ports are replaced when isReaplceExisting is set and refused otherwise.
     */
    public List<? extends ArrayDisk> present(List<WWN> hostWWNList, List<? extends ArrayDisk> disks, List<Long> luns,
        List<Map<ArrayDiskPresentationPathAttribute, List<String>>> attributes, boolean isReaplceExisting)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            Map<WWN, StubPort> arrayPorts = new HashMap<WWN, StubPort>();
            for (WWN hostWWN : hostWWNList)
            {
                if (!hostPorts.contains(hostWWN))
                {
                    throw new ArrayCommunicationException("Array " + name + " does not see host port " + hostWWN + ".");
                }
                StubPort port = null;
                for (StubPort candidate : ports)
                {
                    if (port == null && candidate.protocol == hostWWN.getProtocol())
                    {
                        port = candidate;
                    }
                }
                if (port == null)
                {
                    throw new ArrayCommunicationException("Array " + name + " has no " + hostWWN.getProtocol() + " port.");
                }
                arrayPorts.put(hostWWN, port);
            }
            for (int i = 0; i < disks.size(); i++)
            {
                StubArrayDisk disk = (StubArrayDisk) disks.get(i);
                for (WWN hostWWN : hostWWNList)
                {
                    for (StubPath path : getPaths(Collections.singletonList(hostWWN), Collections.<ArrayDisk>singletonList(disk)))
                    {
                        if (!isReaplceExisting)
                        {
                            throw new ArrayCommunicationException("The disk " + disk.getIdentifier() + " is already presented to " + hostWWN + ".");
                        }
                        paths.remove(path);
                    }
                    Long lun = luns != null && i < luns.size() ? luns.get(i) : null;
                    if (lun == null)
                    {
                        lun = 1L;
                        while (usedLUN(hostWWN, lun))
                        {
                            lun++;
                        }
                    }
                    else if (usedLUN(hostWWN, lun))
                    {
                        throw new ArrayCommunicationException("LUN " + lun + " of host port " + hostWWN + " is in use on array " + name + ".");
                    }
                    paths.add(new StubPath(disk, arrayPorts.get(hostWWN).getIdentifier(), hostWWN, lun));
                }
            }
            return disks;
        }
    }

    private boolean usedLUN(WWN hostWWN, long lun)
    {
        for (StubPath path : paths)
        {
            if (path.getHostPortWWN().equals(hostWWN) && path.getLUN().longValue() == lun)
            {
                return true;
            }
        }
        return false;
    }

    public void unpresent(List<WWN> hostWWNList, List<? extends ArrayDisk> arrayDiskList)
    {
        unpresent(hostWWNList, arrayDiskList, false);
    }

    /**
     * Removes the paths of the disks to the host ports. Unless pathsOnly is set, host ports left
     * without any path also leave their host groups.
     */
    public void unpresent(List<WWN> hostWWNList, List<? extends ArrayDisk> arrayDiskList, boolean pathsOnly)
    {
        synchronized (inventory)
        {
            paths.removeAll(getPaths(hostWWNList, new ArrayList<ArrayDisk>(arrayDiskList)));
            if (!pathsOnly)
            {
                for (WWN hostWWN : hostWWNList)
                {
                    if (getHostPaths(Collections.singletonList(hostWWN)).isEmpty())
                    {
                        for (StubHostGroup group : hostGroups)
                        {
                            group.portWWNs.remove(hostWWN);
                        }
                    }
                }
            }
        }
    }

    public List<StubPool> getAllStoragePools()
    {
        synchronized (inventory)
        {
            return new ArrayList<StubPool>(pools);
        }
    }

    public StubPool getStoragePool(String poolIdentifier)
    {
        synchronized (inventory)
        {
            return pool(poolIdentifier);
        }
    }

    public List<StubPool> getStoragePools(List<String> poolIdentifiers)
    {
        synchronized (inventory)
        {
            List<StubPool> result = new ArrayList<StubPool>();
            for (String id : poolIdentifiers)
            {
                result.add(pool(id));
            }
            return result;
        }
    }

    /**
     * Needs NAME; PORT_WWNS and OPERATING_SYSTEM are optional.
     */
    public ArrayHostGroup createHostGroup(Map<ArrayHostGroupAttribute, List<String>> attributes)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            String groupName = getSingleAttributeValue(attributes, ArrayHostGroupAttribute.NAME);
            if (groupName == null)
            {
                throw new ArrayCommunicationException("A host group on array " + name + " needs a name.");
            }
            StubHostGroup group = new StubHostGroup(this, inventory.newIdentifier("HG"), groupName,
                getSingleAttributeValue(attributes, ArrayHostGroupAttribute.OPERATING_SYSTEM));
            group.addPorts(attributes.get(ArrayHostGroupAttribute.PORT_WWNS));
            hostGroups.add(group);
            return group;
        }
    }

    public void deleteHostGroup(ArrayHostGroup hostGroup) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            if (!hostGroups.remove(hostGroup))
            {
                throw new ArrayCommunicationException("Array " + name + " has no host group " + hostGroup.getIdentifier() + ".");
            }
        }
    }

    public List<StubHostGroup> getHostGroups()
    {
        synchronized (inventory)
        {
            return new ArrayList<StubHostGroup>(hostGroups);
        }
    }

    public List<StubHostGroup> getHostGroupsByIDs(List<String> identifierList)
    {
        synchronized (inventory)
        {
            List<StubHostGroup> result = new ArrayList<StubHostGroup>();
            for (StubHostGroup group : hostGroups)
            {
                if (identifierList.contains(group.getIdentifier()))
                {
                    result.add(group);
                }
            }
            return result;
        }
    }

    public List<StubHostGroup> getHostGroupsByWWNs(List<WWN> hostWWNList)
    {
        synchronized (inventory)
        {
            List<StubHostGroup> result = new ArrayList<StubHostGroup>();
            for (StubHostGroup group : hostGroups)
            {
                if (!Collections.disjoint(group.portWWNs, hostWWNList))
                {
                    result.add(group);
                }
            }
            return result;
        }
    }

    public List<WWN> getHostPortWWNs()
    {
        synchronized (inventory)
        {
            return new ArrayList<WWN>(hostPorts);
        }
    }

    /**
     * The replicas of this array grouped by their DR group name.
     */
    public List<StubReplicaGroup> getReplicaGroups()
    {
        synchronized (inventory)
        {
            Set<String> groups = new LinkedHashSet<String>();
            for (StubReplica replica : replicas)
            {
                if (replica.group.length() > 0)
                {
                    groups.add(replica.group);
                }
            }
            List<StubReplicaGroup> result = new ArrayList<StubReplicaGroup>();
            for (String group : groups)
            {
                result.add(new StubReplicaGroup(this, group));
            }
            return result;
        }
    }

    public StubReplicaGroup getReplicaGroup(String arrayReplicaGroupId)
    {
        synchronized (inventory)
        {
            for (StubReplicaGroup group : getReplicaGroups())
            {
                if (group.getIdentifier().equals(arrayReplicaGroupId))
                {
                    return group;
                }
            }
            return null;
        }
    }

    /**
     * The peer array becomes the source of the groups' replicas whose targets it holds.
     */
    public void changeReplicationDirection(Array peerArray, List<ArrayReplicaGroup> replicationGroups, boolean sameSite)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            StubArray peer = (StubArray) peerArray;
            for (StubReplica replica : replicasOf(replicationGroups))
            {
                if (replica.target == null || replica.target.array != peer)
                {
                    throw new ArrayCommunicationException("The replica of " + replica.source.getIdentifier()
                        + " has no target on array " + peer.getName() + ".");
                }
                replicas.remove(replica);
                peer.replicas.add(new StubReplica(replica.target, replica.source, null, null, replica.type,
                    replica.status, replica.group));
            }
        }
    }

    private List<StubReplica> replicasOf(List<ArrayReplicaGroup> replicationGroups) throws ArrayCommunicationException
    {
        List<StubReplica> result = new ArrayList<StubReplica>();
        for (ArrayReplicaGroup group : replicationGroups)
        {
            if (((StubReplicaGroup) group).array != this)
            {
                throw new ArrayCommunicationException("The replica group " + group.getIdentifier() + " is not on array " + name + ".");
            }
            result.addAll(((StubReplicaGroup) group).getArrayDiskReplicas());
        }
        return result;
    }

    public void suspendReplication(Array peerArray, List<ArrayReplicaGroup> replicationGroups)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            setStatus(replicasOf(replicationGroups), ArrayReplicationStatus.SUSPEND);
        }
    }

    public void resumeReplication(Array peerArray, List<ArrayReplicaGroup> replicationGroups)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            setStatus(replicasOf(replicationGroups), ArrayReplicationStatus.PAIR);
        }
    }

    /**
     * The sources are restored from their targets; the pairs end in sync.
     */
    public void rollback(List<? extends ArrayDisk> sourceDiskList, List<? extends ArrayDisk> targetDiskList)
        throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            for (StubReplica replica : pairs(sourceDiskList, targetDiskList))
            {
                replica.source.size = replica.target.size;
                replica.status = ArrayReplicationStatus.PAIR;
            }
        }
    }

    public List<StubArrayDisk> getArrayDiskByName(List<String> names)
    {
        synchronized (inventory)
        {
            List<StubArrayDisk> result = new ArrayList<StubArrayDisk>();
            for (String diskName : names)
            {
                StubArrayDisk disk = diskByName(diskName);
                if (disk != null)
                {
                    result.add(disk);
                }
            }
            return result;
        }
    }
}
