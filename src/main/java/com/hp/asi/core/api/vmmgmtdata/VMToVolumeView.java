/*
 * Gives one flat row per VM and virtual disk, joining VM capacities, the disk, its datastore and
 * storage disk, the array, and the path details down to host and array port WWNs, access and host
 * modes and the LUN. The same fields appear in VirtualDiskView, StorageDiskView and PathView; here
 * they are merged so one object carries a whole VM-to-volume mapping. Every value except the
 * template and ownership flags is a string.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;

public abstract interface VMToVolumeView extends Serializable {
	public abstract String getVMId();
	public abstract String getVMName();	
	
	public abstract String getVMUsedCapacity();
	/**
	 * The VMDK/RDM provisioned and used figures are VM-level totals, repeated on every row for the
	 * same VM.
	 */
	public abstract String getVMDK_RDMProvisionedCapacity();
	public abstract String getVMDK_RDMUsedCapacity();

	/**
	 * Template status is a primitive boolean, matching VMView and VirtualDiskView.
	 */
	public abstract boolean isTemplate();

	public abstract String getVDiskName();

	public abstract String getVDiskType();

	public abstract String getVDiskPath();
	
	public abstract String getDatastoreName();
	
	public abstract String getDatastoreID();
	
	public abstract String getVDiskTotalSize();

	public abstract String getAllocatedSize();

	/**
	 * The thin provisioning status is a string here, while StorageDiskView gives it as a boolean.
	 */
	public abstract String getVMThPStatus();
	
	public abstract String getVMStoreType();
	
	public abstract String getStorageDiskName();
	
	public abstract String getStorageDiskID();
	
	public abstract String getStorageDiskType();
	
	public abstract String getStorageArrayName();
	
	public abstract String getStorageArrayType();
	
	/**
	 * The path part of the row starts here and mirrors the getters in PathView.
	 */
	public abstract String getPathID();

	public abstract String getHostName();

	public abstract String getHostID();

	public abstract String getHostPortWWN();

	public abstract String getArrayPortWWN();

	public abstract String getArrayControllerName();

	public abstract String getArrayPortName();

	public abstract String getHostGroupName();

	public abstract String getAccessMode();

	public abstract String getHostMode();

	public abstract String getPreferredPath();

	public abstract String getActivePath();

	public abstract String getLunNumber();

        /**
         * A primitive boolean, matching isCurrentOwner in HostView.
         */
        public abstract boolean isCurrentOwner();

}
