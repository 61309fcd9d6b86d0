package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.populate.Populatable;
import com.hp.asi.core.api.vm.CannotDeleteVMException;
import com.hp.asi.core.api.vm.CannotRegisterPluginException;
import com.hp.asi.core.api.vm.ManagedVCenter;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VObject;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vm.VTaskException;
import com.hp.asi.core.api.vm.enums.VTaskState;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@code VFactory} used to cache older object structures for
 * and during repopulate.
 * 
 */
public class CachedVFactoryImpl implements VFactory,
        Populatable<CachedVFactoryImpl> {

    /**
    * Used to cache older object structures for and during repopulate.
    */
    private CachedVFactoryImpl repopulateVFactory = null;

    /**
     * Used to cache older object structures for and during partial repopulate.
     */
    private Map<String, CachedVFactoryImpl> partialFactories =
            new HashMap<String, CachedVFactoryImpl>();

    /**
     * Maps each partial repopulate factory to the identifiers it was started
     * for.
     */
    private Map<CachedVFactoryImpl, List<String>> partialFactoryIdentifiers =
            new HashMap<CachedVFactoryImpl, List<String>>();

    /**
     * Keeps a count of the number of factories, used to implement distinct
     * equals and hashCode methods.
     */
    private static int factoryCount = 0;

    /**
     * Stores an assigned identification for this factory, so it's easy to
     * determine factory equality and, in turn, a basis for overriding equals.
     */
    private int factoryId;

    /**
     * This is the lock that is used to synchronize access to the factory.
     */
    final Object factoryLock = new Object();

    /**
     * The {@code VFactory} used to build the object.
     */
    private final VFactory vf;

    /**
     * This method is used to handle any exceptions that might have been cached
     * by the system.
     * @param ex
     *            the {@code Exception}.
     * @throws VConnectionFailureException
     *             if the {@code Exception} is a
     *             {@code VConnectionFailureException}.
     * @throws VNoLongerExistsException
     *             if the {@code Exception} is a
     *             {@code VNoLongerExistsException}.
     */
    public static void handleException(Exception ex)
            throws VConnectionFailureException, VNoLongerExistsException {
        // A null argument means no exception was cached, so the method returns normally.
        if (ex == null) {
            return;
        }

        String message = ex.getMessage();
        String exceptionMessage = "Cached an exception: " + message;
        String messageToDebug = "Returning cached exception";
        String message2 = "The original exception was " + message;

        LoggingHelper.logException(Severity.DEBUG, messageToDebug, message2, ex);

        // Only these two types are rethrown, wrapped with a prefix: a cached message "timeout"
        // becomes "Cached an exception: timeout". Any other exception is logged and then ignored.
        if (ex instanceof VConnectionFailureException) {
            throw new VConnectionFailureException(exceptionMessage, ex);
        }

        if (ex instanceof VNoLongerExistsException) {
            throw new VNoLongerExistsException(exceptionMessage, ex);
        }
    }

    /**
     * This class stores the little cache that the {@code CachedVFactoryImpl}
     * uses.
     */
    class Cache {
        /**
         * Used as cache for all the vCenters.
         */
        private List<CachedVCenterImpl> allVCenters = null;

        /**
         * Used to cache the vCenters. The key is the URL of the VCenter.
         */
        Map<String, CachedVCenterImpl> vCentersByName =
                new HashMap<String, CachedVCenterImpl>();

        /**
         * Used to cache the managed vCenters.
         * 
         * The key to search by is the name of the VCenter.
         */
        Map<String, CachedManagedVCenterImpl> managedVCenterByName =
                new HashMap<String, CachedManagedVCenterImpl>();

        /**
         * This method will return the {@code CachedVCenterImpl}, or
         * {@code null}.
         * 
         * @param vCenterName
         *            the name of the {@code VCenter}.
         * @return the {@code CachedVCenterImpl}, or {@code null}.
         */
        public CachedVCenterImpl getVCenter(String vCenterName) {
            return vCentersByName.get(vCenterName);
        }

        /**
         * This method returns the cached object, making room for it if need be.
         * 
         * @param cachedVFImpl
         *            the {@code CachedVFactory} that has created the
         *            {@code CachedVCenterImpl}, if need be.
         * @param vCenterToUse
         *            the {@code VCenter} that is to be used.
         * @return the cached object.
         */
        public synchronized CachedVCenterImpl getVCenter(
                CachedVFactoryImpl cachedVFImpl, VCenter vCenterToUse) {
            CachedVCenterImpl cachedVCenter;
            // vCenters are keyed by URL, and lookups by name use the same map, so callers must
            // pass the URL. Checking and inserting under the cache's monitor means one
            // CachedVCenterImpl per URL among synchronized callers.
            String name = vCenterToUse.getUrl();

            cachedVCenter = getVCenter(name);

            if (cachedVCenter == null) {
                cachedVCenter =
                        new CachedVCenterImpl(cachedVFImpl, vCenterToUse);
                vCentersByName.put(name, cachedVCenter);
            }

            return cachedVCenter;
        }

        /**
         * This method returns the cached {@code ManagedVCenter}, making room
         * for it if need be.
         * 
         * @param vCenterToUse
         *            the {@code ManagedVCenter} that is to be used.
         * @return the cached object.
         */
        public synchronized CachedManagedVCenterImpl getManagedVC(
                ManagedVCenter vCenterToUse) {
            CachedManagedVCenterImpl mvc;
            String name = vCenterToUse.getName();

            mvc = managedVCenterByName.get(name);

            if (mvc == null) {
                mvc = new CachedManagedVCenterImpl(vCenterToUse);
                managedVCenterByName.put(name, mvc);
            }
            return mvc;
        }

        /**
         * This method returns the {@code CachedVHostImpl}. This method will
         * return {@code null}, if not found.
         * 
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param hostName
         *            the identifier of the {@code VHost}.
         * @return the {@code CachedVHostImpl}, or {@code null}.
         */
        public CachedVHostImpl getHost(String vCenterName, String hostName) {
            CachedVHostImpl host = null;
            CachedVCenterImpl vCenter = vCentersByName.get(vCenterName);

            // An unknown vCenter yields null here; nothing is fetched or created.
            if (vCenter != null) {
                host =
                        vCenter.getCache().hostsById.get(hostName);
            }

            return host;
        }

        /**
         * This method returns the cached object, making room for it if need be.
         * 
         * @param cachedVFImpl
         *            the {@code CachedVFactory} that has created the
         *            {@code CachedVHostImpl}.
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param host
         *            the {@code VHost} to store.
         * @return the cached object.
         */
        public CachedVHostImpl getHost(CachedVFactoryImpl cachedVFImpl,
                String vCenterName, VHost host) {
            CachedVCenterImpl vCenterImpl;
            vCenterImpl = vCentersByName.get(vCenterName);

            // When no vCenter is cached under vCenterName, the one built here is keyed by the URL
            // of host.getVCenter(), not by vCenterName.
            if (vCenterImpl == null) {
                vCenterImpl =
                        getVCenter(cachedVFImpl, host.getVCenter());
            }

            return vCenterImpl.getCache().getHost(host);
        }

        /**
         * This method returns the {@code CachedVClusterImpl}. This method will
         * return {@code null}, if not found.
         * 
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param clusterName
         *            the identifier of the {@code VCluster}.
         * @return the {@code CachedVClusterImpl}, or {@code null}.
         */
        public CachedVClusterImpl getCluster(String vCenterName,
                String clusterName) {
            CachedVClusterImpl cluster = null;
            CachedVCenterImpl vCenterImpl;
            vCenterImpl = vCentersByName.get(vCenterName);

            if (vCenterImpl != null) {
                cluster =
                        vCenterImpl.getCache().clustersById.get(clusterName);
            }

            return cluster;
        }

        /**
         * This method returns the cached object, making room for it if need be.
         * 
         * @param cachedVFImpl
         *            the {@code CachedVFactory} that has created the
         *            {@code CachedVClusterImpl}.
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param cluster
         *            the {@code VCluster} to store.
         * @return the cached object.
         */
        public CachedVClusterImpl getCluster(CachedVFactoryImpl cachedVFImpl,
                String vCenterName, VCluster cluster) {
            CachedVCenterImpl vCenterImpl;
            vCenterImpl = vCentersByName.get(vCenterName);

            // Same rule as getHost: a missing parent vCenter is created from the cluster's own
            // vCenter and keyed by its URL.
            if (vCenterImpl == null) {
                vCenterImpl =
                        getVCenter(cachedVFImpl, cluster.getVCenter());
            }

            return vCenterImpl.getCache().getCluster(cluster);
        }

        /**
         * Returns all the cached {@code CachedVCenterImpl} objects. This method
         * will return {@code null}, if none are cached.
         * 
         * @return a list of all the cached {@code CachedVCenterImpl} objects,
         *         or {@code null}.
         */
        public List<CachedVCenterImpl> getAllVCenters() {
            return allVCenters;
        }

        /**
         * This method returns the {@code CachedVDatastoreImpl}. This method
         * will return {@code null}, if not found.
         * 
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param datastoreName
         *            the identifier of the {@code VDatastore}.
         * @return the {@code CachedVDatastoreImpl}, or {@code null}.
         */
        public CachedVDatastoreImpl getDatastore(String vCenterName,
                String datastoreName) {
            CachedVDatastoreImpl datastore = null;
            CachedVCenterImpl vCenterImpl;

            vCenterImpl = vCentersByName.get(vCenterName);

            if (vCenterImpl != null) {
                datastore =
                        vCenterImpl.getCache().datastoresById.get(datastoreName);
            }

            return datastore;
        }

        /**
         * This method returns the cached object, making room for it if need be.
         * 
         * @param cachedVFImpl
         *            the {@code CachedVFactory} that has created the
         *            {@code CachedVDatastoreImpl}.
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param datastore
         *            the {@code VDatastore} to store.
         * @return the cached object.
         */
        public CachedVDatastoreImpl getDatastore(
                CachedVFactoryImpl cachedVFImpl, String vCenterName,
                VDatastore datastore) {
            CachedVCenterImpl vCenterImpl;
            vCenterImpl = vCentersByName.get(vCenterName);

            // Same rule as getHost: a missing parent vCenter is created from the datastore's own
            // vCenter and keyed by its URL.
            if (vCenterImpl == null) {
                vCenterImpl =
                        getVCenter(cachedVFImpl, datastore.getVCenter());
            }

            return vCenterImpl.getCache().getDatastore(datastore);
        }

        /**
         * This method returns the {@code CachedVGuestImpl}. This method will
         * return {@code null}, if not found.
         * 
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param guestName
         *            the identifier of the {@code VGuest}.
         * @return the {@code CachedVGuestImpl}, or {@code null}.
         */
        public CachedVGuestImpl getGuest(String vCenterName, String guestName) {
            CachedVGuestImpl guest = null;
            CachedVCenterImpl vCenterImpl;
            vCenterImpl = vCentersByName.get(vCenterName);

            if (vCenterImpl != null) {
                guest =
                        vCenterImpl.getCache().guestsById.get(guestName);
            }

            return guest;
        }

        /**
         * This method returns the cached object, making room for it if need be.
         * 
         * @param cachedVFImpl
         *            the {@code CachedVFactory} that has created the
         *            {@code CachedVGuestImpl}.
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param guest
         *            the {@code VGuest} to store.
         * @return the cached object.
         */
        public CachedVGuestImpl getGuest(CachedVFactoryImpl cachedVFImpl,
                String vCenterName, VGuest guest) {
            CachedVCenterImpl vCenterImpl;
            vCenterImpl = vCentersByName.get(vCenterName);

            // Same rule as getHost: a missing parent vCenter is created from the guest's own
            // vCenter and keyed by its URL.
            if (vCenterImpl == null) {
                // make the room.
                vCenterImpl =
                        getVCenter(cachedVFImpl, guest.getVCenter());
            }

            return vCenterImpl.getCache().getGuest(guest);
        }

        /**
         * This method sets the cached {@code CachedVCenterImpl} objects. Should
         * a list of {@code CachedVCenterImpl} be provided, it will override any
         * existing list or values.
         * 
         * @param vCenters
         *            the {@code CachedVCenterImpl} objects to set. Please note,
         *            this list may contain {@code null}, or be {@code null}.
         */
        public void setVCenters(List<CachedVCenterImpl> vCenters) {
            // The list replaces the previous one as given, and null marks the vCenters as not
            // loaded again.
            allVCenters = vCenters;
        }

        /**
         * This method returns the {@code CachedVDatacenterImpl}. This method
         * will return {@code null}, if not found.
         * 
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param datacenterName
         *            the name of the {@code VDatacenter}.
         * @return the {@code CachedVDatacenterImpl}, or {@code null}.
         */
        public CachedVDatacenterImpl getDatacenter(String vCenterName,
                String datacenterName) {
            CachedVDatacenterImpl datacenter = null;
            CachedVCenterImpl vCenterImpl;
            vCenterImpl = vCentersByName.get(vCenterName);

            if (vCenterImpl != null) {
                datacenter =
                        vCenterImpl.getCache().getDatacenter(datacenterName);
            }

            return datacenter;
        }

        /**
         * This method returns the cached object, making room for it if need be.
         * 
         * @param cachedVFImpl
         *            the {@code CachedVFactory} that has created the
         *            {@code CachedVDatacenterImpl}.
         * @param vCenterName
         *            the name of the parent {@code VCenter}.
         * @param datacenter
         *            the {@code VDatacenter} to store.
         * @return the cached object.
         */
        public CachedVDatacenterImpl getDatacenter(
                CachedVFactoryImpl cachedVFImpl, String vCenterName,
                VDatacenter datacenter) {
            CachedVCenterImpl vCenterImpl;
            vCenterImpl = vCentersByName.get(vCenterName);

            // Same rule as getHost: a missing parent vCenter is created from the datacenter's own
            // vCenter and keyed by its URL.
            if (vCenterImpl == null) {
                // make the room.
                vCenterImpl =
                        getVCenter(cachedVFImpl, datacenter.getVCenter());
            }

            return vCenterImpl.getCache().getDatacenter(cachedVFImpl,
                    datacenter);
        }

        /**
         * This method is used to store a removed vCenter.
         * 
         * @param name
         *            the name of the vCenter.
         * @param vCenter
         *            the {@code CachedVCenterImpl}.
         */
        synchronized void registerRemovedVCenter(String name,
                CachedVCenterImpl vCenter) {
            CachedVCenterImpl overrideVCenterByName = getVCenter(name);

            // A vCenter already cached under this name is kept, and a null vCenter is never
            // stored.
            if ((overrideVCenterByName == null) && (vCenter != null)) {
                vCentersByName.put(name, vCenter);
            }
        }

        /**
         * Hands the cached values of this cache to the repopulate cache.
         * 
         * @param rapCache
         *            the repopulate cache.
         */
        void updateReference(RepopulateCache rapCache) {
            // All three stores are handed over together: the vCenter list, which may be null, the
            // vCenters by URL, and the managed vCenters by name.
            rapCache.replace(allVCenters);
            rapCache.replaceVCenterValues(vCentersByName);
            rapCache.replaceManagedVCenterValues(managedVCenterByName);
        }
    }

    /**
     * The {@code Cache} instance used by the factory.
     */
    private Cache cache = new Cache();

    /**
     * The constructor used by the factory.
     * 
     * @param vF
     *            the {@code VFactory}.
     */
    public CachedVFactoryImpl(VFactory vF) {
        vf = vF;
        // Each new factory takes the next counter value, so ids run 0, 1, 2, ... in creation
        // order. A repopulate factory made by startRepopulate gets its own id and is never equal
        // to the factory that made it.
        factoryId = factoryCount++;
    }

    /**
     * This method returns the {@code Cache}, that is being wrapped by the
     * {@code CachedVFactoryImpl}.
     * 
     * @return the {@code Cache}.
     */
    Cache getCache() {
        return cache;
    }

    /**
     * Replaces the cache with an empty one.
     */
    void clearCache() {
        // A fresh Cache replaces the old one instead of clearing it, so code still holding the old
        // Cache keeps its contents.
        cache = new Cache();
    }

    /**
     * Replaces the cache with the given one.
     * 
     * @param cache
     *            the new {@code Cache}.
     */
    void repopulateCache(Cache cache) {
        // The given cache is used directly as the factory's cache.
        this.cache = cache;
    }

    VFactory getWrappedObject() {
        return vf;
    }

    /**
     * Hands the cached values of this factory to the repopulate cache.
     * 
     * @param rapCache
     *            the repopulate cache.
     */
    void updateReference(RepopulateCache rapCache) {
        cache.updateReference(rapCache);
    }

    /**
     * This method is used by the CachedVCenterImpl that is being marked for
     * deletion so that it can be accessed by CachedVObjects.
     * @param name
     *            the name of the vCenter.
     * @param vCenter
     *            the cached vCenter.
     * @throws VInvalidNameException
     *             if the wrapped factory rejects the name.
     * @throws VConnectionFailureException
     *             if the connection to the corresponding {@code VCenter} times
     *             out or is closed unexpectedly.
     */
    void registerRemovedVCenter(String name, CachedVCenterImpl vCenter)
            throws VInvalidNameException, VConnectionFailureException {

        CachedVCenterImpl overrideVCenterByName = cache.getVCenter(name);

        // An existing cache entry for the name always wins. The wrapped lookup runs only for its
        // exceptions: if it throws, the removed vCenter is not stored.
        if (overrideVCenterByName == null) {
            // Look up the vCenter in the wrapped factory; the result is not used.
            vf.getVCenter(name);
            cache.registerRemovedVCenter(name, vCenter);
        }
    }

    /**
     * This is used by the cache to populate repopulate and deleted
     * {@code CachedObjects}.
     * 
     * @return the {@code CachedVFactoryImpl} used during repopulate. Can be null,
     *         if no repopulate process underway.
     */
    @Override
    public CachedVFactoryImpl getRepopulateFactory() {
        return repopulateVFactory;
    }

    @Override
    public List<CachedVCenterImpl> getAllVCenters() throws VException {
        List<CachedVCenterImpl> cachedVCenterList = cache.getAllVCenters();
        // A null list means the vCenters were never loaded. An empty list from the wrapped factory
        // is still stored, so later calls do not query it again until the cache is replaced.
        if (cachedVCenterList == null) {

            cachedVCenterList = new ArrayList<CachedVCenterImpl>();
            for (VCenter vCenter : vf
                    .getAllVCenters())
            {
                // Each entry goes through the name-keyed cache, so the list holds the same
                // instances that single lookups by URL return.
                cachedVCenterList
                        .add(cache.getVCenter(
                                this, vCenter));
            }
            cache.setVCenters(cachedVCenterList);
        }

        return cachedVCenterList;
    }

    @Override
    public void cancelPartialRepopulate(Object identifier) {
        // The identifier is expected to be the factory returned by startPartialRepopulate, because
        // that factory is the key of this map. Cancelling and committing both drop the same
        // bookkeeping.
        List<String> ids = partialFactoryIdentifiers.remove(identifier);
        for (String id : ids) {
            partialFactories.remove(id);
        }
    }

    @Override
    public void commitPartialRepopulate(Object identifier) {
        // Same bookkeeping as cancelPartialRepopulate. The identifiers stop mapping to a partial
        // factory, and no cached values are merged.
        List<String> ids = partialFactoryIdentifiers.remove(identifier);
        for (String id : ids) {
            partialFactories.remove(id);
        }
    }

    @Override
    public CachedVFactoryImpl getPartialRepopulateFactory(String identifier) {
        return partialFactories.get(identifier);
    }

    @Override
    public CachedVFactoryImpl startPartialRepopulate(
            Collection<String> identifiers)
    {
        Set<String> existingIdentifers =
                partialFactories.keySet();
        if (!Collections.disjoint(existingIdentifers, identifiers)) {
            // If any requested identifier already belongs to a partial repopulate, null is
            // returned and nothing is registered. An empty collection passes this check and
            // registers an empty list.
            return null;
        }
        // The returned factory is a new one wrapping the same factory, so callers pass it back as
        // the identifier for commit or cancel. Equality by factoryId makes it match the key stored below.
        CachedVFactoryImpl cachedFactory = new CachedVFactoryImpl(vf);
        partialFactoryIdentifiers.put(cachedFactory,
                new ArrayList<String>(identifiers));
        for (String identifier : identifiers) {
            partialFactories.put(identifier, cachedFactory);
        }
        return cachedFactory;
    }

    @Override
    public CachedManagedVCenterImpl getManagedVCenter(String url,
            String vCenterName, String username, String password)

            throws VConnectionFailureException, VInvalidParameterException
    {
        // The wrapped factory is called on every request, but the result is cached by name. A
        // later call with the same name returns the first cached instance.
        ManagedVCenter managedVCenter =
                vf.getManagedVCenter(url, vCenterName, username,
                        password);

        if (managedVCenter == null) {
            return null;
        }

        return cache.getManagedVC(managedVCenter);
    }

    @Override
    public CachedVCenterImpl getVCenter(String vCenterName)
            throws VConnectionFailureException, VInvalidNameException {
        CachedVCenterImpl cachedVCenter = cache.getVCenter(vCenterName);

        // On a miss the wrapped factory is asked. A null answer is not cached, so the next call
        // for the same name asks again.
        if (cachedVCenter == null) {
            VCenter vCenter = vf.getVCenter(vCenterName);
            if (vCenter != null) {
                cachedVCenter =
                        cache.getVCenter(this, vCenter);

            }
        }

        return cachedVCenter;
    }

    @Override
    public CachedVDatastoreImpl getVDatastore(String vCenterName,
            String datastoreName) throws VConnectionFailureException,
            VInvalidNameException
    {
        CachedVDatastoreImpl cachedVDatastore =
                cache.getDatastore(vCenterName, datastoreName);

        // On a miss the wrapped factory is asked. A null answer is not cached, so the next call
        // asks again.
        if (cachedVDatastore == null) {
            VDatastore vds = vf.getVDatastore(vCenterName, datastoreName);
            if (vds != null) {
                cachedVDatastore =
                        cache.getDatastore(this, vCenterName, vds);
            }
        }

        return cachedVDatastore;
    }

    @Override
    public CachedVGuestImpl getVGuest(String vCenterName, String guestName)
            throws VConnectionFailureException, VInvalidNameException {
        CachedVGuestImpl cachedVGuest =
                cache.getGuest(vCenterName, guestName);

        // On a miss the wrapped factory is asked. A null answer is not cached, so the next call
        // asks again.
        if (cachedVGuest == null) {
            VGuest vGuest = vf.getVGuest(vCenterName, guestName);
            if (vGuest != null) {
                cachedVGuest = cache.getGuest(this, vCenterName, vGuest);
            }
        }

        return cachedVGuest;
    }

    @Override
    public CachedVHostImpl getVHost(String vCenterName, String hostName)
            throws VConnectionFailureException, VInvalidNameException {
        // See if we have it cached.
        CachedVHostImpl cachedVHost =
                cache.getHost(vCenterName, hostName);

        // On a miss the wrapped factory is asked. A null answer is not cached, so the next call
        // asks again.
        if (cachedVHost == null) {
            VHost vHost = vf.getVHost(vCenterName, hostName);
            if (vHost != null) {
                cachedVHost = cache.getHost(this, vCenterName, vHost);
            }
        }

        return cachedVHost;
    }

    @Override
    public CachedVFactoryImpl startRepopulate() {
        // Refresh the wrapped factory before repopulating.
        vf.refresh();
        repopulateVFactory = new CachedVFactoryImpl(vf);
        return repopulateVFactory;
    }

    @Override
    public void cancelRepopulate() {
        // The repopulate factory's cache is emptied before the reference is dropped, so any object
        // still holding that factory sees no stale values. A repopulate must be underway, because
        // the factory is dereferenced.
        clearCaches(repopulateVFactory);
        repopulateVFactory = null;
    }

    @Override
    public void commitRepopulate() {

        // The lock belongs to the repopulate factory, not this one, so removeDatastore, which
        // takes the same lock, cannot edit the repopulate cache while it is merged.
        // startRepopulate must have been called first, because the lock is read from
        // repopulateVFactory. References to the original objects are updated before the caches are
        // replaced, and the field is cleared only after both steps finish.
        synchronized (repopulateVFactory.factoryLock) {
            RepopulateCache rapCache =
                    new RepopulateCache(this,
                            repopulateVFactory);

            updateReferencesToOriginal(rapCache);
            updateCaches(rapCache);
            repopulateVFactory = null;
        }
    }

    /**
     * This method updates the references to the original repopulate cache.
     * 
     * @param rapCache
     *            the repopulate cache.
     */
    private static void updateReferencesToOriginal(RepopulateCache rapCache) {

        rapCache.updateReferences();
    }

    /**
     * This method updates the caches with values from the final, repopulate,
     * cache.
     * 
     * @param rapCache
     *            the repopulate cache.
     */
    private static void updateCaches(RepopulateCache rapCache) {
        rapCache.updateCaches();
    }

    /**
     * This method wipes all the stores in the CachedVFactoryImpl.
     * 
     * @param cachedVF
     *            the CachedVFactoryImpl.
     */
    private static void clearCaches(CachedVFactoryImpl cachedVF) {
        cachedVF.clearCache();
    }

    @Override
    public void refresh() {

        // This is really a bad situation.
        String problemsWithImplementation = "An implementation problem may exist";
        String error =
                "The refresh method of the CachedVFactoryImpl should not be invoked.  Instead invoke the repopulate related methods.";

        LoggingHelper.log(
                Severity.DEBUG,
                problemsWithImplementation,
                error,
                null);

        String internalError = InternationalHelper.
                getInternationString(InternationalStringConstants.
                CachedVFactoryImpl_ImplProblemError);

        // This method always throws after logging; refreshing goes through the repopulate methods
        // instead.
        throw new UnsupportedOperationException(internalError);
    }

    @Override
    public List<String> getAvailableDisks(String vCenterName,
            String datastoreName)

            throws VInvalidNameException, VConnectionFailureException
    {
        // Passed straight to the wrapped factory and never cached.
        return vf.getAvailableDisks(vCenterName, datastoreName);
    }

    @Override
    public VCluster getVCluster(String vCenterName, String clusterName)
            throws VConnectionFailureException, VInvalidNameException {
        CachedVClusterImpl cachedVCluster =
                cache.getCluster(vCenterName, clusterName);

        // On a miss the wrapped factory is asked. A null answer is not cached, so the next call
        // asks again.
        if (cachedVCluster == null) {
            VCluster vCluster = vf.getVCluster(vCenterName, clusterName);
            if (vCluster != null) {
                cachedVCluster =
                        cache.getCluster(this, vCenterName, vCluster);
            }
        }

        return cachedVCluster;
    }

    @Override
    public List<String> getCustomizationSpecNames(String vCenterName)
            throws VConnectionFailureException
    {
        return vf.getCustomizationSpecNames(vCenterName);
    }

    @Override
    public void registerPlugin(String address, List<String> hostname,
            List<String> datacenters, List<String> clusters,
            List<String> datastores, List<String> networks, List<String> vms,
            List<String> templates, List<String> vApps)
            throws VConnectionFailureException, CannotRegisterPluginException
    {
        vf.registerPlugin(address, hostname, datacenters,
                clusters, datastores, networks, vms,
                templates, vApps);
    }

    @Override
    public String createTask(String user, VObject hostObject, String description)
            throws VConnectionFailureException {
        return vf.createTask(user, hostObject, description);
    }

    @Override
    public void updateTaskProgess(String taskKey, String taskIdentifier,
            VTaskState state, Integer percentComplete, String message,
            String imageURI, String macroURI) throws VConnectionFailureException,
            VInvalidParameterException {
        vf.updateTaskProgess(taskKey, taskIdentifier,
                state, percentComplete, message, imageURI, macroURI);
    }

    @Override
    public void cancelTask(String taskKey, String taskIdentifier)
        throws VConnectionFailureException,
        VInvalidParameterException
    {
        vf.cancelTask(taskKey, taskIdentifier);
    }

    @Override
    public List<VGuest> getVTemplates(String vCenterName)
            throws VConnectionFailureException {
        return vf.getVTemplates(vCenterName);
    }

    @Override
    public boolean checkAuthorizationPrivileges(String authToken,
            String operation, List<VObject> entitiesForPrivileges)
            throws VConnectionFailureException {
        return vf.checkAuthorizationPrivileges(authToken, operation, entitiesForPrivileges);
    }

    @Override
    public String generateToken(String user, String domain) {
        return vf.generateToken(user, domain);
    }

    @Override
    public void removeDatastore(String vCenterName, String name,
            List<? extends VHost> hosts, String datacenterName)
            throws VConnectionFailureException {
        // remove from VC
        vf.removeDatastore(vCenterName, name,
                hosts, datacenterName);

        // remove from repopulate
        List<String> dataStoreNames = Collections.singletonList(name);
        // The datastore is removed from the wrapped factory first. If that call throws, neither
        // cache is changed. The repopulate factory is edited under its own lock so the change
        // cannot interleave with commitRepopulate.
        CachedVFactoryImpl repoFactory = getRepopulateFactory();
        if (repoFactory != null) {
            synchronized (repoFactory.factoryLock) {
                CacheHelper.deleteDatastoreInRepopulateCache(
                        repoFactory,
                        vCenterName,
                        dataStoreNames);
            }
        }

        // remove from current
        CachedVCenterImpl parent = getVCenter(vCenterName);
        parent.deleteCachedDatastores(dataStoreNames);
    }

    @Override
    public Map<String, String> getAllTaskKeys(String vCenterNname,
            List<String> tasks) throws VConnectionFailureException,
        VTaskException
    {
        return vf.getAllTaskKeys(vCenterNname,
                tasks);

    }

    @Override
    public void updateTaskProgressToError(String taskKey,
            String taskIdentifier, VTaskState state, String task,
            String errorMessage, String errorURI)
            throws VConnectionFailureException, VInvalidParameterException
    {
            vf.updateTaskProgressToError(
                    taskKey,
                    taskIdentifier,
                    state, task,
                    errorMessage, errorURI);
    }

    @Override
    public boolean deleteVM(String taskKey, String vCenterName,
            String vmIdentifier)
        throws VConnectionFailureException, CannotDeleteVMException
    {
        CachedVGuestImpl vmCache = getVGuest(vCenterName, vmIdentifier);
        List<CachedVVirtualDiskImpl> vmVds  = vmCache.getVirtualDisks();
        // The virtual disks were read before the wrapped delete so the guest's disk list is still
        // available for the datastore cleanup below. The cache cleanup runs whatever boolean the
        // wrapped delete returns; only an exception from it leaves the caches untouched.
        boolean deleted = vf.deleteVM(taskKey, vCenterName, vmIdentifier);

        // remove and decouple vm and resources
        List<String> vmIds = Collections.singletonList(vmIdentifier);
        List<CachedVGuestImpl> vmImpl = Collections.singletonList(vmCache);

        // remove from the cachedvCenter
        vmCache.getCachedVCenter().deleteCachedGuests(vmIds);

        vmCache.getCachedDatacenter().deleteGuests(vmImpl);

        CachedVOwnerImpl guestOwner = vmCache.getOwner();
        VOwner owner = guestOwner.getWrappedObject();

        // Any owner that is not a VCluster is treated as a VHost. The cluster or host is looked up
        // only in this factory's cache, so one that was never cached is skipped instead of being
        // loaded.
        if (owner instanceof VCluster) {
            CachedVClusterImpl clustImpl = cache.getCluster(
                    vCenterName,
                    ((VCluster) owner).getIdentifier());
            if (clustImpl != null) {
                clustImpl.removeGuests(vmImpl);
            }

        } else {

            CachedVHostImpl hostImpl = cache.getHost(
                    vCenterName,
                    ((VHost) owner).getIdentifier());
            if (hostImpl != null) {
                hostImpl.deleteGuests(vmImpl);
            }
        }

        // The owner's own cached guest list is cleared after the cluster or host lookup above,
        // which reads the owner's wrapped object.
        guestOwner.removeCachedGuests(vmImpl);

        for (CachedVVirtualDiskImpl disks : vmVds) {

            // Remove Vms from datastores
            CachedVDatastoreImpl dsCache =  disks.getCache().getDatastore();

            // A disk with no cached datastore is skipped, but it is still detached from the guest
            // on the next line.
            if (dsCache != null) {
                dsCache.removeCachedGuests(vmImpl);
            }
            disks.removeCachedGuest();
        }

        // This runs last, after every container has dropped the guest, so none of the earlier
        // steps reads references that were already cleared.
        vmCache.removeAllGuestReferences();

        return deleted;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CachedVFactoryImpl) {
            CachedVFactoryImpl factoryToCompareTo =
                    (CachedVFactoryImpl) obj;
            // Factories are equal only when they share an id, whatever they wrap or cache.
            // hashCode returns the same id, so the two stay consistent as map keys.
            return factoryToCompareTo.factoryId == this.factoryId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return factoryId;
    }

    @Override
    public String getUIMHelpRoot() {
        return vf.getUIMHelpRoot();
    }
}
