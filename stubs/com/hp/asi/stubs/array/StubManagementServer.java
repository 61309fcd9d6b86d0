/*
 * Stand-in for a management server of storage arrays (Command View EVA server, XP command
 * server, P2000 controller, 3PAR service processor, LeftHand manager), part of the in-memory
 * model of ArrayInventory (read from /inventory/arrays.xml). It accepts only its own user name
 * and password; passwords arrive as the configuration service keeps encrypted parameters:
 * encrypted with the project's Encryptor.
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.stubs.Inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A management server of the model. It manages an array actively when it is the array's first
 * manager, else passively.
 */
public class StubManagementServer implements ArrayManagementServer
{
    static final List<ArrayManagementServerAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayManagementServerAttribute.NAME, ArrayManagementServerAttribute.IP, ArrayManagementServerAttribute.VERSION,
        ArrayManagementServerAttribute.URL));

    private final ArrayInventory inventory;
    private final String host;
    private final String ip;
    private final ArrayType type;
    private final String user;
    private final String password;
    private final String version;
    private final String url;

    StubManagementServer(ArrayInventory inventory, String host, String ip, ArrayType type, String user,
                         String password, String version, String url)
    {
        this.inventory = inventory;
        this.host = host;
        this.ip = ip;
        this.type = type;
        this.user = user;
        this.password = password;
        this.version = version;
        this.url = url;
    }

    ArrayType getType()
    {
        return type;
    }

    /**
     * @param encryptedPassword the password, encrypted with the Encryptor
     */
    boolean accepts(String userName, String encryptedPassword)
    {
        return user.equals(userName) && Inventory.isPassword(encryptedPassword, password);
    }

    /**
     * @param active true: the arrays this server manages actively, false: passively, null: both
     */
    @SuppressWarnings("unchecked")
    private <T extends Array> List<T> arrays(Boolean active)
    {
        synchronized (inventory)
        {
            List<T> result = new ArrayList<T>();
            for (StubArray array : inventory.getArrays(Collections.singletonList(type)))
            {
                int index = array.managers.indexOf(this);
                if (index >= 0 && (active == null || active.booleanValue() == (index == 0)))
                {
                    result.add((T) array);
                }
            }
            return result;
        }
    }

    public String getServerName()
    {
        return host;
    }

    public String getServerIP()
    {
        return ip;
    }

    public <T extends Array> List<T> getActiveArrays()
    {
        return arrays(Boolean.TRUE);
    }

    public <T extends Array> List<T> getPassiveArrays()
    {
        return arrays(Boolean.FALSE);
    }

    public <T extends Array> List<T> getAllManagedArrays()
    {
        return arrays(null);
    }

    /**
     * This server becomes the active manager of the arrays.
     */
    public void activeManageArrays(List<Array> arrays) throws ArrayCommunicationException
    {
        synchronized (inventory)
        {
            for (Array array : arrays)
            {
                if (array.getType() != type)
                {
                    throw new ArrayCommunicationException("The management server " + host + " cannot manage array " + array.getName() + ".");
                }
                ((StubArray) array).managers.remove(this);
                ((StubArray) array).managers.add(0, this);
            }
        }
    }

    public List<ArrayManagementServerAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public Map<ArrayManagementServerAttribute, List<String>> queryAttributes(List<ArrayManagementServerAttribute> attributesToQuery)
    {
        Map<ArrayManagementServerAttribute, List<String>> values = new HashMap<ArrayManagementServerAttribute, List<String>>();
        values.put(ArrayManagementServerAttribute.NAME, Collections.singletonList(host));
        values.put(ArrayManagementServerAttribute.IP, Collections.singletonList(ip));
        values.put(ArrayManagementServerAttribute.VERSION, Collections.singletonList(version));
        values.put(ArrayManagementServerAttribute.URL, Collections.singletonList(url));
        values.keySet().retainAll(attributesToQuery);
        return values;
    }
}
