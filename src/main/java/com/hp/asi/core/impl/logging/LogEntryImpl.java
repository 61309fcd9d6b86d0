package com.hp.asi.core.impl.logging;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.logging.LogEntry;

import java.util.Date;

/**
 * Instances of LogEntry represent an item in an ASI system log. They contain the time that the log entry
 * occurred, the severity, and short and long descriptions.
 */
public class LogEntryImpl implements LogEntry {

    /** The entry number is used to identify the entry */
    private final long entryNumber;

    /** The date stamp when the Log Entry was created. */
    private final Date date;

    /** The Severity of the posting */
    private final Severity severity;

    /**
     * The resource of the message entry. If the resource does not apply to the entry, the value is the
     * string "null"
     */
    private final String resource;

    /**
     * The host of the message entry. If the host does not apply to the entry, the value is the string "null"
     */
    private final String host;

    /** The title of the log entry. */
    private final String title;

    /** The description of the log post. */
    private final String description;

    /** The additional debugging information of the log entry. */
    private final String debugInfo;

    /**
     * Creates an instance of LogEntry to represent the given log entry.
     * @param entryNumber The entry number for the log entry
     * @param severity The severity of the log entry
     * @param date The timestamp for the log entry
     * @param resource The resource of the log entry
     * @param host The host of the log entry
     * @param title The title of the log entry
     * @param description The description of the log entry
     * @param debugInfo The additional debugging information of the log entry
     */
    public LogEntryImpl(long entryNumber, Severity severity, Date date, String resource, String host, String title,
        String description, String debugInfo) {
        this.entryNumber = entryNumber;
        this.severity = severity;
        this.date = date;
        this.resource = resource;
        this.host = host;
        this.title = title;
        this.description = description;
        this.debugInfo = debugInfo;
    }

    /**
     * The identifier consisting of the entry number and the time in milliseconds, separated by a space
     * @return The string representing the identifier
     */
    public String getIdentifier() {
        return Long.toString(entryNumber) + " " + Long.toString(date.getTime());
    }

    /**
     * Returns the entry number of the entry.
     * @return The entry number field of the instance.
     */
    public long getEntryNumber() {
        return entryNumber;
    }

    /**
     * Returns the Severity of the entry.
     * @return The severity of the entry
     */
    public Severity getSeverity() {
        return severity;
    }

    /**
     * Returns the resource of the message entry. If the resource is stored as "null", null is returned.
     * @return The resource of the entry. The resource is identified by a string.
     */
    public String getResource() {
        if (resource.equalsIgnoreCase("null"))
            return null;
        else
            return resource;
    }

    /**
     * Returns the time when the entry was put into the log.
     * @return The time of the entry.
     */
    public Date getTime() {
        return date;
    }

    /**
     * Returns the host of the message entry. If the host is stored as "null", null is returned.
     * @return The host of the entry. The host is identified by a string
     */
    public String getHost() {
        if (host.equalsIgnoreCase("null"))
            return null;
        else
            return host;
    }

    /**
     * The title of the log entry.
     * @return The title of the entry.
     */
    public String getTitle() {
        if (title.equalsIgnoreCase("null"))
            return null;
        else
            return title;
    }

    /**
     * The description of the log post.
     * @return The description of the entry
     */
    public String getDescription() {
        if (description.equalsIgnoreCase("null"))
            return null;
        else
            return description;
    }

    /**
     * Returns the debugging information for the log entry.
     * @return The debugging information of the entry.
     */
    public String getDebugInfo() {
        if (debugInfo.equalsIgnoreCase("null"))
            return null;
        else
            return debugInfo;
    }

    /**
     * Generate a string representation of the log entry.
     * @return A string representation of the log entry
     */
    public String toString() {
        return this.getTime() + " " + this.getSeverity() + ": " + this.getResource() + " " + this.getHost()
            + " " + this.getTitle() + " " + this.getDescription() + " " + this.getDebugInfo();
    }

    @Override
    public String getJobId() {
        return null;
    }

    @Override
    public String getLocalizedDescription() {
        return null;
    }

    @Override
    public String getLocalizedTitle() {
        return null;
    }
}
