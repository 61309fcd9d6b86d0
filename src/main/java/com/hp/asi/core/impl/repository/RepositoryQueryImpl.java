package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryQuery;
import com.hp.asi.core.api.repository.RepositoryQueryParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A query read from the definitions file: the class that runs it, the entity type it finds and
 * its parameters.
 */
class RepositoryQueryImpl extends RepositoryDefinitionImpl implements RepositoryQuery {

    private static final long serialVersionUID = 1L;

    String queryClass;
    RepositoryEntityType entityType;
    final List<RepositoryQueryParameter> parameters = new ArrayList<RepositoryQueryParameter>();

    RepositoryQueryImpl(String id, String key, String name) {
        super(id, key, name);
    }

    public String getQueryClass() {
        return queryClass;
    }

    public RepositoryEntityType getEntityType() {
        return entityType;
    }
}
