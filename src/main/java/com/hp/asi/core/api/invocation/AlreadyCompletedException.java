package com.hp.asi.core.api.invocation;

/**
 * Denotes the job is already in a completion state.
 */
public class AlreadyCompletedException extends InvocationException
{
    /**
     * Add serialVersionUID for serialization
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Thrown by InvocationFactory calls when the job has already finished. The no-argument form
	 * leaves message and cause null.
	 */
	public AlreadyCompletedException()
    {
    }

    public AlreadyCompletedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AlreadyCompletedException(String message)
    {
        super(message);
    }

    public AlreadyCompletedException(Throwable cause)
    {
        super(cause);
    }
}
