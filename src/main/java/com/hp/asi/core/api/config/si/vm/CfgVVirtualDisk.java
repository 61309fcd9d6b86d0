package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;
import java.util.List;

/**
 *
 * This class provides the record that holds the disk-group information.
 *
 */

public class CfgVVirtualDisk implements Serializable {
	
	/**
	 * The disk list is serialized too, so it must be a serializable List implementation or writing
	 * this record fails.
	 */
	private static final long serialVersionUID = 1L;
	
	private String name;	// equality and hash code are based on this field only

	private String vCenterName;
	
	// Name of the corresponding datastore
	private String dataStoreName;
	
	// ID of the all the physical diskes this VV is contained in/stored on
	private List<String> physicalDisks;
	
	/**
	 * Initialize a new instance for a virtual disk
	 * 
	 * @param name 	Name/ID of Virtual Volume 
	 * @param vCenterName Name of the vCenter or management server
	 * @param dataStoreName Name of the corresponding datastore
	 * @param physicalDisks List of possible physical disks (array-group:device-group pairs) 
	 */
	public CfgVVirtualDisk(final String name, final String vCenterName, final String dataStoreName, List<String> physicalDisks) {
		this.name = name;
		this.vCenterName = vCenterName;
		this.dataStoreName = dataStoreName;
		// The list reference is kept as passed, not copied, so later changes by the caller show
		// through getPhysicalDisks. A null list stays null.
		this.physicalDisks = physicalDisks;		
	}
	/**
	 * Get the name/id of Virtual Volume (VV)
	 * @return Disk name
	 */
	public String getName() {
		return name;
	}
	/** 
	 * Get the name of the vCenter or management server
	 * @return vCenter name
	 */
	public String getVCenterName() {
		return vCenterName;
	}
	/**
	 * Get the name of the corresponding datastore
	 * @return Datastore name
	 */
	public String getDataStoreName() {
		return dataStoreName;
	}
	/**
	 * Get the physical disks (array-group:device-group pairs) the VV is contained in 
	 * @return Physical disk names
	 */
	public List<String> getPhysicalDisks(){
		// Returns the stored list itself, so callers can change this record's disks through it.
		return physicalDisks;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only name is hashed, consistent with equals; the datastore and the disk list play no
		// part.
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
		CfgVVirtualDisk other = (CfgVVirtualDisk) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
