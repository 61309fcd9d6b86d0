/*
 * A guest's virtual disk, linked back to its guest and out to its storage: the datastore holding
 * it and the physical disks beneath, which can be listed or looked up by id. getVGuest and
 * getVCenter declare no exceptions, unlike the storage and attribute queries.
 */
package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;

import java.util.List;
import java.util.Map;

public interface VVirtualDisk extends VObject {
    public VDatastore getDatastore() throws VConnectionFailureException, VNoLongerExistsException;

    public List<? extends VPhysicalDisk> getPhysicalDisks() throws VConnectionFailureException,
            VNoLongerExistsException;

    public VPhysicalDisk getPhysicalDisk(String psDiskId) throws VConnectionFailureException,
            VNoLongerExistsException, VInvalidNameException;

    public VGuest getVGuest();

    public List<VVirtualDiskAttribute> getSupportedAttributes() throws VConnectionFailureException,
            VNoLongerExistsException;

    public Map<VVirtualDiskAttribute, List<String>> getAttributes(List<VVirtualDiskAttribute> attributes)
            throws VConnectionFailureException, VNoLongerExistsException;

    public VCenter getVCenter();
}
