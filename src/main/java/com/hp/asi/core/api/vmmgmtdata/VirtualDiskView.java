/*
 * Describes one virtual disk: name, type and mode, the datastore and physical disk behind it, its
 * path, total and allocated sizes, thin provisioning status, and the VM that owns it.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;

public abstract interface VirtualDiskView extends Serializable {
	
    public abstract String getName();    
    public abstract String getType();
    public abstract String getMode();
    public abstract String getDatastoreName();
    public abstract String getDatastoreID();
    public abstract String getPhysicalDiskName();    
    public abstract String getPath();
    public abstract String getTotalSize();
    public abstract String getAllocatedSize();
    public abstract String getVMThPStatus();

    /**
     * The VM name, VM id and template flag come from the owning VM, so every disk of one VM
     * repeats them.
     */
    public abstract String getVMName();
    public abstract String getVMID();    
    public abstract boolean isTemplate();
    
}
