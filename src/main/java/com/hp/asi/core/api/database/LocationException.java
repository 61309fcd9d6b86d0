package com.hp.asi.core.api.database;

/**
 * Exception thrown when a specified file location is not valid.
 *
 */
public class LocationException
extends Exception
{


/**
 * Extends Exception directly, not DatabaseException, so DatabaseException handlers never see it.
 */
private static final long serialVersionUID = 1L;

/**
 * LocationException
 */
public LocationException()
{
    super();
}

/**
 * LocationException
 * 
 * @param message
 * @param cause
 */
public LocationException(String message, Throwable cause)
{
    super(message, cause);
}

/**
 * LocationException
 * 
 * @param message
 */
public LocationException(String message)
{
    super(message);
}

/**
 * LocationException
 * 
 * @param cause
 */
public LocationException(Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
