/*
 * Root checked exception for SAP operations; every SAP exception here extends it except
 * ExportInstanceException and SAPCommunicationException, which extend Exception directly.
 */
package com.hp.asi.core.api.sap;

public class SAPException extends Exception
{

	private static final long serialVersionUID = 1L;
	
	public SAPException()
	{
		super();
	}
	
	public SAPException(String message) 
    {
	    super(message);
    }
	
	public SAPException(Throwable cause)
	{
		super(cause);
	}

	public SAPException(String message, Throwable cause) 
    {
	    super(message, cause);
    }
}
