/*
 * A CfgException subtype for license validation failures. Each constructor passes its message and
 * cause straight to the superclass, so callers tell it apart only by its type.
 */
package com.hp.asi.core.api.config;

public class CfgLicenseValidationException extends CfgException
{

    /**
     * Serialization uid
     */
    private static final long serialVersionUID = 1L;

    public CfgLicenseValidationException()
    {
        super();
    }

    public CfgLicenseValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CfgLicenseValidationException(String message)
    {
        super(message);
    }

    public CfgLicenseValidationException(Throwable cause)
    {
        super(cause);
    }
}
