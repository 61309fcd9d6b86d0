package com.hp.asi.core.api.repository;

import java.util.Map;

/**
 * This interface represents a user exit: a command run on a host as a step of
 * a job.
 */

public interface RepositoryUserExitStep {

	public String getId();

	public String getName();

	public String getDescription();

	/**
	 * The host entity the command runs on.
	 */
	public RepositoryEntity getHost();

	public String getUsername();

	public String getPassword();

	public String getCommand();

	public boolean isUserIntervention();

	/**
	 * Files copied to the host, by file name.
	 */
	public Map<String, byte[]> getFileContent();

}
