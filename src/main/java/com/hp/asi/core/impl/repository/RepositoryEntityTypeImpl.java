/*
 * An entity type needs nothing beyond the shared type base, which takes identifier, key and name;
 * RepositoryDefinitions sets abstractness, super type and own parameters after construction.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;

/**
 * An entity type read from the definitions file.
 */
class RepositoryEntityTypeImpl extends RepositoryTypeImpl<RepositoryEntityTypeImpl, RepositoryEntityTypeParameter>
        implements RepositoryEntityType {

    private static final long serialVersionUID = 1L;

    RepositoryEntityTypeImpl(String id, String key, String name) {
        super(id, key, name);
    }
}
