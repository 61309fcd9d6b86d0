/*
 * Lists the datastore attribute keys: identity, the capacity, free and used space figures, type,
 * locator, and the names of linked hosts and disks. getAttribute returns the key exactly as given
 * to the constructor.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VDatastoreAttribute {

IDENTIFIER("identifier"),
DATASTORENAME("datastoreName"),
CAPACITY("capacity"),
FREESPACE("freespace"),
USEDSPACE("usedspace"),
TYPE("type"),
DATACENTERNAME("datacenterName"),
LOCATOR("locator"),
HOSTNAMES("hostNames"),
VIRTUALDISKNAMES("virtualDiskNames"),
PHYSICALDISKNAMES("physicalDiskNmes");

private String attribute;
private VDatastoreAttribute(String attribute){
	this.attribute = attribute;
}

public String getAttribute(){
	return this.attribute;
}

}
