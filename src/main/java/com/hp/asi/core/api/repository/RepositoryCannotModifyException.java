package com.hp.asi.core.api.repository;

/**
 * This exception is thrown when an entity or other object cannot be modified. It
 * indicates that an attempt was made to update a field, or other attribute, that
 * is protected from change. 
 */

public class RepositoryCannotModifyException extends RepositoryException {

    /**
     * Subclass of RepositoryException and so unchecked. A catch of RepositoryException also
     * catches this, so catch this first when it needs separate handling.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new RepositoryCannotModifyException.
     */

    public RepositoryCannotModifyException() {
        // Create an exception with a null message and no cause.
    }

    /**
     * Creates a new RepositoryCannotModifyException.
     * 
     * message: the exception message
     * cause: the exception cause
     */

    public RepositoryCannotModifyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RepositoryCannotModifyException.
     * 
     * message: the exception message
     */

    public RepositoryCannotModifyException(String message) {
        super(message);
    }

    /**
     * Creates a new RepositoryCannotModifyException.
     * 
     * cause: the exception cause
     */

    public RepositoryCannotModifyException(Throwable cause) {
        // Per Throwable, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }
}
