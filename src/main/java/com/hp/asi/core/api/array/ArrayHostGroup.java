/*
 * Describes a host group on an array by identifier and display name, with attribute reads and
 * writes both keyed by ArrayHostGroupAttribute and carrying lists of string values.
 */
package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;

import java.util.List;
import java.util.Map;

public interface ArrayHostGroup {

    String getIdentifier();

    String getDisplayName();

    List<ArrayHostGroupAttribute> getSupportedAttributes();

    Map<ArrayHostGroupAttribute, List<String>> queryAttributes(
        List<ArrayHostGroupAttribute> attributesToQuery) throws ArrayCommunicationException;

    void modifyHostGroup(Map<ArrayHostGroupAttribute, List<String>> attributeValues)
        throws ArrayCommunicationException;
}
