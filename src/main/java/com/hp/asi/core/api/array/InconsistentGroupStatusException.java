/*
 * Checked exception whose constructors only forward message and cause to Exception, so it carries
 * no extra state and must be caught or declared.
 */
package com.hp.asi.core.api.array;

public class InconsistentGroupStatusException extends Exception
{

	private static final long serialVersionUID = 1L;
	
	public InconsistentGroupStatusException() {
		super();
	}

	public InconsistentGroupStatusException(String message) {
		super(message);
	}

	public InconsistentGroupStatusException(Throwable cause) {
		super(cause);
	}

	public InconsistentGroupStatusException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
