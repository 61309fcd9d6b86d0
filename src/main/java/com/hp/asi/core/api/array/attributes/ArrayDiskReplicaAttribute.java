/*
 * Keys for disk replica attributes: source and target disks and arrays, replication type and
 * status, group and progress.
 */
package com.hp.asi.core.api.array.attributes;

public enum ArrayDiskReplicaAttribute {
    SOURCE_DISK_ID, 
    SOURCE_ARRAY_ID,
    SOURCE_ARRAY_NAME,
    TARGET_DISK_ID, 
    TARGET_DISK_NAME,
    TARGET_ARRAY_ID,
    TARGET_ARRAY_NAME,
    REPLICATION_TYPE, 
    REPLICATION_STATUS, 
    DR_GROUP_NAME, 
    COPY_PROGRESS,
    SOURCE_DISK_NAME,
    SOURCE_DISK_UUID
}
