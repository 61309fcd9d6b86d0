package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VClusterAttribute;

import java.util.List;
import java.util.Map;

/**
 * A Top level interface that defines a VCluster.
 * Implementations of this interface will define the actual attributes.
 *
 */
public interface VCluster extends VOwner 
{
	/**
	 * Return the identifier of this object.
	 */
	public String getIdentifier();
	
	
    /**
	 * Get the set of hosts for this cluster
     * @throws VNoLongerExistsException 
	 */
    public List<? extends VHost> getHosts() throws VConnectionFailureException, VNoLongerExistsException;

    
    /**
     * Name lookups declare VInvalidNameException in addition to the exceptions thrown by the list
     * methods.
     */
    public VHost getHost(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;
    /**
     * Get the containing datacenter for this cluster.
     */
    public VDatacenter getVDatacenter();
	
    
    /**
     * Redeclared from VOwner. The wildcard return lets implementations return a list of their own
     * VGuest subtype.
     */
    @Override
    public List<? extends VGuest> getGuests() throws VConnectionFailureException, VNoLongerExistsException;
    
    @Override
    public VGuest getGuest(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;
   

    
    /**
     * Each requested attribute maps to a list, so one attribute may carry several values.
     */
    public Map<VClusterAttribute, List<String>> getAttributes(List<VClusterAttribute> attList) throws VConnectionFailureException, VNoLongerExistsException;

    public List<VClusterAttribute> getSupportedAttributes() throws 
                  VConnectionFailureException, 
                  VNoLongerExistsException;
    
    /**
     * Unlike the list and lookup methods, getVDatacenter and getVCenter declare no checked
     * exception.
     */
    VCenter getVCenter();
    
}
