/*
 * Binds one configuration value to the configuration that owns it and to the type parameter it
 * stores a value for; the identifier and both links go straight to the generic value-parameter
 * base.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryConfigurationParameter;

/**
 * The stored value of one parameter of a configuration.
 */
class RepositoryConfigurationParameterImpl
        extends RepositoryValueParameterImpl<RepositoryConfigurationImpl, RepositoryConfigurationTypeParameterImpl>
        implements RepositoryConfigurationParameter {

    private static final long serialVersionUID = 1L;

    RepositoryConfigurationParameterImpl(String id, RepositoryConfigurationImpl owner,
            RepositoryConfigurationTypeParameterImpl type) {
        super(id, owner, type);
    }
}
