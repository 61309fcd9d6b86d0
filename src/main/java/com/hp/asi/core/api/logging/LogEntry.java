package com.hp.asi.core.api.logging;

import com.hp.asi.core.api.common.Severity;

import java.util.Date;

/**
 * describes a log 'element'
 */
public interface LogEntry 
{
    /**
     * Gets the identifier object, an optional string used for retrieving more.
     * @return the identifier
     */
    public String getIdentifier();
    
    /**
     * @return the entry number
     */
    public long getEntryNumber();
    
    /**
     * @return The severity of this log entry.
     */
    public Severity getSeverity();
    
    /**
     * @return the resource object in ASI that generated the error.
     */
    public String getResource();
    
    /**
     * @return the ID of the job that generated this element.
     */
    public String getJobId();
    
    /**
     * @return The time of the log
     */
    public Date getTime();
 
    /**
     * @return the name of the host the entry is affiliated with. 
     */
    public String getHost();

    /**
     * @return the localized title for this log entry.
     */
    public String getLocalizedTitle();
    
    /**
     * @return the localized description of this log entry.
     */
    public String getLocalizedDescription();
    
    /**
     * @return the simple title of this log entry.
     * This the non-localized English entry.
     */
    public String getTitle();
    
    /**
     * @return the simple description of this log entry.
     * This the non-localized English entry.
     */
    public String getDescription();
    
    /**
     * 
     * @return the debug info.
     */
    public String getDebugInfo();
}
