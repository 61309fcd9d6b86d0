package com.hp.asi.core.api.workflow;

import com.hp.asi.core.api.repository.RepositoryJob;

/**
 * This is a common interface for interacting with a Workflow. 
 * 
 *
 */
public interface Workflow {

    /**
     * This returns the workflow name. 
     * @return the workflow name.
     */
    String getName();
    
    /**
     * This invokes the workflow with the provided repository job. 
     * @param chosenFlowName the flow ID to invoke.
     * @param job the job for this workflow.
     * @return the flow that was invoked.
     */
    Flow invoke(String chosenFlowName, RepositoryJob job);
}
