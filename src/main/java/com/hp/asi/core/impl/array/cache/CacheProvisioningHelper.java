package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A helper class for updating the cache in response to a provisioning change.
 * This is encapsulated in a separate class to reduce clutter in the main cache
 * classes
 */
class CacheProvisioningHelper {

    /**
     * Each background update sleeps this many milliseconds, i.e. 5 seconds, before its task runs.
     * The wait is not counted in the time logged for the update.
     */
    private static final long PRE_CACHE_UPDATE_WAIT_TIME = 5000;
    private static final boolean UPDATE_IN_PARALLEL = true;
    private static final boolean RELOAD = true;
    /**
     * Starts at 1 and goes up by one per runUpdate call. The id only appears in thread names and
     * trace messages.
     */
    private static int NEXT_UPDATE_ID = 1;

    /**
     * Provisioning change: A clone source or snapshot source was created
     * 
     * @param sources
     *            the new source disks
     */
    public static void cloneCreated(List<CachedArrayDiskImpl> sources) {
        if (sources == null || sources.size() == 0) {
            return;
        }
        // The factory, and with it the lock and the listeners, comes from the first disk only. All
        // disks in the list are taken to share that factory.
        CachedArrayFactoryImpl arrayFactory = sources.get(0).getArray().getArrayFactory();

        // The nested call for the repopulate factory takes that factory's own repopulateLock while
        // this one is still held. The locks are therefore always taken outer factory first, then
        // repopulate factory. The nested call also sends its listener events before this lock is
        // released.
        synchronized (arrayFactory.repopulateLock) {

            List<CachedArrayDiskImpl> repopulateSources = getRepopulateDisks(sources);

            // If we were repopulating, update that instead
            if (repopulateSources != null) {
                // The repopulate disks are found by array name and disk identifier, so the list
                // may be shorter than sources, or empty. An empty list returns at once in the
                // nested call. The nested call repeats this lookup for its own factory, down to a
                // factory with no repopulate factory.
                cloneCreated(repopulateSources);
            }

            updatePoolDisksAdded(sources);
            updateArrayDisksAdded(sources);
            List<CachedArrayStoragePoolImpl> storagePools = getDiskStoragePools(sources);
            updateCapacities(getArrays(sources), storagePools);

            // Mark source disk's targets as potentially changed
            for (CachedArrayDiskImpl source : sources) {
                try {
                    // This marks the targets of each disk's clone source. A failure on one disk is
                    // swallowed so the remaining sources are still processed.
                    CachedArrayDiskImpl.Cache cache = getDiskCache(source.getCloneSource());

                    if (cache != null) {
                        cache.updateCacheTargetsChanged();
                    }
                } catch (Throwable t) {
                    // Intentionally empty, to prevent cascading exceptions
                }
            }
        }

        // Notify listeners
        CacheChangeHelper.notifyNewDisksEvent(arrayFactory, sources);
    }

    /**
     * Provisioning change: new disk(s) were created
     * 
     * @param newDisks
     *            the new disk
     */
    public static void diskCreated(List<CachedArrayDiskImpl> newDisks) {
        if (newDisks == null || newDisks.size() == 0) {
            return;
        }
        CachedArrayFactoryImpl arrayFactory = newDisks.get(0).getArray().getArrayFactory();

        synchronized (arrayFactory.repopulateLock) {

            List<CachedArrayDiskImpl> repopulateDisks = getRepopulateDisks(newDisks);

            // If we were repopulating, update that instead
            if (repopulateDisks != null) {
                diskCreated(repopulateDisks);
            }
            updatePoolDisksAdded(newDisks);
            updateArrayDisksAdded(newDisks);
            List<CachedArrayStoragePoolImpl> storagePools = getDiskStoragePools(newDisks);
            updateCapacities(getArrays(newDisks), storagePools);
        }

        // Notify listeners
        CacheChangeHelper.notifyNewDisksEvent(arrayFactory, newDisks);
    }

    /**
     * Provisioning change: disk size was modified. May have impact on capacity.
     * 
     * @param resizedDisks
     *            the disk(s) that were resized
     * @param changesPerDisk
     *            the map of changes for each disk
     */
    public static void diskResized(List<CachedArrayDiskImpl> resizedDisks,
            List<Map<ArrayDiskAttribute, List<String>>> changesPerDisk) {
        if (resizedDisks == null || resizedDisks.size() == 0) {
            return;
        }
        CachedArrayFactoryImpl arrayFactory = resizedDisks.get(0).getArray().getArrayFactory();

        synchronized (arrayFactory.repopulateLock) {

            List<CachedArrayDiskImpl> repopulateDisks = getRepopulateDisks(resizedDisks);

            // If we were repopulating, update that instead
            if (repopulateDisks != null) {
                diskResized(repopulateDisks, changesPerDisk);
            }

            // Mark disks and arrays as potentially changed
            Set<CachedArrayImpl> arrays = new HashSet<CachedArrayImpl>();
            // Arrays go into a set, so an array shared by many resized disks gets its capacities
            // updated once.
            for (CachedArrayDiskImpl disk : resizedDisks) {
                CachedArrayDiskImpl.Cache diskCache = getDiskCache(disk);

                if (diskCache != null) {
                    diskCache.updateCacheDiskSizeChanged();
                }
                arrays.add(disk.getArray());
            }

            // Update capacity on disks, pools and arrays
            List<CachedArrayStoragePoolImpl> storagePools = getDiskStoragePools(resizedDisks);
            updateCapacities(arrays, storagePools);
        }

        // Notify listeners
        CacheChangeHelper.notifyDisksModifiedEvent(arrayFactory, resizedDisks, changesPerDisk);
    }

    /**
     * Provisioning change: disk was deleted. May have impact on capacity.
     * 
     * @param invalidDisks
     *            the disk(s) that were deleted
     */
    public static void disksDeleted(final List<CachedArrayDiskImpl> invalidDisks) {
        if (invalidDisks == null || invalidDisks.size() == 0) {
            return;
        }
        CachedArrayFactoryImpl arrayFactory = invalidDisks.get(0).getArray().getArrayFactory();

        synchronized (arrayFactory.repopulateLock) {

            List<CachedArrayDiskImpl> repopulateDisks = getRepopulateDisks(invalidDisks);

            // If we were repopulating, update that instead
            if (repopulateDisks != null) {
                disksDeleted(repopulateDisks);
            }
            // Arrays, pools, clone sources, replica targets and host WWNs are all gathered before
            // the loop below clears and invalidates each disk. The pool lookup and the source and
            // target lookups read the disk's cache, so they must come first.
            final Set<CachedArrayImpl> arrays = getArrays(invalidDisks);
            final Set<CachedArrayStoragePoolImpl> storagePools = updatePoolDisksRemoved(invalidDisks);

            updateArrayDisksRemoved(invalidDisks);
            updateDeletedDiskSource(invalidDisks);
            updateDeletedDiskTargets(invalidDisks);
            // The host WWNs with paths to the deleted disks are captured here, before
            // invalidation. Their host paths are refreshed after the disks are gone.
            final Map<CachedArrayImpl, List<WWN>> hostWWNsPerArray = getHostWWNsForDiskPaths(invalidDisks, arrays);

            // Mark disk as invalid
            for (CachedArrayDiskImpl disk : invalidDisks) {
                disk.clearCache();
                disk.setInvalid();
            }
            // Update array capacities and path provisioning status
            updateCapacities(arrays, storagePools);

            for (CachedArrayImpl array : arrays) {
                // Every array in the set has an entry, possibly an empty list, because
                // getHostWWNsForDiskPaths puts one for each array.
                List<WWN> hostWWNs = hostWWNsPerArray.get(array);
                CachedArrayImpl.Cache cache = getArrayCache(array);

                if (cache != null) {
                    cache.updateCacheHostPaths(hostWWNs);
                }
            }
        }

        // Notify listeners
        CacheChangeHelper.notifyDisksRemovedEvent(arrayFactory, invalidDisks);
    }

    /**
     * Provisioning change: paths to one or more disks were changed
     * 
     * @param array
     *            the array to which we presented, on which we changed paths
     * @param affectedHostWWNs
     *            the host WWNs associated with the new paths
     * @param affectedDisks
     *            the disks, which get presented to the affectedHostWWNs
     */
    public static void disksPresented(CachedArrayImpl array, List<WWN> affectedHostWWNs,
            List<CachedArrayDiskImpl> affectedDisks) {
        if (affectedDisks == null || affectedDisks.size() == 0) {
            return;
        }
        CachedArrayFactoryImpl arrayFactory = array.getArrayFactory();

        synchronized (arrayFactory.repopulateLock) {

            // If we were repopulating, update that instead
            List<CachedArrayDiskImpl> repopulateDisks = getRepopulateDisks(affectedDisks);

            // The size check is needed here, unlike the other handlers, because get(0) runs before
            // the nested call.
            if (repopulateDisks != null && repopulateDisks.size() > 0) {
                disksPresented(repopulateDisks.get(0).getArray(), affectedHostWWNs, repopulateDisks);
            }
            updatePathAdded(array, affectedHostWWNs, affectedDisks);
        }

        // Notify listeners
        CacheChangeHelper.notifyDiskPathsModifiedEvent(arrayFactory, affectedDisks, null, !RELOAD);
    }

    /**
     * Provisioning change: paths to one or more disks were changed
     * 
     * @param array
     *            the array
     * @param changedHostWWNs
     *            the list of host WWNs which changed
     * @param changedDisks
     *            the changed disks
     * @param affectedPaths
     *            the affected disk paths for each disk
     * 
     */
    public static void disksUnpresented(CachedArrayImpl array, List<WWN> changedHostWWNs,
            List<CachedArrayDiskImpl> changedDisks, Map<CachedArrayDiskImpl, List<Object>> affectedPaths) {
        if (changedDisks == null || changedDisks.size() == 0) {
            return;
        }
        if (array == null) {
            return;
        }
        CachedArrayFactoryImpl arrayFactory = array.getArrayFactory();

        synchronized (arrayFactory.repopulateLock) {

            List<CachedArrayDiskImpl> repopulateDisks = getRepopulateDisks(changedDisks);

            // If we were repopulating, update that instead
            if (repopulateDisks != null && repopulateDisks.size() > 0) {
                disksUnpresented(repopulateDisks.get(0).getArray(), changedHostWWNs, repopulateDisks, affectedPaths);
            }
            CachedArrayImpl.Cache arrayCache = getArrayCache(array);

            // Mark disk's paths as updated
            for (CachedArrayDiskImpl disk : changedDisks) {
                // The disk's presentation paths are re-read after the change and handed to the
                // array cache.
                CachedArrayDiskImpl.Cache cache = disk.getCache();

                if (cache != null) {
                    cache.updateCachePresentationsChanged();
                }

                try {
                    List paths = disk.getPresentationPaths();

                    if (arrayCache != null) {
                        arrayCache.updateCacheDiskPaths(disk, paths);

                        List<Object> affectedPathsInDisk = affectedPaths.get(disk);

                        // Only presentation path objects are applied as unpresented; other entries
                        // in the list are ignored. Any exception here ends the work for this disk
                        // only, and the remaining disks still run.
                        for (Object pathObj : affectedPathsInDisk) {
                            if (pathObj instanceof CachedArrayDiskPresentationPathImpl) {
                                arrayCache.updateDiskUnpresented((CachedArrayDiskPresentationPathImpl) pathObj);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Intentionally empty, to prevent cascading exceptions, in
                    // case disk has been deleted or invalidated
                }
            }

            if (arrayCache != null) {
                // Host paths are refreshed once for all changed WWNs, after every disk has been
                // handled.
                arrayCache.updateCacheHostPaths(changedHostWWNs);
            }
        }

        // Notify listeners
        CacheChangeHelper.notifyDiskPathsModifiedEvent(arrayFactory, changedDisks, affectedPaths, RELOAD);
    }

    /**
     * A disk was added to a pool
     * 
     * @param addedDisks
     */
    static void updatePoolDisksAdded(List<CachedArrayDiskImpl> addedDisks) {
        // Only ArrayCommunicationException is swallowed per disk; any other exception leaves this
        // method.
        for (CachedArrayDiskImpl disk : addedDisks) {
            try {
                CachedArrayStoragePoolImpl storagePool = disk.getDiskStoragePool();

                if (storagePool != null) {
                    CachedArrayStoragePoolImpl.Cache storagePoolCache = getStoragePoolCache(storagePool);

                    if (storagePoolCache != null) {
                        storagePoolCache.updatePoolDiskAdded(disk);
                    }
                }
            } catch (ArrayCommunicationException t) {
                // Intentionally empty, to prevent cascading exceptions
            }
        }
    }

    /**
     * One or more disks were added to an array
     * 
     * @param addedDisks
     */
    static void updateArrayDisksAdded(List<CachedArrayDiskImpl> addedDisks) {
        for (CachedArrayDiskImpl disk : addedDisks) {
            CachedArrayImpl array = disk.getArray();
            CachedArrayImpl.Cache cache = getArrayCache(array);
            // Mark disk as added
            if (cache != null) {
                cache.updateDiskAdded(disk);
            }
            // Special case: Mark LeftHand WWNs as changed (clearing the WWNs)
            if (array.getType() == ArrayType.HP_LEFTHAND) {
                if (cache != null) {
                    cache.clearArrayPortWWNs();
                    try {
                        array.getArrayPortWWNs();
                    } catch (UnsupportedOperationException e) {
                        // Intentionally ignored
                    } catch (ArrayCommunicationException e) {
                        // Intentionally ignored
                    }
                }
                CachedArrayFactoryImpl factory = (CachedArrayFactoryImpl) array.getArrayFactory();

                // The factory cache is told the array's WWNs changed even when the array has no
                // cache.
                factory.getCache().updateCacheArrayWWNsChanged(array);
            }
        }
    }

    /**
     * One or more disks were removed from a pool
     * 
     * @param removedDisks
     * @return set of CachedStoragePools affected by the disk removal
     */
    static Set<CachedArrayStoragePoolImpl> updatePoolDisksRemoved(List<CachedArrayDiskImpl> removedDisks) {
        final Set<CachedArrayStoragePoolImpl> storagePools = new HashSet<CachedArrayStoragePoolImpl>();

        for (CachedArrayDiskImpl disk : removedDisks) {
            // A removed disk whose pool cannot be found adds no pool, so its pool's capacity is
            // not refreshed later.
            CachedArrayStoragePoolImpl pool = findCachedStoragePool(disk);

            if (pool != null) {
                storagePools.add(pool);
                CachedArrayStoragePoolImpl.Cache cache = getStoragePoolCache(pool);

                if (cache != null) {
                    cache.updatePoolDiskRemoved(disk);
                }
            }
        }
        return storagePools;
    }

    /**
     * One or more disks were removed from an array
     * 
     * @param removedDisks
     */
    static void updateArrayDisksRemoved(List<CachedArrayDiskImpl> removedDisks) {
        for (CachedArrayDiskImpl disk : removedDisks) {
            CachedArrayImpl array = disk.getArray();
            CachedArrayImpl.Cache cache = getArrayCache(array);

            // Mark disk as removed
            if (cache != null) {
                cache.updateDiskDeleted(disk);
            }
            // Special case: Mark LeftHand WWNs as changed (clearing the WWNs)
            if (array.getType() == ArrayType.HP_LEFTHAND) {
                if (cache != null) {
                    cache.clearArrayPortWWNs();
                    try {
                        array.getArrayPortWWNs();
                        array.getArrayPorts();
                    } catch (UnsupportedOperationException e) {
                        // Intentionally ignored
                    } catch (ArrayCommunicationException e) {
                        // Intentionally ignored
                    }
                }
                CachedArrayFactoryImpl factory = (CachedArrayFactoryImpl) array.getArrayFactory();

                factory.getCache().updateCacheArrayWWNsChanged(array);
            }
        }
    }

    /**
     * Mark the replica targets of each deleted disk as having a changed source
     * 
     * @param deletedTargets
     */
    static void updateDeletedDiskTargets(List<CachedArrayDiskImpl> deletedTargets) {
        // For every replica of each deleted disk, the replica's target disk is marked as having a
        // changed source.
        for (CachedArrayDiskImpl deletedTarget : deletedTargets) {
            CachedArrayDiskImpl.Cache cache = getDiskCache(deletedTarget);

            if (cache != null) {
                List<CachedArrayDiskReplicaImpl> replicas = cache.getReplicas();

                if (replicas != null) {
                    // Get the replicas of each removed disk
                    for (CachedArrayDiskReplicaImpl replica : replicas) {
                        CachedArrayDiskReplicaImpl.Cache replicaCache = getReplicaCache(replica);

                        if (replicaCache != null) {
                            // Get the target disk of each replica
                            CachedArrayDiskImpl source = replicaCache.getTargetDisk();
                            CachedArrayDiskImpl.Cache sourceCache = getDiskCache(source);

                            if (sourceCache != null) {
                                sourceCache.updateCacheSourceChanged();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Update the clone source of each disk, if it is being deleted
     * 
     * @param deletedTargets
     */
    static void updateDeletedDiskSource(List<CachedArrayDiskImpl> deletedTargets) {
        for (CachedArrayDiskImpl deletedTarget : deletedTargets) {
            CachedArrayDiskImpl.Cache cache = getDiskCache(deletedTarget);

            if (cache != null) {
                try {
                    // Update the clone target of each disk
                    CachedArrayDiskImpl source = (CachedArrayDiskImpl) cache.getCloneSource();

                    // A disk that is its own clone source is skipped, since it is the one being
                    // deleted.
                    if (source != null && !deletedTarget.equals(source)) {
                        CachedArrayDiskImpl.Cache sourceCache = getDiskCache(source);

                        if (sourceCache != null) {
                            sourceCache.updateCacheTargetsChanged();
                        }
                    }
                } catch (Throwable t) {
                    // Intentionally empty, to prevent cascading exceptions, in
                    // case disk has been deleted or invalidated
                }
            }
        }
    }

    /**
     * One or more disk paths have been added
     * 
     * @param changedArray
     *            the changed array
     * @param changedHostWWNs
     * @param addedPathsDisks
     */
    static void updatePathAdded(CachedArrayImpl changedArray, List<WWN> changedHostWWNs,
            List<CachedArrayDiskImpl> addedPathsDisks) {
        // Resolved once before the loop; a null cache skips only the array-level updates, not the
        // per-disk ones.
        CachedArrayImpl.Cache changedArrayCache = getArrayCache(changedArray);

        for (CachedArrayDiskImpl disk : addedPathsDisks) {
            CachedArrayDiskImpl.Cache disCache = getDiskCache(disk);

            if (disCache != null) {
                disCache.updateCachePresentationsChanged();
            }
            try {
                List paths = disk.getPresentationPaths();

                // A null path list is treated as empty, so the array cache still receives a list
                // for the disk.
                if (paths == null) {
                    paths = Collections.emptyList();
                }

                // Update the paths for the disk
                for (CachedArrayDiskPresentationPathImpl path : (List<CachedArrayDiskPresentationPathImpl>) paths) {
                    CachedArrayDiskPresentationPathImpl.Cache cache = getPathCache(path);

                    if (cache != null) {
                        cache.updatePresentationPathChanges();
                    }
                }
                if (changedArrayCache != null) {
                    changedArrayCache.updateCacheDiskPaths(disk, paths);
                }
            } catch (Throwable t) {
                // Catch thrown exceptions in case disk has been invalidated
            }
        }

        if (changedArrayCache != null) {
            changedArrayCache.updateCacheHostPaths(changedHostWWNs);
        }
    }

    /**
     * There change impacted one or more pools. Update capacities.
     * 
     * @param arrays
     *            the affected arrays
     * @param pools
     *            the affected storage pools
     */
    static void updateCapacities(Collection<CachedArrayImpl> arrays, Collection<CachedArrayStoragePoolImpl> pools) {

        // Update the changed pool capacities
        if (pools != null) {
            // Pools are refreshed before arrays. A null collection for either one skips that part.
            for (CachedArrayStoragePoolImpl pool : pools) {
                CachedArrayStoragePoolImpl.Cache cache = getStoragePoolCache(pool);

                if (cache != null) {
                    cache.updatePoolCapacityChanges();
                }
            }
        }
        // Update the changed array capacities
        if (arrays != null) {
            for (CachedArrayImpl array : arrays) {
                CachedArrayImpl.Cache cache = getArrayCache(array);

                if (cache != null) {
                    cache.updateCapacitiesChanged();
                }
            }
        }
    }

    /**
     * Get the arrays affected by disk paths
     * 
     * @param disks
     *            the list of disks
     * @return the arrays the disks belong to
     */
    static Set<CachedArrayImpl> getArrays(Collection<CachedArrayDiskImpl> disks) {
        final Set<CachedArrayImpl> arrays = new HashSet<CachedArrayImpl>();

        for (CachedArrayDiskImpl disk : disks) {
            CachedArrayImpl array = disk.getArray();

            if (array != null) {
                arrays.add(array);
            }
        }
        return arrays;
    }

    /**
     * Get the cached disk storage pools among the provided disks
     * 
     * @param disks
     *            the disks whose pools should be fetched
     * @return all storage pools applicable to the disk list (non-null)
     */
    static List<CachedArrayStoragePoolImpl> getDiskStoragePools(List<CachedArrayDiskImpl> disks) {
        // Null or empty input gives an empty list, never null.
        if (disks == null || disks.isEmpty()) {
            return Collections.emptyList();
        }

        // The set removes pools shared by several disks. The returned list has no set order, and
        // disks whose pool cannot be read are left out.
        Set<CachedArrayStoragePoolImpl> storagePools = new HashSet<CachedArrayStoragePoolImpl>();

        for (CachedArrayDiskImpl disk : disks) {
            try {
                CachedArrayStoragePoolImpl pool = disk.getDiskStoragePool();

                if (pool != null) {
                    storagePools.add(pool);
                }
            } catch (ArrayCommunicationException t) {
                // Intentionally empty, to prevent cascading exceptions
            }
        }
        return new ArrayList<CachedArrayStoragePoolImpl>(storagePools);
    }

    /**
     * Get corresponding disks in the repopulate factory, if we are repopulating
     * 
     * @param disks
     *            the input disks
     * @return the corresponding list of disks in the repopulate factory, if
     *         repopulating (or null)
     */
    static List<CachedArrayDiskImpl> getRepopulateDisks(List<CachedArrayDiskImpl> disks) {
        // Null means no repopulating, or no input. A non-null list may still be empty when no disk
        // matched.
        if (disks == null || disks.size() == 0) {
            return null;
        }
        // Only the first disk's factory is checked for a repopulate factory.
        CachedArrayFactoryImpl repopulateFactory = disks.get(0).getArray().getArrayFactory()
                .getRepopulateFactory();

        if (repopulateFactory == null) {
            return null;
        }
        List<CachedArrayDiskImpl> repopulateDisks = new ArrayList<CachedArrayDiskImpl>(disks.size());

        for (CachedArrayDiskImpl disk : disks) {
            String arrayName = disk.getArray().getName();
            String diskId = disk.getIdentifier();

            try {
                // Disks are matched by array name plus disk identifier. A disk whose array or
                // identifier is missing from the repopulate factory is dropped, not reported.
                CachedArrayImpl array = repopulateFactory.getArray(arrayName);
                CachedArrayDiskImpl newDisk = array.getArrayDisk(diskId);

                if (newDisk != null) {
                    repopulateDisks.add(newDisk);
                }
            } catch (Throwable t) {
                // Intentionally empty, to prevent cascading exceptions
            }
        }
        return repopulateDisks;
    }

    /**
     * Get the list of host WWNs that have a path to the disks currently
     * 
     * @param disks
     *            the disks whose paths should be checked (non-null)
     * @param arrays
     *            the arrays to which the disks belong
     * @return thelist of host WWNs that have a path to the disks currently
     */
    static Map<CachedArrayImpl, List<WWN>> getHostWWNsForDiskPaths(List<CachedArrayDiskImpl> disks,
            Set<CachedArrayImpl> arrays) {
        // First cache the disk identifiers
        Set<String> diskIdentifiers = new TreeSet<String>();

        // The identifiers are gathered once into a set so each path is checked by lookup rather
        // than by scanning the disk list.
        for (CachedArrayDiskImpl disk : disks) {
            diskIdentifiers.add(disk.getIdentifier());
        }
        Map<CachedArrayImpl, List<WWN>> hostWWNsPerArray = new HashMap<CachedArrayImpl, List<WWN>>();

        for (CachedArrayImpl array : arrays) {
            // Capture WWNs for this specific array
            Set<WWN> hostWWNsForArray = new HashSet<WWN>();

            // A failure while reading one array's paths leaves that array with whatever WWNs were
            // found so far. It still gets a map entry.
            try {
                List<WWN> hostWWNs = array.getHostPortWWNs();

                if (hostWWNs != null) {
                    List paths = array.getHostPaths(hostWWNs);

                    if (paths != null) {
                        for (CachedArrayDiskPresentationPathImpl path : (List<CachedArrayDiskPresentationPathImpl>) paths) {
                            ArrayDisk disk = path.getArrayDisk();

                            if (disk != null) {
                                String diskId = disk.getIdentifier();

                                if (diskId != null && diskIdentifiers.contains(diskId)) {
                                    WWN hostWWN = path.getHostPortWWN();

                                    // WWNs go into a set, so a host with several paths to the
                                    // deleted disks is listed once.
                                    hostWWNsForArray.add(hostWWN);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Intentionally empty, to prevent cascading exceptions
            }
            List<WWN> hostWWNsListForArray = new ArrayList<WWN>(hostWWNsForArray);

            hostWWNsPerArray.put(array, hostWWNsListForArray);
        }
        return hostWWNsPerArray;
    }

    /**
     * Get the storage pool to which a disk belongs
     * 
     * @param disk
     *            the disk
     * @return the cached storage pool to which the disk belongs
     */
    static CachedArrayStoragePoolImpl findCachedStoragePool(CachedArrayDiskImpl disk) {
        // The pool is looked up in three steps: the pool held in the disk cache, then the first
        // STORAGE_POOL_ID value, then a scan of the array's pools for one that lists the disk.
        if (disk == null) {
            return null;
        }
        CachedArrayDiskImpl.Cache diskCache = getDiskCache(disk);

        if (diskCache == null) {
            return null;
        }
        CachedArrayStoragePoolImpl sourcePool = diskCache.getStoragePool();

        if (sourcePool != null) {
            return sourcePool;
        }
        CachedArrayImpl.Cache cache = getArrayCache(disk.getArray());

        if (cache == null) {
            return null;
        }
        List<String> storagePoolIDs = diskCache.getAttribute(ArrayDiskAttribute.STORAGE_POOL_ID);
        String storagePoolID = null;

        if (storagePoolIDs != null && storagePoolIDs.size() > 0) {
            storagePoolID = storagePoolIDs.get(0);
        }

        if (storagePoolID != null) {
            // When an ID is present, its lookup result is returned as is, even if null; the scan
            // only runs when there is no ID.
            return cache.getStoragePoolByID(storagePoolID);
        } else {
            // Loop through all storage pools to find the one that contains the
            // disk
            for (CachedArrayStoragePoolImpl pool : cache.arrayStoragePoolsByIdentifier.values()) {
                CachedArrayStoragePoolImpl.Cache poolCache = getStoragePoolCache(pool);

                if (poolCache != null) {
                    List<CachedArrayDiskImpl> disks = poolCache.getArrayDisks();

                    if (disks != null && disks.contains(disk)) {
                        return pool;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Run an update in a new thread
     * 
     * @param topicToUpdate
     *            the topic being updated
     * @param toRun
     *            the update to run
     */
    public static void runUpdate(String topicToUpdate, Runnable toRun) {
        // This returns right away; the task runs later on its own thread. Failures in starting the
        // thread or in the task are swallowed, and only trace messages are logged.
        try {
            int updateID = generateUpdateId();
            Thread thread = new UpdateThread(topicToUpdate, toRun, updateID);

            thread.start();
        } catch (Throwable t) {
            // Intentionally empty, to avoid cascading errors
        }
    }

    private static synchronized int generateUpdateId() {
        return NEXT_UPDATE_ID++;
    }

    /**
     * Each update runs on a fresh thread named after its id and topic. It waits, runs the task,
     * and logs how long the task alone took.
     */
    private static class UpdateThread extends Thread {

        private String topic;
        private Runnable task;
        private int id;

        public UpdateThread(String topicToUpdate, Runnable toRun, int updateID) {
            super("Array cache update " + updateID + " for updating " + topicToUpdate);
            topic = topicToUpdate;
            task = toRun;
            id = updateID;
        }

        @Override
        public void run() {
            String message = "Array cache update " + id + ": Waiting " + PRE_CACHE_UPDATE_WAIT_TIME
                    + " milliseconds before updating " + topic;

            LoggingHelper.log(Severity.TRACE, message, null, null);
            try {
                // An interrupt cuts the wait short and the task runs at once. The interrupt status
                // is cleared by the sleep throwing.
                Thread.sleep(PRE_CACHE_UPDATE_WAIT_TIME);
            } catch (InterruptedException e) {
                // Intentionally empty
            }
            message = "Array cache update " + id + ": Updating " + topic;
            LoggingHelper.log(Severity.TRACE, message, null, null);
            Date d = new Date();
            long beginTime = d.getTime();

            try {
                task.run();
            } catch (Throwable t) {
                // Intentionally empty
            }
            d = new Date();
            long endTime = d.getTime();
            // Example: a begin time of 1000 and an end time of 1250 log 250 milliseconds. Only
            // task.run is timed.
            long time = endTime - beginTime;

            message = "Array cache update " + id + ": Finished updating " + topic;
            String message2 = "Updating " + topic + " took " + time + " milliseconds.";

            LoggingHelper.log(Severity.TRACE, message, message2, null);
        }
    }

    static CachedArrayImpl.Cache getArrayCache(CachedArrayImpl array) {
        if (array == null) {
            return null;
        }
        // The helpers below all follow the same rule. If the object has no cache, they follow its
        // chain of newer valid objects until one has a cache. They stop when the chain gives null
        // or returns the same object, and then the result is null.
        CachedArrayImpl.Cache cache = array.getCache();

        // In case the array has since been put into "invalid" state, get the
        // next valid state.
        while (cache == null && array != null) {
            CachedArrayImpl newArray = array.getNewValidArrayNoException();

            // Returning the same object would repeat forever, so it ends the search like null
            // does.
            if (newArray == null || newArray == array) {
                array = null;
            } else {
                array = newArray;
                cache = array.getCache();
            }
        }
        return cache;
    }

    static CachedArrayDiskImpl.Cache getDiskCache(CachedArrayDiskImpl disk) {
        if (disk == null) {
            return null;
        }
        CachedArrayDiskImpl.Cache cache = disk.getCache();

        // In case the disk has since been put into "invalid" state, get the
        // next valid state.
        while (cache == null && disk != null) {
            CachedArrayDiskImpl newArrayDisk = disk.getNewValidArrayDiskNoException();

            if (newArrayDisk == null || newArrayDisk == disk) {
                disk = null;
            } else {
                disk = newArrayDisk;
                cache = disk.getCache();
            }
        }
        return cache;
    }

    static CachedArrayStoragePoolImpl.Cache getStoragePoolCache(CachedArrayStoragePoolImpl pool) {
        if (pool == null) {
            return null;
        }
        CachedArrayStoragePoolImpl.Cache cache = pool.getCache();

        // In case the pool has since been put into "invalid" state, get the
        // next valid state.
        while (cache == null && pool != null) {
            CachedArrayStoragePoolImpl newStoragePool = pool.getNewValidArrayStoragePoolNoException();

            if (newStoragePool == null || newStoragePool == pool) {
                pool = null;
            } else {
                pool = newStoragePool;
                cache = pool.getCache();
            }
        }
        return cache;
    }

    static CachedArrayDiskReplicaImpl.Cache getReplicaCache(CachedArrayDiskReplicaImpl replica) {
        if (replica == null) {
            return null;
        }
        CachedArrayDiskReplicaImpl.Cache cache = replica.getCache();

        // In case the replica has since been put into "invalid" state, get the
        // next valid state.
        while (cache == null && replica != null) {
            CachedArrayDiskReplicaImpl newReplica = replica.getNewValidArrayDiskReplicaNoException();

            if (newReplica == null || newReplica == replica) {
                replica = null;
            } else {
                replica = newReplica;
                cache = replica.getCache();
            }
        }
        return cache;
    }

    static CachedArrayDiskPresentationPathImpl.Cache getPathCache(CachedArrayDiskPresentationPathImpl path) {
        if (path == null) {
            return null;
        }
        CachedArrayDiskPresentationPathImpl.Cache cache = path.getCache();

        // In case the path has since been put into "invalid" state, get the
        // next valid state.
        while (cache == null && path != null) {
            CachedArrayDiskPresentationPathImpl newPath = path.getNewValidArrayDiskPresentationPathNoException();

            if (newPath == null || newPath == path) {
                path = null;
            } else {
                path = newPath;
                cache = path.getCache();
            }
        }
        return cache;
    }
}
