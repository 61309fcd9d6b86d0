/*
 * Extends VException directly, so it is not a connection failure; the constructors forward message
 * and cause to the parent unchanged.
 */
package com.hp.asi.core.api.vm;

public class VTaskException extends VException {

	private static final long serialVersionUID = 1L;

	public VTaskException() {
	}

	public VTaskException(String message) {
		super(message);
	}

	public VTaskException(Throwable cause) {
		super(cause);
	}

	public VTaskException(String message, Throwable cause) {
		super(message, cause);
	}
}
