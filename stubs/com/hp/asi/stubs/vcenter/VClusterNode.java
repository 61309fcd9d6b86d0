/*
 * Stand-in for a vCenter cluster as a vCenter client sees it (api/vm VCluster): one <cluster> of
 * the vCenter stand-in's inventory.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.attributes.VClusterAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A cluster: its hosts are the datacenter's hosts in it, its guests those it owns. New VMs run
 * on its first host.
 */
class VClusterNode extends VOwnerNode implements VCluster
{
    VClusterNode(String id, String name, VDatacenterNode datacenter, Map<String, String> values)
    {
        super(id, name, datacenter, values);
    }

    @Override
    VHostNode placementHost()
    {
        return getHosts().get(0);
    }

    @Override
    public List<VHostNode> getHosts()
    {
        List<VHostNode> hosts = new ArrayList<VHostNode>();
        for (VHostNode host : datacenter.hosts)
        {
            if (host.cluster == this)
            {
                hosts.add(host);
            }
        }
        return hosts;
    }

    @Override
    public VHostNode getHost(String name) throws VInvalidNameException
    {
        return find(getHosts(), name);
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VClusterAttribute.valueOf(attribute))
        {
            case VCLUSTERNAME:
                return list(name);
            case DATACENTERNAME:
                return list(datacenter.name);
            case HOSTNAMES:
                return names(getHosts());
            case GUESTNAMES:
                return names(getGuests());
            default:
                return null;
        }
    }

    @Override
    public Map<VClusterAttribute, List<String>> getAttributes(List<VClusterAttribute> attList) throws VNoLongerExistsException
    {
        return attributes(attList);
    }

    @Override
    public List<VClusterAttribute> getSupportedAttributes()
    {
        return all(VClusterAttribute.class);
    }
}
