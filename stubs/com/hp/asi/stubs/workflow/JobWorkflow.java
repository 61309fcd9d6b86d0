/*
 * Stand-in for a workflow of the workflow engines (Workflow). See JobWorkflowFactory.
 */
package com.hp.asi.stubs.workflow;

import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.workflow.Flow;
import com.hp.asi.core.api.workflow.Workflow;

/**
 * A workflow known by its name; every invoke starts a new flow.
 */
class JobWorkflow implements Workflow
{
    private final JobWorkflowFactory factory;

    private final String name;

    JobWorkflow(JobWorkflowFactory factory, String name)
    {
        this.factory = factory;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Starts a flow of the chosen name on the job and returns it at once.
     */
    public Flow invoke(String chosenFlowName, RepositoryJob job)
    {
        JobFlow flow = new JobFlow(this, chosenFlowName, job);
        factory.add(flow);
        flow.start();
        return flow;
    }
}
