/*
 * Signals that the requested job does not exist; each constructor hands its message and cause
 * unchanged to InvocationException, so callers can catch it with other invocation failures.
 */
package com.hp.asi.core.api.invocation;

/**
 * Job does not exist.
 */
public class NoSuchJobException extends InvocationException
{
    /**
     * Add serialVersionUID for serialization
     */
    private static final long serialVersionUID = 1L;

	public NoSuchJobException()
    {
    }

    public NoSuchJobException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NoSuchJobException(String message)
    {
        super(message);
    }

    public NoSuchJobException(Throwable cause)
    {
        super(cause);
    }
}
