package com.hp.asi.core.api.remote;

/**
 * This exception is intended to be used during all Shell, Connection and related failures.  This is a general purpose exception and
 * no attempt is being made to detail specific error constructs.
 */

public class ShellException extends Exception {

    /**
     * Fixed serial version so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new ShellException with an error message.
     * @param message the error message
     */

    public ShellException(String message) {
        super(message);
    }

    /**
     * Creates a new ShellException with a cause.
     * @param cause the cause
     */

    public ShellException(Throwable cause) {
        // Per Throwable, the message becomes cause.toString(), or null when the cause is null.
        super(cause);
    }

    /**
     * Creates a new ShellException with an error message and a cause.
     * @param message the error message
     * @param cause the cause
     */

    public ShellException(String message, Throwable cause) {
        // Checked exception, so every Connection and Shell caller must handle or declare it.
        super(message, cause);
    }
}
