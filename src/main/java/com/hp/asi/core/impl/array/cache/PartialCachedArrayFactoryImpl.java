/*
 * Builds a factory view for a partial repopulate. Arrays in the partial set come fresh from the
 * superclass built over the wrapped factory, and every other array comes from the active cache.
 * Lists of arrays and configured managed arrays are merged from both sources: active entries
 * outside the set first, then fresh entries inside it. Metadata queries, licence checks and
 * unconfigure calls go to the active cache, while checkManagementConnection and
 * configureManagedArrays use the superclass. refresh always throws, and a cancel flag can be set
 * and read back.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Array factory used for partial repopulates of the array cache.  Arrays whose identifiers are in the
 * partial set are taken from the wrapped factory; all other arrays and most other calls are served by
 * the active cache.
 *
 */
class PartialCachedArrayFactoryImpl extends CachedArrayFactoryImpl implements ArrayFactory {
	/**
	 * The cache currently in use, consulted for every array outside the partial set.
	 */
	private CachedArrayFactoryImpl activeCache;
	/**
	 * Duplicates in the caller's list collapse into this set. getArray(String) tests array
	 * identifiers against it, the array list and WWN lookups test array names, and the
	 * managed-array merge tests getArrayIdentifier.
	 */
	private HashSet<String> partialArrayIdentifiers;
	private boolean isCancelled = false;
	
	/**
	 * When the active cache already has a repopulate factory, that factory becomes the fresh
	 * source instead of the plain wrapped factory.
	 */
	static final PartialCachedArrayFactoryImpl getInstance(
			CachedArrayFactoryImpl activeCache, ArrayFactory wrappedArrayFactory, 
			List<String> partialArrayIdentifiers) {
		
		// If an repopulate factory exists, must use it instead of the wrapped array factory. 
		CachedArrayFactoryImpl repopulateCache = activeCache.getRepopulateFactory();
		ArrayFactory factory = repopulateCache != null ? repopulateCache : wrappedArrayFactory;
		return new PartialCachedArrayFactoryImpl(activeCache, factory, partialArrayIdentifiers);
	}
	
	PartialCachedArrayFactoryImpl(CachedArrayFactoryImpl activeCache, ArrayFactory wrappedArrayFactory, 
						List<String> partialArrayIdentifiers) {
		super(wrappedArrayFactory);
		this.activeCache = activeCache;
		this.partialArrayIdentifiers = new HashSet<String>(partialArrayIdentifiers);
	}
	
	Collection<String> getPartialArrayIdentifiers() {
		return this.partialArrayIdentifiers;
	}

	@Override
	public void checkManagementConnection(String mgmtHost, String engDefId, String dataEncKey)
			throws ArrayCommunicationException {
		// Handled by the superclass over the fresh source rather than by the active cache, as is
		// configureManagedArrays.
		super.checkManagementConnection(mgmtHost, engDefId, dataEncKey);
	}

	@Override
	public void configureManagedArrays(ArrayType arrayType,
			List<ManagedArray> managedArrays, String engDefId,
			String dataEncKey) throws ArrayCommunicationException,
			LicenseValidationException {
		super.configureManagedArrays(arrayType, managedArrays, engDefId, dataEncKey);
	}

	@Override
	public CachedArrayImpl getArray(String arrayId)
			throws ArrayCommunicationException, LicenseValidationException {
		// Example: with partial set {X}, getArray("X") is answered by the superclass and
		// getArray("Y") by the active cache.
		if (this.partialArrayIdentifiers.contains(arrayId)) {
			return super.getArray(arrayId);
		} else {
			return this.activeCache.getArray(arrayId);
		}
	}

	@Override
	public CachedArrayImpl getArray(WWN serialWWN)
			throws ArrayCommunicationException, LicenseValidationException {
		// cannot be sure that the current cache does contain the array serial
		CachedArrayImpl activeArray = null; 
		try {
			activeArray = this.activeCache.getArray(serialWWN);
		} catch (ArrayCommunicationException e) {
			// exception can be safely ignored
		} catch (LicenseValidationException e) {
			// ignored; the fresh factory is queried instead
		}
		// The active array is used only when it was found and its name is outside the partial set.
		// Otherwise the array is looked up fresh by WWN.
		if (activeArray != null && 
			!this.partialArrayIdentifiers.contains(activeArray.getName())) {
			return activeArray;
		} else {
			return super.getArray(serialWWN);
		}
	}

	@Override
	public List<CachedArrayImpl> getArrays() throws ArrayCommunicationException,
			LicenseValidationException {		
		// Both sources are queried in full before filtering, so an exception from either fails the
		// whole call.
		List<CachedArrayImpl> activeArrays = this.activeCache.getArrays();
		List<CachedArrayImpl> freshArrays = super.getArrays();
		// An array in the partial set that the fresh source no longer returns is dropped rather
		// than kept from the active list.
		List<CachedArrayImpl> arrays = new ArrayList<CachedArrayImpl>();

		// active arrays outside the partial set
		for (CachedArrayImpl array : activeArrays) {
			if (!this.partialArrayIdentifiers.contains(array.getName())) {
				arrays.add(array);
			}
		}		

		// fresh arrays inside the partial set
		for (CachedArrayImpl array : freshArrays) {
			if (this.partialArrayIdentifiers.contains(array.getName())) {
				arrays.add(array);
			}
		}		
		
		return arrays;
	}

	@Override
	public List<? extends ManagedArray> getConfiguredManagedArrays()
			throws ArrayCommunicationException {
		List<? extends ManagedArray> activeManagedArrays = this.activeCache.getConfiguredManagedArrays();
		List<? extends ManagedArray> freshManagedArrays = super.getConfiguredManagedArrays();
		// Same merge as getArrays, matched on getArrayIdentifier instead of the array name.
		List<ManagedArray> managedArrays = new ArrayList<ManagedArray>();

		// active managed arrays outside the partial set
		for (ManagedArray managedArray : activeManagedArrays) {
			if (!this.partialArrayIdentifiers.contains(managedArray.getArrayIdentifier())) {
				managedArrays.add(managedArray);
			}
		}		

		// fresh managed arrays inside the partial set
		for (ManagedArray managedArray : freshManagedArrays) {
			if (this.partialArrayIdentifiers.contains(managedArray.getArrayIdentifier())) {
				managedArrays.add(managedArray);
			}
		}		
		
		return managedArrays;
	}

	@Override
	public List<? extends ManagedArray> getManagedArrays(String mgmtHost,
			String engDefId, String dataEncKey)
			throws ArrayCommunicationException {
		// This call and the metadata queries below are served only by the active cache.
		return this.activeCache.getManagedArrays(mgmtHost, engDefId, dataEncKey);
	}

	@Override
	public List<? extends ArrayManagementServer> getManagementServers(ArrayType arrayType)
			throws UnsupportedOperationException {
		return this.activeCache.getManagementServers(arrayType);
	}

	@Override
	public List<ArrayAttribute> getSupportedArrayAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedArrayAttributes(arrayType);
	}

	@Override
	public List<ArrayControllerAttribute> getSupportedArrayControllerAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedArrayControllerAttributes(arrayType);
	}

	@Override
	public List<ArrayDiskAttribute> getSupportedArrayDiskAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedArrayDiskAttributes(arrayType);
	}

	@Override
	public List<ArrayDiskReplicaAttribute> getSupportedArrayDiskReplicaAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedArrayDiskReplicaAttributes(arrayType);
	}

	@Override
	public List<ArrayType> getSupportedArrayTypes() {
		return this.activeCache.getSupportedArrayTypes();
	}

	@Override
	public Map<ArraySCSIVendorId, List<ArraySCSIProductId>> getSupportedSCSIVendorProducts() {
		return this.activeCache.getSupportedSCSIVendorProducts();
	}

	@Override
	public List<ArrayDiskAttribute> getSupportedCreateArrayDiskAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedCreateArrayDiskAttributes(arrayType);
	}

	@Override
	public List<ArrayHostGroupAttribute> getSupportedCreateHostGroupAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedCreateHostGroupAttributes(arrayType);
	}

	@Override
	public List<ArrayHostGroupAttribute> getSupportedHostGroupAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedHostGroupAttributes(arrayType);
	}

	@Override
	public List<ArrayManagementServerAttribute> getSupportedMgmtServerAttributes(
			ArrayType arraytype) {
		return this.activeCache.getSupportedMgmtServerAttributes(arraytype);
	}

	@Override
	public List<ArrayDiskAttribute> getSupportedModifyArrayDiskAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedModifyArrayDiskAttributes(arrayType);
	}

	@Override
	public List<ArrayHostGroupAttribute> getSupportedModifyHostGroupAttributes(
			ArrayType arrayType) {
		return this.activeCache.getSupportedModifyHostGroupAttributes(arrayType);
	}

	@Override
	public List<ArrayStoragePoolAttribute> getSupportedStoragePoolAttributes(ArrayType arrayType) {
		return this.activeCache.getSupportedStoragePoolAttributes(arrayType);
	}	

	@Override
	public boolean isDedicatedManagementServers(ArrayType arrayType) {
		return this.activeCache.isDedicatedManagementServers(arrayType);
	}

	@Override
	public void refresh() {
		// Always logs at DEBUG and then throws UnsupportedOperationException.
		String msg = "An implementation problem may exist";
		String nextAction = "The refresh method of the CachedArrayFactoryImpl should not be invoked.  " +
							"Instead invoke the repopulate related methods.";
		LoggingHelper.log(Severity.DEBUG, msg, nextAction, null);
		throw new UnsupportedOperationException(msg);
	}

	@Override
	public void unconfigureArrays(ArrayType arrayType,
			List<Array> arrays) {
		// Unconfigure calls act on the active cache, not on this partial view.
		this.activeCache.unconfigureArrays(arrayType, arrays);
	}

	@Override
	public void unconfigureManagedArrays(
			ArrayType arrayType,
			Map<Array, List<ArrayManagementServer>> managedArrays)
			throws UnsupportedOperationException {
		this.activeCache.unconfigureManagedArrays(arrayType, managedArrays);
	}

	@Override
	public void unconfigureManagementServers(ArrayType arrayType, List<ArrayManagementServer> servers)
			throws UnsupportedOperationException {
		this.activeCache.unconfigureManagementServers(arrayType, servers);
	}

	@Override
	public String validateArrayLicense(String arrayKey) throws LicenseValidationException {
		return this.activeCache.validateArrayLicense(arrayKey);
	}

	boolean isCancelled() {
		return this.isCancelled;
	}
	
	/**
	 * Nothing in this class clears the flag once set.
	 */
	void markCancelled() {
		this.isCancelled = true;
	}
}
