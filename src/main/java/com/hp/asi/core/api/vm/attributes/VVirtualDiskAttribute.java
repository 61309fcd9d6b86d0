/*
 * Lists the virtual disk attribute keys: provisioning type, allocated and provisioned sizes, file,
 * mode, and the guest, physical disk and datastore it belongs to. VMWAREPROVISIONED_TYPE, for
 * example, gives "vmwareProvisionedType".
 */
package com.hp.asi.core.api.vm.attributes;

public enum VVirtualDiskAttribute {

VIRTUALDISKNAME("virtualDiskName"),
VMWAREPROVISIONED_TYPE("vmwareProvisionedType"),
ALLOCATED_SIZE("allocatedSize"),
PROVISIONED_SIZE("provisionedSize"),
FILENAME("fileName"),
MODE("mode"),
GUESTNAME("guestName"),
PHYSICALDISKNAME("physicalDiskName"),
DATASTORENAME("datastoreName");

private String attribute;
private VVirtualDiskAttribute(String attribute){
	this.attribute = attribute;
}

public String getAttribute(){
	return this.attribute;
}
}
