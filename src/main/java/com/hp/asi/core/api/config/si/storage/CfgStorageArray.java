/*
 * Holds one storage array's identifier, name, type, port WWN list and management server names as a
 * serializable value object that exposes only getters. Equality and hashing depend on the
 * identifier alone, so the class can be used as a set element or map key keyed by identifier.
 */
package com.hp.asi.core.api.config.si.storage;

import com.hp.asi.core.api.array.enums.ArrayType;

import java.io.Serializable;
import java.util.List;

/**
 * Represents an array and the relevant configuration information that is needed
 * for analysis.
 */
public class CfgStorageArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private String arrayIdentifier;

	private String arrayName;

	private List<String> arrayPortWWNs;
	
	private List<String> arrayMgmtServerNames;

	private ArrayType arrayType;

	public CfgStorageArray(String arrayIdentifier, String arrayName,
			List<String> arrayPortWWN, ArrayType arrayType,
			List<String> arrayMgmtServerNames) {
		super();
		this.arrayIdentifier = arrayIdentifier;
		this.arrayName = arrayName;
		// The two lists are kept by reference, so changes the caller later makes to them show
		// through the getters.
		this.arrayPortWWNs = arrayPortWWN;
		this.arrayType = arrayType;
		this.arrayMgmtServerNames= arrayMgmtServerNames;
	}

	public String getArrayIdentifier() {
		return arrayIdentifier;
	}

	public String getArrayName() {
		return arrayName;
	}

	public ArrayType getArrayType() {
		return arrayType;
	}

	public List<String> getArrayMgmtServerNames() {
		return this.arrayMgmtServerNames;
	}

	/**
	 * Returns the array port WWN list that was passed to the constructor as arrayPortWWN.
	 */
	public List<String> getArrayWWN() {
		return arrayPortWWNs;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only arrayIdentifier feeds the hash, matching equals; a null identifier contributes 0,
		// giving 31 * 1 + 0 = 31.
		result = prime
				* result
				+ ((arrayIdentifier == null) ? 0 : arrayIdentifier.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CfgStorageArray other = (CfgStorageArray) obj;
		// Two arrays with the same identifier are equal even when their name, type, ports or
		// servers differ, and two arrays with null identifiers are equal too.
		if (arrayIdentifier == null) {
			if (other.arrayIdentifier != null)
				return false;
		} else if (!arrayIdentifier.equals(other.arrayIdentifier))
			return false;
		return true;
	}
}
