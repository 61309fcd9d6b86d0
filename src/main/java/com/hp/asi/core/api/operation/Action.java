package com.hp.asi.core.api.operation;

import com.hp.asi.core.api.common.Progress;

import java.util.Map;

/**
 * Used to execute an {@link Operation} once it has been created.
 * 
 *
 */
public interface Action
{
  /**
   * Will block until the running operation has completed.
   * 
   * @return The Progress once the action has stopped.
   */
  public Progress waitFor();
  
  /**
   * Will block for a specified time until the running operation has completed.
   * <p>
   * Milliseconds = seconds * 1000 <br>
   * Milliseconds = minutes * 60000 <br>
   * Milliseconds = hours * 3600000
   * 
   * @param milliseconds
   * @return The Progress once completed or if it continues to run until the timeout is expired.
   */
  public Progress waitFor(long milliseconds);

  /**
   * Gets the current Progress of the running operation.
   * 
   * @return Current Progress of the running operation.
   */
  public Progress getStatus();
  
  /**
   * @return The Operation this action has been derrived from.
   */
  public Operation getOperation();

  /**
   * Cancel the operation if it is in progress.
   */
  public void cancel();
  
  /**
   * Will block until the operation has completed.
   * 
   * @return OperationResult after the method completes. 
   */
  public OperationResult getResult();
  
  /**
   * @return The parameters for this Action.
   */
  public Map<String, String> getParameters();

  /*
   * Returns the flowID as it appears in the event log
   * The flowID is not the same as the actionID.
   *
   */
  public String getFlowID();
}
