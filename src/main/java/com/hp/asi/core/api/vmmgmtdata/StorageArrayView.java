/*
 * Describes a storage array by id, name, type and health, along with its management servers and
 * storage pools.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;
import java.util.List;

public abstract interface StorageArrayView extends Serializable
{
  public abstract String getArrayId();
  
	public abstract String getArrayName();

  public abstract String getArrayType();
  
  public abstract String getArrayHealth();
 
 /**
  * The wildcard lists let an implementation return a list typed by its own ManagementServerView or
  * StoragePoolView class.
  */
 public abstract List<? extends ManagementServerView> getManagementServers();
  
	public abstract List<? extends StoragePoolView> getStoragePools();
}
