/*
 * Checked exception under SAPException, declared by SAPFactory.importInstance, so a SAPException
 * catch also covers it; its four constructors forward message and cause unchanged.
 */
package com.hp.asi.core.api.sap;

public class ImportInstanceException extends SAPException {

    private static final long serialVersionUID = 1L;

    public ImportInstanceException() {
        super();
    }

    public ImportInstanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ImportInstanceException(String message) {
        super(message);
    }

    public ImportInstanceException(Throwable cause) {
        super(cause);
    }
}
