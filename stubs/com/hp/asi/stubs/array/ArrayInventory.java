/*
 * Stand-in for the storage arrays and their management servers that the array providers reach
 * over SMI-S, CLI or SSH. One in-memory model, read once from /inventory/arrays.xml on the class
 * path (the format is described in that file), shared by the family factories of this package;
 * provisioning calls change it.
 */
package com.hp.asi.stubs.array;

import static com.hp.asi.stubs.Inventory.children;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.enums.ArrayModel;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.array.enums.ArrayReplicationStatus;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.stubs.Inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The arrays and management servers of the inventory. Every object of the model synchronizes on
 * this instance while it reads or changes the model.
 */
public class ArrayInventory
{
    private static final String INVENTORY = "/inventory/arrays.xml";

    private static ArrayInventory instance = null;

    private final List<StubArray> arrays = new ArrayList<StubArray>();

    /** host name -> management server */
    private final Map<String, StubManagementServer> servers = new LinkedHashMap<String, StubManagementServer>();

    /** numbers the identifiers of created objects */
    private int nextNumber = 1;

    public static synchronized ArrayInventory getInstance()
    {
        if (instance == null)
        {
            instance = new ArrayInventory();
            instance.load();
        }
        return instance;
    }

    private ArrayInventory()
    {
    }

    /**
     * @return the arrays of the given types, in inventory order
     */
    public synchronized List<StubArray> getArrays(List<ArrayType> types)
    {
        List<StubArray> result = new ArrayList<StubArray>();
        for (StubArray array : arrays)
        {
            if (types.contains(array.getType()))
            {
                result.add(array);
            }
        }
        return result;
    }

    /**
     * @return the management servers of the given types
     */
    public synchronized List<StubManagementServer> getServers(List<ArrayType> types)
    {
        List<StubManagementServer> result = new ArrayList<StubManagementServer>();
        for (StubManagementServer server : servers.values())
        {
            if (types.contains(server.getType()))
            {
                result.add(server);
            }
        }
        return result;
    }

    /**
     * Connects to a management server of one of the given types as the given user.
     *
     * @throws ArrayCommunicationException if there is no such server or it refuses the credentials
     */
    public synchronized StubManagementServer login(List<ArrayType> types, String hostname, String userName, String password)
        throws ArrayCommunicationException
    {
        StubManagementServer server = servers.get(hostname);
        if (server == null || !types.contains(server.getType()))
        {
            throw new ArrayCommunicationException("No " + types.get(0).getFullName() + " management server answers at " + hostname + ".");
        }
        if (!server.accepts(userName, password))
        {
            throw new ArrayCommunicationException("The management server " + hostname + " refused the login of user " + userName + ".");
        }
        return server;
    }

    synchronized String newIdentifier(String prefix)
    {
        return prefix + "-NEW-" + (nextNumber++);
    }

    private void load()
    {
        try
        {
            Element root = Inventory.load(INVENTORY);
            for (Element element : children(root, "managementServer"))
            {
                servers.put(element.getAttribute("host"), new StubManagementServer(this,
                    element.getAttribute("host"), element.getAttribute("ip"), ArrayType.valueOf(element.getAttribute("type")),
                    element.getAttribute("user"), element.getAttribute("password"), element.getAttribute("version"),
                    element.getAttribute("url")));
            }
            List<Element> elements = children(root, "array");
            for (Element element : elements)
            {
                arrays.add(loadArray(element));
            }
            for (int i = 0; i < elements.size(); i++)
            {
                loadReplicas(arrays.get(i), elements.get(i));
            }
        }
        catch (IllegalStateException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to read " + INVENTORY + ": " + e.getMessage(), e);
        }
    }

    /**
     * The name by which arrays are known: EVA arrays by their WWN as WWN.parse prints it, the others
     * by their serial number as given.
     */
    private static String identifier(Element element)
    {
        String id = element.getAttribute("id");
        return ArrayType.valueOf(element.getAttribute("type")) == ArrayType.HP_EVA ? WWN.parse(id).toString() : id;
    }

    private StubArray loadArray(Element element)
    {
        List<ArrayReplicationType> replicationTypes = new ArrayList<ArrayReplicationType>();
        for (String type : list(element.getAttribute("replicationTypes")))
        {
            replicationTypes.add(ArrayReplicationType.valueOf(type));
        }
        StubArray array = new StubArray(this, identifier(element), element.getAttribute("displayName"),
            ArrayType.valueOf(element.getAttribute("type")), ArrayModel.valueOf(element.getAttribute("model")),
            element.getAttribute("firmware"), replicationTypes, list(element.getAttribute("parkingLocations")));
        for (Element manager : children(element, "manager"))
        {
            array.managers.add(servers.get(manager.getAttribute("host")));
        }
        for (Element controller : children(element, "controller"))
        {
            array.controllers.add(new StubController(array, controller.getAttribute("id"),
                controller.getAttribute("name"), controller.getAttribute("serial")));
        }
        for (Element port : children(element, "port"))
        {
            array.ports.add(new StubPort(array, WWN.parse(port.getAttribute("wwn")), port.getAttribute("name"),
                array.controller(port.getAttribute("controller")), ArrayProtocol.valueOf(port.getAttribute("protocol")),
                port.getAttribute("speed")));
        }
        for (Element hostPort : children(element, "hostPort"))
        {
            array.hostPorts.add(WWN.parse(hostPort.getAttribute("wwn")));
        }
        for (Element pool : children(element, "pool"))
        {
            array.pools.add(new StubPool(array, pool.getAttribute("id"), pool.getAttribute("name"),
                Long.parseLong(pool.getAttribute("capacity")), pool.getAttribute("raid"),
                Boolean.parseBoolean(pool.getAttribute("thin")), ArrayPoolAccess.valueOf(pool.getAttribute("access"))));
        }
        for (Element disk : children(element, "disk"))
        {
            array.disks.add(new StubArrayDisk(array, disk.getAttribute("id"), disk.getAttribute("name"),
                array.pool(disk.getAttribute("pool")), Long.parseLong(disk.getAttribute("size")),
                disk.getAttribute("lunWwn"), Boolean.parseBoolean(disk.getAttribute("thin"))));
        }
        for (Element path : children(element, "path"))
        {
            WWN arrayPort = WWN.parse(path.getAttribute("arrayPort"));
            array.paths.add(new StubPath(array.disk(path.getAttribute("disk")), arrayPort,
                WWN.parse(path.getAttribute("hostPort")), Long.parseLong(path.getAttribute("lun"))));
        }
        return array;
    }

    /**
     * Replicas may name disks of arrays read later, so they are read once every array is there.
     */
    private void loadReplicas(StubArray array, Element element)
    {
        for (Element replica : children(element, "replica"))
        {
            StubArray targetArray = array;
            StubArrayDisk target = null;
            if (replica.hasAttribute("targetArray"))
            {
                targetArray = array(replica.getAttribute("targetArray"));
            }
            if (replica.hasAttribute("target"))
            {
                target = targetArray.disk(replica.getAttribute("target"));
            }
            else if (targetArray != null && replica.hasAttribute("targetName"))
            {
                target = targetArray.diskByName(replica.getAttribute("targetName"));
            }
            StubReplica stubReplica = new StubReplica(array.disk(replica.getAttribute("source")), target,
                replica.getAttribute("targetArray"), replica.getAttribute("targetName"),
                ArrayReplicationType.valueOf(replica.getAttribute("type")),
                ArrayReplicationStatus.valueOf(replica.getAttribute("status")), replica.getAttribute("group"));
            array.replicas.add(stubReplica);
        }
    }

    synchronized StubArray array(String name)
    {
        for (StubArray array : arrays)
        {
            if (array.getName().equals(name))
            {
                return array;
            }
        }
        return null;
    }

    private static List<String> list(String commaSeparated)
    {
        List<String> values = new ArrayList<String>();
        for (String value : Arrays.asList(commaSeparated.split(",")))
        {
            if (value.trim().length() > 0)
            {
                values.add(value.trim());
            }
        }
        return values;
    }
}
