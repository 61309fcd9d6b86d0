/*
 * A subtype of VConnectionFailureException, so handlers that catch connection failures also
 * receive it; each constructor just forwards its message and cause to the parent.
 */
package com.hp.asi.core.api.vm;

public class VInvalidCredentialsException extends VConnectionFailureException {

	private static final long serialVersionUID = 1L;

	public VInvalidCredentialsException() {
	}

	public VInvalidCredentialsException(String message) {
		super(message);
	}

	public VInvalidCredentialsException(Throwable cause) {
		super(cause);
	}

	public VInvalidCredentialsException(String message, Throwable cause) {
		super(message, cause);
	}
}
