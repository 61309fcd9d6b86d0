/*
 * Base checked exception for the config package. CfgAlreadyModifiedException, CfgArrayException
 * and CfgConfigurationMismatchException extend it, so catching it covers them.
 */
package com.hp.asi.core.api.config;

public class CfgException extends Exception {

    private static final long serialVersionUID = 1L;


    public CfgException() {
        super();
    }

    public CfgException(String message, Throwable cause) {
        super(message, cause);
    }

    public CfgException(String message) {
        super(message);
    }

    public CfgException(Throwable cause) {
        super(cause);
    }
}
