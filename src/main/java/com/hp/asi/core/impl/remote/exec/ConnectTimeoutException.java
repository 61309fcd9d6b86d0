package com.hp.asi.core.impl.remote.exec;

/**
 * The <tt>ConnectTimeoutException</tt> implements the exception handling that is triggered by a timeout event.
 */
public class ConnectTimeoutException
    extends SSHException
{

    /**
     * Class serialization number.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Constructor using the exception message string value.
     * @param message String value of exception.
     */
    public ConnectTimeoutException(String message)
    {
        super(message);
    }
    
    /**
     * Constructor using the exception Throwable.
     * @param cause  Throwable cause of exception.
     */
    public ConnectTimeoutException(Throwable cause)
    {
        super(cause);
    }
    
    /**
     * Constructor using the exception message string and Throwable value.
     * @param message String value of exception.
     * @param cause Throwable cause of exception.
     */
    public ConnectTimeoutException(String message, Throwable cause)
    {
        super(message, cause);
    }


}
