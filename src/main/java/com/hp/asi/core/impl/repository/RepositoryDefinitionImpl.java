package com.hp.asi.core.impl.repository;

import java.io.ObjectStreamException;

/**
 * Base of the objects read from the definitions file (types, their parameters, queries, job
 * types and their steps). They are never written to the saved state: a stored object refers to
 * one by its key, which is resolved against the definitions read at start.
 */
abstract class RepositoryDefinitionImpl extends RepositoryObjectImpl {

    private static final long serialVersionUID = 1L;

    final String key;
    final String name;
    String description;

    RepositoryDefinitionImpl(String id, String key, String name) {
        super(id);
        this.key = key;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    Object writeReplace() throws ObjectStreamException {
        return new RepositoryDefinitions.Reference(key);
    }
}
