package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.common.DataType;
import com.hp.asi.core.api.repository.RepositoryEntityType;

/**
 * Base of the parameters defined by entity types, configuration types and queries. A parameter
 * that names an entity type holds entities; any other holds values.
 */
abstract class RepositoryTypeParameterImpl<O> extends RepositoryDefinitionImpl {

    private static final long serialVersionUID = 1L;

    final O owner;
    RepositoryEntityType entityType;
    boolean encrypted;
    boolean userInput = true;
    boolean optional;
    int minQuantity = 1;
    int maxQuantity = 1;

    RepositoryTypeParameterImpl(String id, String key, String name, O owner) {
        super(id, key, name);
        this.owner = owner;
    }

    public O getOwner() {
        return owner;
    }

    public RepositoryEntityType getEntityType() {
        return entityType;
    }

    public boolean isValueType() {
        return entityType == null;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isUserInput() {
        return userInput;
    }

    public boolean isOptional() {
        return optional;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    /**
     * The definitions name no data type; DataType has no constant to give.
     */
    public DataType getDataType() {
        return null;
    }
}
