package com.hp.asi.core.api.repository;

import java.util.List;

/**
 * This interface represents an entity type from the perspective of the
 * Repository API.
 */

public interface RepositoryEntityType {

	public String getId();

	public String getName();

	public String getDescription();

	public boolean isAbstract();

	/**
	 * The type this one specializes, or null.
	 */
	public RepositoryEntityType getSuperType();

	/**
	 * The parameters of this type in definition order.
	 */
	public List<RepositoryEntityTypeParameter> getParameters();

	public RepositoryEntityTypeParameter getParameter(String name);

}
