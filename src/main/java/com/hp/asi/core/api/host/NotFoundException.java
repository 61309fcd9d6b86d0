/*
 * Checked exception carrying only a message, which its one constructor hands to Exception.
 */
package com.hp.asi.core.api.host;

public class NotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;
	public NotFoundException(String res)
	{
		super(res);
	}
}
