/*
 * Pairs a source disk and its array with a target disk and its array to record one replication
 * link. It is a serializable holder with getters only, and it has no equals or hashCode override,
 * so links compare by instance identity.
 */
package com.hp.asi.core.api.config.si.storage;

import java.io.Serializable;

/**
 * Represents the dependency between two disks of two different arrays.
 */
public class CfgStorageArrayDiskReplica implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sourceDiskIdentifier;
	private String sourceArrayName;

	private String stargetDiskIdentifier;
	private String targetArrayName;

	public CfgStorageArrayDiskReplica(String sourceDiskIdentifier,
			String sourceArrayName, String stargetDiskIdentifier,
			String targetArrayName) {
		super();
		this.sourceDiskIdentifier = sourceDiskIdentifier;
		this.sourceArrayName = sourceArrayName;
		this.stargetDiskIdentifier = stargetDiskIdentifier;
		this.targetArrayName = targetArrayName;
	}

	public String getSourceDiskIdentifier() {
		return sourceDiskIdentifier;
	}

	public String getSourceArrayName() {
		return sourceArrayName;
	}

	public String getStargetDiskIdentifier() {
		return stargetDiskIdentifier;
	}

	public String getTargetArrayName() {
		return targetArrayName;
	}

}
