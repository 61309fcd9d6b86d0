/*
 * Stand-in for a vCenter datastore as a vCenter client sees it (api/vm VDatastore): one
 * <datastore> of the vCenter stand-in's inventory, on the LUNs it names.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.attributes.VDatastoreAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A datastore on one or more LUNs. Its hosts are the hosts with paths to its LUNs, its virtual
 * disks those of the guests placed on it; its used space is the space its virtual disks take.
 */
class VDatastoreNode extends VNode implements VDatastore
{
    final VDatacenterNode datacenter;

    final List<VDatacenterNode.Lun> luns = new CopyOnWriteArrayList<VDatacenterNode.Lun>();

    VDatastoreNode(String id, String name, VDatacenterNode datacenter, Map<String, String> values)
    {
        super(id, name, datacenter.vCenter, values);
        this.datacenter = datacenter;
    }

    @Override
    public List<VHostNode> getHosts()
    {
        List<VHostNode> hosts = new ArrayList<VHostNode>();
        for (VPhysicalDiskNode disk : getPhysicalDisks())
        {
            if (!hosts.contains(disk.host))
            {
                hosts.add(disk.host);
            }
        }
        return hosts;
    }

    @Override
    public boolean validateDatastoreEmpty()
    {
        return getVirtualDisks().isEmpty();
    }

    @Override
    public List<VGuestNode> getVMs()
    {
        List<VGuestNode> guests = new ArrayList<VGuestNode>();
        for (VVirtualDiskNode disk : getVirtualDisks())
        {
            if (!guests.contains(disk.guest))
            {
                guests.add(disk.guest);
            }
        }
        return guests;
    }

    @Override
    public List<VVirtualDiskNode> getVirtualDisks()
    {
        List<VVirtualDiskNode> disks = new ArrayList<VVirtualDiskNode>();
        for (VGuestNode guest : datacenter.guests)
        {
            for (VVirtualDiskNode disk : guest.virtualDisks)
            {
                if (disk.datastore == this)
                {
                    disks.add(disk);
                }
            }
        }
        return disks;
    }

    @Override
    public List<VPhysicalDiskNode> getPhysicalDisks()
    {
        List<VPhysicalDiskNode> disks = new ArrayList<VPhysicalDiskNode>();
        for (VHostNode host : datacenter.hosts)
        {
            for (VPhysicalDiskNode disk : host.physicalDisks)
            {
                if (luns.contains(disk.lun))
                {
                    disks.add(disk);
                }
            }
        }
        return disks;
    }

    @Override
    public VHostNode getHost(String name) throws VInvalidNameException
    {
        return find(getHosts(), name);
    }

    @Override
    public VPhysicalDiskNode getPhysicalDisk(String name) throws VInvalidNameException
    {
        return find(getPhysicalDisks(), name);
    }

    @Override
    public VVirtualDiskNode getVirtualDisk(String name) throws VInvalidNameException
    {
        return find(getVirtualDisks(), name);
    }

    @Override
    public VDatacenterNode getVDatacenter()
    {
        return datacenter;
    }

    /**
     * Grows the datastore to the capacity of its LUNs.
     */
    @Override
    public VDatastore expandDatastore(String vmIdentifier)
    {
        long capacity = 0;
        for (VDatacenterNode.Lun lun : luns)
        {
            capacity += lun.capacity();
        }
        values.put("capacity", String.valueOf(capacity));
        return this;
    }

    private long usedSpace()
    {
        long used = 0;
        for (VVirtualDiskNode disk : getVirtualDisks())
        {
            used += disk.longValue("allocated_size");
        }
        return used;
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VDatastoreAttribute.valueOf(attribute))
        {
            case IDENTIFIER:
                return list(id);
            case DATASTORENAME:
                return list(name);
            case FREESPACE:
                return list(longValue("capacity") - usedSpace());
            case USEDSPACE:
                return list(usedSpace());
            case DATACENTERNAME:
                return list(datacenter.name);
            case HOSTNAMES:
                return names(getHosts());
            case VIRTUALDISKNAMES:
                return names(getVirtualDisks());
            case PHYSICALDISKNAMES:
                return names(getPhysicalDisks());
            default:
                return null;
        }
    }

    @Override
    public List<VDatastoreAttribute> getSupportedAttributes()
    {
        return all(VDatastoreAttribute.class);
    }

    @Override
    public Map<VDatastoreAttribute, List<String>> getAttributes(List<VDatastoreAttribute> attList) throws VNoLongerExistsException
    {
        return attributes(attList);
    }
}
