/*
 * Ties a configuration type's parameter definition to its owning type, passing identifier, key and
 * name to the shared type-parameter base; RepositoryDefinitions creates these while reading the
 * file and then sets the remaining fields.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;

/**
 * A parameter defined by a configuration type.
 */
class RepositoryConfigurationTypeParameterImpl extends RepositoryTypeParameterImpl<RepositoryConfigurationType>
        implements RepositoryConfigurationTypeParameter {

    private static final long serialVersionUID = 1L;

    RepositoryConfigurationTypeParameterImpl(String id, String key, String name,
            RepositoryConfigurationType owner) {
        super(id, key, name, owner);
    }
}
