package com.hp.asi.core.api.workflow;

/**
 * This represents the result of the flow.
 * 
 *
 */
public interface FlowResult {
    /**
     * This tests whether the flow ended in success or not. 
     * @return true if the flow was successful. 
     */
    boolean isSuccess();
    /**
     * @return the output of the flow. 
     */
    String getOutput();
    /**
     * @return the exception if there was an exception. 
     */
    Exception getException();
}
