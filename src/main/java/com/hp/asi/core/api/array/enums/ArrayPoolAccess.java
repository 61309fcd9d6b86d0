package com.hp.asi.core.api.array.enums;

/**
 * Array storage pools access privilege.
 * 
 */
public enum ArrayPoolAccess {

	/**
	 * NO_ACCESS is an explicit value, distinct from READ_ONLY.
	 */
	READ_ONLY, READ_WRITE, NO_ACCESS;

}
