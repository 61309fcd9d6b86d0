package com.hp.asi.core.api.repository;

/**
 * This runtime exception is thrown when persisting an entity or other object
 * fails.
 */

public class PersistenceFailedException extends RuntimeException {

    /**
     * Extends RuntimeException directly, not RepositoryException, so a catch of
     * RepositoryException does not catch this.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new PersistenceFailedException.
     */

    public PersistenceFailedException() {
        // Create an exception with a null message and no cause.
    }

    /**
     * Creates a new PersistenceFailedException.
     * 
     * message: the exception message
     * cause: the exception cause
     */

    public PersistenceFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new PersistenceFailedException.
     * 
     * message: the exception message
     */

    public PersistenceFailedException(String message) {
        super(message);
    }

    /**
     * Creates a new PersistenceFailedException.
     * 
     * cause: the exception cause
     */

    public PersistenceFailedException(Throwable cause) {
        // Per Throwable, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }
}
