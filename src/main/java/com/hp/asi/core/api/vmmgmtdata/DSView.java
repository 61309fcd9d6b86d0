/*
 * Describes a datastore view: identity, free, used and total capacity, VMDK figures, and the
 * storage arrays and pool-level capacities behind it. Capacities are strings, so callers must
 * parse them to do arithmetic.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;
import java.util.List;

public abstract interface DSView extends Serializable
{
  public abstract String getDatastoreId();	
  
  public abstract String getDSName();
  
  public abstract String getDatastoreFreeCapacity();
  
  public abstract String getDatastoreUsedCapacity();

  public abstract String getDatastoreTotalCapacity();
  
  public abstract String getVmdkProvisionedCapacity();
  
  public abstract String getVmdkUsedCapacity();
  
  /**
   * The arrays come back as StorageArrayView objects, which in turn list their pools and
   * management servers.
   */
  public abstract List<StorageArrayView> getStorageArrays();
  
  public abstract String getStoragePoolCapacity();
  
  public abstract String getStorageProvisionedCapacity();
  
  public abstract String getStorageAllocatedCapacity();
}
