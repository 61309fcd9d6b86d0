package com.hp.asi.core.api.logging;

import com.hp.asi.core.api.common.Severity;

import java.util.Date;
import java.util.List;

/**
 * This class is the main object for interface to the ASI log information.
 * each log will be segmented by the performing resource, 
 * log records will be retrivable in line order and by log time
 */
public interface Log
{
    /**
     * Adds a logEntry object based on the values in the logentry.
     * @param severity severity of the entry.
     * @param resource resource that is generating the entry.
     * @param jobId the ID of the log entry..
     * @param titleArguments arguments for the title escape characters.
     * @param title the title of the title or English title is localization is not found.
     * @param descriptionArguments arguments for the description escape characters.
     * @param description English description of the issue.
     */
    public void addEntry( Severity severity, 
                          String resource, 
                          String jobId,
                          List<Object> titleArguments, 
                          String title, 
                          List<Object> descriptionArguments, 
                          String description );

    /**
     * Adds a logEntry object based on a static string.
     * @param severity severity of the entry.
     * @param resource resource that is generating the entry.
     * @param jobId the ID of the job.
     * @param title the title which will be placed as-is in the title field of the log.
     * @param description the description which will be placed as-is in the description field of the log.
     * @param debugInfo the debug info as necessary.
     */
    public void addEntry( Severity severity, 
                          String resource, 
                          String jobId, 
                          String title, 
                          String description, 
                          String debugInfo);

    /**
     * Method to get entries in the log.  Either all or a max amount specified by maxCount.
     * @param severities severities to match or NULL for any
     * @param resources resources to match or NULL for any
     * @param jobIds jobIds to match or NULL for any
     * @param startTime starttime to match
     * @param endTime end time to match
     * @param maxCount maxcount of records to return
     * @return A list of LogEntry objects.
     */
    public List<? extends LogEntry> getEntries( List<Severity> severities, 
                                                List<String> resources, 
                                                List<String> jobIds,
                                                Date startTime,
                                                Date endTime,
                                                int maxCount);
    
    /**
     * Method to get more entries in the log.  Either all or a max amount specified by maxCount.
     * This method is used after a previous call to {@link #getEntries} or {@link #getMoreEntries(List, List, List, LogEntry, Date, int)}.
     * The beginning of the search will determined by the LogEntry.getIdentifier().
     * The calling convention must be the same as previous calls or unexpected behavior will occur.
     * @param severities severities to match or NULL for any severity
     * @param resources resource to match or NULL for any resource
     * @param jobIds jobIds to match or NULL for any jobId
     * @param startAfter The last entry of a previous call to {@link #getEntries(List, List, List, Date, Date, int) }
     *                   or {@link #getMoreEntries(List, List, List, LogEntry, Date, int) }
     * @param endTime the last time of log entries to retrieve.
     * @param maxCount maxcount of records to return
     * @return a list of log entries.
     */
    public List<? extends LogEntry> getMoreEntries( List<Severity> severities, 
                                                    List<String> resources, 
    		                                        List<String> jobIds,
                                                    LogEntry startAfter,
                                                    Date endTime,
                                                    int maxCount );

    /**
     * Method to get more entries in the log.  Either all or a max amount specified by maxCount.
     * This method is used after a previous call to {@link #getEntries} or {@link #getMoreEntries(List, List, List, LogEntry, Date, int)}.
     * The beginning of the search will determined by the LogEntry.getIdentifier().
     * The calling convention must be the same as previous calls or unexpected behavior will occur.
     * @param severities severities to match or NULL for any severity
     * @param resources resource to match or NULL for any resource
     * @param jobIds jobIds to match or NULL for any jobId
     * @param startAfterIdentifier the last entry identifier from {@link LogEntry#getIdentifier()} 
     * @param endTime the last time of log entries to retrieve.
     * @param maxCount the maximum amount of entries to retrieve.
     * @return a list of log entries.
     */
    public List<? extends LogEntry> getMoreEntries( List<Severity> severities, 
                                                    List<String> resources,
                                                    List<String> jobIds,
                                                    String startAfterIdentifier,
                                                    Date endTime,
                                                    int maxCount);
    /**
     * Method will delete log entries based on resource and date.
     * Analog of the addEntry method.
     * @param severity severity to match.
     * @param resource resource to match.
     * @param jobId jobId to match
     * @param startTime start time of entries to be deleted.
     * @param endTime end time of entries to be deleted.
     */
    public void deleteEntries( Severity severity,
                               String resource, 
                               String jobId, 
                               Date startTime,
                               Date endTime);
    
    /**
     * Deletes all the entries by identifiers in the list.
     * @param identifiers a list of identifiers from {@link LogEntry#getIdentifier()}.  
     */
    public void deleteEntries( List<String> identifiers );
 
    /**
     * Deletes a particular log entry.
     * @param entry the LogEntry object.
     */
    public void deleteEntry( LogEntry entry );

    /**
     * Delete the log entry correlated to the identifier.
     * @param identifier the identifier from LogEntry.getIdentifier().
     */
    public void deleteEntry( String identifier );
}
