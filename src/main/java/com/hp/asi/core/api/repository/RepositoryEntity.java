/*
 * Read access to a repository entity's identity, type, parameters and timestamp, with setInfo the
 * only method that changes anything, namely name and description.
 */
package com.hp.asi.core.api.repository;

import java.util.Date;
import java.util.List;

/**
 * This interface represents an entity from the perspective of the Repository
 * API.
 */

public interface RepositoryEntity {

	public String getId();

	public String getName();

	public String getDescription();

	public void setInfo(String name, String description);

	public RepositoryEntityType getType();

	public List<? extends RepositoryEntityParameter> getParameters();

	/**
	 * Two lookups of one parameter: by its type definition here, or by name below.
	 */
	public RepositoryEntityParameter getParameter(
			RepositoryEntityTypeParameter entityParameterType);

	public RepositoryEntityParameter getParameter(String parameterName);

	public Date getTimestamp();

}
