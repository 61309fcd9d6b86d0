package com.hp.asi.core.api.array.enums;

/**
 * 
 * The array storage pool thin provisioning support enumeration, Supported means
 * the array uses Thin provisioning technology on disks belonging to this
 * storage pool, not required means there is no difference in provisioning
 * normal and thin disks, not supported means the storage pool does not support
 * thin provisioning.
 * 
 */
public enum ArrayStoragePoolThinProvisioningSupport {

	/**
	 * Three exclusive states. Callers must handle REQUIRED separately from SUPPORTED.
	 */
	SUPPORTED, REQUIRED, NOT_SUPPORTED;

}
