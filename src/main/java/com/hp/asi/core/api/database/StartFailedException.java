package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database cannot be started
 *
 */
public class StartFailedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a catch of DatabaseException also takes start
 * failures.
 */
private static final long serialVersionUID = 1L;

/**
 * StartFailedException
 */
public StartFailedException()
{
    super();
}

/**
 * StartFailedException
 * 
 * @param message
 * @param cause
 */
public StartFailedException(String message, Throwable cause)
{
    super(message, cause);
}

/**
 * StartFailedException
 * 
 * @param message
 */
public StartFailedException(String message)
{
    super(message);
}

/**
 * StartFailedException
 * 
 * @param cause
 */
public StartFailedException(Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
