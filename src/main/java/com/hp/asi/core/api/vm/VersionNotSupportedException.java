/*
 * Extends VException, not VConnectionFailureException, so VOwner's provisioning calls declare it
 * apart from connection failures; the constructors only forward to super.
 */
package com.hp.asi.core.api.vm;

public class VersionNotSupportedException extends VException {

	private static final long serialVersionUID = 1L;

	public VersionNotSupportedException() {
	}

	public VersionNotSupportedException(String message) {
		super(message);
	}

	public VersionNotSupportedException(Throwable cause) {
		super(cause);
	}

	public VersionNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
