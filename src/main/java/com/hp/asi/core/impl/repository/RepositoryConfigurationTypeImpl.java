package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration type read from the definitions file.
 */
class RepositoryConfigurationTypeImpl
        extends RepositoryTypeImpl<RepositoryConfigurationTypeImpl, RepositoryConfigurationTypeParameter>
        implements RepositoryConfigurationType {

    private static final long serialVersionUID = 1L;

    final List<RepositoryConfigurationTypeImpl> subTypes = new ArrayList<RepositoryConfigurationTypeImpl>();

    RepositoryConfigurationTypeImpl(String id, String key, String name) {
        super(id, key, name);
    }

    /**
     * The types naming this one as their super type, in definition order.
     */
    public List<RepositoryConfigurationType> getSubTypes() {
        return new ArrayList<RepositoryConfigurationType>(subTypes);
    }
}
