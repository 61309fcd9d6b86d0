/*
 * Holds a vCenter's id, name and data center names as a serializable value object. Equality and
 * hashing use the name, not the id.
 */
package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;
import java.util.List;

/**
 * GUID based object representing a hypervisor vCenter 
 */
public class CfgVCenter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * Names of the data centers under this vCenter, returned by getDatacenters and kept by
	 * reference.
	 */
	private List<String> dataCenterNames;

	public CfgVCenter(String id, String name, List<String> dataCenterNames) {
		super();
		this.id = id;
		this.name = name;
		this.dataCenterNames = dataCenterNames;
	}

	public String getName() {
		return name;
	}
	
	public String getId() {
		return id;
	}

	
	public List<String> getDatacenters() {
		return dataCenterNames;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash uses name only, matching equals; a null name yields 31.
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
		CfgVCenter other = (CfgVCenter) obj;
		// Two vCenters with the same name are equal even if their ids differ.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
	
}
