package com.hp.asi.core.api.operation;

import java.util.Map;

/**
 * <p>
 * An {@link Operation} represents a client side proxy of a remote operation.
 * </p>
 * 
 *
 */
public interface Operation
{
  /**
   * Unique name for this Operation.
   */
  public String getName();
  
  /**
   * User legible description of this Operation.
   */
  public String getDescription();
  
  /**
   * Used to invoke the remote operation.
   * 
   * @param parameters
   *          Parameters assoicated with this operation for the invocation.
   * @return {@link Action} representing the operation.
   */
  public Action invoke(Map<String, String> parameters, String flowId);
}
