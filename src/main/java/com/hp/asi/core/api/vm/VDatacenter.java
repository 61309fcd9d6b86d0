/*
 * Declares a datacenter node between VCenter and its contents. It lists, or looks up by name, its
 * guests, clusters, datastores and hosts, links back to its VCenter, and reads attributes. Each
 * list and lookup can fail with VConnectionFailureException or VNoLongerExistsException, and a
 * name lookup can also throw VInvalidNameException. Lists use wildcard types so implementations
 * can return their own subtypes.
 */
package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VDatacenterAttribute;

import java.util.List;
import java.util.Map;

/**
 * A Top level interface that defines a DataCenter.
 * Implementations of this interface will define the actual attributes.
 *
 */
public interface VDatacenter extends VObject 
{

    public List<? extends VGuest> getGuests() throws VConnectionFailureException, VNoLongerExistsException;
    
    
    public VGuest getGuest(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;
   

    public List<? extends VCluster> getClusters() throws VConnectionFailureException, VNoLongerExistsException;
    
    
    public VCluster getCluster(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;
    
    
    public List<? extends VDatastore> getDatastores() throws VConnectionFailureException, VNoLongerExistsException;
    
    
    public VDatastore getDatastore(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;
        
    
    public List<? extends VHost> getHosts() throws VConnectionFailureException, VNoLongerExistsException;
    
    
    public VHost getHost(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;
    
    
    /**
     * Unlike the list and name lookups, this declares no checked exception.
     */
    VCenter getVCenter();
    
    
    /**
     * Maps each requested attribute to a list of string values, and can fail if the datacenter no
     * longer exists.
     */
    public Map<VDatacenterAttribute, List<String>> getAttributes(List<VDatacenterAttribute> attList) throws VConnectionFailureException, VNoLongerExistsException;

    
    public List<VDatacenterAttribute> getSupportedAttributes() throws 
                  VConnectionFailureException, 
                  VNoLongerExistsException;

    /**
     * Return the id of this object
     */
    String getIdentifier();
}
