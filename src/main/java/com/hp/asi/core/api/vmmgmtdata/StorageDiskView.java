/*
 * Joins the host side of a disk to the array side in one view: the VM disk name, multipath policy,
 * path count, datastore and capacities, then the storage disk, RAID level, pool, clones and owning
 * array.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;
import java.util.List;

public abstract interface StorageDiskView extends Serializable
{
  public abstract String getVMDiskName();
  
  public abstract String getVMMultipathPolicy();
  
  /**
   * The path count is a string, so callers must parse it before comparing or summing.
   */
  public abstract String getVMNumberOfPaths();
  
  public abstract String getDatastoreName();
  
  public abstract String getDatastoreID();
  
  public abstract String getVMTotalCapacity();
  
  public abstract String getVMAllocatedCapacity();
  
  /**
   * Returns the presentation names as plain strings, not as objects.
   */
  public abstract List<String> getVMPresentationNames();
  
  public abstract String getVMStoreType();
  
  public abstract String getStorageDiskName();
  
  public abstract String getStorageDiskID();
  
  public abstract String getStorageDiskType();
  
  public abstract String getStorageEmulationType();
  
  public abstract String getStorageRaidLevel();
  
  /**
   * Thin provisioning and replication are primitive booleans; the other properties are strings.
   */
  public abstract boolean isThinProvisioned();
  
  public abstract boolean isReplicated();
  
  public abstract String getStorageRequestedCapacity();
  
  public abstract String getStorageAllocatedCapacity();
  
  public abstract String getStorageDiskGroup();
  
  public abstract String getStoragePoolName();
  
  public abstract String getStoragePoolCapacity();
  
  /**
   * Clone disks are given by name only.
   */
  public abstract List<String> getCloneDiskNames();
  
  public abstract String getStorageArrayName();
  
  public abstract String getStorageArrayType();
  
  /**
   * The array is named by name, type and identifier strings; no StorageArrayView object is
   * returned.
   */
  public abstract String getStorageArrayIdentifier();

  public abstract String getPathID();

}
