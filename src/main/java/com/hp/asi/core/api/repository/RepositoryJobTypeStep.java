package com.hp.asi.core.api.repository;

/**
 * This interface represents a step defined by a job type.
 */

public interface RepositoryJobTypeStep {

	public String getId();

	public String getName();

	public String getDescription();

	public String getWorkflowName();

	/**
	 * Class name of the workflow factory running this step.
	 */
	public String getWorkflowFactory();

	public boolean isUserIntervention();

	public boolean isOptional();

	public int getSequenceNumber();

	public RepositoryJobType getOwner();

}
