package com.hp.asi.core.api.repository;

/**
 * This exception is thrown when an entity or other object cannot be removed. It
 * indicates that other entities contain references to the entity, and that it
 * cannot be removed until those references are removed.
 */

public class NotRemovableException extends RepositoryException {

    /**
     * Unchecked through RepositoryException. It is declared by removeEntity, removeJob and
     * removeConfiguraton, but the compiler does not force callers to catch it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new NotRemovableException.
     */

    public NotRemovableException() {
        // Create an exception with a null message and no cause.
    }

    /**
     * Creates a new NotRemovableException.
     * 
     * message: the exception message
     * cause: the exception cause
     */

    public NotRemovableException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new NotRemovableException.
     * 
     * message: the exception message
     */

    public NotRemovableException(String message) {
        super(message);
    }

    /**
     * Creates a new NotRemovableException.
     * 
     * cause: the exception cause
     */

    public NotRemovableException(Throwable cause) {
        // Per Throwable, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }
}
