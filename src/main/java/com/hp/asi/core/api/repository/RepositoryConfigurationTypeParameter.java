package com.hp.asi.core.api.repository;

/**
 * This interface represents a parameter defined by a configuration type. The
 * keys of the parameter map given to addConfiguration and updateConfiguration
 * are of this kind.
 */

public interface RepositoryConfigurationTypeParameter extends RepositoryParameter {

	public String getDescription();

	/**
	 * The type of the referenced entities, or null for a value parameter.
	 */
	public RepositoryEntityType getEntityType();

	/**
	 * The configuration type defining this parameter.
	 */
	public RepositoryConfigurationType getOwner();

}
