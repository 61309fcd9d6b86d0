/*
 * Adds two storage arrays through the configuration factory of a service started once for the
 * class. It then checks the parameters the service fills in from its inventory, the arrays it
 * reports as configured, and the disk attributes and presentation paths it serves for one array
 * port. Setup logs in, keeps the session key in a static field that every test shares, and adds
 * both arrays before any test runs. The count of two configured arrays checked later relies on
 * both refusal tests leaving nothing stored.
 */
package com.hp.asi.core.impl.query.specific;

import static com.hp.asi.core.impl.service.ServiceProcess.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgLicenseValidationException;
import com.hp.asi.core.api.config.si.storage.CfgStorageArray;
import com.hp.asi.core.impl.service.ServiceProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Storage arrays added through the configuration service of a started service, found by the
 * array stand-ins in their inventory (stubs/inventory/arrays.xml): the MSA array 2S6021E012 by its
 * serial, the P2000 array SGA1234567 through its controllers p2000-a/-b.example.test.
 */
public class ArrayQueryTest
{
    /**
     * Entity type used for every array added here. The query name passed with it chooses the kind
     * of array.
     */
    private static final String STORAGE_ARRAY = "Storage Array" ;

    private static ServiceProcess service ;
    private static CfgFactory cf ;
    private static String key ;
    private static CfgEntity msa ;
    private static CfgEntity p2000 ;

    @BeforeClass
    public static void startService () throws Exception
    {
        service = new ServiceProcess () ;
        service.start () ;
        cf = service.configurationFactory () ;
        // the configuration (config_storage_portal.xml) makes every vCenter user a storage administrator
        key = cf.login ("vcadmin", encrypt ("vcpass1")) ;
        // The first array is given its display name and identifier directly. The second gets only
        // a management host and credentials, from which the service derives its identifier,
        // display name and controllers, as the first test checks.
        msa = addArray ("MSA Array", "msa lab", "Display Name", "MSA-Lab", "Unique Identifier", "2S6021E012") ;
        p2000 = addArray ("P2000 Array", "p2000 lab", "Host Name", "p2000-a.example.test", "Login Name", "manage",
                "Password", encrypt ("p2kpass1")) ;
        // the start's prepopulate cached the arrays configured before these
        cf.clearCache (key) ;
    }

    @AfterClass
    public static void stopService () throws Exception
    {
        // Null when the service constructor failed before assignment, so teardown then adds no
        // NullPointerException to the setup error.
        if (service != null)
        {
            service.stop () ;
        }
    }

    /** Adds a storage array through the query of that name, with the parameter values given as name, value, ... */
    private static CfgEntity addArray (String queryName, String name, Object... values) throws Exception
    {
        return ServiceProcess.addEntity (cf, key, STORAGE_ARRAY, queryName, name, values) ;
    }

    private static String value (CfgEntity entity, String parameterName) throws Exception
    {
        // Returns only the first value of the parameter, and throws when the parameter has no
        // values.
        return cf.getEntityParameter (key, entity, parameterName).getValues ().get (0) ;
    }

    @Test
    public void arraysFoundByTheirProvidersBecomeStorageArrays () throws Exception
    {
        // The identifier passed at creation comes back unchanged, and the array type follows from
        // the query used to add the array.
        assertEquals ("2S6021E012", value (msa, "Unique Identifier")) ;
        assertEquals ("HP_MSA", value (msa, "Array Type")) ;

        // None of these three values were passed when the array was added. They come from the
        // service's lookup over the management host.
        assertEquals ("SGA1234567", value (p2000, "Unique Identifier")) ;
        assertEquals ("P2000-Lab", value (p2000, "Display Name")) ;
        assertEquals ("HP_P2000", value (p2000, "Array Type")) ;
        List<String> controllers = new ArrayList<String> () ;
        // Managing Servers holds entities rather than strings, so each controller's Host Name is
        // read separately. The list is compared in order, so it must match the order the service
        // returns.
        for (CfgEntity controller : cf.getEntityParameter (key, p2000, "Managing Servers").getEntities ())
        {
            controllers.add (value (controller, "Host Name")) ;
        }
        assertEquals (Arrays.asList ("p2000-a.example.test", "p2000-b.example.test"), controllers) ;
    }

    @Test
    public void wrongManagerPasswordIsRefused () throws Exception
    {
        try
        {
            // Only CfgInvalidEntityParametersException passes, and its invalid-parameter list must
            // name the host and credential combination. A success reaches fail, and any other
            // exception ends the test with an error.
            addArray ("P10000 Array", "3par lab", "Host Name", "3par-sp01.example.test", "Login Name", "3paradm",
                    "Password", encrypt ("wrong")) ;
            fail ("the service processor refuses the password") ;
        }
        catch (CfgInvalidEntityParametersException e)
        {
            // The whole invalid-parameter list is the message, so a failure shows what was
            // reported instead.
            assertTrue (e.getInvalidParameters ().toString (),
                    e.getInvalidParameters ().contains ("Hostname or Username-password combination")) ;
        }
    }

    @Test
    public void xpArrayIsRefusedByTheLicence () throws Exception
    {
        try
        {
            // The empty catch is the passing path. Only CfgLicenseValidationException counts, a
            // success reaches fail, and any other exception ends the test with an error.
            addArray ("XP Array", "xp lab", "Display Name", "XP24000-Lab", "Unique Identifier", "85011") ;
            fail ("no licence is valid") ;
        }
        catch (CfgLicenseValidationException e)
        {
        }
    }

    @Test
    public void configuredArraysDiskAttributesAndPathsComeFromTheInventory () throws Exception
    {
        Map<String, CfgStorageArray> arrays = new HashMap<String, CfgStorageArray> () ;
        // Keyed by array identifier, so the checks do not depend on the order getConfiguredArrays
        // returns.
        for (CfgStorageArray array : cf.getConfiguredArrays (key))
        {
            arrays.put (array.getArrayIdentifier (), array) ;
        }
        // The key set is the message, so a wrong count shows which arrays were reported.
        assertEquals (arrays.keySet ().toString (), 2, arrays.size ()) ;
        CfgStorageArray array = arrays.get ("SGA1234567") ;
        assertEquals ("P2000-Lab", array.getArrayName ()) ;
        assertEquals (ArrayType.HP_P2000, array.getArrayType ()) ;
        assertEquals (Arrays.asList ("207000C0FF1A2B3C", "217000C0FF1A2B3C"), array.getArrayWWN ()) ;
        assertEquals (Arrays.asList ("p2000-a.example.test", "p2000-b.example.test"), array.getArrayMgmtServerNames ()) ;
        assertEquals (ArrayType.HP_MSA, arrays.get ("2S6021E012").getArrayType ()) ;

        // Attributes are requested for one host WWN behind one array port and the number 7, which
        // the path check below returns as the LUN number. Each requested attribute maps to a list
        // of values.
        Map<ArrayDiskAttribute, List<String>> disk = cf.getArrayDiskAttributes (key, "207000C0FF1A2B3C", 7,
                "10000000C9A00003", Arrays.asList (ArrayDiskAttribute.DISK_IDENTIFIER, ArrayDiskAttribute.DISK_NAME,
                        ArrayDiskAttribute.TOTAL_CAPACITY, ArrayDiskAttribute.STORAGE_POOL_ID)) ;
        assertEquals (Arrays.asList ("P2K-VOL-0001"), disk.get (ArrayDiskAttribute.DISK_IDENTIFIER)) ;
        assertEquals (Arrays.asList ("p2k-vol1"), disk.get (ArrayDiskAttribute.DISK_NAME)) ;
        assertEquals (Arrays.asList ("40960"), disk.get (ArrayDiskAttribute.TOTAL_CAPACITY)) ;
        assertEquals (Arrays.asList ("P2K-VDG-A"), disk.get (ArrayDiskAttribute.STORAGE_POOL_ID)) ;

        // Two host WWNs are asked for, but one path comes back, for the host WWN used in the
        // attribute query above. A host with no presentation of the volume yields no path.
        List<Map<ArrayDiskPresentationPathAttribute, List<String>>> paths = cf.getArrayDiskPaths (key,
                "207000C0FF1A2B3C", "P2K-VOL-0001", Arrays.asList ("10000000C9A00003", "10000000C9A00001")) ;
        assertEquals (1, paths.size ()) ;
        assertEquals (Arrays.asList ("10000000C9A00003"), paths.get (0).get (ArrayDiskPresentationPathAttribute.HOST_WWN)) ;
        assertEquals (Arrays.asList ("207000C0FF1A2B3C"), paths.get (0).get (ArrayDiskPresentationPathAttribute.ARRAY_PORT_WWN)) ;
        assertEquals (Arrays.asList ("7"), paths.get (0).get (ArrayDiskPresentationPathAttribute.LUN_NUMBER)) ;
        assertEquals (Arrays.asList ("P2K-A"), paths.get (0).get (ArrayDiskPresentationPathAttribute.CONTROLLER_ID)) ;
    }
}
