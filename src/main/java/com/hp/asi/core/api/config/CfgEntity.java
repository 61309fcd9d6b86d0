package com.hp.asi.core.api.config;

import java.io.Serializable;
import java.util.Date;

/**
 * <tt>CfgEntity</tt> represents an entity: its identity, its entity type id and the time it was
 * last modified. Its parameters are fetched separately.
 */
public class CfgEntity implements Serializable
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
     * Entity type id
     */
    private String typeId;

    /**
     * Last modification time
     */
    private Date timestamp;

    /**
     * Constructs an instance of an entity.
     * 
     * @param id the entity id
     * @param name the entity name
     * @param description the entity description
     * @param typeId the entity type id
     * @param timestamp the last modification time
     */
    public CfgEntity(String id, String name, String description, String typeId, Date timestamp)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.typeId = typeId;
        this.timestamp = timestamp;
    }

    /**
     * Get entity id
     * 
     * @return the id
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Get entity name
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Identity is the id alone, so a copy that came over RMI equals the original. An instance
     * built with a null id throws NullPointerException here.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof CfgEntity)
        {
            return this.id.equals(((CfgEntity)other).id);
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return this.id.hashCode();
    }
}
