package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database cannot turn backup mode on
 *
 */
public class BackupModeOnFailedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a handler for DatabaseException also receives a
 * failed backup-mode-on.
 */
private static final long serialVersionUID = 1L;

/**
 * BackupModeOnFailedException
 */
public BackupModeOnFailedException()
{
    super();
}

/**
 * BackupModeOnFailedException
 * 
 * @param message
 * @param cause
 */
public BackupModeOnFailedException(String message, Throwable cause)
{
    super(message, cause);
}

/**
 * BackupModeOnFailedException
 * 
 * @param message
 */
public BackupModeOnFailedException(String message)
{
    super(message);
}

/**
 * BackupModeOnFailedException
 * 
 * @param cause
 */
public BackupModeOnFailedException(Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
