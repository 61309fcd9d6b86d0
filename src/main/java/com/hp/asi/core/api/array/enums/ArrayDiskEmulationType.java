/*
 * Names three disk emulation kinds as bare constants with no data.
 */
package com.hp.asi.core.api.array.enums;

/**
 * 
 * The ArrayDiskEmulationType enumeration.
 * 
 */

public enum ArrayDiskEmulationType {

	OPEN_V, OPEN_E, OPEN_L;
}
