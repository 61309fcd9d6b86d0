/*
 * Describes a read-only view of a cluster: its id, name, several capacity figures returned as
 * strings, and the hosts it holds. Since it extends Serializable, an implementation and everything
 * it holds must serialize too.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;
import java.util.List;

public abstract interface ClusterView extends Serializable
{
  public abstract String getClusterId();
  
  public abstract String getName();
  
  public abstract String getClusterUsedCapacity();
  
  public abstract String getClusterFreeCapacity();
  
  public abstract String getClusterTotalCapacity();
  
  public abstract String getVmdk_rdm_provisioned();
  
  public abstract String getVmdk_rdm_used();
  
  public abstract String getStorageAllocatedCapacity();
  
  public abstract String getStorageProvisionedCapacity();
  
  public abstract String getStoragePoolCapacity();
  
  /**
   * Returns List<HostView> rather than List<? extends HostView>, so an implementation cannot
   * return a list typed by its own host class.
   */
  public abstract List<HostView> getClusterHosts();
}
