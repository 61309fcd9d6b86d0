/*
 * Describes a virtual guest: its identifier, name, data center, vCenter, current host, owner, and
 * its lists of virtual and raw disks. Equality and hashing use the name alone.
 */
package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;
import java.util.List;

/**
 * GUID based object representing a {@link VGuest}
 */
public class CfgVGuest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String identifier;
	private String name;
	private String dataCenterName;
	private String vCenterName;
	private String currentHost;
	private String owner;
	private List<String> virtualDisks;
	private List<String> rawDisks;
	/**
	 * Lists are stored by reference; the caller keeps ownership and any later changes show
	 * through.
	 */
	public CfgVGuest(String identifier, String name, String dataCenterName,
			String vCenterName, String currentHost, String owner,
			List<String> virtualDisks, List<String> rawDisks) {
		super();
		this.identifier = identifier;
		this.name = name;
		this.dataCenterName = dataCenterName;
		this.vCenterName = vCenterName;
		this.currentHost = currentHost;
		this.owner = owner;
		this.virtualDisks = virtualDisks;
		this.rawDisks = rawDisks;
	}
	
	public String getIdentifier() {
		return identifier;
	}
	public String getName() {
		return name;
	}
	public String getDataCenterName() {
		return dataCenterName;
	}
	public String getVCenterName() {
		return vCenterName;
	}
	/**
	 * This and the two disk-list getters below are package-private, so classes outside this
	 * package cannot read the current host or the disk lists.
	 */
	String getCurrentHost() {
		return currentHost;
	}
	List<String> getVirtualDisks() {
		return virtualDisks;
	}
	List<String> getRawDisks() {
		return rawDisks;
	}
	public String getOwner() {
		return owner;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash depends only on name, matching equals; identifier and placement are ignored.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		CfgVGuest other = (CfgVGuest) obj;
		// Guests sharing a name are equal even with different identifiers, data centers or
		// vCenters, and two guests with null names are equal too.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}


}
