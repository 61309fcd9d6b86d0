package com.hp.asi.core.api.array.enums;

/**
 * 
 * The ArrayReplicationStatus enumeration.
 * 
 */

public enum ArrayReplicationStatus {
	// HP XP replication status :
	SMPLEX, COPY, PAIR, SUSPEND, SUSPEND_COPY, SUSPEND_ERROR, DUB, REVERSE_COPY,
	// EVA replication status :
	SIDEFILE_30_OVER, SIDEFILE_OVER_SUSPEND, SVOL_SWAP,
	// LH replication status
	/*
	 * end state :In normal conditions, the remote-copy relationship between two
	 * volumes is in a synced state.
	 */
	NORMAL,
	/*
	 * starting state :When the system first configures and initializes remote-copy for a vdisk, the volume state will be synchronizing while it is transferred to the remote system
	 * end state: The volume state will be synched once the volume is properly configured and transferred to the remote system
	 */
	SYNCHING, SYNCHED,
	/*
	 * end state:The fractured state indicates that the current competition for resources is causing it to take a lot of time to synchronize the initial baseline (initial snapshot) volume on the secondary system. After a long period of time, the remote copy relationship goes to a stopped state. 
	 */
	FRACTURED,
	// 3PAR Replication states as per documentation
	/*
	 * start state: Writes on the primary volume are sent to the secondary volume. The primary volume is targeted and synchronized with the secondary volume as a background low-priority task. 
	 * ie; There will be a synchronization, or initial copy, period when the primary volume is copied to the secondary volume through the system. 
	 * note: During the synchronization, the secondary volume is not consistent or inconsistent, and the primary volume is not source or copy volume. 
	 */
	COPYING,
	/*end state: The primary and secondary volumes are now in sync, or consistent.
	 *ie; The primary volume is now designated as the source volume and the secondary volume is the copy volume..
	 */
	FULLCOPY, 
	/**
	 * The vendor group comments are textual only. All constants share one ordinal sequence, so
	 * reordering changes ordinal() for every group.
	 */
	LOCKED,
	/**
	 * DEGRADED here, like NORMAL, FAILED and UNKNOWN, is a replication state, a different type
	 * from the ArrayHealth constant of the same name.
	 */
	DEGRADED,
	NON_RECOVERABLE_ERROR,
	/*
	 * end state: 3PAR will track the changes between the primary volumes and the secondary volumes.
	 * note: The primary and secondary volumes are not synchronized, because the primary volume is NOT targeted for Data replication through Remote Copy. Using this state replication for future starts are complete, but time consumed for the initial synchronization is avoided.
	 */
	FAILED,STARTED, STOPPED,
	/*
	 * start state: Target volume is out-of-sync with source volume.
	 * end state: Target volume is in sync with source volume.
	 */
	STALE,	
	//When an unknown status is sent from array manager.
	UNKNOWN;

}
