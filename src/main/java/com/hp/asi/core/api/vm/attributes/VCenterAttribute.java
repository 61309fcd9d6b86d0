/*
 * Maps each vCenter attribute to the key string passed to its constructor, which getAttribute
 * returns; VCENTERUUID, for example, yields "vcenterUUID".
 */
package com.hp.asi.core.api.vm.attributes;

public enum VCenterAttribute {

VCENTERNAME("vcenterName"),
VCENTERUUID ("vcenterUUID"),
VERSION ("version"),
USERNAME ("username"),
HOSTNAME ("hostname"),
PORT ("port"),
DATACENTERNAMES("datacenterNames");

private String attribute;
private VCenterAttribute(String attribute){
	this.attribute = attribute;
}

public String getAttribute(){
	return this.attribute;
}

}
