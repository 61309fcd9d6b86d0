/*
 * Describes a replica group on an array: its identity, attribute reads and writes keyed by
 * ArrayReplicaGroupAttribute with string-list values, and the per-disk replicas it groups.
 */
package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayReplicaGroupAttribute;

import java.util.List;
import java.util.Map;

public interface ArrayReplicaGroup {

    String getIdentifier();

    String getDisplayName();

    List<ArrayReplicaGroupAttribute> getSupportedAttributes();

    Map<ArrayReplicaGroupAttribute, List<String>> queryAttributes(
        List<ArrayReplicaGroupAttribute> attributesToQuery) throws ArrayCommunicationException;

    /**
     * The wildcard lets implementations return lists of their own ArrayDiskReplica subtype.
     */
    List<? extends ArrayDiskReplica> getArrayDiskReplicas() throws ArrayCommunicationException;
    
    void modifyReplicaGroup(Map<ArrayReplicaGroupAttribute, List<String>> attributeValues)
        throws ArrayCommunicationException;
    
}
