/*
 * Gives three preferred-path answers, including an explicit no-preference value.
 */
package com.hp.asi.core.api.array.enums;

/**
 * 
 * The ArrayDiskPreferredPath enumeration.
 * 
 */
public enum ArrayDiskPreferredPath {

	NO, NO_PREFERENCE, YES;

}
