/*
 * Describes a host view: its id and name, multipath status, whether it is the current owner, host
 * and VMDK/RDM capacities, storage capacities and its arrays. All capacities are strings. Because
 * it extends Serializable, the StorageArrayView objects in getStorageArrays must serialize as
 * well.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;
import java.util.List;

public abstract interface HostView extends Serializable
{
  public abstract String getHostId();
  
  public abstract String getName();
  
  public abstract String getMultiPathStatus();
  
  /**
   * A primitive boolean, so an implementation must give true or false and cannot leave this
   * unknown.
   */
  public abstract boolean isCurrentOwner();
  
  public abstract String getHostUsedCapacity();
  public abstract String getHostFreeCapacity();
  
  public abstract String getHostTotalCapacity();
  
  public abstract String getVmdk_rdm_provisioned();
  
  public abstract String getVmdk_rdm_used();
  
  public abstract String getStorageAllocatedCapacity();
  
  public abstract String getStorageProvisionedCapacity();
  
  public abstract String getStoragePoolCapacity();
  
  public abstract List<StorageArrayView> getStorageArrays();
                     
}
