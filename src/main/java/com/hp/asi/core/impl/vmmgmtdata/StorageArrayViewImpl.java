/*
 * Holds one storage array's id, name, type, health, management servers and storage pools. Both
 * lists start empty and are stored and returned by reference, so the caller and this object share
 * the same list. Equality and hashing use only arrayId.
 */
package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.StorageArrayView;

import java.util.ArrayList;
import java.util.List;

public class StorageArrayViewImpl implements StorageArrayView {

    private static final long serialVersionUID = 9000L;
    private String arrayId;
    private String arrayName;
    /**
     * A plain string here, unlike the ArrayType enum that PathViewImpl uses.
     */
    private String arrayType;
    private String arrayHealth;
    private List<ManagementServerViewImpl> managementServers =
            new ArrayList<ManagementServerViewImpl>();
    private List<StoragePoolViewImpl> pools =
            new ArrayList<StoragePoolViewImpl>();

    public String getArrayId() {
        return arrayId;
    }

    public void setArrayId(String arrayId) {
        this.arrayId = arrayId;
    }

    public String getArrayName() {
        return arrayName;
    }

    public void setArrayName(String arrayName) {
        this.arrayName = arrayName;
    }

    public String getArrayType() {
        return arrayType;
    }

    public void setArrayType(String arrayType) {
        this.arrayType = arrayType;
    }

    public String getArrayHealth() {
        return arrayHealth;
    }

    public void setArrayHealth(String arrayHealth) {
        this.arrayHealth = arrayHealth;
    }

    public List<ManagementServerViewImpl> getManagementServers() {
        return managementServers;
    }

    public void setManagementServers(
            List<ManagementServerViewImpl> managementServers) {
        // Stores the caller's list itself. A null argument replaces the empty default, and
        // getManagementServers then returns null.
        this.managementServers = managementServers;
    }

    public List<StoragePoolViewImpl> getStoragePools() {
        return pools;
    }

    public void setStoragePools(List<StoragePoolViewImpl> pools) {
        // Stores the caller's list itself. A null argument replaces the empty default, and
        // getStoragePools then returns null.
        this.pools = pools;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof StorageArrayViewImpl) {
            StorageArrayViewImpl storageArrayView = (StorageArrayViewImpl) obj;
            // A null arrayId on either side leaves the result false.
            if (this.arrayId != null && storageArrayView.arrayId != null) {
                if (this.arrayId.equals(storageArrayView.arrayId)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException until setArrayId stores a non-null id.
        return arrayId.hashCode();
    }

}
