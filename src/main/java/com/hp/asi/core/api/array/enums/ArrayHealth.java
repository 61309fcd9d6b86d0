/*
 * Maps detailed health states onto four base states, GOOD, WARNING, FAILED and UNKNOWN, which are
 * their own category. getCategory returns that base state; for example, DEGRADED gives WARNING and
 * OFFLINE gives UNKNOWN.
 */
package com.hp.asi.core.api.array.enums;

public enum ArrayHealth {
	GOOD(null), WARNING(null), FAILED(null), UNKNOWN(null), ATTENTION(WARNING), BLOCKED(
			WARNING), COMPONENT_NOT_FOUND(WARNING), DEGRADED(
			WARNING), MAINTENANCE(WARNING), NORMAL(
			GOOD), NOTINSTALLED(WARNING), OPERATIONAL(GOOD), REDUNDANCEY_LEVEL_DOWN(WARNING), UNRECOVERABLE_ERROR(
			FAILED), STOPPED(WARNING), OFFLINE(UNKNOWN), UNSUPPORTED(UNKNOWN);

	private ArrayHealth category;

	// a null category makes the constant its own category
	private ArrayHealth(ArrayHealth category) {
		if (category == null) {
			this.category = this;
		} else {
			this.category = category;
		}
	}

	public ArrayHealth getCategory() {
		return category;
	}


}
