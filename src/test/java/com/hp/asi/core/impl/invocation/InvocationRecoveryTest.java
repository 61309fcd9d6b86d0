package com.hp.asi.core.impl.invocation;

import static org.junit.Assert.assertEquals;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.config.CfgJobStep;
import com.hp.asi.core.api.config.CfgJobTypeStep;
import com.hp.asi.core.impl.service.ServiceProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Recovery of the jobs a service left running: a second service started on the repository the
 * first one saved finds them interrupted once a user logs in, and reloads a failed job as failed,
 * also one whose job type starts with a manual step (workflow factory "NONE"), a job type added at
 * the end of each service's copy of the repository definitions.
 */
public class InvocationRecoveryTest
{
    private static final String DEFINITIONS = "configuration/repository_definitions.xml" ;
    private static final String STATE = "configuration/repository_state.ser" ;

    private ServiceProcess first ;
    private ServiceProcess second ;

    @After
    public void stopServices () throws Exception
    {
        for (ServiceProcess service : new ServiceProcess[] { first, second })
        {
            if (service != null)
            {
                service.stop () ;
            }
        }
    }

    @Test
    public void jobLeftInProgressIsFailedAfterARestartAndALogin () throws Exception
    {
        JobClient client = start (new ServiceProcess ()) ;
        String jobId = client.addJob ("Interrupted Job", "Create Datastore", "Create Datastore",
                client.jobTypeSteps ("Create Datastore")) ;
        client.cfg.addJobData (client.session, jobId, Collections.singletonMap ("Create Volume Seconds", "600")) ;
        List<CfgJobStep> steps = client.steps (jobId) ;
        client.invocation.invokeJob (client.session, jobId) ;
        client.awaitStep (steps.get (0).getId (), Progress.IN_PROGRESS) ;
        client.awaitJob (jobId, Progress.IN_PROGRESS) ;
        first.stop () ;

        JobClient again = restart (new ServiceProcess ()) ;

        assertEquals (Progress.FAILED, again.invocation.getJobStatus (again.session, jobId)) ;
        assertEquals (Progress.FAILED, again.steps (jobId).get (0).getStatus ()) ;
    }

    @Test (timeout = 60000)
    public void jobFailedAtItsSecondStepStaysFailedAfterARestart () throws Exception
    {
        JobClient client = start (new ServiceProcess ()) ;
        String jobId = client.addJob ("Failed Job", "Create Datastore", "Create Datastore",
                client.jobTypeSteps ("Create Datastore")) ;
        client.cfg.addJobData (client.session, jobId, Collections.singletonMap ("Present Volume Fails", "No host port")) ;
        client.invocation.invokeJob (client.session, jobId) ;
        assertEquals (Progress.FAILED, client.invocation.waitForJob (client.session, jobId)) ;
        assertEquals (Progress.FAILED, client.steps (jobId).get (1).getStatus ()) ;
        first.stop () ;

        JobClient again = restart (new ServiceProcess ()) ;

        // The reloaded job takes its status from the step it stopped at, not from the first one.
        assertEquals (Progress.FAILED, again.invocation.waitForJob (again.session, jobId)) ;
        assertEquals (Progress.FAILED, again.invocation.getJobStatus (again.session, jobId)) ;
    }

    @Test
    public void failedJobStartingWithAManualStepRunsAgainAfterARestart () throws Exception
    {
        JobClient client = start (serviceWithManualFirstStep ()) ;
        List<CfgJobTypeStep> steps = client.jobTypeSteps ("Checked Volume") ;
        steps.add (0, JobClient.customStep ("Check Space", client.addTestHost ("Volume Host"), "sh space.sh", "space.sh", "exit 3", null, null)) ;
        String jobId = client.addJob ("Checked Volume Job", "Checked Volume", "Create Datastore", steps) ;
        client.invocation.invokeJob (client.session, jobId) ;
        assertEquals (Progress.FAILED, client.invocation.waitForJob (client.session, jobId)) ;
        first.stop () ;

        JobClient again = restart (serviceWithManualFirstStep ()) ;

        // Reloading the failed job clears its flows, which the manual step's "NONE" factory cannot do.
        assertEquals (Progress.SCHEDULED, again.invocation.invokeJob (again.session, jobId)) ;
        assertEquals (Progress.FAILED, again.invocation.waitForJob (again.session, jobId)) ;
        List<CfgJobStep> stored = again.steps (jobId) ;
        assertEquals (Progress.FAILED, stored.get (0).getStatus ()) ;
        assertEquals (Progress.NOT_STARTED, stored.get (1).getStatus ()) ;
        assertEquals (Progress.NOT_STARTED, stored.get (2).getStatus ()) ;
    }

    /** Starts the first service. */
    private JobClient start (ServiceProcess service) throws Exception
    {
        first = service ;
        first.start () ;
        return new JobClient (first) ;
    }

    /** Starts the second service on the repository the first one saved. */
    private JobClient restart (ServiceProcess service) throws Exception
    {
        second = service ;
        Files.copy (new File (first.programDirectory, STATE).toPath (), new File (second.programDirectory, STATE).toPath (),
                StandardCopyOption.REPLACE_EXISTING) ;
        second.start () ;
        return new JobClient (second) ;
    }

    /** A service whose definitions end with a job type of a manual step followed by a workflow step. */
    private static ServiceProcess serviceWithManualFirstStep () throws Exception
    {
        ServiceProcess service = new ServiceProcess () ;
        File definitions = new File (service.programDirectory, DEFINITIONS) ;
        String text = new String (Files.readAllBytes (definitions.toPath ()), "UTF-8") ;
        Files.write (definitions.toPath (), text.replace ("</definitions>",
                "  <jobType name=\"Checked Volume\" configurationType=\"Create Datastore\" description=\"Creates a checked volume\">\n"
                + "    <step name=\"Check Array\" description=\"The user checks the array\" workflowFactory=\"NONE\" userIntervention=\"true\"/>\n"
                + "    <step name=\"Create Volume\" description=\"Creates the volume on the array\"\n"
                + "          workflowFactory=\"com.hp.asi.stubs.workflow.JobWorkflowFactory\" workflow=\"Create Volume\" userIntervention=\"false\"/>\n"
                + "  </jobType>\n</definitions>").getBytes ("UTF-8")) ;
        return service ;
    }
}
