/*
 * Declares the top of the virtualization tree. A vCenter exposes its version, URL and id, lists
 * its datacenters or finds one by name, and reads attributes. The calls that query it can throw
 * VConnectionFailureException, while getUrl and getVCenterId declare no checked exception.
 */
package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VCenterAttribute;

import java.util.List;
import java.util.Map;

/**
 * A Top level interface that defines a VCenter. Implementations of this
 * interface will define the actual attributes.
 */
public interface VCenter extends VObject {
    
    public String getVersion() throws VConnectionFailureException;
	
    public String getUrl();
	
    public List<? extends VDatacenter> getDatacenters() throws VConnectionFailureException;
    
    
    public VDatacenter getDatacenter(String name) throws VConnectionFailureException, VInvalidNameException;

    
    public Map<VCenterAttribute, List<String>> getAttributes(List<VCenterAttribute> attList) throws VConnectionFailureException, VNoLongerExistsException;

    public List<VCenterAttribute> getSupportedAttributes() throws 
                  VConnectionFailureException, 
                  VNoLongerExistsException;
    
    public String getVCenterId();
}
