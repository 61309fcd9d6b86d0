package com.hp.asi.core.api.array.enums;

/**
 * 
 * The array management type, indicates whether the storage array is 
 * managed or not.
 *
 */
public enum ArrayManagementType {

	/**
	 * NA is a third value besides ACTIVE and PASSIVE, so this is not a yes/no flag.
	 */
	ACTIVE, PASSIVE, NA;
	
}
