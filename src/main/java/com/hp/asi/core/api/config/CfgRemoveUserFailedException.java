/*
 * Reports a failed user removal together with a FailureReason. It extends Exception directly
 * rather than CfgException, so a handler that catches only CfgException does not catch it. Each
 * constructor delegates message and cause, then stores the reason.
 */
package com.hp.asi.core.api.config;

public class CfgRemoveUserFailedException extends Exception
{
    public enum FailureReason
    {
        ACCESS_DENIED, NOT_REMOVABLE, USER_DOES_NOT_EXIST, OTHER
    };

    private static final long serialVersionUID = 1L;

    /**
     * Public and non-final, so the reason can be reassigned after construction; no constructor
     * checks it for null.
     */
    public FailureReason reason;

    public CfgRemoveUserFailedException(FailureReason reason)
    {
        super();
        this.reason = reason;
    }

    public CfgRemoveUserFailedException(
        FailureReason reason,
        String message,
        Throwable cause)
    {
        super(message, cause);
        this.reason = reason;
    }

    public CfgRemoveUserFailedException(
        FailureReason reason,
        String message)
    {
        super(message);
        this.reason = reason;
    }

    public CfgRemoveUserFailedException(
        FailureReason reason,
        Throwable cause)
    {
        super(cause);
        this.reason = reason;
    }

    public FailureReason getFailureReason()
    {
        return reason;
    }
}
