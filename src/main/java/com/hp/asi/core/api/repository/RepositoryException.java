package com.hp.asi.core.api.repository;

/**
 * This exception is thrown when a general persistence error occurs.  
 */

public class RepositoryException extends RuntimeException {

    /**
     * Base of NotRemovableException, PersistenceNotInitializedException and
     * RepositoryCannotModifyException. Catching it catches all three, but not
     * PersistenceFailedException or AlreadyModifiedException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new RepositoryException.
     */

    public RepositoryException() {
        // Create an exception with a null message and no cause.
    }

    /**
     * Creates a new RepositoryException.
     * 
     * message: the exception message
     * cause: the exception cause
     */

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RepositoryException.
     * 
     * message: the exception message
     */

    public RepositoryException(String message) {
        super(message);
    }

    /**
     * Creates a new RepositoryException.
     * 
     * cause: the exception cause
     */

    public RepositoryException(Throwable cause) {
        super(cause);
    }
}
