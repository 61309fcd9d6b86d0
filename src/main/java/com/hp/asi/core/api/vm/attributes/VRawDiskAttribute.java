/*
 * Maps raw disk attributes to their key strings, including the linked guest and physical disk
 * names; getAttribute returns the key unchanged.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VRawDiskAttribute {

RAWDISKNAME("rawDiskName"),
SIZE("size"),
PHYSICALLUNID("physicalLunId"),
FILENAME("fileName"),
COMPATIBILITY("compatibility"),
GUESTNAME("guestName"),
DISKMODE("diskMode"),
PHYSICALDISKNAME("physicalDiskName");

private String attribute;
private VRawDiskAttribute(String attribute){
	this.attribute = attribute;
}

public String getAttribute(){
	return this.attribute;
}
}
