/*
 * Wraps an ArrayDisk so that repeated queries are answered from the inner Cache rather than the
 * wrapped disk. For calls that throw ArrayCommunicationException the Cache also stores the
 * failure, which is handed to CachedArrayFactoryImpl.handleException before any retry. Each public
 * getter follows one path: redirect if this wrapper was invalidated, read the Cache, and on a miss
 * fetch from the wrapped disk, wrap any related disks, paths, replicas or pools through the owning
 * CachedArrayImpl or the factory, and store the result. The updateCache methods drop groups of
 * cached values after a change, then pass a Runnable to CacheProvisioningHelper.runUpdate that
 * calls the getters again to refill them. Once setInvalid runs, every getter and queryAttributes
 * forward to the wrapper that the factory now holds for the same array name and disk identifier.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskReplica;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.enums.ArrayReplicationStatus;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Identity follows the wrapped disk: equals and hashCode delegate to it, while ordering uses the
 * getIdentifier string.
 */
public class CachedArrayDiskImpl
		implements ArrayDisk, Comparable<CachedArrayDiskImpl> {
	/**
	 * Final, so after invalidation it is still there for getNewValidArrayDisk to read the disk
	 * identifier and array name from.
	 */
	private final ArrayDisk arrayDisk;
	/**
	 * Not final because updateReferences may swap it for the instance the RepopulateMap supplies.
	 */
	private CachedArrayFactoryImpl arrayFactory;
	
	/**
	 * Per-disk store of fetched values, where a null field means not fetched yet, so a wrapped
	 * call that returns null is repeated on each request. The outer class drops or restores all
	 * cached values at once by replacing the whole object (clearCache, repopulateCache,
	 * setInvalid).
	 */
	class Cache {
		/**
		 * Keeps one replica wrapper per key built in getReplica, so repeated getReplications calls
		 * return the same CachedArrayDiskReplicaImpl objects; updateCacheTargetsChanged swaps in
		 * an empty map.
		 */
		Map<String, CachedArrayDiskReplicaImpl> replicasByIdentifier = new HashMap<String, CachedArrayDiskReplicaImpl>();
		private CachedArrayImpl array = null;
		private CachedArrayStoragePoolImpl pool = null;
		
		private List<CachedArrayDiskImpl> clones = null;
		private CachedArrayDiskImpl cloneSource = null;
		private String diskDisplayName = null;
		private String diskIdentifier = null;
		private String identifier = null;
		private List<CachedArrayDiskPresentationPathImpl> paths = null;
		private List<CachedArrayDiskReplicaImpl> replicas = null;
		private Long size = null;
		private List<CachedArrayDiskImpl> snapshots = null;
		private CachedArrayDiskImpl snapshotSource = null;
		private List<ArrayDiskAttribute> supportedAttributes = null;

		/**
		 * Holds only attributes already fetched; any key absent here is what queryAttributes still
		 * asks the wrapped disk for.
		 */
		private Map<ArrayDiskAttribute, List<String>> attributes = new HashMap<ArrayDiskAttribute, List<String>>();
		private Boolean isClone = null;
		private Boolean isSnapshot = null;


		/**
		 * Each holds the last ArrayCommunicationException from the matching wrapped call; the
		 * getter passes it to CachedArrayFactoryImpl.handleException before fetching again, and
		 * the update methods reset the ones they refresh.
		 */
		private ArrayCommunicationException snapshotSourceException = null;
		private ArrayCommunicationException snapshotsException = null;
		private ArrayCommunicationException replicationsException = null;
		private ArrayCommunicationException presentationPathsException = null;
		private ArrayCommunicationException diskIdentifierException = null;
		private ArrayCommunicationException cloneSourceException = null;
		private ArrayCommunicationException diskDisplayNameException = null;
		private ArrayCommunicationException clonesException = null;
		private ArrayCommunicationException poolException = null;
		/**
		 * Keyed by the sorted attribute names of a failed query, so the same set of missing
		 * attributes finds its failure whatever order it was requested in.
		 */
		private Map<String, ArrayCommunicationException> attributesException = new HashMap<String, ArrayCommunicationException>(
				0);


		/**
		 * Joins both cached disks' identifiers, e.g. source "D1" and target "D7" give the key
		 * "D1:D7".
		 */
		private String makeID(CachedArrayDiskImpl source, CachedArrayDiskImpl target) throws ArrayCommunicationException
		{
			
			return   source.getIdentifier() + ":" + target.getIdentifier();
			
						
		}
		
		public CachedArrayImpl getArray() {
			return array;
		}

		public void setArray(CachedArrayImpl array) {
			this.array = array;
		}

		public CachedArrayStoragePoolImpl getStoragePool() {
			return pool;
		}

		public void setStoragePool(CachedArrayStoragePoolImpl pool) {
			this.pool = pool;
		}

		public void setClones(List<CachedArrayDiskImpl> clones) {
			this.clones = clones;
		}

		public List<CachedArrayDiskImpl> getClones() {
			return clones;
		}

		public void setCloneSource(CachedArrayDiskImpl cloneSource) {
			this.cloneSource = cloneSource;
		}

		public CachedArrayDiskImpl getCloneSource() {
			return cloneSource;
		}

		public String getDiskDisplayName() {
			return diskDisplayName;
		}

		public void setDiskDisplayName(String diskDisplayName) {
			this.diskDisplayName = diskDisplayName;
		}

		public String getDiskIdentifier() {
			return diskIdentifier;
		}

		public void setDiskIdentifier(String diskIdentifier) {
			this.diskIdentifier = diskIdentifier;
		}

		public String getIdentifier() {
			return identifier;
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public List<CachedArrayDiskPresentationPathImpl> getPaths() {
			return paths;
		}

		public void setPaths(List<CachedArrayDiskPresentationPathImpl> paths) {
			this.paths = paths;
		}

		public List<CachedArrayDiskReplicaImpl> getReplicas() {
			return replicas;
		}

		public void setReplicas(List<CachedArrayDiskReplicaImpl> replicas) {
			this.replicas = replicas;
		}

		public Long getSize() {
			return size;
		}

		public void setSize(Long size) {
			this.size = size;
		}

		public List<CachedArrayDiskImpl> getSnapshots() {
			return snapshots;
		}

		public void setSnapshots(List<CachedArrayDiskImpl> snapshots) {
			this.snapshots = snapshots;
		}

		public CachedArrayDiskImpl getSnapshotSource() {
			return snapshotSource;
		}

		public void setSnapshotSource(CachedArrayDiskImpl snapshotSource) {
			this.snapshotSource = snapshotSource;
		}

		public List<ArrayDiskAttribute> getSupportedAttributes() {
			return supportedAttributes;
		}

		public void setSupportedAttributes(
				List<ArrayDiskAttribute> supportedAttributes) {
			this.supportedAttributes = supportedAttributes;
		}

		public Boolean getIsClone() {
			return isClone;
		}

		public void setIsClone(Boolean isClone) {
			this.isClone = isClone;
		}

		public Boolean getIsSnapshot() {
			return isSnapshot;
		}

		public void setIsSnapshot(Boolean isSnapshot) {
			this.isSnapshot = isSnapshot;
		}
		
		/**
		 * Null means not fetched yet, which queryAttributes treats as a miss.
		 */
		public List<String> getAttribute(ArrayDiskAttribute key) {
			return attributes.get(key);
		}
		
		/**
		 * Merges into the existing map, so attributes from earlier queries stay cached alongside
		 * the new ones.
		 */
		public void setAttributes(
				Map<ArrayDiskAttribute, List<String>> attributes) {
			this.attributes.putAll(attributes);
		}

		/**
		 * Only matches replicas stored under the source:target key form, which the other
		 * getReplica uses only when the replica reports a target disk.
		 */
		public CachedArrayDiskReplicaImpl getReplica(CachedArrayDiskImpl source, CachedArrayDiskImpl target) throws ArrayCommunicationException {
			String id = makeID(source, target);

			return replicasByIdentifier.get(id);
		}
		
		/**
		 * Picks a key that stays the same for the same replica across fetches and returns the
		 * wrapper stored under it, creating and storing one on first sight. Preference order:
		 * source and target cached-disk identifiers; then source disk identifier, target array
		 * name and target disk name from the replica's attributes; then source disk identifier and
		 * DR group name.
		 */
		public CachedArrayDiskReplicaImpl getReplica(ArrayDiskReplica replica) throws ArrayCommunicationException {
			ArrayDisk sourceDisk = replica.getSourceDisk();

			// The source is resolved through this disk's own array cache, while the target goes
			// through the factory because its array is taken from the target disk itself.
			CachedArrayDiskImpl source = CachedArrayDiskImpl.this.getArray().getCache().getDisk(sourceDisk);

			ArrayDisk targetDisk = replica.getTargetDisk();
			
			String id = null;
			
			if(targetDisk != null) {
				Array array = targetDisk.getArray();
				CachedArrayDiskImpl target = arrayFactory.getCache().getArray(array).getCache().getDisk(targetDisk);
				id = makeID(source, target);
			} else {
				// With no target disk object, the replica's attributes name the target instead;
				// all three are fetched in one query.
				List<ArrayDiskReplicaAttribute> attributes = new ArrayList<ArrayDiskReplicaAttribute>();
				attributes.add(ArrayDiskReplicaAttribute.TARGET_DISK_NAME);
				attributes.add(ArrayDiskReplicaAttribute.TARGET_ARRAY_NAME);
				attributes.add(ArrayDiskReplicaAttribute.DR_GROUP_NAME);
				
				Map<ArrayDiskReplicaAttribute,List<String>> results = replica.queryAttributes(attributes);
				List<String> diskNames = results.get(ArrayDiskReplicaAttribute.TARGET_DISK_NAME);
				List<String> arrayNames = results.get(ArrayDiskReplicaAttribute.TARGET_ARRAY_NAME);
				List<String> drGroups = results.get(ArrayDiskReplicaAttribute.DR_GROUP_NAME);
				// Both lists must be present and non-empty, and only their first entries are used.
				if(diskNames != null && arrayNames != null &&
					   !diskNames.isEmpty() && !arrayNames.isEmpty()) {
		
					String targetDiskName =diskNames.get(0);
					String targetArrayName = arrayNames.get(0);
		
					// A name equal to UNKNOWN in any case cannot identify the target, so the DR
					// group fallback is tried; e.g. disk identifier "600A", array "ArrB" and disk
					// "Vol3" give "600A:ArrB:Vol3".
					if(!"UNKNOWN".equalsIgnoreCase(targetDiskName) &&
							!"UNKNOWN".equalsIgnoreCase(targetArrayName))
					{
						id = source.getDiskIdentifier() + ":" + targetArrayName + ":" + targetDiskName; 
						
					}
				}
				
				if(id == null) {
					// Nothing identifies this replica, so its wrapper is not shared.
					if(drGroups == null || drGroups.isEmpty()) {
						// This wrapper is not put in replicasByIdentifier, so each fetch creates a
						// new one.
						return new CachedArrayDiskReplicaImpl(arrayFactory, replica);
					}
					// With group "G1" the key becomes "600A:G1", so replicas of this disk in that
					// group without a usable target name share one wrapper.
					id = source.getDiskIdentifier() + ":" + drGroups.get(0);
				}
			}
			
			CachedArrayDiskReplicaImpl cachedReplica = replicasByIdentifier.get(id);
			if(cachedReplica == null) {
				cachedReplica = new CachedArrayDiskReplicaImpl(arrayFactory, replica);
				replicasByIdentifier.put(id, cachedReplica);
			}
			return cachedReplica;
		}

		
		/**
		 * Points cached references at the instances the RepopulateMap maps them to. Single
		 * references are reassigned from replace, while the lists and the replica map are passed
		 * in whole, so any change to their entries happens inside those objects.
		 */
		void updateReferences(RepopulateMap repopulater) {
			this.array = repopulater.replace(this.array);
			this.pool = repopulater.replace(this.pool);

			repopulater.replaceArrayDiskList(clones);

			this.cloneSource = repopulater.replace(this.cloneSource);

			repopulater.replaceArrayDiskPresentationPathList(paths);

			repopulater.replaceArrayDiskReplicaList(replicas);
			repopulater.replaceArrayDiskReplicaValues(replicasByIdentifier);

			repopulater.replaceArrayDiskList(snapshots);

			this.snapshotSource = repopulater.replace(snapshotSource);
		}
		
		/**
		 * Returns nothing: it only passes the stored failure, possibly null, to
		 * CachedArrayFactoryImpl.handleException; the other get...Exception methods work the same
		 * way.
		 */
		public void getClonesException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(clonesException);
		}

		public void setClonesException(ArrayCommunicationException clonesException) {
			this.clonesException = clonesException;
		}

		public void getPoolException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(poolException);
		}

		public void setPoolException(ArrayCommunicationException poolException) {
			this.poolException = poolException;
		}

		public void getDiskDisplayNameException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(diskDisplayNameException);
		}

		public void setDiskDisplayNameException(
				ArrayCommunicationException diskDisplayNameException) {
			this.diskDisplayNameException = diskDisplayNameException;
		}

		public void getCloneSourceException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(cloneSourceException);
		}

		public void setCloneSourceException(
				ArrayCommunicationException cloneSourceException) {
			this.cloneSourceException = cloneSourceException;
		}

		public void getDiskIdentifierException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(diskIdentifierException);
		}

		public void setDiskIdentifierException(
				ArrayCommunicationException diskIdentifierException) {
			this.diskIdentifierException = diskIdentifierException;
		}

		public void getPresentationPathsException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(presentationPathsException);
		}

		public void setPresentationPathsException(
				ArrayCommunicationException presentationPathsException) {
			this.presentationPathsException = presentationPathsException;
		}

		public void getReplicationsException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(replicationsException);
		}

		public void setReplicationsException(
				ArrayCommunicationException replicationsException) {
			this.replicationsException = replicationsException;
		}

		public void getSnapshotsException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(snapshotsException);
		}

		public void setSnapshotsException(
				ArrayCommunicationException snapshotsException) {
			this.snapshotsException = snapshotsException;
		}

		public void getSnapshotSourceException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(snapshotSourceException);
		}

		public void setSnapshotSourceException(
				ArrayCommunicationException snapshotSourceException) {
			this.snapshotSourceException = snapshotSourceException;
		}

		/**
		 * Builds the key from the attributes' toString values sorted, e.g. lists A,B and B,A both
		 * give "[A, B]"; a stored failure is found only for exactly the same set.
		 */
		public void getAttributesException(List<ArrayDiskAttribute> attributes)
				throws ArrayCommunicationException {
			List<String> strings = new ArrayList<String>();
			for (ArrayDiskAttribute attribute : attributes) {
				strings.add(attribute.toString());
			}
			Collections.sort(strings);
			
			String key = strings.toString();
			CachedArrayFactoryImpl.handleException(attributesException.get(key));
		}

		/**
		 * Must build the key exactly as getAttributesException does, or stored failures would
		 * never be found again.
		 */
		public void setAttributesException(List<ArrayDiskAttribute> attributes,
				ArrayCommunicationException attributesException) {
			List<String> strings = new ArrayList<String>();
			for (ArrayDiskAttribute attribute : attributes) {
				strings.add(attribute.toString());
			}
			Collections.sort(strings);
			
			String key = strings.toString();
			this.attributesException.put(key, attributesException);
		}

		/**
		 * Drops clones, replications, snapshots and the CLONE_DISKS and IS_REPLICATED attributes
		 * with their failures, then asks runUpdate to refetch them. The fresh replicasByIdentifier
		 * means the next getReplications builds new replica wrappers instead of reusing old ones.
		 */
		void updateCacheTargetsChanged() {
			clones = null;
			clonesException = null;
			replicas = null;
			replicationsException = null;
			replicasByIdentifier = new HashMap<String, CachedArrayDiskReplicaImpl>();

			snapshots = null;
			snapshotsException = null;
			attributes.remove(ArrayDiskAttribute.CLONE_DISKS);
			attributes.remove(ArrayDiskAttribute.IS_REPLICATED);
			// All cached attribute failures go, not only those involving the two removed
			// attributes, so any attribute query may retry.
			attributesException = new HashMap<String, ArrayCommunicationException>(
					0);

			CacheProvisioningHelper.runUpdate("array disk targets",
					new Runnable() {
						public void run() {
							// Each fetch has its own try so a failure in one, which its getter
							// stores, does not stop the others from refilling.
							try {
								CachedArrayDiskImpl.this.getClones();
							} catch (Throwable t) {
							}
							try {
								getReplications();
							} catch (Throwable t) {
							}
							try {
								CachedArrayDiskImpl.this.getSnapshots();
							} catch (Throwable t) {
							}

							try {
								// Refetches only attributes missing from the cache, which after
								// the removals above includes CLONE_DISKS and IS_REPLICATED.
								queryAttributes(CachedArrayDiskImpl.this.getSupportedAttributes());
							} catch (Throwable t) {
							}
						}
					});

		}

		/**
		 * Dereferences pool directly, so it needs a pool already cached by getDiskStoragePool;
		 * nothing in this disk's own cache is cleared.
		 */
		void updateCachePoolChanged() {
			pool.getCache().updatePoolCapacityChanges();
		}

		/**
		 * Clears the clone and snapshot flags and sources with their failures, then refetches them
		 * through the outer getters so the wrapped disk is asked again.
		 */
		void updateCacheSourceChanged() {
			isClone = null;
			isSnapshot = null;
			cloneSource = null;
			cloneSourceException = null;
			snapshotSource = null;
			snapshotSourceException = null;

			CacheProvisioningHelper.runUpdate("array disk source",
					new Runnable() {
						public void run() {
							try {
								CachedArrayDiskImpl.this.getCloneSource();
							} catch (Throwable t) {
							}
							try {
								CachedArrayDiskImpl.this.getSnapshotSource();
							} catch (Throwable t) {
							}
							try {
								isClone();
							} catch (Throwable t) {
							}
							try {
								isSnapshot();
							} catch (Throwable t) {
							}
						}
					});
		}

		
		/**
		 * Drops presentation paths and the DISK_ACCESS attribute. Both refetches share one try, so
		 * if getPresentationPaths throws, the attribute query is skipped.
		 */
		void updateCachePresentationsChanged() {
			presentationPathsException = null;
			paths = null;
			attributes.remove(ArrayDiskAttribute.DISK_ACCESS);

			CacheProvisioningHelper.runUpdate("array disk presentations",
					new Runnable() {
						public void run() {
							try {
								getPresentationPaths();
								queryAttributes(CachedArrayDiskImpl.this.getSupportedAttributes());
							} catch (Throwable t) {
							}
						}
					});

		}

		/**
		 * Drops the size, the capacity attributes, catalog extended data and comments, since these
		 * may differ after a resize, then refetches them.
		 */
		void updateCacheDiskSizeChanged() {
			size = null;
			attributes.remove(ArrayDiskAttribute.ALLOCATED_CAPACITY);
			attributes.remove(ArrayDiskAttribute.REQUESTED_CAPACITY);
			attributes.remove(ArrayDiskAttribute.STORAGE_POOL_CAPACITY);
			attributes.remove(ArrayDiskAttribute.TOTAL_CAPACITY);
			attributes.remove(ArrayDiskAttribute.USED_CAPACITY);
			attributes.remove(ArrayDiskAttribute.CATALOG_EXTENDED_DATA);
			attributes.remove(ArrayDiskAttribute.COMMENTS);

			CacheProvisioningHelper.runUpdate("array disk size",
					new Runnable() {
						public void run() {
							try {
								queryAttributes(CachedArrayDiskImpl.this.getSupportedAttributes());
							} catch (Throwable t) {
							}
							try {
								CachedArrayDiskImpl.this.getSize();
							} catch (Throwable t) {
							}
						}
					});

		}

		/**
		 * Hands out the live map so getDiskStoragePool can check for STORAGE_POOL_ID without
		 * starting a query.
		 */
		Map<ArrayDiskAttribute, List<String>> getCachedAttributes() {
			return attributes;
		}
	}
	
	/**
	 * Replaced rather than emptied by clearCache and repopulateCache, and set to null by
	 * setInvalid; public methods test isInvalid before touching it.
	 */
	private Cache cache = new Cache();
	
	/**
	 * Once true, the getters ignore this wrapper's cache and forward to newValidArrayDisk.
	 */
	private boolean isInvalid = false;
    /**
     * Resolved by getNewValidArrayDisk on first need and reused after that.
     */
    private CachedArrayDiskImpl newValidArrayDisk;
	
	public CachedArrayDiskImpl(CachedArrayFactoryImpl arrayFactory, ArrayDisk arrayDisk)
	
	{
		this.arrayFactory = arrayFactory;

		this.arrayDisk = arrayDisk;
	}
	
	ArrayDisk getWrappedObject() {
		return this.arrayDisk;
	}
	
	Cache getCache() {
		return cache;
	}
	
	/**
	 * Every cached value and failure is dropped together, so the next call of each getter asks the
	 * wrapped disk again.
	 */
	void clearCache() {
		cache = new Cache();
	}
	
	void repopulateCache(Cache cache) {
		this.cache = cache;
	}

	/**
	 * Updates the cache's references first, then the factory used for later lookups.
	 */
	void updateReferences(RepopulateMap repopulator) {
		cache.updateReferences(repopulator);
		this.arrayFactory = repopulator.replace(arrayFactory);
	}
	
	/**
	 * With the cache gone, each public method must take its isInvalid branch before any cache
	 * access.
	 */
	void setInvalid() {
		isInvalid = true;
		cache = null;
	}
    
    /**
     * Looks up the disk's current wrapper through the factory by array name, then by disk
     * identifier within that array, and remembers it. Any failure here, including the not-found
     * Exceptions thrown inside the try, is logged as a warning and rethrown as one
     * ArrayCommunicationException.
     */
    CachedArrayDiskImpl getNewValidArrayDisk() throws ArrayCommunicationException {
        if(newValidArrayDisk != null) {
            return newValidArrayDisk;
        }
        
        String diskID = null;
        String arrayID = null;
        
        try {
            
            // Assigned one at a time so the catch block can name whichever value was read before a
            // failure, showing <Unknown> for the rest.
            diskID = arrayDisk.getIdentifier();
            arrayID = arrayDisk.getArray().getName();
            
            CachedArrayImpl cachedArray = arrayFactory.getArray(arrayID);
            
            if(cachedArray == null) {
                String message = InternationalHelper.getInternationString(InternationalStringConstants.CachedArrayControllerImpl_ArrayNotFoundError, arrayID);
                throw new Exception(message);
            }
            
            newValidArrayDisk = cachedArray.getArrayDisk(diskID);
            
            if(newValidArrayDisk == null) {
                String message = InternationalHelper.getInternationString(InternationalStringConstants.CachedArrayDiskImpl_ArrayDiskNotFoundError, diskID, arrayID);
                throw new Exception(message);
            }
            
            return newValidArrayDisk;
            
        } catch (Throwable t) {
            String message = "Array disk " + (diskID == null ? "<Unknown>" : diskID) + " on array " + (arrayID == null ? "<Unknown>" : arrayID) + " may no longer be valid.";
            String exceptionMessage = t.getMessage();
            LoggingHelper.logThrowable(Severity.WARNING, message, exceptionMessage, t);
            
            message = InternationalHelper.getInternationString(InternationalStringConstants.CachedArrayDiskImpl_ArrayDiskNotValidError, (diskID == null ? "<Unknown>" : diskID), (arrayID == null ? "<Unknown>" : arrayID));
            throw new ArrayCommunicationException(message, t);
        }
    }
	
    /**
     * Serves the getters whose signatures do not declare ArrayCommunicationException; the failure
     * is rethrown unchecked with the same message.
     */
    CachedArrayDiskImpl getNewValidArrayDiskNoException() {
        try {
            return getNewValidArrayDisk();
        } catch (ArrayCommunicationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
	/**
	 * Resolved lazily through the factory's array cache from the wrapped disk's array, then kept
	 * in the cache.
	 */
	public CachedArrayImpl getArray() {
	    if(isInvalid) {
	        return getNewValidArrayDiskNoException().getArray();
	    }
	    
		CachedArrayImpl cachedArray = cache.getArray();
		if (cachedArray == null) {
			cachedArray = arrayFactory.getCache().getArray(this.arrayDisk.getArray());
			cache.setArray(cachedArray);
		}

		return cachedArray;
	}
	
	/**
	 * Not cached: every call reaches the wrapped disk, as does getClonePairStatus.
	 */
	public Double getCloneCopyProgress() throws UnsupportedOperationException {
	    if(isInvalid) {
	        return getNewValidArrayDiskNoException().getCloneCopyProgress();
	    }

		return arrayDisk.getCloneCopyProgress();
	}

	public ArrayReplicationStatus getClonePairStatus() throws UnsupportedOperationException {
        if(isInvalid) {
            return getNewValidArrayDiskNoException().getClonePairStatus();
        }

		return arrayDisk.getClonePairStatus();
	}

	/**
	 * On a miss, a stored failure is handed to handleException first; then the wrapped disk is
	 * asked, its clones are wrapped through this disk's CachedArrayImpl, and the list is cached. A
	 * new failure is stored for the next call and rethrown.
	 */
	public List<CachedArrayDiskImpl> getClones()
			throws ArrayCommunicationException, UnsupportedOperationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getClones();
        }
        
		List<CachedArrayDiskImpl> clones = cache.getClones();
		if (clones == null) {
			cache.getClonesException();
			try {
				List<? extends ArrayDisk> disks = arrayDisk.getClones();
				clones = getArray().wrapDisks(disks);
				cache.setClones(clones);
			} catch (ArrayCommunicationException ace) {
				cache.setClonesException(ace);
				LoggingHelper.logThrowable(
						Severity.DEBUG,
						"Caching exception",
						"The method ArrayDisk.getClones() threw an exception. The exception will be cached.",
						ace);
				throw ace;
			}
		}
		return clones;
	}

	public CachedArrayDiskImpl getCloneSource() throws ArrayCommunicationException,
			UnsupportedOperationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getCloneSource();
        }

		// The source disk is resolved to its wrapper through this disk's array cache before being
		// stored.
		CachedArrayDiskImpl source = cache.getCloneSource();
		if (source == null) {
			cache.getCloneSourceException();
			try {
				ArrayDisk disk = arrayDisk.getCloneSource();
				CachedArrayImpl array = getArray();
				source = array.getCache().getDisk(disk);
				cache.setCloneSource(source);
			} catch (ArrayCommunicationException ace) {
				cache.setCloneSourceException(ace);
				LoggingHelper.logThrowable(
							Severity.DEBUG,
							"Caching exception",
							"The method ArrayDisk.getCloneSource() threw an exception. The exception will be cached.",
							ace);
				throw ace;
			}
		}
		return source;
	}

	public String getDiskDisplayName() throws ArrayCommunicationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getDiskDisplayName();
        }
        
		String displayName = cache.getDiskDisplayName();
		if (displayName == null) {
			cache.getDiskDisplayNameException();
			try {
				displayName = arrayDisk.getDiskDisplayName();
				cache.setDiskDisplayName(displayName);
			} catch (ArrayCommunicationException ace) {
				cache.setDiskDisplayNameException(ace);
				LoggingHelper.logThrowable(
						Severity.DEBUG,
						"Caching exception",
						"The method ArrayDisk.getDiskDisplayName() threw an exception. The exception will be cached.",
						ace);
				throw ace;
			}
		}

		return displayName;
	}

	public String getDiskIdentifier() throws ArrayCommunicationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getDiskIdentifier();
        }

		String id = cache.getDiskIdentifier();
		if (id == null) {
			cache.getDiskIdentifierException();
			try {
				id = arrayDisk.getDiskIdentifier();
				cache.setDiskIdentifier(id);
			} catch (ArrayCommunicationException ace) {
				cache.setDiskIdentifierException(ace);
				LoggingHelper.logThrowable(
							Severity.DEBUG,
							"Caching exception",
							"The method ArrayDisk.getDiskIdentifier() threw an exception. The exception will be cached.",
							ace);
				throw ace;
			}
		}
		return id;
	}

	/**
	 * Used by compareTo and makeID; it declares no ArrayCommunicationException, so no failure is
	 * cached for it.
	 */
	public String getIdentifier() {
        if(isInvalid) {
            return getNewValidArrayDiskNoException().getIdentifier();
        }

		String id = cache.getIdentifier();
		if (id == null) {
			id = arrayDisk.getIdentifier();
			cache.setIdentifier(id);
		}

		return id;
	}

	public List<CachedArrayDiskPresentationPathImpl> getPresentationPaths() throws ArrayCommunicationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getPresentationPaths();
        }

		List<CachedArrayDiskPresentationPathImpl> paths = cache.getPaths();
		if (paths == null) {
			cache.getPresentationPathsException();
			try {
				paths = getArray().wrapPaths(arrayDisk.getPresentationPaths());
				cache.setPaths(paths);
			} catch (ArrayCommunicationException ace) {
				cache.setPresentationPathsException(ace);
				LoggingHelper.logThrowable(
						Severity.DEBUG,
						"Caching exception",
						"The method ArrayDisk.getPresentationPaths() threw an exception. The exception will be cached.",
						ace);
				throw ace;
			}
		}
		return paths;
	}

	public List<CachedArrayDiskReplicaImpl> getReplications() throws ArrayCommunicationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getReplications();
        }

		List<CachedArrayDiskReplicaImpl> replicas = cache.getReplicas();
		if (replicas == null) {
			cache.getReplicationsException();
			try {
				// Goes through wrapReplicas so each replica is matched to its shared wrapper by
				// key.
				replicas = wrapReplicas(this.arrayDisk.getReplications());
				cache.setReplicas(replicas);
			} catch (ArrayCommunicationException ace) {
				cache.setReplicationsException(ace);
				LoggingHelper.logThrowable(
						Severity.DEBUG,
						"Caching exception",
						"The method ArrayDisk.getReplications() threw an exception. The exception will be cached.",
						ace);
				throw ace;
			}
		}
		return replicas;
	}

	/**
	 * Size, the clone and snapshot flags and the supported attributes declare no
	 * ArrayCommunicationException, so no failure is stored; each value is fetched once and kept
	 * until cleared.
	 */
	public Long getSize() throws UnsupportedOperationException {
        if(isInvalid) {
            return getNewValidArrayDiskNoException().getSize();
        }

		Long size = cache.getSize();
		if (size == null) {
			size = arrayDisk.getSize();
			cache.setSize(size);
		}
		return size;
	}

	public List<? extends ArrayDisk> getSnapshots()
			throws ArrayCommunicationException, UnsupportedOperationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getSnapshots();
        }

		List<CachedArrayDiskImpl> snapshots = cache.getSnapshots();
		if (snapshots == null) {
			cache.getSnapshotsException();
			try {
				snapshots = getArray().wrapDisks(arrayDisk.getSnapshots());
				cache.setSnapshots(snapshots);
			} catch (ArrayCommunicationException ace) {
				cache.setSnapshotsException(ace);
				LoggingHelper.logThrowable(
						Severity.DEBUG,
						"Caching exception",
						"The method ArrayDisk.getSnapshots() threw an exception. The exception will be cached.",
						ace);
				throw ace;
			}
		}
		return snapshots;
	}

	public ArrayDisk getSnapshotSource() throws ArrayCommunicationException,
			UnsupportedOperationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getSnapshotSource();
        }

		CachedArrayDiskImpl source = cache.getSnapshotSource();
		if (source == null) {
			cache.getSnapshotSourceException();
			try {
				ArrayDisk disk = arrayDisk.getSnapshotSource();
				CachedArrayImpl array = getArray();
				source = array.getCache().getDisk(disk);
				cache.setSnapshotSource(source);
			} catch (ArrayCommunicationException ace) {
				cache.setSnapshotSourceException(ace);
				LoggingHelper.logThrowable(
							Severity.DEBUG,
							"Caching exception",
							"The method ArrayDisk.getSnapshotSource() threw an exception. The exception will be cached.",
							ace);
				throw ace;
			}
		}
		return source;
	}

	public List<ArrayDiskAttribute> getSupportedAttributes() {
        if(isInvalid) {
            return getNewValidArrayDiskNoException().getSupportedAttributes();
        }

		List<ArrayDiskAttribute> attrs = cache.getSupportedAttributes();
		if (attrs == null) {
			attrs = arrayDisk.getSupportedAttributes();
			cache.setSupportedAttributes(attrs);
		}
		return attrs;
	}

	public boolean isClone() throws UnsupportedOperationException {
        if(isInvalid) {
            return getNewValidArrayDiskNoException().isClone();
        }

		Boolean val = cache.getIsClone();
		if (val == null) {
			val = arrayDisk.isClone();
			cache.setIsClone(val);
		}
		return val;
	}

	public boolean isSnapshot() throws UnsupportedOperationException {
        if(isInvalid) {
            return getNewValidArrayDiskNoException().isSnapshot();
        }

		Boolean val = cache.getIsSnapshot();
		if (val == null) {
			val = arrayDisk.isSnapshot();
			cache.setIsSnapshot(val);
		}
		return val;
	}

	/**
	 * Answers from cached attributes where it can and asks the wrapped disk only for the rest,
	 * e.g. requesting A and B with A cached sends a query for B alone. A stored failure for
	 * exactly that missing set is handed to handleException first; a new failure is stored under
	 * that set and rethrown.
	 */
	public Map<ArrayDiskAttribute, List<String>> queryAttributes(
			List<ArrayDiskAttribute> attributes)
			throws ArrayCommunicationException {
        if(isInvalid) {
            return getNewValidArrayDisk().queryAttributes(attributes);
        }

		Map<ArrayDiskAttribute, List<String>> foundAttrs = new HashMap<ArrayDiskAttribute, List<String>>();
		List<ArrayDiskAttribute> notFoundAttrs = new ArrayList<ArrayDiskAttribute>();

		for (ArrayDiskAttribute attr : attributes) {
			List<String> val = cache.getAttribute(attr);
			if (val != null) {
				foundAttrs.put(attr, val);
			} else {
				notFoundAttrs.add(attr);
			}
		}

		if (notFoundAttrs.size() > 0) {
			cache.getAttributesException(notFoundAttrs);
			try {
				Map<ArrayDiskAttribute, List<String>> val = arrayDisk
						.queryAttributes(notFoundAttrs);
				// The wrapped result is both added to the answer and merged into the cache;
				// requested attributes it leaves out stay uncached and are asked for again next
				// time.
				foundAttrs.putAll(val);
				cache.setAttributes(val);
			} catch (ArrayCommunicationException ace) {
				cache.setAttributesException(notFoundAttrs, ace);
				LoggingHelper
						.logThrowable(
								Severity.DEBUG,
								"Caching exception",
								"The method ArrayDisk.queryAttributes("
										+ attributes
										+ ") threw an exception. The exception will be cached.",
								ace);
				throw ace;
			}
		}

		return foundAttrs;
	}

	/**
	 * Two wrappers are equal whenever their wrapped disks are, whatever their cache state or
	 * validity.
	 */
	public boolean equals(Object other) {
		if (other instanceof CachedArrayDiskImpl) {
			return arrayDisk.equals(((CachedArrayDiskImpl) other).arrayDisk);
		} else {
			return false;
		}
	}

	public int hashCode() {
		return arrayDisk.hashCode();
	}

	/**
	 * Orders by getIdentifier, which may query the wrapped disk on first use.
	 */
	public int compareTo(CachedArrayDiskImpl another) {
		return this.getIdentifier().compareTo(another.getIdentifier());
	}
	
	/**
	 * Null in gives null out; every element must be a CachedArrayDiskReplicaImpl, since each is
	 * cast to reach its wrapped replica.
	 */
	static List<ArrayDiskReplica> unwrapReplicas(List<? extends ArrayDiskReplica> replicas) {
		if(replicas == null) {
			return null;
		}
		
		List<ArrayDiskReplica> wrappedReplicas = new ArrayList<ArrayDiskReplica>();
		
		for(ArrayDiskReplica replica : replicas) {
			wrappedReplicas.add(((CachedArrayDiskReplicaImpl)replica).getWrappedObject());
		}
		
		return wrappedReplicas;
	}

	/**
	 * Null in gives null out; otherwise each replica is mapped in order to its shared wrapper
	 * through cache.getReplica.
	 */
	List<CachedArrayDiskReplicaImpl> wrapReplicas(List<? extends ArrayDiskReplica> replicas)
			throws ArrayCommunicationException {
		if (replicas == null)
			return null;

		List<CachedArrayDiskReplicaImpl> cachedReplicas = new ArrayList<CachedArrayDiskReplicaImpl>();
		
		for (ArrayDiskReplica replica : replicas) {
			CachedArrayDiskReplicaImpl cachedReplica = cache.getReplica(replica); 
			cachedReplicas.add(cachedReplica);
		}

		return cachedReplicas;
	}

    /**
     * Reads STORAGE_POOL_ID from the cached attributes, querying it if absent, and looks the pool
     * up in the array's pool cache by that ID. Only when the array has no pool with that ID is the
     * wrapped disk asked directly, and only that call's failure is stored. A disk reporting no
     * pool ID yields null, which is not cached, so the lookup repeats on the next call.
     */
    @Override
    public CachedArrayStoragePoolImpl getDiskStoragePool() throws ArrayCommunicationException {
        if(isInvalid) {
            return getNewValidArrayDisk().getDiskStoragePool();
        }

        CachedArrayStoragePoolImpl cachedPool = cache.getStoragePool();
        if(cachedPool != null) {
            return cachedPool;
        }
        
        cache.getPoolException();
        
        String poolID = null;
        
        
        List<String> poolIDs = cache.getCachedAttributes().get(ArrayDiskAttribute.STORAGE_POOL_ID);
        if(poolIDs == null) {
            Map<ArrayDiskAttribute, List<String>> attributes = queryAttributes(Collections.singletonList(ArrayDiskAttribute.STORAGE_POOL_ID));
            poolIDs = attributes.get(ArrayDiskAttribute.STORAGE_POOL_ID);
        }
        
        if(poolIDs == null || poolIDs.isEmpty()) {
            return null;
        }
        
        // Only the first reported ID is used.
        poolID = poolIDs.get(0);
        
        CachedArrayImpl cachedArray = getArray();
        
        cachedPool = cachedArray.getCache().getStoragePoolByID(poolID);
        
        if(cachedPool == null) {
            cache.getPoolException();
            try {
                ArrayStoragePool pool = arrayDisk.getDiskStoragePool();
                cachedPool = cachedArray.getCache().getStoragePool(pool);
            } catch (ArrayCommunicationException e) {
                LoggingHelper.logException("Failed to get storage pool for array disk " + cache.getDiskIdentifier(), e);
                cache.setPoolException(e);
                throw e;
            }
        }
        
        // Cached whichever way it was found, so later calls return at the first check.
        cache.setStoragePool(cachedPool);
        
        return cachedPool;
    }
}
