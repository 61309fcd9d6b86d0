/*
 * Runs one service for the whole class. startService writes the inventory before the start, logs
 * in, and waits for the first populate. Each test then rewrites the inventory file and calls
 * repopulate. Both tests share the service, the session key and the cache, so the cancel test
 * reads the host list first and compares against that list rather than against fixed names, which
 * lets the tests run in either order.
 */
package com.hp.asi.core.impl.vm.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.si.vm.CfgVGuest;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.impl.service.ServiceProcess;
import com.hp.asi.core.impl.vmmgmtdata.VCenterViewsTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Repopulating the vCenter cache of a started service from a changed inventory: the service reads
 * the vCenter stand-in's inventory from a copy in its program directory (first on its class
 * path), which the tests change before they repopulate.
 */
public class VCenterRepopulateTest
{
    /**
     * Uses the same vCenter name as VCenterViewsTest, whose helpers wait for populating and
     * collect names.
     */
    private static final String VCENTER = VCenterViewsTest.VCENTER ;

    private static ServiceProcess service ;
    private static CfgFactory cf ;
    private static String key ;

    @BeforeClass
    public static void startService () throws Exception
    {
        service = new ServiceProcess () ;
        // With both arguments empty, the inventory is written unchanged, since each replacement
        // inserts nothing.
        writeInventory ("", "") ;
        service.start () ;
        cf = service.configurationFactory () ;
        // Every later call passes this key.
        key = cf.login ("vcadmin", ServiceProcess.encrypt ("vcpass1")) ;
        VCenterViewsTest.waitForPopulate (cf, key) ;
    }

    @AfterClass
    public static void stopService () throws Exception
    {
        service.stop () ;
    }

    /**
     * Writes the stand-ins' inventory with attributes added to the vCenter and a standalone host
     * added to its datacenter.
     */
    private static void writeInventory (String vCenterAttributes, String host) throws Exception
    {
        String inventory = new String (Files.readAllBytes (new File ("stubs/inventory/vcenter.xml").toPath ()), "UTF-8") ;
        // Attributes are appended right after port="443", and the host element goes after every
        // line that is six spaces followed by </cluster>; if the file lacks these strings, it is
        // copied unchanged.
        inventory = inventory.replace ("port=\"443\"", "port=\"443\"" + vCenterAttributes).replace ("      </cluster>",
                "      </cluster>\n" + host) ;
        File file = new File (service.programDirectory, "inventory/vcenter.xml") ;
        file.getParentFile ().mkdirs () ;
        Files.write (file.toPath (), inventory.getBytes ("UTF-8")) ;
    }

    private static String host (String id, String name, String portWWN)
    {
        // One standalone host with a single Fibre Channel HBA, whose WWN is given by the caller.
        return "      <host id=\"" + id + "\" name=\"" + name + "\" hostversion=\"5.5.0\" status=\"connected\">"
                + "<hba name=\"vmhba1\" portwwn=\"" + portWWN + "\" protocol=\"FIBRE_CHANNEL\"/></host>\n" ;
    }

    private static List<String> hosts () throws Exception
    {
        return VCenterViewsTest.names (cf.getVCenterHosts (key, VCENTER)) ;
    }

    @Test
    public void repopulateAddsANewHostAndTheOthersStayLive () throws Exception
    {
        writeInventory ("", host ("host-13", "esx03.example.test", "10000000C9A00013")) ;

        assertTrue (cf.repopulate (key)) ;
        VCenterViewsTest.waitForPopulate (cf, key) ;

        // The existing hosts are still there alongside the new esx03, and an existing guest still
        // answers attribute queries.
        assertEquals (Arrays.asList ("esx01.example.test", "esx02.example.test", "esx03.example.test"), hosts ()) ;
        assertEquals (Arrays.asList ("sql01"), cf.getVGuestAttributes (key, VCENTER, "vm-101",
                Arrays.asList (VGuestAttribute.GUESTNAME)).get (VGuestAttribute.GUESTNAME)) ;
        // the surviving guest objects are the ones the datacenter lists: deleting one through the
        // vCenter cache takes it out of the datacenter's list too
        assertTrue (cf.deleteVM (key, VCENTER, "vm-102")) ;
        List<String> guests = new ArrayList<String> () ;
        for (CfgVGuest guest : cf.getAllGuests (key, "Lab-DC", VCENTER))
        {
            guests.add (guest.getName ()) ;
        }
        assertFalse (guests.toString (), guests.contains ("web01")) ;
        assertTrue (guests.toString (), guests.contains ("sql01")) ;
    }

    @Test
    public void cancelledRepopulateLeavesTheLiveCache () throws Exception
    {
        List<String> before = hosts () ;
        // With the latency attribute added, the repopulate is still running half a second later,
        // which the assertion after the sleep checks.
        writeInventory (" latency=\"3000\"", host ("host-14", "esx04.example.test", "10000000C9A00014")) ;

        assertTrue (cf.repopulate (key)) ;
        Thread.sleep (500) ;
        assertTrue (cf.getPopulateInfo (key).isRepopulating ()) ;
        cf.cancelPopulate (key) ;
        VCenterViewsTest.waitForPopulate (cf, key) ;

        // The cancelled repopulate leaves the host list as it was, so esx04 never appears.
        assertEquals (before, hosts ()) ;
        assertFalse (cf.getPopulateInfo (key).isRepopulating ()) ;
    }
}
