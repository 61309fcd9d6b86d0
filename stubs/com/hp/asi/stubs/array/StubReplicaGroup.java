/*
 * Stand-in for a replica (DR) group of a storage array: the replicas of the array's disks that
 * share a DR group name in the in-memory model of ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayReplicaGroup;
import com.hp.asi.core.api.array.attributes.ArrayReplicaGroupAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A view on the replicas of one group; it is identified by the group name.
 */
public class StubReplicaGroup implements ArrayReplicaGroup
{
    static final List<ArrayReplicaGroupAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayReplicaGroupAttribute.SOURCE_REPLICA_GROUP_ID, ArrayReplicaGroupAttribute.REPLICA_GROUP_NAME,
        ArrayReplicaGroupAttribute.SOURCE_ARRAY_ID, ArrayReplicaGroupAttribute.SOURCE_ARRAY_NAME,
        ArrayReplicaGroupAttribute.TARGET_ARRAY_NAME, ArrayReplicaGroupAttribute.REPLICATION_TYPE,
        ArrayReplicaGroupAttribute.REPLICATION_STATUS));

    final StubArray array;
    private final String group;

    StubReplicaGroup(StubArray array, String group)
    {
        this.array = array;
        this.group = group;
    }

    public String getIdentifier()
    {
        return group;
    }

    public String getDisplayName()
    {
        return group;
    }

    public List<ArrayReplicaGroupAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public Map<ArrayReplicaGroupAttribute, List<String>> queryAttributes(List<ArrayReplicaGroupAttribute> attributesToQuery)
    {
        synchronized (array.inventory)
        {
            Set<String> targets = new LinkedHashSet<String>();
            Set<String> types = new LinkedHashSet<String>();
            Set<String> statuses = new LinkedHashSet<String>();
            for (StubReplica replica : getArrayDiskReplicas())
            {
                targets.add(replica.targetArrayDisplayName());
                types.add(replica.type.toString());
                statuses.add(replica.status.toString());
            }
            Map<ArrayReplicaGroupAttribute, List<String>> values = new HashMap<ArrayReplicaGroupAttribute, List<String>>();
            values.put(ArrayReplicaGroupAttribute.SOURCE_REPLICA_GROUP_ID, Collections.singletonList(group));
            values.put(ArrayReplicaGroupAttribute.REPLICA_GROUP_NAME, Collections.singletonList(group));
            values.put(ArrayReplicaGroupAttribute.SOURCE_ARRAY_ID, Collections.singletonList(array.getName()));
            values.put(ArrayReplicaGroupAttribute.SOURCE_ARRAY_NAME, Collections.singletonList(array.getDisplayName()));
            values.put(ArrayReplicaGroupAttribute.TARGET_ARRAY_NAME, new ArrayList<String>(targets));
            values.put(ArrayReplicaGroupAttribute.REPLICATION_TYPE, new ArrayList<String>(types));
            values.put(ArrayReplicaGroupAttribute.REPLICATION_STATUS, new ArrayList<String>(statuses));
            values.keySet().retainAll(attributesToQuery);
            return values;
        }
    }

    public List<StubReplica> getArrayDiskReplicas()
    {
        synchronized (array.inventory)
        {
            List<StubReplica> result = new ArrayList<StubReplica>();
            for (StubReplica replica : array.replicas)
            {
                if (replica.group.equals(group))
                {
                    result.add(replica);
                }
            }
            return result;
        }
    }

    /**
     * Only the comments can be changed; the model keeps none, so only the attribute names are
     * checked.
     */
    public void modifyReplicaGroup(Map<ArrayReplicaGroupAttribute, List<String>> attributeValues)
        throws ArrayCommunicationException
    {
        for (ArrayReplicaGroupAttribute attribute : attributeValues.keySet())
        {
            if (attribute != ArrayReplicaGroupAttribute.COMMENTS)
            {
                throw new ArrayCommunicationException("The attribute " + attribute + " of replica group " + group + " cannot be changed.");
            }
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof StubReplicaGroup && ((StubReplicaGroup) o).array == array
            && ((StubReplicaGroup) o).group.equals(group);
    }

    public int hashCode()
    {
        return group.hashCode();
    }
}
