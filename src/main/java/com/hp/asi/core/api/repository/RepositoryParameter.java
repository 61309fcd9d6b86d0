package com.hp.asi.core.api.repository;

import com.hp.asi.core.api.common.DataType;

/**
 * This interface holds what every repository parameter has in common: the
 * parameters of configuration, entity and query types and their stored values.
 */

public interface RepositoryParameter {

	public String getId();

	public String getName();

	/**
	 * True when the parameter holds values; false when it references entities.
	 */
	public boolean isValueType();

	public boolean isEncrypted();

	/**
	 * False for parameters the server fills in itself.
	 */
	public boolean isUserInput();

	public DataType getDataType();

}
