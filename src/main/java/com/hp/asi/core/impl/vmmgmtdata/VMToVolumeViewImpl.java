package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.VMToVolumeView;

/**
 * Flat mutable record joining a VM and one of its virtual disks to the datastore, the storage
 * disk, and the host and array ports and path it is reached through. There is no equals or
 * hashCode override, so two records compare equal only when they are the same object. All sizes,
 * capacities and the LUN number are strings stored exactly as given.
 */
public class VMToVolumeViewImpl implements VMToVolumeView
{

    /**
     * Also exposed through the static getSerialVersionUID. Changing it makes previously serialized
     * records fail to load.
     */
    private static final long serialVersionUID = 1000L;
    private String vmId;
    private String vmName;
    private String vmUsedCapacity;
    /**
     * Several fields start with an upper-case letter. Their setters assign them without "this."
     * and still reach the field only because the parameter names differ.
     */
    private String VMDK_RDMProvisionedCapacity;
    private String VMDK_RDMUsedCapacity;
    /**
     * This flag and currentOwner both default to false until their setters are called.
     */
    private boolean isTemplate;
    private String vDiskName;
    private String vDiskType;
    private String vDiskPath;
    private String datastoreName;
    private String datastoreID;
    private String vDiskTotalSize;   
    private String AllocatedSize;
    private String VMThPStatus;
    private String vmStoreType;
    private String storageDiskName;
    private String storageDiskID;
    private String storageDiskType;
    private String storageArrayName;
    private String storageArrayType;
    private String pathID;
    private String hostName;
    private String hostID;
    private String hostPortWWN;
    private String arrayPortWWN;
    private String arrayControllerName;
    private String arrayPortName;
    private String hostGroupName;
    private String accessMode;
    private String hostMode;
    private String preferredPath;
    private String activePath;
    private String lunNumber; 
    private boolean currentOwner;
    
    
    /**
     * This method is to set the Virtual Machine Id
     */
    public void setVmId(String vmId){
		 // Pairs with getVMId even though the setter name uses "Vm" rather than "VM".
		 this.vmId = vmId;
	 }
    
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVMName()
    {
        return vmName;
    }
    
    /**
     * This method is to set the Virtual Machine Name
     */
    public void setVMName(String vmName)
    {
        this.vmName = vmName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVMUsedCapacity()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVMUsedCapacity()
    {
        return vmUsedCapacity;
    }
    
    /**
     * This method is to set the Virtual Machine Used Capacity
     */
    public void setVMUsedCapacity(String vmUsedCapacity)
    {
        this.vmUsedCapacity = vmUsedCapacity;
    }
    
    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVMDK_RDMProvisionedCapacity()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVMDK_RDMProvisionedCapacity()
    {
        return VMDK_RDMProvisionedCapacity;
    }
    
    /**
     * This method is to set the Virtual Machine Disk Provisioned Capacity
     */
    public void setVMDK_RDMProvisionedCapacity(String vmdkRdmProvisionedCapacity)
    {
        // This unqualified assignment writes the field only because the parameter name differs
        // from it. Renaming the parameter to VMDK_RDMProvisionedCapacity would make the line
        // assign the parameter to itself.
        VMDK_RDMProvisionedCapacity = vmdkRdmProvisionedCapacity;
    }
    
    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVMDK_RDMUsedCapacity()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVMDK_RDMUsedCapacity()
    {
        return VMDK_RDMUsedCapacity;
    }
    
    /**
     * This method is to set the Virtual Machine Disk Used Capacity
     */
    public void setVMDK_RDMUsedCapacity(String vmdkRdmUsedCapacity)
    {
        // Reaches the field only because the parameter name differs. A parameter named
        // VMDK_RDMUsedCapacity would shadow the field and leave it unchanged.
        VMDK_RDMUsedCapacity = vmdkRdmUsedCapacity;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVDiskName()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVDiskName()
    {
        return vDiskName;
    }
    
    /**
     * This method is to set the Virtual Disk Name
     */
    public void setVDiskName(String vDiskName)
    {
        this.vDiskName = vDiskName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVDiskType()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVDiskType()
    {
        return vDiskType;
    }
    
    /**
     * This method is to set the Virtual Disk Type
     */
    public void setVDiskType(String vDiskType)
    {
        this.vDiskType = vDiskType;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVDiskPath()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVDiskPath()
    {
        return vDiskPath;
    }
    
    /**
     * This method is to set the Virtual Disk Path 
     */
    public void setVDiskPath(String vDiskPath)
    {
        this.vDiskPath = vDiskPath;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getDatastoreName()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getDatastoreName()
    {
        return datastoreName;
    }
    
    /**
     * This method is to set the DataStore Name
     */
    public void setDatastoreName(String datastoreName)
    {
        this.datastoreName = datastoreName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getDatastoreID()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getDatastoreID()
    {
        return datastoreID;
    }
    
    /**
     * This method is to set the DataStore ID
     */
    public void setDatastoreID(String datastoreID)
    {
        this.datastoreID = datastoreID;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVDiskTotalSize()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVDiskTotalSize()
    {
        return vDiskTotalSize;
    }
    
    /**
     * This method is to set the Virtual Disk Total Size
     */
    public void setVDiskTotalSize(String vDiskTotalSize)
    {
        this.vDiskTotalSize = vDiskTotalSize;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getAllocatedSize()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getAllocatedSize()
    {
        return AllocatedSize;
    }
    
    /**
     * This method is to set the Allocated Size
     */
    public void setAllocatedSize(String allocatedSize)
    {
        // The parameter is lower-case and the field upper-case, which is what lets this
        // unqualified assignment reach the field.
        AllocatedSize = allocatedSize;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVMThPStatus()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVMThPStatus()
    {
        return VMThPStatus;
    }
    
    /**
     * This method is to set the Virtual Machine Thin Provisioning Status
     */
    public void setVMThPStatus(String vmThPStatus)
    {
        // Writes the field only while the parameter name stays different from VMThPStatus.
        VMThPStatus = vmThPStatus;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getVMStoreType()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getVMStoreType()
    {
        return vmStoreType;
    }
    
    /**
     * This method is to set the Virtual Machine Store Type
     */
    public void setVMStoreType(String vmStoreType)
    {
        this.vmStoreType = vmStoreType;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getStorageDiskName()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getStorageDiskName()
    {
        return storageDiskName;
    }
    
    /**
     * This method is to set the Storage Disk Name
     */
    public void setStorageDiskName(String storageDiskName)
    {
        this.storageDiskName = storageDiskName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getStorageDiskID()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getStorageDiskID()
    {
        return storageDiskID;
    }
    
    /**
     * This method is to set the Storage Disk ID
     */
    public void setStorageDiskID(String storageDiskID)
    {
        this.storageDiskID = storageDiskID;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getStorageDiskType()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getStorageDiskType()
    {
        return storageDiskType;
    }
    
    /**
     * This method is to set the Storage Disk Type
     */
    public void setStorageDiskType(String storageDiskType)
    {
        this.storageDiskType = storageDiskType;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getStorageArrayName()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getStorageArrayName()
    {
        return storageArrayName;
    }
    
    /**
     * This method is to set the Storage Array Name  
     */
    public void setStorageArrayName(String storageArrayName)
    {
        this.storageArrayName = storageArrayName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getStorageArrayType()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getStorageArrayType()
    {
        return storageArrayType;
    }
    
    /**
     * This method is to set the Storage Array Type  
     */
    public void setStorageArrayType(String storageArrayType)
    {
        this.storageArrayType = storageArrayType;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getPathID()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getPathID()
    {
        return pathID;
    }
    
    /**
     * This method is to set the Path ID  
     */
    public void setPathID(String pathId)
    {
        // The parameter is spelled pathId and the field pathID, so either form of assignment
        // reaches the field.
        this.pathID = pathId;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getHostName()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getHostName()
    {
        return hostName;
    }
    
    /**
     * This method is to set the Array Host Name  
     */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getHostID()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getHostID()
    {
        return hostID;
    }
    
    /**
     * This method is to set the Array Host ID  
     */
    public void setHostID(String hostId)
    {
        // The parameter is spelled hostId and the field hostID.
        this.hostID = hostId;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getHostPortWWN()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getHostPortWWN()
    {
        return hostPortWWN;
    }
    
    /**
     * This method is to set the Array Host Port WWN  
     */
    public void setHostPortWWN(String hostPortWWN)
    {
        this.hostPortWWN = hostPortWWN;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getArrayPortWWN()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getArrayPortWWN()
    {
        return arrayPortWWN;
    }
    
    /**
     * This method is to set the Array Port WWN  
     */
    public void setArrayPortWWN(String arrayPortWWN)
    {
        this.arrayPortWWN = arrayPortWWN;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getArrayControllerName()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getArrayControllerName()
    {
        return arrayControllerName;
    }
    
    /**
     * This method is to set the Array Controller Name  
     */
    public void setArrayControllerName(String arrayControllerName)
    {
        this.arrayControllerName = arrayControllerName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getArrayPortName()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getArrayPortName()
    {
        return arrayPortName;
    }
    
    /**
     * This method is to set the Array Port Name  
     */
    public void setArrayPortName(String arrayPortName)
    {
        this.arrayPortName = arrayPortName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getHostGroupName()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getHostGroupName()
    {
        return hostGroupName;
    }
    
    /**
     * This method is to set the Host GroupName  
     */
    public void setHostGroupName(String hostGroupName)
    {
        this.hostGroupName = hostGroupName;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getAccessMode()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getAccessMode()
    {
        return accessMode;
    }
    
    /**
     * This method is to set the Access Mode  
     */
    public void setAccessMode(String accessMode)
    {
        this.accessMode = accessMode;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getHostMode()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getHostMode()
    {
        return hostMode;
    }
    
    /**
     * This method is to set the Host Mode  
     */
    public void setHostMode(String hostMode)
    {
        this.hostMode = hostMode;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getPreferredPath()
     */
    @Override
    public String getPreferredPath()
    {
        // Returned as stored. Nothing here ties the preferred path to the active path or checks
        // that they agree.
        return preferredPath;
    }
    
    /**
     * This method is to set the preferred path
     */
    public void setPreferredPath(String preferredPath)
    {
        this.preferredPath = preferredPath;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getActivePath()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getActivePath()
    {
        return activePath;
    }
    
    /**
     * This method is to set the active path
     */
    public void setActivePath(String activePath)
    {
        this.activePath = activePath;
    }

    /* (non-Javadoc)
     * @see com.hp.asi.core.api.vmmgmtdata.VMToVolumeView#getLunNumber()
     */
    /**
     *{@inheritDoc}
     */
    @Override
    public String getLunNumber()
    {
        return lunNumber;
    }
    
    /**
     * This method is to set the LUN number
     */
    public void setLunNumber(String lunNumber)
    {
        this.lunNumber = lunNumber;
    }

    /**
     * @return the serialVersionUID
     */
    public static long getSerialVersionUID()
    {
        // Static accessor for the serialization constant; it returns 1000.
        return serialVersionUID;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String getVMId() {
    	return this.vmId;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCurrentOwner()
    {
        // Defaults to false until setIsCurrentOwner is called.
        return currentOwner;
    }
    
    /**
     * This method is to set whether this is the current owner
     */
    public void setIsCurrentOwner(boolean owner)
    {
        // Writes the value that isCurrentOwner returns.
        this.currentOwner = owner;
    }
    
    /**
     *{@inheritDoc}
     */
    @Override
    public boolean isTemplate() {
    	return this.isTemplate;
    }

    /**
     * This method is to set if a vm is template or not
     */
    public void setIsTemplate(boolean isTemplate)
    {
        // Writes the value that isTemplate returns; it defaults to false.
        this.isTemplate = isTemplate;
    }


}
