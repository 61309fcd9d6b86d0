package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.common.DataType;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.util.RepositoryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the stored parameters of entities and configurations: one per parameter of the
 * owner's type, holding values (null kept) or entities. A change is a change of the owner.
 */
abstract class RepositoryValueParameterImpl<O extends RepositoryItemImpl, T extends RepositoryTypeParameterImpl<?>>
        extends RepositoryObjectImpl {

    private static final long serialVersionUID = 1L;

    final O owner;
    final T type;
    private List<String> values = new ArrayList<String>();
    private List<RepositoryEntity> entities = new ArrayList<RepositoryEntity>();

    RepositoryValueParameterImpl(String id, O owner, T type) {
        super(id);
        this.owner = owner;
        this.type = type;
    }

    public O getOwner() {
        return owner;
    }

    public T getType() {
        return type;
    }

    public String getName() {
        return type.getName();
    }

    public boolean isValueType() {
        return type.isValueType();
    }

    public boolean isEncrypted() {
        return type.isEncrypted();
    }

    public boolean isUserInput() {
        return type.isUserInput();
    }

    public DataType getDataType() {
        return type.getDataType();
    }

    public List<String> getValues() {
        synchronized (owner.state) {
            return new ArrayList<String>(values);
        }
    }

    public List<RepositoryEntity> getEntities() {
        synchronized (owner.state) {
            return new ArrayList<RepositoryEntity>(entities);
        }
    }

    public void setValues(List<String> newValues) {
        synchronized (owner.state) {
            values = texts(newValues);
            owner.changed();
        }
    }

    public void setEntities(List<RepositoryEntity> newEntities) {
        synchronized (owner.state) {
            entities = storedEntities(newEntities);
            owner.changed();
        }
    }

    /**
     * Replaces the content without saving: entities go to the entities, anything else to the
     * values. Callers hold the lock.
     */
    void assign(List<Object> content) {
        List<Object> newValues = new ArrayList<Object>();
        List<Object> newEntities = new ArrayList<Object>();
        for (Object value : content) {
            (value instanceof RepositoryEntity ? newEntities : newValues).add(value);
        }
        values = texts(newValues);
        entities = storedEntities(newEntities);
    }

    /**
     * The values as text cut at the value limit, null kept.
     */
    private static List<String> texts(List<?> content) {
        List<String> texts = new ArrayList<String>();
        for (Object value : content) {
            texts.add(value == null ? null : RepositoryState.truncate(String.valueOf(value),
                    RepositoryHelper.MAX_PARAMETER_VALUE_LENGTH));
        }
        return texts;
    }

    /**
     * The stored instances of the given entities; entities the repository does not hold are
     * left out.
     */
    private List<RepositoryEntity> storedEntities(List<?> content) {
        List<RepositoryEntity> stored = new ArrayList<RepositoryEntity>();
        for (Object entity : content) {
            RepositoryEntityImpl found = owner.state.entities.get(((RepositoryEntity) entity).getId());
            if (found != null) {
                stored.add(found);
            }
        }
        return stored;
    }

    /**
     * True when this parameter holds the value: for an entity, one of the same identifier, else
     * the value's text. Callers hold the lock.
     */
    boolean holds(Object value) {
        if (value instanceof RepositoryEntity) {
            for (RepositoryEntity entity : entities) {
                if (entity.getId().equals(((RepositoryEntity) value).getId())) {
                    return true;
                }
            }
            return false;
        }
        return values.contains(value == null ? null : RepositoryState.truncate(String.valueOf(value),
                RepositoryHelper.MAX_PARAMETER_VALUE_LENGTH));
    }
}
