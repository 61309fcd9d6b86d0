/*
 * Signals a job step mismatch through the CfgException hierarchy. Its four constructors only
 * forward message and cause, so the exception carries no data of its own.
 */
package com.hp.asi.core.api.config;

public class CfgJobStepMismatchException extends CfgException
{
    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 1L;

    public CfgJobStepMismatchException()
    {
        super();
    }

    public CfgJobStepMismatchException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CfgJobStepMismatchException(String message)
    {
        super(message);
    }

    public CfgJobStepMismatchException(Throwable cause)
    {
        super(cause);
    }
}
