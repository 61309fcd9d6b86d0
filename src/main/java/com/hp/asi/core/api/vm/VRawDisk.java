package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VRawDiskAttribute;

import java.util.List;
import java.util.Map;

/**
 * Links a guest, possibly none, to a physical disk used by one or more hosts.
 * getPhysicalDiskName() declares no exceptions, unlike getPhysicalDisk().
 */
public interface VRawDisk extends VObject {

	/**
	 * This can be null if the RawDisk is not associated with any guest.
	 * 
	 * @return Guest to which this RawDisk is attached.
	 */
	public VGuest getVGuest();

	/**
	 * The physical disk associated with this raw disk.
	 * 
	 * @return Physical disk for this Raw disk.
	 * @throws VConnectionFailureException
	 * @throws VNoLongerExistsException
	 */
	public VPhysicalDisk getPhysicalDisk()
			throws VConnectionFailureException, VNoLongerExistsException;

	/**
	 * The name of the physical disk associated with this raw disk.
	 * 
	 * @return Physical disk name.
	 */
	public String getPhysicalDiskName();

	/**
	 * The hosts where this raw disk object is used.
	 * 
	 * @return List of VHosts owning this raw disk.
	 * @see VHost
	 * @throws VConnectionFailureException
	 * @throws VNoLongerExistsException
	 */
	public List<? extends VHost> getHosts()
			throws VConnectionFailureException, VNoLongerExistsException;

	public List<VRawDiskAttribute> getSupportedAttributes()
			throws VConnectionFailureException, VNoLongerExistsException;

	/**
	 * Each requested attribute maps to a list, so one attribute may have several string values.
	 */
	public Map<VRawDiskAttribute, List<String>> getAttributes(
			List<VRawDiskAttribute> attributes)
			throws VConnectionFailureException, VNoLongerExistsException;

	public VCenter getVCenter();

}
