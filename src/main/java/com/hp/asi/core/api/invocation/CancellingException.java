package com.hp.asi.core.api.invocation;

/**
 * Denotes the job is being cancelled and the cancel can not take place.
 */
public class CancellingException extends InvocationException
{
    /**
     * Add serialVersionUID for serialization
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Thrown when the job is in the middle of cancelling. The no-argument form leaves message and
	 * cause null.
	 */
	public CancellingException()
    {
    }

    public CancellingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CancellingException(String message)
    {
        super(message);
    }

    public CancellingException(Throwable cause)
    {
        super(cause);
    }
}
