/*
 * Holds the attribute keys for a host record: identity, version and status, the adapter, MPIO and
 * NFS settings, and the names of related datacenters, guests, datastores, WWNs, physical disks and
 * host bus adapters.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VHostAttribute {

  IDENTIFIER("identifier"),
  HOSTNAME("hostname"),
  IPADDRESS("ipAddress"),
  HOSTVERSION("hostVersion"),
  STATUS("status"),
  /**
   * The three settings keys end in "Settings" and, like the others, are returned unchanged by
   * getAttribute.
   */
  ADAPTERSETTINGS("adapterSettings"),
  MPIOSETTINGS("mpioSettings"),
  NFSSETTINGS("nfsSettings"),
  DATACENTERNAME("datacenterName"),
  GUESTNAMES("guestNames"),
  DATASTORENAMES("datastoreNames"),
  WWNNAMES("wwnNames"),
  ALLPHYSICALDISKNAMES("allPhysicalDiskNames"),
  HOSTBUSADAPTERNAMES("hostBusAdapterNames");
  

  private String attribute;

  private VHostAttribute(String attribute) {
    this.attribute = attribute;
  }

  public String getAttribute(){
    return this.attribute;
  }

}
