/*
 * Lifecycle of a populate run; PopulateHelper commits only COMPLETED runs.
 */
package com.hp.asi.core.api.populate;

public enum PopulateState
{
  RUNNING,
  COMPLETED,
  CANCELED
}
