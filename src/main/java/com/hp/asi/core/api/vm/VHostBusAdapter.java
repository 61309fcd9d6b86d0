/*
 * Describes a host bus adapter as a named object whose attributes are read by key; callers can ask
 * which keys are supported, then request values for those keys.
 */
package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.attributes.VHostBusAdapterAttribute;

import java.util.List;
import java.util.Map;

public interface VHostBusAdapter extends VObject {
    public Map<VHostBusAdapterAttribute, List<String>> getAttributes(List<VHostBusAdapterAttribute > attributes) throws VConnectionFailureException, VNoLongerExistsException;

	public List<VHostBusAdapterAttribute > getSupportedAttributes() throws VConnectionFailureException, VNoLongerExistsException;
}
