package com.hp.asi.core.api.database;

/**
 * The ConnectionException class denotes an unsuccessful connection to the
 * Database
 *
 */
public class ConnectionException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a catch of DatabaseException also takes connection
 * failures.
 */
private static final long serialVersionUID = 1L;

/**
 * ConnectionException
 */
public ConnectionException()
{
    super();
}

/**
 * ConnectionException
 * 
 * @param message
 * @param cause
 */
public ConnectionException(final String message, final Throwable cause)
{
    super(message, cause);
}

/**
 * ConnectionException
 * 
 * @param message
 */
public ConnectionException(final String message)
{
    super(message);
}

/**
 * ConnectionException
 * 
 * @param cause
 */
public ConnectionException(final Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
