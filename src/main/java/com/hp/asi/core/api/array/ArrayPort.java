package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayPortAttribute;
import com.hp.asi.core.api.common.WWN;

import java.util.List;
import java.util.Map;

/**
 * Port of an array, identified by its WWN.
 */
public interface ArrayPort {

    Array getArray();

    /**
     * The port WWN; Array.getArrayPort(WWN) looks ports up by it.
     */
    WWN getIdentifier();

    String getName() throws UnsupportedOperationException, ArrayCommunicationException;

    List<ArrayPortAttribute> getSupportedAttributes();

    Map<ArrayPortAttribute, List<String>> queryAttributes(
        List<ArrayPortAttribute> attributesToQuery) throws ArrayCommunicationException;
}
