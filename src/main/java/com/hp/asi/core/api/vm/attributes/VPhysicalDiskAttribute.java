/*
 * Lists the physical disk attribute keys; getAttribute returns the string stored by the
 * constructor, for example "numberOfPaths" for NUMBEROFPATHS.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VPhysicalDiskAttribute {

VPHYSICALDISKNAME("vPhysicalDiskName"),
DEVICEMULTIPATHPOLICY("deviceMultipathPolicy"),
NUMBEROFPATHS("numberOfPaths"),
DATASTORENAME("datastoreName"),
TOTALCAPACITY("totalCapacity"),
/**
 * RUNTIMENAMES maps to "runTimeNames", with a capital T that the constant name does not show.
 */
RUNTIMENAMES("runTimeNames");


private String attribute;
private VPhysicalDiskAttribute(String attribute){
	this.attribute = attribute;
}

public String getAttribute(){
	return this.attribute;
}
}
