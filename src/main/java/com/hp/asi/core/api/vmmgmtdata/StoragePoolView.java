/*
 * Describes a storage pool: name, id, used, total, available and provisioned capacity, the array
 * that owns it, its RAID levels and capacities, its access mode and whether it supports thin
 * provisioning.
 */
package com.hp.asi.core.api.vmmgmtdata;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;

import java.io.Serializable;
import java.util.List;

public abstract interface StoragePoolView extends Serializable
{
  public abstract String getPoolName();
  
  public abstract String getPoolID();
  
  public abstract String getUsedCapacity();
  
  public abstract String getTotalCapacity();
  
  public abstract String getAvailableCapacity();
  
  public abstract String getProvisionedCapacity();
  
  /**
   * Points back to the owning array, while StorageArrayView lists its pools, so the two can form a
   * cycle. Java serialization writes each shared object once and keeps such cycles intact.
   */
  public abstract StorageArrayView getArray();
  
  public abstract List<String> getSupportedRaidLevels();
  
  /**
   * Returns RAID capacities as a separate list of strings, which the interface does not tie to the
   * order of getSupportedRaidLevels.
   */
  public abstract List<String> getRaidCapacities();
  
  public abstract ArrayPoolAccess getPoolAccess();
  
  public abstract boolean isThinProvisioningSupported();
}
