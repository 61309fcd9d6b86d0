/*
 * A subtype of VConnectionFailureException declared by the name- or id-based lookups such as
 * getGuest and getPresentation; the constructors forward message and cause unchanged.
 */
package com.hp.asi.core.api.vm;

public class VInvalidNameException extends VConnectionFailureException {

	private static final long serialVersionUID = 1L;

	public VInvalidNameException() {
	}

	public VInvalidNameException(String message) {
		super(message);
	}

	public VInvalidNameException(Throwable cause) {
		super(cause);
	}

	public VInvalidNameException(String message, Throwable cause) {
		super(message, cause);
	}
}
