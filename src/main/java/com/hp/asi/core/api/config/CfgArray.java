package com.hp.asi.core.api.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *  The CfgArray is designed to contain the information that identifies a storage array. It provides the various
 *  internal arrays a way to pass along identifying information for arrays to the config package, and provides
 *  the config package a form in which to return the array information.
 *
 *
 */
public class CfgArray implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A unique identifier for the disk array in a corresponding disk array list in ASI.
	 */
	private String uniqueIdentifier;
	
	/**
	 * Name of the array to be displayed.
	 */
	private String displayName; 
	
	/**
	 * Name of the management server that is actively managing this array. 
	 */
	private String mgmtServerName;
	
	/**
	 * Ids of the storage pools of this array.
	 */
	private List<String> storagePoolIds = new ArrayList<String>();

	/**
	 * A Map that has the pool ids as keys and the pool names as values.
	 */
	private Map<String,String> storagePoolIdsAndNames;
	
	/**
	 * A boolean to show if the array is currently or was previously being actively managed by a management server
	 */
	private boolean isActivelyManaged = false;
	
	
	/**
	 * Note the order: the display name comes before the unique identifier. poolNames becomes the
	 * pool id list and is kept by reference, so later changes by the caller show here.
	 */
	public CfgArray( String displayName, String uniqueIdentifier, String mgmtServerName,
							boolean isActivelyManaged, List<String> poolNames, Map<String,String> storagePoolIdsAndNames ) {
		this.displayName = displayName;
		this.uniqueIdentifier = uniqueIdentifier;
		this.mgmtServerName = mgmtServerName;
		// This overwrites the field's empty-list default, so a null argument leaves storagePoolIds
		// null.
		this.storagePoolIds = poolNames; 
		this.isActivelyManaged = isActivelyManaged;
		if (storagePoolIdsAndNames != null) {
			this.storagePoolIdsAndNames = storagePoolIdsAndNames;
		} else {
			// Collections.emptyMap is immutable, so callers must not add entries to the map
			// returned for a null argument.
			this.storagePoolIdsAndNames = Collections.<String, String>emptyMap();
		}
	}
	
	/**
	 * @param uniqueIdentifier A unique identifier for the disk array in a corresponding disk array list in ASI.
	 */
	public void setUniqueIdentifier( String uniqueIdentifier ) {
		this.uniqueIdentifier = uniqueIdentifier;
	}
	
	/**
	 * @return A unique identifier for the disk array in a corresponding disk array list in ASI.
	 */
	public String getUniqueIdentifier() {
		return this.uniqueIdentifier;
	}
	
	/**
	 * @param displayName Name of the array to be displayed.
	 */
	public void setDisplayName( String displayName ) {
		this.displayName = displayName;
	}

	/**
	 * @return Name of the array to be displayed.
	 */
	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * @return Name of the management server that is actively managing this array. 
	 */
	public String getMgmtServerName() {
		return mgmtServerName;
	}
	

	/**
	 * @return Ids of the storage pools of this array.
	 */
	public List<String> getStoragePoolIds() {
		// Returns the stored list itself, so changes made through it alter this array's state.
		return this.storagePoolIds;
	}

	/**
	 * @param pool_ids Ids of the storage pools of this array.
	 */
	public void setStoragePoolIds( List<String> pool_ids ) {
		this.storagePoolIds = pool_ids;
	}
	
	
	/**
	 * Unlike the constructor, null is stored as given, so getStoragePoolIdsAndNames can return
	 * null after this call.
	 */
	public void setStoragePoolIdsAndNames( Map<String,String> pool_ids_and_names ) {
		this.storagePoolIdsAndNames = pool_ids_and_names;
	}
	
	
	public Map<String,String> getStoragePoolIdsAndNames() {
		return this.storagePoolIdsAndNames;
	}
	
	/**
	 * @return A boolean to show if the array is currently or was previously being actively managed by a management server
	 */
	public boolean isActivelyManaged() {
		return this.isActivelyManaged;
	}
	
	/**
	 * @param is_actively_managed A boolean to show if the array is currently or was previously being actively managed by a management server
	 */
	public void setIsActivelyManaged( boolean is_actively_managed ) {
		this.isActivelyManaged = is_actively_managed;
	}
	
	
}
