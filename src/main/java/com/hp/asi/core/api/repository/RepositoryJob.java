package com.hp.asi.core.api.repository;

import com.hp.asi.core.api.common.Progress;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * This interface represents a job from the perspective of the Repository API.
 */

public interface RepositoryJob {

	/**
	 * Identifier used by RepositoryFactory.getJob, as distinct from the name used by getJobByName.
	 */
	public String getId();

	/**
	 * addJob rejects a name already in use with NotUniqueException.
	 */
	public String getName();

	public String getDescription();

	/**
	 * Start time, end time and status are set together through setStatusInfo; none has its own
	 * setter.
	 */
	public Date getStartTime();

	public Date getEndTime();

	/**
	 * Changed only through setStatusInfo, together with the start and end times.
	 */
	public Progress getStatus();

	/**
	 * Can be replaced with setConfiguration, so the value may differ from the one given to addJob.
	 */
	public RepositoryConfiguration getConfiguration();
	
	/**
	 * No setter is declared, so the type comes from the job as created.
	 */
	public RepositoryJobType getType();

	/**
     * This method returns job steps for the job. 
     * Steps contain information about the execution of the job.
     * 
     * Returns: a list of executed job steps
     */
    
    public List<? extends RepositoryJobStep> getJobSteps();

    /**
     * This method returns information about the job.
     * Returns: a map of information about the job
     */
    
    public Map<String, String> getJobData();

    /**
     * This method returns a value associated with a key for the job.
     * key: the key associated with a value
     * Returns: the value associated with an input key
     */
    
    public String getJobData(String key);
    
    /**
     * This method sets information about the job.
     * key: the value key
     * value: the value to be associated with a key
     */
    
    public void setInfo(String key, String value);

    /**
     * This method sets status information about the job.
     * status: the status of the job
     * startTime: the start time of the job
     * endTime: the end time of the job
     */
    
    public void setStatusInfo(Progress status, Date startTime, Date endTime);

    /**
     * This method adds data to the job.
     * data: a map consisting of one or more data items
     */
    
    public void addJobData(Map<String, String> data);

    /**
     * This method adds data to the job.
     * key: the identifier of the job data
     * value: the value of the job data item
     */
    
    public void addJobData(String key, String value);

    /**
     * This method sets the job configuration.
     * configuration: the configuration
     */
    
    public void setConfiguration(RepositoryConfiguration configuration);

    /**
     * This method returns the timestamp of the last time the job was saved.
     * Returns: a timestamp representing the last time the job was saved
     */
    
    public Date getTimestamp();
}
