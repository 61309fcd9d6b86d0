/*
 * Checked exception built only from a message string, passed to Exception unchanged.
 */
package com.hp.asi.core.api.host;

public class DismountException extends Exception
{
	private static final long serialVersionUID = 3L;
	public DismountException(String res)
	{
		super(res);
	}
}
