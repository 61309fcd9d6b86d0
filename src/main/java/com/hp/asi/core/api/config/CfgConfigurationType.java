package com.hp.asi.core.api.config;

import java.io.Serializable;

/**
 * <tt>CfgConfigurationType</tt> represents a configuration type
 */
public class CfgConfigurationType implements Serializable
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
     * Constructs an instance of a configuration type.
     * 
     * @param id the configuration type id
     * @param name the configuration type name
     * @param description the configuration type description
     */
    public CfgConfigurationType(String id, String name, String description)
    {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Get configuration type id
     * 
     * @return the id
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Get configuration type name
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }
}
