package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VGuestAttribute;

import java.util.List;
import java.util.Map;

/**
 * A VGuest is an abstraction of a vm/guest in the source system. Its a virtual
 * disk container. It represents the virtual machine, virtual disk and the
 * attributes of the virtual machine and a virtual disk.
 * 
 * A VGuest has a non-empty name.
 * 
 * A VGuest has a non-empty UUID string.
 * 
 * A VGuest has a current host that can be get via multiple API calls.
 */
public interface VGuest extends VObject {

	/**
	 * VOwner.getGuest looks guests up by a uuid string, and the class comment requires every guest
	 * to have a non-empty one.
	 */
	public String getIdentifier();

	/**
	 * VNoLongerExistsException and VInvalidNameException both extend VConnectionFailureException,
	 * so one catch of the parent covers every failure these lookups declare.
	 */
	public VOwner getOwner() throws VConnectionFailureException,
			VNoLongerExistsException;

	public VHost getCurrentHost() throws VConnectionFailureException,
			VNoLongerExistsException;

	public List<? extends VVirtualDisk> getVirtualDisks()
			throws VConnectionFailureException, VNoLongerExistsException;

	/**
	 * A name that resolves to no disk raises VInvalidNameException. Catch it before its parent to
	 * tell a bad name from a lost connection.
	 */
	public VVirtualDisk getVirtualDisk(String name)
			throws VConnectionFailureException, VNoLongerExistsException,
			VInvalidNameException;

	/**
	 * Declares no checked exception, unlike the lookups around it.
	 */
	public VDatacenter getVDatacenter();

	public List<? extends VRawDisk> getRawDisks()
			throws VConnectionFailureException, VNoLongerExistsException;

	public VRawDisk getRawDisk(String name) throws VConnectionFailureException,
			VNoLongerExistsException, VInvalidNameException;
	
	public List<? extends VHost> getAllHosts()
			throws VConnectionFailureException, VNoLongerExistsException;

	/**
	 * Each requested attribute maps to a list, so one attribute may carry several string values.
	 */
	public Map<VGuestAttribute, List<String>> getAttributes(
			List<VGuestAttribute> attributes)
			throws VConnectionFailureException, VNoLongerExistsException;

	public List<VGuestAttribute> getSupportedAttributes()
			throws VConnectionFailureException, VNoLongerExistsException;

	public long getProvisionedSpace() throws VConnectionFailureException,
			VNoLongerExistsException;

	public long getAllocatedSpace() throws VConnectionFailureException,
			VNoLongerExistsException;

	public VCenter getVCenter();

	/**
	 * Method used to check if the given specification exists
	 * 
	 * @param specName
	 *            - name of the customization specification
	 * @return true if the customization specification exists
	 * @throws VConnectionFailureException
	 *             - if there is any I/O error with the service manager host
	 */
	public boolean checkCustomizationSpec(String specName)
			throws VConnectionFailureException;
}
