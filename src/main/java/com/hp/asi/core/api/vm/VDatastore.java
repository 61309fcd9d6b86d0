package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VDatastoreAttribute;

import java.util.List;
import java.util.Map;

/**
 * A Top level interface that defines a VDatastore.
 * Implementations of this interface will define the actual attributes.
 * 
 */
public interface VDatastore extends VObject {

    public String getIdentifier();

    public List<? extends VHost> getHosts() throws VConnectionFailureException, VNoLongerExistsException;

    /**
     * Returns its answer as a boolean. A missing datastore or lost connection comes as the
     * declared exceptions instead.
     */
    boolean validateDatastoreEmpty() throws VNoLongerExistsException,VConnectionFailureException;

    public List<? extends VGuest> getVMs() throws VConnectionFailureException, VNoLongerExistsException;

    /**
     * Virtual and physical disks are listed separately, each with its own lookup by name.
     */
    public List<? extends VVirtualDisk> getVirtualDisks() throws VConnectionFailureException, VNoLongerExistsException;
    
    public List<? extends VPhysicalDisk> getPhysicalDisks() throws VConnectionFailureException, VNoLongerExistsException;

    public VHost getHost(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;

    public VPhysicalDisk getPhysicalDisk(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;

    public VVirtualDisk getVirtualDisk(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException;

    VDatacenter getVDatacenter();

    public List<VDatastoreAttribute> getSupportedAttributes() throws VConnectionFailureException, VNoLongerExistsException;

    // Return a map with a list of values for each requested attribute.
    public Map<VDatastoreAttribute, List<String>> getAttributes(List<VDatastoreAttribute> attList) throws VConnectionFailureException,
            VNoLongerExistsException;
    
    /**
     * getVDatacenter and getVCenter declare no checked exception, unlike the host, VM and disk
     * methods.
     */
    VCenter getVCenter();
    
    /**
     * Resize the disk in the datastore we are expanding.  
     * @param vmIdentifier
     * @throws CannotModifyDatastoreException 
     * @throws VNotAuthorizedException 
     */
    VDatastore expandDatastore(String vmIdentifier) throws VConnectionFailureException, CannotModifyDatastoreException, VNotAuthorizedException;
}
