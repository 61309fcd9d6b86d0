/*
 * Checked subtype of CfgException for configuration mismatches. Its four constructors pass message
 * and cause unchanged to the superclass, so a catch of CfgException also catches it.
 */
package com.hp.asi.core.api.config;

public class CfgConfigurationMismatchException extends CfgException {

    private static final long serialVersionUID = 1L;


    public CfgConfigurationMismatchException() {
        super();
    }

    public CfgConfigurationMismatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public CfgConfigurationMismatchException(String message) {
        super(message);
    }

    public CfgConfigurationMismatchException(Throwable cause) {
        super(cause);
    }
    
}
