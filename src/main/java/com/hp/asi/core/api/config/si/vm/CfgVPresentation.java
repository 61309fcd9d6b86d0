package com.hp.asi.core.api.config.si.vm;

import java.io.Serializable;

/**
 *
 * This class provides the record that holds the presentation (device-series) information.
 *
 */

public class CfgVPresentation implements Serializable {
	
	/**
	 * Kept fixed so serialized records stay readable; changing it makes earlier serialized forms
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
			
	private String name; // equality and hash code are based on this field only

	private String presentationId;

	private String vCenterName;
	
	private String hostName;
	
	private String physicalDisk;
	
	private String hostPortWWN;
	
	private String arrayPortWWN;
	
	private long lunNumber;
	

	/**
	 * Initialize a new instance for an Presentation record
	 * 
	 * @param name The presentation (device-series) name
	 * @param presentationId The presentation Id (where presentation is a device-series relationship)
	 * @param vCenterName The name of the vCenter or management server
	 * @param hostName The name of the virtualization host
	 * @param physicalDisk The name of the physical disk (array array-group:device-group)
	 * @param hostPortWWN The host port WWN
	 * @param arrayPortWWN The array port WWN
	 * @param lunNumber The LUN number
	 */
	public CfgVPresentation(final String name, final String presentationId,
			final String vCenterName,
			final String hostName, final String physicalDisk,
			final String hostPortWWN, final String arrayPortWWN,
			final long lunNumber) {
		this.name = name;	
		this.presentationId = presentationId;
		this.vCenterName = vCenterName;
		this.hostName = hostName;
		this.physicalDisk = physicalDisk;
		this.hostPortWWN =hostPortWWN;
		this.arrayPortWWN = arrayPortWWN;
		this.lunNumber = lunNumber;
	}
	
	/**
	 * Get the presentation (device-series) name
	 * @return Presentation name
	 */
	public String getName() {
		return name;
	}
	/**
	 * Get the presentation Id (where presentation is a device-series relationship)
	 * @return Presentation Id
	 */
	public String getPresentationId() {
		return presentationId;
	}
	/**
	 * Get the name of the vCenter or management server
	 * @return vCenter name
	 */
	public String getVCenterName() {
		return vCenterName;
	}

	/**
	 * Get the name of the virtualization host
	 * @return Virtualization host name
	 */
	public String getHostName(){
		return hostName;
	}
	
	/**
	 * Get the name of the physical disk (array array-group:device-group)
	 * @return Physical Disk name
	 */
	public String getPhysicalDisk(){
		return physicalDisk;
	}
	
	/**
	 * Get the host port WWN
	 * @return Host port WWN
	 */
	public String getHostPortWWN(){
		return hostPortWWN;
	}
	
	
	/**
	 * Get the array port WWN
	 * @return Array port WWN
	 */
	public String getArrayPortWWN(){
		return arrayPortWWN;
	}
	
	/**
	 * Get the LUN Number
	 * @return LUN Number
	 */
	public long getLUNNumber(){
		return lunNumber;
	}
	
	/**
	 * Only name feeds the hash, matching equals. Records with the same name but different LUN,
	 * host or port values count as one entry in a HashSet or HashMap. A null name hashes to 31 (31
	 * * 1 + 0).
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match is required, so a subclass instance is never equal to a
		// CfgVPresentation, even with the same name.
		if (getClass() != obj.getClass())
			return false;
		CfgVPresentation other = (CfgVPresentation) obj;
		// Two null names compare equal; a null and a non-null name do not.
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
