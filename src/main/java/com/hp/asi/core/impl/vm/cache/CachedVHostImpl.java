/*
 * Wraps a VHost and memoizes what it reports. Each getter first revives the wrapper if it was
 * invalidated, then returns the value held in the inner Cache, asking the wrapped host only when
 * that field is still null. Lookups of single disks, guests and datastores go through the
 * vcenter-wide cache, so one wrapper object is shared across hosts; the per-host Cache keeps
 * lists, attributes, ports and name-keyed maps. Create, import and rescan calls forward unwrapped
 * arguments to the host, then register the results here and, when a repopulate factory exists, in
 * its mirror cache under that factory's lock. The refresh methods compare a fresh list with the
 * cached one and refresh only what appeared or vanished.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.vm.CannotCreateDatastoresException;
import com.hp.asi.core.api.vm.CannotCreateVMException;
import com.hp.asi.core.api.vm.CannotCustomizeVMException;
import com.hp.asi.core.api.vm.CloneVmFailedException;
import com.hp.asi.core.api.vm.ImportDatastoreFailedException;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VHostBusAdapter;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VNotAuthorizedException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VersionNotSupportedException;
import com.hp.asi.core.api.vm.attributes.VHostAttribute;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Equality and hash code depend only on the wrapped host, so two wrappers around equal hosts
 * compare equal even when their caches hold different data.
 */
public class CachedVHostImpl implements VHost
{
    /**
     * Every cache miss and every mutating call reaches this object; it is final, so invalidation
     * and repopulation keep the same wrapped host.
     */
    private final VHost host;
    /**
     * Replaced by updateReferences; its getRepopulateFactory result decides whether the register,
     * refresh and delete methods also update a mirror cache.
     */
    private CachedVFactoryImpl vf;
    /**
     * Set by the constructor, so getVDatacenter only asks the host when it has been cleared;
     * Cache.getDatacenter also writes this outer field.
     */
    private CachedVDatacenterImpl cachedDC;
    /**
     * Taken from the datacenter at construction; its cache resolves disks, guests and datastores
     * by id, and its URL keys every mirror-cache update.
     */
    private CachedVCenterImpl cachedVC;

    /**
     * Non-static so it can read the outer cachedVC and write cachedDC. A null list field means
     * "not loaded yet", while an empty list means loaded with nothing in it. The outer class swaps
     * the whole instance in clearCache, repopulateCache and setInvalid, so everything here is lost
     * together.
     */
    class Cache
    {
        /**
         * Stays null until getAllPhysicalDisks loads it or a refresh replaces it;
         * addDatastoresToHost and refreshHostDatastores call contains and add on it directly, so
         * it must be loaded before they run.
         */
        private List<CachedVPhysicalDiskImpl> allPhyDisks = null;
        private List<CachedVGuestImpl> allGuests = null;
        /**
         * Filled by putAll from several methods, so a later fetch overwrites only the keys it
         * returns and keeps the others.
         */
        private Map<VHostAttribute, List<String>> attributes =
                new HashMap<VHostAttribute, List<String>>();
        /**
         * Stored as returned by the host; the refresh methods test contains on it to decide which
         * attributes to re-fetch.
         */
        private List<VHostAttribute> supportedAttributes = null;
        private List<CachedVDatastoreImpl> allDatastores = null;
        private List<CachedVHostBusAdapterImpl> allHBAs = null;
        /**
         * Keyed by adapter name. Entries are added by the get-or-create getHBA and by
         * registerRemovedHBA, and refreshHostHBAs builds its adapter list through that getHBA.
         */
        Map<String, CachedVHostBusAdapterImpl> hbasByName =
                new HashMap<String, CachedVHostBusAdapterImpl>();
        /**
         * Keys have the form initiator_target_lun, built from the two ports' string forms and the
         * LUN: ports written A and B with LUN 3 give "A_B_3". Only addPhysicalDisk writes entries,
         * and deletePhysicalDisksById removes them.
         */
        Map<String, CachedVPhysicalDiskImpl> hostDiskLookup =
                new HashMap<String, CachedVPhysicalDiskImpl>();
        /**
         * Full port list of the host; refreshHostHBAs replaces it with a copy of the freshly read
         * ports.
         */
        private List<WWN> hostPorts = null;
        /**
         * A missing protocol key means that protocol was never fetched, while an empty list means
         * it was fetched and had no ports; getHostPorts relies on that difference to skip the
         * remote call.
         */
        Map<ArrayProtocol, List<WWN>> hostPortsByProtocols =
                new HashMap<ArrayProtocol, List<WWN>>();
        private String identifier = null;
        private String name = null;
        /**
         * Boxed so null can stand for "not yet asked"; once set it never goes back to null within
         * this Cache.
         */
        private Boolean provision = null;

        /**
         * Looks the disk up in the vcenter cache under a key scoped to this host: disk "7" on a
         * host whose identifier is "h1" becomes "h1_7". The identifier field is read directly, so
         * if it was never set the key begins with "null_" and the lookup misses.
         */
        public CachedVPhysicalDiskImpl getPhysicalDisk(String diskId)
        {
            return cachedVC.getCache().getPhysicalDisk(identifier + "_"
                                                       + diskId);
        }

        /**
         * Returns null when this initiator, target and LUN combination has not been stored by
         * addPhysicalDisk.
         */
        public CachedVPhysicalDiskImpl getPhysicalDisk(WWN initiatorPort,
                                                       WWN targetPort, long lun)
        {
            return hostDiskLookup.get(initiatorPort + "_" + targetPort + "_"
                                      + lun);
        }

        public void addPhysicalDisk(WWN initiatorPort, WWN targetPort,
                                    long lun, CachedVPhysicalDiskImpl disk)
        {
            // Skipping null keeps null values out of hostDiskLookup; getHostDiskLookupKey calls
            // equals on every value and would fail on a null one.
            if (null == disk)
            {
                return;
            }
            hostDiskLookup
                    .put(initiatorPort + "_" + targetPort + "_" + lun, disk);
        }

        public List<CachedVPhysicalDiskImpl> getAllPhysicalDisks()
        {
            return allPhyDisks;
        }

        public void setPhysicalDisks(List<CachedVPhysicalDiskImpl> physicalDisks)
        {
            allPhyDisks = physicalDisks;
        }

        /**
         * Synchronized on this Cache instance; the vcenter cache returns the shared wrapper for
         * the given disk, so two hosts that see the same disk get the same object.
         */
        public synchronized CachedVPhysicalDiskImpl getPhysicalDisk(VPhysicalDisk physicalDisk)
        {
            return cachedVC.getCache().getPhysicalDisk(physicalDisk);
        }

        /**
         * Writes the outer cachedDC only when it is null, so the first datacenter resolved stays
         * in use until updateReferences replaces it.
         */
        public CachedVDatacenterImpl getDatacenter(CachedVFactoryImpl factory,
                                                   VDatacenter datacenter)
        {
            if (null == cachedDC)
            {
                cachedDC =
                        cachedVC.getCache().getDatacenter(factory, datacenter);
            }
            return cachedDC;
        }

        public List<CachedVGuestImpl> getAllGuests()
        {
            return allGuests;
        }

        public void setGuests(List<CachedVGuestImpl> guests)
        {
            this.allGuests = guests;
        }

        public CachedVGuestImpl getGuest(String guestId)
        {
            return cachedVC.getCache().getGuest(guestId);
        }

        public CachedVGuestImpl getGuest(VGuest vGuest)
        {
            return cachedVC.getCache().getGuest(vGuest);
        }

        /**
         * Returns null for an attribute never fetched, which getAttributes treats as a miss; an
         * empty list counts as a cached value.
         */
        public List<String> getAttribute(VHostAttribute hostAttribute)
        {
            return attributes.get(hostAttribute);
        }

        /**
         * Merges rather than replaces, so attributes fetched earlier survive a later partial
         * fetch.
         */
        public void setAttributes(Map<VHostAttribute, List<String>> attributes)
        {
            this.attributes.putAll(attributes);
        }

        public List<VHostAttribute> getSupportedAttributes()
        {
            return supportedAttributes;
        }

        public void setSupportedAttributes(List<VHostAttribute> supportedAttributes)
        {
            this.supportedAttributes = supportedAttributes;
        }

        public List<CachedVDatastoreImpl> getAllDatastores()
        {
            return allDatastores;
        }

        public void setDatastores(List<CachedVDatastoreImpl> datastores)
        {
            this.allDatastores = datastores;
        }

        /**
         * Resolves by id through the vcenter cache, so a datastore shared by several hosts is the
         * same wrapper for all of them.
         */
        public CachedVDatastoreImpl getDatastore(String datastoreId)
        {
            return cachedVC.getCache().getDatastore(datastoreId);
        }

        public CachedVDatastoreImpl getDatastore(VDatastore vDatastore)
        {
            return cachedVC.getCache().getDatastore(vDatastore);
        }

        public List<CachedVHostBusAdapterImpl> getAllHostBusAdapters()
        {
            return allHBAs;
        }

        public void setHBAs(List<CachedVHostBusAdapterImpl> hbas)
        {
            this.allHBAs = hbas;
        }

        public CachedVHostBusAdapterImpl getHBA(String fcName)
        {
            return hbasByName.get(fcName);
        }

        /**
         * Get-or-create by adapter name. The synchronized block makes two threads asking for the
         * same new name end up with one wrapper, registered under the name the adapter reports.
         */
        public synchronized CachedVHostBusAdapterImpl getHBA(CachedVHostImpl hostImpl,
                                                             VHostBusAdapter host)
        {
            String name = host.getName();
            CachedVHostBusAdapterImpl hba = getHBA(name);
            if (hba == null)
            {
                hba = new CachedVHostBusAdapterImpl(cachedVC, hostImpl, host);
                hbasByName.put(name, hba);
            }
            return hba;
        }

        public List<WWN> getHostPorts()
        {
            return hostPorts;
        }

        public void setHostPorts(List<WWN> ports)
        {
            this.hostPorts = ports;
        }

        /**
         * Returns null for a protocol never fetched and an empty list for one fetched with no
         * ports.
         */
        public List<WWN> getProtocolPorts(ArrayProtocol protocol)
        {
            return hostPortsByProtocols.get(protocol);
        }

        /**
         * Merges the given map; a protocol already present is overwritten by the new list.
         */
        public void addProtocolPorts(Map<ArrayProtocol, List<WWN>> ports)
        {
            hostPortsByProtocols.putAll(ports);
        }

        public String getIdentifier()
        {
            return identifier;
        }

        public void setIdentifier(String id)
        {
            identifier = id;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public Boolean isProvisioningSupported()
        {
            return provision;
        }

        public void setProvisioningSupport(boolean provision)
        {
            this.provision = provision;
        }

        /**
         * Goes through the factory's cache rather than the vcenter cache, since no vcenter wrapper
         * may exist yet.
         */
        public CachedVCenterImpl getVCenter(CachedVFactoryImpl factory,
                                            VCenter vc)
        {
            return factory.getCache().getVCenter(factory, vc);
        }

        /**
         * Hands each list and map of this Cache to the RepopulateCache in turn; the outer
         * updateReferences calls this before it replaces its own references.
         */
        void updateReferences(RepopulateCache repop)
        {
            repop.replacePhysicalDiskList(allPhyDisks);
            repop.replaceDatastoreList(allDatastores);
            repop.replaceGuestList(allGuests);
            repop.replaceHBAList(allHBAs);
            repop.replaceHBAValues(hbasByName);
            repop.replacePhysicalDiskValues(hostDiskLookup);
        }

        /**
         * Only fills a missing name: an adapter already registered under that name keeps priority,
         * and a null adapter is ignored.
         */
        synchronized void registerRemovedHBA(String hbaName,
                                             CachedVHostBusAdapterImpl hba)
        {
            CachedVHostBusAdapterImpl existingHBA = getHBA(hbaName);
            if (null == existingHBA && hba != null)
            {
                hbasByName.put(hbaName, hba);
            }
        }
    }

    /**
     * Set to null by setInvalid; getNewValidHost uses a null cache as its sign that the wrapper
     * must be rebuilt.
     */
    private Cache cache = new Cache();
    /**
     * Checked at the top of most public getters; while true, they call getNewValidHost or
     * getNewValidHostNoException before touching the cache.
     */
    private boolean isInvalid = false;

    /**
     * The datacenter must not be null, because its vcenter is read here to fill cachedVC.
     */
    public CachedVHostImpl(CachedVFactoryImpl factory,
                           CachedVDatacenterImpl dc, VHost originalHost)
    {
        vf = factory;
        host = originalHost;
        cachedDC = dc;
        cachedVC = cachedDC.getVCenter();
    }

    Cache getCache()
    {
        return cache;
    }

    /**
     * A fresh Cache has every list, the identifier and the name at null, so each getter reloads
     * its value from the wrapped host on the next call.
     */
    void clearCache()
    {
        cache = new Cache();
    }

    /**
     * Swaps in a Cache prepared elsewhere, replacing this host's cached state in one assignment.
     */
    void repopulateCache(Cache repopCache)
    {
        cache = repopCache;
    }

    VHost getWrappedObject()
    {
        return host;
    }

    CachedVFactoryImpl getVFactory()
    {
        return vf;
    }

    /**
     * The cache's own collections are passed on first, then the outer vcenter, datacenter and
     * factory references are swapped for the ones the RepopulateCache supplies.
     */
    void updateReferences(RepopulateCache repop)
    {
        cache.updateReferences(repop);
        cachedVC = repop.replace(cachedVC);
        cachedDC = repop.replace(cachedDC);
        vf = repop.replace(vf);
    }

    /**
     * Dropping the cache together with setting the flag makes getNewValidHost see the wrapper as
     * invalid and build a new Cache.
     */
    void setInvalid()
    {
        isInvalid = true;
        cache = null;
    }

    /**
     * Synchronized, so concurrent callers rebuild at most once: the second caller finds a non-null
     * cache and returns at once.
     */
    synchronized void getNewValidHost() throws VConnectionFailureException
    {
        boolean isValidObject = (cache != null);
        if (isValidObject)
        {
            return;
        }
        // Read from the wrapped host, because the cache that normally holds the identifier is null
        // at this point.
        String name = host.getIdentifier();
        try
        {
            // The host is looked up again under its identifier. If that throws, cache stays null and
            // isInvalid stays true, so the next call retries the lookup. The failure is logged and
            // rethrown as a VConnectionFailureException that carries a localized message.
            cachedDC.registerRemovedHost(name, this);
            // The new Cache is empty, so all values are reloaded lazily by the getters that
            // follow.
            cache = new Cache();
            isInvalid = false;
        }
        catch (Throwable t)
        {
            // This English text only goes to the log; the thrown exception carries the localized
            // message built below instead.
            String message = "Host " + name + " may no longer exist.";
            String cause = t.getMessage();
            LoggingHelper.logThrowable(Severity.WARNING, message, cause, t);
            cause = InternationalHelper
                    .getInternationString(InternationalStringConstants.CachedVHostImpl_HostNonExistentError,
                                          name);
            throw new VConnectionFailureException(cause, t);
        }
    }

    /**
     * Lets getIdentifier, getName, getVDatacenter and getVCenter revive the wrapper even though
     * they declare no checked exception; a failed lookup surfaces as a RuntimeException that keeps
     * the original exception as its cause.
     */
    synchronized void getNewValidHostNoException()
    {
        try
        {
            getNewValidHost();
        }
        catch (VConnectionFailureException vcfe)
        {
            throw new RuntimeException(vcfe.getMessage(), vcfe);
        }
    }

    /**
     * The host lookup's result is unused; if it throws, the method stops and the adapter is not
     * registered, so only names the host still reports are added to the name map.
     */
    void registerRemovedHBA(String name, CachedVHostBusAdapterImpl hba)
            throws VInvalidNameException, VNoLongerExistsException,
                   VConnectionFailureException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }
        host.getHostBusAdapter(name);
        cache.registerRemovedHBA(name, hba);
    }

    /**
     * Maps the given disks to shared wrappers, refreshes the capacity of each, and compares with
     * the cached list. With cached [A, B] and new [B, C], added is [C] and removed is [A]: C
     * refreshes its presentations, A refreshes its own cache, and the disk-name attribute is
     * fetched again. The full new list is returned whether or not anything changed; any failure is
     * logged and yields an empty list.
     */
    List<CachedVPhysicalDiskImpl> refreshHostDisks(List<? extends VPhysicalDisk> newDisks)
    {
        List<CachedVPhysicalDiskImpl> addedDisks =
                new ArrayList<CachedVPhysicalDiskImpl>();
        List<CachedVPhysicalDiskImpl> removedDisks =
                new ArrayList<CachedVPhysicalDiskImpl>();
        try
        {
            List<CachedVPhysicalDiskImpl> allDisks =
                    new ArrayList<CachedVPhysicalDiskImpl>();
            for (VPhysicalDisk physDisk : newDisks)
            {
                allDisks.add(cache.getPhysicalDisk(physDisk));
            }
            // Clear VM internal caches before reading fresh data
            CacheHelper.clearVMInternalCaches();
            // Capacities are refreshed for every disk in the new list, not only for added ones.
            updateHostDisksCapacities(allDisks);
            addedDisks.addAll(CacheHelper.getListDifference(allDisks,
                                                            cache.allPhyDisks));
            removedDisks.addAll(CacheHelper.getListDifference(cache.allPhyDisks,
                                                              allDisks));
            if (!addedDisks.isEmpty() || !removedDisks.isEmpty())
            {
                Map<VHostAttribute, List<String>> newAttributes = null;

                for (CachedVPhysicalDiskImpl addedDisk : addedDisks)
                {
                    addedDisk.refreshDiskPresentations();
                }
                for (CachedVPhysicalDiskImpl removedDisk : removedDisks)
                {
                    removedDisk.refreshPhysicalDiskCache();
                }
                // Uses this wrapper's getSupportedAttributes, so the supported list comes from the
                // cache once it is loaded.
                if (getSupportedAttributes().contains(VHostAttribute.ALLPHYSICALDISKNAMES))
                {
                    List<VHostAttribute> attributeList =
                            Collections.singletonList(VHostAttribute.ALLPHYSICALDISKNAMES);
                    newAttributes = host.getAttributes(attributeList);
                }
                // The cached list is replaced only when something was added or removed; when
                // nothing changed, the previous list object stays in place.
                cache.allPhyDisks = allDisks;
                if (newAttributes != null && !newAttributes.isEmpty())
                {
                    cache.attributes.putAll(newAttributes);
                }
                return allDisks;
            }
            return allDisks;
        }
        catch (Throwable t)
        {
            LoggingHelper.logThrowable(Severity.WARNING,
                                       "Refreshing the host disks failed.",
                                       t.getMessage(), t);
        }
        return Collections.emptyList();
    }

    private void updateHostDisksCapacities(List<CachedVPhysicalDiskImpl> disks)
    {
        for (CachedVPhysicalDiskImpl disk : disks)
        {
            disk.refreshDiskCapacity();
        }
    }

    /**
     * Returns the guests that disappeared from the host, not the full list. With cached [g1, g2]
     * and host [g2, g3], the cache becomes [g2, g3], g3 refreshes its host links, g1 refreshes its
     * own cache, and [g1] is returned. No change, or any failure, yields an empty list with the
     * cache left as it was.
     */
    List<CachedVGuestImpl> refreshHostGuests()
    {
        try
        {
            List<CachedVGuestImpl> allGuests =
                    new ArrayList<CachedVGuestImpl>();
            Map<VHostAttribute, List<String>> newAttributes = null;
            for (VGuest guest : host.getGuests())
            {
                allGuests.add(cache.getGuest(guest));
            }

            List<CachedVGuestImpl> addedGuests =
                    new ArrayList<CachedVGuestImpl>();
            List<CachedVGuestImpl> removedGuests =
                    new ArrayList<CachedVGuestImpl>();
            addedGuests.addAll(CacheHelper.getListDifference(allGuests,
                                                             cache.allGuests));
            removedGuests.addAll(CacheHelper.getListDifference(cache.allGuests,
                                                               allGuests));
            if (addedGuests.isEmpty() && removedGuests.isEmpty())
            {
                return Collections.emptyList();
            }
            else
            {
                // Asks the wrapped host directly for its supported attributes instead of using the
                // cached list.
                if (host.getSupportedAttributes()
                        .contains(VHostAttribute.GUESTNAMES))
                {
                    List<VHostAttribute> attributes =
                            Collections.singletonList(VHostAttribute.GUESTNAMES);
                    newAttributes = host.getAttributes(attributes);
                }
                // The new guest list and the guest-name attribute are stored before the added and
                // removed guests refresh themselves.
                cache.allGuests = allGuests;
                if (newAttributes != null && !newAttributes.isEmpty())
                {
                    cache.attributes.putAll(newAttributes);
                }
            }

            for (CachedVGuestImpl cachedGuest : addedGuests)
            {
                cachedGuest.refreshGuestHosts();
            }
            for (CachedVGuestImpl removedGuest : removedGuests)
            {
                removedGuest.refreshGuestCache();
            }
            return removedGuests;
        }
        catch (Throwable t)
        {
        }
        return Collections.emptyList();
    }

    /**
     * Collects the guest ids, then, when a repopulate factory exists, registers them and updates
     * this host's guests in its mirror cache before adding them here, all while holding that
     * factory's lock. Either path returns what addGuestsToHost returns.
     */
    List<CachedVGuestImpl> registerNewGuests(List<? extends VGuest> guestList)
    {
        List<CachedVGuestImpl> vmList = new ArrayList<CachedVGuestImpl>();
        List<String> guestIds = new ArrayList<String>();
        String url = cachedVC.getUrl();
        String hostId = getIdentifier();
        for (VGuest vm : guestList)
        {
            String guestId = vm.getIdentifier();
            guestIds.add(guestId);
        }

        // Holding factoryLock across both the mirror update and the local add means other code
        // that takes this lock never sees one updated without the other.
        CachedVFactoryImpl mirrorFactory = vf.getRepopulateFactory();
        if (null != mirrorFactory)
        {
            synchronized (mirrorFactory.factoryLock)
            {
                CacheHelper.registerGuestsInRepopulateCache(mirrorFactory, url,
                                                            guestIds);
                CacheHelper.updateHostGuestsinRepopulateCache(mirrorFactory,
                                                              url, hostId);
                vmList = addGuestsToHost(guestList);
            }
        }
        else
        {
            vmList = addGuestsToHost(guestList);
        }
        return vmList;
    }

    /**
     * Returns a wrapper for every guest given, whether new or not; only guests not already in
     * cache.allGuests are appended to it and passed to the datacenter. With cached [g1] and input
     * [g1, g2], the result is [g1, g2] and only g2 is added. cache.allGuests must already be
     * loaded, since it is read and added to directly.
     */
    List<CachedVGuestImpl> addGuestsToHost(List<? extends VGuest> guestList)
    {
        List<CachedVGuestImpl> addedGuests = new ArrayList<CachedVGuestImpl>();
        List<CachedVGuestImpl> vmList = new ArrayList<CachedVGuestImpl>();
        for (VGuest vm : guestList)
        {
            CachedVGuestImpl guest = cachedVC.getCache().getGuest(vm);
            vmList.add(guest);
            if (!cache.allGuests.contains(guest))
            {
                cache.allGuests.add(guest);
                addedGuests.add(guest);
            }
        }

        if (!addedGuests.isEmpty())
        {
            VDatacenter vDatacenter = getVDatacenter();
            CachedVDatacenterImpl cachedDataCenter =
                    (CachedVDatacenterImpl) vDatacenter;
            cachedDataCenter.addGuests(addedGuests);
            // A failure while fetching the guest-name attribute is swallowed here, so the
            // per-guest refresh below still runs.
            try
            {
                Map<VHostAttribute, List<String>> newAttributes = null;
                if (getSupportedAttributes()
                        .contains(VHostAttribute.GUESTNAMES))
                {
                    List<VHostAttribute> attributes =
                            Collections.singletonList(VHostAttribute.GUESTNAMES);
                    newAttributes = host.getAttributes(attributes);
                }
                if (newAttributes != null && !newAttributes.isEmpty())
                {
                    cache.attributes.putAll(newAttributes);
                }
            }
            catch (Throwable t)
            {
            }

            // Each newly added guest refreshes its cache and then has its disks filled in by
            // CacheHelper.
            for (CachedVGuestImpl newGuest : addedGuests)
            {
                newGuest.refreshGuestCache();
                CacheHelper.populateGuestDisks(newGuest);
            }
        }
        return vmList;
    }

    /**
     * Same pattern as registerNewGuests for datastores: the mirror cache is updated under the
     * factory lock before the local add, and both paths return what addDatastoresToHost returns.
     */
    List<CachedVDatastoreImpl> registerNewDatastores(List<? extends VDatastore> datastoreList)
    {
        List<CachedVDatastoreImpl> addedDatastores =
                new ArrayList<CachedVDatastoreImpl>();
        List<String> datastoreIdList = new ArrayList<String>();
        String url = cachedVC.getUrl();
        String hostId = getIdentifier();
        for (VDatastore vDatastore : datastoreList)
        {
            String datastoreId = vDatastore.getIdentifier();
            datastoreIdList.add(datastoreId);
        }

        CachedVFactoryImpl mirrorFactory = vf.getRepopulateFactory();
        if (null != mirrorFactory)
        {
            synchronized (mirrorFactory.factoryLock)
            {
                CacheHelper.registerDatastoresInRepopulateCache(mirrorFactory,
                                                                url,
                                                                datastoreIdList);
                CacheHelper.updateHostDatastoresInRepopulateCache(mirrorFactory,
                                                                  url, hostId);
                addedDatastores = addDatastoresToHost(datastoreList);
            }
        }
        else
        {
            addedDatastores = addDatastoresToHost(datastoreList);
        }
        return addedDatastores;
    }

    /**
     * Needs cache.allDatastores and cache.allPhyDisks to be populated. Any exception is logged,
     * and the datastores collected up to that point are returned.
     */
    List<CachedVDatastoreImpl> addDatastoresToHost(List<? extends VDatastore> datastoreList)
    {
        List<CachedVDatastoreImpl> datastores =
                new ArrayList<CachedVDatastoreImpl>();
        List<CachedVDatastoreImpl> addedDatastores =
                new ArrayList<CachedVDatastoreImpl>();
        try
        {
            for (VDatastore vDatastore : datastoreList)
            {
                CachedVDatastoreImpl datastore =
                        cachedVC.getCache().getDatastore(vDatastore);
                // The membership test keeps a datastore that is already cached from being listed
                // twice or counted as added.
                if (!cache.allDatastores.contains(datastore))
                {
                    addedDatastores.add(datastore);
                    cache.allDatastores.add(datastore);
                }
                datastores.add(datastore);
            }
            if (!addedDatastores.isEmpty())
            {
                // Runs only when at least one datastore is new, before the datastore-name
                // attribute is re-fetched.
                CacheHelper.clearVMInternalCaches();
                Map<VHostAttribute, List<String>> newAttributes = null;

                if (getSupportedAttributes()
                        .contains(VHostAttribute.DATASTORENAMES))
                {
                    List<VHostAttribute> attributes =
                            Collections.singletonList(VHostAttribute.DATASTORENAMES);
                    newAttributes = host.getAttributes(attributes);
                }
                if (newAttributes != null && !newAttributes.isEmpty())
                {
                    cache.attributes.putAll(newAttributes);
                }

                for (CachedVDatastoreImpl addedDatastore : addedDatastores)
                {
                    addedDatastore.refreshDatastoreCache();
                }
                // The datacenter receives only the new datastores, not the whole input list.
                cachedDC.addDatastores(addedDatastores);
                // A HashSet, so a disk backing several new datastores is refreshed once and
                // appended to the host list once.
                Set<CachedVPhysicalDiskImpl> diskList =
                        new HashSet<CachedVPhysicalDiskImpl>();
                for (CachedVDatastoreImpl datastore : addedDatastores)
                {
                    diskList.addAll(datastore.getPhysicalDisks());
                }
                for (CachedVPhysicalDiskImpl disk : diskList)
                {
                    if (!cache.allPhyDisks.contains(disk))
                    {
                        cache.allPhyDisks.add(disk);
                    }
                    // The status refresh runs for every disk behind a new datastore, including
                    // disks the host already listed.
                    disk.refreshDiskStatus();
                }
                cachedVC.addCachedPhysicalDisks(new ArrayList<CachedVPhysicalDiskImpl>(diskList));
            }
        }
        catch (Throwable throwable)
        {
            LoggingHelper.logThrowable(Severity.WARNING,
                                       "Adding datastores to the host failed.",
                                       throwable.getMessage(), throwable);
        }
        return datastores;
    }

    private List<CachedVPhysicalDiskImpl> updateHostPhysicalDisks(List<? extends VPhysicalDisk> physicalDisks)
    {
        // Null or empty input returns an empty list at once, with no mirror update and no refresh
        // of the cached disk list.
        if (null == physicalDisks || physicalDisks.isEmpty())
        {
            return Collections.emptyList();
        }
        List<CachedVPhysicalDiskImpl> allCachedDisks =
                new ArrayList<CachedVPhysicalDiskImpl>();
        String url = cachedVC.getUrl();
        String hostId = getIdentifier();
        CachedVFactoryImpl mirrorFactory = vf.getRepopulateFactory();
        if (null != mirrorFactory)
        {
            // The mirror cache gets the same disks under factoryLock before the local refresh, so
            // both change while the lock is held.
            synchronized (mirrorFactory.factoryLock)
            {
                CacheHelper.updateHostPhysicalDisksInRepopulateCache(mirrorFactory,
                                                                     url,
                                                                     hostId,
                                                                     physicalDisks);
                allCachedDisks = refreshHostDisks(physicalDisks);
            }
        }
        else
        {
            allCachedDisks = refreshHostDisks(physicalDisks);
        }
        return allCachedDisks;
    }

    /**
     * Resolves each datastore by id through the vcenter cache and asks it to refresh its guest
     * list; when a repopulate factory exists, the mirror cache is updated and the refresh runs
     * while that factory's lock is held.
     */
    void refreshDatastoresForNewGuest(List<VDatastore> datastores)
    {
        List<CachedVDatastoreImpl> cachedDatastores =
                new ArrayList<CachedVDatastoreImpl>();
        List<String> datastoreIdList = new ArrayList<String>();
        String url = cachedVC.getUrl();
        for (VDatastore vDatastore : datastores)
        {
            String datastoreId = vDatastore.getIdentifier();
            datastoreIdList.add(datastoreId);
            CachedVDatastoreImpl datastore = cache.getDatastore(datastoreId);
            cachedDatastores.add(datastore);
        }

        CachedVFactoryImpl mirrorFactory = vf.getRepopulateFactory();
        if (null != mirrorFactory)
        {
            synchronized (mirrorFactory.factoryLock)
            {
                CacheHelper.updateDatastoreGuestsInRepopulateCache(mirrorFactory,
                                                                   url,
                                                                   datastoreIdList);
                for (CachedVDatastoreImpl datastore : cachedDatastores)
                {
                    datastore.refreshDatastoreGuests();
                }
            }
        }
        else
        {
            for (CachedVDatastoreImpl datastore : cachedDatastores)
            {
                datastore.refreshDatastoreGuests();
            }
        }
    }

    /**
     * Compares the host's current datastores with the cached ones. With cached [d1, d2] and host
     * [d2, d3], the cache becomes [d2, d3], d3 refreshes its hosts, d1 refreshes its own cache,
     * and [d2, d3] is returned. No change, or any failure, yields an empty list, so callers cannot
     * tell "unchanged" from "failed".
     */
    List<CachedVDatastoreImpl> refreshHostDatastores()
    {
        // Clear VM internal caches before reading fresh data
        CacheHelper.clearVMInternalCaches();
        try
        {
            List<CachedVDatastoreImpl> dsList =
                    new ArrayList<CachedVDatastoreImpl>();
            Map<VHostAttribute, List<String>> newAttributes = null;
            // Copies the host's list before iterating it, so the loop does not work on the list
            // the host returned.
            List<VDatastore> vDatastoreList =
                    new ArrayList<VDatastore>(host.getDatastores());
            for (VDatastore vDatastore : vDatastoreList)
            {
                dsList.add(cache.getDatastore(vDatastore));
            }

            List<CachedVDatastoreImpl> addedDatastores =
                    new ArrayList<CachedVDatastoreImpl>();
            List<CachedVDatastoreImpl> removedDatastores =
                    new ArrayList<CachedVDatastoreImpl>();
            addedDatastores.addAll(CacheHelper.getListDifference(dsList,
                                                                 cache.allDatastores));
            removedDatastores.addAll(CacheHelper.getListDifference(cache.allDatastores,
                                                                   dsList));
            if (addedDatastores.isEmpty() && removedDatastores.isEmpty())
            {
                return Collections.emptyList();
            }
            // As in refreshHostGuests, the supported attributes come straight from the wrapped
            // host rather than from the cache.
            if (host.getSupportedAttributes()
                    .contains(VHostAttribute.DATASTORENAMES))
            {
                List<VHostAttribute> attributes =
                        Collections.singletonList(VHostAttribute.DATASTORENAMES);
                newAttributes = host.getAttributes(attributes);
            }
            cache.allDatastores = dsList;
            if (newAttributes != null && !newAttributes.isEmpty())
            {
                cache.attributes.putAll(newAttributes);
            }
            for (CachedVDatastoreImpl addedDatastore : addedDatastores)
            {
                addedDatastore.refreshDatastoreHosts();
            }
            for (CachedVDatastoreImpl removedDatastore : removedDatastores)
            {
                removedDatastore.refreshDatastoreCache();
            }
            // Disks behind every current datastore, not just the added ones, are merged into the
            // host's disk list and handed to the vcenter, with the HashSet removing duplicates
            // first.
            if (null != dsList && !dsList.isEmpty())
            {
                Set<CachedVPhysicalDiskImpl> diskList =
                        new HashSet<CachedVPhysicalDiskImpl>();
                for (CachedVDatastoreImpl datastore : dsList)
                {
                    diskList.addAll(datastore.getPhysicalDisks());
                }
                for (CachedVPhysicalDiskImpl disk : diskList)
                {
                    if (!cache.allPhyDisks.contains(disk))
                    {
                        cache.allPhyDisks.add(disk);
                    }
                }
                cachedVC.addCachedPhysicalDisks(new ArrayList<CachedVPhysicalDiskImpl>(diskList));
            }
            return dsList;
        }
        catch (Throwable throwable)
        {
        }
        return Collections.emptyList();
    }

    /**
     * Detects only adapters that are new compared with the cached list. When one appears, ports
     * are regrouped by protocol, the supported adapter attributes are fetched once, and the cached
     * adapters, ports and port map are replaced. Returns the new adapters, or an empty list when
     * none appeared or anything failed.
     */
    List<CachedVHostBusAdapterImpl> refreshHostHBAs()
    {
        try
        {
            List<CachedVHostBusAdapterImpl> hbaList =
                    new ArrayList<CachedVHostBusAdapterImpl>();
            List<VHostAttribute> hostAttributes =
                    new ArrayList<VHostAttribute>();
            Map<VHostAttribute, List<String>> newAttributes = null;
            Map<ArrayProtocol, List<WWN>> protocolPorts = null;

            for (VHostBusAdapter vhba : host.getHostBusAdapters())
            {
                CachedVHostBusAdapterImpl hba = cache.getHBA(this, vhba);
                hbaList.add(hba);
            }
            List<CachedVHostBusAdapterImpl> addedHbas =
                    new ArrayList<CachedVHostBusAdapterImpl>(hbaList);
            // Removing every cached adapter from a copy of the fresh list leaves only additions;
            // an adapter that disappeared does not count as a change, and a null cached list would
            // throw and end in the catch.
            addedHbas.removeAll(cache.allHBAs);
            if (addedHbas.isEmpty())
            {
                return Collections.emptyList();
            }
            protocolPorts = new HashMap<ArrayProtocol, List<WWN>>();

            // Seeding every protocol with an empty list lets each port find its list, and stores
            // protocols without ports as empty rather than missing.
            for (ArrayProtocol protocol : ArrayProtocol.values())
            {
                protocolPorts.put(protocol, new ArrayList<WWN>());
            }
            List<WWN> ports = new ArrayList<WWN>(host.getAllHostPorts());
            for (WWN port : ports)
            {
                protocolPorts.get(port.getProtocol()).add(port);
            }

            // Only those of the four adapter-related attributes the host supports are requested,
            // all in a single remote call; none supported means no call.
            List<VHostAttribute> attributes = getSupportedAttributes();
            if (attributes.contains(VHostAttribute.HOSTBUSADAPTERNAMES))
            {
                hostAttributes.add(VHostAttribute.HOSTBUSADAPTERNAMES);
            }
            if (attributes.contains(VHostAttribute.WWNNAMES))
            {
                hostAttributes.add(VHostAttribute.WWNNAMES);
            }
            if (attributes.contains(VHostAttribute.ADAPTERSETTINGS))
            {
                hostAttributes.add(VHostAttribute.ADAPTERSETTINGS);
            }
            if (attributes.contains(VHostAttribute.MPIOSETTINGS))
            {
                hostAttributes.add(VHostAttribute.MPIOSETTINGS);
            }
            if (!hostAttributes.isEmpty())
            {
                newAttributes = host.getAttributes(hostAttributes);
            }
            // All the cache fields are assigned only after every remote call has succeeded, so a
            // failure part-way leaves the previous adapters and ports in place.
            cache.allHBAs = hbaList;
            cache.hostPorts = new ArrayList<WWN>(ports);
            cache.hostPortsByProtocols = protocolPorts;
            if (newAttributes != null && !newAttributes.isEmpty())
            {
                cache.attributes.putAll(newAttributes);
            }
            return addedHbas;
        }
        catch (Throwable t)
        {
        }
        return Collections.emptyList();
    }

    /**
     * Removes the given datastores from this host's list only; a null list on either side makes
     * this a no-op.
     */
    void deleteDatastores(List<CachedVDatastoreImpl> datastoreList)
    {
        if (cache.allDatastores != null && datastoreList != null)
        {
            for (CachedVDatastoreImpl datastore : datastoreList)
            {
                cache.allDatastores.remove(datastore);
            }
        }
    }

    void deleteGuests(List<CachedVGuestImpl> guestList)
    {
        if (cache.allGuests != null && guestList != null)
        {
            cache.allGuests.removeAll(guestList);
        }
    }

    /**
     * Builds each disk's host-scoped id the same way Cache.getPhysicalDisk does (identifier + "_"
     * + disk id), removes those ids from the vcenter cache, and then drops the disks from this
     * host's list if it is loaded.
     */
    void deletePhysicalDisks(List<CachedVPhysicalDiskImpl> diskList)
    {
        if (null != diskList)
        {
            List<String> physicalDiskIdList = new ArrayList<String>();
            for (CachedVPhysicalDiskImpl disk : diskList)
            {
                String id =
                        getIdentifier() + "_" + disk.getCache().getDiskId();
                physicalDiskIdList.add(id);
            }
            cachedVC.deleteCachedPhysicalDisks(physicalDiskIdList);
            if (null != cache.allPhyDisks)
            {
                cache.allPhyDisks.removeAll(diskList);
            }
        }
    }

    /**
     * Translates disk ids into cached disks and removes them everywhere this host refers to them:
     * the mirror cache (under its lock), the host disk list, the path lookup map, every cached
     * datastore, and finally the vcenter cache.
     */
    void deletePhysicalDisksById(List<String> diskIdList)
    {
        List<CachedVPhysicalDiskImpl> diskList =
                new ArrayList<CachedVPhysicalDiskImpl>();
        List<String> physicalDiskIdList = new ArrayList<String>();
        List<String> hostLookUpIdList = new ArrayList<String>();
        String hostId = getIdentifier();
        String url = cachedVC.getUrl();
        CachedVFactoryImpl mirrorFactory = vf.getRepopulateFactory();
        if (null != mirrorFactory)
        {
            synchronized (mirrorFactory.factoryLock)
            {
                CacheHelper.deleteHostPhysicalDisksInRepopulateCache(mirrorFactory,
                                                                     url,
                                                                     hostId,
                                                                     diskIdList);
            }
        }

        // Each id is resolved through the vcenter cache here, which is why the vcenter entries are
        // deleted only at the end; deleting them first would make these lookups miss.
        for (String diskId : diskIdList)
        {
            physicalDiskIdList.add(hostId + "_" + diskId);
            CachedVPhysicalDiskImpl disk = cache.getPhysicalDisk(diskId);
            if (disk != null)
            {
                // A disk reachable through several initiator, target and LUN paths has several
                // lookup keys, and all of them are collected.
                hostLookUpIdList.addAll(getHostDiskLookupKey(disk));
                disk.deleteAllCachedPresentations();
                diskList.add(disk);
            }
        }
        if (null != cache.allPhyDisks)
        {
            cache.allPhyDisks.removeAll(diskList);
        }

        for (String hostLookupKey : hostLookUpIdList)
        {
            cache.hostDiskLookup.remove(hostLookupKey);
        }

        if (cache.allDatastores != null && !cache.allDatastores.isEmpty())
        {
            // Iterates a copy, so changes to cache.allDatastores made while the loop runs do not
            // disturb it.
            List<CachedVDatastoreImpl> datastores =
                    new ArrayList<CachedVDatastoreImpl>(cache.allDatastores);
            for (CachedVDatastoreImpl dstore : datastores)
            {
                dstore.deleteCachedPhysicalDisks(diskList);
            }
        }
        cachedVC.deleteCachedPhysicalDisks(physicalDiskIdList);
    }

    /**
     * Linear scan of the path map comparing values by equals; it returns an empty list when the
     * disk was never stored through addPhysicalDisk.
     */
    private List<String> getHostDiskLookupKey(CachedVPhysicalDiskImpl disk)
    {
        List<String> foundIds = new ArrayList<String>();
        for (Map.Entry<String, CachedVPhysicalDiskImpl> entry : cache.hostDiskLookup
                .entrySet())
        {
            if (entry.getValue().equals(disk))
            {
                foundIds.add(entry.getKey());
            }
        }
        return foundIds;
    }

    /**
     * Lazily loads the host's disks once, maps each to its shared wrapper, and returns the cached
     * list object itself on every later call.
     */
    @Override
    public List<CachedVPhysicalDiskImpl> getAllPhysicalDisks()
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        List<CachedVPhysicalDiskImpl> result = cache.getAllPhysicalDisks();
        if (null == result)
        {
            result = new ArrayList<CachedVPhysicalDiskImpl>();
            List<VPhysicalDisk> vpdList =
                    new ArrayList<VPhysicalDisk>(host.getAllPhysicalDisks());
            for (VPhysicalDisk disk : vpdList)
            {
                result.add(cache.getPhysicalDisk(disk));
            }
            cache.setPhysicalDisks(result);
        }
        return result;
    }

    /**
     * Splits the request into cached and missing attributes and fetches the missing ones in a
     * single remote call. Asking for [A, B] with only A cached sends just [B] to the host; B's
     * values go into both the result and the cache. Nothing is fetched when everything is cached.
     */
    @Override
    public Map<VHostAttribute, List<String>> getAttributes(List<VHostAttribute> attributes)
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        Map<VHostAttribute, List<String>> map =
                new HashMap<VHostAttribute, List<String>>();
        List<VHostAttribute> remoteAttributes =
                new ArrayList<VHostAttribute>();
        for (VHostAttribute key : attributes)
        {
            List<String> values = cache.getAttribute(key);
            if (null == values)
            {
                remoteAttributes.add(key);
            }
            else
            {
                map.put(key, values);
            }
        }
        if (!remoteAttributes.isEmpty())
        {
            Map<VHostAttribute, List<String>> remAttributes =
                    host.getAttributes(remoteAttributes);
            map.putAll(remAttributes);
            cache.setAttributes(remAttributes);
        }
        return map;
    }

    /**
     * Looks in the vcenter cache by id first; on a miss it asks the host, wraps a non-null answer
     * through the vcenter cache, and returns null when the host has nothing.
     */
    @Override
    public CachedVDatastoreImpl getDatastore(String identifier)
            throws VConnectionFailureException, VInvalidNameException,
                   VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        CachedVDatastoreImpl result = cache.getDatastore(identifier);
        if (null == result)
        {
            VDatastore vDatastore = host.getDatastore(identifier);
            if (null != vDatastore)
            {
                result = cache.getDatastore(vDatastore);
            }
        }
        return result;
    }

    @Override
    public List<CachedVDatastoreImpl> getDatastores()
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        List<CachedVDatastoreImpl> result = cache.getAllDatastores();
        if (null == result)
        {
            result = new ArrayList<CachedVDatastoreImpl>();
            List<VDatastore> ordsList =
                    new ArrayList<VDatastore>(host.getDatastores());
            for (VDatastore datastore : ordsList)
            {
                result.add(cache.getDatastore(datastore));
            }
            cache.setDatastores(result);
        }
        return result;
    }

    /**
     * Checks this host's name map first; on a miss the host's adapter is wrapped and registered
     * under its own name, so later calls hit the map.
     */
    @Override
    public CachedVHostBusAdapterImpl getHostBusAdapter(String name)
            throws VConnectionFailureException, VInvalidNameException,
                   VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        CachedVHostBusAdapterImpl hba = cache.getHBA(name);
        if (null == hba)
        {
            VHostBusAdapter vHba = host.getHostBusAdapter(name);
            if (null != vHba)
            {
                hba = cache.getHBA(this, vHba);
            }
        }
        return hba;
    }

    /**
     * On the first call every adapter the host reports is wrapped through the get-or-create
     * getHBA, so the list and the name map hold the same wrappers.
     */
    @Override
    public List<CachedVHostBusAdapterImpl> getHostBusAdapters()
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        List<CachedVHostBusAdapterImpl> result = cache.getAllHostBusAdapters();
        if (null == result)
        {
            result = new ArrayList<CachedVHostBusAdapterImpl>();
            for (VHostBusAdapter oHba : host.getHostBusAdapters())
            {
                result.add(cache.getHBA(this, oHba));
            }
            cache.setHBAs(result);
        }
        return result;
    }

    /**
     * On the first call a copy of the host's port list is stored, and that same list is returned
     * on every later call.
     */
    @Override
    public List<? extends WWN> getAllHostPorts()
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }
        List<WWN> result = cache.getHostPorts();

        if (null == result)
        {
            result = new ArrayList<WWN>();
            result.addAll(host.getAllHostPorts());
            cache.setHostPorts(result);
        }
        return result;
    }

    /**
     * Collects cached ports per protocol and fetches the missing protocols in one call. Asking for
     * [P1, P2] with only P1 cached returns P1's cached ports followed by the ports fetched for P2;
     * P2 is then stored, even as an empty list, so the next request for it makes no remote call.
     */
    @Override
    public List<? extends WWN> getHostPorts(List<ArrayProtocol> protocols)
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }
        List<WWN> result = new ArrayList<WWN>();
        List<ArrayProtocol> missingProtocols = new ArrayList<ArrayProtocol>();

        for (ArrayProtocol protocol : protocols)
        {
            List<WWN> ports = cache.getProtocolPorts(protocol);
            if (null == ports)
            {
                missingProtocols.add(protocol);
            }
            else
            {
                result.addAll(ports);
            }
        }
        if (!missingProtocols.isEmpty())
        {
            Map<ArrayProtocol, List<WWN>> portsByProtocol =
                    new HashMap<ArrayProtocol, List<WWN>>();
            List<WWN> missingPorts =
                    new ArrayList<WWN>(host.getHostPorts(missingProtocols));
            // initializes map for cache
            for (WWN port : missingPorts)
            {
                ArrayProtocol proc = port.getProtocol();
                if (!portsByProtocol.containsKey(proc))
                {
                    portsByProtocol.put(proc, new ArrayList<WWN>());
                }
                portsByProtocol.get(proc).add(port);
            }
            // makes sure empty lists are included in cache
            for (ArrayProtocol protocol : missingProtocols)
            {
                if (!portsByProtocol.containsKey(protocol))
                {
                    portsByProtocol.put(protocol, new ArrayList<WWN>());
                }
            }
            cache.addProtocolPorts(portsByProtocol);
            result.addAll(missingPorts);
        }
        return result;
    }

    /**
     * Uses the variant that throws unchecked because this method declares no checked exception;
     * the identifier is fetched once and then served from the cache.
     */
    @Override
    public String getIdentifier()
    {
        if (isInvalid)
        {
            getNewValidHostNoException();
        }

        String id = cache.getIdentifier();
        if (null == id)
        {
            id = host.getIdentifier();
            cache.setIdentifier(id);
        }
        return id;
    }

    /**
     * The id is scoped to this host by Cache.getPhysicalDisk; on a miss the host is asked and its
     * disk is wrapped through the vcenter cache, and null is returned when the host has no such
     * disk.
     */
    @Override
    public CachedVPhysicalDiskImpl getPhysicalDisk(String identifier)
            throws VConnectionFailureException, VInvalidNameException,
                   VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        CachedVPhysicalDiskImpl result = cache.getPhysicalDisk(identifier);
        if (null == result)
        {
            VPhysicalDisk vpd = host.getPhysicalDisk(identifier);
            if (null != vpd)
            {
                result = cache.getPhysicalDisk(vpd);
            }
        }
        return result;
    }

    /**
     * Fetched once from the host and stored as returned; the refresh methods and addGuestsToHost
     * consult this list.
     */
    @Override
    public List<VHostAttribute> getSupportedAttributes()
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        List<VHostAttribute> result = cache.getSupportedAttributes();
        if (null == result)
        {
            result = host.getSupportedAttributes();
            cache.setSupportedAttributes(result);
        }
        return result;
    }

    /**
     * The constructor always sets the datacenter, so the host is asked only after the reference
     * has been cleared.
     */
    @Override
    public CachedVDatacenterImpl getVDatacenter()
    {
        if (isInvalid)
        {
            getNewValidHostNoException();
        }

        if (cachedDC == null)
        {
            VDatacenter dc = host.getVDatacenter();
            if (dc != null)
            {
                cachedDC = cache.getDatacenter(vf, dc);
            }
        }
        return cachedDC;
    }

    /**
     * Resolves the guest id through the vcenter cache; on a miss the host is asked and its guest
     * is wrapped, and null is returned when the host has no such guest.
     */
    @Override
    public CachedVGuestImpl getGuest(String guestId)
            throws VConnectionFailureException, VNoLongerExistsException,
                   VInvalidNameException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        CachedVGuestImpl vmImpl = cache.getGuest(guestId);
        if (vmImpl == null)
        {
            VGuest guest = host.getGuest(guestId);
            if (guest != null)
            {
                vmImpl = cache.getGuest(guest);
            }
        }

        return vmImpl;
    }

    /**
     * On the first call the host's guests are wrapped through the vcenter cache and stored; later
     * calls return that same list.
     */
    @Override
    public List<CachedVGuestImpl> getGuests()
            throws VConnectionFailureException, VNoLongerExistsException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }

        List<CachedVGuestImpl> result = cache.getAllGuests();
        if (null == result)
        {
            result = new ArrayList<CachedVGuestImpl>();
            List<VGuest> ogNames = new ArrayList<VGuest>(host.getGuests());
            for (VGuest vmImpl : ogNames)
            {
                result.add(cache.getGuest(vmImpl));
            }
            cache.setGuests(result);
        }
        return result;
    }

    /**
     * Like getIdentifier, it revives the wrapper without checked exceptions and caches the name
     * after the first fetch.
     */
    @Override
    public String getName()
    {
        if (isInvalid)
        {
            getNewValidHostNoException();
        }

        String result = cache.getName();
        if (null == result)
        {
            result = host.getName();
            cache.setName(result);
        }
        return result;
    }

    /**
     * Delegates to the wrapped host so it agrees with equals, which compares wrapped hosts.
     */
    @Override
    public int hashCode()
    {
        return host.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj instanceof CachedVHostImpl)
        {
            CachedVHostImpl oHost = (CachedVHostImpl) obj;
            if (host.equals(oHost.host))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * The constructor sets the vcenter from the datacenter, so the host is asked only after the
     * reference has been cleared.
     */
    @Override
    public CachedVCenterImpl getVCenter()
    {
        if (isInvalid)
        {
            getNewValidHostNoException();
        }

        if (cachedVC == null)
        {
            VCenter vc = host.getVCenter();
            if (vc != null)
            {
                cachedVC = cache.getVCenter(vf, vc);
            }
        }

        return cachedVC;
    }

    /**
     * Synchronized with the other create and import calls on this wrapper. Cached disk wrappers
     * are unwrapped before the host call, and the datastores it returns are registered here and in
     * any mirror cache; the returned list holds cached wrappers.
     */
    @Override
    public synchronized List<VDatastore> importDatastores(List<String> volIds,
                                                          List<VPhysicalDisk> origDeleteVols,
                                                          String newDatastoreNamePrefix)
            throws VConnectionFailureException, ImportDatastoreFailedException,
                   VInvalidParameterException, VersionNotSupportedException,
                   VNotAuthorizedException
    {
        List<VPhysicalDisk> deleteVols =
                CacheHelper.getUnwrappedPhysicalDisks(origDeleteVols);
        List<VDatastore> originalDatastores =
                host.importDatastores(volIds, deleteVols,
                                      newDatastoreNamePrefix);
        List<VDatastore> ordsList = new ArrayList<VDatastore>();

        // Register the new datastores, also in the repopulate cache
        ordsList.addAll(registerNewDatastores(originalDatastores));
        return ordsList;
    }

    @Override
    public synchronized VGuest importVM(VGuest origVmImpl, String newVmNamePrefix,
                                        List<VDatastore> dsToDelete,
                                        List<VDatastore> dsToImport,
                                        List<VPhysicalDisk> pdsToDelete,
                                        List<VPhysicalDisk> pdsToImport,
                                        String annotation, boolean isGVMEnabled,
                                        String gvmToken)
            throws VConnectionFailureException, CloneVmFailedException,
                   VersionNotSupportedException, CannotCustomizeVMException,
                   VNotAuthorizedException
    {
        List<VDatastore> unwrappedDSToDelete =
                CacheHelper.getUnwrappedDatastores(dsToDelete);
        List<VDatastore> unwrappedDsToImport =
                CacheHelper.getUnwrappedDatastores(dsToImport);
        List<VPhysicalDisk> unwrappedPdsToDelete =
                CacheHelper.getUnwrappedPhysicalDisks(pdsToDelete);
        List<VPhysicalDisk> unwrappedPDsToImport =
                CacheHelper.getUnwrappedPhysicalDisks(pdsToImport);
        // A guest that is not a cached wrapper is passed through unchanged; a null guest stays
        // null.
        VGuest untrapped = null;
        if (origVmImpl != null)
        {
            if (origVmImpl instanceof CachedVGuestImpl)
            {
                untrapped = ((CachedVGuestImpl) origVmImpl).getWrappedObject();
            }
            else
            {
                untrapped = origVmImpl;
            }
        }
        VGuest vmImpl = null;
        try
        {
            vmImpl =
                    host.importVM(untrapped, newVmNamePrefix,
                                  unwrappedDSToDelete, unwrappedDsToImport,
                                  unwrappedPdsToDelete, unwrappedPDsToImport,
                                  annotation, isGVMEnabled, gvmToken);
        }
        catch (CannotCustomizeVMException cco)
        {
            // The exception names a guest by id. If the factory can resolve it, the guest is
            // registered here and the imported datastores refresh their guests before the
            // exception is rethrown, so the cache already includes that guest.
            String id = cco.getUncustomizedGuestId();
            String url = cachedVC.getUrl();
            CachedVGuestImpl guest = vf.getVGuest(url, id);
            if (null != guest)
            {
                registerNewGuests(Collections.singletonList(guest));
                refreshDatastoresForNewGuest(unwrappedDsToImport);
            }
            throw cco;
        }

        // Returns the cached wrapper of the imported guest, or null when the host returned none.
        List<CachedVGuestImpl> cachedVmImplList = null;
        CachedVGuestImpl guest = null;
        if (vmImpl != null)
        {
            cachedVmImplList =
                    registerNewGuests(Collections.singletonList(vmImpl));
            refreshDatastoresForNewGuest(unwrappedDsToImport);
            if (!cachedVmImplList.isEmpty())
            {
                guest = cachedVmImplList.get(0);
            }
        }

        return guest;
    }

    /**
     * Same flow as importDatastores: unwrap the cleanup disks, create the datastores on the host,
     * then register the results locally and in any mirror cache.
     */
    @Override
    public synchronized List<VDatastore> createDatastores(List<String> diskIds,
                                                          List<VPhysicalDisk> cleanuplist,
                                                          String namePrefix)
            throws VConnectionFailureException,
                   CannotCreateDatastoresException, VInvalidParameterException,
                   VersionNotSupportedException, VNotAuthorizedException
    {
        List<VPhysicalDisk> deleteVols =
                CacheHelper.getUnwrappedPhysicalDisks(cleanuplist);
        List<VDatastore> originalDatastores =
                host.createDatastores(diskIds, deleteVols, namePrefix);

        List<VDatastore> ordsList = new ArrayList<VDatastore>();
        // Register the new datastores, also in the repopulate cache
        ordsList.addAll(registerNewDatastores(originalDatastores));
        return ordsList;
    }

    /**
     * The template, when given, must be a cached guest wrapper because it is cast without a check.
     * A null datastore list raises a localized CannotCreateVMException before any call to the
     * host; other datastores are unwrapped when cached and passed as they are otherwise.
     */
    @Override
    public synchronized List<? extends VGuest> createVMsFromTemplate(VGuest template,
                                                                     List<VDatastore> origVDList,
                                                                     List<String> vmNames,
                                                                     String rdmVersion,
                                                                     boolean isGVMEnabled,
                                                                     String gvmToken)
            throws VConnectionFailureException, CannotCreateVMException,
                   VInvalidParameterException, VersionNotSupportedException,
                   VNotAuthorizedException
    {
        VGuest untrapped = null;

        if (template != null)
        {
            CachedVGuestImpl cvg = (CachedVGuestImpl) template;
            untrapped = cvg.getWrappedObject();
        }

        List<VDatastore> datastores;
        if (origVDList != null)
        {
            datastores = new ArrayList<VDatastore>();
            for (VDatastore cvd : origVDList)
            {
                if (cvd instanceof CachedVDatastoreImpl)
                {
                    CachedVDatastoreImpl cvd1 = (CachedVDatastoreImpl) cvd;
                    datastores.add(cvd1.getWrappedObject());
                }
                else
                {
                    datastores.add(cvd);
                }
            }
        }
        else
        {
            String errMessage =
                    InternationalHelper
                            .getInternationString(InternationalStringConstants.CachedVClusterImpl_VMCreationError,
                                                  vmNames);
            throw new CannotCreateVMException(errMessage);
        }
        List<? extends VGuest> vmList =
                host.createVMsFromTemplate(untrapped, datastores, vmNames,
                                           rdmVersion, isGVMEnabled, gvmToken);

        List<CachedVGuestImpl> ordsList = new ArrayList<CachedVGuestImpl>();
        // Register the new guests, also in the repopulate cache
        ordsList.addAll(registerNewGuests(vmList));
        // Runs after the new guests are registered, so the datastores pick up the guests that now
        // live on them.
        refreshDatastoresForNewGuest(datastores);
        return ordsList;
    }

    /**
     * Does not check isInvalid. The rescanned disks update the cached disk list through
     * updateHostPhysicalDisks; the result is empty when the rescan returns nothing or the refresh
     * fails.
     */
    @Override
    public List<VPhysicalDisk> rescanHBAs(List<WWN> targetsToScan)
            throws VConnectionFailureException
    {
        List<? extends VPhysicalDisk> diskList = host.rescanHBAs(targetsToScan);
        List<VPhysicalDisk> cachedPDList = new ArrayList<VPhysicalDisk>();
        cachedPDList.addAll(updateHostPhysicalDisks(diskList));
        return cachedPDList;
    }

    /**
     * Serves the disk from the path map when that initiator, target and LUN combination was seen
     * before; otherwise it asks the host, wraps the answer through the vcenter cache and stores it
     * under that combination unless the wrapper is null.
     */
    @Override
    public VPhysicalDisk getPhysicalDisk(WWN initiatorPort, WWN targetPort,
                                         long lunID)
            throws VConnectionFailureException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }
        CachedVPhysicalDiskImpl physicalDisk =
                cache.getPhysicalDisk(initiatorPort, targetPort, lunID);
        if (null == physicalDisk)
        {
            VPhysicalDisk vpd =
                    host.getPhysicalDisk(initiatorPort, targetPort, lunID);
            physicalDisk = cachedVC.getCache().getPhysicalDisk(vpd);
            cache.addPhysicalDisk(initiatorPort, targetPort, lunID,
                                  physicalDisk);
        }
        return physicalDisk;
    }

    /**
     * The boxed cache value tells "not yet asked" (null) apart from false, so the host is asked
     * only once per Cache.
     */
    @Override
    public boolean isProvisioningSupported()
            throws VConnectionFailureException
    {
        if (isInvalid)
        {
            getNewValidHostNoException();
        }
        if (null != cache.isProvisioningSupported())
        {
            return cache.isProvisioningSupported();
        }
        boolean supported = host.isProvisioningSupported();
        cache.setProvisioningSupport(supported);
        return supported;
    }

    /**
     * Not cached: every call asks the wrapped host, so the power state is always current.
     */
    @Override
    public boolean isPoweredOn() throws VConnectionFailureException
    {
        return host.isPoweredOn();
    }

    /**
     * Lets callers report deleted disks by id; removal runs through deletePhysicalDisksById.
     */
    @Override
    public void notifyDeletionOfPhysicalDisks(List<String> deletedDiskIds)
    {
        deletePhysicalDisksById(deletedDiskIds);
    }

    /**
     * Not cached: every call asks the wrapped host.
     */
    @Override
    public boolean isAccessible() throws VConnectionFailureException
    {
        return host.isAccessible();
    }

    /**
     * Shares the path map with getPhysicalDisk(WWN, WWN, long), so a disk stored by either method
     * for the same initiator, target and LUN is returned by both without another call to the host.
     */
    @Override
    public VPhysicalDisk getDatastoreDisk(WWN initiatorPort, WWN targetPort,
                                          long lunID)
            throws VConnectionFailureException
    {
        if (isInvalid)
        {
            getNewValidHost();
        }
        CachedVPhysicalDiskImpl physicalDisk =
                cache.getPhysicalDisk(initiatorPort, targetPort, lunID);
        if (null == physicalDisk)
        {
            VPhysicalDisk vpd =
                    host.getDatastoreDisk(initiatorPort, targetPort, lunID);
            physicalDisk = cachedVC.getCache().getPhysicalDisk(vpd);
            cache.addPhysicalDisk(initiatorPort, targetPort, lunID,
                                  physicalDisk);
        }
        return physicalDisk;
    }
}
