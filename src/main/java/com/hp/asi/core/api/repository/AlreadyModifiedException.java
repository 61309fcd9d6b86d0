package com.hp.asi.core.api.repository;

/**
 * This runtime exception is used when an entity or other object managed by
 * Core has been modified by another user.
 */

public class AlreadyModifiedException extends RuntimeException {

    /**
     * Unchecked exception, so callers of updateConfiguration are not forced to catch it, even
     * though it reports a concurrent change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new AlreadyModifiedException.
     */

    public AlreadyModifiedException() {
        // Create an exception with a null message and no cause.
    }

    /**
     * Creates a new AlreadyModifiedException.
     * 
     * message: the exception message
     * cause: the exception cause
     */

    public AlreadyModifiedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new AlreadyModifiedException.
     * 
     * message: the exception message
     */

    public AlreadyModifiedException(String message) {
        super(message);
    }

    /**
     * Creates a new AlreadyModifiedException.
     * 
     * cause: the exception cause
     */

    public AlreadyModifiedException(Throwable cause) {
        // Per Throwable, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }
}
