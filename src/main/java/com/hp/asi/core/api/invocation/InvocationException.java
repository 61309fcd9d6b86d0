package com.hp.asi.core.api.invocation;

/**
 * Parent of all exceptions that are related to the invocation of jobs.
 */
public class InvocationException extends Exception
{
    /**
     * Add serialVersionUID for serialization
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Checked base of all job invocation exceptions, so callers can catch them with one clause.
	 */
	public InvocationException()
    {
    }

    public InvocationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InvocationException(String message)
    {
        super(message);
    }

    public InvocationException(Throwable cause)
    {
        super(cause);
    }
}
