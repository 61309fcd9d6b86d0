package com.hp.asi.core.api.invocation;

/**
 * Denotes the caller attempted to re-run a job step.
 */
public class NotNextStepException extends InvocationException
{
    /**
     * Add serialVersionUID for serialization
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Thrown by invokeJobStep when a step would be run again instead of advancing to the next.
	 */
	public NotNextStepException()
    {
    }

    public NotNextStepException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NotNextStepException(String message)
    {
        super(message);
    }

    public NotNextStepException(Throwable cause)
    {
        super(cause);
    }
}
