package com.hp.asi.core.api.database;

/**
 *
 * Exception thrown when the specified Database status check failed
 *
 */
public class StatusFailedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a catch of DatabaseException also takes status
 * failures.
 */
private static final long serialVersionUID = 1L;

/**
 * StatusFailedException
 */
public StatusFailedException()
{
    super();
}

/**
 * StatusFailedException
 * 
 * @param message
 * @param cause
 */
public StatusFailedException(final String message, final Throwable cause)
{
    super(message, cause);
}

/**
 * StatusFailedException
 * 
 * @param message
 */
public StatusFailedException(final String message)
{
    super(message);
}

/**
 * StatusFailedException
 * 
 * @param cause
 */
public StatusFailedException(final Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
