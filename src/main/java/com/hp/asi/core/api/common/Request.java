/*
 * Request kinds, each holding a type string identical to its constant name, which getRequestType
 * returns.
 */
package com.hp.asi.core.api.common;

/**
 * <p>Enum type representing all request types.
 *
 */

public enum Request {
	
	ATTACH("ATTACH"), DETACH("DETACH"), CLONE("CLONE");
	
	private final String requestType;
	
	private Request(String type) {
		this.requestType = type;
	}
	
	public String getRequestType() {
		return requestType;
	}
}
