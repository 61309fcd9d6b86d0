/*
 * Checked exception whose constructors only forward message and cause to Exception, so it carries
 * no extra state and must be caught or declared.
 */
package com.hp.asi.core.api.array;

public class VolumeCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public VolumeCreationException() {
        super();
    }

    public VolumeCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public VolumeCreationException(String message) {
        super(message);
    }

    public VolumeCreationException(Throwable cause) {
        super(cause);
    }
}
