package com.hp.asi.core.util;

/**
 * Thrown when a script cannot be obtained, so the caller can determine what to do with the issue.
 */
public class GetScriptFailedException extends Exception {
    /**
     * generated serial version
     */
    private static final long serialVersionUID = 1L;

    public GetScriptFailedException() {
    }

    /**
     * @param message
     * @param cause
     */
    public GetScriptFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     */
    public GetScriptFailedException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public GetScriptFailedException(Throwable cause) {
        super(cause);
    }
}
