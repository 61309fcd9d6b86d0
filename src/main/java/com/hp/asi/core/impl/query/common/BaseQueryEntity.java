/*
 * Holds an entity's name, description, type, timestamp and parameters in memory, turning the
 * constructor's parameter map into FakeEntityParameter objects owned by this entity. The setters
 * change only these fields. BaseQuery later reads them to create or update real repository
 * entities.
 */
package com.hp.asi.core.impl.query.common;

import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class BaseQueryEntity implements RepositoryEntity {

    private String fakeId;
    private String name;
    private String description;
    private RepositoryEntityType entityType;
    private List<FakeEntityParameter> parameters;
    private Date lastModified;
    
    /**
     * parameters must be non-null. Each map entry becomes one FakeEntityParameter, in the map's
     * iteration order, holding a fresh copy of the entry's list. Value-type entries are read as
     * String lists and others as entity lists, so an element of the wrong class fails with
     * ClassCastException while copying.
     */
    public BaseQueryEntity (String fakeId, String name, String description, Map<RepositoryEntityTypeParameter, List<Object>> parameters,
            RepositoryEntityType entityType, Date lastModified) {
        this.fakeId = fakeId;
        this.name = name;
        this.description = description;
        this.entityType = entityType;
        this.parameters = new ArrayList<FakeEntityParameter> ();
        this.lastModified = lastModified;

        for (Map.Entry<RepositoryEntityTypeParameter, List<Object>> entry : parameters.entrySet ()) {
            RepositoryEntityTypeParameter type = entry.getKey ();
            if (type.isValueType ()) {
                List<String> tempValues = new ArrayList<String> ();
                for (String value : (List<String>) (List<?>) entry.getValue ()) {
                    tempValues.add (value);
                }
                FakeEntityParameter newParm = new FakeEntityParameter (this, type, tempValues, null);
                this.parameters.add (newParm);
            } else {
                List<RepositoryEntity> tempEntities = new ArrayList<RepositoryEntity> ();
                for (RepositoryEntity value : (List<RepositoryEntity>) (List<?>) entry.getValue ()) {
                    tempEntities.add (value);
                }
                FakeEntityParameter newParm = new FakeEntityParameter (this, type, null,
                        tempEntities);
                this.parameters.add (newParm);
            }

        }
    }

    @Override
    public String getDescription () {
        return description;
    }

    /**
     * Returns the live list, so changes made through it affect this entity.
     */
    @Override
    public List<FakeEntityParameter> getParameters () {
        return parameters;
    }

    @Override
    public RepositoryEntityType getType () {
        return entityType;
    }

    @Override
    public String getId () {
        return fakeId;
    }

    @Override
    public String getName () {
        return name;
    }

    /**
     * Linear search returning the first parameter whose type equals the argument, or null when
     * none matches.
     */
    @Override
    public FakeEntityParameter getParameter (RepositoryEntityTypeParameter type) {
        for (FakeEntityParameter testParm : parameters) {
            if (testParm.getType ().equals (type)) {
                return testParm;
            }
        }
        return null;
    }

    @Override
    public void setInfo (String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Same search, matched on the parameter type's name instead of the type itself.
     */
    @Override
    public FakeEntityParameter getParameter (String parameterName) {
        for (FakeEntityParameter testParm : parameters) {
            if (testParm.getType ().getName ().equals (parameterName)) {
                return testParm;
            }
        }
        return null;
    }

    @Override
    public Date getTimestamp () {
        return lastModified;
    }
    
}
