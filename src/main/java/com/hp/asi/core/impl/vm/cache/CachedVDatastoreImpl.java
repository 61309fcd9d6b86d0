/*
 * Wraps a VDatastore so that repeated queries for its name, identifier, attributes, hosts, guests
 * and disks are answered from memory, and the wrapped datastore is asked only on the first
 * request. Per-datastore state lives in the inner Cache, whose lists stay null until loaded. Host,
 * guest and physical-disk wrappers come from the vCenter-level cache and virtual-disk wrappers
 * from the datacenter-level cache, so datastores resolve to shared wrapper objects. Most refresh
 * methods re-read one aspect, compare it with the cached list, swap it in and report the result;
 * refreshDatastoreCache rebuilds everything into a new Cache and swaps it in only on success.
 * setInvalid drops the cache, and the next public call re-registers the datastore with its
 * datacenter through getNewValidDatastore before going on.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.vm.CannotModifyDatastoreException;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VNotAuthorizedException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VDatastoreAttribute;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caching wrapper around a {@link VDatastore}.
 */
public class CachedVDatastoreImpl implements VDatastore
{
    /**
     * The wrapped datastore: every cache miss and refresh reads from it, and hashCode and equals
     * delegate to it, so it is fixed for the wrapper's lifetime.
     */
    private final VDatastore ds;
    /**
     * Not final because updateReferences swaps vf, cachedDC and cachedVC for their counterparts in
     * a repopulated cache.
     */
    private CachedVFactoryImpl vf;
    private CachedVDatacenterImpl cachedDC;
    /**
     * Taken from cachedDC in the constructor; getHost and getVCenter rebuild it from the wrapped
     * datastore if it is ever null.
     */
    private CachedVCenterImpl cachedVC;
    /**
     * Non-static inner class: its lookup methods go through the enclosing instance's cachedVC and
     * cachedDC, so wrappers are resolved against whatever vCenter and datacenter this datastore
     * currently points to. Each list field uses null to mean not yet loaded, which the getters
     * tell apart from an empty list.
     */
    class Cache
    {
        private String name = null;
        private String identifier = null;
        private List<CachedVHostImpl> allHosts = null;
        private List<CachedVPhysicalDiskImpl> allPhyiscalDisks = null;
        private List<CachedVVirtualDiskImpl> allVirtualDisks = null;
        /**
         * A missing key means that attribute was never fetched; entries are only added or
         * overwritten, never removed, until the whole Cache is replaced.
         */
        private Map<VDatastoreAttribute, List<String>> attributes = new HashMap<VDatastoreAttribute, List<String>>();
        private List<VDatastoreAttribute> supportedAttributes = null;
        private List<CachedVGuestImpl> allGuests = null;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getIdentifier()
        {
            return identifier;
        }

        public void setIdentifier(String identifier)
        {
            this.identifier = identifier;
        }

        /**
         * Looks the host up in the vCenter-wide cache by name, not in allHosts.
         */
        public CachedVHostImpl getHost(String name)
        {
            return cachedVC.getCache().getHost(name);
        }

        public List<CachedVHostImpl> getAllHosts()
        {
            return allHosts;
        }

        public void setHosts(List<CachedVHostImpl> allHosts)
        {
            this.allHosts = allHosts;
        }

        /**
         * Maps a native host to its shared vCenter-level wrapper, so a host seen through different
         * datastores resolves to the same object.
         */
        public CachedVHostImpl getHost(VHost host)
        {
            return cachedVC.getCache().getHost(host);
        }

        public CachedVPhysicalDiskImpl getPhysicalDisk(String name)
        {
            // Scans every unique id in the vCenter-wide physical-disk map, so the cost grows with
            // the number of disks held in that map.
            for (String uniqueId : cachedVC.getCache().physicalDisksByUniqueId.keySet()) {
                // Return the first cached disk whose unique id contains the given name.
                if (uniqueId.contains(name)) {
                    return cachedVC.getCache().getPhysicalDisk(uniqueId);
                }
            }

            return null;
        }

        public List<CachedVPhysicalDiskImpl> getAllPhysicalDisks()
        {
            return allPhyiscalDisks;
        }

        public void setPhysicalDisks(List<CachedVPhysicalDiskImpl> allPhyiscalDisks)
        {
            this.allPhyiscalDisks = allPhyiscalDisks;
        }

        public CachedVPhysicalDiskImpl getPhysicalDisk(VPhysicalDisk disk)
        {
            return cachedVC.getCache().getPhysicalDisk(disk);
        }

        /**
         * Virtual disks resolve through the datacenter cache, unlike hosts, guests and physical
         * disks, which resolve through the vCenter cache.
         */
        public CachedVVirtualDiskImpl getVirtualDisk(String name)
        {
            return cachedDC.getCache().getVirtualDisk(name);
        }

        public List<CachedVVirtualDiskImpl> getAllVirtualDisks()
        {
            return allVirtualDisks;
        }

        public void setVirtualDisks(List<CachedVVirtualDiskImpl> allVirtualDisks)
        {
            this.allVirtualDisks = allVirtualDisks;
        }

        public CachedVVirtualDiskImpl getVirtualDisk(VVirtualDisk disk)
        {
            return cachedDC.getCache().getVirtualDisk(disk);
        }

        public List<String> getAttribute(VDatastoreAttribute attribute)
        {
            return attributes.get(attribute);
        }

        /**
         * Merges rather than replaces, so cached attributes absent from map keep their earlier
         * values.
         */
        public void setAttributes(Map<VDatastoreAttribute, List<String>> map)
        {
            attributes.putAll(map);
        }

        public List<VDatastoreAttribute> getSupportedAttributes()
        {
            return supportedAttributes;
        }

        public void setSupportedAttributes(List<VDatastoreAttribute> supportedAttributes)
        {
            this.supportedAttributes = supportedAttributes;
        }

        public List<CachedVGuestImpl> getAllGuests()
        {
            return allGuests;
        }

        public void setGuests(List<CachedVGuestImpl> allGuests)
        {
            this.allGuests = allGuests;
        }

        public CachedVGuestImpl getGuest(String name)
        {
            return cachedVC.getCache().getGuest(name);
        }

        public CachedVGuestImpl getGuest(VGuest guest)
        {
            return cachedVC.getCache().getGuest(guest);
        }

        /**
         * Hands each of the four lists to the RepopulateCache; the name, identifier and attribute
         * values are plain data and are left as they are.
         */
        void updateReferences(RepopulateCache cache)
        {
            cache.replaceHostList(allHosts);
            cache.replaceGuestList(allGuests);
            cache.replacePhysicalDiskList(allPhyiscalDisks);
            cache.replaceVirtualDiskList(allVirtualDisks);
        }
    }

    /**
     * Null between setInvalid and a successful getNewValidDatastore; getNewValidDatastore uses
     * that null to tell whether revalidation is still needed.
     */
    private Cache cache = new Cache();
    /**
     * Set together with the null cache by setInvalid; each public getter checks it first and
     * revalidates before touching cache.
     */
    private boolean isInvalid = false;

    public CachedVDatastoreImpl(CachedVFactoryImpl vf, CachedVDatacenterImpl cachedDC, VDatastore ds)
    {
        this.vf = vf;
        this.ds = ds;
        this.cachedDC = cachedDC;
        this.cachedVC = cachedDC.getVCenter();
    }

    Cache getCache()
    {
        return cache;
    }

    /**
     * Replacing the Cache makes every list read as not loaded, so the next getter call refetches
     * it from the wrapped datastore.
     */
    void clearCache()
    {
        cache = new Cache();
    }

    /**
     * Adopts a Cache built elsewhere as it is; no references inside it are rewritten here.
     */
    void repopulateCache(Cache cache)
    {
        this.cache = cache;
    }

    VDatastore getWrappedObject()
    {
        return ds;
    }

    /**
     * Rewrites the Cache's lists and then this wrapper's vCenter, datacenter and factory
     * references through the RepopulateCache, so later lookups through cachedVC and cachedDC reach
     * the repopulated objects.
     */
    void updateReferences(RepopulateCache cache)
    {
        this.cache.updateReferences(cache);
        this.cachedVC = cache.replace(this.cachedVC);
        this.cachedDC = cache.replace(this.cachedDC);
        this.vf = cache.replace(vf);
    }

    /**
     * Both fields change together because getNewValidDatastore checks the null cache; refresh
     * methods called in this state fail inside their try blocks and return empty results.
     */
    void setInvalid()
    {
        isInvalid = true;
        cache = null;
    }

    /**
     * Re-registers an invalidated datastore with its datacenter and starts a fresh cache.
     */
    synchronized void getNewValidDatastore() throws VConnectionFailureException
    {
        // A non-null cache means an earlier caller already revalidated while this one waited on
        // the lock, so registration is not repeated.
        if (cache != null) {
            return;
        }

        // The identifier comes from the wrapped datastore because the cache is null at this point.
        String ddr = ds.getIdentifier();

        String logMessage = null;
        String tDatastore = null;

        try {
            // Registration comes first, and the fresh, fully unloaded Cache and the cleared flag
            // follow only if it succeeds, so a failure leaves the wrapper invalid and the next
            // call tries again.
            cachedDC.registerRemovedDatastore(ddr, this);

            cache = new Cache();
            isInvalid = false;
        }
        catch (Throwable e) {
            // Any Throwable, including unchecked ones, is logged as a warning with its own message
            // and rethrown as a VConnectionFailureException whose localized message names the
            // identifier.
            logMessage = "Datastore " + ddr + " may no longer exist.";
            tDatastore = e.getMessage();

            LoggingHelper.logThrowable(Severity.WARNING, logMessage, tDatastore, e);
            tDatastore = InternationalHelper
                    .getInternationString(InternationalStringConstants.CachedVDatastoreImpl_DatastoreNonExistentError, ddr);
            throw new VConnectionFailureException(tDatastore, e);
        }
    }

    /**
     * Serves getIdentifier, getName, getVDatacenter and getVCenter, which declare no checked
     * exceptions; a failure surfaces as a RuntimeException that keeps the original message and
     * cause.
     */
    synchronized void getNewValidDatastoreNoException()
    {
        try {
            getNewValidDatastore();
        }
        catch (VConnectionFailureException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns the physical disks found in one list but not the other, or an empty list when
     * nothing changed or any step failed; the two getListDifference calls, with arguments swapped,
     * cover both directions.
     */
    List<CachedVPhysicalDiskImpl> refreshDatastorePhysicalDisks()
    {
        try {
            List<CachedVPhysicalDiskImpl> newDisks = new ArrayList<>();
            List<CachedVPhysicalDiskImpl> changedDisks = new ArrayList<>();
            Map<VDatastoreAttribute, List<String>> diskCapacityAttributes = null;

            // Each remote disk is mapped to its shared vCenter-level wrapper, so the comparison
            // below works on the same objects as the cached list.
            for (VPhysicalDisk disk : ds.getPhysicalDisks()) {
                newDisks.add(cache.getPhysicalDisk(disk));
            }

            // If there are differences between the two lists take the new one.
            changedDisks.addAll(CacheHelper.getListDifference(newDisks, cache.allPhyiscalDisks));
            changedDisks.addAll(CacheHelper.getListDifference(cache.allPhyiscalDisks, newDisks));

            if (changedDisks.isEmpty()) {
                return changedDisks;
            }

            // And refresh the capacity attributes.
            diskCapacityAttributes = getCapacityAttributes();
            cache.allPhyiscalDisks = newDisks;
            if (diskCapacityAttributes != null) {
                cache.attributes.putAll(diskCapacityAttributes);
            }
            return changedDisks;
        }
        catch (Throwable e) {
            // Refresh should do nothing and return nothing at this point.
        }
        // Reached only after a caught failure; callers cannot tell it apart from no change.
        return Collections.emptyList();
    }

    /**
     * Building into a separate Cache and swapping it in with one assignment means readers see
     * either the whole old cache or the whole new one, and a failed fetch keeps the old one.
     */
    void refreshDatastoreCache()
    {
        Cache tmp = new Cache();
        try {
            updateCache(tmp);
            cache = tmp;
        }
        catch (Throwable t) {
            // don't replace current cache.
        }
    }

    /**
     * The supported-attribute list is read first and then exactly those attributes are fetched, so
     * the new Cache starts with every supported attribute loaded; the other lists are mapped to
     * shared wrappers through tmp's lookups.
     */
    private void updateCache(Cache tmp) throws VNoLongerExistsException, VConnectionFailureException
    {
        tmp.setName(ds.getName());
        tmp.setIdentifier(ds.getIdentifier());
        List<VDatastoreAttribute> supportedAtts = ds.getSupportedAttributes();
        tmp.setSupportedAttributes(supportedAtts);
        tmp.setAttributes(ds.getAttributes(supportedAtts));

        List<CachedVHostImpl> allHosts = new ArrayList<>();
        for (VHost host : ds.getHosts()) {
            allHosts.add(tmp.getHost(host));
        }
        tmp.setHosts(allHosts);

        List<CachedVGuestImpl> allGuests = new ArrayList<>();
        for (VGuest vm : ds.getVMs()) {
            allGuests.add(tmp.getGuest(vm));
        }
        tmp.setGuests(allGuests);

        List<CachedVPhysicalDiskImpl> allPhyiscalDisks = new ArrayList<>();
        for (VPhysicalDisk pd : ds.getPhysicalDisks()) {
            allPhyiscalDisks.add(tmp.getPhysicalDisk(pd));
        }
        tmp.setPhysicalDisks(allPhyiscalDisks);

        List<CachedVVirtualDiskImpl> allVirtualDisks = new ArrayList<>();
        for (VVirtualDisk vd : ds.getVirtualDisks()) {
            allVirtualDisks.add(tmp.getVirtualDisk(vd));
        }
        tmp.setVirtualDisks(allVirtualDisks);
    }

    /**
     * Follows the pattern of refreshDatastorePhysicalDisks: returns the hosts that differ, or an
     * empty list on no change or failure, and refreshes HOSTNAMES only when the datastore supports
     * it.
     */
    List<CachedVHostImpl> refreshDatastoreHosts()
    {
        try {
            List<CachedVHostImpl> newHosts = new ArrayList<>();
            List<CachedVHostImpl> changedHosts = new ArrayList<>();
            Map<VDatastoreAttribute, List<String>> hostNameAttribute = null;

            for (VHost vh : ds.getHosts()) {
                newHosts.add(cache.getHost(vh));
            }

            // If there are differences between the two lists take the new one.
            changedHosts.addAll(CacheHelper.getListDifference(newHosts, cache.allHosts));
            changedHosts.addAll(CacheHelper.getListDifference(cache.allHosts, newHosts));

            if (changedHosts.isEmpty()) {
                return changedHosts;
            }

            // And refresh the hostName attributes.
            if (getSupportedAttributes().contains(VDatastoreAttribute.HOSTNAMES)) {
                // Asks only for HOSTNAMES, so the refresh makes one narrow attribute call instead
                // of fetching the full set.
                List<VDatastoreAttribute> tmp = Collections.singletonList(VDatastoreAttribute.HOSTNAMES);
                hostNameAttribute = ds.getAttributes(tmp);
            }
            cache.allHosts = newHosts;
            // Nothing is merged when the datastore returned no host names.
            if (hostNameAttribute != null && !hostNameAttribute.isEmpty()) {
                cache.attributes.putAll(hostNameAttribute);
            }
            return changedHosts;
        }
        catch (Throwable e) {
            // Refresh should do nothing and return nothing at this point.
        }
        return Collections.emptyList();
    }

    /**
     * Merges fresh CAPACITY, FREESPACE and USEDSPACE values into the cached attributes; any
     * failure, including a null cache after setInvalid, is swallowed and the old values stay.
     */
    void refreshDatastoreCapacity()
    {
        try {
            Map<VDatastoreAttribute, List<String>> diskCapacityAttributes = getCapacityAttributes();
            if (diskCapacityAttributes != null && !diskCapacityAttributes.isEmpty()) {
                cache.attributes.putAll(diskCapacityAttributes);
            }
        }
        catch (Throwable e) {
            // Refresh should do nothing and return nothing at this point.
        }
    }

    /**
     * Once anything changed, this returns the full new guest list, not only the differences, and
     * also reloads capacity, VIRTUALDISKNAMES and the virtual-disk list, since virtual disks
     * belong to guests.
     */
    List<CachedVGuestImpl> refreshDatastoreGuests()
    {
        try {
            List<CachedVGuestImpl> newGuests = new ArrayList<>();
            List<CachedVGuestImpl> changedGuests = new ArrayList<>();
            List<CachedVVirtualDiskImpl> newVirtualDisks;
            Map<VDatastoreAttribute, List<String>> diskCapacityAttributes = null;

            for (VGuest vm : ds.getVMs()) {
                newGuests.add(cache.getGuest(vm));
            }

            // If there are differences between the two lists take the new one.
            changedGuests.addAll(CacheHelper.getListDifference(newGuests, cache.allGuests));
            changedGuests.addAll(CacheHelper.getListDifference(cache.allGuests, newGuests));

            if (changedGuests.isEmpty()) {
                return changedGuests;
            }

            // And refresh the capacity attributes.
            diskCapacityAttributes = getCapacityAttributes();

            // Refresh the virtual disk names and recalculate the virtual disks.
            if (getSupportedAttributes().contains(VDatastoreAttribute.VIRTUALDISKNAMES)) {
                List<VDatastoreAttribute> tmp = Collections.singletonList(VDatastoreAttribute.VIRTUALDISKNAMES);
                Map<VDatastoreAttribute, List<String>> virtualDiskNames = ds.getAttributes(tmp);
                // getCapacityAttributes returns null when no capacity attribute is supported, so a
                // map is created here to carry the disk names alone.
                if (diskCapacityAttributes == null) {
                    diskCapacityAttributes = new HashMap<>();
                }
                diskCapacityAttributes.putAll(virtualDiskNames);
            }
            // Fetched before any of the assignments below, so a failure here leaves the guest
            // list, virtual-disk list and attributes unchanged.
            newVirtualDisks = getCurrentVirtualDisks();
            cache.allGuests = newGuests;
            cache.allVirtualDisks = newVirtualDisks;
            if (diskCapacityAttributes != null && !diskCapacityAttributes.isEmpty()) {
                cache.attributes.putAll(diskCapacityAttributes);
            }

            return newGuests;
        }
        catch (Throwable e) {
            // Refresh should do nothing at this point.
        }
        return Collections.emptyList();
    }

    /**
     * Drops the given guests and every cached virtual disk whose owning guest is among them; a
     * null argument does nothing, and unloaded (null) cached lists are skipped.
     */
    void removeCachedGuests(List<CachedVGuestImpl> guests)
    {
        // Verify that guest list is not null.
        if (guests == null) {
            return;
        }

        // Remove any virtual disks that are owned by these guests. (Skipped if the virtual disk list is null.)
        List<CachedVVirtualDiskImpl> virtualDisksToRemove = new ArrayList<>();
        if (cache.allVirtualDisks != null) {
            // Disks with no owning guest are kept; matching uses contains on the given list and so
            // relies on the guests' equals.
            for (CachedVVirtualDiskImpl vvd : cache.allVirtualDisks) {
                CachedVGuestImpl guest = vvd.getCache().getGuest();
                if (guest != null) {
                    if (guests.contains(guest)) {
                        virtualDisksToRemove.add(vvd);
                    }
                }
            }
            // Disks are collected first and removed after the loop, because removing from
            // allVirtualDisks while iterating it would throw ConcurrentModificationException.
            cache.allVirtualDisks.removeAll(virtualDisksToRemove);
        }

        // Make sure the guest list does not contain anything that is in guests list.
        if (cache.allGuests != null) {
            cache.allGuests.removeAll(guests);
        }

    }

    /**
     * Removes the given disks from the cached physical-disk list in place; an unloaded (null) or
     * empty list is left untouched.
     */
    void deleteCachedPhysicalDisks(List<CachedVPhysicalDiskImpl> physicalDisks)
    {

        // Make sure the physical disk list does not contain anything that is in the physicalDisks list.
        if ((cache.allPhyiscalDisks != null) && (!cache.allPhyiscalDisks.isEmpty())) {
            cache.allPhyiscalDisks.removeAll(physicalDisks);
        }

    }

    /**
     * Reads the current virtual disks and maps each to its datacenter-level wrapper without
     * storing the result, so the caller chooses when to commit it.
     */
    private List<CachedVVirtualDiskImpl> getCurrentVirtualDisks() throws VNoLongerExistsException, VConnectionFailureException
    {
        List<CachedVVirtualDiskImpl> newVVDs = new ArrayList<>();
        for (VVirtualDisk vd : ds.getVirtualDisks()) {
            newVVDs.add(cache.getVirtualDisk(vd));
        }
        return newVVDs;
    }

    /**
     * Requests only the capacity attributes the datastore supports and returns null, not an empty
     * map, when it supports none. Example: supported [CAPACITY, HOSTNAMES] gives one remote call
     * for [CAPACITY]; supported [HOSTNAMES] makes no call and returns null.
     */
    private Map<VDatastoreAttribute, List<String>> getCapacityAttributes()
            throws VNoLongerExistsException, VConnectionFailureException
    {
        Map<VDatastoreAttribute, List<String>> attributeMap = null;

        List<VDatastoreAttribute> attributeList = new ArrayList<VDatastoreAttribute>();

        // Served from the cache once loaded, so usually this adds no remote call.
        List<VDatastoreAttribute> supportedAttributeList = getSupportedAttributes();

        if (supportedAttributeList.contains(VDatastoreAttribute.CAPACITY)) {
            attributeList.add(VDatastoreAttribute.CAPACITY);
        }

        if (supportedAttributeList.contains(VDatastoreAttribute.FREESPACE)) {
            attributeList.add(VDatastoreAttribute.FREESPACE);
        }

        if (supportedAttributeList.contains(VDatastoreAttribute.USEDSPACE)) {
            attributeList.add(VDatastoreAttribute.USEDSPACE);
        }

        if (attributeList.isEmpty() == false) {
            attributeMap = ds.getAttributes(attributeList);
        }

        return attributeMap;
    }

    /**
     * newDs supplies only its identifier; the returned object is this wrapper, which still wraps
     * the datastore it was built with.
     */
    private CachedVDatastoreImpl updateDatastoreForExpansion(VDatastore newDs)
    {

        // Clear the internal caches so that the updated values are fetched.
        CacheHelper.clearVMInternalCaches();

        String vCenterURL = cachedVC.getUrl();
        String datastoreId = newDs.getIdentifier();
        CachedVFactoryImpl cvfRepop = vf.getRepopulateFactory();

        // When a repopulate factory exists, its lock is held across both the repopulate-cache
        // update and this wrapper's capacity refresh, so code synchronizing on that lock sees them
        // updated together.
        if (cvfRepop != null) {
            synchronized (cvfRepop.factoryLock) {

                // Hold the repopulate factory lock while the capacities are updated.
                CacheHelper.updateDatastoreCapacityInRepopulateCache(cvfRepop, vCenterURL, datastoreId);
                this.refreshDatastoreCapacity();
                // Works on the physical-disk list as it is cached; the list itself is not reloaded
                // here.
                CacheHelper.updatePhysicalDiskCapacities(cache.allPhyiscalDisks);
            }
        }
        else {
            this.refreshDatastoreCapacity();
            CacheHelper.updatePhysicalDiskCapacities(cache.allPhyiscalDisks);
        }

        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getAttributes(java.util.List)
     */
    @Override
    public Map<VDatastoreAttribute, List<String>> getAttributes(List<VDatastoreAttribute> attributes)
            throws VConnectionFailureException, VNoLongerExistsException
    {
        // Revalidation must come first because cache is null while the wrapper is invalid.
        if (isInvalid) {
            getNewValidDatastore();
        }

        // Cached attributes are returned directly, and the missing ones go to the wrapped
        // datastore in one call. Example: asking for [CAPACITY, FREESPACE] with CAPACITY cached
        // sends one call for [FREESPACE] and merges the reply into both the result and the cache.
        // An attribute left out of the reply is not cached and is requested again next time.
        Map<VDatastoreAttribute, List<String>> atts = new HashMap<>();
        List<VDatastoreAttribute> needToFetch = new ArrayList<>();
        for (VDatastoreAttribute att : attributes) {
            List<String> result = cache.getAttribute(att);
            if (result == null) {
                needToFetch.add(att);
            }
            else {
                atts.put(att, result);
            }
        }
        if (!needToFetch.isEmpty()) {
            Map<VDatastoreAttribute, List<String>> fetched = ds.getAttributes(needToFetch);
            atts.putAll(fetched);
            cache.setAttributes(fetched);
        }
        return atts;
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getHost(java.lang.String)
     */
    @Override
    public CachedVHostImpl getHost(String name) throws VConnectionFailureException, VNoLongerExistsException,
            VInvalidNameException
    {
        if (isInvalid) {
            getNewValidDatastore();
        }

        // In the standard case, cachedVC will have been assigned earlier.
        if (cachedVC == null) {

            // The fallback walks from datastore to datacenter to vCenter, returns null if either
            // link is missing, and then resolves the vCenter wrapper through the factory cache.
            VDatacenter dc = ds.getVDatacenter();
            if (dc == null) {
                return null;
            }

            VCenter vc = dc.getVCenter();
            if (vc == null) {
                return null;
            }
            // If the cachedVC was set to null, grab a valid one before proceeding.
            cachedVC = vf.getCache().getVCenter(vf, vc);
        }

        // Looks first in the vCenter-wide host cache by name; only on a miss is the wrapped
        // datastore asked, and its answer is mapped to the shared wrapper.
        CachedVHostImpl host = cachedVC.getCache().getHost(name);

        if (host == null) {

            VHost nativehost = ds.getHost(name);

            if (nativehost == null) {
                return null;
            }
            host = cachedVC.getCache().getHost(nativehost);
        }

        return host;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getHosts()
     */
    @Override
    public List<CachedVHostImpl> getHosts() throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid) {
            getNewValidDatastore();
        }

        // Returns the cached list object itself, so every caller shares the instance that the
        // refresh and removal methods replace or edit.
        List<CachedVHostImpl> hosts = cache.getAllHosts();
        if (hosts != null) {
            return hosts;
        }

        hosts = new ArrayList<>();
        for (VHost host : ds.getHosts()) {
            hosts.add(cache.getHost(host));
        }
        cache.setHosts(hosts);
        return hosts;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getIdentifier()
     */
    @Override
    public String getIdentifier()
    {
        if (isInvalid) {
            getNewValidDatastoreNoException();
        }

        // A null identifier from the wrapped datastore is stored as null, so it is fetched again
        // on the next call.
        String identifier = cache.getIdentifier();
        if (identifier == null) {
            identifier = ds.getIdentifier();
            cache.setIdentifier(identifier);
        }
        return identifier;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getPhysicalDisk(java.lang.String)
     */
    @Override
    public CachedVPhysicalDiskImpl getPhysicalDisk(String name)
            throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException
    {
        if (isInvalid) {
            getNewValidDatastore();
        }

        // The cache lookup matches by substring against unique ids; the wrapped datastore is asked
        // by name only when nothing matches.
        CachedVPhysicalDiskImpl disk = cache.getPhysicalDisk(name);
        if (disk == null) {
            VPhysicalDisk dsk = ds.getPhysicalDisk(name);
            if (dsk != null) {
                disk = cache.getPhysicalDisk(dsk);
            }
        }
        return disk;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getPhysicalDisks()
     */
    @Override
    public List<CachedVPhysicalDiskImpl> getPhysicalDisks()
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid) {
            getNewValidDatastore();
        }

        // Loaded once; later changes appear only after a refresh, clearCache, repopulateCache or
        // refreshDatastoreCache.
        List<CachedVPhysicalDiskImpl> pds = cache.getAllPhysicalDisks();
        if (pds == null) {
            pds = new ArrayList<>();
            for (VPhysicalDisk pd : ds.getPhysicalDisks()) {
                pds.add(cache.getPhysicalDisk(pd));
            }
            cache.setPhysicalDisks(pds);
        }
        return pds;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getSupportedAttributes()
     */
    @Override
    public List<VDatastoreAttribute> getSupportedAttributes() throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid) {
            getNewValidDatastore();
        }

        List<VDatastoreAttribute> attributes = cache.getSupportedAttributes();
        if (attributes == null) {
            // Fetched once and cached; getCapacityAttributes and the refresh methods rely on this
            // list to decide which attributes to request.
            attributes = ds.getSupportedAttributes();
            cache.setSupportedAttributes(attributes);
        }
        return attributes;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getVDatacenter()
     */
    @Override
    public CachedVDatacenterImpl getVDatacenter()
    {
        if (isInvalid) {
            getNewValidDatastoreNoException();
        }

        // cachedDC is set at construction, so this branch runs only after updateReferences left it
        // null; the wrapper is then looked up through the vCenter cache.
        if (cachedDC == null) {
            VDatacenter dc = ds.getVDatacenter();
            if (dc != null) {
                cachedDC = cachedVC.getCache().getDatacenter(vf, dc);
            }
        }

        return cachedDC;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getVMs()
     */
    @Override
    public List<CachedVGuestImpl> getVMs() throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid) {
            getNewValidDatastore();
        }

        // Loaded once and shared; refreshDatastoreGuests and removeCachedGuests are what change it
        // afterwards.
        List<CachedVGuestImpl> guests = cache.getAllGuests();
        if (guests == null) {
            guests = new ArrayList<>();
            for (VGuest vm : ds.getVMs()) {
                guests.add(cache.getGuest(vm));
            }
            cache.setGuests(guests);
        }
        return guests;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getVirtualDisk(java.lang.String)
     */
    @Override
    public CachedVVirtualDiskImpl getVirtualDisk(String name)
            throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException
    {
        if (isInvalid) {
            getNewValidDatastore();
        }

        // The datacenter cache is tried by name first, and the wrapped datastore only on a miss.
        CachedVVirtualDiskImpl disk = cache.getVirtualDisk(name);
        if (disk == null) {
            VVirtualDisk dsk = ds.getVirtualDisk(name);
            if (dsk != null) {
                disk = cache.getVirtualDisk(dsk);
            }
        }
        return disk;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getVirtualDisks()
     */
    @Override
    public List<CachedVVirtualDiskImpl> getVirtualDisks()
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid) {
            getNewValidDatastore();
        }

        List<CachedVVirtualDiskImpl> vds = cache.getAllVirtualDisks();
        if (vds == null) {
            vds = new ArrayList<>();
            for (VVirtualDisk vd : ds.getVirtualDisks()) {
                vds.add(cache.getVirtualDisk(vd));
            }
            cache.setVirtualDisks(vds);
        }
        return vds;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.hp.asi.core.api.vm.VDatastore#getVCenter()
     */
    @Override
    public CachedVCenterImpl getVCenter()
    {
        if (isInvalid) {
            getNewValidDatastoreNoException();
        }

        // The factory cache yields the shared vCenter wrapper; if the wrapped datastore reports no
        // vCenter, null is returned.
        if (cachedVC == null) {
            VCenter vc = ds.getVCenter();
            if (vc != null) {
                cachedVC = vf.getCache().getVCenter(vf, vc);
            }
        }

        return cachedVC;
    }

    @Override
    public String getName()
    {
        if (isInvalid) {
            getNewValidDatastoreNoException();
        }

        // Fetched once; a null name is not remembered and is fetched again on the next call.
        String name = cache.getName();
        if (name == null) {
            name = ds.getName();
            cache.setName(name);
        }
        return name;
    }

    @Override
    public int hashCode()
    {
        // Hash and equality both delegate to the wrapped datastore, so two wrappers around equal
        // datastores count as the same key in hash-based collections.
        return ds.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CachedVDatastoreImpl) {
            CachedVDatastoreImpl other = (CachedVDatastoreImpl) obj;
            if (ds.equals(other.ds)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public VDatastore expandDatastore(String datastoreName)
            throws VConnectionFailureException, CannotModifyDatastoreException, VNotAuthorizedException
    {
        // The expansion runs on the wrapped datastore first, and the caches are updated only if it
        // returns without throwing.
        VDatastore newDs = ds.expandDatastore(datastoreName);
        return updateDatastoreForExpansion(newDs);
    }

    @Override
    public boolean validateDatastoreEmpty() throws VNoLongerExistsException, VConnectionFailureException
    {
        // Validate no guests live on the datastore
        this.refreshDatastoreGuests();
        // refreshDatastoreGuests swallows its failures, so this check may fall back on the guest
        // list already cached or, if the wrapper was invalid, on one freshly fetched by getVMs.
        if (this.getVMs().isEmpty()) {
            return true;
        }
        else {
            return false;
        }
    }
}
