/*
 * Starts one ServiceProcess before any test, stops it after the last, and talks to it through the
 * CfgFactory it returns. Every call passes the session key from a login made with encrypted
 * passwords. The tests share that service, so accounts puts the admin password back, and
 * configurations and jobDefinitions remove what they add.
 * portalUserRemovedFromTheRolesFileIsNoLongerListed starts a second process of its own after
 * editing that process's configuration. The asOfNow stamp is passed to the update and modify
 * calls.
 */
package com.hp.asi.core.impl.config.rmibased;

import static com.hp.asi.core.impl.service.ServiceProcess.configurationParameters;
import static com.hp.asi.core.impl.service.ServiceProcess.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.config.CfgConfiguration;
import com.hp.asi.core.api.config.CfgConfigurationType;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgJob;
import com.hp.asi.core.api.config.CfgJobStep;
import com.hp.asi.core.api.config.CfgJobType;
import com.hp.asi.core.api.config.CfgJobTypeStep;
import com.hp.asi.core.api.config.CfgLicenseValidationException;
import com.hp.asi.core.api.config.CfgRemoveUserFailedException;
import com.hp.asi.core.impl.service.ServiceProcess;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.rmi.ServerError;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The configuration service as an RMI client sees it, published by the start (CoreMain in a
 * process of its own, one for all tests of this class).
 */
public class CfgFactoryRMITest
{
    /**
     * Keys for portal accounts start with this prefix; keys for sign-on users such as vcoperator
     * do not.
     */
    private static final String PORTAL_PREFIX = "StorageAdministratorPortal_" ;

    private static ServiceProcess service ;
    private static CfgFactory cf ;

    @BeforeClass
    public static void startService () throws Exception
    {
        service = new ServiceProcess () ;
        service.start () ;
        cf = service.configurationFactory () ;
    }

    @AfterClass
    public static void stopService () throws Exception
    {
        // service stays null if its constructor threw in startService.
        if (service != null)
        {
            service.stop () ;
        }
    }

    /** A time after the last change: the repository's timestamps may run a few ms ahead of the clock. */
    private static Date asOfNow ()
    {
        return new Date (System.currentTimeMillis () + 1000) ;
    }

    @Test
    public void sessions () throws Exception
    {
        String key = cf.login ("admin", encrypt ("good")) ;
        assertTrue (key, key.startsWith (PORTAL_PREFIX)) ;
        assertEquals ("admin", cf.getSessionUsername (key)) ;
        // A wrong password returns null rather than throwing.
        assertNull (cf.login ("admin", encrypt ("wrong"))) ;
        cf.logout (key) ;
        try
        {
            // After logout the same key is refused with NotAuthenticatedException.
            cf.getSessionUsername (key) ;
            fail ("a logged out key is refused") ;
        }
        catch (NotAuthenticatedException e)
        {
        }

        String signOnKey = cf.login ("vcoperator", encrypt ("vcpass2")) ;
        assertFalse (signOnKey, signOnKey.startsWith (PORTAL_PREFIX)) ;
        assertEquals ("vcoperator", cf.getSessionUsername (signOnKey)) ;
    }

    @Test
    public void accounts () throws Exception
    {
        // Expects exactly one line after the admin password change, which holds only if nothing
        // else has changed an account in this shared service.
        File record = new File (service.programDirectory, "util_usermgmt.log") ;
        String admin = cf.login ("admin", encrypt ("good")) ;
        cf.modifyAdminPassword (admin, encrypt ("good"), encrypt ("better")) ;
        List<String> changes = Files.readAllLines (record.toPath ()) ;
        assertEquals (1, changes.size ()) ;
        assertTrue (changes.get (0), changes.get (0).endsWith (" password changed")) ;
        // The old password is refused and the new one accepted.
        assertNull (cf.login ("admin", encrypt ("good"))) ;
        assertNotNull (cf.login ("admin", encrypt ("better"))) ;

        cf.addOrModifyUserPassword (admin, "bob", encrypt ("bobs")) ;
        assertEquals ("bob", cf.getSessionUsername (cf.login ("bob", encrypt ("bobs")))) ;
        // bob removed from the file beside the service, as the ChangePassword tool does
        File users = new File (service.programDirectory, "users.properties") ;
        Properties onDisk = new Properties () ;
        try (FileReader reader = new FileReader (users))
        {
            onDisk.load (reader) ;
        }
        onDisk.remove ("bob") ;
        try (FileWriter writer = new FileWriter (users))
        {
            onDisk.store (writer, null) ;
        }
        // Carol is added after bob was removed from the file; bob's login must then fail, so the
        // edit on disk has to hold through that write.
        cf.addOrModifyUserPassword (admin, "carol", encrypt ("carols")) ;
        assertNull (cf.login ("bob", encrypt ("bobs"))) ;
        cf.removeUser (admin, "carol") ;
        assertNull (cf.login ("carol", encrypt ("carols"))) ;

        try
        {
            // Removing admin throws CfgRemoveUserFailedException with NOT_REMOVABLE, and admin's
            // own session stays valid afterwards.
            cf.removeUser (admin, "admin") ;
            fail ("admin is not removable") ;
        }
        catch (CfgRemoveUserFailedException e)
        {
            assertEquals (CfgRemoveUserFailedException.FailureReason.NOT_REMOVABLE, e.getFailureReason ()) ;
        }
        assertEquals ("admin", cf.getSessionUsername (admin)) ;

        // back to the shipped password for the other tests
        cf.modifyAdminPassword (admin, encrypt ("better"), encrypt ("good")) ;
    }

    @Test
    public void configurations () throws Exception
    {
        String key = cf.login ("vcadmin", encrypt ("vcpass1")) ;

        CfgConfigurationType copy = cf.getConfigurationTypeByName (key, "SAP Full System Copy Configuration") ;
        try
        {
            // Only one parameter is filled in, so the service rejects the configuration; over RMI
            // this arrives as a ServerError whose cause message mentions "missing".
            cf.addConfiguration (key, "copy", "", copy, configurationParameters (cf, key, copy, "Target SAP CI/DB SID", "TGT")) ;
            fail ("required parameters are missing") ;
        }
        catch (ServerError e)
        {
            assertTrue (e.getCause ().getMessage (), e.getCause ().getMessage ().contains ("missing")) ;
        }
        // The rejected configuration must not have been stored.
        assertNull (cf.getConfigurationByName (key, "copy")) ;

        CfgConfigurationType clone = cf.getConfigurationTypeByName (key, "Clone VM") ;
        CfgConfiguration added = cf.addConfiguration (key, "clone", "Clones a VM", clone,
                configurationParameters (cf, key, clone, "VCenter URL", "https://localhost/sdk")) ;
        assertEquals ("clone", cf.getConfiguration (key, added.getId ()).getName ()) ;
        assertEquals (added.getId (), cf.getConfigurationByName (key, "clone").getId ()) ;
        try
        {
            // A second configuration with a taken name throws NotUniqueException.
            cf.addConfiguration (key, "clone", "", clone,
                    configurationParameters (cf, key, clone, "VCenter URL", "https://localhost/sdk")) ;
            fail ("the name is taken") ;
        }
        catch (NotUniqueException e)
        {
        }

        // The update returns true and keeps the configuration's id while changing its name,
        // description and URL parameter.
        assertTrue (cf.updateConfiguration (key, added.getId (), asOfNow (), "clone 2", "Clones another VM",
                configurationParameters (cf, key, clone, "VCenter URL", "https://localhost:8443/sdk"))) ;
        CfgConfiguration updated = cf.getConfigurationByName (key, "clone 2") ;
        assertEquals (added.getId (), updated.getId ()) ;
        assertEquals (Collections.singletonList ("https://localhost:8443/sdk"),
                cf.getConfigurationParameter (key, updated, "VCenter URL").getValues ()) ;

        // Removed by id (the method name is spelled as the interface has it); lookup by id then
        // returns null.
        cf.removeConfiguraton (key, added.getId ()) ;
        assertNull (cf.getConfiguration (key, added.getId ())) ;
    }

    @Test
    public void jobDefinitions () throws Exception
    {
        String key = cf.login ("vcadmin", encrypt ("vcpass1")) ;
        CfgConfigurationType clone = cf.getConfigurationTypeByName (key, "Clone VM") ;
        CfgConfiguration configuration = cf.addConfiguration (key, "clone for jobs", "", clone,
                configurationParameters (cf, key, clone, "VCenter URL", "https://localhost/sdk")) ;
        CfgJobType type = cf.getJobTypeByName (key, "Clone VM") ;
        List<CfgJobTypeStep> steps = cf.getJobTypeSteps (key, type.getId ()) ;
        // The Clone VM job type is expected to have exactly three steps.
        assertEquals (3, steps.size ()) ;

        CfgJob job = cf.addJob (key, "clone job", "Clones a VM", type, configuration, steps) ;
        // The job's steps take their type ids from the given type steps, in the same order.
        assertEquals (stepIds (steps), typeIds (cf.getJobSteps (key, job.getId ()))) ;

        List<CfgJobTypeStep> reordered = new ArrayList<CfgJobTypeStep> (steps) ;
        Collections.reverse (reordered) ;
        // A reversed copy is passed to modifyJob, and the stored steps must follow that new order.
        assertTrue (cf.modifyJob (key, job.getId (), "clone job 2", "Reordered", reordered, asOfNow ())) ;
        assertEquals (stepIds (reordered), typeIds (cf.getJobSteps (key, job.getId ()))) ;

        // The job is removed before its configuration, and getJobs must list none for that
        // configuration.
        cf.removeJob (key, job.getId ()) ;
        assertTrue (cf.getJobs (key, configuration.getId ()).isEmpty ()) ;
        cf.removeConfiguraton (key, configuration.getId ()) ;
    }

    /**
     * Ids in list order, so comparing the two id lists also compares the order of the steps.
     */
    private static List<String> stepIds (List<CfgJobTypeStep> steps)
    {
        return steps.stream ().map (CfgJobTypeStep::getId).collect (Collectors.toList ()) ;
    }

    private static List<String> typeIds (List<CfgJobStep> steps)
    {
        return steps.stream ().map (CfgJobStep::getTypeId).collect (Collectors.toList ()) ;
    }

    @Test
    public void licenceIsRefused () throws Exception
    {
        try
        {
            // getTotalLicenseCount throws CfgLicenseValidationException with the licence this
            // service has.
            cf.getTotalLicenseCount (cf.login ("vcadmin", encrypt ("vcpass1"))) ;
            fail ("the licence check refuses") ;
        }
        catch (CfgLicenseValidationException e)
        {
        }
    }

    @Test
    public void portalUserRemovedFromTheRolesFileIsNoLongerListed () throws Exception
    {
        // A second process whose config_storage_portal.xml is edited before start, switching
        // allVSphere to singleVSphere.
        ServiceProcess single = new ServiceProcess () ;
        File portal = new File (single.programDirectory, "configuration/config_storage_portal.xml") ;
        Files.write (portal.toPath (), new String (Files.readAllBytes (portal.toPath ()), "UTF-8")
                .replace (">allVSphere<", ">singleVSphere<").getBytes ("UTF-8")) ;
        single.start () ;
        try
        {
            CfgFactory singleCf = single.configurationFactory () ;
            String vcadmin = singleCf.login ("vcadmin", encrypt ("vcpass1")) ;
            // Only vcadmin is listed at first.
            assertEquals (Collections.singletonList ("vcadmin"), singleCf.getStorageAdministratorUsers (vcadmin)) ;
            // The roles file is overwritten while the process runs; the next call lists only
            // vcoperator, without a restart.
            Files.write (new File (single.programDirectory, "configuration/hp_roles.properties").toPath (),
                    "vcoperator=StorageAdministrator\n".getBytes ("UTF-8")) ;
            assertEquals (Collections.singletonList ("vcoperator"), singleCf.getStorageAdministratorUsers (vcadmin)) ;
        }
        finally
        {
            // Stopped in finally so a failed assertion does not leave the second process running.
            single.stop () ;
        }
    }

    @Test
    public void storageAdministratorIsAnySignOnUser () throws Exception
    {
        // config_storage_portal.xml as shipped: allVSphere
        assertTrue (cf.validateStorageAdministratorUser (cf.login ("vcoperator", encrypt ("vcpass2")))) ;
        // admin is a portal account and is not accepted as a storage administrator, while the
        // sign-on user vcoperator is.
        assertFalse (cf.validateStorageAdministratorUser (cf.login ("admin", encrypt ("good")))) ;
    }
}
