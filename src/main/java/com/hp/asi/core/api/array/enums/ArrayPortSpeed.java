package com.hp.asi.core.api.array.enums;

/**
 * Array port speed. Auto speed is an HP-XP specific feature whereas the auto
 * detection of speed is a common feature available in most of the arrays.
 * 
 */
public enum ArrayPortSpeed {

	/**
	 * Only AUTO and NOT_CONNECTED exist, and no constant carries a numeric speed.
	 */
	AUTO, NOT_CONNECTED

}
