package com.hp.asi.core.api.array.enums;

/**
 * 
 * The ArrayReplicationType enumeration.
 * 
 */
public enum ArrayReplicationType {

	// HP EVA Replication types
	BUSINESS_COPY, MIRROR_CLONE, SNAPCLONE, SNAPSHOT_FULLY_ALLOCATED,SNAPSHOT_ON_DEMAND, SNAPSHOT,
	// HP XP Replication types
	CONTINUOUS_ACCESS,SYNCHRONOUS_REMOTE_COPY, ASYNCHRONOUS_REMOTE_COPY,REMOTE_COPY, REMOTE_COPY_SCHEDULED,
	// HP 3PAR Replication types
	VIRTUAL_COPY, PHYSICAL_COPY,
	// used when the replication type is none of the above
	UNKNOWN

}
