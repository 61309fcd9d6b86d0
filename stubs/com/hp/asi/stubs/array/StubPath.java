/*
 * Stand-in for one presentation path of a storage array disk (array port WWN, host port WWN, LUN),
 * part of the in-memory model of ArrayInventory (read from /inventory/arrays.xml).
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.common.WWN;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A path of the model; it goes through an array port of the disk's array.
 */
public class StubPath implements ArrayDiskPresentationPath
{
    static final List<ArrayDiskPresentationPathAttribute> ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayDiskPresentationPathAttribute.ARRAY_PORT_WWN, ArrayDiskPresentationPathAttribute.ARRAY_PORT_NAME,
        ArrayDiskPresentationPathAttribute.HOST_WWN, ArrayDiskPresentationPathAttribute.LUN_NUMBER,
        ArrayDiskPresentationPathAttribute.DISK_ID, ArrayDiskPresentationPathAttribute.CONTROLLER_ID,
        ArrayDiskPresentationPathAttribute.CONTROLLER_NAME));

    private final StubArrayDisk disk;
    private final WWN arrayPort;
    private final WWN hostPort;
    private final Long lun;

    StubPath(StubArrayDisk disk, WWN arrayPort, WWN hostPort, long lun)
    {
        this.disk = disk;
        this.arrayPort = arrayPort;
        this.hostPort = hostPort;
        this.lun = lun;
    }

    public StubArray getArray()
    {
        return disk.array;
    }

    public StubArrayDisk getArrayDisk()
    {
        return disk;
    }

    public WWN getArrayPortWWN()
    {
        return arrayPort;
    }

    public WWN getHostPortWWN()
    {
        return hostPort;
    }

    public Long getLUN()
    {
        return lun;
    }

    public ArrayProtocol getProtocol()
    {
        return hostPort.getProtocol();
    }

    public ArrayController getController()
    {
        return disk.array.getArrayController(arrayPort);
    }

    public List<ArrayDiskPresentationPathAttribute> getSupportedAttributes()
    {
        return ATTRIBUTES;
    }

    public Map<ArrayDiskPresentationPathAttribute, List<String>> queryAttributes(
        List<ArrayDiskPresentationPathAttribute> attributesToQuery)
    {
        StubPort port = disk.array.getArrayPort(arrayPort);
        Map<ArrayDiskPresentationPathAttribute, List<String>> values = new HashMap<ArrayDiskPresentationPathAttribute, List<String>>();
        values.put(ArrayDiskPresentationPathAttribute.ARRAY_PORT_WWN, Collections.singletonList(arrayPort.toString()));
        values.put(ArrayDiskPresentationPathAttribute.ARRAY_PORT_NAME, Collections.singletonList(port.getName()));
        values.put(ArrayDiskPresentationPathAttribute.HOST_WWN, Collections.singletonList(hostPort.toString()));
        values.put(ArrayDiskPresentationPathAttribute.LUN_NUMBER, Collections.singletonList(lun.toString()));
        values.put(ArrayDiskPresentationPathAttribute.DISK_ID, Collections.singletonList(disk.getIdentifier()));
        values.put(ArrayDiskPresentationPathAttribute.CONTROLLER_ID, Collections.singletonList(port.controller.getID()));
        values.put(ArrayDiskPresentationPathAttribute.CONTROLLER_NAME, Collections.singletonList(port.controller.getName()));
        values.keySet().retainAll(attributesToQuery);
        return values;
    }
}
