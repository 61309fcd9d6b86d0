/*
 * Stand-in for a host bus adapter of an ESX host as a vCenter client sees it (api/vm
 * VHostBusAdapter): one <hba> of a host in the vCenter stand-in's inventory.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.vm.VHostBusAdapter;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.attributes.VHostBusAdapterAttribute;
import com.hp.asi.core.api.vm.enums.VHostBusAdapterType;

import java.util.List;
import java.util.Map;

/**
 * An HBA, named like "vmhba1", with its port WWN (or iSCSI name) and its protocol, a
 * VHostBusAdapterType name.
 */
class VHostBusAdapterNode extends VNode implements VHostBusAdapter
{
    final VHostNode host;

    VHostBusAdapterNode(String name, VHostNode host, Map<String, String> values)
    {
        super(host.id + "_" + name, name, host.vCenter, values);
        this.host = host;
    }

    VHostBusAdapterType getType()
    {
        return VHostBusAdapterType.valueOf(value("protocol"));
    }

    WWN getPort()
    {
        switch (getType())
        {
            case FIBRE_CHANNEL:
                return WWN.parse(value("portwwn"), ArrayProtocol.FC);
            case ISCSI:
                return WWN.parse(value("portwwn"), ArrayProtocol.ISCSI);
            case SAS:
                return WWN.parse(value("portwwn"), ArrayProtocol.SAS);
            default:
                return null;
        }
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VHostBusAdapterAttribute.valueOf(attribute))
        {
            case DEVICENAME:
                return list(name);
            case PORTWWN:
                return list(getPort());
            case HOSTNAME:
                return list(host.name);
            default:
                return null;
        }
    }

    @Override
    public Map<VHostBusAdapterAttribute, List<String>> getAttributes(List<VHostBusAdapterAttribute> attributes)
            throws VNoLongerExistsException
    {
        return attributes(attributes);
    }

    @Override
    public List<VHostBusAdapterAttribute> getSupportedAttributes()
    {
        return all(VHostBusAdapterAttribute.class);
    }
}
