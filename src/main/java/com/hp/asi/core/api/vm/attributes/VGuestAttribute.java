/*
 * Maps guest attributes to key strings; getAttribute returns the key passed to each constant's
 * constructor.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VGuestAttribute {

IDENTIFIER("identifier"),
GUESTNAME("guestName"),
DATACENTERNAME("datacenterName"),
/**
 * The key cannot always be derived from the constant name: OWNER maps to "ownerName", while
 * PROVISIONED_SPACE and ALLOCATED_SPACE map to "provisioned" and "allocated".
 */
OWNER("ownerName"),
VIRTUALDISKNAMES("virtualDiskNames"),
RAWDISKNAMES("rawDiskNames"),
ALLHOSTNAMES("allHostNames"),
PROVISIONED_SPACE("provisioned"),
ALLOCATED_SPACE("allocated"),
IS_TEMPLATE("isTemplate");

private String attribute;
private VGuestAttribute(String attribute){
	this.attribute = attribute;
}

public String getAttribute(){
	return this.attribute;
}

}
