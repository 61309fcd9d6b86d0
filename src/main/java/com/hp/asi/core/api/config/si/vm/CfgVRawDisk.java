package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;

/**
 * 
 * This class provides the record that holds the raw disk information.
 *
 */

public class CfgVRawDisk implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;	// equality and hash code are based on this field only

	private String vCenterName;
						
	// Id of the VM the raw disk is mapped to
	private String vmId;	
	
	private String physicalDiskName;


	/**
	 * Initialize a new instance for an raw disk
	 * @param name 	Unique Name (combined guest OS device name and volume id of device data is stored on) 
	 * @param vCenterName Name of the vCenter or management server
	 * @param vmId Id of VM that the raw disk is mapped to
	 * @param physicalDiskName Name of the physical disk (array-group:device-group)
	 */
	public CfgVRawDisk(final String name, final String vCenterName, final String vmId, final String physicalDiskName) {
		this.name = name;
		this.vCenterName = vCenterName;
		this.vmId = vmId;
		this.physicalDiskName = physicalDiskName;		
	}
	/** 
	 * Get unique name of raw disk
	 * combined guest OS device name and volume id of device data is stored on
	 */
	public String getName() {
		return name;
	}
	/** Get the name of the vCenter or management server
	 * @return vCenter name
	 */
	public String getVCenterName() {
		return vCenterName;
	}
	
	/**
	 * 
	 * @return ID of the VM that the raw disk is mapped to 
	 */
	public String getVGuest() {
		// Returns the same value as the constructor's vmId argument.
		return vmId;
	}
	
	/**
	 * 
	 * @return Name of the physical disk
	 */	
	public String getPhysicalDisk(){
		return physicalDiskName;
	}	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only name is hashed, so raw disks with equal names but different VMs or physical disks
		// hash and compare alike. A null name gives 31.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass is used rather than instanceof, so subclasses never compare equal to this
		// class.
		if (getClass() != obj.getClass())
			return false;
		CfgVRawDisk other = (CfgVRawDisk) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
