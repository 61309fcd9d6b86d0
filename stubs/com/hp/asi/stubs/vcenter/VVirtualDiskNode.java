/*
 * Stand-in for a virtual disk (a .vmdk file) of a VM as a vCenter client sees it (api/vm
 * VVirtualDisk): one <virtualdisk> of a guest in the vCenter stand-in's inventory.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A virtual disk, named by its file ("[datastore] vm/vm.vmdk"), on a datastore. Its physical
 * disks are those of the datastore's LUNs as the guest's current host sees them.
 */
class VVirtualDiskNode extends VNode implements VVirtualDisk
{
    final VGuestNode guest;

    final VDatastoreNode datastore;

    VVirtualDiskNode(String name, VGuestNode guest, VDatastoreNode datastore, Map<String, String> values)
    {
        super(name, name, guest.vCenter, values);
        this.guest = guest;
        this.datastore = datastore;
    }

    @Override
    public VDatastoreNode getDatastore()
    {
        return datastore;
    }

    @Override
    public List<VPhysicalDiskNode> getPhysicalDisks()
    {
        List<VPhysicalDiskNode> disks = new ArrayList<VPhysicalDiskNode>();
        for (VPhysicalDiskNode disk : guest.host.physicalDisks)
        {
            if (datastore.luns.contains(disk.lun))
            {
                disks.add(disk);
            }
        }
        return disks;
    }

    @Override
    public VPhysicalDiskNode getPhysicalDisk(String psDiskId) throws VInvalidNameException
    {
        return find(getPhysicalDisks(), psDiskId);
    }

    @Override
    public VGuestNode getVGuest()
    {
        return guest;
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VVirtualDiskAttribute.valueOf(attribute))
        {
            case VIRTUALDISKNAME:
            case FILENAME:
                return list(name);
            case GUESTNAME:
                return list(guest.name);
            case PHYSICALDISKNAME:
                List<VPhysicalDiskNode> disks = getPhysicalDisks();
                return disks.isEmpty() ? list(null) : list(disks.get(0).name);
            case DATASTORENAME:
                return list(datastore.name);
            default:
                return null;
        }
    }

    @Override
    public List<VVirtualDiskAttribute> getSupportedAttributes()
    {
        return all(VVirtualDiskAttribute.class);
    }

    @Override
    public Map<VVirtualDiskAttribute, List<String>> getAttributes(List<VVirtualDiskAttribute> attributes)
            throws VNoLongerExistsException
    {
        return attributes(attributes);
    }
}
