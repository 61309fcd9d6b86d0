/*
 * Keys for ArrayReplicaGroup attribute queries and modifications, covering source and target group
 * and array identities, replication type, status and mode, link and copy states, suspend options
 * and host access.
 */
package com.hp.asi.core.api.array.attributes;

public enum ArrayReplicaGroupAttribute {
    SOURCE_REPLICA_GROUP_ID, 
    TARGET_REPLICA_GROUP_ID,
    REPLICA_GROUP_NAME,
    SOURCE_ARRAY_ID,
    SOURCE_ARRAY_NAME,
    TARGET_ARRAY_ID,
    TARGET_ARRAY_NAME,
    REPLICATION_TYPE, 
    REPLICATION_STATUS, 
    COPY_PROGRESS, 
    REPLICATION_MODE, 
    LOG_STATE, 
    REPLICATION_IO, 
    FAILSAFE_STATE, 
    CONNECTION_STATE, 
    OPERATIONAL_STATE, 
    SUSPEND_ON_LINKS_DOWN, 
    SUSPEND_ON_FULL_COPY, 
    DR_MODE, 
    COMMENTS, 
    HOST_ACCESS,
    MEMBERS_COPYING,
    FULLCOPY_STATE
}
