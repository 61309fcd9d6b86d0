/*
 * Describes a virtual datastore: its identifier, name, data center and vCenter, and the names of
 * the hosts, physical disks and virtual disks linked to it. All getters are public and return the
 * stored values by reference. Equality and hashing use the name, not the identifier.
 */
package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;
import java.util.List;

/**
 * GUID based object representing a {@link VDataStore}
 */
public class CfgVDataStore implements Serializable {

	private static final long serialVersionUID = 1L;

	private String identifier;
	private String name;
	private String dataCenterName;
	private String vCenterName;
	private List<String> hosts;
	private List<String> physicalDisks;
	private List<String> virtualDisks;

	public CfgVDataStore(String identifier, String name, String dataCenterName,
			String vCenterName, List<String> hosts,
			List<String> physicalDisks, List<String> virtualDisks) {
	
		super();
		this.identifier = identifier;
		this.name = name;
		this.dataCenterName = dataCenterName;
		this.vCenterName = vCenterName;
		this.hosts = hosts;
		this.physicalDisks = physicalDisks;
		this.virtualDisks = virtualDisks;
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

	public List<String> getHosts() {
		return hosts;
	}

	public List<String> getPhysicalDisks() {
		return physicalDisks;
	}

	public List<String> getVirtualDisks() {
		return virtualDisks;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only name feeds the hash; a null name yields 31 * 1 + 0 = 31.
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
		CfgVDataStore other = (CfgVDataStore) obj;
		// Two datastores with the same name are equal even if their identifiers, data centers or
		// vCenters differ, so they cannot both sit in one HashSet.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
}
