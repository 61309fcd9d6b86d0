/*
 * Describes a virtual data center by id and name within a vCenter, and lists the names of its
 * guests, hosts, datastores and clusters. Unlike most sibling classes here, equality and hashing
 * use the id rather than the name.
 */
package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;
import java.util.List;

/**
 * GUID based object representing a {@link VDataCenter}
 */
public class CfgVDataCenter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	
	private String dcName;
	private String vCenterName;
	private List<String> guests;
	private List<String> hosts;
	private List<String> dataStores;
	private List<String> clusters;

	/**
	 * dcName comes last in the parameter list even though it is declared second, and all seven
	 * parameters before it are Strings or Lists of String. Because of that, a swapped argument may
	 * compile without error.
	 */
	public CfgVDataCenter(String id, String vCenterName, List<String> guests,
			List<String> hosts, List<String> dataStores, List<String> clusters, String dcName) {
		super();
		this.id = id;
		this.vCenterName = vCenterName;
		this.guests = guests;
		this.hosts = hosts;
		this.dataStores = dataStores;
		this.clusters = clusters;
		this.dcName= dcName;
	}

	public String getId() {
		return id;
	}

	/**
	 * The four list getters are package-private and return the stored lists by reference.
	 */
	List<String> getDatastores() {
		return dataStores;
	}

	List<String> getGuests() {
		return guests;
	}

	List<String> getHosts() {
		return hosts;
	}

	List<String> getClusters() {
		return clusters;
	}

	public String getVCenterName() {
		return vCenterName;
	}

	public String getDcName() {
		return dcName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash comes from id only, in step with equals; a null id yields 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		CfgVDataCenter other = (CfgVDataCenter) obj;
		// Data centers with the same id are equal regardless of name, vCenter or member lists.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
}
