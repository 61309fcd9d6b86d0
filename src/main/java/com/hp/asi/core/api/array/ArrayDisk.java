package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.enums.ArrayReplicationStatus;

import java.util.List;
import java.util.Map;

public interface ArrayDisk {

    /**
     * A field on the ArrayDisk implementation which is used for caching
     * and mapping on the client. Should not overlap with an identifier
     * in the array.
     */
    String getIdentifier();

    /**
     * Declares ArrayCommunicationException, unlike getIdentifier, so reading it may involve the
     * array.
     */
    String getDiskIdentifier() throws ArrayCommunicationException;

    String getDiskDisplayName() throws ArrayCommunicationException;

    /**
     * Get the size of the disk.
     * Size is represented in MB (2^20 bytes).
     * @return size of the disk in MB
     */
    Long getSize() throws UnsupportedOperationException;

    Array getArray();

    List<? extends ArrayDiskPresentationPath> getPresentationPaths() throws ArrayCommunicationException;
    
    boolean isSnapshot() throws UnsupportedOperationException;

    List<? extends ArrayDisk> getSnapshots() throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * The snapshot and clone source getters return a single disk, while getSnapshots and getClones
     * return lists, so one source can have many copies.
     */
    ArrayDisk getSnapshotSource() throws ArrayCommunicationException, UnsupportedOperationException;
    boolean isClone() throws UnsupportedOperationException;
    ArrayReplicationStatus getClonePairStatus() throws UnsupportedOperationException;
    /**
     * Progress is a Double here but an Integer in Array.getOverallCopyProgress.
     */
    Double getCloneCopyProgress() throws UnsupportedOperationException;

    List<? extends ArrayDisk> getClones() throws ArrayCommunicationException, UnsupportedOperationException;

    ArrayDisk getCloneSource() throws ArrayCommunicationException, UnsupportedOperationException;

    /**
     * Each attribute maps to a list of strings, even when it holds one value.
     */
    Map<ArrayDiskAttribute, List<String>> queryAttributes(List<ArrayDiskAttribute> attributeList) throws ArrayCommunicationException;

    List<ArrayDiskAttribute> getSupportedAttributes();

    List<? extends ArrayDiskReplica> getReplications() throws ArrayCommunicationException;

    ArrayStoragePool getDiskStoragePool() throws ArrayCommunicationException;
}
