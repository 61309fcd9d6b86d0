/*
 * Stand-in for one host-facing port of a storage array, part of the in-memory model of
 * ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.ArrayPort;
import com.hp.asi.core.api.array.attributes.ArrayPortAttribute;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.common.WWN;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A port of the model, identified by its WWN (an IQN for iSCSI) and owned by a controller.
 */
public class StubPort implements ArrayPort
{
    static final List<ArrayPortAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayPortAttribute.IDENTIFIER, ArrayPortAttribute.NAME, ArrayPortAttribute.PORT_WWN,
        ArrayPortAttribute.SPEED, ArrayPortAttribute.PROTOCOL, ArrayPortAttribute.PROCESSOR_IDENTIFIERS));

    private final StubArray array;
    private final WWN wwn;
    private final String name;
    final StubController controller;
    final ArrayProtocol protocol;
    /** Gbit/s */
    private final String speed;

    StubPort(StubArray array, WWN wwn, String name, StubController controller, ArrayProtocol protocol, String speed)
    {
        this.array = array;
        this.wwn = wwn;
        this.name = name;
        this.controller = controller;
        this.protocol = protocol;
        this.speed = speed;
    }

    public StubArray getArray()
    {
        return array;
    }

    public WWN getIdentifier()
    {
        return wwn;
    }

    public String getName()
    {
        return name;
    }

    public List<ArrayPortAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public Map<ArrayPortAttribute, List<String>> queryAttributes(List<ArrayPortAttribute> attributesToQuery)
    {
        Map<ArrayPortAttribute, List<String>> values = new HashMap<ArrayPortAttribute, List<String>>();
        values.put(ArrayPortAttribute.IDENTIFIER, Collections.singletonList(wwn.toString()));
        values.put(ArrayPortAttribute.NAME, Collections.singletonList(name));
        values.put(ArrayPortAttribute.PORT_WWN, Collections.singletonList(wwn.toString()));
        values.put(ArrayPortAttribute.SPEED, Collections.singletonList(speed));
        values.put(ArrayPortAttribute.PROTOCOL, Collections.singletonList(protocol.toString()));
        values.put(ArrayPortAttribute.PROCESSOR_IDENTIFIERS, Collections.singletonList(controller.getID()));
        values.keySet().retainAll(attributesToQuery);
        return values;
    }
}
