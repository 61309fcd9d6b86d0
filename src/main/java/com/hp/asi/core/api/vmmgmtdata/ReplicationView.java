/*
 * Describes one replica of a disk: the source disk and array, the replica's type, name, array,
 * status and group, and the store it sits on.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;

public abstract interface ReplicationView extends Serializable
{
  public abstract String getDiskID();
  
  public abstract String getArrayName();
  
  public abstract String getReplicaType();
  
  public abstract String getReplicaName();
  
  public abstract String getReplicaArray();
  
  public abstract String getReplicaStatus();
  
  public abstract String getReplicationGroup();
  
  /**
   * The three store getters give the name, type and id of the store that holds the disk.
   */
  public abstract String getStoreName();
  
  public abstract String getStoreType();
  
  public abstract String getStoreID();
}
