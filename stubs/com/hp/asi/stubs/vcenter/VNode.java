/*
 * Stand-in for the objects of a vCenter client (the api/vm interfaces): the shared base of the
 * vCenter stand-in's in-memory inventory objects (see VCenterFactory).
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One object of the inventory: an identifier (unique per kind within its vCenter), a name, the
 * values the inventory file gives it, and its vCenter. Attributes are answered by constant name:
 * a value the object derives from the model (derived), else the inventory value of the same name
 * in lower case. Two objects are equal when they are of the same kind, in the same vCenter, with
 * the same identifier, so the objects of a reloaded inventory equal the ones they replace.
 */
abstract class VNode implements VObject
{
    final String id;

    final String name;

    final VCenterNode vCenter;

    /** inventory values, attribute name -> value */
    final Map<String, String> values;

    /** set when the object was removed from the inventory */
    volatile boolean removed = false;

    VNode(String id, String name, VCenterNode vCenter, Map<String, String> values)
    {
        this.id = id;
        this.name = name;
        this.vCenter = vCenter;
        this.values = values == null ? new HashMap<String, String>() : values;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public String getIdentifier()
    {
        return id;
    }

    public VCenterNode getVCenter()
    {
        return vCenter;
    }

    /**
     * @return the values the object derives from the model for an attribute, or null if it takes
     *         the inventory's value
     */
    List<String> derived(String attribute)
    {
        return null;
    }

    String value(String name)
    {
        return values.get(name);
    }

    long longValue(String name)
    {
        String value = values.get(name);
        return value == null ? 0 : Long.parseLong(value);
    }

    void checkExists() throws VNoLongerExistsException
    {
        if (removed)
        {
            throw new VNoLongerExistsException(name + " no longer exists.");
        }
    }

    /**
     * @return each requested attribute with its values (an empty list when there are none)
     */
    <E extends Enum<E>> Map<E, List<String>> attributes(List<E> requested) throws VNoLongerExistsException
    {
        checkExists();
        Map<E, List<String>> answer = new HashMap<E, List<String>>();
        for (E attribute : requested)
        {
            List<String> list = derived(attribute.name());
            if (list == null)
            {
                String value = values.get(attribute.name().toLowerCase());
                list = value == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value));
            }
            answer.put(attribute, list);
        }
        return answer;
    }

    static <E extends Enum<E>> List<E> all(Class<E> attributes)
    {
        return new ArrayList<E>(Arrays.asList(attributes.getEnumConstants()));
    }

    static List<String> names(Collection<? extends VObject> objects)
    {
        List<String> names = new ArrayList<String>();
        for (VObject object : objects)
        {
            names.add(object.getName());
        }
        return names;
    }

    static List<String> list(Object value)
    {
        List<String> list = new ArrayList<String>();
        if (value != null)
        {
            list.add(value.toString());
        }
        return list;
    }

    /**
     * @return the object whose identifier or name is the key
     * @throws VInvalidNameException if there is none
     */
    static <T extends VNode> T find(Collection<T> nodes, String key) throws VInvalidNameException
    {
        for (T node : nodes)
        {
            if (node.id.equals(key))
            {
                return node;
            }
        }
        for (T node : nodes)
        {
            if (node.name.equals(key))
            {
                return node;
            }
        }
        throw new VInvalidNameException("No object " + key + ".");
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }
        VNode node = (VNode)o;
        return id.equals(node.id) && (vCenter == null ? node.vCenter == null
                : node.vCenter != null && vCenter.id.equals(node.vCenter.id));
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + id + ", " + name + ")";
    }
}
