/*
 * Pending edit to an existing repository entity: it carries the new name, description and
 * parameters, while its type and timestamp come from the original it wraps. BaseQuery applies the
 * edit by writing these values onto the original.
 */
package com.hp.asi.core.impl.query.common;

import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class UpdateEntity extends BaseQueryEntity {

    private static String UPDATE_ENTITY = "UPDATE ENTITY ";

    private RepositoryEntity originalEntity;

    public UpdateEntity (RepositoryEntity originalEntity, String name,
            String description, Map<RepositoryEntityTypeParameter, List<Object>> parameters,
            Date lastModified) {

        // originalEntity must be non-null, because its type is read before the field is assigned.
        super (UPDATE_ENTITY + Math.random(), name, description, parameters, originalEntity
                .getType (), lastModified);
        this.originalEntity = originalEntity;
    }

    public RepositoryEntity getOriginalEntity () {
        return originalEntity;
    }
    
    @Override
    public Date getTimestamp () {
        return originalEntity.getTimestamp ();
    }

}
