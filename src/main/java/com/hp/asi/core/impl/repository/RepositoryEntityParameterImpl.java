/*
 * Binds one entity value to its owning entity and its type parameter through the generic
 * value-parameter base; the factory reads owner to find the entity a reference comes from.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryEntityParameter;

/**
 * The stored value of one parameter of an entity.
 */
class RepositoryEntityParameterImpl
        extends RepositoryValueParameterImpl<RepositoryEntityImpl, RepositoryEntityTypeParameterImpl>
        implements RepositoryEntityParameter {

    private static final long serialVersionUID = 1L;

    RepositoryEntityParameterImpl(String id, RepositoryEntityImpl owner, RepositoryEntityTypeParameterImpl type) {
        super(id, owner, type);
    }
}
