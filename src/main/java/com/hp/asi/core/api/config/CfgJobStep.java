package com.hp.asi.core.api.config;

import com.hp.asi.core.api.common.Progress;

import java.io.Serializable;
import java.util.Date;

/**
 * <tt>CfgJobStep</tt> represents a step of a job. A step is either a typed step, which names its
 * job type step by id, or a user exit, which names its user exit by id; the other id is null.
 */
public class CfgJobStep implements Serializable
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
     * Progress of the step
     */
    private Progress status;

    /**
     * Start time
     */
    private Date startTime;

    /**
     * End time
     */
    private Date endTime;

    /**
     * Job type step id, null for a user exit
     */
    private String typeId;

    /**
     * Id of the job the step belongs to
     */
    private String jobId;

    /**
     * Sequence number
     */
    private int sequenceNo;

    /**
     * Id of the workflow run of this step
     */
    private String flowId;

    /**
     * Progress message
     */
    private String message;

    /**
     * Is this step a user exit
     */
    private boolean isUserExit;

    /**
     * User exit id, null for a typed step
     */
    private String userExitId;

    /**
     * Constructs an instance of a job step.
     * 
     * @param id the step id
     * @param name the step name
     * @param description the step description
     * @param status the step progress
     * @param startTime the start time
     * @param endTime the end time
     * @param typeId the job type step id, or null for a user exit
     * @param jobId the job id
     * @param sequenceNo the step sequence number
     * @param flowId the workflow run id
     * @param message the progress message
     * @param isUserExit is this step a user exit
     * @param userExitId the user exit id, or null for a typed step
     */
    public CfgJobStep(
        String id,
        String name,
        String description,
        Progress status,
        Date startTime,
        Date endTime,
        String typeId,
        String jobId,
        int sequenceNo,
        String flowId,
        String message,
        boolean isUserExit,
        String userExitId)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.status = status;
        this.startTime = startTime;
        this.endTime = endTime;
        this.typeId = typeId;
        this.jobId = jobId;
        this.sequenceNo = sequenceNo;
        this.flowId = flowId;
        this.message = message;
        this.isUserExit = isUserExit;
        this.userExitId = userExitId;
    }

    /**
     * Get the job type step id
     * 
     * @return the job type step id, null for a user exit
     */
    public String getTypeId()
    {
        return this.typeId;
    }

    /**
     * Is this step a user exit
     * 
     * @return the isUserExit
     */
    public boolean isUserExit()
    {
        return this.isUserExit;
    }

    /**
     * Get the user exit id
     * 
     * @return the user exit id, null for a typed step
     */
    public String getUserExitId()
    {
        return this.userExitId;
    }

    /**
     * Get the job step id
     * 
     * @return the job step id
     */
    public String getId()
    {
        return this.id;
    }

    /**
     * Get the job step name
     * 
     * @return the job step name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Get the job step status
     * 
     * @return the job step status
     */
    public Progress getStatus()
    {
        return this.status;
    }

    /**
     * Get the job step message
     * 
     * @return the job step message
     */
    public String getMessage()
    {
        return this.message;
    }
}
