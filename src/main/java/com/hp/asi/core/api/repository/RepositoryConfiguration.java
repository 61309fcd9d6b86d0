package com.hp.asi.core.api.repository;

import java.util.Date;
import java.util.List;

/**
 * This interface represents a configuration from the perspective of the
 * Repository API.
 */

public interface RepositoryConfiguration {

	public String getId();

	public String getName();

	public String getDescription();

	/**
	 * Name and description are always set together.
	 */
	public void setInfo(String name, String description);

	public RepositoryConfigurationType getType();

	public List<RepositoryConfigurationParameter> getConfigurationParameters();

	public RepositoryConfigurationParameter getParameter(String name);

	/**
	 * The time of the last change; updateConfiguration compares it.
	 */
	public Date getTimestamp();

}
