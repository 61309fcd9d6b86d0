package com.hp.asi.core.api.repository;

/**
 * This interface represents a parameter defined by an entity type. The keys of
 * the parameter map given to RepositoryFactory.addEntity are of this kind.
 */

public interface RepositoryEntityTypeParameter extends RepositoryParameter {

	public String getDescription();

	/**
	 * The type of the referenced entities, or null for a value parameter.
	 */
	public RepositoryEntityType getEntityType();

	/**
	 * The entity type defining this parameter.
	 */
	public RepositoryEntityType getOwner();

	public int getMaxQuantity();

	public int getMinQuantity();

}
