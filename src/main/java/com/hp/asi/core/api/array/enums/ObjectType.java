/*
 * Names nine kinds of array-managed object as bare constants without fields.
 */
package com.hp.asi.core.api.array.enums;

/**
 * The Arrays ObjectType enumeration.
 * 
 */
public enum ObjectType {

	ARRAY, ARRAY_PROCESSOR, ARRAY_PORT, ARRAY_DISK, ARRAY_STORAGE_POOL, ARRAY_DISK_PRESENTATION_PATH, ARRAY_HOSTGROUP, STORAGEFILESYSTEM, STORAGECAPABILITY;

}
