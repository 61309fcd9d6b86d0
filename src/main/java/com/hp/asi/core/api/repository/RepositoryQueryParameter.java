package com.hp.asi.core.api.repository;

/**
 * This interface represents a parameter of a query. Its name is the key the
 * query implementation reads.
 */

public interface RepositoryQueryParameter extends RepositoryParameter {

	public String getDescription();

	public boolean isOptional();

	/**
	 * The type of the referenced entities, or null for a value parameter.
	 */
	public RepositoryEntityType getEntityType();

	public RepositoryQuery getOwner();

	public int getMaxQuantity();

	public int getMinQuantity();

}
