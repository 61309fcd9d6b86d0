package com.hp.asi.core.api.config;

import com.hp.asi.core.api.common.Progress;

import java.io.Serializable;
import java.util.Date;

/**
 * <tt>CfgJob</tt> represents a job: its progress, run times, and the ids of its configuration and
 * job type
 */
public class CfgJob implements Serializable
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
     * Progress of the job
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
     * Configuration id
     */
    private String configurationId;

    /**
     * Job type id
     */
    private String jobTypeId;

    /**
     * Last modification time
     */
    private Date timestamp;

    /**
     * Constructs an instance of a job.
     * 
     * @param id the job id
     * @param name the job name
     * @param description the job description
     * @param status the job progress
     * @param startTime the start time
     * @param endTime the end time
     * @param configurationId the id of the configuration the job runs on
     * @param jobTypeId the job type id
     * @param timestamp the last modification time
     */
    public CfgJob(
        String id,
        String name,
        String description,
        Progress status,
        Date startTime,
        Date endTime,
        String configurationId,
        String jobTypeId,
        Date timestamp)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.status = status;
        this.startTime = startTime;
        this.endTime = endTime;
        this.configurationId = configurationId;
        this.jobTypeId = jobTypeId;
        this.timestamp = timestamp;
    }

    /**
     * Get job id
     * 
     * @return the id
     */
    public String getId()
    {
        return this.id;
    }
}
