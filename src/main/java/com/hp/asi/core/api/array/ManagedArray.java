/*
 * Holds one storage array's description as a serializable bean: identity, display name, management
 * server, management mode, type, model, and its storage pools as both an ID list and an ID-to-name
 * map. The full constructor fills everything at once, while the no-argument constructor plus
 * setters build it up piece by piece. The pool getters never return null, and isActivelyManaged
 * reduces the three-valued ArrayManagementType to a boolean.
 */
package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.enums.ArrayManagementType;
import com.hp.asi.core.api.array.enums.ArrayModel;
import com.hp.asi.core.api.array.enums.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ManagedArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private String arrayIdentifier;
	private String displayName;
	private String managementServer;
	private ArrayManagementType activeManaged;
	private ArrayType arrayType;
	private ArrayList<String> storagePoolIds;
	private Map<String, String> storagePoolIdsAndNames;
	private ArrayModel arrayModel;

	/**
	 * @param storagePoolIds
	 *            the storagePoolIds to set
	 */
	public void setStoragePoolIds(ArrayList<String> storagePoolIds) {
		this.storagePoolIds = storagePoolIds;
	}

	/**
	 * @param arrayType
	 *            the arrayType to set
	 */
	public void setArrayType(ArrayType arrayType) {
		this.arrayType = arrayType;
	}

	public ManagedArray(String mgmtServerName, String arrayId, String displayName,
			ArrayManagementType activeManaged, ArrayType arrayType, ArrayModel arrayModel,
			List<String> storagePoolIdList, List<String> storagePoolNameList) {

		// Both pool collections are created here, so after this constructor they are empty rather
		// than null when no pools are given.
		storagePoolIds = new ArrayList<String>();
		this.arrayIdentifier = arrayId;
		this.displayName = displayName;
		this.managementServer = mgmtServerName;
		this.activeManaged = activeManaged;
		this.arrayType = arrayType;
		this.arrayModel = arrayModel;
		storagePoolIdsAndNames = new HashMap<>();
		if (storagePoolIdList != null) {
			for (int i = 0; i < storagePoolIdList.size(); i++) {
				storagePoolIds.add(storagePoolIdList.get(i));
			}
		}
		// Names pair with IDs by position, e.g. IDs [p1, p2] and names [a, b] give {p1=a, p2=b}; a
		// shorter name list makes get throw IndexOutOfBoundsException, and a repeated ID keeps its
		// last name.
		if (storagePoolIdList != null && storagePoolNameList != null) {
			for (int i = 0; i < storagePoolIdList.size(); i++) {
				storagePoolIdsAndNames.put(storagePoolIdList.get(i), storagePoolNameList.get(i));
			}

		}
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the identifier, not the display name.
	 */
	public String getName() {
		return arrayIdentifier;
	}

	public String getArrayIdentifier() {
		return arrayIdentifier;
	}

	public String getManagementServer() {
		return managementServer;
	}

	public boolean isActivelyManaged() {
		// NA counts as actively managed; a null mode, as left by the no-argument constructor,
		// makes this switch throw NullPointerException.
		switch (activeManaged) {
		case ACTIVE:
			return true;
		case PASSIVE:
			return false;
		case NA:
			return true;
		default:
			// Reached only by a constant not listed above; with assertions disabled it yields
			// false.
			assert false : "Unexpected ArrayManagementType";
			return false;
		}
	}

	public ArrayType getArrayType() {
		return arrayType;
	}

	/**
	 * Returns the stored list itself, so a caller's changes alter this object; null arises only
	 * via the no-argument constructor or setting null.
	 */
	public ArrayList<String> getStoragePoolIds() {
		if (storagePoolIds == null) {
			return new ArrayList<String>();
		} else {
			return storagePoolIds;
		}
	}

	public Map<String, String> getStoragePoolIdsAndNames() {
		if (storagePoolIdsAndNames == null) {
			return Collections.emptyMap();
		} else {
			return storagePoolIdsAndNames;
		}
	}

	/**
	 * Sets only ACTIVE or PASSIVE; NA needs setActiveManaged.
	 */
	public void setActivelyManaged(boolean activelyManaged) {
		if (activelyManaged) {
			this.activeManaged = ArrayManagementType.ACTIVE;
		} else {
			this.activeManaged = ArrayManagementType.PASSIVE;
		}
	}

	public ManagedArray() {
		activeManaged = null;
		arrayIdentifier = null;
		displayName = null;
		managementServer = null;
		arrayType = null;
		arrayModel = null;
	}


    public void setArrayIdentifier(String arrayIdentifier) {
        this.arrayIdentifier = arrayIdentifier;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setManagementServer(String managementServer) {
        this.managementServer = managementServer;
    }

    public void setActiveManaged(ArrayManagementType activeManaged) {
        this.activeManaged = activeManaged;
    }

    public ArrayModel getArrayModel() {
        return arrayModel;
    }

    public void setArrayModel(ArrayModel arrayModel) {
        this.arrayModel = arrayModel;
    }
	
}
