/*
 * Pairs a description with an entity, with no setters. BaseQuery.completeQuery reads only the
 * entity, which may be a FakeEntity or UpdateEntity placeholder awaiting commit.
 */
package com.hp.asi.core.impl.query.common;

import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.RepositoryEntity;

public class QueryResultImpl implements QueryResult {

    private String description;
    private RepositoryEntity entity;
    
    public QueryResultImpl (String description, RepositoryEntity entity) {
        this.description = description;
        this.entity = entity;
    }
    
    @Override
    public String getDescription () {
        return description;
    }

    @Override
    public RepositoryEntity getEntity () {
        return entity;
    }

}
