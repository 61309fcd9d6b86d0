package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database script failed
 *
 */
public class ScriptFailedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a catch of DatabaseException also takes script
 * failures.
 */
private static final long serialVersionUID = 1L;

/**
 * ScriptFailedException
 */
public ScriptFailedException()
{
    super();
}

/**
 * ScriptFailedException
 * 
 * @param message
 * @param cause
 */
public ScriptFailedException(String message, Throwable cause)
{
    super(message, cause);
}

/**
 * ScriptFailedException
 * 
 * @param message
 */
public ScriptFailedException(String message)
{
    super(message);
}

/**
 * ScriptFailedException
 * 
 * @param cause
 */
public ScriptFailedException(Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
