package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;

import java.util.List;
import java.util.Map;

/**
 * Controller (processor) of an array; every attribute value is carried as a list of strings,
 * keyed by the attribute enum.
 */
public interface ArrayController {

    Array getArray();

    /**
     * Declares no checked exception, unlike getName, so the id is known without asking the array.
     */
    String getID();

    String getName() throws UnsupportedOperationException, ArrayCommunicationException;

    List<ArrayControllerAttribute> getSupportedAttributes();

    Map<ArrayControllerAttribute, List<String>> queryAttributes(
        List<ArrayControllerAttribute> attributesToQuery) throws ArrayCommunicationException;
}
