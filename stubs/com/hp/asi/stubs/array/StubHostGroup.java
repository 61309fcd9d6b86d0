/*
 * Stand-in for a host group (host entry, host definition) of a storage array: a name and the host
 * port WWNs it holds, kept in the in-memory model of ArrayInventory.
 */
package com.hp.asi.stubs.array;

import static com.hp.asi.core.util.AttributeHelper.getSingleAttributeValue;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayHostGroup;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.common.WWN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A host group of the model.
 */
public class StubHostGroup implements ArrayHostGroup
{
    static final List<ArrayHostGroupAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayHostGroupAttribute.ID, ArrayHostGroupAttribute.NAME, ArrayHostGroupAttribute.PORT_WWNS,
        ArrayHostGroupAttribute.OPERATING_SYSTEM));

    static final List<ArrayHostGroupAttribute> CREATE_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayHostGroupAttribute.NAME, ArrayHostGroupAttribute.PORT_WWNS, ArrayHostGroupAttribute.OPERATING_SYSTEM));

    static final List<ArrayHostGroupAttribute> MODIFY_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayHostGroupAttribute.NAME, ArrayHostGroupAttribute.ADD_PORT_WWNS, ArrayHostGroupAttribute.REMOVE_PORT_WWNS,
        ArrayHostGroupAttribute.OPERATING_SYSTEM));

    private final StubArray array;
    private final String id;
    private String name;
    private String os;
    final List<WWN> portWWNs = new ArrayList<WWN>();

    StubHostGroup(StubArray array, String id, String name, String os)
    {
        this.array = array;
        this.id = id;
        this.name = name;
        this.os = os;
    }

    void addPorts(List<String> wwns) throws ArrayCommunicationException
    {
        if (wwns != null)
        {
            for (String value : wwns)
            {
                WWN wwn = WWN.parse(value);
                if (!array.hostPorts.contains(wwn))
                {
                    throw new ArrayCommunicationException("Array " + array.getName() + " does not see host port " + value + ".");
                }
                if (!portWWNs.contains(wwn))
                {
                    portWWNs.add(wwn);
                }
            }
        }
    }

    public String getIdentifier()
    {
        return id;
    }

    public String getDisplayName()
    {
        return name;
    }

    public List<ArrayHostGroupAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public Map<ArrayHostGroupAttribute, List<String>> queryAttributes(List<ArrayHostGroupAttribute> attributesToQuery)
    {
        synchronized (array.inventory)
        {
            List<String> wwns = new ArrayList<String>();
            for (WWN wwn : portWWNs)
            {
                wwns.add(wwn.toString());
            }
            Map<ArrayHostGroupAttribute, List<String>> values = new HashMap<ArrayHostGroupAttribute, List<String>>();
            values.put(ArrayHostGroupAttribute.ID, Collections.singletonList(id));
            values.put(ArrayHostGroupAttribute.NAME, Collections.singletonList(name));
            values.put(ArrayHostGroupAttribute.PORT_WWNS, wwns);
            if (os != null)
            {
                values.put(ArrayHostGroupAttribute.OPERATING_SYSTEM, Collections.singletonList(os));
            }
            values.keySet().retainAll(attributesToQuery);
            return values;
        }
    }

    public void modifyHostGroup(Map<ArrayHostGroupAttribute, List<String>> attributeValues)
        throws ArrayCommunicationException
    {
        synchronized (array.inventory)
        {
            if (attributeValues.containsKey(ArrayHostGroupAttribute.NAME))
            {
                name = getSingleAttributeValue(attributeValues, ArrayHostGroupAttribute.NAME);
            }
            if (attributeValues.containsKey(ArrayHostGroupAttribute.OPERATING_SYSTEM))
            {
                os = getSingleAttributeValue(attributeValues, ArrayHostGroupAttribute.OPERATING_SYSTEM);
            }
            addPorts(attributeValues.get(ArrayHostGroupAttribute.ADD_PORT_WWNS));
            if (attributeValues.containsKey(ArrayHostGroupAttribute.REMOVE_PORT_WWNS))
            {
                for (String value : attributeValues.get(ArrayHostGroupAttribute.REMOVE_PORT_WWNS))
                {
                    portWWNs.remove(WWN.parse(value));
                }
            }
        }
    }
}
