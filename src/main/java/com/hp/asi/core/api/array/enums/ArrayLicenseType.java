package com.hp.asi.core.api.array.enums;

// this enum indicates the limit on the license type.
public enum ArrayLicenseType {
	
	/**
	 * UNLIMITED_UPGRADE is its own value, so a check for UNLIMITED alone does not match it.
	 */
	UNLIMITED, UNLIMITED_UPGRADE, SPECIFIC, EVALUATION, INSTANT_ON;

}
