/*
 * Describes one storage path between a disk and a host: the host, array port and controller names,
 * WWNs, speeds, statuses, access and host modes, the preferred and active path, and the LUN.
 */
package com.hp.asi.core.api.vmmgmtdata;

import com.hp.asi.core.api.array.enums.ArrayType;

import java.io.Serializable;

public abstract interface PathView extends Serializable
{
  public abstract String getDiskID();
  
  public abstract String getArrayName();
  
  public abstract String getHostName();
  
  public abstract String getHostID();
  
  public abstract String getHostPortWWN();
  
  public abstract String getArrayPortWWN();
  
  /**
   * Typed as the ArrayType enum, unlike StorageArrayView and StorageDiskView, which return the
   * array type as a String.
   */
  public abstract ArrayType getArrayType();
  
  public abstract String getArrayControllerName();
  
  public abstract String getArrayPortName();
  
  public abstract String getHostGroupName();
  
  public abstract String getAccessMode();
  
  public abstract String getArrayPortSpeed();
  
  public abstract String getArrayPortOpStatus();
  
  public abstract String getArrayPortConnectionStatus();
  
  public abstract String getHostPortSpeed();
  
  public abstract String getHostMode();
  
  /**
   * The preferred and active path flags come back as strings, not booleans, so their format is set
   * by the implementation.
   */
  public abstract String getPreferredPath();
  
  public abstract String getActivePath();

  public abstract String getPathID();

  /**
   * The LUN comes back as a string, not a number.
   */
  public abstract String getLunNumber();
}
