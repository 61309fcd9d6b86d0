/*
 * Describes one physical disk seen by a host: the disk id, its vCenter and host id, and a list of
 * presentation strings. Equality and hashing use the disk id alone.
 */
package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;
import java.util.List;

/**
 * GUID based object representing a {@link VPhysicalDisk}
 */
public class CfgVPhysicalDisk implements Serializable {

	private static final long serialVersionUID = 1L;

	private String diskId;
	private String vCenterName;
	private String hostId;
	/**
	 * Presentation entries as plain strings, stored by reference and returned as-is by
	 * getPresentations.
	 */
	private List<String> presentations;

	public CfgVPhysicalDisk(String diskId, String vCenterName, String hostId,
			List<String> presentations) {
		super();
		this.diskId = diskId;
		this.vCenterName = vCenterName;
		this.hostId = hostId;
		this.presentations = presentations;
	}

	public String getDiskId() {
		return diskId;
	}
	
	public String getVCenterName() {
		return vCenterName;
	}
	
	public String getHostId() {
		return hostId;
	}
	public List<String> getPresentations() {
		return presentations;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only diskId feeds the hash, so the same disk id under two different hosts hashes and
		// compares the same.
		result = prime * result + ((diskId == null) ? 0 : diskId.hashCode());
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
		CfgVPhysicalDisk other = (CfgVPhysicalDisk) obj;
		// Disks with the same id are equal even if vCenter, host or presentations differ; two null
		// ids also compare equal.
		if (diskId == null) {
			if (other.diskId != null)
				return false;
		} else if (!diskId.equals(other.diskId))
			return false;
		return true;
	}
	
}
