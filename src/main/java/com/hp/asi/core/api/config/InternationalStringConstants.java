package com.hp.asi.core.api.config;

/**
 * Key definitions for the international text.
 */
public class InternationalStringConstants
{
    /**
     * Key of the message for an identifier that is not accepted; the value matches the name. Its
     * text is applied with String.format, so it takes the identifier as %s.
     */
    public static String CfgInvalidIdentifierException = "CfgInvalidIdentifierException";
}
