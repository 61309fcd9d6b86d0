/*
 * Subclass of ArrayCommunicationException, so any handler for the parent also catches timeouts; to
 * treat a timeout differently, a handler must catch this type before the parent.
 */
package com.hp.asi.core.api.array;

public class ArrayCommunicationTimeoutException extends ArrayCommunicationException {

    private static final long serialVersionUID = 1L;

    public ArrayCommunicationTimeoutException() {

    }

    public ArrayCommunicationTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArrayCommunicationTimeoutException(String message) {
        super(message);
    }

    public ArrayCommunicationTimeoutException(Throwable cause) {
        super(cause);
    }

}
