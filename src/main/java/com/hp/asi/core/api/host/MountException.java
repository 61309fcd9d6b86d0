package com.hp.asi.core.api.host;

/**
 * This exception is thrown when an attempt to mount a file system fails.
 *
 */
public class MountException extends Exception
{
	/**
	 * Fixed at 2; changing it breaks deserializing earlier serialized instances.
	 */
	private static final long serialVersionUID = 2L;
	public MountException(String res)
	{
		super(res);
	}
}
