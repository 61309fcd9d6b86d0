/*
 * Wraps an ArrayDiskReplica and memoizes its answers, including failures, in a replaceable inner
 * Cache. ArrayCommunicationExceptions from source/target disk lookups and attribute queries are
 * stored and handed to CachedArrayFactoryImpl.handleException on later calls. Disk and array
 * results are mapped to the factory's CachedArrayImpl/CachedArrayDiskImpl wrappers through the
 * array caches. After setInvalid drops the cache, each cached accessor looks up a matching replica
 * in the factory's current caches through getNewValidArrayDiskReplica, memoizes it and forwards to
 * it. Equality and hashing follow the wrapped object, while ordering uses a "source:target"
 * identifier string.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskReplica;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents an ArrayDiskReplica object. It caches all of the
 * information that the ArrayDiskReplica returns.
 *
 */
public class CachedArrayDiskReplicaImpl implements ArrayDiskReplica, Comparable<CachedArrayDiskReplicaImpl> {

    /**
     * Holds the cached values and cached exceptions of the wrapped replica.
     */
    class Cache {

        /**
         * Null means not fetched yet; targetDisk and targetDiskArray also stay null when the
         * wrapped replica reports no target array, so those are asked for again on every call.
         */
        private CachedArrayDiskImpl sourceDisk = null;
        private CachedArrayImpl sourceDiskArray = null;
        private CachedArrayDiskImpl targetDisk = null;
        private CachedArrayImpl targetDiskArray = null;
        /**
         * Null means not fetched yet; whatever list the wrapped replica returns is stored and
         * returned as is.
         */
        private List<ArrayDiskReplicaAttribute> supportedAttributes = null;
        /**
         * Values per attribute, merged with putAll, so a later query that returns the same
         * attribute overwrites the earlier value.
         */
        private Map<ArrayDiskReplicaAttribute, List<String>> attributes;
        /**
         * Keyed by the sorted attribute names in List.toString form, so a failed query for [B, A]
         * is stored under "[A, B]"; a different subset of attributes is a different key.
         */
        private Map<String, ArrayCommunicationException> attributesException;
        /**
         * A non-null value here is handed to handleException before getSourceDisk contacts the
         * wrapped replica again; targetDiskException plays the same role for getTargetDisk.
         */
        private ArrayCommunicationException sourceDiskException = null;
        private ArrayCommunicationException targetDiskException = null;

        Cache() {
            attributes = new HashMap<>();
            attributesException = new HashMap<>(0);
        }

        public CachedArrayDiskImpl getSourceDisk() {
            return sourceDisk;
        }

        public void setSourceDisk(CachedArrayDiskImpl sourceDisk) {
            this.sourceDisk = sourceDisk;
        }

        public void setSourceDiskArray(CachedArrayImpl sourceDiskArray) {
            this.sourceDiskArray = sourceDiskArray;
        }

        public CachedArrayImpl getSourceDiskArray() {
            return sourceDiskArray;
        }

        public CachedArrayDiskImpl getTargetDisk() {
            return this.targetDisk;
        }

        public void setTargetDisk(CachedArrayDiskImpl targetDisk) {
            this.targetDisk = targetDisk;
        }

        public CachedArrayImpl getTargetDiskArray() {
            return this.targetDiskArray;
        }

        public void setTargetDiskArray(CachedArrayImpl targetDiskArray) {
            this.targetDiskArray = targetDiskArray;
        }

        public List<ArrayDiskReplicaAttribute> getSupportedAttributes() {
            return supportedAttributes;
        }

        public void setSupportedAttributes(List<ArrayDiskReplicaAttribute> supportedAttributes) {
            this.supportedAttributes = supportedAttributes;
        }

        /**
         * Null for an attribute never fetched, which queryAttributes counts as a miss.
         */
        public List<String> getAttribute(ArrayDiskReplicaAttribute attr) {
            return attributes.get(attr);
        }

        /**
         * Merges into the existing map rather than replacing it, so attributes cached by earlier
         * queries are kept.
         */
        public void setAttributes(Map<ArrayDiskReplicaAttribute, List<String>> map) {
            this.attributes.putAll(map);
        }

        /**
         * Swaps each of the four cached wrapper references for whatever the RepopulateMap gives
         * for it; the attribute values and stored exceptions are left untouched.
         */
        void updateReferences(RepopulateMap map) {
            sourceDisk = map.replace(sourceDisk);
            sourceDiskArray = map.replace(sourceDiskArray);
            targetDisk = map.replace(targetDisk);
            targetDiskArray = map.replace(targetDiskArray);
        }

        /**
         * Returns nothing; it passes the stored source-disk exception to handleException, and
         * getSourceDisk calls it before contacting the wrapped replica.
         */
        public void getSourceDiskException() throws ArrayCommunicationException {
            CachedArrayFactoryImpl.handleException(sourceDiskException);
        }

        public void setSourceDiskException(ArrayCommunicationException sourceDiskException) {
            this.sourceDiskException = sourceDiskException;
        }

        public void getTargetDiskException() throws ArrayCommunicationException {
            CachedArrayFactoryImpl.handleException(targetDiskException);
        }

        public void setTargetDiskException(ArrayCommunicationException targetDiskException) {
            this.targetDiskException = targetDiskException;
        }

        /**
         * The key must be built exactly as in setAttributesException, or stored failures are never
         * found again.
         */
        public void getAttributesException(List<ArrayDiskReplicaAttribute> attrs)
                throws ArrayCommunicationException {
            List<String> attrNames = new ArrayList<>();
            for (ArrayDiskReplicaAttribute attr : attrs) {
                attrNames.add(attr.toString());
            }
            // Sorting makes the key independent of the order in which the caller listed the
            // attributes.
            Collections.sort(attrNames);
            String key = attrNames.toString();

            CachedArrayFactoryImpl.handleException(this.attributesException.get(key));
        }

        /**
         * Stores the failure under the same sorted-name key, e.g. [TARGET_DISK_NAME,
         * DR_GROUP_NAME] becomes "[DR_GROUP_NAME, TARGET_DISK_NAME]"; a later failure for the same
         * set replaces it.
         */
        public void setAttributesException(List<ArrayDiskReplicaAttribute> attrs,
                    ArrayCommunicationException attributesException) {
            List<String> attrNames = new ArrayList<>();
            for (ArrayDiskReplicaAttribute attr : attrs) {
                attrNames.add(attr.toString());
            }
            Collections.sort(attrNames);
            String key = attrNames.toString();

            this.attributesException.put(key, attributesException);
        }

    }

    /**
     * Cache for this disk replica.
     */
    private Cache cache = new Cache();

    /**
     * This is the wrapped disk replica that all calls will be forwarded to.
     */
    private final ArrayDiskReplica arrayDiskReplica;

    /**
     * The parent factory used to call getArray().
     */
    private CachedArrayFactoryImpl arrayFactory;

    /**
     * Whether the instance-specific information of ArrayDiskReplica is invalid. This is set through
     * setInvalid().
     */
    private boolean isInvalid = false;

    /**
     * The new valid ArrayDiskReplica when the original report of ArrayDiskReplica is invalid.
     */
    private CachedArrayDiskReplicaImpl newValidArrayDiskReplica;
    
    /**
     * Constructor.
     * @param arrayFactory
     * @param arrayDiskReplica
     */
    public CachedArrayDiskReplicaImpl(CachedArrayFactoryImpl arrayFactory,
                                      ArrayDiskReplica arrayDiskReplica) {
        // arrayFactory is not final because updateReferences may replace it with the factory from
        // a RepopulateMap.
        this.arrayFactory = arrayFactory;
        this.arrayDiskReplica = arrayDiskReplica;
    }

    /**
     * Get access to the wrapped object.
     * @return the wrapped object
     */
    ArrayDiskReplica getWrappedObject() {
        // Package callers use this to reach the uncached replica directly.
        return arrayDiskReplica;
    }

    /**
     * Gives access to the cached information to other objects in the package.
     * @return The cache used for this object
     */
    Cache getCache() {
        // Returns the live Cache, so package code writing into it changes what this replica
        // returns.
        return cache;
    }

    /**
     * Clears the disk replica's current information.
     */
    void clearCache() {
        // A fresh Cache also discards stored exceptions, so the next calls contact the wrapped
        // replica again and retry anything that had failed.
        cache = new Cache();
    }

    /**
     * Repopulates the cache of this object with the given cache.
     */
    void repopulateCache(Cache newCache) {
        // The given Cache is adopted as is, not copied, so later writes through this replica land
        // in newCache.
        cache = newCache;
    }

    /**
     * Updates any cached references that were stale.
     */
    void updateReferences(RepopulateMap map) {
        // Update references stored in Cache
        cache.updateReferences(map);

        // Update references stored in CachedArrayDiskReplicaImpl
        arrayFactory = map.replace(arrayFactory);
    }

    /**
     * Set this disk replica as invalid. Later calls are forwarded to a newly
     * looked-up valid replica.
     */
    void setInvalid() {
        // Set this ArrayDiskReplica as invalid
    	isInvalid = true;
    	// Drop the cache
    	cache = null;
    }
    
    /**
     * Get a valid ArrayDiskReplica that matches the current disk replica.
     * @return The valid ArrayDiskReplica.
     * @throws ArrayCommunicationException
     */
    CachedArrayDiskReplicaImpl getNewValidArrayDiskReplica()
    throws ArrayCommunicationException {
    	// Found the new valid ArrayDiskReplica
    	if (newValidArrayDiskReplica != null) {
    		// Once a replacement has been found, later calls reuse it without repeating any
    		// lookups.
    		return newValidArrayDiskReplica;
    	}
    	
    	// Declared outside the try so the catch block can name whatever was read before a failure;
    	// anything still null is reported as "<Unknown>".
    	String sourceDiskId = null;
    	String sourceArrayName = null;
    	String targetDiskId = null;
    	String targetArrayName = null;

	    try {
	        // Reads from the wrapped replica, not the cache, because setInvalid has set the cache
	        // to null.
	        ArrayDisk sourceDisk = this.arrayDiskReplica.getSourceDisk();
	        sourceArrayName = sourceDisk.getArray().getName();
	        sourceDiskId = sourceDisk.getIdentifier();
	        
	        ArrayDisk targetDisk = this.arrayDiskReplica.getTargetDisk();
	        // A null target disk leaves targetArrayName null, which selects the one-to-one branch
	        // below.
	        if (targetDisk != null) {
	        	targetArrayName = targetDisk.getArray().getName();
	        	targetDiskId = targetDisk.getIdentifier();
	        }
	        
	        // The source array is looked up by name in the factory, so it resolves to the array
	        // object the factory holds now.
	        CachedArrayImpl cachedSrcTgtArray = arrayFactory.getArray(sourceArrayName);
			if (cachedSrcTgtArray == null) {
				String message =
						InternationalHelper.getInternationString(
								InternationalStringConstants.
										CachedArrayDiskReplicaImpl_SrcTgtArrayNotFoundError,
								"Source array ",
								sourceArrayName
								);
				// Plain Exceptions thrown in this block are caught below and rethrown as
				// ArrayCommunicationException with this message in the cause.
				throw new Exception(message);
			}
			
			// The source disk is looked up by its identifier within the freshly found array.
			CachedArrayDiskImpl cachedSrcTgtDisk = cachedSrcTgtArray.getArrayDisk(sourceDiskId);
			if (cachedSrcTgtDisk == null) {
				String message =
						InternationalHelper.getInternationString(
								InternationalStringConstants.
										CachedArrayDiskReplicaImpl_SrcTgtArrayDiskNotFoundError,
								"Source disk ",
								sourceDiskId,
								sourceArrayName
								);
				throw new Exception(message);
			}
			
			// Invoke getReplications to populate the cache.
			cachedSrcTgtDisk.getReplications();
			
			// Stays null if neither branch finds a replica, which the check after the branches
			// reports.
			CachedArrayDiskReplicaImpl cachedSrcTgtDiskReplica = null;
			// One-to-many
			if (targetArrayName != null) {
				// A target disk was reported, so the replica is found by its source/target disk
				// pair.
				CachedArrayImpl cachedTgtArray = arrayFactory.getArray(targetArrayName);
				if (cachedTgtArray == null) {
					String message =
							InternationalHelper.getInternationString(
									InternationalStringConstants.
											CachedArrayDiskReplicaImpl_SrcTgtArrayNotFoundError,
									"Target array ",
									targetArrayName
									);
					throw new Exception(message);
				}
				
				CachedArrayDiskImpl cachedTgtDisk = cachedTgtArray.getArrayDisk(targetDiskId);
				if (cachedTgtDisk == null) {
					String message =
							InternationalHelper.getInternationString(
									InternationalStringConstants.
											CachedArrayDiskReplicaImpl_SrcTgtArrayDiskNotFoundError,
									"Target disk ",
									targetDiskId,
									targetArrayName
									);
					throw new Exception(message);
				}

				// Looks the replica up in the source disk's cache, which the getReplications call
				// above has populated.
				cachedSrcTgtDiskReplica = cachedSrcTgtDisk.getCache().getReplica(cachedSrcTgtDisk, cachedTgtDisk);
			} 
			// One-to-one
			else {
				// The replica is looked up by a key built from the target names, or from
				// the DR group name when those are not usable.
				String arrayDiskReplicaKey = null;
				
				// Construct the list of desired attributes.  We will need the target array
				// name, target disk name so we can reconstruct the correct value for the
				// ArrayDiskReplicaIdentifier.
				List<ArrayDiskReplicaAttribute> attributesList = new ArrayList<ArrayDiskReplicaAttribute>();
				// Target disk name and target array name rebuild the identifier; the DR group name
				// is the fallback when they are unusable.
				attributesList.add(ArrayDiskReplicaAttribute.TARGET_DISK_NAME);
				attributesList.add(ArrayDiskReplicaAttribute.TARGET_ARRAY_NAME);
				attributesList.add(ArrayDiskReplicaAttribute.DR_GROUP_NAME);

				// Queried on the wrapped replica directly, since this object's own queryAttributes
				// would forward back through the invalid path.
				Map<ArrayDiskReplicaAttribute, List<String>> diskReplicaAttributes = 
						this.arrayDiskReplica.queryAttributes(attributesList);
		
				List<String> targetDiskNameList = 	diskReplicaAttributes.get(ArrayDiskReplicaAttribute.TARGET_DISK_NAME);
				List<String> targetArrayNameList = 	diskReplicaAttributes.get(ArrayDiskReplicaAttribute.TARGET_ARRAY_NAME);
				List<String> drGroupNameList = 		diskReplicaAttributes.get(ArrayDiskReplicaAttribute.DR_GROUP_NAME);
				
				// Only the first value of each list is used; for example, source disk id "D1",
				// target array "ArrB" and target disk "T7" give the key "D1:ArrB:T7".
				if (targetDiskNameList != null && targetArrayNameList != null
						&& !targetDiskNameList.isEmpty() && !targetArrayNameList.isEmpty()) {
					String smisTargetDiskName = targetDiskNameList.get(0);
					String smisTargetArrayName = targetArrayNameList.get(0);
					// The "UNKNOWN" test ignores case, so "Unknown" or "unknown" also sends the
					// lookup to the DR group key.
					if (!"UNKNOWN".equalsIgnoreCase(smisTargetDiskName)
							&& !"UNKNOWN".equalsIgnoreCase(smisTargetArrayName)) {
						// When either name is "UNKNOWN", the DR group name below is used instead.
						arrayDiskReplicaKey = cachedSrcTgtDisk.getDiskIdentifier() + ":" +
								smisTargetArrayName + ":" + 
								smisTargetDiskName;
					}
				}
				
				// Fallback key, e.g. "D1:Group1"; if the DR group list is missing or empty, the
				// resulting runtime error is caught by the Throwable handler below and rethrown as
				// ArrayCommunicationException.
				if (arrayDiskReplicaKey == null) {
					// If we can't get the target array name and target disk name, we will use the DR group name instead
					arrayDiskReplicaKey = cachedSrcTgtDisk.getDiskIdentifier() + ":" + drGroupNameList.get(0);
				}
				// Relies on getReplications having filled replicasByIdentifier with keys built the
				// same way.
				cachedSrcTgtDiskReplica =  cachedSrcTgtDisk.getCache().replicasByIdentifier.get(arrayDiskReplicaKey);
			}

			// Reached for both branches; the message names the disk identifiers, with targetDiskId
			// null in the one-to-one case.
			if (cachedSrcTgtDiskReplica == null) {
				String message = 
						InternationalHelper.getInternationString(
								InternationalStringConstants.
										CachedArrayDiskReplicaImpl_ArrayDiskReplicaNotFoundError,
								sourceDiskId,
								targetDiskId
								);
				throw new Exception(message);
			}
			
			// Found the new valid CachedArrayDiskReplicaImpl
			newValidArrayDiskReplica = cachedSrcTgtDiskReplica;
			// The replacement is stored before it is returned, so later invalid-path calls return
			// early at the top.
			return newValidArrayDiskReplica;
	    } catch (Throwable t) {
	        // Catching Throwable covers the not-found Exceptions above and any runtime error
	        // alike; each is logged as a WARNING and turned into an ArrayCommunicationException
	        // with the original as cause.
	        String message = "Array disk replica between source disk " + 
	        		(sourceDiskId == null ? "<Unknown>" : sourceDiskId) + 
	        		" on array " + (sourceArrayName == null ? "<Unknown>" : sourceArrayName) + 
	        		" and target disk " + 
	        		(targetDiskId == null ? "<Unknown>" : targetDiskId) + 
	        		" on array " + (targetArrayName == null ? "<Unknown>" : targetArrayName) + 
	        		" may no longer be valid.";
	        // The original message is passed to the logger as the detail text.
	        String exceptionMessage = t.getMessage();
	        LoggingHelper.logThrowable(Severity.WARNING, message, exceptionMessage, t);
	        // The internationalized text receives the same four values as the log message, with
	        // "<Unknown>" for any not yet read.
	        String exceptionText =
	                InternationalHelper.getInternationString(InternationalStringConstants.
				            CachedArrayDiskReplicaImpl_ArrayDiskReplicaNotValidError,
				            sourceDiskId == null ? "<Unknown>" : sourceDiskId,
				            sourceArrayName == null ? "<Unknown>" : sourceArrayName,
				            targetDiskId == null ? "<Unknown>" : targetDiskId,
				            targetArrayName == null ? "<Unknown>" : targetArrayName
				        );
	        // The newly found replacement is not memoized on failure, so the next call tries the
	        // whole lookup again.
	        throw new ArrayCommunicationException(
	        		exceptionText, 
	        		t);
	    }
    }
    
    /**
     * Get a valid ArrayDiskReplica that matches the current disk replica
     * without any exception.
     * @return The valid ArrayDiskReplica.
     * @throws RuntimeException with the stack trace of the inner exception
     */
    CachedArrayDiskReplicaImpl getNewValidArrayDiskReplicaNoException() {
    	// Serves getters whose signatures do not declare ArrayCommunicationException.
    	CachedArrayDiskReplicaImpl arrayDiskReplica;
		try {
			arrayDiskReplica = getNewValidArrayDiskReplica();
		} catch (ArrayCommunicationException error) {
			// Wraps the checked exception unchecked, keeping both its message and the exception as
			// cause.
			throw new RuntimeException(error.getMessage(), error);
		}
    	return arrayDiskReplica;
    }
    
    /* (Javadoc is inherited.)
     * @see com.hp.asi.core.api.array.ArrayDiskReplica#getSourceDisk()
     */
    @Override
    public CachedArrayDiskImpl getSourceDisk() throws ArrayCommunicationException {
    	CachedArrayDiskImpl sourceDisk;
    	
    	// Invalid disk replica
    	if (this.isInvalid) {
    		// This check must come before any cache access, because setInvalid leaves the cache
    		// null.
    		return this.getNewValidArrayDiskReplica().getSourceDisk();
    	}
    	
    	// Null means either not fetched yet or a stored failure, which is checked next.
    	sourceDisk = cache.getSourceDisk();
        if (sourceDisk == null) {
        	// This potentially throws the cached exception
        	cache.getSourceDiskException();
            try {
                // The disk is resolved through the source array's cache so callers get the same
                // CachedArrayDiskImpl wrapper that the array hands out.
                sourceDisk = getSourceDiskArray().getCache().getDisk(arrayDiskReplica.getSourceDisk());
                cache.setSourceDisk(sourceDisk);
            } catch (ArrayCommunicationException ace) {
            	// Storing the failure makes later calls fail fast until clearCache or
            	// repopulateCache replaces this Cache.
            	cache.setSourceDiskException(ace);
                LoggingHelper.logThrowable(
                        Severity.DEBUG,
                        "Caching exception",
                        "The method ArrayDiskReplica.getSourceDisk() threw an exception. " +
                        "The exception will be cached.",
                        ace);
                // The original exception is rethrown after being stored, so the first caller sees
                // the same failure as later callers.
                throw ace;
            }
        }
        
        return sourceDisk;
    }

    /* (Javadoc is inherited.)
     * @see com.hp.asi.core.api.array.ArrayDiskReplica#getSourceDiskArray()
     */
    @Override
    public CachedArrayImpl getSourceDiskArray() {
    	CachedArrayImpl sourceDiskArray;
    	
    	// Invalid disk replica
    	if (isInvalid) {
    		// The non-throwing variant is used because this method declares no checked exception.
    		return this.getNewValidArrayDiskReplicaNoException().getSourceDiskArray();
    	}
    	
    	// Only success is cached here; there is no stored exception, so a runtime failure retries
    	// on the next call.
    	sourceDiskArray = cache.getSourceDiskArray();
        if (sourceDiskArray == null) {
        	Array sourceDiskArrayObj = arrayDiskReplica.getSourceDiskArray();
        	// Maps the wrapped Array to the factory's cached wrapper for it.
        	sourceDiskArray = arrayFactory.getCache().getArray(sourceDiskArrayObj);
            cache.setSourceDiskArray(sourceDiskArray);
        }
        
        return sourceDiskArray;
    }

    /* (Javadoc is inherited.)
     * @see com.hp.asi.core.api.array.ArrayDiskReplica#getSupportedAttributes()
     */
    @Override
    public List<ArrayDiskReplicaAttribute> getSupportedAttributes() {
    	List<ArrayDiskReplicaAttribute> supportedAttributes;
    	
    	// Invalid disk replica
    	if (isInvalid) {
    		return this.getNewValidArrayDiskReplicaNoException().getSupportedAttributes();
    	}

    	supportedAttributes = cache.getSupportedAttributes();
        if (supportedAttributes == null) {
        	// A null list from the wrapped replica is not memoized and would be fetched again on
        	// each call.
        	supportedAttributes = arrayDiskReplica.getSupportedAttributes();
            cache.setSupportedAttributes(supportedAttributes);
        }

        return supportedAttributes;
    }

    /* (Javadoc is inherited.)
     * @see com.hp.asi.core.api.array.ArrayDiskReplica#getTargetDisk()
     */
    @Override
    public CachedArrayDiskImpl getTargetDisk() throws ArrayCommunicationException {
    	CachedArrayDiskImpl targetDisk;
    	
    	// Invalid disk replica
    	if (this.isInvalid) {
    		return this.getNewValidArrayDiskReplica().getTargetDisk();
    	}
    	
    	// Null means not fetched yet, no target array, or a stored failure.
    	targetDisk = cache.getTargetDisk();
        if (targetDisk == null) {
        	// This potentially throws the cached exception
        	cache.getTargetDiskException();
        	CachedArrayImpl targetDiskArray;
            try {
            	// A failure inside getTargetDiskArray is caught below too and stored as the
            	// target-disk exception.
            	targetDiskArray = getTargetDiskArray();
            	// With no target array, targetDisk stays null and is not cached, so null is
            	// returned and the next call asks again.
            	if (targetDiskArray != null) {
            		targetDisk = targetDiskArray.getCache().getDisk(arrayDiskReplica.getTargetDisk());
            		cache.setTargetDisk(targetDisk);
            	}
            } catch (ArrayCommunicationException ace) {
            	cache.setTargetDiskException(ace);
                LoggingHelper.logThrowable(
                        Severity.DEBUG,
                        "Caching exception",
                        "The method ArrayDiskReplica.getTargetDisk() threw an exception. " +
                        "The exception will be cached.",
                        ace);
                throw ace;
            }
        }

        return targetDisk;
    }

    /* (Javadoc is inherited.)
     * @see com.hp.asi.core.api.array.ArrayDiskReplica#getTargetDiskArray()
     */
    @Override
    public CachedArrayImpl getTargetDiskArray() throws ArrayCommunicationException {
    	CachedArrayImpl targetDiskArray;
    	
        // Invalid disk replica
    	if (this.isInvalid) {
    		return this.getNewValidArrayDiskReplica().getTargetDiskArray();
    	}
    	
    	targetDiskArray = cache.getTargetDiskArray();
        if (targetDiskArray == null) {
        	// The wrapped replica may report no target array, and then nothing is cached.
        	Array targetDiskArrayObj = arrayDiskReplica.getTargetDiskArray();
        	if (targetDiskArrayObj == null) {
        		return null;
        	}
        	
        	targetDiskArray = arrayFactory.getCache().getArray(targetDiskArrayObj);

            cache.setTargetDiskArray(targetDiskArray);
        }

        return targetDiskArray;
    }

    /* (Javadoc is inherited.)
     * @see com.hp.asi.core.api.array.ArrayDiskReplica#queryAttributes(java.util.List)
     */
    @Override
    public Map<ArrayDiskReplicaAttribute, List<String>> queryAttributes(
        List<ArrayDiskReplicaAttribute> attrs) throws ArrayCommunicationException {
        // Invalid disk replica
        if (this.isInvalid) {
        	return this.getNewValidArrayDiskReplica().queryAttributes(attrs);
        }
        
        // Attempt to get the list of requested attributes
        List<ArrayDiskReplicaAttribute> attributesToQuery = new ArrayList<ArrayDiskReplicaAttribute>();
        // Holds cache hits first; fetched values are added to it after the query.
        Map<ArrayDiskReplicaAttribute, List<String>> result = new HashMap<ArrayDiskReplicaAttribute, List<String>>();
        // Splits the request into cache hits and misses, so only attributes with no cached value
        // are fetched.
        for (ArrayDiskReplicaAttribute attr: attrs) {
            List<String> attributeValue = cache.getAttribute(attr);
            if (attributeValue == null) {
                attributesToQuery.add(attr);
            } else {
                result.put(attr, attributeValue);
            }
        }

        // All misses go to the wrapped replica in a single query.
        if (attributesToQuery.size() > 0) {
        	// A stored failure applies only to the same set of misses: if [A, B] failed earlier
        	// and A is now cached, the misses are [B], a different key, so the query runs again.
        	cache.getAttributesException(attributesToQuery);
            try {
                Map<ArrayDiskReplicaAttribute, List<String>> values =
                    arrayDiskReplica.queryAttributes(attributesToQuery);

                // Every returned entry is both returned and cached, including any the wrapped
                // replica returns that were not asked for.
                result.putAll(values);
                cache.setAttributes(values);
            } catch (ArrayCommunicationException ace) {
            	// Stored under the key for the misses, not for the full request.
            	cache.setAttributesException(attributesToQuery, ace);
                String problem = "Caching exception";
                String description = "The method ArrayDiskReplica.queryAttributes(" + attrs +
                        ") threw an exception. The exception will be cached.";
                LoggingHelper.logThrowable(Severity.DEBUG, problem, description, ace);
                throw ace;
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        // Equality depends only on the wrapped replica and ignores the cache and validity state.
        if (obj instanceof CachedArrayDiskReplicaImpl) {
            CachedArrayDiskReplicaImpl otherCachedArrayDiskReplica = (CachedArrayDiskReplicaImpl) obj;
            return arrayDiskReplica.equals(otherCachedArrayDiskReplica.arrayDiskReplica);
        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashing follows the wrapped replica, matching equals.
        return arrayDiskReplica.hashCode();
    }

    /* (Javadoc is inherited.)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(final CachedArrayDiskReplicaImpl obj) {
        // Sort by the from/to disk identifiers
        String thisId = this.makeID();
        // May contact the array on first use and can throw a RuntimeException from makeID, so
        // sorting a collection of replicas can fail partway.
        String otherId = obj.makeID();
        return thisId.compareTo(otherId);
    }

    /**
     * Get a unique ID for this replica. This is used in comparisons.
     *
     * @return a unique ID for this replica
     */
    private String makeID() {
        // Built on each call from the cached source and target disks rather than being stored.
        String id;
        try {
            // SRC:DST
            String sourceId = getSourceDisk().getIdentifier();
            CachedArrayDiskImpl targetDisk = getTargetDisk();
            // Example: source "D1" and target "T7" give "D1:T7"; with no target disk it is "D1:",
            // which sorts before any "D1:" followed by a target.
            id = sourceId + ":" + (targetDisk == null ? "" : targetDisk.getIdentifier());
        } catch (ArrayCommunicationException ace) {
            String errorMsg = "Unable to compare replicas due to ArrayCommunicationException";
            LoggingHelper.logThrowable(errorMsg, ace);
            // Unchecked because compareTo cannot declare ArrayCommunicationException; the original
            // is kept as cause.
            throw new RuntimeException(errorMsg, ace);
        }

        return id;
    }
}
