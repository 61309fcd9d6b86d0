/*
 * Wraps a VVirtualDisk so that repeated reads of its name, attributes, supported attributes,
 * physical disks, datastore and guest come from a per-object Cache instead of the wrapped disk.
 * Each getter checks the current Cache first, asks the wrapped disk only when the cached value is
 * null, and stores what it gets. Physical disks, datastore and guest are turned into cached
 * wrappers through the cache of the owning CachedVCenterImpl. The whole Cache can be dropped,
 * swapped in, rebuilt in one pass or have its references rewritten through a RepopulateCache.
 * Equality and hashing follow the wrapped disk.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedVVirtualDiskImpl implements VVirtualDisk {

    /**
     * Every cache miss falls back to this disk, and it alone decides equals and hashCode.
     */
    private final VVirtualDisk vDisk;
    private CachedVFactoryImpl vf;
    /**
     * May be null at construction; getVCenter then resolves and keeps it.
     */
    private CachedVCenterImpl vc;

    /**
     * One snapshot of fetched values where a null field means not fetched yet. The outer class
     * invalidates everything at once by replacing the whole instance.
     */
    class Cache {

        private List<CachedVPhysicalDiskImpl> allPhyDisks = null;
        /**
         * Starts empty rather than null, and setAttributes merges into it, so attribute values
         * build up over calls until this Cache is replaced.
         */
        private Map<VVirtualDiskAttribute, List<String>> attributes = new HashMap<VVirtualDiskAttribute, List<String>>();
        private List<VVirtualDiskAttribute> supportedAttributes = null;
        private String name = null;
        private CachedVDatastoreImpl datastore = null;
        private CachedVGuestImpl guest = null;

        public Cache() {
        }

        public CachedVCenterImpl getVCenter(CachedVFactoryImpl vf, VCenter vc) {
            return vf.getCache().getVCenter(vf, vc);
        }

        /**
         * Lookups are delegated to the cache of the vCenter that the enclosing disk's getVCenter
         * returns, which may first resolve that vCenter.
         */
        public CachedVPhysicalDiskImpl getPhysicalDisk(String vPhysicalDiskKey) {
            return CachedVVirtualDiskImpl.this.getVCenter().getCache().getPhysicalDisk(vPhysicalDiskKey);
        }

        public List<CachedVPhysicalDiskImpl> getAllPhysicalDisks() {
            return this.allPhyDisks;
        }

        public void setPhysicalDisks(List<CachedVPhysicalDiskImpl> allPhyDisks) {
            this.allPhyDisks = allPhyDisks;
        }

        public CachedVPhysicalDiskImpl getPhysicalDisk(VPhysicalDisk vPhysicalDisk) {
            return CachedVVirtualDiskImpl.this.getVCenter().getCache().getPhysicalDisk(vPhysicalDisk);
        }

        public List<String> getAttribute(VVirtualDiskAttribute key) {
            return attributes.get(key);
        }

        public void setAttributes(Map<VVirtualDiskAttribute, List<String>> attributes) {
            // Merges rather than replaces: a key already present takes the new list and other keys
            // are kept.
            this.attributes.putAll(attributes);
        }

        public List<VVirtualDiskAttribute> getSupportedAttributes() {
            return supportedAttributes;
        }

        public void setSupportedAttributes(List<VVirtualDiskAttribute> supportedAttributes) {
            this.supportedAttributes = supportedAttributes;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public CachedVDatastoreImpl getDatastore() {
            return datastore;
        }

        /**
         * Resolves the datastore only while none is stored; after that the argument is ignored,
         * even if it names a different datastore.
         */
        public CachedVDatastoreImpl getDatastore(VDatastore vDatastore) {
            if (datastore == null) {
                datastore = CachedVVirtualDiskImpl.this.getVCenter().getCache().getDatastore(vDatastore);
            }
            return datastore;
        }

        public CachedVGuestImpl getGuest() {
            return guest;
        }

        /**
         * Same first-call-wins rule as getDatastore(VDatastore).
         */
        public CachedVGuestImpl getGuest(VGuest vGuest) {
            if (guest == null) {
                guest = CachedVVirtualDiskImpl.this.getVCenter().getCache().getGuest(vGuest);
            }
            return guest;
        }

        /**
         * The physical disk list is handed to replacePhysicalDiskList, whose result is not kept,
         * while datastore and guest take the objects returned by replace.
         */
        void updateReferences(RepopulateCache cache) {
            cache.replacePhysicalDiskList(allPhyDisks);
            this.datastore = cache.replace(this.datastore);
            this.guest = cache.replace(this.guest);
        }
    }
    /**
     * Replaced as a whole rather than cleared field by field.
     */
    private Cache cache = new Cache();

    public CachedVVirtualDiskImpl(CachedVFactoryImpl vf, CachedVCenterImpl vc, VVirtualDisk vDisk) {
        this.vf = vf;
        this.vDisk = vDisk;
        this.vc = vc;
    }

    @Override
    public CachedVCenterImpl getVCenter() {
        // With no vCenter given, the wrapped disk's vCenter is mapped through the factory's cache
        // and the result kept for later calls.
        if (vc == null) {
            VCenter vCenter = vDisk.getVCenter();
            vc = (CachedVCenterImpl) cache.getVCenter(vf, vCenter);
        }
        return vc;
    }

    Cache getCache() {
        return cache;
    }

    /**
     * When ever the user requests the latest data call refresh on cached object
     * to clear the cache
     */
    void clearCache() {
        cache = new Cache();
    }

    /**
     * The given Cache is adopted as it is; its values are served without checking them against the
     * wrapped disk.
     */
    void repopulateCache(Cache cache) {
        this.cache = cache;
    }

    VVirtualDisk getWrappedObject() {
        return vDisk;
    }

    void updateReferences(RepopulateCache cache) {
        this.cache.updateReferences(cache);
        // The outer vCenter and factory references are rewritten the same way, the vCenter cast
        // back to CachedVCenterImpl.
        this.vc = (CachedVCenterImpl) cache.replace(this.vc);
        this.vf = cache.replace(this.vf);
    }

    void setInvalid() {
        cache = new Cache();
    }

    /**
     * Fills a new Cache aside and swaps it in only after updateCache completes, so any failure,
     * swallowed here, leaves the previous Cache in use.
     */
    void refreshVirtualDiskCache() {
        Cache cached = new Cache();
        try {
            updateCache(cached);
            cache = cached;
        } catch (Throwable t) {
        }
    }

    void removeCachedGuest() {
        // Only guest and datastore are dropped, so the next getVGuest or getDatastore fetches them
        // again while name, attributes and disks stay cached.
        cache.guest = null;
        cache.datastore = null;
    }

    /**
     * Fetches name, supported attributes, the values of all those attributes, the physical disks,
     * then datastore and guest from the wrapped disk.
     */
    private void updateCache(CachedVVirtualDiskImpl.Cache cached) throws Exception {
        cached.setName(vDisk.getName());
        List<VVirtualDiskAttribute> supportedAttributes = vDisk.getSupportedAttributes();
        cached.setSupportedAttributes(supportedAttributes);
        cached.setAttributes(vDisk.getAttributes(supportedAttributes));
        List<CachedVPhysicalDiskImpl> disks = new ArrayList<CachedVPhysicalDiskImpl>(); //TODO HANDLE DUPLICATES?
        for (VPhysicalDisk disk : (List<VPhysicalDisk>) vDisk.getPhysicalDisks()) {
            // Wrappers come through the current cache, not the new one; both reach the same
            // vCenter cache.
            disks.add(cache.getPhysicalDisk(disk));
        }
        cached.setPhysicalDisks(disks);

        // Called for the side effect: on a fresh Cache the first call resolves and stores the
        // wrapper.
        cached.getDatastore(vDisk.getDatastore());
        cached.getGuest(vDisk.getVGuest());
    }




    /**
     * Splits the request into cached hits and misses and fetches all misses in one call, merging
     * them into the result and the cache. For example, asking for A and B with only A cached
     * returns A from cache and fetches just B. An empty request returns an empty map without
     * calling the wrapped disk.
     */
    @Override
    public Map<VVirtualDiskAttribute, List<String>> getAttributes(List<VVirtualDiskAttribute> attrs) throws VConnectionFailureException, VNoLongerExistsException {
        Map<VVirtualDiskAttribute, List<String>> map = new HashMap<VVirtualDiskAttribute, List<String>>();
        List<VVirtualDiskAttribute> neededAtts = new ArrayList<VVirtualDiskAttribute>();

        for (VVirtualDiskAttribute att : attrs) {
            List<String> ret = cache.getAttribute(att);
            if (ret == null) {
                neededAtts.add(att);
            } else {
                map.put(att, ret);
            }
        }

        if (!neededAtts.isEmpty()) {
            Map<VVirtualDiskAttribute, List<String>> tempMap = vDisk.getAttributes(neededAtts);

            map.putAll(tempMap);
            cache.setAttributes(tempMap);
        }
        return map;
    }

    @Override
    public CachedVDatastoreImpl getDatastore() throws VConnectionFailureException, VNoLongerExistsException {

        // Consider examining the datastore's list of VMs when deciding to refresh
        CachedVDatastoreImpl datastore = cache.getDatastore();
        // A missing datastore is not remembered, so a disk without one asks the wrapped disk again
        // on every call.
        if (datastore == null) {
            VDatastore vDatastore = this.vDisk.getDatastore();
            if (vDatastore != null) {
                datastore = cache.getDatastore(vDatastore);
            }
        }
        return datastore;
    }

    @Override
    public CachedVPhysicalDiskImpl getPhysicalDisk(String physicalDiskId) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException {

        //May be make physicalDiskId as VPhysicalDisk
        VGuest vGuest = vDisk.getVGuest();
        CachedVPhysicalDiskImpl vPhysicalDisk = null;
        if (vGuest != null) {
            String host = vGuest.getCurrentHost().getIdentifier();
            String vPhysicalDiskKey = host + "_" + physicalDiskId;
            vPhysicalDisk = cache.getPhysicalDisk(vPhysicalDiskKey);
        }
        if (vPhysicalDisk == null) {
            VPhysicalDisk tempVPhysicalDisk = this.vDisk.getPhysicalDisk(physicalDiskId);
            if (tempVPhysicalDisk != null) {
                vPhysicalDisk = cache.getPhysicalDisk(tempVPhysicalDisk);
            }
        }
        return vPhysicalDisk;
    }

    @Override
    public List<CachedVPhysicalDiskImpl> getPhysicalDisks() throws VConnectionFailureException, VNoLongerExistsException {
        List<CachedVPhysicalDiskImpl> physicalDisks = cache.getAllPhysicalDisks();
        // Built once per Cache; later calls return that same list object.
        if (physicalDisks == null) {
            physicalDisks = new ArrayList<CachedVPhysicalDiskImpl>();
            for (VPhysicalDisk vPhysicalDisk : vDisk.getPhysicalDisks()) {
                physicalDisks.add(cache.getPhysicalDisk(vPhysicalDisk));
            }
            cache.setPhysicalDisks(physicalDisks);
        }
        return physicalDisks;
    }

    @Override
    public List<VVirtualDiskAttribute> getSupportedAttributes() throws VConnectionFailureException, VNoLongerExistsException {

        List<VVirtualDiskAttribute> supportedAttributes = cache.getSupportedAttributes();
        // A null answer from the wrapped disk is stored as null, so it is fetched again next time.
        if (supportedAttributes == null) {
            supportedAttributes = this.vDisk.getSupportedAttributes();
            cache.setSupportedAttributes(supportedAttributes);
        }
        return supportedAttributes;
    }

    @Override
    public CachedVGuestImpl getVGuest() {
        CachedVGuestImpl guest = cache.getGuest();
        // As with the datastore, a disk with no guest is looked up again on every call.
        if (guest == null) {
            VGuest vGuest = this.vDisk.getVGuest();
            if (vGuest != null) {
                guest = cache.getGuest(vGuest);
            }
        }
        return guest;
    }

    @Override
    public String getName() {
        String name = cache.getName();
        if (name == null) {
            name = this.vDisk.getName();
            // A null name is not stored, so the wrapped disk is asked again next time.
            if (name != null) {
                cache.setName(name);
            }
        }
        return name;
    }

    @Override
    public int hashCode() {
        // Matches equals, which also compares only the wrapped disks.
        return vDisk.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CachedVVirtualDiskImpl) {
            CachedVVirtualDiskImpl other = (CachedVVirtualDiskImpl) obj;
            if (vDisk.equals(other.vDisk)) {
                return true;
            }
        }
        return false;
    }
}
