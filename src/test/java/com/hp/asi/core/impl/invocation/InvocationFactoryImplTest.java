/*
 * Drives jobs through the job engine's RMI interface with one JobClient that every test in the
 * class shares. Each test adds its own configuration and job, which keeps their states apart. A
 * test takes a job type's steps, may insert a custom step, adds the job, invokes it and then
 * checks the job status, each stored step, and the messages and job data the steps leave. The last
 * four tests only assert which exception is thrown for a wrong step, job, session or host.
 */
package com.hp.asi.core.impl.invocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgJobStep;
import com.hp.asi.core.api.config.CfgJobTypeStep;
import com.hp.asi.core.api.invocation.NoSuchJobException;
import com.hp.asi.core.api.invocation.NotNextStepException;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.core.impl.service.ServiceProcess;
import com.hp.asi.core.impl.vmmgmtdata.VCenterViewsTest;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs defined through the configuration service and run through the job engine, both as an RMI
 * client sees them from the start (CoreMain in a process of its own, one for all tests of this
 * class): workflow steps on the workflow engine stand-in, custom steps on the SSH test host
 * (.ci/sshd), manual steps, failure, cancel with rollback, and the refusals.
 */
public class InvocationFactoryImplTest
{
    private static ServiceProcess service ;
    private static JobClient client ;
    private static CfgEntity host ;

    @BeforeClass
    public static void startService () throws Exception
    {
        service = new ServiceProcess () ;
        service.start () ;
        client = new JobClient (service) ;
        // The host that runs every custom step in this class.
        host = client.addTestHost ("Job Host") ;
    }

    @AfterClass
    public static void stopService () throws Exception
    {
        // service stays null if its constructor threw, and JUnit still runs this method.
        if (service != null)
        {
            service.stop () ;
        }
    }

    @Test
    public void jobWithWorkflowCustomAndManualStepsRunsToCompleted () throws Exception
    {
        // Clone Virtual Machine, the custom step, Check Cloned Virtual Machine (manual), Power On
        List<CfgJobTypeStep> steps = client.jobTypeSteps ("Clone VM") ;
        // Inserting at index 1 gives Clone VM, Check Copy, the manual check, Power On, so the
        // manual step is index 2. The script prints SUCCESS only if check.sh was copied to the
        // host, and this step supplies its own credentials.
        steps.add (1, JobClient.customStep ("Check Copy", host, "sh check.sh", "check.sh", "test -f check.sh && echo SUCCESS",
                RemoteTestHost.USER, RemoteTestHost.PASSWORD)) ;
        String jobId = client.addJob ("Clone Job", "Clone VM", "Clone VM", steps) ;

        // invokeJob returns as soon as the job is queued, before any step runs.
        assertEquals (Progress.SCHEDULED, client.invocation.invokeJob (client.session, jobId)) ;
        // The job stops before the manual step, which the user runs by invoking the job again.
        assertEquals (Progress.WAITING, client.invocation.waitForJob (client.session, jobId)) ;
        assertEquals (Progress.NOT_STARTED, client.steps (jobId).get (2).getStatus ()) ;
        // This second invocation runs the manual step and then Power On.
        client.invocation.invokeJob (client.session, jobId) ;
        assertEquals (Progress.COMPLETED, client.invocation.waitForJob (client.session, jobId)) ;

        List<CfgJobStep> done = client.steps (jobId) ;
        // Every one of the four steps must be complete, both as stored and as the engine reports
        // it.
        for (CfgJobStep step : done)
        {
            assertEquals (step.getName (), Progress.COMPLETED, step.getStatus ()) ;
            assertEquals (Progress.COMPLETED, client.invocation.getJobStepStatus (client.session, step.getId ())) ;
        }
        // The configuration name comes from JobClient.addJob, which adds " Configuration" to the
        // job name.
        assertEquals ("Clone VM ran on configuration \"Clone Job Configuration\" (Clone VM) with VCenter URL="
                + VCenterViewsTest.VCENTER + ".", done.get (0).getMessage ()) ;
        assertTrue (done.get (1).getMessage (), done.get (1).getMessage ().contains ("returned SUCCESS on executing the command sh check.sh")) ;
        assertTrue (done.get (3).getMessage (), done.get (3).getMessage ().startsWith ("Power On VM ran on configuration")) ;
        assertEquals (Progress.COMPLETED, client.invocation.getJobStatus (client.session, jobId)) ;
    }

    @Test
    public void failingCustomStepFailsTheJob () throws Exception
    {
        // The custom step logs in with the host's own credentials and its script reports failure.
        List<CfgJobTypeStep> steps = client.jobTypeSteps ("Create Datastore") ;
        // With null user and password the step logs in with the host's credentials; the script's
        // exit code 3 marks the failure.
        steps.add (0, JobClient.customStep ("Check Space", host, "sh space.sh", "space.sh", "echo UNSUCCESSFUL; exit 3", null, null)) ;
        String jobId = client.addJob ("Failing Job", "Create Datastore", "Create Datastore", steps) ;

        client.invocation.invokeJob (client.session, jobId) ;
        assertEquals (Progress.FAILED, client.invocation.waitForJob (client.session, jobId)) ;

        List<CfgJobStep> stored = client.steps (jobId) ;
        assertEquals (Progress.FAILED, stored.get (0).getStatus ()) ;
        assertTrue (stored.get (0).getMessage (), stored.get (0).getMessage ().contains ("Return code = 3")) ;
        // Steps after the failed first one are never started.
        for (CfgJobStep step : stored.subList (1, stored.size ()))
        {
            assertEquals (step.getName (), Progress.NOT_STARTED, step.getStatus ()) ;
        }
        assertEquals (Progress.FAILED, client.invocation.getJobStatus (client.session, jobId)) ;
        // Create Volume never ran, so it left no Done entry in the job data.
        assertFalse (client.cfg.getJobData (client.session, jobId).containsKey ("Done: Create Volume")) ;
    }

    @Test
    public void cancelRunsTheRollbackWorkflow () throws Exception
    {
        // Create Volume, Present Volume (working for two minutes), Create Datastore
        String jobId = client.addJob ("Cancelled Job", "Create Datastore", "Create Datastore",
                client.jobTypeSteps ("Create Datastore")) ;
        // Keeps Present Volume, index 1, in progress for 120 seconds, long enough to cancel during
        // it.
        client.cfg.addJobData (client.session, jobId, Collections.singletonMap ("Present Volume Seconds", "120")) ;
        List<CfgJobStep> steps = client.steps (jobId) ;

        client.invocation.invokeJob (client.session, jobId) ;
        // Cancelling only after this step starts ensures Create Volume has completed and has
        // something to roll back.
        client.awaitStep (steps.get (1).getId (), Progress.IN_PROGRESS) ;
        client.invocation.cancelJob (client.session, jobId) ;
        client.awaitJob (jobId, Progress.CANCELLED) ;

        List<CfgJobStep> stored = client.steps (jobId) ;
        // The completed first step is marked cancelled too, once its rollback has run.
        assertEquals (Progress.CANCELLED, stored.get (0).getStatus ()) ;
        assertEquals (Progress.CANCELLED, stored.get (1).getStatus ()) ;
        assertEquals (Progress.NOT_STARTED, stored.get (2).getStatus ()) ;
        Map<String, String> data = client.cfg.getJobData (client.session, jobId) ;
        // The rollback workflow records what it undid under a Rolled back key for the step.
        assertTrue (data.toString (), data.get ("Rolled back: Create Volume").startsWith ("Delete Created Datastore undid: Create Volume ran")) ;
        assertFalse (data.toString (), data.containsKey ("Done: Present Volume")) ;
    }

    @Test (expected = NotNextStepException.class)
    public void invokingAStepThatIsNotTheNextOneIsRefused () throws Exception
    {
        String jobId = client.addJob ("Step Job", "Create Datastore", "Create Datastore", client.jobTypeSteps ("Create Datastore")) ;

        // Index 1 is refused because step 0 has not run yet.
        client.invocation.invokeJobStep (client.session, client.steps (jobId).get (1).getId ()) ;
    }

    @Test (expected = NoSuchJobException.class)
    public void invokingAnUnknownJobIsRefused () throws Exception
    {
        client.invocation.invokeJob (client.session, "no-such-job") ;
    }

    @Test (expected = NotAuthenticatedException.class)
    public void invokingWithAnInvalidSessionIsRefused () throws Exception
    {
        // The session is rejected before the unknown job id is looked at.
        client.invocation.invokeJob ("no-such-session", "no-such-job") ;
    }

    @Test (expected = CfgException.class)
    public void hostThatCannotBeReachedIsRefused () throws Exception
    {
        // The .invalid top-level domain is reserved and never resolves, so the host cannot be
        // reached.
        ServiceProcess.addPhysicalHost (client.cfg, client.session, "Unknown Host", "no-such-host.invalid") ;
    }
}
