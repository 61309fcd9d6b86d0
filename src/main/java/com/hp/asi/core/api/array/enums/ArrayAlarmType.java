/*
 * Lists array alarm kinds, each fixed at construction to an ArrayHealth level and an
 * ArrayAlarmCategory, which callers read back through getHealth and getCategory. The health values
 * come from ArrayHealth, so an alarm's coarse health group is found by calling getCategory on the
 * returned health; for example, DEGRADED resolves to WARNING.
 */
package com.hp.asi.core.api.array.enums;

public enum ArrayAlarmType {

	// Pool alarmtypes
	STORAGE_POOL_CAPACITY_WARNING(ArrayHealth.DEGRADED,
			ArrayAlarmCategory.SPACECAPACITY),
	/**
	 * Capacity and status alarms can share FAILED health yet differ in category, so code that
	 * separates space problems from object problems must check getCategory as well as health.
	 */
	STORAGE_POOL_CAPACITY_CRITICAL(ArrayHealth.FAILED,
			ArrayAlarmCategory.SPACECAPACITY),
	STORAGE_POOL_STATUS_DEGRADED(ArrayHealth.DEGRADED,
			ArrayAlarmCategory.OBJECT),
	STORAGE_POOL_STATUS_FAILED(ArrayHealth.FAILED, ArrayAlarmCategory.OBJECT),
	STORAGE_POOL_STATUS_OFFLINE(ArrayHealth.FAILED, ArrayAlarmCategory.OBJECT),
	STORAGE_POOL_STATUS_STOPPED(ArrayHealth.STOPPED, ArrayAlarmCategory.OBJECT),

	// Volume alarm types
	VOLUME_MAX_SNAPSHOTS_REACHED(ArrayHealth.DEGRADED,
			ArrayAlarmCategory.OBJECT), VOLUME_STATUS_DEGRADED(
			ArrayHealth.DEGRADED, ArrayAlarmCategory.OBJECT),
	VOLUME_STATUS_FAILED(ArrayHealth.FAILED, ArrayAlarmCategory.OBJECT),

	// Thin provisioning alarm types
	THP_VOLUME_ALMOST_FULL(ArrayHealth.DEGRADED,
			ArrayAlarmCategory.SPACECAPACITY), // P10000
	THP_VOLUME_APPROACHING_CAPACITY_THRESHOLD(ArrayHealth.DEGRADED,
			ArrayAlarmCategory.SPACECAPACITY), // LH
	THP_VOLUME_EXCEEDED_CAPACITY_THRESHOLD(ArrayHealth.FAILED,
			ArrayAlarmCategory.SPACECAPACITY), // LH
	THP_VOLUME_FULL(ArrayHealth.FAILED, ArrayAlarmCategory.SPACECAPACITY), // P10000

	// Port alarm types
	FC_PORT_DEGRADED(ArrayHealth.DEGRADED, ArrayAlarmCategory.OBJECT), FC_PORT_FAILED(
			ArrayHealth.FAILED, ArrayAlarmCategory.OBJECT), HOST_PORT_STOPPED(
			ArrayHealth.STOPPED, ArrayAlarmCategory.OBJECT),

	// Array alarm types
	ARRAY_MANAGER_NOT_REACHABLE(ArrayHealth.UNKNOWN,
			ArrayAlarmCategory.OBJECT),
	ARRAY_STATUS_DEGRADED(ArrayHealth.DEGRADED, ArrayAlarmCategory.OBJECT),
	ARRAY_STATUS_FAILED(ArrayHealth.FAILED, ArrayAlarmCategory.OBJECT),
	ARRAY_CONTROLLER_DEGRADED(ArrayHealth.DEGRADED,
			ArrayAlarmCategory.OBJECT),
	ARRAY_CONTROLLER_FAILED(ArrayHealth.FAILED, ArrayAlarmCategory.OBJECT),
	ARRAY_CONTROLLER_NOT_REDUNDANT(ArrayHealth.DEGRADED,
			ArrayAlarmCategory.OBJECT),
	ARRAY_FRONTEND_PROCESSOR_DEGRADED(ArrayHealth.DEGRADED,
			ArrayAlarmCategory.OBJECT),
	ARRAY_FRONTEND_PROCESSOR_FAILED(ArrayHealth.FAILED,
			ArrayAlarmCategory.OBJECT),
	/**
	 * This is the only alarm mapped to WARNING health, which ArrayHealth treats as its own
	 * category.
	 */
	P2000_ALARM_QUERY_NOT_SUPPORTED(ArrayHealth.WARNING,
			ArrayAlarmCategory.OBJECT);

	private final ArrayAlarmCategory category;
	private final ArrayHealth health;

	/**
	 * Arguments come as health, then category, the reverse of the field declarations; both fields
	 * are final, so each pairing is fixed for the constant's lifetime.
	 */
	private ArrayAlarmType(ArrayHealth health, ArrayAlarmCategory category) {
		this.health = health;
		this.category = category;
	}

	/**
	 * Gets the Alarmtype category
	 * 
	 * @return ArrayAlarmCategory
	 */
	public ArrayAlarmCategory getCategory() {
		return category;
	}

	/**
	 * Gets the health of the alarmtype
	 * 
	 * @return ArrayHealth
	 */
	public ArrayHealth getHealth() {
		return health;
	}

}
