/*
 * Places a virtual cluster by name and identifier within a data center and vCenter, and lists its
 * host names. It is a serializable value whose equality and hashing depend on the name alone.
 */
package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;
import java.util.List;

/**
 * GUID based object representing a {@link VCluster}
 */
public class CfgVCluster implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String identifier;
	private String dataCenterName;
	private String vCenterName;
	private List<String> hosts;

	public CfgVCluster(String name, String identifier, String dataCenterName,
			String vCenterName, List<String> hosts) {
		super();
		this.name = name;
		this.identifier = identifier;
		this.dataCenterName = dataCenterName;
		this.vCenterName = vCenterName;
		this.hosts = hosts;
	}

	public String getName() {
		return name;
	}

	public String getIdentifier() {
		return identifier;
	}
	
	/**
	 * Package-private, so the host list is readable only from classes in this package; the list is
	 * returned by reference.
	 */
	List<String> getHosts() {
		return hosts;
	}

	public String getDataCenterName() {
		return dataCenterName;
	}

	public String getVCenterName() {
		return vCenterName;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only name feeds the hash; identifier, data center and vCenter are ignored, giving 31 for
		// a null name.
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
		CfgVCluster other = (CfgVCluster) obj;
		// Clusters with the same name are equal even when they sit in different data centers or
		// vCenters, so such clusters would collapse into one entry in a set.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
}
