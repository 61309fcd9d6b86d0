/*
 * Checked subtype of CfgException whose four constructors hand message and cause to the
 * superclass, so a catch of CfgException also catches it.
 */
package com.hp.asi.core.api.config;

public class CfgArrayException extends CfgException {

    private static final long serialVersionUID = 1L;


    public CfgArrayException() {
        super();
    }

    public CfgArrayException(String message, Throwable cause) {
        super(message, cause);
    }

    public CfgArrayException(String message) {
        super(message);
    }

    public CfgArrayException(Throwable cause) {
        super(cause);
    }
    
}
