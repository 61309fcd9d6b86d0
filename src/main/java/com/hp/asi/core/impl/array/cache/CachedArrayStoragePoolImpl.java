/*
 * Wraps an ArrayStoragePool and answers its name, identifier, array, supported attributes,
 * attribute values and disk list from a swappable inner Cache. The wrapped pool is called only for
 * values not yet held. Failures from the wrapped pool are stored in the Cache as well, so a
 * repeated request rethrows the stored exception instead of calling again. After setInvalid, the
 * cache-backed getters forward to a replacement pool found by identifier on the array of the same
 * name in the factory. During a repopulate the factory side can swap, clear or patch the Cache and
 * remap its references.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read through caching of an array storage pool.  This class assumes that all information 
 * returned by methods defined in the ArrayStoragePool interface will not change for the 
 * duration of caching.
 *
 */
public class CachedArrayStoragePoolImpl implements ArrayStoragePool, Comparable<CachedArrayStoragePoolImpl> {

	/**
	 * A helper class designed to be inserted and removed w/o affecting references to the CachedArrayStoragePool.
	 * 
	 */
	class Cache {
		
		/**
		 * A null field means the value has not been fetched yet, so a genuinely null answer from
		 * the wrapped pool is fetched again on every call.
		 */
		private CachedArrayImpl array;
		private String id;
		private String name;
		private List<ArrayStoragePoolAttribute> supportedAttributes = null;
		/**
		 * setAttributes merges new entries into this map rather than replacing it, so values
		 * gathered over several partial queries accumulate.
		 */
		private Map<ArrayStoragePoolAttribute, List<String>> attributes =
			new HashMap<ArrayStoragePoolAttribute, List<String>>();
		/**
		 * Failed queries, keyed by the sorted attribute-name list of the request as built in
		 * setAttributesException.
		 */
		private Map<String, ArrayCommunicationException> attributesException =
			new HashMap<String, ArrayCommunicationException>(0);
		private List<CachedArrayDiskImpl> arrayDisks = null;
		private ArrayCommunicationException arrayDisksException = null;		

		public CachedArrayImpl getArray() {
			return array;
		}
		
		public void setArray(CachedArrayImpl array) {
			this.array = array;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<String> getAttribute(ArrayStoragePoolAttribute attribute) {
			return attributes.get(attribute);
		}
		
		public Map<ArrayStoragePoolAttribute, List<String>> getAttributes() {
			return attributes;
		}
		
		public void setAttributes(Map<ArrayStoragePoolAttribute, List<String>> attributes) {
			this.attributes.putAll(attributes);
		}

		public List<ArrayStoragePoolAttribute> getSupportedAttributes() {
			return supportedAttributes;
		}

		public void setSupportedAttributes(
				List<ArrayStoragePoolAttribute> supportedAttributes) {
			this.supportedAttributes = supportedAttributes;
		}

		public List<CachedArrayDiskImpl> getArrayDisks() {
			return arrayDisks;
		}

		public void setArrayDisks(List<CachedArrayDiskImpl> arrayDisks) {
			this.arrayDisks = arrayDisks;
		}

		/**
		 * Returns nothing despite its name: a stored disk-list failure is passed to
		 * CachedArrayFactoryImpl.handleException, and with none stored the method does nothing.
		 */
		public void getArrayDisksException() throws ArrayCommunicationException {
			if (this.arrayDisksException != null) {
				CachedArrayFactoryImpl.handleException(arrayDisksException);
			}
		}		
		
		public void setArrayDisksException(ArrayCommunicationException arrayDisksException) {
			this.arrayDisksException = arrayDisksException;
		}
		
		/**
		 * The cached array is swapped for its counterpart in the RepopulateMap, while the disk
		 * list is handed to replaceArrayDiskList without reassigning the field.
		 */
		void updateReferences(RepopulateMap repopArrayCache) {
			this.array = repopArrayCache.replace(this.array);
			repopArrayCache.replaceArrayDiskList(this.arrayDisks);
		}
		
		/**
		 * Builds the same key as setAttributesException, so only a failure recorded for exactly
		 * the same set of attributes matches, whatever their order. For example, a request for B
		 * then A gives key [A, B], which does not match a failure stored under [A].
		 */
		public void getAttributesException(List<ArrayStoragePoolAttribute> attributes) 
			throws ArrayCommunicationException {
			List<String> attributeNames = new ArrayList<String>();
			for (ArrayStoragePoolAttribute attribute : attributes) {
				attributeNames.add(attribute.toString());
			}
			Collections.sort(attributeNames);
			String attributeNamesString = attributeNames.toString();
			CachedArrayFactoryImpl.handleException(this.attributesException.get(attributeNamesString));
		}		
		
		public void setAttributesException(List<ArrayStoragePoolAttribute> attributes, 
											ArrayCommunicationException exception) {
			List<String> attributeNames = new ArrayList<String>();
			for (ArrayStoragePoolAttribute attribute : attributes) {
				attributeNames.add(attribute.toString());
			}
			Collections.sort(attributeNames);
			String attributeNamesString = attributeNames.toString();
			this.attributesException.put(attributeNamesString, exception);
		}

		/**
		 * Drops the five capacity attributes so they are fetched again, discards every stored
		 * query failure, then hands CacheProvisioningHelper a task that re-queries all supported
		 * attributes.
		 */
		void updatePoolCapacityChanges() {
			this.attributes.remove(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW);
			this.attributes.remove(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAID);
			this.attributes.remove(ArrayStoragePoolAttribute.PROVISIONED_CAPACITY_RAW);
			this.attributes.remove(ArrayStoragePoolAttribute.TOTAL_CAPACITY_RAW);
			this.attributes.remove(ArrayStoragePoolAttribute.USED_CAPACITY_RAW);					

			// Without this reset, a stored failure covering the dropped capacity attributes would
			// be rethrown instead of letting them be refetched.
			attributesException = new HashMap<String, ArrayCommunicationException>(0);
			CacheProvisioningHelper.runUpdate("array storage pool capacity", new Runnable() {

				@Override
				public void run() {
					// Goes through the outer pool's public methods, so the task fills whichever
					// Cache the pool holds when it runs and fetches only attributes not already
					// cached. Any failure is swallowed.
					try {
						List<ArrayStoragePoolAttribute> supportedAttributes =
							CachedArrayStoragePoolImpl.this.getSupportedAttributes();
						CachedArrayStoragePoolImpl.this.queryAttributes(supportedAttributes);
					} catch (Throwable t) {
						// ignored
					}
				}
				
			});
		}

		/**
		 * Matching disks are collected first and removed after the loop, because removing while
		 * iterating the list could fail. A disk whose identifier lookup throws is kept, and with
		 * no list cached nothing happens.
		 */
		void updatePoolDiskRemoved(CachedArrayDiskImpl cachedArrayDiskImpl) {
			List<CachedArrayDiskImpl> removeDisks = new ArrayList<CachedArrayDiskImpl>();
			if (this.arrayDisks != null) {
				for (CachedArrayDiskImpl disk : this.arrayDisks) {
					try {
						if (disk.getDiskIdentifier().equalsIgnoreCase(cachedArrayDiskImpl.getDiskIdentifier())) {
							removeDisks.add(disk);
						}
					} catch (ArrayCommunicationException e) {
						// can safely continue
					}
				}
			
				this.arrayDisks.removeAll(removeDisks);
			}
		}

		/**
		 * Adds only to a disk list that has already been fetched, and only if no equal disk is
		 * present. With no list yet, the next getArrayDisks loads the full list anyway.
		 */
		void updatePoolDiskAdded(CachedArrayDiskImpl cachedArrayDiskImpl) {
			if (this.arrayDisks != null && !this.arrayDisks.contains(cachedArrayDiskImpl)) {
				this.arrayDisks.add(cachedArrayDiskImpl);
			}
		}		
	}

	/**
	 * Replaced wholesale by clearCache, repopulateCache and setInvalid, so holders of this pool
	 * object keep a valid reference.
	 */
	private Cache cache = new Cache();
	private final ArrayStoragePool storagePool;
	private CachedArrayFactoryImpl arrayFactory;
	/**
	 * Nothing here clears this flag once setInvalid sets it.
	 */
	private boolean isInvalid = false;
	private CachedArrayStoragePoolImpl newValidStoragePool;
	
	public CachedArrayStoragePoolImpl(CachedArrayFactoryImpl arrayFactory, 
										ArrayStoragePool storagePool) {
		this.arrayFactory = arrayFactory;
		this.storagePool = storagePool;
	}

	ArrayStoragePool getWrappedObject() {
		return this.storagePool;
	}

	Cache getCache() {
		return this.cache;
	}
	
	void clearCache() {
		this.cache = new Cache();
	}
	
	void repopulateCache(Cache repopulateCache) {
		this.cache = repopulateCache;
	}

	void updateReferences(RepopulateMap repopArrayCache) {
		this.cache.updateReferences(repopArrayCache);
		this.arrayFactory = repopArrayCache.replace(this.arrayFactory);
	}	
	
	/**
	 * From here on the Cache is null, so each cache-backed getter checks isInvalid first.
	 * getStoragePoolAccess, equals and hashCode still use the wrapped pool.
	 */
	void setInvalid() {
		this.isInvalid = true;
		this.cache = null;
	}
	
	/**
	 * Looks up the storage pool with the same identifier on the array of the same name in the array factory.
	 * 
	 */
	CachedArrayStoragePoolImpl getNewValidArrayStoragePool() throws ArrayCommunicationException {
		// A replacement found once is reused. A failed lookup leaves the field null, so the next
		// call searches again.
		if (this.newValidStoragePool != null) {
			return this.newValidStoragePool;
		}
		
		String id = null;
		String arrayName = null;
		try {
			id = storagePool.getIdentifier();
			arrayName = storagePool.getArray().getName();
			CachedArrayImpl cachedArray = this.arrayFactory.getArray(arrayName);
			if (cachedArray == null) {
				throw new Exception("Array " + arrayName + " not found");
			}
			this.newValidStoragePool = cachedArray.getStoragePool(id);
			if (this.newValidStoragePool == null) {
				throw new Exception("Array storage pool " + id + " not found on array " + arrayName);
			}
			return this.newValidStoragePool;
		} catch (Throwable t) {
			String msg = "Array storage pool " + (id == null ? "<Unknown>" : id) + 
							" on array " + (arrayName == null ? "<Unknown>" : arrayName) + " may no longer be valid.";
			String nextAction = t.getMessage();
			LoggingHelper.logThrowable(Severity.WARNING, msg, nextAction, t);
			throw new ArrayCommunicationException(msg, t);
		}
	}	
	
	/**
	 * Serves interface methods that declare no checked exception, which therefore see an unchecked
	 * wrapper.
	 */
	CachedArrayStoragePoolImpl getNewValidArrayStoragePoolNoException() {
		try {
			return getNewValidArrayStoragePool();
		} catch (ArrayCommunicationException e) {
			// the exception is already logged in the getNewValidArrayStoragePool method
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public String getDisplayName() {
		if (this.isInvalid) {
			return getNewValidArrayStoragePoolNoException().getDisplayName();
		}

		String displayName = cache.getName();
		if (displayName == null) {
			displayName = this.storagePool.getDisplayName();
			cache.setName(displayName);
		}
		return displayName;
	}

	@Override
	public String getIdentifier() {
		if (this.isInvalid) {
			return getNewValidArrayStoragePoolNoException().getIdentifier();
		}

		String id = cache.getId();
		if (id == null) {
			id = this.storagePool.getIdentifier();
			cache.setId(id);
		}
		return id;
	}

	@Override
	public CachedArrayImpl getArray() {
		if (this.isInvalid) {
			return getNewValidArrayStoragePoolNoException().getArray();
		}

		CachedArrayImpl array = cache.getArray();
		if (array == null) {
			// Maps the wrapped pool's array through the factory cache, so callers get the
			// CachedArrayImpl wrapper.
			array = this.arrayFactory.getCache().getArray(this.storagePool.getArray());
			cache.setArray(array);			
		}
		return array;
	}

	@Override
	public ArrayPoolAccess getStoragePoolAccess() {
		// Neither cached nor redirected when invalid.
		return this.storagePool.getStoragePoolAccess();
	}

	@Override
	public Map<ArrayStoragePoolAttribute, List<String>> queryAttributes(List<ArrayStoragePoolAttribute> attributes) 
		throws ArrayCommunicationException {
		if (this.isInvalid) {
			return getNewValidArrayStoragePool().queryAttributes(attributes);
		}
		
		// Cached values answer attributes already seen, and one wrapped-pool call covers all the
		// rest. For example, asking for A and B with A cached sends only [B] and merges its
		// answer.
		Map<ArrayStoragePoolAttribute, List<String>> answer = new HashMap<ArrayStoragePoolAttribute, List<String>>();
		List<ArrayStoragePoolAttribute> nonCachedAttributes = new ArrayList<ArrayStoragePoolAttribute>();
		for (ArrayStoragePoolAttribute attribute : attributes) {
			List<String> value = cache.getAttribute(attribute);
			if (value != null) {
				answer.put(attribute, value);
			} else {
				nonCachedAttributes.add(attribute);
			}
		}

		if (nonCachedAttributes.size() > 0) {
			// Fails fast, before contacting the wrapped pool, when this exact set of missing
			// attributes failed earlier.
			cache.getAttributesException(nonCachedAttributes);
			try {
				Map<ArrayStoragePoolAttribute, List<String>> freshAnswer =
					this.storagePool.queryAttributes(nonCachedAttributes);
				answer.putAll(freshAnswer);
				// An attribute left out of the fresh answer is not cached and will be requested
				// again next time.
				cache.setAttributes(freshAnswer);
			} catch (ArrayCommunicationException e) {
				// Keyed by the missing attributes rather than the full request, matching the
				// lookup above on the next identical miss.
				cache.setAttributesException(nonCachedAttributes, e);
				String msg = "Caching exception";
				String nextAction = "The method ArrayStoragePool.queryAttributes(" + attributes + ") threw an exception. The exception will be cached.";
				LoggingHelper.logThrowable(Severity.DEBUG, msg, nextAction, e);
				throw e;
			}
		}
		return answer;
	}

	@Override
	public int compareTo(CachedArrayStoragePoolImpl o) {
		// For an invalid pool the name comes from its replacement, so this can throw
		// RuntimeException.
		return getDisplayName().compareTo(o.getDisplayName());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CachedArrayStoragePoolImpl) {
			CachedArrayStoragePoolImpl storage = (CachedArrayStoragePoolImpl)obj;
			return this.storagePool.equals(storage.storagePool);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return this.storagePool.hashCode();
	}

	@Override
	public List<ArrayStoragePoolAttribute> getSupportedAttributes() {
		if (this.isInvalid) {
			return getNewValidArrayStoragePoolNoException().getSupportedAttributes();
		}

		List<ArrayStoragePoolAttribute> answer = cache.getSupportedAttributes();
		if (answer == null) {
			answer = this.storagePool.getSupportedAttributes();
			cache.setSupportedAttributes(answer);
		}
		return answer;
	}

	@Override
	public List<? extends ArrayDisk> getArrayDisks() throws ArrayCommunicationException {
		if (this.isInvalid) {
			return getNewValidArrayStoragePool().getArrayDisks();
		}
		
		List<CachedArrayDiskImpl> arrayDisks = cache.getArrayDisks();
		// An empty cached list counts as missing, so a pool with no disks queries the wrapped pool
		// on every call.
		if (arrayDisks == null || arrayDisks.isEmpty()) {
			cache.getArrayDisksException();
			try {
				List<? extends ArrayDisk> freshArrayDisks = storagePool.getArrayDisks();			
				arrayDisks = getArray().wrapDisks(freshArrayDisks);
				cache.setArrayDisks(arrayDisks);
			} catch (ArrayCommunicationException e) {
				// Later calls then rethrow through getArrayDisksException without contacting the
				// wrapped pool, until the Cache is replaced.
				cache.setArrayDisksException(e);
				String msg = "Caching exception";
				String nextAction = "The method ArrayStoragePool.getArrayDisks() threw an exception. The exception will be cached.";
				LoggingHelper.logThrowable(Severity.DEBUG, msg, nextAction, e);
				throw e;
			}
		}
		return arrayDisks;
	}
}
