package com.hp.asi.core.impl.invocation;

import static com.hp.asi.core.impl.service.ServiceProcess.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.config.CfgConfiguration;
import com.hp.asi.core.api.config.CfgConfigurationType;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgJobStep;
import com.hp.asi.core.api.config.CfgJobType;
import com.hp.asi.core.api.config.CfgJobTypeStep;
import com.hp.asi.core.api.config.CfgUserExitType;
import com.hp.asi.core.api.invocation.InvocationFactory;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.core.impl.service.ServiceProcess;
import com.hp.asi.core.impl.vmmgmtdata.VCenterViewsTest;
import com.hp.asi.core.util.LocalRMIClientSocketFactory;

import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A client of the two RMI services of a started service (the configuration service and the job
 * engine, looked up as the start publishes them), logged in as a vCenter user (who may add
 * entities: config_storage_portal.xml admits all vSphere users), with the calls the job tests
 * share: a Physical Host entity for the SSH test host, configurations, jobs of the job types in
 * the repository definitions, and custom steps.
 */
public class JobClient
{
    public final CfgFactory cfg ;
    public final InvocationFactory invocation ;
    public final String session ;

    public JobClient (ServiceProcess service) throws Exception
    {
        cfg = service.configurationFactory () ;
        invocation = (InvocationFactory) LocateRegistry.getRegistry ("127.0.0.1", service.port ("InvocationRMIServer.registryPort"),
                LocalRMIClientSocketFactory.getInstance ()).lookup ("InvocationFactory") ;
        session = invocation.login ("vcadmin", encrypt ("vcpass1")) ;
        assertNotNull (session) ;
    }

    /** Adds the SSH test host as a Physical Host entity. */
    CfgEntity addTestHost (String name) throws Exception
    {
        return ServiceProcess.addPhysicalHost (cfg, session, name, RemoteTestHost.HOST) ;
    }

    /** The steps of the job type, in sequence order; custom steps may be put among them. */
    public List<CfgJobTypeStep> jobTypeSteps (String jobTypeName) throws Exception
    {
        return new ArrayList<CfgJobTypeStep> (cfg.getJobTypeSteps (session, cfg.getJobTypeByName (session, jobTypeName).getId ())) ;
    }

    /** A custom step running the command on the host, with one file copied there first. */
    static CfgUserExitType customStep (String name, CfgEntity host, String command, String fileName, String fileText,
            String user, String password) throws Exception
    {
        Map<String, byte[]> files = new HashMap<String, byte[]> () ;
        files.put (fileName, fileText.getBytes ("UTF-8")) ;
        return new CfgUserExitType (null, name, "", host.getId (), command, user, password == null ? null : encrypt (password),
                false, files) ;
    }

    /**
     * Adds a job of the job type with these steps, on a new configuration (named after the job)
     * of the configuration type for the vCenter of the stand-in's inventory.
     *
     * @return the job id
     */
    public String addJob (String name, String jobTypeName, String configurationTypeName, List<CfgJobTypeStep> steps)
            throws Exception
    {
        CfgConfigurationType type = cfg.getConfigurationTypeByName (session, configurationTypeName) ;
        CfgConfiguration configuration = cfg.addConfiguration (session, name + " Configuration", "", type,
                ServiceProcess.configurationParameters (cfg, session, type, "VCenter URL", VCenterViewsTest.VCENTER)) ;
        CfgJobType jobType = cfg.getJobTypeByName (session, jobTypeName) ;
        return cfg.addJob (session, name, "", jobType, configuration, steps).getId () ;
    }

    /** The job's steps as stored, in sequence order. */
    List<CfgJobStep> steps (String jobId) throws Exception
    {
        return cfg.getJobSteps (session, jobId) ;
    }

    /** Waits until the job step has the status, or fails after a minute. */
    void awaitStep (String jobStepId, Progress status) throws Exception
    {
        await (() -> invocation.getJobStepStatus (session, jobStepId), status) ;
    }

    /** Waits until the job has the status, or fails after a minute. */
    public void awaitJob (String jobId, Progress status) throws Exception
    {
        await (() -> invocation.getJobStatus (session, jobId), status) ;
    }

    private static void await (Callable<Progress> current, Progress status) throws Exception
    {
        long end = System.currentTimeMillis () + 60000 ;
        while (current.call () != status && System.currentTimeMillis () < end)
        {
            Thread.sleep (200) ;
        }
        assertEquals (status, current.call ()) ;
    }
}
