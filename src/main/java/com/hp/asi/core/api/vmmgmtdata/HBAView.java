/*
 * Describes a host bus adapter by device name, type, WWN and owning host name, all as strings; it
 * extends Serializable.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;

public abstract interface HBAView extends Serializable
{
  public abstract String getDeviceName();
  
  public abstract String getDeviceType();
  
  public abstract String getDeviceWWN();
  
  public abstract String getHostName();
}
