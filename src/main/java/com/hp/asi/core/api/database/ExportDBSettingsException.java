package com.hp.asi.core.api.database;

/**
 * Exception thrown when the specified Database settings file cannot be exported
 * 
 *
 */
public class ExportDBSettingsException
extends Exception
{


/**
 * Extends Exception directly, not DatabaseException, so a catch of DatabaseException does not take
 * it.
 */
private static final long serialVersionUID = 1L;

/**
 * ExportDBSettingsException
 */
public ExportDBSettingsException()
{
    super();
}

/**
 * ExportDBSettingsException
 * 
 * @param message
 * @param cause
 */
public ExportDBSettingsException(String message, Throwable cause)
{
    super(message, cause);
}

/**
 * ExportDBSettingsException
 * 
 * @param message
 */
public ExportDBSettingsException(String message)
{
    super(message);
}

/**
 * ExportDBSettingsException
 * 
 * @param cause
 */
public ExportDBSettingsException(Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
