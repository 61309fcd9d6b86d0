/*
 * Checked exception under SAPException, so a SAPException catch covers it; its constructors add
 * nothing beyond forwarding message and cause.
 */
package com.hp.asi.core.api.sap;

public class SAPAuthenticationException extends SAPException
{

	private static final long serialVersionUID = 1L;
	
	public SAPAuthenticationException()
	{
		super();
	}
	
	public SAPAuthenticationException(String message, Throwable cause) {
	    super(message,cause);
    }

	public SAPAuthenticationException(String message) {
	    super(message);
    }

	public SAPAuthenticationException(Throwable cause) {
	    super(cause);
    }


}
