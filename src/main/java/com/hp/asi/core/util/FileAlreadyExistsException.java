package com.hp.asi.core.util;

/**
 * Thrown by methods that need to create a file so the caller can determine what to do with the creation issue.
 */
public class FileAlreadyExistsException extends Exception {
    /**
     * generated serial version
     */
    private static final long serialVersionUID = 1L;

    public FileAlreadyExistsException() {
    }

    /**
     * @param message
     * @param cause
     */
    public FileAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message
     */
    public FileAlreadyExistsException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public FileAlreadyExistsException(Throwable cause) {
        super(cause);
    }
}
