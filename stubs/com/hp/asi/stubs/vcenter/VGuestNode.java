/*
 * Stand-in for a virtual machine or template as a vCenter client sees it (api/vm VGuest): one
 * <guest> of the vCenter stand-in's inventory, with its virtual and raw disks.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A guest, owned by a host or a cluster and running on a host. Its provisioned and allocated
 * space are those of its virtual disks plus the capacity of its raw disks.
 */
class VGuestNode extends VNode implements VGuest
{
    final VOwnerNode owner;

    final VHostNode host;

    final List<VVirtualDiskNode> virtualDisks = new CopyOnWriteArrayList<VVirtualDiskNode>();

    final List<VRawDiskNode> rawDisks = new CopyOnWriteArrayList<VRawDiskNode>();

    VGuestNode(String id, String name, VOwnerNode owner, VHostNode host, Map<String, String> values)
    {
        super(id, name, owner.vCenter, values);
        this.owner = owner;
        this.host = host;
    }

    /**
     * Gives this new guest a copy of each virtual disk of a template, on a datastore.
     */
    void copyDisks(VGuestNode template, VDatastoreNode datastore)
    {
        for (VVirtualDiskNode disk : template.virtualDisks)
        {
            virtualDisks.add(new VVirtualDiskNode(nextDiskFile(datastore), this, datastore, new HashMap<String, String>(disk.values)));
        }
    }

    /**
     * @return the file of this new guest's next disk, virtual or raw, on a datastore: "[datastore] vm/vm.vmdk",
     *         then vm_1.vmdk, vm_2.vmdk...
     */
    String nextDiskFile(VDatastoreNode datastore)
    {
        int disks = virtualDisks.size() + rawDisks.size();
        return "[" + datastore.name + "] " + name + "/" + name + (disks == 0 ? "" : "_" + disks) + ".vmdk";
    }

    boolean isTemplate()
    {
        return Boolean.parseBoolean(value("is_template"));
    }

    @Override
    public VOwnerNode getOwner()
    {
        return owner;
    }

    @Override
    public VHostNode getCurrentHost()
    {
        return host;
    }

    @Override
    public List<VVirtualDiskNode> getVirtualDisks()
    {
        return new ArrayList<VVirtualDiskNode>(virtualDisks);
    }

    @Override
    public VVirtualDiskNode getVirtualDisk(String name) throws VInvalidNameException
    {
        return find(virtualDisks, name);
    }

    @Override
    public VDatacenterNode getVDatacenter()
    {
        return owner.datacenter;
    }

    @Override
    public List<VRawDiskNode> getRawDisks()
    {
        return new ArrayList<VRawDiskNode>(rawDisks);
    }

    @Override
    public VRawDiskNode getRawDisk(String name) throws VInvalidNameException
    {
        return find(rawDisks, name);
    }

    @Override
    public List<VHostNode> getAllHosts()
    {
        if (owner instanceof VClusterNode)
        {
            return ((VClusterNode)owner).getHosts();
        }
        List<VHostNode> hosts = new ArrayList<VHostNode>();
        hosts.add(host);
        return hosts;
    }

    private long space(String virtualDiskValue)
    {
        long space = 0;
        for (VVirtualDiskNode disk : virtualDisks)
        {
            space += disk.longValue(virtualDiskValue);
        }
        for (VRawDiskNode disk : rawDisks)
        {
            space += disk.lun.capacity();
        }
        return space;
    }

    @Override
    public long getProvisionedSpace()
    {
        return space("provisioned_size");
    }

    @Override
    public long getAllocatedSpace()
    {
        return space("allocated_size");
    }

    @Override
    public boolean checkCustomizationSpec(String specName)
    {
        return vCenter.customizationSpecs.contains(specName);
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VGuestAttribute.valueOf(attribute))
        {
            case IDENTIFIER:
                return list(id);
            case GUESTNAME:
                return list(name);
            case DATACENTERNAME:
                return list(owner.datacenter.name);
            case OWNER:
                return list(owner.name);
            case VIRTUALDISKNAMES:
                return names(virtualDisks);
            case RAWDISKNAMES:
                return names(rawDisks);
            case ALLHOSTNAMES:
                return names(getAllHosts());
            case PROVISIONED_SPACE:
                return list(getProvisionedSpace());
            case ALLOCATED_SPACE:
                return list(getAllocatedSpace());
            case IS_TEMPLATE:
                return list(isTemplate());
            default:
                return null;
        }
    }

    @Override
    public Map<VGuestAttribute, List<String>> getAttributes(List<VGuestAttribute> attributes) throws VNoLongerExistsException
    {
        return attributes(attributes);
    }

    @Override
    public List<VGuestAttribute> getSupportedAttributes()
    {
        return all(VGuestAttribute.class);
    }
}
