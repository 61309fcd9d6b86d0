package com.hp.asi.core.impl.remote.transfer;

/**
 * Checked exception carrying an SFTP failure message and an optional cause.
 * 
 */
public class SFTPException extends Exception
{
    private static final long serialVersionUID = 1L ;
    
    /**
     * Constructors are package-private, so only this package can create the exception.
     */
    SFTPException (String message) 
    {
        super (message) ;
    }
    
    SFTPException (String message, Throwable cause)
    {
        super (message, cause) ;
    }
}
