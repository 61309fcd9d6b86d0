/*
 * Checked exception that the array interfaces declare for failures while talking to an array or
 * its management layer; the constructors pass message and cause straight to Exception.
 */
package com.hp.asi.core.api.array;

public class ArrayCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArrayCommunicationException() {

    }

    public ArrayCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArrayCommunicationException(String message) {
        super(message);
    }

    public ArrayCommunicationException(Throwable cause) {
        super(cause);
    }

}
