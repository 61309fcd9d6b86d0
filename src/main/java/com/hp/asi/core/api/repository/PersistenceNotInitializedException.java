package com.hp.asi.core.api.repository;

/**
 * This exception is thrown when persistence has not been initialized.
 */

public class PersistenceNotInitializedException extends RepositoryException {

    /**
     * Subclass of RepositoryException. A catch block meant only for this must come before any
     * catch of RepositoryException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new PersistenceNotInitializedException.
     */

    public PersistenceNotInitializedException() {
        // Create an exception with a null message and no cause.
    }

    /**
     * Creates a new PersistenceNotInitializedException.
     * 
     * message: the exception message
     * cause: the exception cause
     */

    public PersistenceNotInitializedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new PersistenceNotInitializedException.
     * 
     * message: the exception message
     */

    public PersistenceNotInitializedException(String message) {
        super(message);
    }

    /**
     * Creates a new PersistenceNotInitializedException.
     * 
     * cause: the exception cause
     */

    public PersistenceNotInitializedException(Throwable cause) {
        // Per Throwable, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }
}
