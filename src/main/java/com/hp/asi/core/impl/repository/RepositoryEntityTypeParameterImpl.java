/*
 * Links an entity type's parameter definition to the entity type that owns it; identifier, key and
 * name pass to the type-parameter base, and RepositoryDefinitions fills the other fields
 * afterwards.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;

/**
 * A parameter defined by an entity type.
 */
class RepositoryEntityTypeParameterImpl extends RepositoryTypeParameterImpl<RepositoryEntityType>
        implements RepositoryEntityTypeParameter {

    private static final long serialVersionUID = 1L;

    RepositoryEntityTypeParameterImpl(String id, String key, String name, RepositoryEntityType owner) {
        super(id, key, name, owner);
    }
}
