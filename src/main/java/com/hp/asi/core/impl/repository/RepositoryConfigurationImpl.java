/*
 * Holds a configuration together with its type and one value parameter for each entry the type's
 * getParameters returns. The parameters are built in the constructor, in that order, and each
 * takes a fresh identifier from the shared state. Values are looked up either by parameter name or
 * by the type parameter they were made for. Both lookups are linear scans that return the first
 * match, or null.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationParameter;
import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored configuration, with one parameter for every parameter of its type, inherited ones
 * included.
 */
class RepositoryConfigurationImpl extends RepositoryItemImpl implements RepositoryConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * The parameter list below is derived from this type only in the constructor.
     */
    final RepositoryConfigurationTypeImpl type;
    final List<RepositoryConfigurationParameterImpl> parameters = new ArrayList<RepositoryConfigurationParameterImpl>();

    RepositoryConfigurationImpl(RepositoryState state, String name, String description,
            RepositoryConfigurationTypeImpl type) {
        super(state, RepositoryConfigurationImpl.class, name, description);
        this.type = type;
        for (RepositoryConfigurationTypeParameter parameterType : type.getParameters()) {
            // The cast requires every parameter the type returns to be a
            // RepositoryConfigurationTypeParameterImpl; any other implementation fails here with
            // ClassCastException.
            parameters.add(new RepositoryConfigurationParameterImpl(
                    state.newId(RepositoryConfigurationParameterImpl.class), this,
                    (RepositoryConfigurationTypeParameterImpl) parameterType));
        }
    }

    public RepositoryConfigurationType getType() {
        return type;
    }

    public List<RepositoryConfigurationParameter> getConfigurationParameters() {
        // A copy, so callers cannot add or remove parameters of the stored configuration, but the
        // parameter objects in it are the stored ones.
        return new ArrayList<RepositoryConfigurationParameter>(parameters);
    }

    public RepositoryConfigurationParameter getParameter(String name) {
        for (RepositoryConfigurationParameterImpl parameter : parameters) {
            if (parameter.getName().equals(name)) {
                return parameter;
            }
        }
        return null;
    }

    RepositoryConfigurationParameterImpl getParameter(RepositoryConfigurationTypeParameter parameterType) {
        for (RepositoryConfigurationParameterImpl parameter : parameters) {
            // Compares with equals on the type parameter; gives null when no parameter was built
            // for that type parameter.
            if (parameter.type.equals(parameterType)) {
                return parameter;
            }
        }
        return null;
    }
}
