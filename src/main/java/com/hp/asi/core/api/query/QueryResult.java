package com.hp.asi.core.api.query;

import com.hp.asi.core.api.repository.RepositoryEntity;

/**
 * This interface represents the result of a query operation.
 */

public interface QueryResult {

    /**
     * Returns the object representing the storage entity.
     * Returns: the object
     */
    
    public RepositoryEntity getEntity();
    
    /**
     * Returns a description of the storage entity.
     * Returns: a string with the description
     */
    
    public String getDescription();
    
}
