package com.hp.asi.core.api.operation;

import java.util.Map;

/**
 * <p>
 * <code>OperationResult</code> provides access to various results of an
 * operation including but not limited to the status, errors, etc.
 * </p>
 * 
 *
 */
public interface OperationResult
{
  /**
   * This method retrieves name-value pairs of results.
   * 
   * @return map of pairs
   */
  public Map<String, String> getResults();

  /**
   * This method returns whether an operation was successful or not.
   * 
   * @return true if operation succeeded, false if not
   */
  public boolean isSuccess();

  /**
   * This method returns the exception that occured when the operation failed.
   * Returns null if no exception.
   * 
   * @return Exception. null if no exception.
   */
  public Exception getException();
  
  /*
   * Returns the flowID as it appears in the event log
   * The flowID is not the same as the actionID.
   *
   */
  public String getFlowID();
}
