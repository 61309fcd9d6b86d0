/*
 * Final subclass of SAPException, so it cannot be extended further; its constructors forward
 * message and cause unchanged.
 */
package com.hp.asi.core.api.sap;

public final class StopException extends SAPException
{

	private static final long serialVersionUID = 1L;
	
	public StopException()
	{
		super();
	}
	
	public StopException(String message, Throwable cause) {
	    super(message,cause);
    }

	public StopException(String message) {
	    super(message);
    }

	public StopException(Throwable cause) {
	    super(cause);
    }


}
