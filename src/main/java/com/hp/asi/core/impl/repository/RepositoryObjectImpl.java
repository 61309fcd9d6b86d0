package com.hp.asi.core.impl.repository;

import java.io.Serializable;

/**
 * Base of every repository object: an identifier of the form
 * <code>&lt;ImplClass&gt;_&lt;integer&gt;</code>, which also decides equality.
 */
abstract class RepositoryObjectImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    final String id;

    RepositoryObjectImpl(String id) {
        this.id = id;
    }

    /**
     * The identifier numbered n for objects of the class.
     */
    static String id(Class<?> implClass, int n) {
        return implClass.getSimpleName() + "_" + n;
    }

    public String getId() {
        return id;
    }

    public abstract String getName();

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && id != null
                && id.equals(((RepositoryObjectImpl) other).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
