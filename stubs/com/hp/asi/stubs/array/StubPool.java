/*
 * Stand-in for one storage pool (disk group, CPG, cluster) of a storage array, part of the
 * in-memory model of ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.util.RepositoryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A pool of the model; its capacity is in MB and its disks use it up.
 */
public class StubPool implements ArrayStoragePool
{
    static final List<ArrayStoragePoolAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayStoragePoolAttribute.ID, ArrayStoragePoolAttribute.NAME, ArrayStoragePoolAttribute.ARRAY_TYPE,
        ArrayStoragePoolAttribute.ARRAY_ID, ArrayStoragePoolAttribute.ARRAY_DISPLAY_NAME,
        ArrayStoragePoolAttribute.TOTAL_CAPACITY_RAW, ArrayStoragePoolAttribute.USED_CAPACITY_RAW,
        ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW, ArrayStoragePoolAttribute.PROVISIONED_CAPACITY_RAW,
        ArrayStoragePoolAttribute.AVAILABLE_RAID_TYPES, ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAID,
        ArrayStoragePoolAttribute.THIN_PROVISIONING_SUPPORT, ArrayStoragePoolAttribute.SUPPORTS_THIN_PROVISIONING,
        ArrayStoragePoolAttribute.SUPPORTS_VOLUME_CREATION, ArrayStoragePoolAttribute.SUPPORTS_VOLUME_DELETION,
        ArrayStoragePoolAttribute.SUPPORTS_VOLUME_RESIZE, ArrayStoragePoolAttribute.ARRAY_DISKS,
        ArrayStoragePoolAttribute.DISK_COUNT));

    private final StubArray array;
    private final String id;
    private final String name;
    final long capacity;
    final String raid;
    final boolean thin;
    private final ArrayPoolAccess access;

    StubPool(StubArray array, String id, String name, long capacity, String raid, boolean thin, ArrayPoolAccess access)
    {
        this.array = array;
        this.id = id;
        this.name = name;
        this.capacity = capacity;
        this.raid = raid;
        this.thin = thin;
        this.access = access;
    }

    long used()
    {
        long used = 0;
        for (StubArrayDisk disk : getArrayDisks())
        {
            used += disk.size;
        }
        return used;
    }

    long available()
    {
        return capacity - used();
    }

    public String getIdentifier()
    {
        return id;
    }

    public String getDisplayName()
    {
        return name;
    }

    public StubArray getArray()
    {
        return array;
    }

    /**
     * @return the access configured for the pool in the repository (READ_ONLY until it is set), or
     *         the inventory's when the array is no entity of the repository
     */
    public ArrayPoolAccess getStoragePoolAccess()
    {
        ArrayPoolAccess configured = RepositoryHelper.getStorageArrayPoolAccess(array.getName(), id);
        return configured == null ? access : configured;
    }

    public List<ArrayStoragePoolAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public Map<ArrayStoragePoolAttribute, List<String>> queryAttributes(List<ArrayStoragePoolAttribute> attributesToQuery)
    {
        synchronized (array.inventory)
        {
            List<String> diskIds = new ArrayList<String>();
            for (StubArrayDisk disk : getArrayDisks())
            {
                diskIds.add(disk.getIdentifier());
            }
            String used = Long.toString(used());
            Map<ArrayStoragePoolAttribute, List<String>> values = new HashMap<ArrayStoragePoolAttribute, List<String>>();
            values.put(ArrayStoragePoolAttribute.ID, Collections.singletonList(id));
            values.put(ArrayStoragePoolAttribute.NAME, Collections.singletonList(name));
            values.put(ArrayStoragePoolAttribute.ARRAY_TYPE, Collections.singletonList(array.getType().toString()));
            values.put(ArrayStoragePoolAttribute.ARRAY_ID, Collections.singletonList(array.getName()));
            values.put(ArrayStoragePoolAttribute.ARRAY_DISPLAY_NAME, Collections.singletonList(array.getDisplayName()));
            values.put(ArrayStoragePoolAttribute.TOTAL_CAPACITY_RAW, Collections.singletonList(Long.toString(capacity)));
            values.put(ArrayStoragePoolAttribute.USED_CAPACITY_RAW, Collections.singletonList(used));
            values.put(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW, Collections.singletonList(Long.toString(available())));
            values.put(ArrayStoragePoolAttribute.PROVISIONED_CAPACITY_RAW, Collections.singletonList(used));
            values.put(ArrayStoragePoolAttribute.AVAILABLE_RAID_TYPES, Collections.singletonList(raid));
            values.put(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAID, Collections.singletonList(Long.toString(available())));
            values.put(ArrayStoragePoolAttribute.THIN_PROVISIONING_SUPPORT, Collections.singletonList(Boolean.toString(thin)));
            values.put(ArrayStoragePoolAttribute.SUPPORTS_THIN_PROVISIONING, Collections.singletonList(Boolean.toString(thin)));
            values.put(ArrayStoragePoolAttribute.SUPPORTS_VOLUME_CREATION, Collections.singletonList("true"));
            values.put(ArrayStoragePoolAttribute.SUPPORTS_VOLUME_DELETION, Collections.singletonList("true"));
            values.put(ArrayStoragePoolAttribute.SUPPORTS_VOLUME_RESIZE, Collections.singletonList("true"));
            values.put(ArrayStoragePoolAttribute.ARRAY_DISKS, diskIds);
            values.put(ArrayStoragePoolAttribute.DISK_COUNT, Collections.singletonList(Integer.toString(diskIds.size())));
            values.keySet().retainAll(attributesToQuery);
            return values;
        }
    }

    public List<StubArrayDisk> getArrayDisks()
    {
        synchronized (array.inventory)
        {
            List<StubArrayDisk> result = new ArrayList<StubArrayDisk>();
            for (StubArrayDisk disk : array.disks)
            {
                if (disk.pool == this)
                {
                    result.add(disk);
                }
            }
            return result;
        }
    }
}
