package com.hp.asi.core.api.array.enums;

/**
 * 
 * The Arrays NotSupported enumeration.
 * 
 */
public enum NotSupported {

	/**
	 * There is exactly one constant, so every non-null value equals NOT_SUPPORTED.
	 */
	NOT_SUPPORTED;

}
