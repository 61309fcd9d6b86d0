/*
 * Checked VException subtype declared by VFactory.registerPlugin; its constructors forward message
 * and cause unchanged to VException.
 */
package com.hp.asi.core.api.vm;

public class CannotRegisterPluginException extends VException {
	
	private static final long serialVersionUID = 1L;

	public CannotRegisterPluginException() 
	{
		super();
	}
	
	public CannotRegisterPluginException(String message)
	{
		super(message);
	}
	
	public CannotRegisterPluginException(Throwable cause) 
	{
		super(cause);
	}
	
	public CannotRegisterPluginException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
