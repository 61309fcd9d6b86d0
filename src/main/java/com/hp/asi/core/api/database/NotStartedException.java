package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database is not started
 *
 */
public class NotStartedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a catch of DatabaseException also takes this case.
 */
private static final long serialVersionUID = 1L;

/**
 * NotStartedException
 */
public NotStartedException()
{
    super();
}

/**
 * NotStartedException
 * 
 * @param message
 * @param cause
 */
public NotStartedException(final String message, final Throwable cause)
{
    super(message, cause);
}

/**
 * NotStartedException
 * 
 * @param message
 */
public NotStartedException(final String message)
{
    super(message);
}

/**
 * NotStartedException
 * 
 * @param cause
 */
public NotStartedException(final Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
