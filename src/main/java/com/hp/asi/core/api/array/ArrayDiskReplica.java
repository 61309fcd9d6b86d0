package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;

import java.util.List;
import java.util.Map;

/**
 * Replication of a source disk to a target disk, which may be on another array.
 */
public interface ArrayDiskReplica {

    ArrayDisk getSourceDisk() throws ArrayCommunicationException;

    /**
     * Declares no checked exception, unlike getTargetDiskArray.
     */
    Array getSourceDiskArray();

    /**
     * May return null.
     */
    ArrayDisk getTargetDisk() throws ArrayCommunicationException;

    /**
     * May return null.
     */
    Array getTargetDiskArray() throws ArrayCommunicationException;

    List<ArrayDiskReplicaAttribute> getSupportedAttributes();

    Map<ArrayDiskReplicaAttribute, List<String>> queryAttributes(
        List<ArrayDiskReplicaAttribute> attributesToQuery) throws ArrayCommunicationException;
}
