package com.hp.asi.core.impl.invocation;

import static org.junit.Assert.assertEquals;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.config.CfgJobStep;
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
 * first one saved finds them interrupted once a user logs in, and reloads a failed job as failed.
 */
public class InvocationRecoveryTest
{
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
        first = new ServiceProcess () ;
        first.start () ;
        JobClient client = new JobClient (first) ;
        String jobId = client.addJob ("Interrupted Job", "Create Datastore", "Create Datastore",
                client.jobTypeSteps ("Create Datastore")) ;
        client.cfg.addJobData (client.session, jobId, Collections.singletonMap ("Create Volume Seconds", "600")) ;
        List<CfgJobStep> steps = client.steps (jobId) ;
        client.invocation.invokeJob (client.session, jobId) ;
        client.awaitStep (steps.get (0).getId (), Progress.IN_PROGRESS) ;
        client.awaitJob (jobId, Progress.IN_PROGRESS) ;
        first.stop () ;

        second = new ServiceProcess () ;
        Files.copy (new File (first.programDirectory, STATE).toPath (), new File (second.programDirectory, STATE).toPath (),
                StandardCopyOption.REPLACE_EXISTING) ;
        second.start () ;
        JobClient again = new JobClient (second) ;

        assertEquals (Progress.FAILED, again.invocation.getJobStatus (again.session, jobId)) ;
        assertEquals (Progress.FAILED, again.steps (jobId).get (0).getStatus ()) ;
    }

    @Test (timeout = 60000)
    public void jobFailedAtItsSecondStepStaysFailedAfterARestart () throws Exception
    {
        first = new ServiceProcess () ;
        first.start () ;
        JobClient client = new JobClient (first) ;
        String jobId = client.addJob ("Failed Job", "Create Datastore", "Create Datastore",
                client.jobTypeSteps ("Create Datastore")) ;
        client.cfg.addJobData (client.session, jobId, Collections.singletonMap ("Present Volume Fails", "No host port")) ;
        client.invocation.invokeJob (client.session, jobId) ;
        assertEquals (Progress.FAILED, client.invocation.waitForJob (client.session, jobId)) ;
        assertEquals (Progress.FAILED, client.steps (jobId).get (1).getStatus ()) ;
        first.stop () ;

        second = new ServiceProcess () ;
        Files.copy (new File (first.programDirectory, STATE).toPath (), new File (second.programDirectory, STATE).toPath (),
                StandardCopyOption.REPLACE_EXISTING) ;
        second.start () ;
        JobClient again = new JobClient (second) ;

        // The reloaded job takes its status from the step it stopped at, not from the first one.
        assertEquals (Progress.FAILED, again.invocation.waitForJob (again.session, jobId)) ;
        assertEquals (Progress.FAILED, again.invocation.getJobStatus (again.session, jobId)) ;
    }
}
