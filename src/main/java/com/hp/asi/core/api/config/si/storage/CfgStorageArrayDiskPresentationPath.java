/*
 * Describes one path through which an array disk is presented: the disk, its array, the array and
 * host port WWNs, the LUN and a replication flag. Unlike CfgStorageArrayDisk, the ports are held
 * as WWN objects rather than strings.
 */
package com.hp.asi.core.api.config.si.storage;

import com.hp.asi.core.api.common.WWN;

import java.io.Serializable;

/**
 * Wrapper class that holds the attributes that describe the path through which
 * an array disk is presented
 */
public class CfgStorageArrayDiskPresentationPath implements Serializable {

	private static final long serialVersionUID = 1L;

	private String diskIdentifier;
	private String diskName;	
	private String arrayName;
	private WWN arrayPortWWN;
	private WWN hostPortWWN;
	private Long lun;
	private boolean isReplicated;

	/**
	 * equals and hashCode are not overridden, so paths compare by instance identity.
	 */
	public CfgStorageArrayDiskPresentationPath(String diskIdentifier, String diskName,
			String arrayName, WWN arrayPortWWN, WWN hostPortWWN, Long lun,
			boolean isReplicated) {
		super();
		this.diskIdentifier  =diskIdentifier;
		this.diskName = diskName;
		this.arrayName = arrayName;
		this.arrayPortWWN = arrayPortWWN;
		this.hostPortWWN = hostPortWWN;
		this.lun = lun;
		this.isReplicated = isReplicated;
	}

	public String getArrayDiskIdentifier() {
		return diskIdentifier;
	}

	public String getArrayDiskName() {
		return diskName;
	}

	public String getArrayName() {
		return arrayName;
	}

	public WWN getArrayPortWWN() {
		return arrayPortWWN;
	}

	public WWN getHostPortWWN() {
		return hostPortWWN;
	}

	public Long getLun() {
		return lun;
	}

	public boolean isReplicated() {
		return isReplicated;
	}

}
