/*
 * Stand-in for one disk (virtual disk, LDEV, volume) of a storage array, part of the in-memory
 * model of ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.enums.ArrayHealth;
import com.hp.asi.core.api.array.enums.ArrayReplicationStatus;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.array.enums.ArrayType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A disk of the model. Its size is in MB, as are its capacity attributes.
 */
public class StubArrayDisk implements ArrayDisk
{
    static final List<ArrayDiskAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayDiskAttribute.DISK_IDENTIFIER, ArrayDiskAttribute.DISK_NAME, ArrayDiskAttribute.LUN_WWN,
        ArrayDiskAttribute.DISK_RAID_LEVEL, ArrayDiskAttribute.IS_THIN_PROVISIONED, ArrayDiskAttribute.IS_REPLICATED,
        ArrayDiskAttribute.USED_CAPACITY, ArrayDiskAttribute.TOTAL_CAPACITY, ArrayDiskAttribute.REQUESTED_CAPACITY,
        ArrayDiskAttribute.ALLOCATED_CAPACITY, ArrayDiskAttribute.HEALTH_STATUS, ArrayDiskAttribute.DISK_GROUP_NAME,
        ArrayDiskAttribute.STORAGE_POOL_ID, ArrayDiskAttribute.STORAGE_POOL_CAPACITY,
        ArrayDiskAttribute.DISK_GROUP_AVAILABLE_CAPACITY, ArrayDiskAttribute.DISK_GROUP_TOTAL_CAPACITY,
        ArrayDiskAttribute.DISK_GROUP_USED_CAPACITY, ArrayDiskAttribute.CLONE_DISKS, ArrayDiskAttribute.COMMENTS));

    /**
     * the families whose disks report their capacity as TOTAL_CAPACITY; the disks of the others,
     * whose pools provision thinly, report ALLOCATED_CAPACITY and REQUESTED_CAPACITY instead
     */
    static final List<ArrayType> TOTAL_CAPACITY_TYPES = Arrays.asList(ArrayType.HP_EVA, ArrayType.HP_MSA, ArrayType.HP_P2000);

    /** replication types whose targets are snapshots rather than full clones */
    static final List<ArrayReplicationType> SNAPSHOT_TYPES = Arrays.asList(ArrayReplicationType.SNAPSHOT,
        ArrayReplicationType.SNAPSHOT_FULLY_ALLOCATED, ArrayReplicationType.SNAPSHOT_ON_DEMAND,
        ArrayReplicationType.VIRTUAL_COPY);

    final StubArray array;
    private final String id;
    String name;
    final StubPool pool;
    long size;
    private final String lunWwn;
    private final boolean thin;
    String comments;
    /** "location/lot" while the disk is parked, else null */
    String parkingLot;

    StubArrayDisk(StubArray array, String id, String name, StubPool pool, long size, String lunWwn, boolean thin)
    {
        this.array = array;
        this.id = id;
        this.name = name;
        this.pool = pool;
        this.size = size;
        this.lunWwn = lunWwn;
        this.thin = thin;
    }

    /**
     * @return the replica of the array whose target is this disk, or null
     */
    StubReplica source()
    {
        synchronized (array.inventory)
        {
            for (StubReplica replica : array.replicas)
            {
                if (replica.target == this)
                {
                    return replica;
                }
            }
            return null;
        }
    }

    private List<StubArrayDisk> targets(boolean snapshots)
    {
        List<StubArrayDisk> result = new ArrayList<StubArrayDisk>();
        for (StubReplica replica : getReplications())
        {
            if (replica.target != null && replica.target.array == array && SNAPSHOT_TYPES.contains(replica.type) == snapshots)
            {
                result.add(replica.target);
            }
        }
        return result;
    }

    public String getIdentifier()
    {
        return id;
    }

    public String getDiskIdentifier()
    {
        return id;
    }

    public String getDiskDisplayName()
    {
        return name;
    }

    public Long getSize()
    {
        return size;
    }

    public StubArray getArray()
    {
        return array;
    }

    public List<StubPath> getPresentationPaths()
    {
        return array.getDiskPaths(Collections.<ArrayDisk>singletonList(this));
    }

    public boolean isSnapshot()
    {
        StubReplica source = source();
        return source != null && SNAPSHOT_TYPES.contains(source.type);
    }

    public List<StubArrayDisk> getSnapshots()
    {
        return targets(true);
    }

    public StubArrayDisk getSnapshotSource()
    {
        return isSnapshot() ? source().source : null;
    }

    public boolean isClone()
    {
        return source() != null && !isSnapshot();
    }

    public ArrayReplicationStatus getClonePairStatus()
    {
        StubReplica source = source();
        return source == null ? ArrayReplicationStatus.SMPLEX : source.status;
    }

    public Double getCloneCopyProgress()
    {
        StubReplica source = source();
        return source == null || source.status == ArrayReplicationStatus.COPY ? 0.0 : 100.0;
    }

    public List<StubArrayDisk> getClones()
    {
        return targets(false);
    }

    /**
     * The source of a clone or of a snapshot: the cache finds the source whose copies changed
     * through it.
     */
    public StubArrayDisk getCloneSource()
    {
        return source() == null ? null : source().source;
    }

    public Map<ArrayDiskAttribute, List<String>> queryAttributes(List<ArrayDiskAttribute> attributeList)
    {
        synchronized (array.inventory)
        {
            List<String> clones = new ArrayList<String>();
            for (StubArrayDisk clone : getClones())
            {
                clones.add(clone.getIdentifier());
            }
            Map<ArrayDiskAttribute, List<String>> values = new HashMap<ArrayDiskAttribute, List<String>>();
            values.put(ArrayDiskAttribute.DISK_IDENTIFIER, Collections.singletonList(id));
            values.put(ArrayDiskAttribute.DISK_NAME, Collections.singletonList(name));
            values.put(ArrayDiskAttribute.LUN_WWN, Collections.singletonList(lunWwn));
            values.put(ArrayDiskAttribute.DISK_RAID_LEVEL, Collections.singletonList(pool.raid));
            values.put(ArrayDiskAttribute.IS_THIN_PROVISIONED, Collections.singletonList(Boolean.toString(thin)));
            values.put(ArrayDiskAttribute.IS_REPLICATED, Collections.singletonList(Boolean.toString(!getReplications().isEmpty())));
            values.put(ArrayDiskAttribute.USED_CAPACITY, Collections.singletonList(Long.toString(size)));
            values.put(ArrayDiskAttribute.TOTAL_CAPACITY, Collections.singletonList(Long.toString(size)));
            values.put(ArrayDiskAttribute.REQUESTED_CAPACITY, Collections.singletonList(Long.toString(size)));
            values.put(ArrayDiskAttribute.ALLOCATED_CAPACITY, Collections.singletonList(Long.toString(size)));
            values.put(ArrayDiskAttribute.HEALTH_STATUS, Collections.singletonList(ArrayHealth.GOOD.toString()));
            values.put(ArrayDiskAttribute.DISK_GROUP_NAME, Collections.singletonList(pool.getDisplayName()));
            values.put(ArrayDiskAttribute.STORAGE_POOL_ID, Collections.singletonList(pool.getIdentifier()));
            values.put(ArrayDiskAttribute.STORAGE_POOL_CAPACITY, Collections.singletonList(Long.toString(pool.capacity)));
            values.put(ArrayDiskAttribute.DISK_GROUP_AVAILABLE_CAPACITY, Collections.singletonList(Long.toString(pool.available())));
            values.put(ArrayDiskAttribute.DISK_GROUP_TOTAL_CAPACITY, Collections.singletonList(Long.toString(pool.capacity)));
            values.put(ArrayDiskAttribute.DISK_GROUP_USED_CAPACITY, Collections.singletonList(Long.toString(pool.used())));
            values.put(ArrayDiskAttribute.CLONE_DISKS, clones);
            if (comments != null)
            {
                values.put(ArrayDiskAttribute.COMMENTS, Collections.singletonList(comments));
            }
            values.keySet().retainAll(attributeList);
            values.keySet().retainAll(getSupportedAttributes());
            return values;
        }
    }

    public List<ArrayDiskAttribute> getSupportedAttributes()
    {
        List<ArrayDiskAttribute> supported = new ArrayList<ArrayDiskAttribute>(ATTRIBUTES);
        supported.removeAll(TOTAL_CAPACITY_TYPES.contains(array.getType())
            ? Arrays.asList(ArrayDiskAttribute.ALLOCATED_CAPACITY, ArrayDiskAttribute.REQUESTED_CAPACITY)
            : Collections.singletonList(ArrayDiskAttribute.TOTAL_CAPACITY));
        return supported;
    }

    /**
     * @return the replicas whose source is this disk
     */
    public List<StubReplica> getReplications()
    {
        synchronized (array.inventory)
        {
            List<StubReplica> result = new ArrayList<StubReplica>();
            for (StubReplica replica : array.replicas)
            {
                if (replica.source == this)
                {
                    result.add(replica);
                }
            }
            return result;
        }
    }

    public StubPool getDiskStoragePool()
    {
        return pool;
    }
}
