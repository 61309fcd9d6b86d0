/*
 * Checked exception for a failed password change in the config package that carries a
 * FailureReason code beside the usual message and cause. It extends Exception directly, not
 * CfgException, so a catch of CfgException does not catch it.
 */
package com.hp.asi.core.api.config;

public class CfgChangePasswordFailedException extends Exception  {
	
	private static final long serialVersionUID = 1L;
	
	public enum FailureReason {
		ACCESS_DENIED,INVALID_PASSWORD,PASSWORD_TOO_SHORT, OTHER
	};
	/**
	 * Public, and set by every constructor. getFailureReason returns the same value, including
	 * null if null was passed.
	 */
	public FailureReason reason;

	public CfgChangePasswordFailedException(FailureReason reason) {
        super();
        this.reason = reason;
	}

	public CfgChangePasswordFailedException(FailureReason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
	}

	public CfgChangePasswordFailedException(FailureReason reason, String message) {
        super(message);
        this.reason = reason;
	}

	public CfgChangePasswordFailedException(FailureReason reason, Throwable cause) {
        super(cause);
        this.reason = reason;
	}
	
    public FailureReason getFailureReason() {
        return this.reason;
    }

}
