/*
 * Exercises the SAP Full System Copy configuration type over RMI against one service that is
 * started once for the whole class. Setup registers two Physical Host entities and a source SAP
 * instance on the first host. Each test builds a parameter map with copy and submits it through
 * the configuration factory. refusal turns a rejected addConfiguration into the server's message
 * and checks that nothing was stored. addJob pairs a valid configuration with a job so the job
 * engine's same-target rule can be tested. The static service, session key and entities are shared
 * by every test, so each test names its configurations differently.
 */
package com.hp.asi.core.impl.config.rmibased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.config.CfgConfiguration;
import com.hp.asi.core.api.config.CfgConfigurationType;
import com.hp.asi.core.api.config.CfgConfigurationTypeParameter;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.config.CfgJobType;
import com.hp.asi.core.api.invocation.AnotherJobInProgressException;
import com.hp.asi.core.api.invocation.InvocationFactory;
import com.hp.asi.core.impl.invocation.JobClient;
import com.hp.asi.core.impl.query.specific.SapInstanceQueryTest;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.core.impl.service.ServiceProcess;

import java.rmi.ServerError;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SAP Full System Copy configurations added through the configuration service of a started
 * service, validated against the hosts over SSH and the database stand-in's inventory, and their
 * jobs run through the job engine; the source is the SAP system PRD (MSSQL) on the SSH test host,
 * the target the second SSH test host (.ci/sshd) with the database TGT.
 */
public class SapSystemCopyConfigurationTest
{
    /**
     * Started before the first test and stopped after the last; every other field is derived from
     * it.
     */
    private static ServiceProcess service ;
    /**
     * Logged in as the user JobClient uses; cf, invocation and key below are its configuration
     * factory, job engine and session.
     */
    private static JobClient client ;
    private static CfgFactory cf ;
    private static InvocationFactory invocation ;
    private static String key ;
    /**
     * The host that holds the source instance, so copies that name it as their target are refused.
     */
    private static CfgEntity host ;
    /**
     * The second host, the target of every copy that validation accepts.
     */
    private static CfgEntity target ;
    /**
     * The instance PRD with an MSSQL database on host, passed as the Source SAP Instance value.
     */
    private static CfgEntity source ;
    private static CfgConfigurationType type ;

    @BeforeClass
    public static void startService () throws Exception
    {
        service = new ServiceProcess () ;
        service.start () ;
        client = new JobClient (service) ;
        cf = client.cfg ;
        invocation = client.invocation ;
        key = client.session ;
        // The hosts must exist before the instance, since addSapInstance takes host as an
        // argument.
        host = ServiceProcess.addPhysicalHost (cf, key, "sap host", RemoteTestHost.HOST) ;
        target = ServiceProcess.addPhysicalHost (cf, key, "sap target host", RemoteTestHost.HOST2) ;
        source = SapInstanceQueryTest.addSapInstance (cf, key, "PRD", host, "PRD", RemoteTestHost.PASSWORD, "MSSQL") ;
        // copy, refusal and addJob all use this type, so it is looked up once here.
        type = cf.getConfigurationTypeByName (key, "SAP Full System Copy Configuration") ;
    }

    @AfterClass
    public static void stopService () throws Exception
    {
        service.stop () ;
    }

    /** The parameters of a copy of PRD to the target host, with these target database credentials. */
    private static Map<CfgConfigurationTypeParameter, List<Object>> copy (CfgEntity target, String dbaPassword,
            String saPassword) throws Exception
    {
        // Takes name and value pairs; every password value goes through ServiceProcess.encrypt, as
        // the login in JobClient does. Only the target host and the DBA and SA passwords vary
        // between callers, while the admin credentials are always the test host's user and
        // password.
        return ServiceProcess.configurationParameters (cf, key, type, "Source SAP Instance", source,
                "Target SAP CI/DB SID", "TGT", "Target SAP CI/DB Host", target,
                "Target SAP Admin Username", RemoteTestHost.USER,
                "Target SAP Admin Password", ServiceProcess.encrypt (RemoteTestHost.PASSWORD),
                "Target SAP DBA Username", RemoteTestHost.USER,
                "Target SAP DBA Password", ServiceProcess.encrypt (dbaPassword),
                "Solution Manager Key", "0123456789", "Target DB SA Username", "sa",
                "Target DB SA Password", ServiceProcess.encrypt (saPassword),
                "Install SAP on Target via SAPInst", "false", "[Manual] User runs SAPInst on target manually", "false") ;
    }

    /**
     * Expects addConfiguration to throw and returns the message of the server's underlying cause,
     * which lists each problem as, for example, INCOMPATIBLE followed by a parameter name.
     */
    private static String refusal (String name, Map<CfgConfigurationTypeParameter, List<Object>> parameters) throws Exception
    {
        try
        {
            cf.addConfiguration (key, name, "", type, parameters) ;
            fail ("validation refuses " + name) ;
        }
        catch (ServerError e)
        {
            // A refused configuration must not be stored under its name.
            assertNull (cf.getConfigurationByName (key, name)) ;
            // The configuration service's error reaches the client wrapped in a ServerError; the
            // validation text is on its cause.
            return e.getCause ().getMessage () ;
        }
        // Needed by the compiler; fail throws an AssertionError, which this catch does not
        // intercept.
        return null ;
    }

    /** Adds a configuration copying PRD to the target host and a job of the SAP copy job type on it. */
    private static String addJob (String name) throws Exception
    {
        // Uses the credentials that validation accepts, PASSWORD and sa-pw2, so the configuration
        // is added; for "first copy" it is named "first copy Configuration".
        CfgConfiguration configuration = cf.addConfiguration (key, name + " Configuration", "", type,
                copy (target, RemoteTestHost.PASSWORD, "sa-pw2")) ;
        CfgJobType jobType = cf.getJobTypeByName (key, "SAP Full System Copy") ;
        // The job gets all of the job type's steps as the configuration service returns them, and
        // only its id is kept.
        return cf.addJob (key, name, "", jobType, configuration, cf.getJobTypeSteps (key, jobType.getId ())).getId () ;
    }

    @Test
    public void wrongTargetDatabaseCredentialsAreRefused () throws Exception
    {
        // A wrong DBA password is reported on both the DBA username and the DBA password.
        String message = refusal ("wrong DBA", copy (target, "wrong-pw", "sa-pw2")) ;
        assertTrue (message, message.contains ("INCOMPATIBLE: Target SAP DBA Username")) ;
        assertTrue (message, message.contains ("INCOMPATIBLE: Target SAP DBA Password")) ;
        // The SA password of the source's database, not of the target's.
        message = refusal ("wrong SA", copy (target, RemoteTestHost.PASSWORD, "sa-pw1")) ;
        assertTrue (message, message.contains ("INCOMPATIBLE: Target DB SA Username")) ;
    }

    @Test
    public void sourceHostAsTargetIsRefused () throws Exception
    {
        // Aims at the source's own host with credentials that match there, so the host check alone
        // must refuse it and no INCOMPATIBLE entry may appear.
        String message = refusal ("onto the source host", copy (host, RemoteTestHost.PASSWORD, "sa-pw1")) ;
        assertTrue (message, message.contains ("INCORRECT: Target SAP CI/DB Host=")) ;
        assertFalse (message, message.contains ("INCOMPATIBLE")) ;
    }

    @Test
    public void incompleteConfigurationPassesPartialValidation () throws Exception
    {
        // Partial validation accepts maps that leave most required parameters unset.
        assertTrue (cf.validatePartialConfiguration (key, null, "partial", "", type,
                ServiceProcess.configurationParameters (cf, key, type, "Target SAP CI/DB SID", "TGT"))) ;
        assertTrue (cf.validatePartialConfiguration (key, null, "partial", "", type,
                ServiceProcess.configurationParameters (cf, key, type, "Source SAP Instance", source,
                        "Target SAP Admin Username", RemoteTestHost.USER,
                        "Target SAP Admin Password", ServiceProcess.encrypt (RemoteTestHost.PASSWORD)))) ;
    }

    @Test
    public void problemIsReportedOnItsParameter () throws Exception
    {
        Map<CfgConfigurationTypeParameter, List<Object>> sameSid = ServiceProcess.configurationParameters (cf, key, type,
                "Source SAP Instance", source, "Target SAP CI/DB SID", "PRD") ;
        try
        {
            // Unlike addConfiguration in refusal, this call surfaces the declared
            // CfgInvalidParametersException directly, which the test can query per parameter.
            cf.validatePartialConfiguration (key, null, "same SID", "", type, sameSid) ;
            fail ("the target SID is the source's") ;
        }
        catch (CfgInvalidParametersException e)
        {
            // The exception is queried by parameter object, so the key is obtained by building a
            // one-entry map for that name and taking its only key.
            CfgConfigurationTypeParameter sid = ServiceProcess.configurationParameters (cf, key, type,
                    "Target SAP CI/DB SID", "PRD").keySet ().iterator ().next () ;
            assertEquals (CfgInvalidParametersException.Problem.INCORRECT, e.getParameterProblem (sid)) ;
            assertEquals (Collections.singletonList ("PRD"), e.getParameterValue (sid)) ;
            assertEquals ("Target sid cannot be same as source sid.", e.getParameterProblemContent (sid)) ;
        }
    }

    @Test
    public void rightConfigurationIsAdded () throws Exception
    {
        CfgConfiguration added = cf.addConfiguration (key, "right", "", type, copy (target, RemoteTestHost.PASSWORD, "sa-pw2")) ;

        assertEquals (added.getId (), cf.getConfigurationByName (key, "right").getId ()) ;
        // The host parameter stores its value as a list of entities holding exactly the target.
        assertEquals (Collections.singletonList (target),
                cf.getConfigurationParameter (key, added, "Target SAP CI/DB Host").getEntities ()) ;
    }

    @Test
    public void jobOnTheSameTargetIsRefusedWhileAnotherRuns () throws Exception
    {
        // Both jobs copy to the same target host.
        String first = addJob ("first copy") ;
        String second = addJob ("second copy") ;
        // A running job of another configuration type has no target host and does not block them.
        String other = client.addJob ("other job", "Create Datastore", "Create Datastore", client.jobTypeSteps ("Create Datastore")) ;
        cf.addJobData (key, other, Collections.singletonMap ("Present Volume Seconds", "120")) ;
        invocation.invokeJob (key, other) ;

        // The first job exports the source, then waits for the user to run SAPInst on the target.
        assertEquals (Progress.SCHEDULED, invocation.invokeJob (key, first)) ;
        // waitForJob returns once the job stops for its manual step.
        assertEquals (Progress.WAITING, invocation.waitForJob (key, first)) ;
        try
        {
            // A job that is only waiting still holds its target host.
            invocation.invokeJob (key, second) ;
            fail ("the first job runs on the same target host") ;
        }
        catch (AnotherJobInProgressException e)
        {
            // The refused invocation leaves the second job unstarted.
            assertEquals (Progress.NOT_STARTED, invocation.getJobStatus (key, second)) ;
        }
        invocation.cancelJob (key, first) ;
        // Polls for up to a minute, so the first job has released the host before the second is
        // invoked again.
        client.awaitJob (first, Progress.CANCELLED) ;
        assertEquals (Progress.SCHEDULED, invocation.invokeJob (key, second)) ;
        // Stops the long-running job so it does not keep running while other tests use the shared
        // service.
        invocation.cancelJob (key, other) ;
    }
}
