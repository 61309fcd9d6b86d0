/*
 * Stand-in for a physical disk (a LUN as one ESX host sees it) as a vCenter client sees it
 * (api/vm VPhysicalDisk), made from a <lun> of the vCenter stand-in's inventory and the paths a
 * host has to it.
 */
package com.hp.asi.stubs.vcenter;

import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.attributes.VPhysicalDiskAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A LUN seen by one host: named by the LUN's canonical name, which is also its disk id, with one
 * presentation per path of the host to the LUN.
 */
class VPhysicalDiskNode extends VNode implements VPhysicalDisk
{
    final VHostNode host;

    final VDatacenterNode.Lun lun;

    /** a rescan adds to it while others read it */
    final List<VPresentationNode> presentations = new CopyOnWriteArrayList<VPresentationNode>();

    VPhysicalDiskNode(VHostNode host, VDatacenterNode.Lun lun)
    {
        super(host.id + "_" + lun.id, lun.id, host.vCenter, lun.values);
        this.host = host;
        this.lun = lun;
        for (Map<String, String> path : lun.paths)
        {
            if (host.id.equals(path.get("host")))
            {
                presentations.add(new VPresentationNode(this, path));
            }
        }
    }

    @Override
    public List<VPresentationNode> getPresentations()
    {
        return new ArrayList<VPresentationNode>(presentations);
    }

    @Override
    public VPresentationNode getPresentation(String presentationId) throws VInvalidNameException
    {
        return find(presentations, presentationId);
    }

    @Override
    public VDatastoreNode getVDatastore()
    {
        return host.datacenter.datastore(lun);
    }

    @Override
    public VRawDiskNode getRawDisk()
    {
        return host.datacenter.rawDisk(lun);
    }

    @Override
    public String getDiskId()
    {
        return lun.id;
    }

    @Override
    public VHostNode getHost()
    {
        return host;
    }

    @Override
    List<String> derived(String attribute)
    {
        switch (VPhysicalDiskAttribute.valueOf(attribute))
        {
            case VPHYSICALDISKNAME:
                return list(name);
            case DEVICEMULTIPATHPOLICY:
                return list(lun.values.get("policy"));
            case NUMBEROFPATHS:
                return list(presentations.size());
            case DATASTORENAME:
                VDatastoreNode datastore = getVDatastore();
                return datastore == null ? list(null) : list(datastore.name);
            case TOTALCAPACITY:
                return list(lun.capacity());
            case RUNTIMENAMES:
                return names(presentations);
            default:
                return null;
        }
    }

    @Override
    public Map<VPhysicalDiskAttribute, List<String>> getAttributes(List<VPhysicalDiskAttribute> attributes)
            throws VNoLongerExistsException
    {
        return attributes(attributes);
    }

    @Override
    public List<VPhysicalDiskAttribute> getSupportedAttributes()
    {
        return all(VPhysicalDiskAttribute.class);
    }
}
