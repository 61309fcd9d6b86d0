/*
 * Stand-in for an ESX host as a vCenter client sees it (api/vm VHost): one <host> of the vCenter
 * stand-in's inventory, with its HBAs and the physical disks its paths reach.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.attributes.VHostAttribute;
import com.hp.asi.stubs.array.ArrayInventory;
import com.hp.asi.stubs.array.StubArray;
import com.hp.asi.stubs.array.StubArrayDisk;
import com.hp.asi.stubs.array.StubPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host, standalone or in a cluster. Its guests are the guests currently running on it; its
 * datastores are those on the LUNs it has paths to.
 */
class VHostNode extends VOwnerNode implements VHost
{
    /** the cluster the host is in, or null */
    final VClusterNode cluster;

    final List<VHostBusAdapterNode> hostBusAdapters = new CopyOnWriteArrayList<VHostBusAdapterNode>();

    final List<VPhysicalDiskNode> physicalDisks = new CopyOnWriteArrayList<VPhysicalDiskNode>();

    VHostNode(String id, String name, VDatacenterNode datacenter, VClusterNode cluster, Map<String, String> values)
    {
        super(id, name, datacenter, values);
        this.cluster = cluster;
    }

    @Override
    VHostNode placementHost()
    {
        return this;
    }

    @Override
    public List<VGuestNode> getGuests()
    {
        List<VGuestNode> guests = new ArrayList<VGuestNode>();
        for (VGuestNode guest : datacenter.guests)
        {
            if (guest.host == this)
            {
                guests.add(guest);
            }
        }
        return guests;
    }

    @Override
    public List<WWN> getAllHostPorts()
    {
        return getHostPorts(all(ArrayProtocol.class));
    }

    @Override
    public List<WWN> getHostPorts(List<ArrayProtocol> protocols)
    {
        List<WWN> ports = new ArrayList<WWN>();
        for (VHostBusAdapterNode hba : hostBusAdapters)
        {
            WWN port = hba.getPort();
            if (port != null && protocols.contains(port.getProtocol()))
            {
                ports.add(port);
            }
        }
        return ports;
    }

    @Override
    public List<VPhysicalDiskNode> getAllPhysicalDisks()
    {
        return new ArrayList<VPhysicalDiskNode>(physicalDisks);
    }

    @Override
    public VPhysicalDiskNode getPhysicalDisk(String psDiskId) throws VInvalidNameException
    {
        return find(physicalDisks, psDiskId);
    }

    @Override
    public List<VDatastoreNode> getDatastores()
    {
        List<VDatastoreNode> datastores = new ArrayList<VDatastoreNode>();
        for (VPhysicalDiskNode disk : physicalDisks)
        {
            VDatastoreNode datastore = datacenter.datastore(disk.lun);
            if (datastore != null && !datastores.contains(datastore))
            {
                datastores.add(datastore);
            }
        }
        return datastores;
    }

    @Override
    public VDatastoreNode getDatastore(String diskId) throws VInvalidNameException
    {
        return find(getDatastores(), diskId);
    }

    @Override
    public List<VHostBusAdapterNode> getHostBusAdapters()
    {
        return new ArrayList<VHostBusAdapterNode>(hostBusAdapters);
    }

    @Override
    public VHostBusAdapterNode getHostBusAdapter(String hostBusAdapterId) throws VInvalidNameException
    {
        return find(hostBusAdapters, hostBusAdapterId);
    }

    /**
     * Takes in the paths that the array stand-in presents to the given ports of this host: a LUN
     * new to the datacenter is named "naa." and its disk's LUN WWN, as in the inventory. A path of
     * those ports to an array port of the stand-in goes when its array no longer presents it; a
     * disk left without paths leaves the host.
     *
     * @return all physical disks of the host
     */
    @Override
    public List<VPhysicalDisk> rescanHBAs(List<WWN> host_wwns)
    {
        synchronized (vCenter)
        {
            List<StubArray> arrays = ArrayInventory.getInstance().getArrays(all(ArrayType.class));
            for (VHostBusAdapterNode hba : hostBusAdapters)
            {
                if (host_wwns.contains(hba.getPort()))
                {
                    for (StubArray array : arrays)
                    {
                        for (StubPath path : array.getHostPaths(Collections.singletonList(hba.getPort())))
                        {
                            addPath(hba, path);
                        }
                    }
                    removeUnpresentedPaths(hba, arrays);
                }
            }
            return new ArrayList<VPhysicalDisk>(physicalDisks);
        }
    }

    /**
     * Removes the paths from an HBA of this host to array ports of the given arrays that those
     * arrays no longer present, and the disks left without paths.
     */
    private void removeUnpresentedPaths(VHostBusAdapterNode hba, List<StubArray> arrays)
    {
        for (VPhysicalDiskNode disk : physicalDisks)
        {
            for (VPresentationNode presentation : disk.presentations)
            {
                WWN arrayPort = presentation.getArrayPortWWN();
                for (StubArray array : arrays)
                {
                    if (presentation.getHostPortWWN().equals(hba.getPort()) && array.getArrayPort(arrayPort) != null
                            && array.getPath(arrayPort, hba.getPort(), presentation.getLUNNumber()) == null)
                    {
                        disk.presentations.remove(presentation);
                        disk.lun.paths.remove(presentation.values);
                    }
                }
            }
            if (disk.presentations.isEmpty())
            {
                physicalDisks.remove(disk);
            }
        }
    }

    /**
     * Adds an array's path from an HBA of this host to the LUN of its disk, unless the host has
     * it; the LUN joins the datacenter and its physical disk this host where they are new.
     */
    private void addPath(VHostBusAdapterNode hba, StubPath path)
    {
        if (getPhysicalDisk(hba.getPort(), path.getArrayPortWWN(), path.getLUN()) != null)
        {
            return;
        }
        StubArrayDisk arrayDisk = path.getArrayDisk();
        String lunId = "naa." + arrayDisk.queryAttributes(Collections.singletonList(ArrayDiskAttribute.LUN_WWN))
                .get(ArrayDiskAttribute.LUN_WWN).get(0).toLowerCase();
        VDatacenterNode.Lun lun = datacenter.lun(lunId);
        if (lun == null)
        {
            Map<String, String> values = new HashMap<String, String>();
            values.put("capacity", String.valueOf(arrayDisk.getSize() * 1024 * 1024));
            values.put("policy", "VMW_PSP_MRU");
            lun = new VDatacenterNode.Lun(lunId, values);
            datacenter.luns.add(lun);
        }
        VPhysicalDiskNode disk = null;
        for (VPhysicalDiskNode next : physicalDisks)
        {
            if (next.lun == lun)
            {
                disk = next;
            }
        }
        Map<String, String> values = new HashMap<String, String>();
        values.put("host", id);
        values.put("name", hba.name + ":C0:" + target(hba, path.getArrayPortWWN()) + ":L" + path.getLUN());
        values.put("hostportwwn", hba.getPort().toString());
        values.put("arrayportwwn", path.getArrayPortWWN().toString());
        values.put("lun", String.valueOf(path.getLUN()));
        lun.paths.add(values);
        if (disk == null)
        {
            physicalDisks.add(new VPhysicalDiskNode(this, lun));
        }
        else
        {
            disk.presentations.add(new VPresentationNode(disk, values));
        }
    }

    /**
     * @return the target ("T" and its number) of the array port behind the HBA in the runtime
     *         names of this host's paths: the one its paths have, else the lowest free one
     */
    private String target(VHostBusAdapterNode hba, WWN arrayPort)
    {
        List<String> targets = new ArrayList<String>();
        for (VPhysicalDiskNode disk : physicalDisks)
        {
            for (VPresentationNode presentation : disk.presentations)
            {
                if (presentation.getHostPortWWN().equals(hba.getPort()))
                {
                    String target = presentation.name.split(":")[2];
                    if (presentation.getArrayPortWWN().equals(arrayPort))
                    {
                        return target;
                    }
                    targets.add(target);
                }
            }
        }
        int next = 0;
        while (targets.contains("T" + next))
        {
            next++;
        }
        return "T" + next;
    }

    /**
     * @return the disk of a datastore presented through the given path, or null
     */
    @Override
    public VPhysicalDisk getDatastoreDisk(WWN host_portwwn, WWN datastore_portwwn, long lun)
    {
        VPhysicalDiskNode disk = getPhysicalDisk(host_portwwn, datastore_portwwn, lun);
        return disk == null || datacenter.datastore(disk.lun) == null ? null : disk;
    }

    /**
     * @return the disk presented through the given path, or null
     */
    @Override
    public VPhysicalDiskNode getPhysicalDisk(WWN host_portwwn, WWN datastore_portwwn, long lun)
    {
        for (VPhysicalDiskNode disk : physicalDisks)
        {
            for (VPresentationNode presentation : disk.presentations)
            {
                if (presentation.getHostPortWWN().equals(host_portwwn)
                        && presentation.getArrayPortWWN().equals(datastore_portwwn) && presentation.getLUNNumber() == lun)
                {
                    return disk;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isPoweredOn()
    {
        return !"poweredOff".equals(value("status"));
    }

    @Override
    public boolean isAccessible()
    {
        return "connected".equals(value("status"));
    }

    @Override
    public void notifyDeletionOfPhysicalDisks(List<String> psDiskIds)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VHostAttribute.valueOf(attribute))
        {
            case IDENTIFIER:
                return list(id);
            case HOSTNAME:
                return list(name);
            case DATACENTERNAME:
                return list(datacenter.name);
            case GUESTNAMES:
                return names(getGuests());
            case DATASTORENAMES:
                return names(getDatastores());
            case WWNNAMES:
                List<String> ports = new ArrayList<String>();
                for (WWN port : getAllHostPorts())
                {
                    ports.add(port.toString());
                }
                return ports;
            case ALLPHYSICALDISKNAMES:
                return names(physicalDisks);
            case HOSTBUSADAPTERNAMES:
                return names(hostBusAdapters);
            default:
                return null;
        }
    }

    @Override
    public Map<VHostAttribute, List<String>> getAttributes(List<VHostAttribute> attributes) throws VNoLongerExistsException
    {
        return attributes(attributes);
    }

    @Override
    public List<VHostAttribute> getSupportedAttributes()
    {
        return all(VHostAttribute.class);
    }
}
