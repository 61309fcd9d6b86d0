/*
 * Stand-in for the OSE mount/dismount engine (Operations) that the ExternalOperationsProvider
 * hands the MOUNT and DISMOUNT requests to. It knows the service requests of its inventory
 * (/inventory/operations.xml on the class path, <serviceRequest id="..." targetKind="..."
 * state="MOUNTED|DISMOUNTED"/> elements directly under <inventory>) and keeps their state in memory.
 */
package com.hp.asi.stubs.operations;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.operational.Operations;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.stubs.Inventory;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Mounts and dismounts the disks of the inventory's service requests: attach moves a dismounted
 * request of the given target kind to mounted, detach moves a mounted one back. A request that is
 * unknown, of another target kind or already in the wanted state is refused with false.
 */
public class ServiceRequestOperations implements Operations
{
    private static final String INVENTORY = "/inventory/operations.xml";
    private static final String MOUNTED = "MOUNTED";
    private static final String DISMOUNTED = "DISMOUNTED";

    private static ServiceRequestOperations instance = null;

    /** request id -> its target kind, from the inventory */
    private final Map<String, String> targetKinds = new HashMap<String, String>();

    /** request id -> MOUNTED or DISMOUNTED */
    private final Map<String, String> states = new HashMap<String, String>();

    public static synchronized ServiceRequestOperations getInstance()
    {
        if (instance == null)
        {
            instance = new ServiceRequestOperations();
        }
        return instance;
    }

    private ServiceRequestOperations()
    {
        for (Element request : Inventory.children(Inventory.load(INVENTORY), "serviceRequest"))
        {
            targetKinds.put(request.getAttribute("id"), request.getAttribute("targetKind"));
            states.put(request.getAttribute("id"), request.getAttribute("state"));
        }
    }

    /**
     * Mounts the disks of the request on its target.
     *
     * @return true if the request was dismounted and is mounted now
     */
    @Override
    public boolean attach(String targetKind, String identifier)
    {
        return change(targetKind, identifier, DISMOUNTED, MOUNTED);
    }

    /**
     * Dismounts the disks of the request from its target.
     *
     * @return true if the request was mounted and is dismounted now
     */
    @Override
    public boolean detach(String targetKind, String identifier)
    {
        return change(targetKind, identifier, MOUNTED, DISMOUNTED);
    }

    /**
     * Nothing calls clone; the engine stand-in has no clones.
     */
    @Override
    public boolean clone(String targetKind, String identifier)
    {
        throw new UnsupportedOperationException("clone");
    }

    private synchronized boolean change(String targetKind, String identifier, String from, String to)
    {
        String kind = targetKinds.get(identifier);
        if (kind == null || !kind.equalsIgnoreCase(targetKind) || !from.equals(states.get(identifier)))
        {
            LoggingHelper.log(Severity.DEBUG, "Service request " + identifier + " on " + targetKind + " is not " + from,
                    "The request is unknown, of another target kind (" + kind + ") or " + states.get(identifier) + ".", null);
            return false;
        }
        states.put(identifier, to);
        return true;
    }
}
