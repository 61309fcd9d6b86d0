/*
 * Checked subtype of CfgException with the four standard constructors, each passing its message
 * and cause straight to the superclass, so a catch of CfgException also catches it.
 */
package com.hp.asi.core.api.config;

public class CfgAlreadyModifiedException extends CfgException {

    private static final long serialVersionUID = 1L;


    public CfgAlreadyModifiedException() {
        super();
    }

    public CfgAlreadyModifiedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CfgAlreadyModifiedException(String message) {
        super(message);
    }

    public CfgAlreadyModifiedException(Throwable cause) {
        super(cause);
    }
    
}
