/*
 * Checked exception for a failed password change that carries a FailureReason code, so callers can
 * branch on the reason rather than parse the message. Each constructor pairs the reason with one
 * of the usual message and cause options.
 */
package com.hp.asi.core.api.authenticate;

public class ChangePasswordFailedException extends Exception  {
	
	private static final long serialVersionUID = 1L;
	
	public enum FailureReason {
		ACCESS_DENIED,INVALID_PASSWORD,PASSWORD_TOO_SHORT, OTHER
	};
	/**
	 * Public, and set by every constructor. getFailureReason returns the same value; a null reason
	 * passed in stays null.
	 */
	public FailureReason reason;

	public ChangePasswordFailedException(FailureReason reason) {
        super();
        this.reason = reason;
	}

	public ChangePasswordFailedException(FailureReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
	}

	public ChangePasswordFailedException(FailureReason reason, String message) {
        super(message);
        this.reason = reason;
	}

	public ChangePasswordFailedException(FailureReason reason, Throwable cause) {
        super(cause);
        this.reason = reason;
	}
	
    public FailureReason getFailureReason() {
        return this.reason;
    }

}
