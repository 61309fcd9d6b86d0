/*
 * Stand-in for the workflow engines that run the steps of the job types in the repository
 * definitions (WorkflowFactory), named there by this class. Its workflows are known by the names
 * the job types give them; each invoke starts a flow on a thread of its own, which works on the
 * job it is given (see JobFlow for what it reads and writes). Flows live in memory only, so after
 * a restart no flow id resolves.
 */
package com.hp.asi.stubs.workflow;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.workflow.Flow;
import com.hp.asi.core.api.workflow.Workflow;
import com.hp.asi.core.api.workflow.WorkflowFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The workflows asked for so far, by name, and the flows started and not cleared, by id.
 */
public class JobWorkflowFactory implements WorkflowFactory
{
    private static JobWorkflowFactory instance = null;

    private final Map<String, JobWorkflow> workflows = new LinkedHashMap<String, JobWorkflow>();

    private final Map<String, Flow> flows = new LinkedHashMap<String, Flow>();

    public static synchronized JobWorkflowFactory getInstance()
    {
        if (instance == null)
        {
            instance = new JobWorkflowFactory();
        }
        return instance;
    }

    private JobWorkflowFactory()
    {
    }

    public synchronized List<Workflow> getWorkflows()
    {
        return new ArrayList<Workflow>(workflows.values());
    }

    public synchronized Workflow getWorkflow(String name)
    {
        JobWorkflow workflow = workflows.get(name);
        if (workflow == null)
        {
            workflow = new JobWorkflow(this, name);
            workflows.put(name, workflow);
        }
        return workflow;
    }

    public synchronized List<Flow> getAllFlows()
    {
        return new ArrayList<Flow>(flows.values());
    }

    public synchronized List<Flow> getFlows(Workflow workflow)
    {
        List<Flow> result = new ArrayList<Flow>();
        for (Flow flow : flows.values())
        {
            if (flow.getWorkflow() == workflow)
            {
                result.add(flow);
            }
        }
        return result;
    }

    /**
     * @return the flow, or null for a null or unknown id
     */
    public synchronized Flow getFlow(String flowID)
    {
        return flows.get(flowID);
    }

    public synchronized void clearFlow(Flow flow)
    {
        flows.remove(flow.getFlowID());
    }

    public synchronized void clearAllFlows()
    {
        clearFlows(null);
    }

    /**
     * Clears the flows of the workflow (of every workflow for null) that have ended.
     */
    public synchronized void clearFlows(Workflow workflow)
    {
        for (Iterator<Flow> it = flows.values().iterator(); it.hasNext(); )
        {
            Flow flow = it.next();
            if ((workflow == null || flow.getWorkflow() == workflow) && flow.getProgress() != Progress.IN_PROGRESS)
            {
                it.remove();
            }
        }
    }

    synchronized void add(Flow flow)
    {
        flows.put(flow.getFlowID(), flow);
    }
}
