/*
 * Stand-in for the SAP systems and their databases on the hosts the service manages: the
 * inventory that the SAP system stand-in (InventorySAPFactory) and the database stand-in
 * (com.hp.asi.stubs.database.InventoryDatabaseFactory) answer from, /inventory/sap.xml on the
 * class path, and the host, administrator and value rules both use.
 */
package com.hp.asi.stubs.sap;

import com.hp.asi.stubs.Inventory;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The elements of the inventory, read once. Host names are compared as the hosts they reach;
 * passwords are checked as Inventory.isPassword checks them.
 */
public class SAPInventory
{
    private static final String INVENTORY = "/inventory/sap.xml";

    private static Element root = null;

    /**
     * @return the elements of that name directly under <inventory>
     */
    public static synchronized List<Element> getElements(String name)
    {
        if (root == null)
        {
            root = Inventory.load(INVENTORY);
        }
        return Inventory.children(root, name);
    }

    /**
     * Two names are the same host when they are equal, resolve to the same address, or both
     * resolve to addresses of this machine's interfaces. Another loopback address than an
     * interface's (such as the second SSH test host's) is a host of its own.
     *
     * @throws java.net.UnknownHostException if one of the names does not resolve
     */
    public static boolean isSameHost(String hostname, String otherHostname) throws java.io.IOException
    {
        if (hostname == null || otherHostname == null)
        {
            return false;
        }
        if (hostname.equalsIgnoreCase(otherHostname))
        {
            return true;
        }
        InetAddress address = InetAddress.getByName(hostname);
        InetAddress otherAddress = InetAddress.getByName(otherHostname);
        return address.equals(otherAddress) || (isLocal(address) && isLocal(otherAddress));
    }

    private static boolean isLocal(InetAddress address) throws java.io.IOException
    {
        return NetworkInterface.getByInetAddress(address) != null;
    }

    /**
     * @param password encrypted with the Encryptor
     * @return true if the credentials are the administrator's of the system or database element
     */
    public static boolean isAdministrator(Element element, String username, String password)
    {
        return element.getAttribute("adminUsername").equals(username)
            && Inventory.isPassword(password, element.getAttribute("adminPassword"));
    }

    /**
     * @return the distinct values of that attribute of the elements of that name, as constants of
     * the enum type, in the order they first appear
     */
    public static <E extends Enum<E>> List<E> distinct(String name, String attribute, Class<E> type)
    {
        List<E> values = new ArrayList<E>();
        for (Element element : getElements(name))
        {
            E value = Enum.valueOf(type, element.getAttribute(attribute));
            if (!values.contains(value))
            {
                values.add(value);
            }
        }
        return values;
    }
}
