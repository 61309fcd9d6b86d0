package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.common.WWN;

import java.util.List;
import java.util.Map;

/**
 * Path by which an array disk is presented to a host: array port WWN, host port WWN and LUN.
 */
public interface ArrayDiskPresentationPath {

    Array getArray();

    ArrayDisk getArrayDisk() throws ArrayCommunicationException;

    WWN getArrayPortWWN();

    WWN getHostPortWWN();

    /**
     * Boxed Long, so it may be null.
     */
    Long getLUN();

    ArrayProtocol getProtocol();

    ArrayController getController() throws UnsupportedOperationException, ArrayCommunicationException;

    List<ArrayDiskPresentationPathAttribute> getSupportedAttributes();

    Map<ArrayDiskPresentationPathAttribute, List<String>> queryAttributes(
        List<ArrayDiskPresentationPathAttribute> attributesToQuery) throws ArrayCommunicationException;
}
