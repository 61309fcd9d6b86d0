package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of entity and configuration types: a type may be abstract and may have a super type,
 * whose parameters it inherits ahead of its own.
 */
abstract class RepositoryTypeImpl<T extends RepositoryTypeImpl<T, P>, P extends RepositoryParameter>
        extends RepositoryDefinitionImpl {

    private static final long serialVersionUID = 1L;

    boolean abstractType;
    T superType;
    final List<P> ownParameters = new ArrayList<P>();

    RepositoryTypeImpl(String id, String key, String name) {
        super(id, key, name);
    }

    public boolean isAbstract() {
        return abstractType;
    }

    public T getSuperType() {
        return superType;
    }

    /**
     * Inherited parameters first, then this type's own, each in definition order.
     */
    public List<P> getParameters() {
        List<P> parameters = new ArrayList<P>();
        if (superType != null) {
            parameters.addAll(superType.getParameters());
        }
        parameters.addAll(ownParameters);
        return parameters;
    }

    public P getParameter(String parameterName) {
        for (P parameter : getParameters()) {
            if (parameter.getName().equals(parameterName)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * True when this type is the given one or inherits from it.
     */
    boolean isA(RepositoryTypeImpl<?, ?> type) {
        for (RepositoryTypeImpl<?, ?> t = this; t != null; t = t.superType) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }
}
