package com.hp.asi.core.util;

/**
 * Thrown by methods that need to create a directory so the caller can determine what to do with the creation issue.
 */
public class CreateDirectoryFailedException extends Exception {
    /**
     * generated serial version
     */
    private static final long serialVersionUID = 1L;

    public CreateDirectoryFailedException() {
    }

    /**
     * @param message
     * @param cause
     */
    public CreateDirectoryFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     */
    public CreateDirectoryFailedException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public CreateDirectoryFailedException(Throwable cause) {
        super(cause);
    }
}
