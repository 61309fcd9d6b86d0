package com.hp.asi.core.api.config;

import java.io.Serializable;
import java.util.Date;

/**
 * <tt>CfgConfiguration</tt> represents a configuration: its identity, its configuration type id
 * and the time it was last modified. Its parameters are fetched separately.
 */
public class CfgConfiguration implements Serializable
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
     * Configuration type id
     */
    private String typeId;

    /**
     * Last modification time
     */
    private Date timestamp;

    /**
     * Constructs an instance of a configuration.
     * 
     * @param id the configuration id
     * @param name the configuration name
     * @param description the configuration description
     * @param typeId the configuration type id
     * @param timestamp the last modification time
     */
    public CfgConfiguration(String id, String name, String description, String typeId, Date timestamp)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.typeId = typeId;
        this.timestamp = timestamp;
    }

    /**
     * Get configuration id
     * 
     * @return the id
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Get configuration name
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }
}
