/*
 * Holds the descriptive fields of one virtual disk as strings, together with the datastore it sits
 * on and the virtual machine using it, and exposes them through the VirtualDiskView getters and
 * setters. Several accessors differ in name from their backing fields: getDatastoreName reads
 * dsName, and getType returns the value given to setDSType. Identity for equals and hashCode rests
 * on datastoreID and vmName together.
 */
package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.VirtualDiskView;

public class VirtualDiskViewImpl implements VirtualDiskView {
    private static final long serialVersionUID = 1000L;
	private String dsName;	
	private String datastoreID;
	private String dsType;
	private String physicalDiskName;
	private String mode;
	private String allocatedSize;	
	private String diskName;
	private String path;
	private String totalSize;
	private String vmThP;
	private String vmName;
	private String vmID;	
	/**
	 * Public, yet also reached through isTemplate() and setIsTemplate, so writes through either
	 * path change this one value.
	 */
	public  boolean isTemplate;
	
	public String getDatastoreName() {
        return dsName;
    }

    public void setDatastoreName(String datastoreName) {
        this.dsName = datastoreName;
    }
    
    public String getDatastoreID() {
        return datastoreID;
    }

    public void setDatastoreID(String datastoreID) {
        this.datastoreID = datastoreID;
    }
    
    public String getType() {
        return dsType;
    }

    public void setDSType(String DSType) {
        this.dsType = DSType;
    }
    
    public String getAllocatedSize() {
        return allocatedSize;
    }

    public void setAllocatedSize(String allocatedSize){
        this.allocatedSize = allocatedSize;
    }   

    public String getName() {
        return diskName;
    }

    public void setName(String diskname) {
        this.diskName = diskname;
    }    
    
    public String getPath() {
        return path;
    }

    public void setPath(String Path) {
        this.path = Path;
    }
    
    public String getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    } 
    
    public String getVMThPStatus() {
        return vmThP;
    }

    public void setVMThPStatus(String vmThP) {
        this.vmThP = vmThP;
    }
    
    public String getMode(){
        return mode;
    }
    
    public void setMode(String mode){
        this.mode = mode;
    }
    
    public String getPhysicalDiskName(){
        return physicalDiskName;
    }
    
    public void setPhysicalDiskName(String physicalDiskName){
        this.physicalDiskName = physicalDiskName;
    }
    
    public String getVMName() {
        return vmName;
    }

    public void setVMName(String vmName) {
        this.vmName = vmName;
    } 
    
    public String getVMID() {
        return vmID;
    }

    public void setVMID(String vmID) {
        this.vmID = vmID;
    } 
    
    public boolean isTemplate() {
        return isTemplate;
    }

    public void setIsTemplate(boolean isTemplate) {        
        this.isTemplate = isTemplate;
    }
    
    /**
     * Two views are equal only when datastoreID and vmName are non-null on both sides and match.
     * Every other field is ignored, so views that differ only in size, path or disk name compare
     * equal. A view with either key null equals nothing.
     */
    public boolean equals(Object obj) {
        if (obj instanceof VirtualDiskViewImpl) {
        	VirtualDiskViewImpl vd = (VirtualDiskViewImpl)obj;
        	return (datastoreID != null && vd.datastoreID != null && datastoreID.equals(vd.datastoreID) &&
        			vmName != null && vd.vmName != null && vmName.equals(vd.vmName));
        } else {
        	return false;
        }
    }
    
    public int hashCode() {
        // Hashes the same two fields as equals, treating null as 0. For datastoreID "a" (hash 97)
        // and vmName "b" (hash 98), the result is 31 * 97 + 98 = 3105.
        int h = (datastoreID == null) ? 0 : datastoreID.hashCode();
        return 31 * h + ((vmName == null) ? 0 : vmName.hashCode());
    }
}
