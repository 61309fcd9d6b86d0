/*
 * Models a disk seen by a host and links it across the model: down to the VPresentation paths,
 * listed or fetched by id, and across to the VDatastore or VRawDisk built on it. getHost and
 * getDiskId declare no exceptions, unlike the navigation and attribute calls.
 */
package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VPhysicalDiskAttribute;

import java.util.List;
import java.util.Map;

public interface VPhysicalDisk extends VObject {
    public List<? extends VPresentation> getPresentations() throws VConnectionFailureException,
            VNoLongerExistsException;

    public VPresentation getPresentation(String presentationId) throws VConnectionFailureException,
            VNoLongerExistsException, VInvalidNameException;

    public VDatastore getVDatastore() throws VConnectionFailureException, VNoLongerExistsException;

    public VRawDisk getRawDisk() throws VConnectionFailureException, VNoLongerExistsException;

    public List<VPhysicalDiskAttribute> getSupportedAttributes() throws VConnectionFailureException,
            VNoLongerExistsException;

    public Map<VPhysicalDiskAttribute, List<String>> getAttributes(List<VPhysicalDiskAttribute> attributes)
            throws VConnectionFailureException, VNoLongerExistsException;

    public VCenter getVCenter();

    public String getDiskId();

    /**
     * Has no modifier, but interface members are implicitly public, so it is as visible as the
     * others.
     */
    VHost getHost();
}
