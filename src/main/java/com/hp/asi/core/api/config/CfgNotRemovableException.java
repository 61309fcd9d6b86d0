/*
 * Marks something as not removable by type alone. It extends CfgException, adds no fields and
 * forwards message and cause unchanged.
 */
package com.hp.asi.core.api.config;

public class CfgNotRemovableException extends CfgException
{

	/**
	 * Serialization uid.
	 */
	private static final long serialVersionUID = 1L;

	public CfgNotRemovableException()
	{
		super();
	}
	
	public CfgNotRemovableException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public CfgNotRemovableException(String message)
	{
		super(message);
	}
	
	public CfgNotRemovableException(Throwable cause)
	{
		super(cause);
	}
}
