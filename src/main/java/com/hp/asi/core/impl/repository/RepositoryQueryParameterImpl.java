package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryQuery;
import com.hp.asi.core.api.repository.RepositoryQueryParameter;

/**
 * A parameter of a query; its name is the key the query class reads.
 */
class RepositoryQueryParameterImpl extends RepositoryTypeParameterImpl<RepositoryQuery>
        implements RepositoryQueryParameter {

    private static final long serialVersionUID = 1L;

    RepositoryQueryParameterImpl(String id, String key, String name, RepositoryQuery owner) {
        super(id, key, name, owner);
    }
}
