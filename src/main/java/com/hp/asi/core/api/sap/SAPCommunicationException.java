/*
 * Checked exception that extends Exception directly rather than SAPException, so SAPException
 * handlers do not catch it; constructors forward message and cause unchanged.
 */
package com.hp.asi.core.api.sap;

public class SAPCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SAPCommunicationException() {
        super();
    }

    public SAPCommunicationException(String message) {
        super(message);
    }

    public SAPCommunicationException(Throwable cause) {
        super(cause);
    }

    public SAPCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

}
