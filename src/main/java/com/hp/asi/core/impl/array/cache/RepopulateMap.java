/*
 * Reconciles a freshly built array cache with the cache already in use. For arrays, management
 * servers and each array's disks, controllers, storage pools, presentation paths and disk
 * replicas, it matches new objects to existing ones by name or identifier. Each new object maps
 * either to its existing counterpart or to itself, and existing objects with no counterpart are
 * collected as removed. The constructor builds all mappings and gathers the change-event threads
 * returned while mapping. updateReferences has the new factory and every new object redirect their
 * links through the replace methods; updateCaches waits for the event threads, copies each new
 * object's cache into its mapped object and invalidates the removed objects.
 */
package com.hp.asi.core.impl.array.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class determines what array objects are really new and what is reused
 * This is needed to handle events generated from the cache
 */
class RepopulateMap {

	/**
	 * Factory whose cache stays in use; replace(CachedArrayFactoryImpl) always returns it, and
	 * updateCaches repopulates it from the new factory's cache.
	 */
	CachedArrayFactoryImpl originalArrayFactory = null;
	/**
	 * Factory holding the freshly built cache; its objects are the keys of every new-to-real map,
	 * and it is the factory passed to every change event.
	 */
	CachedArrayFactoryImpl newArrayFactory = null;

	// Map from the new array to the real array that will be in the cache 
	// (might just be the new array itself) 
	Map<CachedArrayImpl, CachedArrayImpl> arraysMap = new HashMap<CachedArrayImpl, CachedArrayImpl>();
	/**
	 * Original arrays whose name matched none of the arrays checked in mapArrays; updateCaches
	 * marks them invalid.
	 */
	List<CachedArrayImpl> removedArrays = new ArrayList<CachedArrayImpl>();
	// Map from the new array management server to the real array management server that will be in the cache 
	// (might just be the new array management server itself) 
	Map<CachedArrayManagementServerImpl, CachedArrayManagementServerImpl> arrayManagementServersMap = new HashMap<CachedArrayManagementServerImpl, CachedArrayManagementServerImpl>();
	/**
	 * Original servers whose server name has no entry in the new cache; updateCaches marks them
	 * invalid.
	 */
	List<CachedArrayManagementServerImpl> removedArrayManagementServers = new ArrayList<CachedArrayManagementServerImpl>();
	
	/**
	 * Per-array bucket using the same scheme as the top-level fields: each map sends a new child
	 * object to the existing child with the same identifier, or to itself, and each list holds
	 * existing children with no counterpart. Replica entries for all of an array's disks share one
	 * bucket.
	 */
	private class ArrayRepopulateMap {
		Map<CachedArrayDiskImpl, CachedArrayDiskImpl> arrayDisksMap = new HashMap<CachedArrayDiskImpl, CachedArrayDiskImpl>();
		List<CachedArrayDiskImpl> removedArrayDisks = new ArrayList<CachedArrayDiskImpl>();
		Map<CachedArrayControllerImpl, CachedArrayControllerImpl> arrayControllersMap = new HashMap<CachedArrayControllerImpl, CachedArrayControllerImpl>();
		List<CachedArrayControllerImpl> removedArrayControllers = new ArrayList<CachedArrayControllerImpl>();
		Map<CachedArrayStoragePoolImpl, CachedArrayStoragePoolImpl> arrayStoragePoolsMap = new HashMap<CachedArrayStoragePoolImpl, CachedArrayStoragePoolImpl>();
		List<CachedArrayStoragePoolImpl> removedArrayPools = new ArrayList<CachedArrayStoragePoolImpl>(); 
		Map<CachedArrayDiskPresentationPathImpl, CachedArrayDiskPresentationPathImpl> arrayDiskPresentationPathsMap = 
				new HashMap<CachedArrayDiskPresentationPathImpl, CachedArrayDiskPresentationPathImpl>();
		List<CachedArrayDiskPresentationPathImpl> removedArrayDiskPresentationPaths = new ArrayList<CachedArrayDiskPresentationPathImpl>();
		Map<CachedArrayDiskReplicaImpl, CachedArrayDiskReplicaImpl> arrayDiskReplicasMap = new HashMap<CachedArrayDiskReplicaImpl, CachedArrayDiskReplicaImpl>();
		List<CachedArrayDiskReplicaImpl> removedArrayDiskReplicas = new ArrayList<CachedArrayDiskReplicaImpl>();
	}
	/**
	 * Keyed by the new array (a key of arraysMap), never by the mapped one; mapArrays adds one
	 * bucket per checked array, and both the child-mapping steps and the replace methods look
	 * buckets up by that new array.
	 */
	Map<CachedArrayImpl, ArrayRepopulateMap> arrayRepopulateMaps = new HashMap<CachedArrayImpl, ArrayRepopulateMap>();
	
	/**
	 * Compares these arrays and their related objects and determines what can actually be repopulated
	 */
	public RepopulateMap(CachedArrayFactoryImpl originalArrayFactory,
			CachedArrayFactoryImpl newArrayFactory) {
		this.originalArrayFactory = originalArrayFactory;
		this.newArrayFactory = newArrayFactory;
		
		// Create the initial maps
		mapArrays();
		// mapArrays must run first, because every later step walks arraysMap and fetches the
		// buckets it created.
		mapArrayManagementServers();
		mapArrayDisks();
		mapArrayControllers();
		mapArrayStoragePools();
		// Replicas are found by walking the disk pairs stored in each bucket, so this step must
		// follow mapArrayDisks; run earlier, it would see empty disk maps.
		mapArrayDiskReplicas();
		mapArrayDiskPresentationPaths();		
	}
	
	/**
	 * All object references in the new caches will now be updated to point to the objects that are
	 * actually in the original cache 
	 */
	public void updateReferences() {
		// Update factory 
		newArrayFactory.updateReferences(this);

		// update all lower caches		
		for (CachedArrayImpl array : arraysMap.keySet()) {
			// Each new object rewrites its own links through this map's replace methods; the keys
			// are the new objects, including those that map to themselves.
			array.updateReferences(this);
		}
		for (CachedArrayManagementServerImpl server : arrayManagementServersMap.keySet()) {
			server.updateReferences(this);
		}
		for (ArrayRepopulateMap repopulateMaps : arrayRepopulateMaps.values()) {
			for (CachedArrayControllerImpl controller : repopulateMaps.arrayControllersMap.keySet()) {
				controller.updateReferences(this);
			}
			for (CachedArrayStoragePoolImpl pool : repopulateMaps.arrayStoragePoolsMap.keySet()) {
				pool.updateReferences(this);
			}
			for (CachedArrayDiskPresentationPathImpl path : repopulateMaps.arrayDiskPresentationPathsMap.keySet()) {
				path.updateReferences(this);
			}
			for (CachedArrayDiskReplicaImpl replica : repopulateMaps.arrayDiskReplicasMap.keySet()) {
				replica.updateReferences(this);
			}
			for (CachedArrayDiskImpl disk : repopulateMaps.arrayDisksMap.keySet()) {
				disk.updateReferences(this);
			}
		}
	}
	
	/**
	 * Waits for the pending cache events, then copies all information that will really be
	 *   repopulated from, to a cache
	 */
	public void updateCaches() {
		// Joining first lets the event threads, which were handed both existing and new objects
		// during mapping, finish before the mapped objects are repopulated below.
		checkEvents();
		// Update factory 
		originalArrayFactory.repopulateCache(newArrayFactory.getCache());
		// Repopulate arrays
		for (Entry<CachedArrayImpl, CachedArrayImpl> arrayEntry : arraysMap.entrySet()) {
			// The mapped object takes the contents of the new object's cache; for a new array
			// mapped to itself, this repopulates it from its own cache.
			arrayEntry.getValue().repopulateCache(arrayEntry.getKey().getCache());
		}
		for (Entry<CachedArrayManagementServerImpl, CachedArrayManagementServerImpl> serverEntry : arrayManagementServersMap.entrySet()) {
			serverEntry.getValue().repopulateCache(serverEntry.getKey().getCache());
		}
		for (ArrayRepopulateMap repopulateMaps : arrayRepopulateMaps.values()) {
			for (Entry<CachedArrayControllerImpl, CachedArrayControllerImpl> entry : repopulateMaps.arrayControllersMap.entrySet()) {
				entry.getValue().repopulateCache(entry.getKey().getCache());
			}
			for (Entry<CachedArrayStoragePoolImpl, CachedArrayStoragePoolImpl> entry : repopulateMaps.arrayStoragePoolsMap.entrySet()) {
				entry.getValue().repopulateCache(entry.getKey().getCache());
			}
			for (Entry<CachedArrayDiskPresentationPathImpl, CachedArrayDiskPresentationPathImpl> entry : repopulateMaps.arrayDiskPresentationPathsMap.entrySet()) {
				entry.getValue().repopulateCache(entry.getKey().getCache());
			}
			for (Entry<CachedArrayDiskReplicaImpl, CachedArrayDiskReplicaImpl> entry : repopulateMaps.arrayDiskReplicasMap.entrySet()) {
				entry.getValue().repopulateCache(entry.getKey().getCache());
			}
			for (Entry<CachedArrayDiskImpl, CachedArrayDiskImpl> entry : repopulateMaps.arrayDisksMap.entrySet()) {
				entry.getValue().repopulateCache(entry.getKey().getCache());
			}
		}
		
		// mark removed objects as invalid in the cache so cached pointers will signal errors
		for (CachedArrayImpl array : removedArrays) {
			// Only objects collected as removed during construction are invalidated; matched
			// objects keep their identity and are refilled above.
			array.setInvalid();
		}
		for (CachedArrayManagementServerImpl server : removedArrayManagementServers) {
			server.setInvalid();
		}
		// Children are invalidated per bucket, and arrays that were removed have no bucket, so
		// their children are never listed as removed here.
		for (ArrayRepopulateMap repopulateMaps : arrayRepopulateMaps.values()) {
			for (CachedArrayControllerImpl controller : repopulateMaps.removedArrayControllers) {
				controller.setInvalid();
			}
			for (CachedArrayStoragePoolImpl pool : repopulateMaps.removedArrayPools) {
				pool.setInvalid();
			}
			for (CachedArrayDiskPresentationPathImpl path : repopulateMaps.removedArrayDiskPresentationPaths) {
				path.setInvalid();
			}
			for (CachedArrayDiskReplicaImpl replica : repopulateMaps.removedArrayDiskReplicas) {
				replica.setInvalid();
			}
			for (CachedArrayDiskImpl disk : repopulateMaps.removedArrayDisks) {
				disk.setInvalid();
			}
		}
	}
	
	/**
	 * Threads returned by the change-event helpers; it stays null until the first non-null thread
	 * is added, which checkEvents treats as nothing to wait for.
	 */
	private List<Thread> eventThreads = null;
	/**
	 * A null result from a helper adds nothing.
	 */
	private void addEvent(Thread thread) {
		if (thread != null) {
			if (eventThreads == null) {
				eventThreads = new ArrayList<Thread>();
			}
			eventThreads.add(thread);
		}
	}
	
	/**
	 * Waits for all of the event threads to finish, or does nothing
	 */
	private void checkEvents() {
		if (eventThreads == null) {
			return;
		}
		
		// Threads are joined in the order they were added, and threads that have already ended are
		// skipped. An interrupt while waiting ends the wait for that thread only, and the loop
		// goes on to the next one.
		for (Thread eventThread : eventThreads) {
			if (eventThread != null && eventThread.isAlive()) {
				try {
					eventThread.join();
				} catch (InterruptedException ex) {
					// Ignore
				}
			}
		}
	}
	
	private void mapArrays() {
		// A copy, because matched entries are removed from it; whatever remains at the end is the
		// set of removed arrays.
		Map<String, CachedArrayImpl> oldArrays = new HashMap<String, CachedArrayImpl>(originalArrayFactory.getCache().arraysByName);
		// arraysToCheck are the arrays that will be compared against the old arrays.
		// For a partial factory, arrays outside partialArrayIdentifiers keep their old entries
		// and only the arrays named in partialArrayIdentifiers come from the new cache
		Map<String, CachedArrayImpl> arraysToCheck;
		// Worked case: the original cache holds A, B and C, the partial identifiers are B and C,
		// and the new cache holds only B'. arraysToCheck becomes A -> old A plus B -> B'. A then
		// matches itself, B' maps to old B, and C, absent from the new cache, stays in oldArrays
		// and is reported as removed.
		if (newArrayFactory instanceof PartialCachedArrayFactoryImpl) {
			Collection<String> partialArrayIdentifiers = 
					((PartialCachedArrayFactoryImpl)newArrayFactory).getPartialArrayIdentifiers();
			arraysToCheck = new HashMap<String, CachedArrayImpl>();
			for (Entry<String, CachedArrayImpl> entry : oldArrays.entrySet()) {
				if (!partialArrayIdentifiers.contains(entry.getKey())) {
					arraysToCheck.put(entry.getKey(), entry.getValue());
				}
			}
			for (String id : partialArrayIdentifiers) {
				CachedArrayImpl array = newArrayFactory.getCache().arraysByName.get(id);
				if (array != null) {
					arraysToCheck.put(id, array);
				}
			}
		} else {
			// The new cache's map is used directly; it is only iterated here, never changed.
			arraysToCheck = newArrayFactory.getCache().arraysByName;
		}
		
		// Now determine what arrays are new and what arrays are reused
		for (Entry<String, CachedArrayImpl> newArrayEntry : arraysToCheck.entrySet()) {
			CachedArrayImpl newArray = newArrayEntry.getValue();
			// Matching is by array name, and removing the match leaves only unmatched originals
			// behind.
			CachedArrayImpl refArray = oldArrays.remove(newArrayEntry.getKey());
			if (refArray == null) {
				// New array, map new to new
				arraysMap.put(newArray, newArray);
				addEvent(CacheChangeHelper.notifyNewArraysEvent(newArrayFactory, Collections.singletonList(newArray)));
			} else {
				// In the partial case an untouched array arrives here as its own match, so it maps
				// to itself, and its modified and processor-change events get the same object on
				// both sides.
				arraysMap.put(newArray, refArray);
				addEvent(CacheChangeHelper.notifyArrayModifiedEvent(newArrayFactory, refArray, newArray));
				addEvent(CacheChangeHelper.notifyArrayProcessorChangeEvent(newArrayFactory, refArray, newArray));
			}
			// Every checked array gets a bucket, whether it is new or reused.
			arrayRepopulateMaps.put(newArray, new ArrayRepopulateMap());
		}
		// Notify for the removed arrays
		removedArrays.addAll(oldArrays.values());
		// One removal event covers all unmatched arrays, and the helper is called even when there
		// are none.
		addEvent(CacheChangeHelper.notifyArraysRemovedEvent(newArrayFactory, oldArrays.values()));
		
	}

	private void mapArrayManagementServers() {
		// Servers are matched by server name the same way as arrays, but always against the whole
		// new cache, with no partial handling and no change events.
		Map<String,CachedArrayManagementServerImpl> oldServers = new HashMap<String, CachedArrayManagementServerImpl>(originalArrayFactory.getCache().arrayManagementServersByServerName);
		// Now determine what servers are new and what servers are reused
		for (Entry<String,CachedArrayManagementServerImpl> newServerEntry : newArrayFactory.getCache().arrayManagementServersByServerName.entrySet()) {
			CachedArrayManagementServerImpl newServer = newServerEntry.getValue();
			CachedArrayManagementServerImpl refServer = oldServers.remove(newServerEntry.getKey());
			if (refServer == null) {
				// New server, map new to new
				arrayManagementServersMap.put(newServer, newServer);
			} else {
				arrayManagementServersMap.put(newServer, refServer);
			}
		}
		// Collect the removed servers
		removedArrayManagementServers.addAll(oldServers.values());
	}
	
	private void mapArrayDisks() {
		for (Entry<CachedArrayImpl, CachedArrayImpl> arrayEntry : arraysMap.entrySet()) {
			CachedArrayImpl newArray = arrayEntry.getKey();
			CachedArrayImpl refArray = arrayEntry.getValue();
			ArrayRepopulateMap repopulateMap = arrayRepopulateMaps.get(newArray);
			// For a new array, refArray is newArray, so this copy holds the array's own disks:
			// each disk then matches itself, a modified event carries the same disk twice, and
			// nothing is removed.
			Map<String, CachedArrayDiskImpl> oldDisks = new HashMap<String, CachedArrayDiskImpl>(refArray.getCache().disksByIdentifier);

			// Now compare the new array disks to the old array disks
			for (Entry<String, CachedArrayDiskImpl> newDiskEntry : newArray.getCache().disksByIdentifier.entrySet()) {
				CachedArrayDiskImpl newDisk = newDiskEntry.getValue();
				CachedArrayDiskImpl refDisk = oldDisks.remove(newDiskEntry.getKey());
				if (refDisk == null) {
					// New disk, map new to new
					repopulateMap.arrayDisksMap.put(newDisk, newDisk);
					// Additions and modifications raise one event per disk, while removals raise
					// one event per array.
					addEvent(CacheChangeHelper.notifyNewDisksEvent(newArrayFactory, Collections.singletonList(newDisk)));
				} else {
					// Existing disk, map new to the cached one
					repopulateMap.arrayDisksMap.put(newDisk, refDisk);
					addEvent(CacheChangeHelper.notifyDiskModifiedEvent(newArrayFactory, refDisk, newDisk));
				}
			}

			// All remaining old disks are removed
			repopulateMap.removedArrayDisks.addAll(oldDisks.values());
			addEvent(CacheChangeHelper.notifyDisksRemovedEvent(newArrayFactory, oldDisks.values()));
		}
	}
	
	private void mapArrayControllers() {
		for (Entry<CachedArrayImpl, CachedArrayImpl> arrayEntry : arraysMap.entrySet()) {
			CachedArrayImpl newArray = arrayEntry.getKey();
			CachedArrayImpl refArray = arrayEntry.getValue();
			ArrayRepopulateMap repopulateMap = arrayRepopulateMaps.get(newArray);
			// Controllers follow the disk scheme, keyed by controller identifier within one array,
			// but raise no events.
			Map<String,CachedArrayControllerImpl> oldControllers = new HashMap<String, CachedArrayControllerImpl>(refArray.getCache().arrayControllersByIdentifier);

			// Now compare the new array controllers to the old array controllers
			for (Entry<String, CachedArrayControllerImpl> newControllerEntry : newArray.getCache().arrayControllersByIdentifier.entrySet()) {
				CachedArrayControllerImpl newController = newControllerEntry.getValue();
				CachedArrayControllerImpl refController = oldControllers.remove(newControllerEntry.getKey());
				if (refController == null) {
					// New controller, map new to new
					repopulateMap.arrayControllersMap.put(newController, newController);
				} else {
					// Existing controller, map new to the cached one
					repopulateMap.arrayControllersMap.put(newController, refController);
				}
			}

			// All remaining old controllers are removed
			repopulateMap.removedArrayControllers.addAll(oldControllers.values());
		}
	}
	
	private void mapArrayStoragePools() {
		for (Entry<CachedArrayImpl, CachedArrayImpl> arrayEntry : arraysMap.entrySet()) {
			CachedArrayImpl newArray = arrayEntry.getKey();
			CachedArrayImpl refArray = arrayEntry.getValue();
			ArrayRepopulateMap repopulateMap = arrayRepopulateMaps.get(newArray);
			// Pools follow the same per-array identifier matching as controllers, also without
			// events.
			Map<String, CachedArrayStoragePoolImpl> oldPools = new HashMap<String, CachedArrayStoragePoolImpl>(refArray.getCache().arrayStoragePoolsByIdentifier);

			// Now compare the new array pools to the old array pools
			for (Entry<String, CachedArrayStoragePoolImpl> newPoolEntry : newArray.getCache().arrayStoragePoolsByIdentifier.entrySet()) {
				CachedArrayStoragePoolImpl newPool = newPoolEntry.getValue();
				CachedArrayStoragePoolImpl refPool = oldPools.remove(newPoolEntry.getKey());
				if (refPool == null) {
					// New pool, map new to new
					repopulateMap.arrayStoragePoolsMap.put(newPool, newPool);
				} else {
					// Existing pool, map new to the cached one
					repopulateMap.arrayStoragePoolsMap.put(newPool, refPool);
				}
			}

			// All remaining old pools are removed
			repopulateMap.removedArrayPools.addAll(oldPools.values());
		}
	}
	
	private void mapArrayDiskPresentationPaths() {
		for (Entry<CachedArrayImpl, CachedArrayImpl> arrayEntry : arraysMap.entrySet()) {
			CachedArrayImpl newArray = arrayEntry.getKey();
			CachedArrayImpl refArray = arrayEntry.getValue();
			ArrayRepopulateMap repopulateMap = arrayRepopulateMaps.get(newArray);
			// Paths are matched by identifier within one array and raise events in the same way as
			// disks.
			Map<String,CachedArrayDiskPresentationPathImpl> oldPaths = 
					new HashMap<String, CachedArrayDiskPresentationPathImpl>(refArray.getCache().pathsByIdentifier);

			// Now compare the new array disk presentation paths to the old array disk presentation paths
			for (Entry<String, CachedArrayDiskPresentationPathImpl> newPathEntry : newArray.getCache().pathsByIdentifier.entrySet()) {
				CachedArrayDiskPresentationPathImpl newPath = newPathEntry.getValue();
				CachedArrayDiskPresentationPathImpl refPath = oldPaths.remove(newPathEntry.getKey());
				if (refPath == null) {
					// New path, map new to new
					repopulateMap.arrayDiskPresentationPathsMap.put(newPath, newPath);
					// As with disks, a new array's paths match themselves here, so they reach the
					// modified branch rather than this one.
					addEvent(CacheChangeHelper.notifyNewPathsEvent(newArrayFactory, Collections.singletonList(newPath)));
				} else {
					// Existing path, map new to the cached one
					repopulateMap.arrayDiskPresentationPathsMap.put(newPath, refPath);
					addEvent(CacheChangeHelper.notifyPathModifiedEvent(newArrayFactory, refPath, newPath));
				}
			}

			// All remaining old paths are removed
			repopulateMap.removedArrayDiskPresentationPaths.addAll(oldPaths.values());
			addEvent(CacheChangeHelper.notifyPathsRemovedEvent(newArrayFactory, oldPaths.values()));
		}
	}
	
	private void mapArrayDiskReplicas() {
		// Replicas are compared per disk pair, new disk against its mapped disk; for a disk mapped
		// to itself, every replica matches itself and none is removed.
		for (CachedArrayImpl newArray : arraysMap.keySet()) {
			ArrayRepopulateMap repopulateMap = arrayRepopulateMaps.get(newArray);
			for (Entry<CachedArrayDiskImpl, CachedArrayDiskImpl> diskEntry : repopulateMap.arrayDisksMap.entrySet()) {
				CachedArrayDiskImpl newDisk = diskEntry.getKey();
				CachedArrayDiskImpl refDisk = diskEntry.getValue();

				Map<String,CachedArrayDiskReplicaImpl> newReplicas = newDisk.getCache().replicasByIdentifier;
				// Copied so that removing matches does not alter the mapped disk's real replica
				// map.
				Map<String,CachedArrayDiskReplicaImpl> oldReplicas = new HashMap<String, CachedArrayDiskReplicaImpl>(refDisk.getCache().replicasByIdentifier);
				// Now compare the new array disk replicas to the old array disk replicas
				for (Entry<String, CachedArrayDiskReplicaImpl> newReplicaEntry : newReplicas.entrySet()) {
					CachedArrayDiskReplicaImpl newReplica = newReplicaEntry.getValue();
					CachedArrayDiskReplicaImpl refReplica = oldReplicas.remove(newReplicaEntry.getKey());
					if (refReplica == null) {
						// New replica, map new to new
						repopulateMap.arrayDiskReplicasMap.put(newReplica, newReplica);
					} else {
						// Existing replica, map new to the cached one
						repopulateMap.arrayDiskReplicasMap.put(newReplica, refReplica);
					}
				}

				// All remaining old replicas are removed
				repopulateMap.removedArrayDiskReplicas.addAll(oldReplicas.values());
				// ArrayDiskReplicas do not generate change events
			}
		}
	}
	
	/**
	 * The argument is ignored: every factory reference resolves to the original factory.
	 */
	public CachedArrayFactoryImpl replace(CachedArrayFactoryImpl initialValue) {
		// Always resolves to the original factory
		return originalArrayFactory;
	}
	
	/**
	 * Rebuilds the map, then refills the same instance, so every holder of this map sees the
	 * replaced keys. A key with no mapping becomes a null key, and if two keys resolve to the same
	 * array only one value survives, whichever comes later in iteration.
	 */
	public<T> void replaceArrayKeys(
			Map<CachedArrayImpl, T> map) {
		if (map == null) {
			return;
		}
		Map<CachedArrayImpl, T> newMap = new HashMap<CachedArrayImpl, T>(map.size());
		for (Entry<CachedArrayImpl, T> entry : map.entrySet()) {
			CachedArrayImpl key = entry.getKey();
			T value = entry.getValue();
			newMap.put(replace(key), value);
		}
		// Clearing and refilling, rather than returning newMap, keeps the caller's instance.
		map.clear();
		map.putAll(newMap);
	}
	/**
	 * Swaps each value for its mapped array in the same map instance; an unmapped value becomes
	 * null.
	 */
	public<T> void replaceArrayValues(
			Map<T, CachedArrayImpl> map) {
		if (map == null) {
			return;
		}
		Map<T, CachedArrayImpl> newMap = 
				new HashMap<T, CachedArrayImpl>(map.size());
		for (Entry<T, CachedArrayImpl> entry : map.entrySet()) {
			CachedArrayImpl value = entry.getValue();
			newMap.put(entry.getKey(), replace(value));
		}
		map.clear();
		map.putAll(newMap);
	}
	/**
	 * Replaces elements in place by index, so order and size are kept.
	 */
	public void replaceArrayList(
			List<CachedArrayImpl> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			list.set(i, replace(list.get(i)));
		}
	}
	/**
	 * Lookup is by the new array; null, or an array that is not a key of arraysMap, yields null.
	 */
	public CachedArrayImpl replace(CachedArrayImpl initialValue) {
		if (initialValue == null) {
			return null;
		}
		return arraysMap.get(initialValue);
	}

	/**
	 * Same rebuild-and-refill as replaceArrayKeys, with each disk resolved through its array's
	 * bucket.
	 */
	public<T> void replaceArrayDiskKeys(
			Map<CachedArrayDiskImpl, T> map) {
		if (map == null) {
			return;
		}
		Map<CachedArrayDiskImpl, T> newMap = new HashMap<CachedArrayDiskImpl, T>(map.size());
		for (Entry<CachedArrayDiskImpl, T> entry : map.entrySet()) {
			CachedArrayDiskImpl key = entry.getKey();
			T value = entry.getValue();
			newMap.put(replace(key), value);
		}
		map.clear();
		map.putAll(newMap);
	}
	public<T> void replaceArrayDiskValues(
			Map<T, CachedArrayDiskImpl> map) {
		if (map == null) {
			return;
		}
		Map<T, CachedArrayDiskImpl> newMap = 
				new HashMap<T, CachedArrayDiskImpl>(map.size());
		for (Entry<T, CachedArrayDiskImpl> entry : map.entrySet()) {
			CachedArrayDiskImpl value = entry.getValue();
			newMap.put(entry.getKey(), replace(value));
		}
		map.clear();
		map.putAll(newMap);
	}
	public void replaceArrayDiskList(
			List<CachedArrayDiskImpl> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			list.set(i, replace(list.get(i)));
		}
	}
	/**
	 * The bucket is found through the disk's own array, which must be a key of arraysMap; for any
	 * other array there is no bucket, and the chained lookup throws NullPointerException.
	 */
	public CachedArrayDiskImpl replace(CachedArrayDiskImpl initialValue) {
		if (initialValue == null) {
			return null;
		}
		CachedArrayImpl array = initialValue.getArray();
		return arrayRepopulateMaps.get(array).arrayDisksMap.get(initialValue);
	}
	/**
	 * Same rebuild-and-refill as the other key methods, with each path resolved through its
	 * array's bucket.
	 */
	public<T> void replaceArrayDiskPresentationPathKeys(
			Map<CachedArrayDiskPresentationPathImpl, T> map) {
		if (map == null) {
			return;
		}
		Map<CachedArrayDiskPresentationPathImpl, T> newMap = 
				new HashMap<CachedArrayDiskPresentationPathImpl, T>(map.size());
		for (Entry<CachedArrayDiskPresentationPathImpl, T> entry : map.entrySet()) {
			CachedArrayDiskPresentationPathImpl key = entry.getKey();
			T value = entry.getValue();
			newMap.put(replace(key), value);
		}
		map.clear();
		map.putAll(newMap);
	}
	public<T> void replaceArrayDiskPresentationPathValues(
			Map<T, CachedArrayDiskPresentationPathImpl> map) {
		if (map == null) {
			return;
		}
		Map<T, CachedArrayDiskPresentationPathImpl> newMap = 
				new HashMap<T, CachedArrayDiskPresentationPathImpl>(map.size());
		for (Entry<T, CachedArrayDiskPresentationPathImpl> entry : map.entrySet()) {
			CachedArrayDiskPresentationPathImpl value = entry.getValue();
			newMap.put(entry.getKey(), replace(value));
		}
		map.clear();
		map.putAll(newMap);
	}
	public void replaceArrayDiskPresentationPathList(
			List<CachedArrayDiskPresentationPathImpl> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			list.set(i, replace(list.get(i)));
		}
	}
	/**
	 * Resolved through the bucket of the path's array, under the same rule as disks.
	 */
	public CachedArrayDiskPresentationPathImpl replace(CachedArrayDiskPresentationPathImpl initialValue) {
		if (initialValue == null) {
			return null;
		}
		CachedArrayImpl array = initialValue.getArray();
		return arrayRepopulateMaps.get(array).arrayDiskPresentationPathsMap.get(initialValue);
	}
	/**
	 * Same rebuild-and-refill as the other key methods, with each controller resolved through its
	 * array's bucket.
	 */
	public<T> void replaceArrayControllerKeys(
			Map<CachedArrayControllerImpl, T> map) {
		if (map == null) {
			return;
		}
		Map<CachedArrayControllerImpl, T> newMap = 
				new HashMap<CachedArrayControllerImpl, T>(map.size());
		for (Entry<CachedArrayControllerImpl, T> entry : map.entrySet()) {
			CachedArrayControllerImpl key = entry.getKey();
			T value = entry.getValue();
			newMap.put(replace(key), value);
		}
		map.clear();
		map.putAll(newMap);
	}
	public<T> void replaceArrayControllerValues(
			Map<T, CachedArrayControllerImpl> map) {
		if (map == null) {
			return;
		}
		Map<T, CachedArrayControllerImpl> newMap = 
				new HashMap<T, CachedArrayControllerImpl>(map.size());
		for (Entry<T, CachedArrayControllerImpl> entry : map.entrySet()) {
			CachedArrayControllerImpl value = entry.getValue();
			newMap.put(entry.getKey(), replace(value));
		}
		map.clear();
		map.putAll(newMap);
	}
	public<T> void replaceArrayStoragePoolValues(
			Map<T, CachedArrayStoragePoolImpl> map) {
		if (map == null) {
			return;
		}
		Map<T,CachedArrayStoragePoolImpl> newMap = 
				new HashMap<T,CachedArrayStoragePoolImpl>(map.size());
		for (Entry<T,CachedArrayStoragePoolImpl>  entry : map.entrySet()) {
			CachedArrayStoragePoolImpl value = entry.getValue();
			newMap.put(entry.getKey(), replace(value));
		}
		map.clear();
		map.putAll(newMap);
	}
	public void replaceArrayStoragePoolList(
			List<CachedArrayStoragePoolImpl> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			list.set(i, replace(list.get(i)));
		}
	}
	public void replaceArrayControllerList(
			List<CachedArrayControllerImpl> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			list.set(i, replace(list.get(i)));
		}
	}
	/**
	 * Resolved through the bucket of the controller's array; a controller mapped to itself comes
	 * back unchanged.
	 */
	public CachedArrayControllerImpl replace(CachedArrayControllerImpl initialValue) {
		if (initialValue == null) {
			return null;
		}
		CachedArrayImpl array = initialValue.getArray();
		return arrayRepopulateMaps.get(array).arrayControllersMap.get(initialValue);
	}
	/**
	 * Resolved through the bucket of the pool's array; an unknown pool within a known array yields
	 * null.
	 */
	public CachedArrayStoragePoolImpl replace(CachedArrayStoragePoolImpl initialValue) {
		if (initialValue == null) {
			return null;
		}
		CachedArrayImpl array = initialValue.getArray();
		return arrayRepopulateMaps.get(array).arrayStoragePoolsMap.get(initialValue);
	}
	
	/**
	 * Same rebuild-and-refill as replaceArrayKeys, using the flat server map.
	 */
	public<T> void replaceArrayManagementServerKeys(
			Map<CachedArrayManagementServerImpl, T> map) {
		if (map == null) {
			return;
		}
		Map<CachedArrayManagementServerImpl, T> newMap = new HashMap<CachedArrayManagementServerImpl, T>(map.size());
		for (Entry<CachedArrayManagementServerImpl, T> entry : map.entrySet()) {
			CachedArrayManagementServerImpl key = entry.getKey();
			T value = entry.getValue();
			newMap.put(replace(key), value);
		}
		map.clear();
		map.putAll(newMap);
	}
	public<T> void replaceArrayManagementServerValues(
			Map<T, CachedArrayManagementServerImpl> map) {
		if (map == null) {
			return;
		}
		Map<T, CachedArrayManagementServerImpl> newMap = 
				new HashMap<T, CachedArrayManagementServerImpl>(map.size());
		for (Entry<T, CachedArrayManagementServerImpl> entry : map.entrySet()) {
			CachedArrayManagementServerImpl value = entry.getValue();
			newMap.put(entry.getKey(), replace(value));
		}
		map.clear();
		map.putAll(newMap);
	}
	public void replaceArrayManagementServerList(
			List<CachedArrayManagementServerImpl> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			list.set(i, replace(list.get(i)));
		}
	}
	/**
	 * Servers are not grouped by array, so the lookup goes straight to arrayManagementServersMap.
	 */
	public CachedArrayManagementServerImpl replace(CachedArrayManagementServerImpl initialValue) {
		if (initialValue == null) {
			return null;
		}
		return arrayManagementServersMap.get(initialValue);
	}
	
	/**
	 * Same rebuild-and-refill as the other key methods, with each replica resolved through the
	 * bucket of its source disk's array.
	 */
	public<T> void replaceArrayDiskReplicaKeys(
			Map<CachedArrayDiskReplicaImpl, T> map) {
		if (map == null) {
			return;
		}
		Map<CachedArrayDiskReplicaImpl, T> newMap = 
				new HashMap<CachedArrayDiskReplicaImpl, T>(map.size());
		for (Entry<CachedArrayDiskReplicaImpl, T> entry : map.entrySet()) {
			CachedArrayDiskReplicaImpl key = entry.getKey();
			T value = entry.getValue();
			newMap.put(replace(key), value);
		}
		map.clear();
		map.putAll(newMap);
	}
	public<T> void replaceArrayDiskReplicaValues(
			Map<T, CachedArrayDiskReplicaImpl> map) {
		if (map == null) {
			return;
		}
		Map<T, CachedArrayDiskReplicaImpl> newMap = 
				new HashMap<T, CachedArrayDiskReplicaImpl>(map.size());
		for (Entry<T, CachedArrayDiskReplicaImpl> entry : map.entrySet()) {
			CachedArrayDiskReplicaImpl value = entry.getValue();
			newMap.put(entry.getKey(), replace(value));
		}
		map.clear();
		map.putAll(newMap);
	}
	public void replaceArrayDiskReplicaList(
			List<CachedArrayDiskReplicaImpl> list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			list.set(i, replace(list.get(i)));
		}
	}
	/**
	 * The lookup relies on getSourceDiskArray returning the new array whose disk the replica was
	 * found under in mapArrayDiskReplicas, since replicas were filed in that array's bucket.
	 */
	public CachedArrayDiskReplicaImpl replace(CachedArrayDiskReplicaImpl initialValue) {
		if (initialValue == null) {
			return null;
		}
		CachedArrayImpl array = initialValue.getSourceDiskArray();
		return arrayRepopulateMaps.get(array).arrayDiskReplicasMap.get(initialValue);
	}
	
}
