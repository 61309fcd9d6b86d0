package com.hp.asi.core.api.workflow;

import com.hp.asi.core.api.common.Progress;

import java.util.Date;

/**
 * This is a common interface for interacting with a Flow. 
 * 
 *
 */
public interface Flow {
    /**
     * This returns the workflow flow ID for the Flow. 
     * @return a string with the flow ID.
     */
    String getFlowID();

    /**
     * This provides access to the current {@link Progress} of the Flow. 
     * @return the current {@link Progress} of the Flow.
     */
    Progress getProgress();
    
    
    /**
     * Retrieves the current progress message for the flow.
     * @return the current progress message for the flow.
     */
    String getProgressMessage();

    /**
     * This returns the workflow for the Flow. 
     * @return the workflow for the Flow.
     */

    Workflow getWorkflow();
    /**
     * This returns the start time for the flow. 
     * @return the start time for the flow.
     */
    Date getStartTime();
    /**
     * This returns the end time for the flow.
     * @return the end time for the flow.
     */
    Date getEndTime();
    
    /**
     * This cancels the flow. 
     * @throws UnsupportedOperationException if the flow cannot be 
     * canceled.
     */
    void cancel() throws UnsupportedOperationException;
    
    /**
     * This waits until the flow is complete or one of {@link Progress#COMPLETE}, 
     * {@link Progress#FAILED}, {@link Progress#CANCELED}, or {@link Progress#ERROR}
     * has been reported and then returns that Progress. 
     * @return the progress of the flow upon waitFor completing.
     */
    Progress waitFor();
    /**
     * This waits until the flow is complete or one of {@link Progress#COMPLETE}, 
     * {@link Progress#FAILED}, {@link Progress#CANCELED}, or {@link Progress#ERROR}
     * has been reported or the timeout is reached and then returns that Progress. 
     * @param timeout timeout in milliseconds.
     * @return the progress of the flow upon waitFor completing.
     */
    Progress waitFor(long timeout);
    
    /**
     * This returns the result of the flow. Use {@link FlowResult#isSuccess()}
     * to test for error vs. non error. 
     * @return the flow result.
     */
    FlowResult getResult();
    
    /**
     * This tests whether the flow supports being canceled. 
     * @return true if the flow can be canceled.
     */
    boolean supportCancel();
}
