package com.hp.asi.core.api.database;

/**
 * The DatabaseException class denotes an unsuccessful database transaction
 *
 */
public class DatabaseException
extends Exception
{


/**
 * Checked base of the database exceptions here; ExportDBSettingsException and LocationException do
 * not extend it.
 */
private static final long serialVersionUID = 1L;

/**
 * DatabaseException
 */
public DatabaseException()
{
    super();
}

/**
 * DatabaseException
 * 
 * @param message
 * @param cause
 */
public DatabaseException(final String message, final Throwable cause)
{
    super(message, cause);
}

/**
 * DatabaseException
 * 
 * @param message
 */
public DatabaseException(final String message)
{
    super(message);
}

/**
 * DatabaseException
 * 
 * @param cause
 */
public DatabaseException(Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
