package com.hp.asi.core.api.query;

import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.repository.RepositoryEntity;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This interface provides a way for calling clients to search for storage
 * entities based on user defined search properties.
 */

public interface Query {

    /**
     * Executes a query or searches for storage entities based on user defined
     * searches and parameters. The method returns a list of storage entities as
     * defined by a user defined query run against the appropriate data source.
     * 
     * queryId: a user assigned identifier for the query
     * queryType: the entity type that the query will return
     * queryParameters:  a map of search criteria
     * Returns: a list of objects representing the storage entities
     * Throws: CfgException if there was a problem with the query configuration
     */

    public List<QueryResult> executeQuery(String queryId, String queryType,
            Map<String, List<Object>> queryParameters) throws CfgException;

    /**
     * Completes a query by storing RepositoryEntities for the specified QueryResults
     * in a database repository. This method check for
     * existing items first and updates the timestamp if needed. If the timestamp
     * is newer than the previously
     * recorded value then properties for the item are updated if they
     * are changed.  Results left unchanged from previous executions are not updated.
     * Items no longer found will be removed. It is assumed that a handshaking
     * is required to ensure that any references are satisfied before removal.
     * 
     * queryResults: a list of storage entities that have been discovered
     * timestamp: the time that the query was executed
     * Returns: a list that represents the entities that were added, changed or removed
     */

    public List<RepositoryEntity> completeQuery(
            List<QueryResult> queryResults, Date timestamp);
}
