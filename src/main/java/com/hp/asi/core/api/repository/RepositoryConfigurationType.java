package com.hp.asi.core.api.repository;

import java.util.List;

/**
 * This interface represents a configuration type from the perspective of the
 * Repository API.
 */

public interface RepositoryConfigurationType {

	public String getId();

	public String getName();

	public String getDescription();

	/**
	 * Abstract types have no configurations of their own; their sub types do.
	 */
	public boolean isAbstract();

	public RepositoryConfigurationType getSuperType();

	public List<RepositoryConfigurationType> getSubTypes();

	/**
	 * The parameters of this type in definition order.
	 */
	public List<RepositoryConfigurationTypeParameter> getParameters();

	public RepositoryConfigurationTypeParameter getParameter(String name);

}
