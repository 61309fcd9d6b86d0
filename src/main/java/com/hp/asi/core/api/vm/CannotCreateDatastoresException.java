/*
 * A VException that can carry the physical disks left unused when datastores could not be created.
 * The list stays null unless the three-argument constructor or setDisksNotUsed assigns it, and the
 * field holds the caller's list reference rather than a copy, so later changes to that list show
 * through getDisksNotUsed.
 */
package com.hp.asi.core.api.vm;

import java.util.List;

public class CannotCreateDatastoresException extends VException
{
	private static final long serialVersionUID = 1L;

	private List <VPhysicalDisk> disksNotUsed;
	
	public CannotCreateDatastoresException()
	{
		super();
	}
	public CannotCreateDatastoresException(String message)
	{
		super(message);
	}

	public CannotCreateDatastoresException(Throwable cause)
	{
		super(cause);
	}
	
	public CannotCreateDatastoresException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public CannotCreateDatastoresException(String message, Throwable cause, 
			List<VPhysicalDisk> disksNotUsed)
	{
		super(message, cause);
		setDisksNotUsed(disksNotUsed);
	}
	
	public void setDisksNotUsed(List <VPhysicalDisk> disksNotUsed)
	{
		this.disksNotUsed = disksNotUsed;
	}
	
	public List <VPhysicalDisk> getDisksNotUsed()
	{
		return this.disksNotUsed;
	}
}
