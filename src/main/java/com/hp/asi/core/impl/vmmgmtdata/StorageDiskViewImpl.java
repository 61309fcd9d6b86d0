package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.StorageDiskView;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder describing one disk from both the virtual machine side and the storage array
 * side. Every field is set through its own setter, and nothing is validated or derived.
 * Capacities, counts and IDs are kept as strings exactly as given, so any unit handling or number
 * parsing is left to the caller.
 */
public class StorageDiskViewImpl implements StorageDiskView
{

    /**
     * Kept fixed so that serialized instances of this class stay readable. Changing it makes
     * previously serialized forms fail to load with an InvalidClassException.
     */
    private static final long serialVersionUID = 4000L;
    
    /**
     * Starts as an empty list rather than null, so the getter returns an empty list until a setter
     * replaces it.
     */
    private List<String> cloneDiskNames = new ArrayList<String>();
    private String datastoreName;
    private String datastoreID;
    private String storageAllocatedCapacity;
    private String storageDiskGroup;
    private String storageDiskID;
    private String storageDiskName;
    private String storageDiskType;
    private String storageEmulationType;
    private String storagePoolCapacity;
    private String storagePoolName;
    private String storageRaidLevel;
    private String storageRequestedCapacity;
    private String vmAllocatedCapacity;
    private String vmDiskName;
    private String vmMultipathPolicy;
    private String vmNumberOfPaths;
    private List<String> vmPresentationPaths = new ArrayList<String>();
    private String vmTotalCapacity;
    /**
     * Both flags stay false until their setters are called.
     */
    private boolean isReplicated = false;
    private boolean isThinProvisioned = false;    
    private String vmStoreType;
    private String storageArrayIdentifier;
    private String storageArrayName;
    private String storageArrayType;
    private String pathID;  
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getCloneDiskNames()
    {
        // Returns the held list itself, not a copy, so changes made through it are seen by this
        // object.
        return cloneDiskNames;
    }
    
    /**
     * This method is to set the list of Clone Disk Names
     */
    public void setCloneDiskNames(List<String> cloneDiskNames)
    {
        // Stores the given reference as is. Later changes to the caller's list show up here, and
        // passing null makes the getter return null.
        this.cloneDiskNames = cloneDiskNames;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getDatastoreName()
    {
        return datastoreName;
    }
    
    /**
     * This method is to set the Datastore Name
     */
    public void setDataStoreName(String datastoreName)
    {
        // Pairs with getDatastoreName even though the setter name capitalises "DataStore"
        // differently.
        this.datastoreName = datastoreName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDatastoreID()
    {
        return datastoreID;
    }
    
    /**
     * This method is to set the Datastore ID
     */
    public void setDataStoreID(String datastoreID)
    {
        // Pairs with getDatastoreID; the setter name capitalises "DataStore" differently.
        this.datastoreID = datastoreID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStorageAllocatedCapacity()
    {
        return storageAllocatedCapacity;
    }
    
    /**
     * This method is to set the Storage Allocated Capacity
     */
    public void setStorageAllocatedCapacity(String storageAllocatedCapacity)
    {
        this.storageAllocatedCapacity = storageAllocatedCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStorageDiskGroup()
    {
        return storageDiskGroup;
    }
    
    /**
     * This method is to set the Storage Disk Group
     */
    public void setStorageDiskGroup(String storageDiskGroup)
    {
        this.storageDiskGroup = storageDiskGroup;
    }

    /**
     * {@inheritDoc}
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

    /**
     * {@inheritDoc}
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

    /**
     * {@inheritDoc}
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

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStorageEmulationType()
    {
        return storageEmulationType;
    }
    
    /**
     * This method is to set the Storage Emulation Type
     */
    public void setStorageEmulationType(String storageEmulationType)
    {
        this.storageEmulationType = storageEmulationType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStoragePoolCapacity()
    {
        return storagePoolCapacity;
    }
    
    /**
     * This method is to set the Storage Pool Capacity
     */
    public void setStoragePoolCapacity(String storagePoolCapacity)
    {
        this.storagePoolCapacity = storagePoolCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStoragePoolName()
    {
        return storagePoolName;
    }
    
    /**
     * This method is to set the Storage Pool Name
     */
    public void setStoragePoolName(String storagePoolName)
    {
        this.storagePoolName = storagePoolName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStorageRaidLevel()
    {
        return storageRaidLevel;
    }
    
    /**
     * This method is to set the Storage RAID Level
     */
    public void setStorageRaidLevel(String storageRaidLevel)
    {
        this.storageRaidLevel = storageRaidLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStorageRequestedCapacity()
    {
        return storageRequestedCapacity;
    }
    
    /**
     * This method is to set the Storage Requested Capacity
     */
    public void setStorageRequestedCapacity(String storageRequestedCapacity)
    {
        this.storageRequestedCapacity = storageRequestedCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMAllocatedCapacity()
    {
        return vmAllocatedCapacity;
    }
    
    /**
     * This method is to set the Virtual Machine Allocated Capacity
     */
    public void setVMAllocatedCapacity(String vmAllocatedCapacity)
    {
        this.vmAllocatedCapacity = vmAllocatedCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMDiskName()
    {
        return vmDiskName;
    }
    
    /**
     * This method is to set the Virtual Machine Disk Name
     */
    public void setVMDiskName(String vmDiskName)
    {
        this.vmDiskName = vmDiskName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMMultipathPolicy()
    {
        return vmMultipathPolicy;
    }
    
    /**
     * This method is to set the Virtual Machine Multipath Policy
     */
    public void setVMMultipathPolicy(String vmMultipathPolicy)
    {
        this.vmMultipathPolicy = vmMultipathPolicy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMNumberOfPaths()
    {
        return vmNumberOfPaths;
    }
    
    /**
     * This method is to set the Virtual Machine Number Of Paths
     */
    public void setVMNumberOfPaths(String vmNumberOfPaths)
    {
        this.vmNumberOfPaths = vmNumberOfPaths;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getVMPresentationNames()
    {
        // Backed by the vmPresentationPaths field. The list is returned without copying.
        return vmPresentationPaths;
    }
    
    /**
     * This method is to set the List of Virtual Machine Presentation Names
     */
    public void setVMPresentationNames(List<String> vmPresentationPaths)
    {
        // Replaces the reference without copying, so the caller's list and this view share the
        // same elements.
        this.vmPresentationPaths = vmPresentationPaths;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMTotalCapacity()
    {
        return vmTotalCapacity;
    }
    
    /**
     * This method is to set the Virtual Machine Total Capacity
     */
    public void setVMTotalCapacity(String vmTotalCapacity)
    {
        this.vmTotalCapacity = vmTotalCapacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReplicated()
    {
        return isReplicated;
    }
    
    /**
     * This method is to set the Replication Status of the Disk
     */
    public void setReplicationStatus(boolean isReplicated)
    {
        // Writes the value that isReplicated returns.
        this.isReplicated = isReplicated;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isThinProvisioned()
    {
        return isThinProvisioned;
    }
    
    /**
     * This method is to set the Thin Provisioned Status of the Disk
     */
    public void setThinProvisioned(boolean isThinProvisioned)
    {
        this.isThinProvisioned = isThinProvisioned;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getVMStoreType()
    {
        return vmStoreType;
    }
    
    /**
     * This method is to set the Storage Type
     */
    public void setVMStoreType(String vmStoreType)
    {
        this.vmStoreType = vmStoreType;
    }
    
    /**
     * {@inheritDoc}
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

    /**
     * {@inheritDoc}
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
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getPathID()
    {
        return pathID;
    }


    /**
     * This method is to set the ID of the path
     */
    public void setPathID(String pathID)
    {
        this.pathID = pathID;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        // Identity rule: two disks are equal only when both have a non-null storage array name and
        // a non-null storage disk ID, and both values match. Every other field is ignored,
        // including the array identifier. For example, array "A" with disk "7" equals array "A"
        // with disk "7". If either side has a null disk ID, the result is false.
        if(obj instanceof StorageDiskViewImpl)
        {
            StorageDiskViewImpl otherInstance = (StorageDiskViewImpl)obj;
            if(this.storageArrayName != null && otherInstance.storageArrayName != null)
            {
                if(this.storageArrayName.equals(otherInstance.storageArrayName))
                {
                    if(this.storageDiskID != null && otherInstance.storageDiskID != null)
                    {
                        // Reached only when the array names already match, so the disk ID decides
                        // the result.
                        return this.storageDiskID.equals(otherInstance.storageDiskID);               
                    }
                }
            }                        
        }
        // Covers a null argument, another type, different array names, and any null name or ID.
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal disks give equal hash codes.
        int result = (storageArrayName == null) ? 0 : storageArrayName.hashCode();
        return 31 * result + ((storageDiskID == null) ? 0 : storageDiskID.hashCode());
    }
    
    /**
     * This method is to set the Storage Array Identifier
     */
    public void setStorageArrayIdentifier(String storageArrayIdentifier){
    	
    	// Not used by equals. Two disks with different identifiers but the same array name and
    	// disk ID still compare equal.
    	this.storageArrayIdentifier = storageArrayIdentifier;
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public String getStorageArrayIdentifier() {
		return this.storageArrayIdentifier;
	}

}
