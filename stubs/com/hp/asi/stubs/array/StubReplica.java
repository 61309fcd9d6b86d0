/*
 * Stand-in for one replica (clone, snapshot or remote copy) of a storage array disk, part of the
 * in-memory model of ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.ArrayDiskReplica;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.enums.ArrayReplicationStatus;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A replica of the model. Its target disk is null when it lies on an array outside the model;
 * the target's array and disk names are then known only by name.
 */
public class StubReplica implements ArrayDiskReplica
{
    static final List<ArrayDiskReplicaAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayDiskReplicaAttribute.SOURCE_DISK_ID, ArrayDiskReplicaAttribute.SOURCE_DISK_NAME,
        ArrayDiskReplicaAttribute.SOURCE_ARRAY_ID, ArrayDiskReplicaAttribute.SOURCE_ARRAY_NAME,
        ArrayDiskReplicaAttribute.TARGET_DISK_ID, ArrayDiskReplicaAttribute.TARGET_DISK_NAME,
        ArrayDiskReplicaAttribute.TARGET_ARRAY_ID, ArrayDiskReplicaAttribute.TARGET_ARRAY_NAME,
        ArrayDiskReplicaAttribute.REPLICATION_TYPE, ArrayDiskReplicaAttribute.REPLICATION_STATUS,
        ArrayDiskReplicaAttribute.DR_GROUP_NAME, ArrayDiskReplicaAttribute.COPY_PROGRESS));

    final StubArrayDisk source;
    final StubArrayDisk target;
    private final String targetArrayName;
    private final String targetDiskName;
    final ArrayReplicationType type;
    ArrayReplicationStatus status;
    final String group;

    StubReplica(StubArrayDisk source, StubArrayDisk target, String targetArrayName, String targetDiskName,
                ArrayReplicationType type, ArrayReplicationStatus status, String group)
    {
        this.source = source;
        this.target = target;
        this.targetArrayName = target == null ? targetArrayName : target.array.getName();
        this.targetDiskName = target == null ? targetDiskName : target.name;
        this.type = type;
        this.status = status;
        this.group = group;
    }

    public StubArrayDisk getSourceDisk()
    {
        return source;
    }

    public StubArray getSourceDiskArray()
    {
        return source.array;
    }

    public StubArrayDisk getTargetDisk()
    {
        return target;
    }

    public StubArray getTargetDiskArray()
    {
        return target == null ? null : target.array;
    }

    /**
     * @return the display name of the target's array, or its name when it lies outside the model
     */
    String targetArrayDisplayName()
    {
        return target == null ? targetArrayName : target.array.getDisplayName();
    }

    public List<ArrayDiskReplicaAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public Map<ArrayDiskReplicaAttribute, List<String>> queryAttributes(List<ArrayDiskReplicaAttribute> attributesToQuery)
    {
        synchronized (source.array.inventory)
        {
            Map<ArrayDiskReplicaAttribute, List<String>> values = new HashMap<ArrayDiskReplicaAttribute, List<String>>();
            values.put(ArrayDiskReplicaAttribute.SOURCE_DISK_ID, Collections.singletonList(source.getIdentifier()));
            values.put(ArrayDiskReplicaAttribute.SOURCE_DISK_NAME, Collections.singletonList(source.name));
            values.put(ArrayDiskReplicaAttribute.SOURCE_ARRAY_ID, Collections.singletonList(source.array.getName()));
            values.put(ArrayDiskReplicaAttribute.SOURCE_ARRAY_NAME, Collections.singletonList(source.array.getDisplayName()));
            if (target != null)
            {
                values.put(ArrayDiskReplicaAttribute.TARGET_DISK_ID, Collections.singletonList(target.getIdentifier()));
                values.put(ArrayDiskReplicaAttribute.TARGET_ARRAY_ID, Collections.singletonList(targetArrayName));
            }
            values.put(ArrayDiskReplicaAttribute.TARGET_DISK_NAME, Collections.singletonList(targetDiskName));
            values.put(ArrayDiskReplicaAttribute.TARGET_ARRAY_NAME, Collections.singletonList(targetArrayDisplayName()));
            values.put(ArrayDiskReplicaAttribute.REPLICATION_TYPE, Collections.singletonList(type.toString()));
            values.put(ArrayDiskReplicaAttribute.REPLICATION_STATUS, Collections.singletonList(status.toString()));
            values.put(ArrayDiskReplicaAttribute.DR_GROUP_NAME, Collections.singletonList(group));
            values.put(ArrayDiskReplicaAttribute.COPY_PROGRESS, Collections.singletonList(
                status == ArrayReplicationStatus.COPY ? "0" : "100"));
            values.keySet().retainAll(attributesToQuery);
            return values;
        }
    }
}
