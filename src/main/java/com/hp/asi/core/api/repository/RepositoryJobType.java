package com.hp.asi.core.api.repository;

/**
 * This interface represents a job type from the perspective of the Repository
 * API.
 */

public interface RepositoryJobType {

	public String getId();

	public String getName();

	public String getDescription();

	/**
	 * The configuration type the jobs of this type run on; may be abstract.
	 */
	public RepositoryConfigurationType getConfigurationType();

	/**
	 * Class name of the workflow factory that cancels a job of this type.
	 */
	public String getCancelWorkflowFactoryName();

	public String getCancelWorkflowName();

}
