/*
 * Describes a virtual host: its identifier, name, data center and vCenter. It also lists the names
 * of its datastores, guests, physical disks, host ports and iSCSI initiators. The object only
 * carries these values by reference. Equality and hashing use the name alone.
 */
package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;
import java.util.List;

/**
 * GUID based object representing a {@link VHost}
 */
public class CfgVHost implements Serializable {

	private static final long serialVersionUID = 1L;

	private String identifier;
	private String name;
	private String dataCenterName;
	private String vCenterName;
	/**
	 * Each list holds string references to related objects. The class does not check them against
	 * any other record.
	 */
	private List<String> dataStores;
	private List<String> guests;
	private List<String> physicalDisks;
	private List<String> hostPorts;
	private List<String> iscsiInitiators;

	public CfgVHost(String identifier, String name, String dataCenterName,
			String vCenterName, List<String> dataStores, List<String> guests,
			List<String> physicalDisks, List<String> hostPorts, List<String> iscsiInitiators) {
		super();
		this.identifier = identifier;
		this.name = name;
		this.dataCenterName = dataCenterName;
		this.vCenterName = vCenterName;
		this.dataStores = dataStores;
		this.guests = guests;
		this.physicalDisks = physicalDisks;
		this.hostPorts = hostPorts;
		this.iscsiInitiators = iscsiInitiators;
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
	 * The datastore and guest getters are package-private, while the disk, port and initiator
	 * lists are public.
	 */
	List<String> getDatastores() {
		return dataStores;
	}

	List<String> getGuests() {
		return guests;
	}

	public List<String> getPhysicalDisks() {
		return physicalDisks;
	}

	public List<String> getHostPorts() {
		return hostPorts;
	}
	
	public List<String> getIscsiInitiators() {
		return iscsiInitiators;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only name feeds the hash; a null name gives 31, matching the null branch in equals.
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
		CfgVHost other = (CfgVHost) obj;
		// Hosts with the same name are equal regardless of identifier, data center, vCenter or
		// lists, so same-named hosts in different vCenters collapse in a set.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

}
