package com.hp.asi.core.api.repository;

import java.util.List;

/**
 * This interface represents the stored value of one parameter of an entity.
 * The setters are the write path of an entity update.
 */

public interface RepositoryEntityParameter extends RepositoryParameter {

	public RepositoryEntityTypeParameter getType();

	public RepositoryEntity getOwner();

	public List<RepositoryEntity> getEntities();

	public List<String> getValues();

	public void setEntities(List<RepositoryEntity> entities);

	public void setValues(List<String> values);

}
