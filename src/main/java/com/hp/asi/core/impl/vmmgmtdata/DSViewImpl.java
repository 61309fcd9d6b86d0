/*
 * Holds one datastore's id, name, capacity strings and the storage arrays behind it, all stored as
 * given with no parsing. Most capacities have a matching getter and setter, but
 * getDatastoreTotalCapacity is paired with setVMTotalCapacity as its writer. Two instances are
 * equal only when both carry the same non-null datastore id, and hashCode needs that id to be set.
 */
package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.DSView;
import com.hp.asi.core.api.vmmgmtdata.StorageArrayView;

import java.util.ArrayList;
import java.util.List;

public class DSViewImpl implements DSView {

    private static final long serialVersionUID = 10000L;
    private String identifier;
    private String name;
    private String datastoreTotalCapacity;
    private String datastoreUsedCapacity;
    private String datastoreFreeCapacity;
    private String vmdkProvisionedCapacity;
    private String vmdkUsedCapacity;
    private String storagePoolCapacity;
    private String storageAllocatedCapacity;
    private String storageProvisionedCapacity;
    /**
     * Starts empty, so getStorageArrays returns an empty list rather than null before the setter
     * is called.
     */
    private List<StorageArrayView> storageArrays = new ArrayList<StorageArrayView>();

    public List<StorageArrayView> getStorageArrays() {
        // Returns the internal list itself, so a caller that adds to it or removes from it changes
        // this object.
        return storageArrays;
    }

    public void setStorageArrays(
            List<? extends StorageArrayView> storageArrays) {
        // Copies the argument into a fresh list, widening List<? extends StorageArrayView> to
        // List<StorageArrayView>. Later changes to the caller's list are not seen here, and a null
        // argument makes the ArrayList constructor throw NullPointerException.
        this.storageArrays = new ArrayList<StorageArrayView>(storageArrays);
    }

    public String getStoragePoolCapacity() {
        return storagePoolCapacity;
    }

    public void setStoragePoolCapacity(String storagePoolCapacity) {
        this.storagePoolCapacity = storagePoolCapacity;
    }

    public String getStorageAllocatedCapacity() {
        return storageAllocatedCapacity;
    }

    public void setStorageAllocatedCapacity(String storageAllocatedCapacity) {
        this.storageAllocatedCapacity = storageAllocatedCapacity;
    }

    public String getStorageProvisionedCapacity() {
        return storageProvisionedCapacity;
    }

    public void setStorageProvisionedCapacity(String storageProvisionedCapacity) {
        this.storageProvisionedCapacity = storageProvisionedCapacity;
    }

    public String getDatastoreTotalCapacity() {
        return datastoreTotalCapacity;
    }

    /**
     * Writes datastoreTotalCapacity, the field that getDatastoreTotalCapacity reads.
     */
    public void setVMTotalCapacity(String vmtotalcapacity) {
        this.datastoreTotalCapacity = vmtotalcapacity;
    }

    public String getDatastoreUsedCapacity() {
        return datastoreUsedCapacity;
    }

    public void setDatastoreUsedCapacity(String datastoreUsedCapacity) {
        this.datastoreUsedCapacity = datastoreUsedCapacity;
    }

    public String getDatastoreFreeCapacity() {
        return datastoreFreeCapacity;
    }

    public void setDatastoreFreeCapacity(String datastoreFreeCapacity) {
        this.datastoreFreeCapacity = datastoreFreeCapacity;
    }

    public void setVmdkProvisionedCapacity(String vmdkProvisionedCapacity) {
        this.vmdkProvisionedCapacity = vmdkProvisionedCapacity;
    }

    public String getVmdkProvisionedCapacity() {
        return vmdkProvisionedCapacity;
    }

    public void setVmdkUsedCapacity(String vmdkUsedCapacity) {
        this.vmdkUsedCapacity = vmdkUsedCapacity;
    }

    public String getVmdkUsedCapacity() {
        return vmdkUsedCapacity;
    }

    public String getDSName() {
        return name;
    }

    public void setDSName(String name) {
        this.name = name;
    }

    public String getDatastoreId() {
        return identifier;
    }

    public void setDatastoreId(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof DSViewImpl) {
            DSViewImpl vmd = (DSViewImpl) obj;
            // A null id on either side leaves the result false, so datastores without ids never
            // match each other.
            if (this.identifier != null && vmd.identifier != null) {
                // Only the datastore id is compared
                if (this.identifier.equals(vmd.identifier)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException until setDatastoreId has stored a non-null id.
        return identifier.hashCode();
    }
}
