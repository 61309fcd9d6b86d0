package com.hp.asi.core.api.repository;

/**
 * This exception is thrown when an entity cannot be removed as part of an
 * entity refresh operation. It indicates that other entities contain references
 * to the entity, and that it cannot be checked (through the corresponding API)
 * for removal. Deleting this entity during an automatic procedure may result in
 * other entities containing dangling references.
 */

public class EntityNotRemovableException extends Exception {

    /**
     * Checked exception. NotRemovableException extends the unchecked RepositoryException instead,
     * so the two are caught differently.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new EntityNotRemovableException.
     */

    public EntityNotRemovableException() {
        // Create an exception with a null message and no cause.
    }

    /**
     * Creates a new EntityNotRemovableException.
     * 
     * message: the exception message
     * cause: the exception cause
     */
    
    public EntityNotRemovableException(String message, Throwable cause) {
        // Keeps the cause chain for the reference lookup that blocked the removal.
        super(message, cause);
    }

    /**
     * Creates a new EntityNotRemovableException.
     * 
     * message: the exception message
     */
    
    public EntityNotRemovableException(String message) {
        super(message);
    }

    /**
     * Creates a new EntityNotRemovableException.
     * 
     * cause: the exception cause
     */
    
    public EntityNotRemovableException(Throwable cause) {
        // Per Throwable, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }
}
