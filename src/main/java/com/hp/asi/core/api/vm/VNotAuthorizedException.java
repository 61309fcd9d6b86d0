/*
 * Extends VException directly rather than VConnectionFailureException, so connection-failure
 * handlers do not catch it; VOwner's provisioning methods declare it.
 */
package com.hp.asi.core.api.vm;

public class VNotAuthorizedException extends VException {

	private static final long serialVersionUID = 1L;

	public VNotAuthorizedException() {
	}

	public VNotAuthorizedException(String message) {
		super(message);
	}

	public VNotAuthorizedException(Throwable cause) {
		super(cause);
	}

	public VNotAuthorizedException(String message, Throwable cause) {
		super(message, cause);
	}
}
