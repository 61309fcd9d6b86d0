package com.hp.asi.core.api.repository;

import java.util.List;

/**
 * This interface represents the stored value of one parameter of a
 * configuration.
 */

public interface RepositoryConfigurationParameter extends RepositoryParameter {

	public RepositoryConfigurationTypeParameter getType();

	public RepositoryConfiguration getOwner();

	public List<RepositoryEntity> getEntities();

	public List<String> getValues();

}
