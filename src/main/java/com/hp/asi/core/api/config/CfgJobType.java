package com.hp.asi.core.api.config;

import java.io.Serializable;

/**
 * <tt>CfgJobType</tt> represents a job type and names its configuration type by id
 */
public class CfgJobType implements Serializable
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
    private String configurationTypeId;

    /**
     * Constructs an instance of a job type.
     * 
     * @param id the job type id
     * @param name the job type name
     * @param description the job type description
     * @param configurationTypeId the configuration type id
     */
    public CfgJobType(String id, String name, String description, String configurationTypeId)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.configurationTypeId = configurationTypeId;
    }

    /**
     * Get job type id
     * 
     * @return the id
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Get job type name
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }
}
