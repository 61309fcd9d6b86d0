package com.hp.asi.core.api.array.enums;

/**
 * 
 * The ArraySCSIVendorId enumeration.
 * 
 */

public enum ArraySCSIVendorId {

	/**
	 * LEFTHAND also appears in ArraySCSIProductId, but the two constants are of different types.
	 */
	HP, LEFTHAND, TPD;

}
