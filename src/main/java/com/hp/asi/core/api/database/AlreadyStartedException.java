package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database is already started
 *
 */
public class AlreadyStartedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a catch of DatabaseException also takes this case.
 */
private static final long serialVersionUID = 1L;

/**
 * AlreadyStartedException
 */
public AlreadyStartedException()
{
    super();
}

/**
 * AlreadyStartedException
 * 
 * @param message
 * @param cause
 */
public AlreadyStartedException(String message, Throwable cause)
{
    super(message, cause);
}

/**
 * AlreadyStartedException
 * 
 * @param message
 */
public AlreadyStartedException(String message)
{
    super(message);
}

/**
 * AlreadyStartedException
 * 
 * @param cause
 */
public AlreadyStartedException(Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
