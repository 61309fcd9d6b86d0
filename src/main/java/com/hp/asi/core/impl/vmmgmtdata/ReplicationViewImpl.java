/*
 * Holds one replica record, all as strings: the source disk and array, the replica's name, array,
 * type, status and group, and the store it belongs to. Equality follows presence rules on the
 * array, disk and replica fields, while hashCode uses only the replica name. This keeps records
 * that compare equal on the same hash.
 */
package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.ReplicationView;

public class ReplicationViewImpl implements ReplicationView {

    private static final long         serialVersionUID       = 6000L;
    private String                    diskName;
    private String                    arrayName;
    private String                    replicaType;
    private String                    replicaName;
    private String                    replicaArrayName;
    private String                    replicaStatus;
    private String                    replicaGroup;
    private String                    storeName;
    private String                    storeID;
    private String                    storeType;

    public String getArrayName() {
        return arrayName;
    }

    public void setArrayName(String arrayName) {
        this.arrayName = arrayName;
    }

    public String getDiskID() {
        // The disk id accessors read and write the diskName field.
        return diskName;
    }

    public void setDiskID(String diskName) {
        this.diskName = diskName;
    }

    /**
     * Reads replicaArrayName, the field that setReplicaArrayName writes.
     */
    public String getReplicaArray() {
        return replicaArrayName;
    }

    public void setReplicaArrayName(String replicaArrayName) {
        this.replicaArrayName = replicaArrayName;
    }

    public String getReplicaName() {
        return replicaName;
    }

    public void setReplicaName(String replicaName) {
        this.replicaName = replicaName;
    }

    public String getReplicaStatus() {
        return replicaStatus;
    }

    public void setReplicaStatus(String replicaStatus) {
        this.replicaStatus = replicaStatus;
    }

    public String getReplicaType() {
        return replicaType;
    }

    public void setReplicaType(String replicaType) {
        this.replicaType = replicaType;
    }

    public String getReplicationGroup() {
        return replicaGroup;
    }

    public void setReplicationGroup(String replicaGroup) {
        this.replicaGroup = replicaGroup;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreType() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType = storeType;
    }

    public String getStoreID() {
        return storeID;
    }

    public void setStoreID(String storeID) {
        this.storeID = storeID;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ReplicationViewImpl) {
            ReplicationViewImpl esxDet = (ReplicationViewImpl) obj;

            // arrayName and diskName must be non-null on both sides. Only their presence is
            // checked; their values are not compared.
            if (this.arrayName == null || esxDet.arrayName == null) {
                return false;
            }

            if (this.diskName == null || esxDet.diskName == null) {
                return false;
            }

            // Once the checks above pass, two records with no replica array and no replica name on
            // either side are equal.
            if (this.replicaArrayName == null && esxDet.replicaArrayName == null) {
                if (this.replicaName == null && esxDet.replicaName == null) {
                    return true;
                }
            }

            // When both sides name a replica array, the records are equal if their replica names
            // are non-null and equal; the replica array names themselves are not compared. Any
            // other mix, such as one side with a replica array and the other without, falls
            // through to false.
            if (this.replicaArrayName != null && esxDet.replicaArrayName != null) {
                if (this.replicaName != null && esxDet.replicaName != null && this.replicaName.equals(esxDet.replicaName)) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * A null replica name hashes to 0, so two records made equal by the no-replica case both hash
     * to 0.
     */
    @Override
    public int hashCode() {
        // Only the replica name takes part, so records that compare equal share a hash.
        return replicaName == null ? 0 : replicaName.hashCode();
    }

}
