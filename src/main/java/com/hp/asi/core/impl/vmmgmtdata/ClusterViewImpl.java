/*
 * Holds one cluster's id, name, capacity figures and list of host views. Each figure is kept as a
 * plain string exactly as supplied, with no parsing or unit conversion. Callers fill it through a
 * constructor and setters, then read it back through the ClusterView getters. Identity rests only
 * on clusterId: equals and hashCode use nothing else, and hashCode needs clusterId to be set
 * first. The host list starts null, so setClusterHosts must run before getClusterHosts is called.
 */
package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.ClusterView;
import com.hp.asi.core.api.vmmgmtdata.HostView;

import java.util.ArrayList;
import java.util.List;

public class ClusterViewImpl implements ClusterView {

    private static final long serialVersionUID = 12000L;
    private String clusterId;
    private String clusterName;
    private String clusterUsedCapacity;
    private String clusterFreeCapacity;
    private String clusterTotalCapacity;
    private String vmdk_rdm_provisioned;
    private String vmdk_rdm_used;
    private String storageAllocatedCapacity;
    private String storageProvisionedCapacity;
    private String storagePoolCapacity;
    /**
     * Typed as HostViewImpl so that getClusterHosts can hand it out widened to HostView.
     */
    private List<HostViewImpl> clusterHosts = null;

    /**
     * Sets only the id and name; clusterHosts stays null and every capacity field stays unset.
     */
    public ClusterViewImpl(String clusterId, String clusterName) {
        this.clusterId = clusterId;
        this.clusterName = clusterName;
    }

    public ClusterViewImpl() {
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public List<HostView> getClusterHosts() {
        // Copies into a new list, widening HostViewImpl to HostView, so callers may change the
        // result without touching this object. While clusterHosts is still null, the ArrayList
        // constructor throws NullPointerException.
        return new ArrayList<HostView>(clusterHosts);
    }

    public void setClusterHosts(List<HostViewImpl> clusterHosts) {
        // Keeps the caller's list itself rather than a copy, so later changes the caller makes to
        // it show up in every later getClusterHosts result.
        this.clusterHosts = clusterHosts;
    }

    public String getClusterFreeCapacity() {
        return clusterFreeCapacity;
    }

    public void setClusterFreeCapacity(String clusterFreeCapacity) {
        this.clusterFreeCapacity = clusterFreeCapacity;
    }

    public String getClusterTotalCapacity() {
        return clusterTotalCapacity;
    }

    public void setClusterTotalCapacity(String clusterTotalCapacity) {
        this.clusterTotalCapacity = clusterTotalCapacity;
    }

    public String getClusterUsedCapacity() {
        return clusterUsedCapacity;
    }

    public void setClusterUsedCapacity(String clusterUsedCapacity) {
        this.clusterUsedCapacity = clusterUsedCapacity;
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

    public String getStoragePoolCapacity() {
        return storagePoolCapacity;
    }

    public void setStoragePoolCapacity(String storagePoolCapacity) {
        this.storagePoolCapacity = storagePoolCapacity;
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

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ClusterViewImpl) {
            ClusterViewImpl vmd = (ClusterViewImpl) obj;
            // A null id on either side leaves the result false, so two clusters whose ids are both
            // unset never compare equal.
            if (this.clusterId != null && vmd.clusterId != null) {
                // Only the cluster id is compared
                if (this.clusterId.equals(vmd.clusterId)) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException while clusterId is null, so an id must be set before the
        // object goes into a hash-based set or map.
        return clusterId.hashCode();
    }
}
