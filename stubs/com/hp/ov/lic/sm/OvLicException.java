/*
 * Stand-in for the OvLicException class of the outside licensing library (com.hp.ov.lic.sm). It
 * carries the numeric code and text of a refusal raised by the SecurityModule stand-in.
 */
package com.hp.ov.lic.sm;

/**
 * Checked exception of the licensing calls; getCode() tells the caller what went wrong.
 */
public class OvLicException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int code;

    OvLicException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
