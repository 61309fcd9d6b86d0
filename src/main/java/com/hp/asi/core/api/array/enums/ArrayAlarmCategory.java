/*
 * Defines three alarm groupings, each with a fixed label that getDisplayName returns unchanged.
 */
package com.hp.asi.core.api.array.enums;

public enum ArrayAlarmCategory {
	
	SPACECAPACITY("SpaceCapacity"),
	CAPABILITY("Capability"),
	OBJECT("Object");
	
	private String typeName;
	
	private ArrayAlarmCategory(String typeName) {
		this.typeName = typeName;
	}
	public String getDisplayName() {
		return typeName;
	}
	
}
