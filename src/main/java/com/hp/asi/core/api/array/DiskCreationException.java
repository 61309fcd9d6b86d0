/*
 * Checked exception whose four constructors only forward message and cause to Exception, so it
 * adds no state and callers must catch or declare it.
 */
package com.hp.asi.core.api.array;

public class DiskCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DiskCreationException() {
        super();
    }

    public DiskCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DiskCreationException(String message) {
        super(message);
    }

    public DiskCreationException(Throwable cause) {
        super(cause);
    }
}
