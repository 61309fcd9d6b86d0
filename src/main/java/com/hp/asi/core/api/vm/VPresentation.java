/*
 * Describes one path by which a physical disk reaches a host: the host port WWN and its adapter
 * type, the array port WWN and the LUN number, with links back to the disk and the host. This host
 * port, array port and LUN triple matches the arguments of VHost.getPhysicalDisk(WWN, WWN, long),
 * which returns a physical disk for such a path.
 */
package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.vm.attributes.VPresentationAttribute;
import com.hp.asi.core.api.vm.enums.VHostBusAdapterType;

import java.util.List;
import java.util.Map;

public interface VPresentation extends VObject {
    public String getPresentationId();

    public VPhysicalDisk getPhysicalDisk() throws VConnectionFailureException, VNoLongerExistsException;

    public VHost getHost() throws VConnectionFailureException, VNoLongerExistsException;

    public WWN getArrayPortWWN() throws VConnectionFailureException, VNoLongerExistsException;

    public WWN getHostPortWWN() throws VConnectionFailureException, VNoLongerExistsException;

    public VHostBusAdapterType getHostPortType() throws VConnectionFailureException, VNoLongerExistsException;

    public long getLUNNumber() throws VConnectionFailureException, VNoLongerExistsException;

    public List<VPresentationAttribute> getSupportedAttributes() throws VConnectionFailureException,
            VNoLongerExistsException;

    public Map<VPresentationAttribute, List<String>> getAttributes(List<VPresentationAttribute> attributes)
            throws VConnectionFailureException, VNoLongerExistsException;

    public VCenter getVCenter();
}
