/*
 * Links one disk to its array together with the array port, host port and LUN through which it is
 * seen, plus a clone flag. It is a serializable holder that exposes only getters. Equality and
 * hashing use the disk identifier alone.
 */
package com.hp.asi.core.api.config.si.storage;

import java.io.Serializable;

/**
 * One array can have several disks.
 * {@link CfgStorageArrayDisk} maps each of the disks to its array.
 */
public class CfgStorageArrayDisk implements Serializable {

	private static final long serialVersionUID = 1L;

	private String diskIdentifier;
	private String arrayIdentifier;
	private String arrayName;
	private String arrayPortWWN;
	private String hostPortWWN;
	/**
	 * Boxed Long, so a LUN may be absent (null); callers that unbox it must check first.
	 */
	private Long lun;
	private boolean isClone;
	
	public CfgStorageArrayDisk(String diskIdentifier, String arrayIdentifier,
			String arrayName, String arrayPortWWN, String hostPortWWN, Long lun,
			boolean isClone) {
		super();
		this.diskIdentifier = diskIdentifier;
		this.arrayIdentifier = arrayIdentifier;
		this.arrayName = arrayName;
		this.arrayPortWWN = arrayPortWWN;
		this.hostPortWWN = hostPortWWN;
		this.lun = lun;
		this.isClone = isClone;
	}
	public String getArrayDiskIdentifier() {
		return diskIdentifier;
	}
	public String getArrayIdentifier() {
		return arrayIdentifier;
	}
	public String getArrayName() {
		return arrayName;
	}
	public String getArrayPortWWN() {
		return arrayPortWWN;
	}
	public String getHostPortWWN() {
		return hostPortWWN;
	}
	public Long getLun() {
		return lun;
	}
	/**
	 * Exposes the isClone constructor argument under the name isReplicated.
	 */
	public boolean isReplicated() {
		return isClone;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash comes from diskIdentifier only, in step with equals; a null identifier yields 31.
		result = prime * result
				+ ((diskIdentifier == null) ? 0 : diskIdentifier.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CfgStorageArrayDisk other = (CfgStorageArrayDisk) obj;
		// Disks with the same identifier are equal even if they differ in array, ports, LUN or
		// clone flag; two null identifiers also compare equal.
		if (diskIdentifier == null) {
			if (other.diskIdentifier != null)
				return false;
		} else if (!diskIdentifier.equals(other.diskIdentifier))
			return false;
		return true;
	}

}
