/*
 * Stand-in for the vCenter client (api/vm VFactory), the provider the service wraps in its vCenter
 * cache. Instead of talking to vCenter servers it answers from an in-memory inventory read from
 * /inventory/vcenter.xml on the class path, whose <user> elements are also the users of the
 * single sign-on stand-in (VCenterSingleSignOn).
 */
package com.hp.asi.stubs.vcenter;

import static com.hp.asi.stubs.Inventory.children;

import com.hp.asi.core.api.vm.CannotDeleteVMException;
import com.hp.asi.core.api.vm.ManagedVCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidCredentialsException;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.api.vm.VObject;
import com.hp.asi.core.api.vm.enums.VTaskState;
import com.hp.asi.stubs.Inventory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The vCenter stand-in. The inventory file describes, in its root <inventory> and under it:
 * <pre>
 * &lt;inventory helproot=&gt;   helproot: the help root getUIMHelpRoot answers (default none)
 * &lt;vcenter url= name= vcenteruuid= version= port= latency=&gt;   latency: ms to list the datacenters (default 0)
 *   &lt;spec name=/&gt;               customization specifications
 *   &lt;privilege user=/&gt;          users holding the storage privileges
 *   &lt;datacenter id= name=&gt;
 *     &lt;lun id= capacity= policy=&gt; &lt;path host= name= hostportwwn= arrayportwwn= lun= path_state=/&gt; &lt;/lun&gt;
 *     &lt;datastore id= name= luns= capacity= type=/&gt;
 *     &lt;cluster id= name=&gt; hosts and guests &lt;/cluster&gt;
 *     &lt;host id= name= status=&gt; &lt;hba name= portwwn= protocol=/&gt; guests &lt;/host&gt;
 *     guests: &lt;guest id= name= host= is_template=&gt; &lt;virtualdisk name= datastore= provisioned_size= allocated_size=/&gt;
 *             &lt;rawdisk name= lun=/&gt; &lt;/guest&gt;
 * </pre>
 * Other attributes are answered as the api/vm attribute constant of the same name in lower case.
 * A guest is owned by the cluster or host it is in and runs on its host attribute (default: the
 * host it is in). The objects are identified by their id attribute, vCenters by their URL;
 * getManagedVCenter takes the sign-on users' credentials. refresh() reads the file again when
 * it has changed.
 */
public class VCenterFactory implements VFactory
{
    private static final String INVENTORY = "/inventory/vcenter.xml";

    private static final AtomicInteger nextId = new AtomicInteger(10000);

    private static VCenterFactory instance = null;

    private volatile List<VCenterNode> vCenters;

    private volatile String helpRoot;

    private byte[] inventory = null;

    public static synchronized VCenterFactory getInstance()
    {
        if (instance == null)
        {
            instance = new VCenterFactory();
            instance.refresh();
        }
        return instance;
    }

    private VCenterFactory()
    {
    }

    static String newId(String prefix)
    {
        return prefix + "-" + nextId.incrementAndGet();
    }

    @Override
    public synchronized void refresh()
    {
        try
        {
            byte[] bytes = Inventory.read(INVENTORY);
            if (Arrays.equals(bytes, inventory))
            {
                return;
            }
            Element root = Inventory.parse(INVENTORY, bytes);
            List<VCenterNode> loaded = new ArrayList<VCenterNode>();
            for (Element vCenter : children(root, "vcenter"))
            {
                loaded.add(loadVCenter(vCenter));
            }
            vCenters = loaded;
            helpRoot = root.hasAttribute("helproot") ? root.getAttribute("helproot") : null;
            inventory = bytes;
        }
        catch (VInvalidNameException e)
        {
            throw new IllegalStateException("Unable to read " + INVENTORY + ": " + e.getMessage(), e);
        }
    }

    private static Map<String, String> values(Element element)
    {
        Map<String, String> values = new HashMap<String, String>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            Node attribute = attributes.item(i);
            values.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        return values;
    }

    private static VCenterNode loadVCenter(Element element) throws VInvalidNameException
    {
        VCenterNode vCenter = new VCenterNode(element.getAttribute("url"), element.getAttribute("name"), values(element));
        for (Element spec : children(element, "spec"))
        {
            vCenter.customizationSpecs.add(spec.getAttribute("name"));
        }
        for (Element privilege : children(element, "privilege"))
        {
            vCenter.privilegedUsers.add(privilege.getAttribute("user"));
        }
        for (Element dcElement : children(element, "datacenter"))
        {
            VDatacenterNode datacenter = new VDatacenterNode(dcElement.getAttribute("id"), dcElement.getAttribute("name"),
                    vCenter, values(dcElement));
            vCenter.datacenters.add(datacenter);
            for (Element lunElement : children(dcElement, "lun"))
            {
                VDatacenterNode.Lun lun = new VDatacenterNode.Lun(lunElement.getAttribute("id"), values(lunElement));
                for (Element path : children(lunElement, "path"))
                {
                    lun.paths.add(values(path));
                }
                datacenter.luns.add(lun);
            }
            for (Element dsElement : children(dcElement, "datastore"))
            {
                VDatastoreNode datastore = new VDatastoreNode(dsElement.getAttribute("id"), dsElement.getAttribute("name"),
                        datacenter, values(dsElement));
                for (String lunId : dsElement.getAttribute("luns").split(" "))
                {
                    datastore.luns.add(lun(datacenter, lunId));
                }
                datacenter.datastores.add(datastore);
            }
            Map<Element, VOwnerNode> guestElements = new LinkedHashMap<Element, VOwnerNode>();
            for (Element clusterElement : children(dcElement, "cluster"))
            {
                VClusterNode cluster = new VClusterNode(clusterElement.getAttribute("id"), clusterElement.getAttribute("name"),
                        datacenter, values(clusterElement));
                datacenter.clusters.add(cluster);
                loadHosts(clusterElement, datacenter, cluster, guestElements);
                for (Element guest : children(clusterElement, "guest"))
                {
                    guestElements.put(guest, cluster);
                }
            }
            loadHosts(dcElement, datacenter, null, guestElements);
            for (VHostNode host : datacenter.hosts)
            {
                for (VDatacenterNode.Lun lun : datacenter.luns)
                {
                    VPhysicalDiskNode disk = new VPhysicalDiskNode(host, lun);
                    if (!disk.presentations.isEmpty())
                    {
                        host.physicalDisks.add(disk);
                    }
                }
            }
            for (Map.Entry<Element, VOwnerNode> entry : guestElements.entrySet())
            {
                datacenter.guests.add(loadGuest(entry.getKey(), entry.getValue(), datacenter));
            }
        }
        return vCenter;
    }

    /**
     * @throws VInvalidNameException if the datacenter has no LUN of that id
     */
    private static VDatacenterNode.Lun lun(VDatacenterNode datacenter, String lunId) throws VInvalidNameException
    {
        VDatacenterNode.Lun lun = datacenter.lun(lunId);
        if (lun == null)
        {
            throw new VInvalidNameException("No LUN " + lunId + ".");
        }
        return lun;
    }

    private static void loadHosts(Element parent, VDatacenterNode datacenter, VClusterNode cluster,
            Map<Element, VOwnerNode> guestElements)
    {
        for (Element hostElement : children(parent, "host"))
        {
            VHostNode host = new VHostNode(hostElement.getAttribute("id"), hostElement.getAttribute("name"), datacenter,
                    cluster, values(hostElement));
            for (Element hba : children(hostElement, "hba"))
            {
                host.hostBusAdapters.add(new VHostBusAdapterNode(hba.getAttribute("name"), host, values(hba)));
            }
            datacenter.hosts.add(host);
            for (Element guest : children(hostElement, "guest"))
            {
                guestElements.put(guest, host);
            }
        }
    }

    private static VGuestNode loadGuest(Element element, VOwnerNode owner, VDatacenterNode datacenter)
            throws VInvalidNameException
    {
        VHostNode host = element.hasAttribute("host") ? datacenter.getHost(element.getAttribute("host")) : (VHostNode)owner;
        VGuestNode guest = new VGuestNode(element.getAttribute("id"), element.getAttribute("name"), owner, host, values(element));
        for (Element disk : children(element, "virtualdisk"))
        {
            guest.virtualDisks.add(new VVirtualDiskNode(disk.getAttribute("name"), guest,
                    datacenter.getDatastore(disk.getAttribute("datastore")), values(disk)));
        }
        for (Element disk : children(element, "rawdisk"))
        {
            guest.rawDisks.add(new VRawDiskNode(disk.getAttribute("name"), guest, lun(datacenter, disk.getAttribute("lun")),
                    values(disk)));
        }
        return guest;
    }

    @Override
    public List<VCenterNode> getAllVCenters()
    {
        return new ArrayList<VCenterNode>(vCenters);
    }

    /**
     * Logs in to a vCenter of the inventory with a sign-on user's credentials (the password
     * encrypted as clients send it) and logs out again.
     *
     * @param port the port given with the URL, or null; if given it must be the vCenter's
     */
    @Override
    public ManagedVCenter getManagedVCenter(String url, String port, String username, String password)
            throws VConnectionFailureException, VInvalidParameterException
    {
        VCenterNode vCenter = getVCenter(url);
        if (port != null && port.length() > 0 && !port.equals(vCenter.value("port")))
        {
            throw new VInvalidParameterException("vCenter " + url + " does not listen on port " + port + ".");
        }
        VCenterSingleSignOn signOn = VCenterSingleSignOn.getInstance();
        String token = signOn.generateToken(username, password);
        if (token == null)
        {
            throw new VInvalidCredentialsException("Wrong user name or password for vCenter " + url + ".");
        }
        signOn.invalidateToken(token);
        return vCenter;
    }

    /**
     * @param vCenter the URL or the name of a vCenter
     */
    @Override
    public VCenterNode getVCenter(String vCenter) throws VInvalidNameException
    {
        if (vCenter == null)
        {
            throw new VInvalidNameException("No vCenter given.");
        }
        return VNode.find(vCenters, vCenter);
    }

    @Override
    public VHostNode getVHost(String vCenterId, String name) throws VInvalidNameException
    {
        return VNode.find(getVCenter(vCenterId).everywhere(dc -> dc.hosts), name);
    }

    @Override
    public VGuestNode getVGuest(String vCenterId, String name) throws VInvalidNameException
    {
        return VNode.find(getVCenter(vCenterId).everywhere(dc -> dc.guests), name);
    }

    @Override
    public VDatastoreNode getVDatastore(String vCenterId, String name) throws VInvalidNameException
    {
        return VNode.find(getVCenter(vCenterId).everywhere(dc -> dc.datastores), name);
    }

    @Override
    public VClusterNode getVCluster(String vCenterId, String name) throws VInvalidNameException
    {
        return VNode.find(getVCenter(vCenterId).everywhere(dc -> dc.clusters), name);
    }

    @Override
    public List<String> getAvailableDisks(String type, String hostAddress)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<String> getCustomizationSpecNames(String vCenterId) throws VInvalidNameException
    {
        return new ArrayList<String>(getVCenter(vCenterId).customizationSpecs);
    }

    /**
     * @return the tasks of the vCenter, which knows the task
     */
    private Map<String, String> tasks(String vCenterId, String taskId) throws VInvalidNameException, VInvalidParameterException
    {
        Map<String, String> tasks = getVCenter(vCenterId).tasks;
        if (!tasks.containsKey(taskId))
        {
            throw new VInvalidParameterException("No task " + taskId + ".");
        }
        return tasks;
    }

    @Override
    public synchronized void updateTaskProgess(String vCenterId, String taskId, VTaskState newState, Integer taskProgress,
            String taskDescription, String userId, String groupId) throws VInvalidNameException, VInvalidParameterException
    {
        tasks(vCenterId, taskId).put(taskId, newState.getName());
    }

    /**
     * @return the state of each of the given tasks the vCenter knows, of all its tasks if none are given
     */
    @Override
    public synchronized Map<String, String> getAllTaskKeys(String vCenterId, List<String> taskKeys) throws VInvalidNameException
    {
        Map<String, String> states = new HashMap<String, String>();
        for (Map.Entry<String, String> task : getVCenter(vCenterId).tasks.entrySet())
        {
            if (taskKeys == null || taskKeys.isEmpty() || taskKeys.contains(task.getKey()))
            {
                states.put(task.getKey(), task.getValue());
            }
        }
        return states;
    }

    @Override
    public synchronized void updateTaskProgressToError(String vCenterId, String taskId, VTaskState state,
            String taskDescription, String userId, String groupId) throws VInvalidNameException, VInvalidParameterException
    {
        tasks(vCenterId, taskId).put(taskId, state.getName());
    }

    @Override
    public synchronized String createTask(String vCenterId, VObject vmObject, String taskDescription)
            throws VInvalidNameException
    {
        String key = newId("task");
        getVCenter(vCenterId).tasks.put(key, VTaskState.QUEUED.getName());
        return key;
    }

    @Override
    public synchronized void cancelTask(String vCenterId, String taskKey) throws VInvalidNameException, VInvalidParameterException
    {
        tasks(vCenterId, taskKey).remove(taskKey);
    }

    /**
     * Registers the plug-in with every vCenter of the inventory; as nothing asks the vCenters for
     * their plug-ins, the stand-in keeps nothing of it.
     */
    @Override
    public synchronized void registerPlugin(String cloudOVUrl, List<String> appPackageVersions,
            List<String> handledImportValueKeys, List<String> importTargetTypes, List<String> exportFileTypes,
            List<String> handledExportFileTypes, List<String> handledVPhysValueKeys, List<String> handledNetworkValueKeys,
            List<String> handledPropertyValueKeys)
    {
    }

    @Override
    public List<VGuest> getVTemplates(String vCenterId) throws VInvalidNameException
    {
        List<VGuest> templates = new ArrayList<VGuest>();
        for (VGuestNode guest : getVCenter(vCenterId).everywhere(dc -> dc.guests))
        {
            if (guest.isTemplate())
            {
                templates.add(guest);
            }
        }
        return templates;
    }

    /**
     * @param session a sign-on session or a token of this vCenter
     * @return whether the session's user holds the storage privileges on the vCenter
     */
    @Override
    public synchronized boolean checkAuthorizationPrivileges(String vCenterId, String session, List<VObject> vobjects)
            throws VInvalidNameException
    {
        VCenterNode vCenter = getVCenter(vCenterId);
        String user = vCenter.tokens.containsKey(session) ? vCenter.tokens.get(session)
                : VCenterSingleSignOn.getInstance().validateToken(session);
        return user != null && vCenter.privilegedUsers.contains(user);
    }

    @Override
    public synchronized String generateToken(String vCenterId, String username)
    {
        try
        {
            String token = UUID.randomUUID().toString();
            getVCenter(vCenterId).tokens.put(token, username);
            return token;
        }
        catch (VInvalidNameException e)
        {
            return null;
        }
    }

    /**
     * @param datastoreId the identifier or name of the datastore (the callers' second argument)
     */
    @Override
    public void removeDatastore(String vCenterId, String datastoreId, List<? extends VHost> hosts, String datacenterName)
            throws VConnectionFailureException
    {
        VCenterNode vCenter = getVCenter(vCenterId);
        synchronized (vCenter)
        {
            VDatastoreNode datastore = VNode.find(vCenter.everywhere(dc -> dc.datastores), datastoreId);
            if (!datastore.validateDatastoreEmpty())
            {
                throw new VConnectionFailureException("Datastore " + datastore.name + " holds virtual disks.");
            }
            datastore.datacenter.datastores.remove(datastore);
            datastore.removed = true;
        }
    }

    /**
     * @param session the session of the caller (the callers' first argument)
     * @param vCenterId the URL or name of the vCenter (the callers' second argument)
     */
    @Override
    public boolean deleteVM(String session, String vCenterId, String vmId) throws VConnectionFailureException, CannotDeleteVMException
    {
        VCenterNode vCenter = getVCenter(vCenterId);
        synchronized (vCenter)
        {
            VGuestNode guest;
            try
            {
                guest = VNode.find(vCenter.everywhere(dc -> dc.guests), vmId);
            }
            catch (VInvalidNameException e)
            {
                throw new CannotDeleteVMException(e.getMessage(), e);
            }
            guest.getVDatacenter().guests.remove(guest);
            guest.removed = true;
            return true;
        }
    }

    @Override
    public String getUIMHelpRoot()
    {
        return helpRoot;
    }

    @Override
    public String toString()
    {
        List<String> urls = new ArrayList<String>();
        for (VCenterNode vCenter : vCenters)
        {
            urls.add(URI.create(vCenter.id).getHost());
        }
        return "vCenter stand-in " + urls;
    }
}
