package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.vm.attributes.VHostAttribute;

import java.util.List;
import java.util.Map;

/**
 * 
 * A VHost is an abstraction of a vm/host in the source system. Its always a
 * resource container meaning a physical disk container. It represents the
 * host, its physical disks and the attributes of the host and a physical disk.
 * 
 * A VHost has a non-empty name.
 * 
 * A VHost has a non-empty UUID string.
 */
public interface VHost extends VOwner {
    
    public String getIdentifier();
    
    /**
     * Returns every port, with no protocol filter.
     */
    public List<? extends WWN> getAllHostPorts () throws VConnectionFailureException, VNoLongerExistsException;

    /**
     * Narrows the ports to those of the given protocols.
     */
    public List<? extends WWN> getHostPorts (List<ArrayProtocol> protocols) throws VConnectionFailureException, VNoLongerExistsException;
    
    public List<? extends VPhysicalDisk> getAllPhysicalDisks() throws VConnectionFailureException, VNoLongerExistsException;
    
    /**
     * Looks up by string id. The overload below finds a disk by host port, array port and LUN
     * instead, the same triple a VPresentation exposes.
     */
    public VPhysicalDisk getPhysicalDisk(String psDiskId) throws VConnectionFailureException, VNoLongerExistsException;
    
    public List<? extends VDatastore> getDatastores() throws VConnectionFailureException, VNoLongerExistsException;
    
    public VDatastore getDatastore(String diskId) throws VConnectionFailureException, VInvalidNameException, VNoLongerExistsException;
    
    public VDatacenter getVDatacenter();
    
    public List<? extends VHostBusAdapter> getHostBusAdapters() throws VConnectionFailureException, VNoLongerExistsException;
    
    public VHostBusAdapter getHostBusAdapter(String hostBusAdapterId) throws VConnectionFailureException, VInvalidNameException, VNoLongerExistsException;
    
    public List<VHostAttribute> getSupportedAttributes() throws VConnectionFailureException, VNoLongerExistsException;
    
    public Map<VHostAttribute, List<String>> getAttributes(List<VHostAttribute> attributes) throws VConnectionFailureException, VNoLongerExistsException;
    
    public VCenter getVCenter();

	/**
	 * Takes host port WWNs and returns physical disks. Only connection failure is declared, but
	 * its subtypes, such as VNoLongerExistsException, can still surface.
	 */
	public List<VPhysicalDisk> rescanHBAs (List<WWN> host_wwns) throws VConnectionFailureException;
	
	public VPhysicalDisk getDatastoreDisk(WWN host_portwwn, WWN datastore_portwwn, long lun) throws VConnectionFailureException;
	
	/**
	 * The LUN is a long, matching VPresentation.getLUNNumber().
	 */
	public VPhysicalDisk getPhysicalDisk(WWN host_portwwn, WWN datastore_portwwn, long lun) throws VConnectionFailureException;

	public boolean isPoweredOn() throws VConnectionFailureException;
	
	public boolean isAccessible() throws VConnectionFailureException;
	
	/**
	 * Notify the following physical disks is going to be deleted
	 * @param psDiskIds ids of the physical disks to be deleted
	 */
	public void notifyDeletionOfPhysicalDisks(List<String> psDiskIds);
}
