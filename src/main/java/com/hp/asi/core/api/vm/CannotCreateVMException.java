/*
 * A VException that can carry strings for the VMs that were not created. The list stays null
 * unless the three-argument constructor or setVmsNotCreated assigns it, and it is held as the same
 * reference passed in, not copied.
 */
package com.hp.asi.core.api.vm;

import java.util.List;

public class CannotCreateVMException extends VException
{
	private static final long serialVersionUID = 1L;

	private List<String> vmsNotCreated;
	
	public CannotCreateVMException()
	{
		super();
	}
	
	public CannotCreateVMException(String message)
	{
		super(message);
	}
	
	public CannotCreateVMException(Throwable cause)
	{
		super(cause);
	}
	
	public CannotCreateVMException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	public CannotCreateVMException(String message, Throwable cause, 
			List<String> vmsNotCreated)
	{
		super(message, cause);
		setVmsNotCreated(vmsNotCreated);
	}
	
	public void setVmsNotCreated(List<String> vmsNotCreated) 
	{
		this.vmsNotCreated = vmsNotCreated;
	}
	
	public List<String> getVmsNotCreated()
	{
		return this.vmsNotCreated;
	}
	
}
