/*
 * Final checked exception under SAPException, declared by SAPInstance.start alongside
 * SAPException; its constructors forward message and cause unchanged.
 */
package com.hp.asi.core.api.sap;

public final class StartException extends SAPException
{

	private static final long serialVersionUID = 1L;
	
	public StartException()
	{
		super();
	}
	
	public StartException(String message, Throwable cause) {
	    super(message,cause);
    }

	public StartException(String message) {
	    super(message);
    }

	public StartException(Throwable cause) {
	    super(cause);
    }

}
