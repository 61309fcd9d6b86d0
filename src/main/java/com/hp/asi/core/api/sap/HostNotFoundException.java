/*
 * Checked exception under SAPException, declared by the SAPFactory lookups; its constructors only
 * forward message and cause to the superclass.
 */
package com.hp.asi.core.api.sap;

public class HostNotFoundException extends SAPException
{

	private static final long serialVersionUID = 1L;
	
	public HostNotFoundException()
	{
		super();
	}
	
	public HostNotFoundException(String message, Throwable cause) {
	    super(message,cause);
    }

	public HostNotFoundException(String message) {
	    super(message);
    }

	public HostNotFoundException(Throwable cause) {
	    super(cause);
    }


}
