/*
 * A subtype of VConnectionFailureException declared by many queries in this package, so catching
 * the parent type also covers it; the constructors only forward to super.
 */
package com.hp.asi.core.api.vm;

public class VNoLongerExistsException extends VConnectionFailureException {

	private static final long serialVersionUID = 1L;

	public VNoLongerExistsException() {
	}

	public VNoLongerExistsException(String message) {
		super(message);
	}

	public VNoLongerExistsException(Throwable cause) {
		super(cause);
	}

	public VNoLongerExistsException(String message, Throwable cause) {
		super(message, cause);
	}
}
