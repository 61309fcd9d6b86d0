/*
 * Holds the attribute keys for a presentation record, which ties a canonical name and LUN to a
 * path, host and array ports, a datastore and a path state.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VPresentationAttribute {

CANONICALNAME("canonicalName"),
/**
 * The constant LUN maps to "lunNumber", not "lun".
 */
LUN("lunNumber"),
PATHNAME("pathName"),
HOSTPORTWWN("hostPortWWN"),
HOSTPORTTYPE("hostPortType"),
STATUS("status"),
ARRAYPORTWWN("arrayPortWWN"),
HOSTNAME("hostName"),
DATASTORENAME("datastoreName"),
/**
 * The key "iScsiIPAddress" begins with a lowercase i, so it does not follow the constant's
 * spelling.
 */
ISCSI_TARGET_IP_ADDRESS("iScsiIPAddress"),
PATH_STATE("pathState");

private String attribute;
private VPresentationAttribute(String attribute){
  this.attribute = attribute;
}

public String getAttribute(){
  return this.attribute;
}

}
