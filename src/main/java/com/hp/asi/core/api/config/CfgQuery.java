package com.hp.asi.core.api.config;

import java.io.Serializable;

/**
 * <tt>CfgQuery</tt> represents a discovery query: the class that runs it and the id of the
 * entity type it finds
 */
public class CfgQuery implements Serializable
{

    /**
     * Serialization uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * Id.
     */
    private String id;

    /**
     * Name.
     */
    private String name;

    /**
     * Description
     */
    private String description;

    /**
     * Name of the class that runs the query
     */
    private String queryClass;

    /**
     * Id of the entity type the query finds
     */
    private String entityTypeId;

    /**
     * Constructs an instance of a query.
     * 
     * @param id the query id
     * @param name the query name
     * @param description the query description
     * @param queryClass the name of the class that runs the query
     * @param entityTypeId the id of the entity type the query finds
     */
    public CfgQuery(String id, String name, String description, String queryClass, String entityTypeId)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.queryClass = queryClass;
        this.entityTypeId = entityTypeId;
    }

    /**
     * Get query id
     * 
     * @return the id
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Get query name
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Get the id of the entity type the query finds
     * 
     * @return the entity type id
     */
    public String getEntityTypeId()
    {
        return this.entityTypeId;
    }
}
