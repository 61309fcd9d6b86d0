/*
 * Checked exception whose single constructor takes just a message, passed to Exception.
 */
package com.hp.asi.core.api.host;

public class ManagementException extends Exception
{
	private static final long serialVersionUID = 1L;
	public ManagementException(String res)
	{
		super(res);
	}
}
