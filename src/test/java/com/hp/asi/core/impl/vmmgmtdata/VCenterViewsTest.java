/*
 * Starts one service for the whole class, logs in once, waits for the initial populate, configures
 * an MSA and a P10000 array, then forces a repopulate and waits again, so every test reads caches
 * that already include both arrays. The tests share the static service, factory and session key,
 * and JUnit fixes no order among them, so the deleted guest, the changed pool access and the added
 * vCenter entity stay visible to whichever test runs later. The helpers sort names and rows so
 * that results compare against fixed lists whatever order the service returns them in.
 */
package com.hp.asi.core.impl.vmmgmtdata;

import static com.hp.asi.core.impl.service.ServiceProcess.addEntity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgQueryParameter;
import com.hp.asi.core.api.config.CfgStoragePool;
import com.hp.asi.core.api.config.si.vm.CfgVCenter;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.api.vm.attributes.VHostAttribute;
import com.hp.asi.core.api.vmmgmtdata.DSView;
import com.hp.asi.core.api.vmmgmtdata.HostView;
import com.hp.asi.core.api.vmmgmtdata.StoragePoolView;
import com.hp.asi.core.api.vmmgmtdata.VMToVolumeView;
import com.hp.asi.core.api.vmmgmtdata.VMView;
import com.hp.asi.core.impl.service.ServiceProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The vCenter inventory and the VM storage views of a started service, answered by the vCenter
 * stand-in (stubs/inventory/vcenter.xml: vCenter vc01 with hosts esx01, esx02 and guests sql01,
 * web01, app01, file01, rhel6-template) through the vCenter cache, and by the MSA and P10000
 * stand-ins (stubs/inventory/arrays.xml) once their arrays are configured and the caches
 * repopulated. (EVA and XP arrays cannot be configured: their queries need a licence, and the
 * licence stand-in refuses.)
 */
public class VCenterViewsTest
{
    /**
     * The URL form that the per-vCenter queries take as the vCenter key; the vCenter itself
     * reports a bare host name, as the first test checks.
     */
    public static final String VCENTER = "https://vc01.example.test/sdk" ;
    /**
     * The MSA array is configured by this serial as its Unique Identifier, and its pools are
     * addressed by it.
     */
    static final String MSA = "2S6021E012" ;
    /**
     * The P10000 is configured by host name and login instead; this serial only addresses its
     * pools in setStorageArrayPoolAccess.
     */
    static final String P10000 = "1301234" ;

    private static ServiceProcess service ;
    private static CfgFactory cf ;
    private static String key ;

    @BeforeClass
    public static void startService () throws Exception
    {
        service = new ServiceProcess () ;
        service.start () ;
        cf = service.configurationFactory () ;
        // login takes the password as ServiceProcess.encrypt produces it and returns the session
        // key that every later call passes.
        key = cf.login ("vcadmin", ServiceProcess.encrypt ("vcpass1")) ;
        // The service starts a populate on its own; waiting for it lets the arrays be added to a
        // finished initial population.
        waitForPopulate (cf, key) ;
        // The arguments after the entity name are parameter name and value pairs.
        addEntity (cf, key, "Storage Array", "MSA Array", "MSA-Lab", "Display Name", "MSA-Lab", "Unique Identifier", MSA) ;
        // Unlike the MSA, the P10000 entity is reached through a host name and credentials, and
        // its password again goes encrypted.
        addEntity (cf, key, "Storage Array", "P10000 Array", "3PAR-Lab", "Host Name", "3par-sp01.example.test",
                "Login Name", "3paradm", "Password", ServiceProcess.encrypt ("3parpass1")) ;
        // The caches learn of the new arrays only through a repopulate; asserting its result fails
        // setup at once if it is refused, and the wait that follows lets it finish before any test
        // reads views.
        assertTrue (cf.repopulate (key)) ;
        waitForPopulate (cf, key) ;
    }

    @AfterClass
    public static void stopService () throws Exception
    {
        service.stop () ;
    }

    /** Waits until no populate runs. */
    public static void waitForPopulate (CfgFactory cf, String key) throws Exception
    {
        long end = System.currentTimeMillis () + 60000 ;
        // Both flags are read afresh on each pass; the loop ends only when neither an initial nor
        // a repeated populate runs.
        while (cf.getPopulateInfo (key).isPrepopulating () || cf.getPopulateInfo (key).isRepopulating ())
        {
            // Gives up 60000 ms after the call with an assertion failure instead of hanging.
            assertTrue ("populate still running", System.currentTimeMillis () < end) ;
            Thread.sleep (100) ;
        }
    }

    public static List<String> names (List<?> views) throws Exception
    {
        List<String> names = new ArrayList<String> () ;
        for (Object view : views)
        {
            // Anything that is not a HostView is cast to VMView, so other view types end in a
            // ClassCastException.
            names.add (view instanceof HostView ? ((HostView) view).getName () : ((VMView) view).getName ()) ;
        }
        Collections.sort (names) ;
        return names ;
    }

    @Test
    public void prepopulatedInventoryComesBackWithItsAttributes () throws Exception
    {
        List<CfgVCenter> vCenters = cf.getAllVCenters (key) ;
        assertEquals (1, vCenters.size ()) ;
        assertEquals ("vc01.example.test", vCenters.get (0).getName ()) ;
        assertEquals (Arrays.asList ("Lab-DC"), vCenters.get (0).getDatacenters ()) ;

        List<? extends HostView> hosts = cf.getVCenterHosts (key, VCENTER) ;
        assertEquals (Arrays.asList ("esx01.example.test", "esx02.example.test"), names (hosts)) ;
        // host-11 is esx01: its WWNs below are the host ports that the storage rows for file01 go
        // through.
        Map<VHostAttribute, List<String>> host = cf.getVMHostAttributes (key, VCENTER, "host-11",
                Arrays.asList (VHostAttribute.HOSTVERSION, VHostAttribute.WWNNAMES, VHostAttribute.GUESTNAMES)) ;
        assertEquals (Arrays.asList ("5.5.0"), host.get (VHostAttribute.HOSTVERSION)) ;
        // WWNNAMES lists the Fibre Channel WWNs and the iSCSI name of the host together.
        assertEquals (Arrays.asList ("10000000C9A00001", "10000000C9A00002", "iqn.1998-01.com.vmware:esx01"),
                host.get (VHostAttribute.WWNNAMES)) ;
        // Compared as sets, so neither the order nor a repeated guest name changes the result.
        assertEquals (new TreeSet<String> (Arrays.asList ("web01", "file01", "rhel6-template")),
                new TreeSet<String> (host.get (VHostAttribute.GUESTNAMES))) ;

        // Only checks that sql01 is among the guests of host-12, leaving room for others on that
        // host.
        assertTrue (names (cf.getHostVMs (key, VCENTER, "host-12")).containsAll (Arrays.asList ("sql01"))) ;
        // PROVISIONED_SPACE comes back in bytes as a decimal string: 42949672960 + 53687091200 =
        // 96636764160.
        Map<VGuestAttribute, List<String>> guest = cf.getVGuestAttributes (key, VCENTER, "vm-101",
                Arrays.asList (VGuestAttribute.GUESTNAME, VGuestAttribute.OWNER, VGuestAttribute.PROVISIONED_SPACE,
                        VGuestAttribute.IS_TEMPLATE)) ;
        assertEquals (Arrays.asList ("sql01"), guest.get (VGuestAttribute.GUESTNAME)) ;
        assertEquals (Arrays.asList ("Lab-Cluster"), guest.get (VGuestAttribute.OWNER)) ;
        // a 40 GiB virtual disk and a 50 GiB raw disk
        assertEquals (Arrays.asList ("96636764160"), guest.get (VGuestAttribute.PROVISIONED_SPACE)) ;
        assertEquals (Arrays.asList ("false"), guest.get (VGuestAttribute.IS_TEMPLATE)) ;
    }

    @Test
    public void guestStorageViewMapsEachVirtualDiskToItsArrayDiskAndPaths () throws Exception
    {
        List<String> rows = new ArrayList<String> () ;
        // The query gives a row per virtual disk of every guest on esx01; only those of file01 are
        // kept.
        for (VMToVolumeView view : cf.getHostVMToVolumeInfo (key, VCENTER, "host-11"))
        {
            if (view.getVMName ().equals ("file01"))
            {
                rows.add (view.getVDiskPath () + " " + view.getDatastoreName () + " " + view.getVDiskName () + " "
                        + view.getStorageArrayName () + " " + view.getStorageDiskName () + " " + view.getLunNumber ()
                        + " " + view.getHostPortWWN () + " " + view.getArrayPortWWN () + " " + view.getVDiskTotalSize ()
                        + " " + view.getAllocatedSize ()) ;
            }
        }
        // Sorted so the check does not depend on the order of the views.
        Collections.sort (rows) ;
        // Both rows carry the naa identifier of the backing array disk as their disk name. The
        // first is a virtual disk on tpvv-01 at LUN 10, 64424509440 bytes (60 GiB) with
        // 10737418240 (10 GiB) allocated; the second is a raw mapping, reported with datastore
        // RDM, onto msa-vol1 at LUN 5, fully allocated at 21474836480 bytes (20 GiB). Each row
        // goes through a different host port of esx01.
        assertEquals (Arrays.asList (
                "[ds-3par01] file01/file01.vmdk ds-3par01 naa.50002ac000011234 3PAR-Lab tpvv-01 10 10000000C9A00001 20110002AC001234 64424509440 10737418240",
                "[ds-3par01] file01/file01_1.vmdk RDM naa.600c0ff0000a1b2c0000000000000001 MSA-Lab msa-vol1 5 10000000C9A00002 207000C0FF0A1B2C 21474836480 21474836480"),
                rows) ;
    }

    @Test
    public void vCenterEntityNeedsTheVCenterCredentials () throws Exception
    {
        // the query reads each of its parameters; the port's value may be left empty
        for (CfgQueryParameter parameter : cf.getQueryParameters (key, cf.getQueries (key, "VCenter").get (0)))
        {
            // Any optional parameter fails the test, naming it.
            assertFalse (parameter.getName (), parameter.isOptional ()) ;
        }
        // The port is passed as null, which the query accepts as an empty value.
        CfgEntity vCenter = addEntity (cf, key, "VCenter", "VCenter", "vc01", "VCenter URL", VCENTER,
                "VCenter Username", "vcadmin", "VCenter Password", ServiceProcess.encrypt ("vcpass1"),
                "VCenter Port", null) ;
        // VCenter Name is not passed in; the service fills it in from the vCenter it reached.
        assertEquals ("vc01.example.test", cf.getEntityParameter (key, vCenter, "VCenter Name").getValues ().get (0)) ;
        try
        {
            // Same URL and user with a password the vCenter refuses, so adding must throw
            // CfgException.
            addEntity (cf, key, "VCenter", "VCenter", "vc01 again", "VCenter URL", VCENTER,
                    "VCenter Username", "vcadmin", "VCenter Password", ServiceProcess.encrypt ("wrong"),
                    "VCenter Port", "443") ;
            fail ("added with a wrong password") ;
        }
        catch (CfgException e)
        {
            // The refused entity leaves no trace: only the first vCenter entity exists.
            assertEquals (1, cf.getEntities (key, "VCenter").size ()) ;
        }
    }

    @Test
    public void deletedGuestLeavesTheViews () throws Exception
    {
        // Precondition: app01 is on datastore-23 before the delete, so the later checks show a
        // change.
        assertTrue (names (cf.getDatastoreVMs (key, VCENTER, "datastore-23")).contains ("app01")) ;

        // deleteVM reports success with true; the views read right after must already leave the
        // guest out.
        assertTrue (cf.deleteVM (key, VCENTER, "vm-103")) ;

        assertFalse (names (cf.getHostVMs (key, VCENTER, "host-12")).contains ("app01")) ;
        assertFalse (names (cf.getDatastoreVMs (key, VCENTER, "datastore-23")).contains ("app01")) ;
        // sql01 stays on host-12, so only the deleted guest left that host's view.
        assertTrue (names (cf.getHostVMs (key, VCENTER, "host-12")).contains ("sql01")) ;
    }

    @Test
    public void viewsCountEachArrayDiskOnce () throws Exception
    {
        // ds-3par01 lies on the P10000 disk tpvv-01 (102400 MB)
        DSView datastore = cf.getDSInfo (key, VCENTER, "datastore-24") ;
        // Allocated and provisioned capacities come back as doubles in MB, both the full 102400 of
        // the one disk.
        assertEquals ("102400.0 102400.0", datastore.getStorageAllocatedCapacity () + " " + datastore.getStorageProvisionedCapacity ()) ;
        // esx01 reaches tpvv-01 and the MSA disk msa-vol1 (20480 MB)
        HostView esx01 = cf.getVCenterHosts (key, VCENTER).stream ().filter (host -> host.getName ().startsWith ("esx01"))
                .findFirst ().get () ;
        // 102400 + 20480 = 122880: each array disk that esx01 reaches adds its size once.
        assertEquals ("122880.0 122880.0", esx01.getStorageAllocatedCapacity () + " " + esx01.getStorageProvisionedCapacity ()) ;
    }

    /** The provisionable pools of esx01: id, access, thin provisioning. */
    private static List<String> provisionablePools () throws Exception
    {
        // Only pools that host-11 (esx01) may provision from, as one line per pool, sorted so
        // checks compare against fixed lists.
        List<String> pools = new ArrayList<String> () ;
        for (StoragePoolView pool : cf.getProvisionableStoragePools (key, VCENTER, "host-11"))
        {
            pools.add (pool.getPoolID () + " " + pool.getPoolAccess () + " " + pool.isThinProvisioningSupported ()) ;
        }
        Collections.sort (pools) ;
        return pools ;
    }

    @Test
    public void configuredPoolAccessDecidesWhatIsProvisionable () throws Exception
    {
        // population registered the pools it found READ_ONLY
        assertEquals (Collections.emptyList (), provisionablePools ()) ;

        // Opening the P10000 pool makes it provisionable, and it reports thin provisioning.
        cf.setStorageArrayPoolAccess (key, P10000, "3PAR-CPG-FC-R5", ArrayPoolAccess.READ_WRITE) ;
        assertEquals (Arrays.asList ("3PAR-CPG-FC-R5 READ_WRITE true"), provisionablePools ()) ;
        cf.setStorageArrayPoolAccess (key, MSA, "MSA-VD01", ArrayPoolAccess.READ_WRITE) ;
        // The MSA pool joins without thin provisioning; the list stays sorted by pool id.
        assertEquals (Arrays.asList ("3PAR-CPG-FC-R5 READ_WRITE true", "MSA-VD01 READ_WRITE false"), provisionablePools ()) ;
        // Setting the P10000 pool back to READ_ONLY removes it again; the MSA pool remains
        // READ_WRITE after this test.
        cf.setStorageArrayPoolAccess (key, P10000, "3PAR-CPG-FC-R5", ArrayPoolAccess.READ_ONLY) ;
        assertEquals (Arrays.asList ("MSA-VD01 READ_WRITE false"), provisionablePools ()) ;

        // the MSA array's one pool
        List<CfgStoragePool> pools = cf.getStorageArrayPoolAccess (key, MSA) ;
        assertEquals (1, pools.size ()) ;
        // The access set above is kept with the pool, next to its id and the array's own pool
        // name.
        assertEquals ("MSA-VD01 vd01 READ_WRITE", pools.get (0).getPoolId () + " " + pools.get (0).getPoolName () + " "
                + pools.get (0).getAccess ()) ;
    }
}
