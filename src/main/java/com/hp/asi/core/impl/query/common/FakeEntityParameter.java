/*
 * In-memory parameter attached to a query entity, holding either string values or referenced
 * entities according to its type parameter. Value kind, data type, encryption and user-input flags
 * are all delegated to that type parameter, so it must be non-null.
 */
package com.hp.asi.core.impl.query.common;

import com.hp.asi.core.api.common.DataType;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;

import java.util.ArrayList;
import java.util.List;

public class FakeEntityParameter implements RepositoryEntityParameter {

    private static String FAKE_ENTITY_PARAMETER = "FAKE ENTITY PARAMETER ";

    private String fakeId;
    RepositoryEntity owner;
    RepositoryEntityTypeParameter parameterType;
    List<String> values;
    List<RepositoryEntity> entities;

    /**
     * entities becomes an empty list when null is passed, while values is stored as given and may
     * be null. Both lists are kept by reference, not copied.
     */
    public FakeEntityParameter (RepositoryEntity owner, RepositoryEntityTypeParameter parameterType,
            List<String> values, List<RepositoryEntity> entities) {
        this.entities = new ArrayList<RepositoryEntity> ();
        // A fixed prefix followed by a random double, distinct from any repository id.
        this.fakeId = FAKE_ENTITY_PARAMETER + Math.random();
        this.owner = owner;
        this.parameterType = parameterType;
        this.values = values;
        if (null != entities) {
            this.entities = entities;
        }
    }

    @Override
    public RepositoryEntityTypeParameter getType () {
        return parameterType;
    }

    @Override
    public String getId () {
        return fakeId;
    }

    @Override
    public boolean isValueType () {
        return parameterType.isValueType ();
    }

    @Override
    public RepositoryEntity getOwner () {
        return owner;
    }

    @Override
    public DataType getDataType () {
        return parameterType.getDataType ();
    }

    @Override
    public boolean isEncrypted () {
        return parameterType.isEncrypted ();
    }

    @Override
    public boolean isUserInput () {
        return parameterType.isUserInput ();
    }

    @Override
    public List<RepositoryEntity> getEntities () {
        return entities;
    }

    @Override
    public List<String> getValues () {
        return values;
    }

    /**
     * Both setters replace the stored list reference without copying.
     */
    @Override
    public void setEntities (List<RepositoryEntity> values) {
        this.entities = values;
    }

    @Override
    public void setValues (List<String> values) {
        this.values = values;
    }

    /**
     * Returns null; the parameter name is reached through getType().getName(), as
     * BaseQueryEntity's name lookup does.
     */
    @Override
    public String getName () {
        return null;
    }

}
