package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.VMView;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable view of one VM and the storage arrays that hold its disks. For equals and hashCode, the
 * VM identifier alone decides identity; name, capacities and arrays are ignored.
 */
public class VMViewImpl implements VMView
{

    private static final long serialVersionUID = 8000L;
    private String identifier;
    private String vmName;
    private String vmUsedCapacity;
    private String vmdk_rdm_usedCapacity;   
    private String vmdk_rdm_ProvisionedCapacity;
    private String vm_ProvisionedCapacity;
    /**
     * Typed to the concrete StorageArrayViewImpl. Empty until replaced, and the getter returns
     * this list itself rather than a copy.
     */
    private List<StorageArrayViewImpl> arrays = new ArrayList<StorageArrayViewImpl>();
    private boolean isTemplate;
    

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMView#getAllStorageArrays()
     */
    @Override
    public List<StorageArrayViewImpl> getAllStorageArrays()
    {
        return arrays;
    }
    
    /**
     * This method is to set the list of Storage Arrays
     */
    public void setStorageArrays(List<StorageArrayViewImpl> arrays)
    {
        // Stores the caller's list without copying, so later changes to it appear in this view.
        this.arrays = arrays;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMView#getName()
     */
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return vmName;
    }
    
    /**
     * This method is to set the name of Virtual Machine
     */
    public void setName(String vmName)
    {
        this.vmName = vmName;
    }
    
    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMView#getVMDK_RDMUsedCapacity()
     */
    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMDK_RDMUsedCapacity()
    {
        return vmdk_rdm_usedCapacity;
    }
    
    /**
     * This method is to set the Used Capacity of a Virtual Machine Disk
     */
    public void setVMDK_RDMUsedCapacity(String vmdk_rdm_usedCapacity)
    {
        this.vmdk_rdm_usedCapacity = vmdk_rdm_usedCapacity;
    }
    
    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMView#getVMDK_RDMProvisionedCapacity()
     */
    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMDK_RDMProvisionedCapacity()
    {
        return vmdk_rdm_ProvisionedCapacity;
    }
    
    /**
     * This method is to set the Provisioned Capacity of a Virtual Machine Disk
     */
    public void setVMDK_RDMProvisionedCapacity(String vmdk_rdm_ProvisionedCapacity)
    {
        this.vmdk_rdm_ProvisionedCapacity = vmdk_rdm_ProvisionedCapacity;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMView#getVM_ProvisionedCapacity()
     */
    /**
     * {@inheritDoc}
     */
    @Override
    public String getVM_ProvisionedCapacity()
    {
        return vm_ProvisionedCapacity;
    }
    
    /**
     * This method is to set the Provisioned Capacity of Virtual Machine
     */
    public void setVM_ProvisionedCapacity(String vm_ProvisionedCapacity)
    {
        this.vm_ProvisionedCapacity = vm_ProvisionedCapacity;
    }
    
    /**
     * This method is to set the Used Capacity of Virtual Machine
     */
    public void setVmUsedCapacity(String vmUsedCapacity)
    {
        // Pairs with getVMUsedCapacity even though the setter name uses "Vm" rather than "VM".
        this.vmUsedCapacity = vmUsedCapacity;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMUsedCapacity()
    {
        return vmUsedCapacity;
    }
    
 
    /**
     * {@inheritDoc}  
     */   
    @Override
    public String getVMId() {
        return this.identifier;
    }
    
    /**
     * This method is to set the Id of Virtual machine
     */
    public void setVMId(String vmIdentifier) {
        this.identifier = vmIdentifier;
    }
    
    /**
     * {@inheritDoc}  
     */
    @Override
    public boolean isTemplate() {
        return this.isTemplate;
    }

    /**
     * This method is to set if a vm is template or not
     */
    public void setIsTemplate(boolean isTemplate) {
        this.isTemplate = isTemplate;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof VMViewImpl)
        {
            VMViewImpl otherInstance = (VMViewImpl)obj;
            
            // Equal only when both identifiers are non-null and match. A null identifier on either
            // side gives false.
            if(this.identifier != null && otherInstance.identifier != null)
            {
                return this.identifier.equals(otherInstance.identifier);
            }        
        }
        return false;

    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The VM identifier must be set before the object is hashed, for example when added to a
        // HashSet or used as a HashMap key. Otherwise this call throws a NullPointerException.
        return this.identifier.hashCode();
    }

}
