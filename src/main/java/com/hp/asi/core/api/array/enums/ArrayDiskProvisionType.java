package com.hp.asi.core.api.array.enums;

/**
 * 
 * The ArrayDiskProvisionType enumeration.
 * 
 */

public enum ArrayDiskProvisionType {

	/**
	 * Declaration order fixes ordinal() and values(). Append new constants rather than insert
	 * them.
	 */
	NORMAL, THIN;

}
