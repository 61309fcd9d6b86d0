/*
 * Checked exception for a timed-out SSH command; each constructor hands its message and cause
 * straight to Exception.
 */
package com.hp.asi.core.api.remote;

public class SSHTimedOutException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Leaves both message and cause null.
     */
    public SSHTimedOutException() {
    }

    public SSHTimedOutException(String message) {
        super(message);
    }

    public SSHTimedOutException(String message, Throwable cause) {
        super(message, cause);
    }

    public SSHTimedOutException(Throwable cause) {
        super(cause);
    }
}
