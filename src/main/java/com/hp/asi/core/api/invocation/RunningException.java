package com.hp.asi.core.api.invocation;

/**
 * Exception denotes that the job is already running.
 */
public class RunningException extends InvocationException
{
    /**
     * Add serialVersionUID for serialization
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Thrown when the job is already running. The no-argument form leaves message and cause null.
	 */
	public RunningException()
    {
    }

    public RunningException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public RunningException(String message)
    {
        super(message);
    }

    public RunningException(Throwable cause)
    {
        super(cause);
    }
}
