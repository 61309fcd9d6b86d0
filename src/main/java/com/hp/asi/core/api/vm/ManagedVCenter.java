package com.hp.asi.core.api.vm;

/**
 * Returned by VFactory.getManagedVCenter. It only redeclares getName from VObject.
 */
public interface ManagedVCenter extends VObject 
{	
	/**
	 * Return the name of this vCenter
	 */
	@Override
	public String getName();
}
