package com.hp.asi.core.api.config;

import java.io.Serializable;

/**
 * CfgQueryResult represents a result defined in the configuration for a query
 */
public class CfgQueryResult implements Serializable {

    /**
     * Serialization uid.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Description
     */
    private String description;

    /**
     * Cfg entity
     */
    private CfgEntity entity;

    public CfgQueryResult(String description, CfgEntity entity) {
        this.description = description;
        this.entity = entity;
    }

    /**
     * get the description
     * 
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * get the entity
     * 
     * @return entity
     */
    public CfgEntity getEntity() {
        return entity;
    }

    /**
     * Equality depends only on the entity, and the description is ignored. A null entity on this
     * object throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CfgQueryResult) {
            CfgQueryResult other = (CfgQueryResult) obj;
            return this.entity.equals(other.entity);
        } else
            return false;
    }

    /**
     * Hashes only the entity, which must be non-null, so equal results share a hash.
     */
    @Override
    public int hashCode() {
        return entity.hashCode();
    }

}
