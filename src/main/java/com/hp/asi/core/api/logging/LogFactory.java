package com.hp.asi.core.api.logging;

/**
 * Entry point for obtaining the Log used to add and query entries.
 */
public interface LogFactory
{
    /**
     * retrieves the log
     * @return a reference to the objectLog
     */
    public Log getLog();
}
