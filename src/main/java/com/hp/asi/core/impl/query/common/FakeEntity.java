/*
 * Placeholder for an entity not yet in the repository; BaseQuery creates it through addEntity when
 * the query completes. Its id is a prefix plus a random number, and its timestamp is always null.
 */
package com.hp.asi.core.impl.query.common;

import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class FakeEntity extends BaseQueryEntity {

    private static String FAKE_ENTITY = "FAKE ENTITY ";

    public FakeEntity (String name, String description,
            Map<RepositoryEntityTypeParameter, List<Object>> parameters,
            RepositoryEntityType entityType, Date lastModified) {

        super (FAKE_ENTITY + Math.random(), name, description, parameters, entityType, lastModified);
    }

    @Override
    public Date getTimestamp () {
        return null;
    }
    
}
