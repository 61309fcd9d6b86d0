/*
 * Stand-in for a vCenter datacenter as a vCenter client sees it (api/vm VDatacenter): one
 * <datacenter> of the vCenter stand-in's inventory.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.attributes.VDatacenterAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A datacenter holds the lists of its clusters, hosts (clustered or not), datastores, guests
 * (templates included) and the LUNs its hosts see; the other objects answer their navigation by
 * looking into these lists, so a change made here shows everywhere.
 */
class VDatacenterNode extends VNode implements VDatacenter
{
    final List<VClusterNode> clusters = new CopyOnWriteArrayList<VClusterNode>();

    final List<VHostNode> hosts = new CopyOnWriteArrayList<VHostNode>();

    final List<VDatastoreNode> datastores = new CopyOnWriteArrayList<VDatastoreNode>();

    final List<VGuestNode> guests = new CopyOnWriteArrayList<VGuestNode>();

    final List<Lun> luns = new CopyOnWriteArrayList<Lun>();

    VDatacenterNode(String id, String name, VCenterNode vCenter, Map<String, String> values)
    {
        super(id, name, vCenter, values);
    }

    Lun lun(String lunId)
    {
        for (Lun lun : luns)
        {
            if (lun.id.equals(lunId))
            {
                return lun;
            }
        }
        return null;
    }

    /** the raw disk mapping a LUN, or null */
    VRawDiskNode rawDisk(Lun lun)
    {
        for (VGuestNode guest : guests)
        {
            for (VRawDiskNode rawDisk : guest.rawDisks)
            {
                if (rawDisk.lun == lun)
                {
                    return rawDisk;
                }
            }
        }
        return null;
    }

    /** the datastore on a LUN, or null */
    VDatastoreNode datastore(Lun lun)
    {
        for (VDatastoreNode datastore : datastores)
        {
            if (datastore.luns.contains(lun))
            {
                return datastore;
            }
        }
        return null;
    }

    @Override
    public List<VGuestNode> getGuests()
    {
        return new ArrayList<VGuestNode>(guests);
    }

    @Override
    public VGuestNode getGuest(String name) throws VInvalidNameException
    {
        return find(guests, name);
    }

    @Override
    public List<VClusterNode> getClusters()
    {
        return new ArrayList<VClusterNode>(clusters);
    }

    @Override
    public VClusterNode getCluster(String name) throws VInvalidNameException
    {
        return find(clusters, name);
    }

    @Override
    public List<VDatastoreNode> getDatastores()
    {
        return new ArrayList<VDatastoreNode>(datastores);
    }

    @Override
    public VDatastoreNode getDatastore(String name) throws VInvalidNameException
    {
        return find(datastores, name);
    }

    @Override
    public List<VHostNode> getHosts()
    {
        return new ArrayList<VHostNode>(hosts);
    }

    @Override
    public VHostNode getHost(String name) throws VInvalidNameException
    {
        return find(hosts, name);
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VDatacenterAttribute.valueOf(attribute))
        {
            case DATACENTERNAME:
                return list(name);
            case VCENTERNAME:
                return list(vCenter.name);
            case DATASTORENAMES:
                return names(datastores);
            case HOSTNAMES:
                return names(hosts);
            case GUESTNAMES:
                return names(guests);
            case CLUSTERNAMES:
                return names(clusters);
            default:
                return null;
        }
    }

    @Override
    public Map<VDatacenterAttribute, List<String>> getAttributes(List<VDatacenterAttribute> attList) throws VNoLongerExistsException
    {
        return attributes(attList);
    }

    @Override
    public List<VDatacenterAttribute> getSupportedAttributes()
    {
        return all(VDatacenterAttribute.class);
    }

    /**
     * A LUN of an array as the hosts of the datacenter see it: its canonical name, capacity,
     * multipath policy and one path element per host port, array port and LUN number.
     */
    static class Lun
    {
        final String id;

        final Map<String, String> values;

        final List<Map<String, String>> paths = new ArrayList<Map<String, String>>();

        Lun(String id, Map<String, String> values)
        {
            this.id = id;
            this.values = values;
        }

        long capacity()
        {
            return Long.parseLong(values.get("capacity"));
        }
    }
}
