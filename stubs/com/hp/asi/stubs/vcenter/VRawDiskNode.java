/*
 * Stand-in for a raw device mapping of a VM as a vCenter client sees it (api/vm VRawDisk): one
 * <rawdisk> of a guest in the vCenter stand-in's inventory, mapping a LUN.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.attributes.VRawDiskAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A raw disk, named by its mapping file, mapping one LUN to its guest. Its physical disk is the
 * LUN as the guest's current host sees it; its hosts are all hosts with paths to the LUN.
 */
class VRawDiskNode extends VNode implements VRawDisk
{
    final VGuestNode guest;

    final VDatacenterNode.Lun lun;

    VRawDiskNode(String name, VGuestNode guest, VDatacenterNode.Lun lun, Map<String, String> values)
    {
        super(name, name, guest.vCenter, values);
        this.guest = guest;
        this.lun = lun;
    }

    @Override
    public VGuestNode getVGuest()
    {
        return guest;
    }

    @Override
    public VPhysicalDiskNode getPhysicalDisk()
    {
        for (VPhysicalDiskNode disk : guest.host.physicalDisks)
        {
            if (disk.lun == lun)
            {
                return disk;
            }
        }
        return null;
    }

    @Override
    public String getPhysicalDiskName()
    {
        return lun.id;
    }

    @Override
    public List<VHostNode> getHosts()
    {
        List<VHostNode> hosts = new ArrayList<VHostNode>();
        for (VHostNode host : guest.getVDatacenter().hosts)
        {
            for (VPhysicalDiskNode disk : host.physicalDisks)
            {
                if (disk.lun == lun)
                {
                    hosts.add(host);
                }
            }
        }
        return hosts;
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VRawDiskAttribute.valueOf(attribute))
        {
            case RAWDISKNAME:
            case FILENAME:
                return list(name);
            case SIZE:
                return list(lun.capacity());
            case PHYSICALLUNID:
            case PHYSICALDISKNAME:
                return list(lun.id);
            case GUESTNAME:
                return list(guest.name);
            default:
                return null;
        }
    }

    @Override
    public List<VRawDiskAttribute> getSupportedAttributes()
    {
        return all(VRawDiskAttribute.class);
    }

    @Override
    public Map<VRawDiskAttribute, List<String>> getAttributes(List<VRawDiskAttribute> attributes) throws VNoLongerExistsException
    {
        return attributes(attributes);
    }
}
