package com.hp.asi.core.api.repository;

/**
 * This interface represents a query that finds entities of one type.
 */

public interface RepositoryQuery {

	public String getId();

	public String getName();

	public String getDescription();

	/**
	 * Class name of the query implementation (it has a static getInstance()).
	 */
	public String getQueryClass();

	public RepositoryEntityType getEntityType();

}
