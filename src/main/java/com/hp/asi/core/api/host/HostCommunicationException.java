package com.hp.asi.core.api.host;

/**
 * The HostCommunicationException class denotes an unsuccessful host communication transaction
 *
 */
public class HostCommunicationException
extends Exception
{


/**
 * Checked base that UndeployableException extends, so a handler for this type also receives
 * undeployable failures.
 */
private static final long serialVersionUID = 1L;

/**
 * HostCommunicationException
 */
public HostCommunicationException()
{
    super();
}

/**
 * HostCommunicationException
 * 
 * @param message
 * @param cause
 */
public HostCommunicationException(final String message, final Throwable cause)
{
    super(message, cause);
}

/**
 * HostCommunicationException
 * 
 * @param message
 */
public HostCommunicationException(final String message)
{
    super(message);
}

/**
 * HostCommunicationException
 * 
 * @param cause
 */
public HostCommunicationException(final Throwable cause)
{
    // The message becomes cause.toString(), or null if cause is null.
    super(cause);
}

}
