/*
 * Checked exception that extends Exception directly rather than SAPException, so a catch of
 * SAPException does not catch it; constructors pass message and cause straight through.
 */
package com.hp.asi.core.api.sap;

public class ExportInstanceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExportInstanceException() {
        super();
    }

    public ExportInstanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExportInstanceException(String message) {
        super(message);
    }

    public ExportInstanceException(Throwable cause) {
        super(cause);
    }
}
