/*
 * Holds an entity with its type and one value parameter for each entry its type's getParameters
 * returns. These parameters are built in the constructor with fresh identifiers from the shared
 * state. Lookups scan that list linearly, by type parameter or by name, and return the first match
 * or null. getParameters hands out a copy of the list, so callers cannot change which parameters
 * the entity has.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored entity, with one parameter for every parameter of its type.
 */
class RepositoryEntityImpl extends RepositoryItemImpl implements RepositoryEntity {

    private static final long serialVersionUID = 1L;

    final RepositoryEntityTypeImpl type;
    final List<RepositoryEntityParameterImpl> parameters = new ArrayList<RepositoryEntityParameterImpl>();

    RepositoryEntityImpl(RepositoryState state, String name, String description, RepositoryEntityTypeImpl type) {
        super(state, RepositoryEntityImpl.class, name, description);
        this.type = type;
        // The cast requires the type to return only RepositoryEntityTypeParameterImpl instances;
        // anything else fails with ClassCastException.
        for (RepositoryEntityTypeParameter parameterType : type.getParameters()) {
            parameters.add(new RepositoryEntityParameterImpl(state.newId(RepositoryEntityParameterImpl.class),
                    this, (RepositoryEntityTypeParameterImpl) parameterType));
        }
    }

    public RepositoryEntityType getType() {
        return type;
    }

    public List<? extends RepositoryEntityParameter> getParameters() {
        return new ArrayList<RepositoryEntityParameterImpl>(parameters);
    }

    public RepositoryEntityParameter getParameter(RepositoryEntityTypeParameter entityParameterType) {
        for (RepositoryEntityParameterImpl parameter : parameters) {
            // Compares with equals on the type parameter; null when the entity has no value for
            // it, which the factory's matching treats as no match.
            if (parameter.type.equals(entityParameterType)) {
                return parameter;
            }
        }
        return null;
    }

    public RepositoryEntityParameter getParameter(String parameterName) {
        for (RepositoryEntityParameterImpl parameter : parameters) {
            // Exact, case-sensitive name match; the factory's string-keyed filters resolve
            // parameters through this.
            if (parameter.getName().equals(parameterName)) {
                return parameter;
            }
        }
        return null;
    }
}
