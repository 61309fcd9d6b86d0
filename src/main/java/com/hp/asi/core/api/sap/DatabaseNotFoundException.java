/*
 * Final checked exception under SAPException, so a catch of SAPException also catches it; each
 * constructor hands message and cause unchanged to the superclass.
 */
package com.hp.asi.core.api.sap;

public final class DatabaseNotFoundException extends SAPException {

    private static final long serialVersionUID = 1L;

    public DatabaseNotFoundException() {
        super();
    }

    public DatabaseNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseNotFoundException(String message) {
        super(message);
    }

    public DatabaseNotFoundException(Throwable cause) {
        super(cause);
    }
}
