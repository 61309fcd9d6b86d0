/*
 * Reconciles a freshly loaded cache of vCenter objects with the cache already in use, so that
 * objects that still exist keep their identity and take on the fresh data. The constructor matches
 * objects level by level by their cache keys (names, ids or unique ids). For each type it builds a
 * map from the fresh object to its surviving counterpart and a list of surviving-side objects with
 * no fresh match. updateReferences then asks the new factory and every fresh object to rewrite its
 * links through the replace methods, which look the argument up in those maps. updateCaches hands
 * each fresh object's cache to its survivor and marks the unmatched objects invalid.
 */
package com.hp.asi.core.impl.vm.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Used in three steps: the constructor builds all mappings, updateReferences rewrites links held
 * by the fresh objects, and updateCaches moves fresh data into survivors and invalidates the rest.
 * The replace methods answer from the maps only, so they give meaningful results only after
 * construction has finished.
 */
class RepopulateCache {


    /**
     * Factory whose cache stays in use; replace(CachedVFactoryImpl) returns it for any argument,
     * and updateCaches hands it the new factory's cache.
     */
    CachedVFactoryImpl oldVFactory;
    
    /**
     * Factory holding the freshly loaded vCenters; its vCentersByName and managedVCenterByName
     * entries supply the keys of vCenterMap and managedVCenterMap.
     */
    CachedVFactoryImpl newVFactory;

    // Maps each freshly loaded object to the instance that survives the repopulation
    // (the previously cached one if it still exists, otherwise the new one).
    Map<CachedVCenterImpl,CachedVCenterImpl> vCenterMap =
        new HashMap<CachedVCenterImpl,CachedVCenterImpl>();

    /**
     * Old-factory vCenters whose name has no entry in the new factory; they get no mapping and no
     * RepopulateVCenter, and are only marked invalid at the end of updateCaches.
     */
    List<CachedVCenterImpl> removedVCenters =
        new ArrayList<CachedVCenterImpl>();
    
    /**
     * Same shape as vCenterMap for managed vCenters, matched by name in managedVCenterByName:
     * fresh object to the old one with that name, or to itself when none exists.
     */
    Map<CachedManagedVCenterImpl,CachedManagedVCenterImpl> managedVCenterMap
        = new HashMap<CachedManagedVCenterImpl,CachedManagedVCenterImpl>();

    /**
     * Old managed vCenters whose name is missing from the new factory; updateCaches marks them
     * invalid.
     */
    List<CachedManagedVCenterImpl> removedManagedVCenters =
        new ArrayList<CachedManagedVCenterImpl>();
    
    /**
     * Per-vCenter mapping state, one instance per fresh vCenter in repopulateMap. In every map
     * here the key is an object from a fresh cache and the value is the object under the same
     * cache key in the surviving cache, or the key itself when the surviving cache has no such
     * entry. Each removed list holds surviving-side objects that found no fresh match.
     */
    private class RepopulateVCenter {
        
        /**
         * Matched by datastoresById of the fresh and surviving vCenter caches.
         */
        Map<CachedVDatastoreImpl,CachedVDatastoreImpl> datastoreMap =
            new HashMap<CachedVDatastoreImpl,CachedVDatastoreImpl>();
        List<CachedVDatastoreImpl> removedDatastores =
            new ArrayList<CachedVDatastoreImpl>();

        /**
         * Matched by hostsById; mapHBAs later walks these pairs to match adapters host by host.
         */
        Map<CachedVHostImpl,CachedVHostImpl> hostMap =
            new HashMap<CachedVHostImpl,CachedVHostImpl>();
        List<CachedVHostImpl> removedHosts =
            new ArrayList<CachedVHostImpl>();

        /**
         * Matched by guestsById of the two vCenter caches.
         */
        Map<CachedVGuestImpl,CachedVGuestImpl> guestMap =
            new HashMap<CachedVGuestImpl,CachedVGuestImpl>();
        List<CachedVGuestImpl> removedGuests =
            new ArrayList<CachedVGuestImpl>();

        /**
         * Matched by datacentersById; mapVirtualDisks and mapRawDisks walk these pairs, so it has
         * to be filled before them.
         */
        Map<CachedVDatacenterImpl,CachedVDatacenterImpl> datacenterMap =
            new HashMap<CachedVDatacenterImpl,CachedVDatacenterImpl>();
        List<CachedVDatacenterImpl> removedDatacenters =
            new ArrayList<CachedVDatacenterImpl>();

        /**
         * Matched by clustersById of the two vCenter caches.
         */
        Map<CachedVClusterImpl,CachedVClusterImpl> clusterMap =
            new HashMap<CachedVClusterImpl,CachedVClusterImpl>();
        List<CachedVClusterImpl> removedClusters =
            new ArrayList<CachedVClusterImpl>();

        /**
         * Matched by physicalDisksByUniqueId rather than by an id or name map.
         */
        Map<CachedVPhysicalDiskImpl,CachedVPhysicalDiskImpl> physicalDiskMap =
            new HashMap<CachedVPhysicalDiskImpl, CachedVPhysicalDiskImpl>();
        List<CachedVPhysicalDiskImpl> removedPhysicalDisks =
            new ArrayList<CachedVPhysicalDiskImpl>();

        /**
         * Filled per host pair from hbasByName; the adapters of all hosts of one vCenter share
         * this single map, while names are only compared within their own host pair.
         */
        Map<CachedVHostBusAdapterImpl,CachedVHostBusAdapterImpl> hbaMap =
            new HashMap<CachedVHostBusAdapterImpl, CachedVHostBusAdapterImpl>();
        List<CachedVHostBusAdapterImpl> removedHBAs =
            new ArrayList<CachedVHostBusAdapterImpl>();

        /**
         * Filled per datacenter pair from virtualDisksByName; disks of every datacenter of the
         * vCenter land in this one map.
         */
        Map<CachedVVirtualDiskImpl, CachedVVirtualDiskImpl> virtualDiskMap =
            new HashMap<CachedVVirtualDiskImpl, CachedVVirtualDiskImpl>();
        List<CachedVVirtualDiskImpl> removedVirtualDisks =
            new ArrayList<CachedVVirtualDiskImpl>();

        /**
         * Filled per datacenter pair from rawDisksByName, the same way as virtualDiskMap.
         */
        Map<CachedVRawDiskImpl,CachedVRawDiskImpl> rawDiskMap =
            new HashMap<CachedVRawDiskImpl, CachedVRawDiskImpl>();
        List<CachedVRawDiskImpl> removedRawDisks =
            new ArrayList<CachedVRawDiskImpl>();

        /**
         * Matched by presentationsById of the two vCenter caches.
         */
        Map<CachedVPresentationImpl,CachedVPresentationImpl> presentationMap =
            new HashMap<CachedVPresentationImpl, CachedVPresentationImpl>();
        List<CachedVPresentationImpl> removedPresentations =
            new ArrayList<CachedVPresentationImpl>();

        /**
         * Matched by ownersByName of the two vCenter caches.
         */
        Map<CachedVOwnerImpl,CachedVOwnerImpl> ownerMap =
            new HashMap<CachedVOwnerImpl, CachedVOwnerImpl>();
        List<CachedVOwnerImpl> removedOwners =
            new ArrayList<CachedVOwnerImpl>();
    }
    
    
    /**
     * Keyed by the fresh vCenters, the same keys as vCenterMap. The child replace methods reach
     * the right RepopulateVCenter through the vCenter an object reports, so that vCenter has to be
     * one of these keys.
     */
    Map<CachedVCenterImpl, RepopulateVCenter> repopulateMap = new HashMap<CachedVCenterImpl, RepopulateVCenter>();
    
    /**
     * Builds every mapping eagerly. mapVCenters must come first because it creates the
     * repopulateMap entries every later step fetches; mapDatacenters must precede mapVirtualDisks
     * and mapRawDisks, and mapHosts must precede mapHBAs, since those steps walk parent maps
     * filled earlier. The caches' maps are only iterated or copied here, never altered.
     */
    public RepopulateCache(CachedVFactoryImpl oldCVFImpl, CachedVFactoryImpl newCVFImpl ) {
        
        this.oldVFactory = oldCVFImpl;
        this.newVFactory = newCVFImpl;
        
        mapVCenters();
        mapManagedVCenters();
        mapDatacenters();
        mapClusters();
        mapDatastores();        
        mapHosts();
        mapGuests();
        mapPhysicalDisks();
        mapVirtualDisks();
        mapHBAs();
        mapRawDisks();
        mapPresentations();
        mapOwners();
    }
    
    /**
     * Asks the new factory and every fresh object to rewrite its own links through the replace
     * methods. Only map keys are visited, that is the objects taken from the fresh caches; a
     * fresh-only object is reached here because it maps to itself. The maps themselves are only
     * read, so they stay valid for updateCaches afterwards.
     */
    public void updateReferences() {
        // Only the new factory is asked to update here; the old factory receives its data later,
        // in updateCaches.
        newVFactory.updateReference(this);
        for (CachedVCenterImpl vc : vCenterMap.keySet()) {
            vc.updateReferences(this);
        }
        for (CachedManagedVCenterImpl mvc : managedVCenterMap.keySet()) {
            mvc.updateReferences(this);
        }
        // Child objects are visited vCenter by vCenter in HashMap order, so no vCenter is
        // guaranteed to be handled before another.
        for (RepopulateVCenter rpvc : repopulateMap.values()) {
            for (CachedVDatacenterImpl dc : rpvc.datacenterMap.keySet()) {
                dc.updateReferences(this);
            }
            for (CachedVDatastoreImpl ds : rpvc.datastoreMap.keySet()) {
                ds.updateReferences(this);
            }
            for (CachedVHostImpl h : rpvc.hostMap.keySet()) {
                h.updateReferences(this);
            }
            for (CachedVGuestImpl g : rpvc.guestMap.keySet()) {
                g.updateReferences(this);
            }
            for (CachedVClusterImpl c : rpvc.clusterMap.keySet()) {
                c.updateReferences(this);
            }
            for (CachedVPhysicalDiskImpl pd : rpvc.physicalDiskMap.keySet()) {
                pd.updateReferences(this);
            }
            for (CachedVVirtualDiskImpl vd : rpvc.virtualDiskMap.keySet()) {
                vd.updateReferences(this);
            }
            for (CachedVRawDiskImpl rd : rpvc.rawDiskMap.keySet()) {
                rd.updateReferences(this);
            }
            for (CachedVHostBusAdapterImpl hba : rpvc.hbaMap.keySet()) {
                hba.updateReferences(this);
            }
            for (CachedVPresentationImpl p : rpvc.presentationMap.keySet()) {
                p.updateReferences(this);
            }
            for (CachedVOwnerImpl o : rpvc.ownerMap.keySet()) {
                o.updateReferences(this);
            }
        }
    }
    
    /**
     * Transfers data and retires objects: each survivor (map value) takes over the cache of its
     * fresh counterpart (map key), and then every surviving-side object without a fresh match is
     * marked invalid. A fresh-only object maps to itself, so it is simply handed its own cache
     * again.
     */
    public void updateCaches() {
        // The old factory adopts the new factory's whole cache; the new factory object itself is
        // not carried forward.
        oldVFactory.repopulateCache(newVFactory.getCache());
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> e : vCenterMap.entrySet()) {
            // Example: old vCenter A and new vCenter A' share a name, so vCenterMap holds A' -> A
            // and A receives A'.getCache(); a new-only vCenter B holds B -> B and receives its own
            // cache.
            e.getValue().repopulateCache(e.getKey().getCache());
        }
        for (Entry<CachedManagedVCenterImpl, CachedManagedVCenterImpl> e: managedVCenterMap.entrySet()) {
            e.getValue().repopulateCache(e.getKey().getCache());
        }
        for (RepopulateVCenter rpvc : repopulateMap.values()) {
            for (Entry<CachedVDatacenterImpl, CachedVDatacenterImpl> e : rpvc.datacenterMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVDatastoreImpl, CachedVDatastoreImpl> e : rpvc.datastoreMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVHostImpl, CachedVHostImpl> e : rpvc.hostMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVGuestImpl, CachedVGuestImpl> e : rpvc.guestMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVClusterImpl, CachedVClusterImpl> e : rpvc.clusterMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVPhysicalDiskImpl, CachedVPhysicalDiskImpl> e : rpvc.physicalDiskMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVVirtualDiskImpl, CachedVVirtualDiskImpl> e : rpvc.virtualDiskMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVRawDiskImpl, CachedVRawDiskImpl> e : rpvc.rawDiskMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVHostBusAdapterImpl, CachedVHostBusAdapterImpl> e : rpvc.hbaMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVPresentationImpl, CachedVPresentationImpl> e : rpvc.presentationMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
            for (Entry<CachedVOwnerImpl, CachedVOwnerImpl> e : rpvc.ownerMap.entrySet()) {
                e.getValue().repopulateCache(e.getKey().getCache());
            }
        }
        // Runs after all handovers; objects on the removed lists got no fresh counterpart, so they
        // received nothing above and are only marked invalid here.
        for (CachedVCenterImpl removed : removedVCenters) {
            removed.setInvalid();
        }
        for (CachedManagedVCenterImpl removed : removedManagedVCenters) {
            removed.setInvalid();
        }
        for (RepopulateVCenter rpvc : repopulateMap.values()) {
            for (CachedVDatacenterImpl removed : rpvc.removedDatacenters) {
                removed.setInvalid();
            }
            for (CachedVDatastoreImpl removed : rpvc.removedDatastores) {
                removed.setInvalid();
            }
            for (CachedVHostImpl removed : rpvc.removedHosts) {
                removed.setInvalid();
            }
            for (CachedVGuestImpl removed : rpvc.removedGuests) {
                removed.setInvalid();
            }
            for (CachedVClusterImpl removed : rpvc.removedClusters) {
                removed.setInvalid();
            }
            for (CachedVPhysicalDiskImpl removed : rpvc.removedPhysicalDisks) {
                removed.setInvalid();
            }
            for (CachedVVirtualDiskImpl removed : rpvc.removedVirtualDisks) {
                removed.setInvalid();
            }
            for (CachedVRawDiskImpl removed : rpvc.removedRawDisks) {
                removed.setInvalid();
            }
            for (CachedVHostBusAdapterImpl removed : rpvc.removedHBAs) {
                removed.setInvalid();
            }
            for (CachedVPresentationImpl removed : rpvc.removedPresentations) {
                removed.setInvalid();
            }
            for (CachedVOwnerImpl removed : rpvc.removedOwners) {
                removed.setInvalid();
            }
        }
    }
    
    /**
     * Ignores its argument, including null, and always returns the factory whose cache survives.
     */
    public CachedVFactoryImpl replace(CachedVFactoryImpl o) {
        return oldVFactory;
    }
    
    /**
     * Returns the survivor for a fresh vCenter; null stays null, and any vCenter that is not a key
     * of vCenterMap yields null.
     */
    public CachedVCenterImpl replace(CachedVCenterImpl o) {
        if (o == null) {
            return null;
        } else {
            return vCenterMap.get(o);
        }
    }

    /**
     * Rewrites the list in place with set, so the caller's list object is kept and its size never
     * changes; a null list is ignored, null elements stay null, and the list has to support set.
     */
    public void replace(List<CachedVCenterImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }

    /**
     * Keeps every key of m and replaces each value through replace(CachedVCenterImpl). New values
     * are gathered in a separate map and copied back after clear, so m is not written while its
     * entry set is iterated; values with no mapping come back as null.
     */
    public <T> void replaceVCenterValues(Map<T, CachedVCenterImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVCenterImpl> newMap = new HashMap<T, CachedVCenterImpl>(m.size());
            for (Entry<T, CachedVCenterImpl> e : m.entrySet()) {
                CachedVCenterImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }

    /**
     * Finds the datastore's survivor through the RepopulateVCenter of the vCenter it reports. If
     * that vCenter is not a key of repopulateMap, get returns null and the field access throws
     * NullPointerException; a datastore missing from that vCenter's datastoreMap yields null.
     */
    public CachedVDatastoreImpl replace(CachedVDatastoreImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).datastoreMap.get(o);
        }
    }

    /**
     * In-place rewrite element by element through replace(CachedVDatastoreImpl); nulls in the list
     * pass through unchanged.
     */
    public void replaceDatastoreList(List<CachedVDatastoreImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Same gather-then-copy-back scheme as replaceVCenterValues, with the values resolved through
     * replace(CachedVDatastoreImpl).
     */
    public <T> void replaceDatastoreValues(Map<T, CachedVDatastoreImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVDatastoreImpl> newMap = new HashMap<T, CachedVDatastoreImpl>(m.size());
            for (Entry<T, CachedVDatastoreImpl> e : m.entrySet()) {
                CachedVDatastoreImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
    
    /**
     * Plain lookup in managedVCenterMap, needing no per-vCenter state; unknown managed vCenters
     * yield null.
     */
    public CachedManagedVCenterImpl replace(CachedManagedVCenterImpl o) {
        if (o == null) {
            return null;
        } else {
            return managedVCenterMap.get(o);
        }
    }
    
    /**
     * In-place rewrite through replace(CachedManagedVCenterImpl); a null list is ignored.
     */
    public void replaceManagedVCenterList(List<CachedManagedVCenterImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedManagedVCenterImpl) and written back
     * after clearing m.
     */
    public <T> void replaceManagedVCenterValues(Map<T, CachedManagedVCenterImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedManagedVCenterImpl> newMap = new HashMap<T, CachedManagedVCenterImpl>(m.size());
            for (Entry<T, CachedManagedVCenterImpl> e : m.entrySet()) {
                CachedManagedVCenterImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
    
    /**
     * Resolves through the datacenterMap of the datacenter's reported vCenter; that vCenter must
     * be a key of repopulateMap or a NullPointerException follows.
     */
    public CachedVDatacenterImpl replace(CachedVDatacenterImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).datacenterMap.get(o);
        }
    }
    
    /**
     * In-place rewrite through replace(CachedVDatacenterImpl); null elements stay null.
     */
    public void replaceDatacenterList(List<CachedVDatacenterImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }

    /**
     * Keys stay, values are resolved through replace(CachedVDatacenterImpl); a value with no
     * mapping becomes null.
     */
    public <T> void replaceDatacenterValues(Map<T, CachedVDatacenterImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVDatacenterImpl> newMap = new HashMap<T, CachedVDatacenterImpl>(m.size());
            for (Entry<T, CachedVDatacenterImpl> e : m.entrySet()) {
                CachedVDatacenterImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }

    /**
     * Resolves through the hostMap of the host's reported vCenter; same precondition on that
     * vCenter as the other child lookups.
     */
    public CachedVHostImpl replace(CachedVHostImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).hostMap.get(o);
        }
    }
    
    /**
     * In-place rewrite through replace(CachedVHostImpl); a null list is ignored.
     */
    public void replaceHostList(List<CachedVHostImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedVHostImpl) and copied back after clear.
     */
    public <T> void replaceHostValues(Map<T, CachedVHostImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVHostImpl> newMap = new HashMap<T, CachedVHostImpl>(m.size());
            for (Entry<T, CachedVHostImpl> e : m.entrySet()) {
                CachedVHostImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }

    /**
     * Resolves through the guestMap of the guest's reported vCenter; a guest not found there
     * yields null.
     */
    public CachedVGuestImpl replace(CachedVGuestImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).guestMap.get(o);
        }
    }

    /**
     * In-place rewrite through replace(CachedVGuestImpl); null elements stay null.
     */
    public void replaceGuestList(List<CachedVGuestImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedVGuestImpl); unmapped values become
     * null.
     */
    public <T> void replaceGuestValues(Map<T, CachedVGuestImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVGuestImpl> newMap = new HashMap<T, CachedVGuestImpl>(m.size());
            for (Entry<T, CachedVGuestImpl> e : m.entrySet()) {
                CachedVGuestImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
    
    /**
     * Resolves through the clusterMap of the cluster's reported vCenter; that vCenter must be a
     * key of repopulateMap.
     */
    public CachedVClusterImpl replace(CachedVClusterImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).clusterMap.get(o);
        }
    }
    
    /**
     * In-place rewrite through replace(CachedVClusterImpl); a null list is ignored.
     */
    public void replaceClusterList(List<CachedVClusterImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedVClusterImpl) and copied back after
     * clear.
     */
    public <T> void replaceClusterValues(Map<T, CachedVClusterImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVClusterImpl> newMap = new HashMap<T, CachedVClusterImpl>(m.size());
            for (Entry<T, CachedVClusterImpl> e : m.entrySet()) {
                CachedVClusterImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
 
    /**
     * Resolves through the physicalDiskMap of the disk's reported vCenter; an unknown disk yields
     * null.
     */
    public CachedVPhysicalDiskImpl replace(CachedVPhysicalDiskImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).physicalDiskMap.get(o);
        }
    }
    
    /**
     * In-place rewrite through replace(CachedVPhysicalDiskImpl); null elements stay null.
     */
    public void replacePhysicalDiskList(List<CachedVPhysicalDiskImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedVPhysicalDiskImpl); unmapped values
     * become null.
     */
    public <T> void replacePhysicalDiskValues(Map<T, CachedVPhysicalDiskImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVPhysicalDiskImpl> newMap = new HashMap<T, CachedVPhysicalDiskImpl>(m.size());
            for (Entry<T, CachedVPhysicalDiskImpl> e : m.entrySet()) {
                CachedVPhysicalDiskImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
 
    /**
     * Resolves through the virtualDiskMap of the disk's reported vCenter, which pools the disks of
     * all its datacenters.
     */
    public CachedVVirtualDiskImpl replace(CachedVVirtualDiskImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).virtualDiskMap.get(o);
        }
    }
    
    /**
     * In-place rewrite through replace(CachedVVirtualDiskImpl); a null list is ignored.
     */
    public void replaceVirtualDiskList(List<CachedVVirtualDiskImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedVVirtualDiskImpl) and copied back after
     * clear.
     */
    public <T> void replaceVirtualDiskValues(Map<T, CachedVVirtualDiskImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVVirtualDiskImpl> newMap = new HashMap<T, CachedVVirtualDiskImpl>(m.size());
            for (Entry<T, CachedVVirtualDiskImpl> e : m.entrySet()) {
                CachedVVirtualDiskImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
  
    /**
     * Resolves through the rawDiskMap of the disk's reported vCenter; an unknown disk yields null.
     */
    public CachedVRawDiskImpl replace(CachedVRawDiskImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).rawDiskMap.get(o);
        }
    }
    
    /**
     * In-place rewrite through replace(CachedVRawDiskImpl); null elements stay null.
     */
    public void replaceRawDiskList(List<CachedVRawDiskImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedVRawDiskImpl); unmapped values become
     * null.
     */
    public <T> void replaceRawDiskValues(Map<T, CachedVRawDiskImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVRawDiskImpl> newMap = new HashMap<T, CachedVRawDiskImpl>(m.size());
            for (Entry<T, CachedVRawDiskImpl> e : m.entrySet()) {
                CachedVRawDiskImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
    
    /**
     * Unlike the other child lookups, the adapter's vCenter is read through its cache, so
     * o.getCache() must return non-null as well as a vCenter that keys repopulateMap.
     */
    public CachedVHostBusAdapterImpl replace(CachedVHostBusAdapterImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getCache().getVCenter();
            return repopulateMap.get(vc).hbaMap.get(o);
        }
    }
    
    /**
     * In-place rewrite through replace(CachedVHostBusAdapterImpl); a null list is ignored.
     */
    public void replaceHBAList(List<CachedVHostBusAdapterImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedVHostBusAdapterImpl) and copied back
     * after clear.
     */
    public <T> void replaceHBAValues(Map<T, CachedVHostBusAdapterImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVHostBusAdapterImpl> newMap = new HashMap<T, CachedVHostBusAdapterImpl>(m.size());
            for (Entry<T, CachedVHostBusAdapterImpl> e : m.entrySet()) {
                CachedVHostBusAdapterImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
  
    /**
     * Resolves through the presentationMap of the presentation's reported vCenter; an unknown
     * presentation yields null.
     */
    public CachedVPresentationImpl replace(CachedVPresentationImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).presentationMap.get(o);
        }
    }

    /**
     * In-place rewrite through replace(CachedVPresentationImpl); null elements stay null.
     */
    public void replacePresentationList(List<CachedVPresentationImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }

    /**
     * Keys stay, values are resolved through replace(CachedVPresentationImpl); unmapped values
     * become null.
     */
    public <T> void replacePresentationValues(Map<T, CachedVPresentationImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVPresentationImpl> newMap = new HashMap<T, CachedVPresentationImpl>(m.size());
            for (Entry<T, CachedVPresentationImpl> e : m.entrySet()) {
                CachedVPresentationImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
    
    /**
     * Resolves through the ownerMap of the owner's reported vCenter; that vCenter must be a key of
     * repopulateMap.
     */
    public CachedVOwnerImpl replace(CachedVOwnerImpl o) {
        if (o == null) {
            return null;
        } else {
            CachedVCenterImpl vc = o.getVCenter();
            return repopulateMap.get(vc).ownerMap.get(o);
        }
    }

    /**
     * In-place rewrite through replace(CachedVOwnerImpl); a null list is ignored.
     */
    public void replaceOwnerList(List<CachedVOwnerImpl> l) {
        if (l == null) {
            return;
        } else {
            for (int i=0; i < l.size(); i++) {
                l.set(i, replace(l.get(i)));
            }
        }
    }
    
    /**
     * Keys stay, values are resolved through replace(CachedVOwnerImpl) and copied back after
     * clear.
     */
    public <T> void replaceOwnerValues(Map<T, CachedVOwnerImpl> m) {
        if(m == null) {
            return;
        } else {
            Map<T, CachedVOwnerImpl> newMap = new HashMap<T, CachedVOwnerImpl>(m.size());
            for (Entry<T, CachedVOwnerImpl> e : m.entrySet()) {
                CachedVOwnerImpl v = e.getValue();
                newMap.put(e.getKey(), replace(v));
            }
            m.clear();
            m.putAll(newMap);
        }
    }
 
    /**
     * Matches vCenters by name. The old factory's map is copied so matched entries can be removed
     * from the copy without touching the cache, and whatever remains is the removed set. Example:
     * old names {a, b}, new names {b, c}: b' maps to old b, c maps to itself, and old a goes to
     * removedVCenters.
     */
    private void mapVCenters() {
        Map<String, CachedVCenterImpl> oldCache =
            new HashMap<String, CachedVCenterImpl>(oldVFactory.getCache().vCentersByName);
        for (Entry<String, CachedVCenterImpl> newEntry : newVFactory.getCache().vCentersByName.entrySet()) {

            CachedVCenterImpl newVC = newEntry.getValue();
            CachedVCenterImpl oldVC = oldCache.remove(newEntry.getKey());
            if (oldVC != null) {
                vCenterMap.put(newVC, oldVC);
            } else {
                vCenterMap.put(newVC, newVC);
            }
            // Every fresh vCenter gets its own RepopulateVCenter, keyed by the fresh object,
            // whether it was matched or not.
            repopulateMap.put(newVC, new RepopulateVCenter());
        }
        // whatever is left over no longer exists in the new cache
        removedVCenters.addAll(oldCache.values());
    }

    /**
     * Same name matching as mapVCenters for managed vCenters, but no RepopulateVCenter is created,
     * so managed vCenters carry no child mappings.
     */
    private void mapManagedVCenters() {
        Map<String, CachedManagedVCenterImpl> oldCache =
            new HashMap<String, CachedManagedVCenterImpl>(
                    oldVFactory.getCache().managedVCenterByName);
        for (Entry<String, CachedManagedVCenterImpl> newEntry : newVFactory.getCache().managedVCenterByName.entrySet()) {

            CachedManagedVCenterImpl newMVC = newEntry.getValue();
            CachedManagedVCenterImpl oldMVC = oldCache.remove(newEntry.getKey());
            if (oldMVC != null) {
                managedVCenterMap.put(newMVC, oldMVC);
            } else {
                managedVCenterMap.put(newMVC, newMVC);
            }
        }
        removedManagedVCenters.addAll(oldCache.values());
    }

    /**
     * Matches datacenters by id inside each vCenter pair. Here oldVC holds the map key, the fresh
     * vCenter, and newVC its survivor, so datacenterMap maps fresh datacenters to surviving ones
     * while removedDatacenters collects surviving-side datacenters with no fresh match.
     */
    private void mapDatacenters() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            CachedVCenterImpl newVC = vcEntry.getValue();

            // Fetched by the map key, matching how mapVCenters keyed repopulateMap.
            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            Map<?, CachedVDatacenterImpl> oldDatacenterCache =
                oldVC.getCache().datacentersById;
            // Copied so that removing matched ids leaves the survivor's cache intact and the
            // leftovers name the removed datacenters.
            Map<Object,CachedVDatacenterImpl> newDatacenterCache =
                new HashMap<Object,CachedVDatacenterImpl>(newVC.getCache().datacentersById);
            for(Entry<?, CachedVDatacenterImpl> datacenterEntry : oldDatacenterCache.entrySet()) {
                CachedVDatacenterImpl oldDatacenter = datacenterEntry.getValue();
                // Example: fresh ids {1, 2}, surviving ids {2, 3}: fresh 1 maps to itself, fresh 2
                // maps to surviving 2, and surviving 3 stays in the copy.
                CachedVDatacenterImpl newDatacenter = newDatacenterCache.remove(datacenterEntry.getKey());
    
                if (newDatacenter != null) {
                    rpvc.datacenterMap.put(oldDatacenter, newDatacenter);
                } else {
                    // A datacenter that exists only in the fresh cache maps to itself, so
                    // updateCaches hands it its own cache.
                    rpvc.datacenterMap.put(oldDatacenter, oldDatacenter);
                }
            }

            // For a vCenter that maps to itself both caches are the same, every id is removed from
            // the copy, and nothing is added here.
            rpvc.removedDatacenters.addAll(newDatacenterCache.values());
        }
    }

    /**
     * Same id matching as mapDatacenters, applied to clustersById; the loop variable oldVC again
     * holds the fresh vCenter.
     */
    private void mapClusters() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            CachedVCenterImpl newVC = vcEntry.getValue();

            Map<?, CachedVClusterImpl> oldClusterCache =
                oldVC.getCache().clustersById;
            Map<Object,CachedVClusterImpl> newClusterCache =
                new HashMap<Object,CachedVClusterImpl>(newVC.getCache().clustersById);

            RepopulateVCenter rpvc = repopulateMap.get(oldVC);
            
            for(Entry<?, CachedVClusterImpl> clusterEntry : oldClusterCache.entrySet()) {

                CachedVClusterImpl oldCluster = clusterEntry.getValue();
                CachedVClusterImpl newCluster = newClusterCache.remove(clusterEntry.getKey());
    
                if (newCluster != null) {
                    rpvc.clusterMap.put(oldCluster, newCluster);
                } else {
                    rpvc.clusterMap.put(oldCluster, oldCluster);
                }
            }

            rpvc.removedClusters.addAll(newClusterCache.values());
        }
    }

    /**
     * Same id matching on datastoresById; unmatched surviving datastores end up on
     * removedDatastores.
     */
    private void mapDatastores() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            CachedVCenterImpl newVC = vcEntry.getValue();

            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            Map<?, CachedVDatastoreImpl> oldDatastoreCache =
                oldVC.getCache().datastoresById;
            Map<Object,CachedVDatastoreImpl> newDatastoreCache =
                new HashMap<Object,CachedVDatastoreImpl>(newVC.getCache().datastoresById);
            for(Entry<?, CachedVDatastoreImpl> datastoreEntry : oldDatastoreCache.entrySet()) {
                CachedVDatastoreImpl oldDatastore = datastoreEntry.getValue();
                CachedVDatastoreImpl newDatastore = newDatastoreCache.remove(datastoreEntry.getKey());

                if (newDatastore != null) {
                    rpvc.datastoreMap.put(oldDatastore, newDatastore);
                } else {
                    rpvc.datastoreMap.put(oldDatastore, oldDatastore);
                }
            }

            rpvc.removedDatastores.addAll(newDatastoreCache.values());
        }
    }

    /**
     * Same id matching on hostsById; it has to finish before mapHBAs, which walks the resulting
     * hostMap.
     */
    private void mapHosts() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            CachedVCenterImpl newVC = vcEntry.getValue();

            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            Map<?, CachedVHostImpl> oldHostCache =
                oldVC.getCache().hostsById;
            Map<Object,CachedVHostImpl> newHostCache =
                new HashMap<Object,CachedVHostImpl>(newVC.getCache().hostsById);
            for(Entry<?, CachedVHostImpl> hostEntry : oldHostCache.entrySet()) {
                CachedVHostImpl oldHost = hostEntry.getValue();
                CachedVHostImpl newHost = newHostCache.remove(hostEntry.getKey());

                if (newHost != null) {
                    rpvc.hostMap.put(oldHost, newHost);
                } else {
                    rpvc.hostMap.put(oldHost, oldHost);
                }
            }

            rpvc.removedHosts.addAll(newHostCache.values());
        }
    }

    /**
     * Same id matching on guestsById of the fresh and surviving vCenter caches.
     */
    private void mapGuests() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            CachedVCenterImpl newVC = vcEntry.getValue();

            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            Map<?, CachedVGuestImpl> oldGuestCache =
                oldVC.getCache().guestsById;
            Map<Object,CachedVGuestImpl> newGuestCache =
                new HashMap<Object,CachedVGuestImpl>(newVC.getCache().guestsById);
            for(Entry<?, CachedVGuestImpl> guestEntry : oldGuestCache.entrySet()) {
                CachedVGuestImpl oldGuest = guestEntry.getValue();
                CachedVGuestImpl newGuest = newGuestCache.remove(guestEntry.getKey());

                if (newGuest != null) {
                    rpvc.guestMap.put(oldGuest, newGuest);
                } else {
                    rpvc.guestMap.put(oldGuest, oldGuest);
                }
            }

            rpvc.removedGuests.addAll(newGuestCache.values());
        }
    }

    /**
     * Same matching pattern, keyed by physicalDisksByUniqueId.
     */
    private void mapPhysicalDisks() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            CachedVCenterImpl newVC = vcEntry.getValue();

            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            Map<?, CachedVPhysicalDiskImpl> oldDiskCache =
                oldVC.getCache().physicalDisksByUniqueId;
            Map<Object,CachedVPhysicalDiskImpl> newDiskCache =
                new HashMap<Object,CachedVPhysicalDiskImpl>(newVC.getCache().physicalDisksByUniqueId);
            for(Entry<?, CachedVPhysicalDiskImpl> diskEntry : oldDiskCache.entrySet()) {
                CachedVPhysicalDiskImpl oldDisk = diskEntry.getValue();
                CachedVPhysicalDiskImpl newDisk = newDiskCache.remove(diskEntry.getKey());

                if (newDisk != null) {
                    rpvc.physicalDiskMap.put(oldDisk, newDisk);
                } else {
                    rpvc.physicalDiskMap.put(oldDisk, oldDisk);
                }
            }

            rpvc.removedPhysicalDisks.addAll(newDiskCache.values());
        }
    }
    
    /**
     * Matches virtual disks by name within each datacenter pair from datacenterMap rather than
     * across the whole vCenter. Only fresh datacenters are walked, so disks of a datacenter on
     * removedDatacenters are neither mapped nor listed as removed, and a self-mapped datacenter
     * compares its cache with itself and lists nothing.
     */
    private void mapVirtualDisks() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();

            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            for (Entry<CachedVDatacenterImpl,CachedVDatacenterImpl> dcEntry : rpvc.datacenterMap.entrySet()) {
                CachedVDatacenterImpl oldDC = dcEntry.getKey();
                CachedVDatacenterImpl newDC = dcEntry.getValue();
            
                Map<?, CachedVVirtualDiskImpl> oldDiskCache =
                    oldDC.getCache().virtualDisksByName;
                Map<Object,CachedVVirtualDiskImpl> newDiskCache =
                    new HashMap<Object,CachedVVirtualDiskImpl>(newDC.getCache().virtualDisksByName);
                for(Entry<?, CachedVVirtualDiskImpl> diskEntry : oldDiskCache.entrySet()) {
                    CachedVVirtualDiskImpl oldDisk = diskEntry.getValue();
                    CachedVVirtualDiskImpl newDisk = newDiskCache.remove(diskEntry.getKey());
    
                    if (newDisk != null) {
                        rpvc.virtualDiskMap.put(oldDisk, newDisk);
                    } else {
                        rpvc.virtualDiskMap.put(oldDisk, oldDisk);
                    }
                }
    
                // Leftovers from every datacenter pair of the vCenter accumulate in this one list.
                rpvc.removedVirtualDisks.addAll(newDiskCache.values());
            }
        }
    }

    /**
     * Matches host bus adapters by name within each host pair from hostMap, so the same adapter
     * name on two hosts is never compared across them. Adapters of a host on removedHosts are not
     * visited.
     */
    private void mapHBAs() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            for (Entry<CachedVHostImpl,CachedVHostImpl> hostEntry : rpvc.hostMap.entrySet()) {
                CachedVHostImpl oldHost = hostEntry.getKey();
                CachedVHostImpl newHost = hostEntry.getValue();
            
                Map<?, CachedVHostBusAdapterImpl> oldHBACache =
                    oldHost.getCache().hbasByName;
                Map<Object,CachedVHostBusAdapterImpl> newHBACache =
                    new HashMap<Object,CachedVHostBusAdapterImpl>(newHost.getCache().hbasByName);
                for(Entry<?, CachedVHostBusAdapterImpl> hbaEntry : oldHBACache.entrySet()) {
                    CachedVHostBusAdapterImpl oldHBA = hbaEntry.getValue();
                    CachedVHostBusAdapterImpl newHBA = newHBACache.remove(hbaEntry.getKey());
    
                    if (newHBA != null) {
                        rpvc.hbaMap.put(oldHBA, newHBA);
                    } else {
                        rpvc.hbaMap.put(oldHBA, oldHBA);
                    }
                }
    
                rpvc.removedHBAs.addAll(newHBACache.values());
            }
        }
    }
    
    /**
     * Same per-datacenter name matching as mapVirtualDisks, applied to rawDisksByName.
     */
    private void mapRawDisks() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            for (Entry<CachedVDatacenterImpl,CachedVDatacenterImpl> dcEntry : rpvc.datacenterMap.entrySet()) {
                CachedVDatacenterImpl oldDC = dcEntry.getKey();
                CachedVDatacenterImpl newDC = dcEntry.getValue();
            
                Map<?, CachedVRawDiskImpl> oldRDCache =
                    oldDC.getCache().rawDisksByName;
                Map<Object,CachedVRawDiskImpl> newRDCache =
                    new HashMap<Object,CachedVRawDiskImpl>(newDC.getCache().rawDisksByName);
                for(Entry<?, CachedVRawDiskImpl> rdEntry : oldRDCache.entrySet()) {
                    CachedVRawDiskImpl oldRD = rdEntry.getValue();
                    CachedVRawDiskImpl newRD = newRDCache.remove(rdEntry.getKey());
    
                    if (newRD != null) {
                        rpvc.rawDiskMap.put(oldRD, newRD);
                    } else {
                        rpvc.rawDiskMap.put(oldRD, oldRD);
                    }
                }
    
                rpvc.removedRawDisks.addAll(newRDCache.values());
            }
        }
    }
    
    /**
     * Same id matching on presentationsById of the fresh and surviving vCenter caches.
     */
    private void mapPresentations() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            CachedVCenterImpl newVC = vcEntry.getValue();

            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            Map<?, CachedVPresentationImpl> oldPpCache =
                oldVC.getCache().presentationsById;
            Map<Object,CachedVPresentationImpl> newPpCache =
                new HashMap<Object,CachedVPresentationImpl>(newVC.getCache().presentationsById);
            for(Entry<?, CachedVPresentationImpl> ppEntry : oldPpCache.entrySet()) {
                CachedVPresentationImpl oldPp = ppEntry.getValue();
                CachedVPresentationImpl newPp = newPpCache.remove(ppEntry.getKey());

                if (newPp != null) {
                    rpvc.presentationMap.put(oldPp, newPp);
                } else {
                    rpvc.presentationMap.put(oldPp, oldPp);
                }
            }

            rpvc.removedPresentations.addAll(newPpCache.values());
        }
    }

    /**
     * Same matching pattern, keyed by ownersByName of the two vCenter caches.
     */
    private void mapOwners() {
        for (Entry<CachedVCenterImpl, CachedVCenterImpl> vcEntry : vCenterMap.entrySet()) {
            CachedVCenterImpl oldVC = vcEntry.getKey();
            CachedVCenterImpl newVC = vcEntry.getValue();

            RepopulateVCenter rpvc = repopulateMap.get(oldVC);

            Map<?, CachedVOwnerImpl> oldOwnerCache =
                oldVC.getCache().ownersByName;
            Map<Object,CachedVOwnerImpl> newOwnerCache =
                new HashMap<Object,CachedVOwnerImpl>(newVC.getCache().ownersByName);
            for(Entry<?, CachedVOwnerImpl> ownerEntry : oldOwnerCache.entrySet()) {
                CachedVOwnerImpl oldOwner = ownerEntry.getValue();
                CachedVOwnerImpl newOwner = newOwnerCache.remove(ownerEntry.getKey());

                if (newOwner != null) {
                    rpvc.ownerMap.put(oldOwner, newOwner);
                } else {
                    rpvc.ownerMap.put(oldOwner, oldOwner);
                }
            }

            // Owners remaining in the survivor's copy are the ones updateCaches will mark invalid.
            rpvc.removedOwners.addAll(newOwnerCache.values());
        }
    }
    
    
}
