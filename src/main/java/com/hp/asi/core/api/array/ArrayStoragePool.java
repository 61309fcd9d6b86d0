package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;

import java.util.List;
import java.util.Map;

/**
 * Storage pool of an array, from which its disks are made.
 */
public interface ArrayStoragePool {

    String getIdentifier();

    String getDisplayName();

    Array getArray();

    /**
     * The access right set on the pool for provisioning.
     */
    ArrayPoolAccess getStoragePoolAccess();

    List<ArrayStoragePoolAttribute> getSupportedAttributes();

    Map<ArrayStoragePoolAttribute, List<String>> queryAttributes(
        List<ArrayStoragePoolAttribute> attributesToQuery) throws ArrayCommunicationException;

    List<? extends ArrayDisk> getArrayDisks() throws ArrayCommunicationException;
}
