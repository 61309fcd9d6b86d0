package com.hp.asi.core.api.config;

import java.io.Serializable;

/**
 * <tt>CfgJobTypeStep</tt> represents a work flow step in a job type
 */
public class CfgJobTypeStep implements Serializable
{

    /**
     * Serialization uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * Id.
     */
    protected String id;

    /**
     * Name.
     */
    protected String name;

    /**
     * Description
     */
    protected String description;

    /**
     * Workfow Name
     */
    private String workflowName;

    /**
     * Workfow Factory
     */
    private String workflowFactory;

    /**
     * userIntervention
     */
    protected boolean userIntervention;

    /**
     * isOptional
     */
    private boolean isOptional;

    /**
     * Sequence Number
     */
    private int sequenceNumber;

    /**
     * Owner Id
     */
    private String ownerId;

    /**
     * Empty constructor.
     */
    public CfgJobTypeStep()
    {
    }

    /**
     * Constructs an instance of a job type step.
     * 
     * @param id the step id
     * @param name the step name
     * @param description the step description
     * @param workflowName the workflow name
     * @param workflowFactory the workflow Factory class
     * @param userIntevention does this step define a user intervension
     * @param isOptional is this step optional
     * @param sequenceNumber the step sequence number
     * @param ownerId the job type step owner id
     */
    public CfgJobTypeStep(
        String id,
        String name,
        String description,
        String workflowName,
        String workflowFactory,
        boolean userIntevention,
        boolean isOptional,
        int sequenceNumber,
        String ownerId)
    {
        // Values are stored as given, with no checks; sequenceNumber may be any int.
        this.id = id;
        this.name = name;
        this.description = description;
        this.workflowName = workflowName;
        this.workflowFactory = workflowFactory;
        // The constructor parameter is spelled userIntevention but fills userIntervention.
        this.userIntervention = userIntevention;
        this.isOptional = isOptional;
        this.sequenceNumber = sequenceNumber;
        this.ownerId = ownerId;
    }

    /**
     * Get workflow step id
     * 
     * @return the id
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Get workflow step name
     * 
     * @return the name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Get workflow step description
     * 
     * @return the description
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Get the workflow name
     * 
     * @return the name
     */
    public String getWorkflowName()
    {
        return workflowName;
    }

    /**
     * Get the workflow factory
     * 
     * @return the workflow factory
     */
    public String getWorkflowFactory()
    {
        return workflowFactory;
    }

    /**
     * Does workflow step define a user intervention
     * 
     * @return the userIntervention
     */
    public boolean isUserIntervention()
    {
        return userIntervention;
    }

    /**
     * Is this workflow step optional
     * 
     * @return the isOptional
     */
    public boolean isOptional()
    {
        return isOptional;
    }

    /**
     * Get sequence number
     * 
     * @return the sequenceNumber
     */
    public int getSequenceNumber()
    {
        return sequenceNumber;
    }

    /**
     * Get owner id
     * 
     * @return the ownerId
     */
    public String getOwner()
    {
        return this.ownerId;
    }

    /**
     * Identity is the id when it is set, otherwise the name. When id is null, name must be
     * non-null or this throws NullPointerException.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof CfgJobTypeStep)
        {
            CfgJobTypeStep otherStep = (CfgJobTypeStep)other;
            // When this.id is set, only ids are compared, so a step whose id is null never equals
            // this one.
            if (this.id != null)
            {
                return this.id.equals(otherStep.id);
            }
            else
            {
                return this.name.equals(otherStep.name);
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Mirrors equals: hashes the id if present, else the name, so equal steps hash alike. Both
        // being null throws NullPointerException.
        if (this.id != null)
        {
            return this.id.hashCode();
        }
        else
        {
            return this.name.hashCode();
        }
    }
}
