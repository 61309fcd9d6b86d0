/*
 * Describes a virtual machine by id and name, its used and provisioned capacities, whether it is a
 * template, and the storage arrays behind its disks.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;
import java.util.List;

public abstract interface VMView extends Serializable {
	public abstract String getVMId();

	public abstract String getName();
	
	public abstract String getVMUsedCapacity();
	
	public abstract String getVMDK_RDMProvisionedCapacity();
	
	public abstract String getVMDK_RDMUsedCapacity();
	
	/**
	 * The wildcard lets an implementation return a list typed by its own StorageArrayView class.
	 */
	public abstract List<? extends StorageArrayView> getAllStorageArrays();
	
	public abstract boolean isTemplate();
	
	public abstract String getVM_ProvisionedCapacity();
}
