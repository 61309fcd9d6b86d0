package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database cannot be stopped
 *
 */
public class StopFailedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a catch of DatabaseException also takes stop
 * failures.
 */
private static final long serialVersionUID = 1L;

/**
 * StopFailedException
 */
public StopFailedException()
{
    super();
}

/**
 * StopFailedException
 * 
 * @param message
 * @param cause
 */
public StopFailedException(final String message, final Throwable cause)
{
    super(message, cause);
}

/**
 * StopFailedException
 * 
 * @param message
 */
public StopFailedException(final String message)
{
    super(message);
}

/**
 * StopFailedException
 * 
 * @param cause
 */
public StopFailedException(final Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
