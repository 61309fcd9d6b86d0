/*
 * Stand-in for a path of an ESX host to a LUN as a vCenter client sees it (api/vm VPresentation):
 * one <path> of a <lun> in the vCenter stand-in's inventory.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.attributes.VPresentationAttribute;
import com.hp.asi.core.api.vm.enums.VHostBusAdapterType;

import java.util.List;
import java.util.Map;

/**
 * A path: named by its runtime name (like "vmhba1:C0:T0:L1"), from a host port (the port of one
 * of the host's HBAs) to an array port, with the LUN number and the path state.
 */
class VPresentationNode extends VNode implements VPresentation
{
    final VPhysicalDiskNode physicalDisk;

    /** the HBA whose port the path leaves from */
    private final VHostBusAdapterNode hba;

    VPresentationNode(VPhysicalDiskNode physicalDisk, Map<String, String> values)
    {
        super(physicalDisk.host.id + ":" + values.get("name"), values.get("name"), physicalDisk.vCenter, values);
        this.physicalDisk = physicalDisk;
        this.hba = hba();
    }

    @Override
    public String getPresentationId()
    {
        return id;
    }

    @Override
    public VPhysicalDiskNode getPhysicalDisk()
    {
        return physicalDisk;
    }

    @Override
    public VHostNode getHost()
    {
        return physicalDisk.host;
    }

    /** the HBA of the host whose port is the path's host port */
    private VHostBusAdapterNode hba()
    {
        WWN port = WWN.parse(value("hostportwwn"));
        for (VHostBusAdapterNode hba : physicalDisk.host.hostBusAdapters)
        {
            if (port.equals(hba.getPort()))
            {
                return hba;
            }
        }
        throw new IllegalStateException("Host " + physicalDisk.host.name + " has no port " + port + ".");
    }

    @Override
    public WWN getArrayPortWWN()
    {
        return WWN.parse(value("arrayportwwn"), getHostPortWWN().getProtocol());
    }

    @Override
    public WWN getHostPortWWN()
    {
        return hba.getPort();
    }

    @Override
    public VHostBusAdapterType getHostPortType()
    {
        return hba.getType();
    }

    @Override
    public long getLUNNumber()
    {
        return longValue("lun");
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VPresentationAttribute.valueOf(attribute))
        {
            case CANONICALNAME:
                return list(physicalDisk.name);
            case PATHNAME:
                return list(name);
            case HOSTPORTWWN:
                return list(getHostPortWWN());
            case HOSTPORTTYPE:
                return list(getHostPortType());
            case ARRAYPORTWWN:
                return list(getArrayPortWWN());
            case HOSTNAME:
                return list(physicalDisk.host.name);
            case DATASTORENAME:
                return physicalDisk.derived(attribute);
            case PATH_STATE:
                return list(value("path_state") == null ? "ACTIVE" : value("path_state"));
            default:
                return null;
        }
    }

    @Override
    public Map<VPresentationAttribute, List<String>> getAttributes(List<VPresentationAttribute> attributes)
            throws VNoLongerExistsException
    {
        return attributes(attributes);
    }

    @Override
    public List<VPresentationAttribute> getSupportedAttributes()
    {
        return all(VPresentationAttribute.class);
    }
}
