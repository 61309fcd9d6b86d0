package com.hp.asi.core.api.config;

/**
 * Thrown for an identifier that is not accepted; the one-argument form puts the id into a
 * localized message.
 */
public class CfgInvalidIdentifierException extends CfgException
{

    /**
     * Serialization id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is looked up once, when the class is initialized. It is applied with String.format, so
     * it must use % placeholders, not {0}.
     */
    private static String messageFormat =
        InternationalHelper.getInternationalString(InternationalStringConstants.CfgInvalidIdentifierException);

    /**
     * Create an exception.
     */
    public CfgInvalidIdentifierException()
    {
        super();
    }

    /**
     * Create an exception with message and cause.
     * 
     * @param message
     * @param cause
     */
    public CfgInvalidIdentifierException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Create an exception with the invalid identifier.
     * 
     * @param badId
     */
    public CfgInvalidIdentifierException(String badId)
    {
        super(String.format(messageFormat, badId));
    }

    /**
     * Create an exception with a cause.
     * 
     * @param cause
     */
    public CfgInvalidIdentifierException(Throwable cause)
    {
        super(cause);
    }
}
