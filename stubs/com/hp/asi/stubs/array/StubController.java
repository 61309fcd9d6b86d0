/*
 * Stand-in for one controller (processor, node) of a storage array, part of the in-memory model
 * of ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A controller of the model.
 */
public class StubController implements ArrayController
{
    static final List<ArrayControllerAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayControllerAttribute.IDENTIFIER, ArrayControllerAttribute.NAME, ArrayControllerAttribute.SERIAL_NUMBER));

    private final StubArray array;
    private final String id;
    private final String name;
    private final String serial;

    StubController(StubArray array, String id, String name, String serial)
    {
        this.array = array;
        this.id = id;
        this.name = name;
        this.serial = serial;
    }

    public StubArray getArray()
    {
        return array;
    }

    public String getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public List<ArrayControllerAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public Map<ArrayControllerAttribute, List<String>> queryAttributes(List<ArrayControllerAttribute> attributesToQuery)
    {
        Map<ArrayControllerAttribute, List<String>> values = new HashMap<ArrayControllerAttribute, List<String>>();
        values.put(ArrayControllerAttribute.IDENTIFIER, Collections.singletonList(id));
        values.put(ArrayControllerAttribute.NAME, Collections.singletonList(name));
        values.put(ArrayControllerAttribute.SERIAL_NUMBER, Collections.singletonList(serial));
        values.keySet().retainAll(attributesToQuery);
        return values;
    }
}
