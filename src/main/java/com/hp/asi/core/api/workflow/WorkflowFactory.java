package com.hp.asi.core.api.workflow;

import java.util.List;

/**
 * This factory provides the access to the workflows. 
 * 
 *
 */
public interface WorkflowFactory {
   
    /**
     * Retrieves a list of all workflows
     * @return a list of all workflows
     */
    List<Workflow> getWorkflows();
    
    /**
     * Retrieves a workflow by name
     * @param name The name of the workflow
     * @return The workflow with the specifed name
     */
    Workflow getWorkflow(String name);
    
    /**
     * Retrieves a list of all flows
     * @return a list of all flows
     */
    List<Flow> getAllFlows();
    
    /**
     * Retrieves a list of flows for a particular workflow
     * @param workflow The workflow
     * @return a list of all flows for the given workflow
     */
    List<Flow>getFlows(Workflow workflow);
    
    /**
     * Gets a specific flow
     * @param flowID The ID of the requested flow
     * @return The requested flow
     */
    Flow getFlow(String flowID);
    
    /**
     * Clears a specific flow. This does not affect the 
     * status of the flow but simply removes it from the 
     * list of tracked flows. 
     * @param flow The flow to be cleared out.
     */
    void clearFlow(Flow flow);
    
    /**
     * This clears out all flows that are not running or awaiting for 
     * some other mechanism in the flow currently. 
     */
    void clearAllFlows();
    
    /**
     * This clears out all flows of this type that 
     * are not running.
     * @param workflow The workflow the flows are for.
     */
    void clearFlows(Workflow workflow);
}
