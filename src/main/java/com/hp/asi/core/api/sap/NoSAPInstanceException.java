/*
 * Final checked exception under SAPException, declared by both SAPFactory instance lookups; its
 * constructors forward message and cause unchanged to the superclass.
 */
package com.hp.asi.core.api.sap;

public final class NoSAPInstanceException extends SAPException
{
	private static final long serialVersionUID = 1L;

	public NoSAPInstanceException()
	{
		super();
	}

	public NoSAPInstanceException(String message, Throwable cause) {
	    super(message,cause);
    }

	public NoSAPInstanceException(String message) {
	    super(message);
    }

	public NoSAPInstanceException(Throwable cause) {
	    super(cause);
    }
}
