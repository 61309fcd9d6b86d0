package com.hp.asi.core.impl.invocation;

import static org.junit.Assert.assertEquals;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.config.CfgJobStep;
import com.hp.asi.core.api.config.CfgJobTypeStep;
import com.hp.asi.core.impl.service.ServiceProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A job type whose first step is a manual one (workflow factory "NONE"), added at the end of each
 * service's copy of the repository definitions: a job of it that failed in a custom step put ahead
 * of the manual step is invoked again on a second service started on the repository the first one
 * saved.
 */
public class ManualFirstStepJobTest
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
    public void failedJobStartingWithAManualStepRunsAgainAfterARestart () throws Exception
    {
        first = serviceWithManualFirstStep () ;
        first.start () ;
        JobClient client = new JobClient (first) ;
        List<CfgJobTypeStep> steps = client.jobTypeSteps ("Checked Volume") ;
        steps.add (0, JobClient.customStep ("Check Space", client.addTestHost ("Volume Host"), "sh space.sh", "space.sh", "exit 3", null, null)) ;
        String jobId = client.addJob ("Checked Volume Job", "Checked Volume", "Create Datastore", steps) ;
        client.invocation.invokeJob (client.session, jobId) ;
        assertEquals (Progress.FAILED, client.invocation.waitForJob (client.session, jobId)) ;
        first.stop () ;

        second = serviceWithManualFirstStep () ;
        Files.copy (new File (first.programDirectory, STATE).toPath (), new File (second.programDirectory, STATE).toPath (),
                StandardCopyOption.REPLACE_EXISTING) ;
        second.start () ;
        JobClient again = new JobClient (second) ;

        // Reloading the failed job clears its flows, which the manual step's "NONE" factory cannot do.
        assertEquals (Progress.SCHEDULED, again.invocation.invokeJob (again.session, jobId)) ;
        assertEquals (Progress.FAILED, again.invocation.waitForJob (again.session, jobId)) ;
        List<CfgJobStep> stored = again.steps (jobId) ;
        assertEquals (Progress.FAILED, stored.get (0).getStatus ()) ;
        assertEquals (Progress.NOT_STARTED, stored.get (1).getStatus ()) ;
        assertEquals (Progress.NOT_STARTED, stored.get (2).getStatus ()) ;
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
