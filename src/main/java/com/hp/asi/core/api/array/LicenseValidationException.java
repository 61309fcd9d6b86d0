/*
 * Checked exception whose constructors only forward message and cause to Exception, so it carries
 * no extra state and must be caught or declared.
 */
package com.hp.asi.core.api.array;

public class LicenseValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseValidationException() {
        super();
    }

    public LicenseValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseValidationException(String message) {
        super(message);
    }

    public LicenseValidationException(Throwable cause) {
        super(cause);
    }

}
