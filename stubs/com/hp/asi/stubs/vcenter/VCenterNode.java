/*
 * Stand-in for a vCenter server as a vCenter client sees it (api/vm VCenter, ManagedVCenter): one
 * <vcenter> of the vCenter stand-in's inventory.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.ManagedVCenter;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.attributes.VCenterAttribute;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A vCenter, identified by its URL. It keeps what the server keeps beside its inventory: the
 * customization specifications, the users with the storage privileges, the tasks and the tokens.
 */
class VCenterNode extends VNode implements VCenter, ManagedVCenter
{
    final List<VDatacenterNode> datacenters = new CopyOnWriteArrayList<VDatacenterNode>();

    final List<String> customizationSpecs = new ArrayList<String>();

    /** users holding the storage privileges */
    final List<String> privilegedUsers = new ArrayList<String>();

    /** task key -> state */
    final Map<String, String> tasks = new HashMap<String, String>();

    /** token -> user name */
    final Map<String, String> tokens = new HashMap<String, String>();

    VCenterNode(String url, String name, Map<String, String> values)
    {
        super(url, name, null, values);
    }

    @Override
    public VCenterNode getVCenter()
    {
        return this;
    }

    @Override
    public String getUrl()
    {
        return id;
    }

    @Override
    public String getVCenterId()
    {
        return value("vcenteruuid");
    }

    @Override
    public String getVersion()
    {
        return value("version");
    }

    /**
     * Takes the vCenter's latency (its inventory value, in milliseconds) as a slow server would.
     */
    @Override
    public List<VDatacenterNode> getDatacenters()
    {
        try
        {
            Thread.sleep(longValue("latency"));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return new ArrayList<VDatacenterNode>(datacenters);
    }

    @Override
    public VDatacenterNode getDatacenter(String name) throws VInvalidNameException
    {
        return find(datacenters, name);
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VCenterAttribute.valueOf(attribute))
        {
            case VCENTERNAME:
                return list(name);
            case HOSTNAME:
                return list(URI.create(id).getHost());
            case DATACENTERNAMES:
                return names(datacenters);
            default:
                return null;
        }
    }

    @Override
    public Map<VCenterAttribute, List<String>> getAttributes(List<VCenterAttribute> attList) throws VNoLongerExistsException
    {
        return attributes(attList);
    }

    @Override
    public List<VCenterAttribute> getSupportedAttributes()
    {
        return all(VCenterAttribute.class);
    }

    /** every object of a kind in the datacenters of this vCenter, nodes giving a datacenter's list of that kind */
    <T extends VNode> List<T> everywhere(Function<VDatacenterNode, List<T>> nodes)
    {
        List<T> all = new ArrayList<T>();
        for (VDatacenterNode datacenter : datacenters)
        {
            all.addAll(nodes.apply(datacenter));
        }
        return all;
    }
}
