/*
 * Stand-in for what a vCenter client does on a host or cluster (api/vm VOwner): listing guests,
 * and provisioning VMs and datastores into the vCenter stand-in's in-memory inventory.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.CannotCreateDatastoresException;
import com.hp.asi.core.api.vm.CannotCreateVMException;
import com.hp.asi.core.api.vm.CannotCustomizeVMException;
import com.hp.asi.core.api.vm.CloneVmFailedException;
import com.hp.asi.core.api.vm.ImportDatastoreFailedException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vm.VPhysicalDisk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A host or a cluster: the owner of guests. New VMs are placed on placementHost(); new datastores
 * take the LUN of the given physical disks.
 */
abstract class VOwnerNode extends VNode implements VOwner
{
    final VDatacenterNode datacenter;

    VOwnerNode(String id, String name, VDatacenterNode datacenter, Map<String, String> values)
    {
        super(id, name, datacenter.vCenter, values);
        this.datacenter = datacenter;
    }

    /** the host new VMs of this owner run on */
    abstract VHostNode placementHost();

    public VDatacenterNode getVDatacenter()
    {
        return datacenter;
    }

    @Override
    public List<VGuestNode> getGuests()
    {
        List<VGuestNode> guests = new ArrayList<VGuestNode>();
        for (VGuestNode guest : datacenter.guests)
        {
            if (guest.owner == this)
            {
                guests.add(guest);
            }
        }
        return guests;
    }

    @Override
    public VGuestNode getGuest(String uuid) throws VInvalidNameException
    {
        return find(getGuests(), uuid);
    }

    @Override
    public boolean isProvisioningSupported()
    {
        return true;
    }

    @Override
    public List<VGuestNode> createVMsFromTemplate(VGuest templateVM, List<VDatastore> datastores,
            List<String> newVMNames, String resourcePool, boolean powerOn, String osCustomizationSpec)
            throws CannotCreateVMException, VInvalidParameterException
    {
        synchronized (vCenter)
        {
            VGuestNode template;
            List<VDatastoreNode> targets;
            try
            {
                template = datacenter.getGuest(templateVM.getIdentifier());
                targets = datastores(datastores);
            }
            catch (VInvalidNameException e)
            {
                throw new VInvalidParameterException(e.getMessage(), e);
            }
            if (targets.isEmpty() || (osCustomizationSpec != null && !vCenter.customizationSpecs.contains(osCustomizationSpec)))
            {
                throw new VInvalidParameterException("A datastore and a known customization specification are needed.");
            }
            List<VGuestNode> created = new ArrayList<VGuestNode>();
            for (String newVMName : newVMNames)
            {
                if (exists(newVMName))
                {
                    throw new CannotCreateVMException("A VM named " + newVMName + " exists.");
                }
                // The resource pool is ignored here, and the customization specification is only
                // checked to exist, never applied. Each new VM goes on placementHost() with just a
                // "powered" value and the template's disks. vCenter instead clones into the given
                // resource pool and applies the specification to the guest OS.
                VGuestNode guest = new VGuestNode(VCenterFactory.newId("vm"), newVMName, this, placementHost(), new HashMap<String, String>());
                guest.values.put("powered", String.valueOf(powerOn));
                guest.copyDisks(template, targets.get(0));
                datacenter.guests.add(guest);
                created.add(guest);
            }
            return created;
        }
    }

    @Override
    public List<VDatastore> createDatastores(List<String> dataStoreNames, List<VPhysicalDisk> physicalDisks,
            String fileSystemVersion) throws CannotCreateDatastoresException
    {
        try
        {
            return addDatastores(dataStoreNames, physicalDisks, fileSystemVersion);
        }
        catch (VInvalidNameException e)
        {
            throw new CannotCreateDatastoresException(e.getMessage(), e);
        }
    }

    @Override
    public List<VDatastore> importDatastores(List<String> dataStoreNames, List<VPhysicalDisk> physicalDisks,
            String fileSystemVersion) throws ImportDatastoreFailedException
    {
        try
        {
            return addDatastores(dataStoreNames, physicalDisks, fileSystemVersion);
        }
        catch (VInvalidNameException e)
        {
            throw new ImportDatastoreFailedException(e.getMessage());
        }
    }

    /**
     * Puts one new datastore on the LUN of each physical disk.
     */
    private List<VDatastore> addDatastores(List<String> names, List<VPhysicalDisk> physicalDisks, String fileSystemVersion)
            throws VInvalidNameException
    {
        synchronized (vCenter)
        {
            if (names.size() != physicalDisks.size())
            {
                throw new VInvalidNameException("One physical disk per datastore name is needed.");
            }
            List<VDatastore> created = new ArrayList<VDatastore>();
            for (int i = 0; i < names.size(); i++)
            {
                VDatacenterNode.Lun lun = datacenter.lun(physicalDisks.get(i).getDiskId());
                if (lun == null || datacenter.datastore(lun) != null || datacenter.rawDisk(lun) != null || exists(names.get(i)))
                {
                    throw new VInvalidNameException("Physical disk " + physicalDisks.get(i).getDiskId()
                            + " is not free or datastore " + names.get(i) + " exists.");
                }
                Map<String, String> values = new HashMap<String, String>();
                values.put("capacity", String.valueOf(lun.capacity()));
                values.put("type", "VMFS");
                values.put("version", fileSystemVersion);
                VDatastoreNode datastore = new VDatastoreNode(VCenterFactory.newId("datastore"), names.get(i), datacenter, values);
                datastore.luns.add(lun);
                datacenter.datastores.add(datastore);
                created.add(datastore);
            }
            return created;
        }
    }

    @Override
    public VGuestNode importVM(VGuest templateVM, String newVMName, List<VDatastore> datastores,
            List<VDatastore> vmDiskDatastores, List<VPhysicalDisk> bootDisks, List<VPhysicalDisk> rdmPhysicalDisks,
            String resourcePool, boolean powerOn, String osCustomizationSpec)
            throws CloneVmFailedException, CannotCustomizeVMException
    {
        VGuestNode guest;
        synchronized (vCenter)
        {
            List<VDatastoreNode> targets;
            try
            {
                targets = datastores(datastores);
            }
            catch (VInvalidNameException e)
            {
                throw new CloneVmFailedException(e.getMessage(), e);
            }
            if (targets.isEmpty() || exists(newVMName))
            {
                throw new CloneVmFailedException("A datastore and a new VM name are needed.");
            }
            // The resource pool, vmDiskDatastores and bootDisks are not read. The customization
            // specification is checked only after the guest has been added to the inventory, so an
            // unknown one still leaves the VM in place. vCenter would place the VM in the given
            // resource pool and apply the specification to its guest OS.
            guest = new VGuestNode(VCenterFactory.newId("vm"), newVMName, this, placementHost(), new HashMap<String, String>());
            guest.values.put("powered", String.valueOf(powerOn));
            if (templateVM != null)
            {
                try
                {
                    guest.copyDisks(datacenter.getGuest(templateVM.getIdentifier()), targets.get(0));
                }
                catch (VInvalidNameException e)
                {
                    throw new CloneVmFailedException(e.getMessage(), e);
                }
            }
            if (rdmPhysicalDisks != null)
            {
                for (VPhysicalDisk disk : rdmPhysicalDisks)
                {
                    VDatacenterNode.Lun lun = datacenter.lun(disk.getDiskId());
                    if (lun == null || datacenter.rawDisk(lun) != null)
                    {
                        throw new CloneVmFailedException("Physical disk " + disk.getDiskId() + " is unknown or mapped already.");
                    }
                    guest.rawDisks.add(new VRawDiskNode(guest.nextDiskFile(targets.get(0)), guest, lun, new HashMap<String, String>()));
                }
            }
            datacenter.guests.add(guest);
        }
        if (osCustomizationSpec != null && !vCenter.customizationSpecs.contains(osCustomizationSpec))
        {
            throw new CannotCustomizeVMException(guest.id, "Unknown customization specification " + osCustomizationSpec + ".");
        }
        return guest;
    }

    private boolean exists(String name)
    {
        return names(datacenter.guests).contains(name) || names(datacenter.datastores).contains(name);
    }

    private List<VDatastoreNode> datastores(List<VDatastore> datastores) throws VInvalidNameException
    {
        List<VDatastoreNode> nodes = new ArrayList<VDatastoreNode>();
        if (datastores != null)
        {
            for (VDatastore datastore : datastores)
            {
                nodes.add(datacenter.getDatastore(datastore.getIdentifier()));
            }
        }
        return nodes;
    }
}
