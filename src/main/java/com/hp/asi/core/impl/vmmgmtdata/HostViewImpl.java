/*
 * Holds one host's id, name, multipath status, ownership flag, capacity strings and storage
 * arrays, all stored as given. It is the element type that ClusterViewImpl keeps in its host list
 * and widens to HostView. Equality and hashing rest only on the host id, which neither constructor
 * sets, so setHostId must run before the object is compared or hashed. Storage arrays are copied
 * in by the setter but handed out live by the getter.
 */
package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.HostView;
import com.hp.asi.core.api.vmmgmtdata.StorageArrayView;

import java.util.ArrayList;
import java.util.List;

public class HostViewImpl implements HostView {

    private static final long serialVersionUID = 2000L;
    private String identifier;
    private String hostName;
    private String multipathStatus;
    /**
     * False unless set. It is read through isCurrentOwner and written through setIsCurrentOwner.
     */
    private boolean currentOwner;
    private String hostUsedCapacity;
    private String hostFreeCapacity;
    private String hostTotalCapacity;
    private String vmdk_rdm_provisioned;
    private String vmdk_rdm_used;
    private String storageAllocatedCapacity;
    private String storageProvisionedCapacity;
    private String storagePoolCapacity;
    /**
     * Starts empty, so getStorageArrays returns an empty list rather than null before the setter
     * is called.
     */
    private List<StorageArrayView> storageArrays =
            new ArrayList<StorageArrayView>();

    public HostViewImpl() {
    }

    /**
     * Leaves identifier null. An instance built this way equals no other object, and hashCode
     * throws, until setHostId is called.
     */
    public HostViewImpl(String hostName,
            String multipathStatus,
            boolean currentOwner) {
        this.hostName = hostName;
        this.multipathStatus = multipathStatus;
        this.currentOwner = currentOwner;
    }

    public boolean isCurrentOwner() {
        return currentOwner;
    }

    public void setIsCurrentOwner(boolean currentOwner) {
        this.currentOwner = currentOwner;
    }

    public String getMultiPathStatus() {
        return multipathStatus;
    }

    public void setMultiPathStatus(String multiPathStatus) {
        this.multipathStatus = multiPathStatus;
    }

    public String getName() {
        return hostName;
    }

    public void setName(String hostName) {
        this.hostName = hostName;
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

    public String getHostUsedCapacity() {
        return hostUsedCapacity;
    }

    public void setHostUsedCapacity(String hostUsedCapacity) {
        this.hostUsedCapacity = hostUsedCapacity;
    }

    public String getHostFreeCapacity() {
        return hostFreeCapacity;
    }

    /**
     * This is the writer for getHostFreeCapacity, spelled with a lowercase h after set, and
     * callers must use that exact name.
     */
    public void sethostFreeCapacity(String hostFreeCapacity) {
        this.hostFreeCapacity = hostFreeCapacity;
    }

    public String getHostTotalCapacity() {
        return hostTotalCapacity;
    }

    public void setHostTotalCapacity(String hostTotalCapacity) {
        this.hostTotalCapacity = hostTotalCapacity;
    }

    public void setVmdk_rdm_provisioned(String vmdk_rdm_provisioned) {
        this.vmdk_rdm_provisioned = vmdk_rdm_provisioned;
    }

    public String getVmdk_rdm_provisioned() {
        return vmdk_rdm_provisioned;
    }

    public void setVmdk_rdm_used(String vmdk_rdm_used) {
        this.vmdk_rdm_used = vmdk_rdm_used;
    }

    public String getVmdk_rdm_used() {
        return vmdk_rdm_used;
    }

    public String getStoragePoolCapacity() {
        return storagePoolCapacity;
    }

    public void setStoragePoolCapacity(String storagePoolCapacity) {
        this.storagePoolCapacity = storagePoolCapacity;
    }

    public List<StorageArrayView> getStorageArrays() {
        // Returns the internal list itself, so changes made by the caller land in this object.
        return storageArrays;
    }

    public void setStorageArrays(
            List<? extends StorageArrayView> storageArrays) {
        // Copies the caller's list, so later changes to it are not seen here. A null argument
        // throws NullPointerException from the ArrayList constructor.
        this.storageArrays = new ArrayList<StorageArrayView>(storageArrays);
    }

    public String getHostId() {
        return identifier;
    }

    public void setHostId(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object obj) {

        boolean result = false;

        if (obj instanceof HostViewImpl) {
            HostViewImpl esxDet = (HostViewImpl) obj;

            // A null id on either side leaves the result false.
            if (this.identifier != null && esxDet.identifier != null) {

                if (this.identifier.equals(esxDet.identifier)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException while identifier is null.
        return identifier.hashCode();
    }
}
