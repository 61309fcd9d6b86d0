package com.hp.asi.core.api.array.enums;

/**
 * 
 * The Arrays Disk event type.
 * 
 */
public enum ArrayEventType {

	/**
	 * Three change kinds only, and no constant stands for an unchanged object.
	 */
	ADD,MODIFY,REMOVE;
	
}
