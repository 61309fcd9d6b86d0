package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.api.remote.ShellException;

/**
 * The <tt>SSHException</tt> implements the SSH base exception.
 */
public class SSHException
    extends ShellException
{


    /**
     * Class serialization number.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Constructor using the exception message string value.
     * @param message String value of exception.
     */
    public SSHException(String message)
    {
        super(message);
    }

    /**
     * Constructor using the exception throwable.
     * @param cause  Throwable cause of exception.
     */
    public SSHException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Constructor using the exception message string and throwable value.
     * @param message String value of exception.
     * @param cause Throwable cause of exception.
     */
    public SSHException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
