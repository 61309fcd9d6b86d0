/*
 * A VException that can report the RDM disks and datastores left unused by a failed clone. Both
 * lists stay null unless the four-argument constructor or the setters assign them, and the getters
 * return the same references they were given.
 */
package com.hp.asi.core.api.vm;

import java.util.List;

/**
 * This exception holds the implementation, or lack thereof, of an unused RDM
 * and a VDatastore having not been used during a VMClone
 * 
 */
public class CloneVmFailedException extends VException {

    private static final long serialVersionUID = 1L;
    private List<VPhysicalDisk> unUsedRDMs;
    private List<VDatastore> unUsedDatastores;

    public CloneVmFailedException() {
        super();
    }

    public CloneVmFailedException(String message) {
        super(message);
    }

    public CloneVmFailedException(Throwable cause) {
        super(cause);
    }

    public CloneVmFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Datastores come before RDMs in this parameter list, even though the body sets the RDMs
     * first. The two lists have different element types, so swapped arguments fail to compile.
     */
    public CloneVmFailedException(
            String message, 
            Throwable cause,
            List<VDatastore> unUsedDatastores, 
            List<VPhysicalDisk> unUsedRDMs) 
    {
        super(message, cause);
        setUnUsedRDMs(unUsedRDMs);
        setUnUsedDatastores(unUsedDatastores);
    }

    public void setUnUsedRDMs(List<VPhysicalDisk> unUsedRDMs) 
    {
        this.unUsedRDMs = unUsedRDMs;
    }

    public void setUnUsedDatastores(List<VDatastore> unUsedDatastores) 
    {
        this.unUsedDatastores = unUsedDatastores;
    }

    public List<VPhysicalDisk> getUnUsedRDMs() 
    {
        return unUsedRDMs;
    }

    public List<VDatastore> getUnUsedDatastores() 
    {
        return unUsedDatastores;
    }
}
