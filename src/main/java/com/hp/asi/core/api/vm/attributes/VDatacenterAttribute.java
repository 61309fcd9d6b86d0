/*
 * Holds the attribute keys for a datacenter record, which link it by name to its vCenter,
 * datastores, hosts, guests and clusters.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VDatacenterAttribute {

  DATACENTERNAME("datacenterName"),
  /**
   * The key is "vCenterName", which differs in case from "vcenterName" in VCenterAttribute, so the
   * two are not equal as strings.
   */
  VCENTERNAME("vCenterName"),
  DATASTORENAMES("datastoreNames"),
  HOSTNAMES("hostNames"),
  GUESTNAMES("guestNames"),
  CLUSTERNAMES("clusterNames");

  private String attribute;

  private VDatacenterAttribute(String attribute) {
    this.attribute = attribute;
  }

  public String getAttribute() {
    return attribute;
  }

}
