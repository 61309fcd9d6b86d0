package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database cannot turn backup mode off
 * 
 *
 */
public class BackupModeOffFailedException
extends DatabaseException
{


/**
 * Checked, and a DatabaseException subclass, so a handler for DatabaseException also receives a
 * failed backup-mode-off.
 */
private static final long serialVersionUID = 1L;

/**
 * BackupModeOffFailedException
 */
public BackupModeOffFailedException()
{
    super();
}

/**
 * BackupModeOffFailedException
 * 
 * @param message
 * @param cause
 */
public BackupModeOffFailedException(final String message, final Throwable cause)
{
    super(message, cause);
}

/**
 * BackupModeOffFailedException
 * 
 * @param message
 */
public BackupModeOffFailedException(final String message)
{
    super(message);
}

/**
 * BackupModeOffFailedException
 * 
 * @param cause
 */
public BackupModeOffFailedException(final Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
