package com.hp.asi.core.api.array.enums;

/**
 * Array port status enumeration.
 * 
 */
public enum ArrayPortStatus {

	/**
	 * FAILED and UNKNOWN here are separate from the ArrayHealth constants of the same name.
	 */
	LINK_UP, LINK_DOWN, FABRIC_LOGIN, FABRIC_UP, CONNECTED, FAILED, UNKNOWN;

}
