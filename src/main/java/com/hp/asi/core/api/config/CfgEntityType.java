package com.hp.asi.core.api.config;

import java.io.Serializable;

/**
 * <tt>CfgEntityType</tt> represents an entity type and names its super type by id
 */
public class CfgEntityType implements Serializable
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
     * Is this type abstract
     */
    private boolean isAbstract;

    /**
     * Super type id, null for a type without a super type
     */
    private String superTypeId;

    /**
     * Constructs an instance of an entity type.
     * 
     * @param id the entity type id
     * @param name the entity type name
     * @param description the entity type description
     * @param isAbstract is this type abstract
     * @param superTypeId the super type id, or null
     */
    public CfgEntityType(String id, String name, String description, boolean isAbstract, String superTypeId)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isAbstract = isAbstract;
        this.superTypeId = superTypeId;
    }

    /**
     * Get entity type name
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Get the entity type id
     * 
     * @return the entity type id
     */
    public String getId()
    {
        return this.id;
    }
}
