package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database is already stopped
 *
 */
public class AlreadyStoppedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so any catch of DatabaseException also receives this
 * exception.
 */
private static final long serialVersionUID = 1L;

/**
 * AlreadyStoppedException
 */
public AlreadyStoppedException()
{
    super();
}

/**
 * AlreadyStoppedException
 * 
 * @param message
 * @param cause
 */
public AlreadyStoppedException(final String message, final Throwable cause)
{
    super(message, cause);
}

/**
 * AlreadyStoppedException
 * 
 * @param message
 */
public AlreadyStoppedException(final String message)
{
    super(message);
}

/**
 * AlreadyStoppedException
 * 
 * @param cause
 */
public AlreadyStoppedException(final Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
