package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.impl.operational.FactoryAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class to perform common functions used by the cache objects.
 */
public class CacheHelper
{
    /**
     * Fetched once at class load; every factory lookup here goes through it.
     */
    private static FactoryAccess fa = FactoryAccess.getInstance ();

    /**
     * A null list gives null. Otherwise the result is a new list of the same order and size, with
     * each cache wrapper replaced by its wrapped object and other elements kept as they are.
     */
    public static List<VDatastore> getUnwrappedDatastores (List<VDatastore> datastores)
    {
        List<VDatastore> unwrappedDatastores = null;
        if (datastores != null)
        {
            unwrappedDatastores = new ArrayList<VDatastore> ();
            for (VDatastore ds : datastores)
            {
                if (ds instanceof CachedVDatastoreImpl)
                {
                    unwrappedDatastores.add (((CachedVDatastoreImpl) ds).getWrappedObject ());
                }
                else
                {
                    unwrappedDatastores.add (ds);
                }
            }
        }
        return unwrappedDatastores;
    }

    /**
     * Same rules as getUnwrappedDatastores: null in, null out; wrappers are unwrapped, others
     * kept.
     */
    public static List<VPhysicalDisk> getUnwrappedPhysicalDisks (List<VPhysicalDisk> physicalDisks)
    {
        List<VPhysicalDisk> unwrappedPhysicalDisks = null;
        if (physicalDisks != null)
        {
            unwrappedPhysicalDisks = new ArrayList<VPhysicalDisk> ();
            for (VPhysicalDisk pd : physicalDisks)
            {
                if (pd instanceof CachedVPhysicalDiskImpl)
                {
                    unwrappedPhysicalDisks.add (((CachedVPhysicalDiskImpl) pd).getWrappedObject ());
                }
                else
                {
                    unwrappedPhysicalDisks.add (pd);
                }
            }
        }
        return unwrappedPhysicalDisks;
    }

    /**
     * Same rules as getUnwrappedDatastores, for raw disks.
     */
    public static List<VRawDisk> getUnwrappedRawDisks (List<VRawDisk> rawDisks)
    {
        List<VRawDisk> unwrappedRawDisks = null;
        if (rawDisks != null)
        {
            unwrappedRawDisks = new ArrayList<VRawDisk> ();
            for (VRawDisk rd : rawDisks)
            {
                if (rd instanceof CachedVRawDiskImpl)
                {
                    unwrappedRawDisks.add (((CachedVRawDiskImpl) rd).getWrappedObject ());
                }
                else
                {
                    unwrappedRawDisks.add (rd);
                }
            }
        }
        return unwrappedRawDisks;
    }

    /**
     * Returns a new list containing the difference of the two lists.
     * The returned list contains those items from listMinuend that are
     * not contained in listSubtrahend.
     * 
     * @param listSubtrahend - subtrahend list for as the difference subtracter.
     * @param listMinuend - minuend list for as the difference minuend.
     * @return - ArrayList containing the difference of the two lists.
     */
    public static <T> List<T> getListDifference (List<? extends T> listSubtrahend, List<? extends T> listMinuend)
    {
        // Never null. A null minuend gives an empty list; a null subtrahend copies the minuend.
        // Matching uses equals and keeps duplicates and order: [a, a, b, c] minus [b] gives [a, a,
        // c].
        List<T> listDifference = new ArrayList<T> ();
        if (listMinuend != null)
        {
            for (T t : listMinuend)
            {
                if (listSubtrahend == null || !listSubtrahend.contains (t))
                {
                    listDifference.add (t);
                }
            }
        }
        return listDifference;
    }

    /**
     * Returns the current CachedVFactoryImpl instance from our factory access, if it
     * is the same concrete class. Otherwise, it returns null.
     * 
     * @return - the CachedVFactoryImpl instance or null.
     */
    public static CachedVFactoryImpl getCachedVFactory ()
    {
        // Also null when the factory access returns null, since instanceof is false for null.
        VFactory cachedFactory = fa.getVmFactory ();
        if (cachedFactory instanceof CachedVFactoryImpl)
        {
            return (CachedVFactoryImpl) cachedFactory;
        }
        return null;
    }

    /**
     * Populates the cache of the specified CachedVGuestImpl.
     *
     * @param cachedGuest - CachedVGuestImpl to populate the cache.
     */
    public static void populateGuest (CachedVGuestImpl cachedGuest)
    {
        // The repopulate copy of the guest is refreshed first, under the factory lock, and its
        // failures are swallowed. Then the given guest is refreshed outside the lock, where
        // refreshGuestCache failures propagate.
        CachedVFactoryImpl vFactory = getRepopulateVFactory ();
        if (vFactory != null)
        {
            // Matched in the repopulate factory by vcenter URL and identifier.
            String vcentreUrl = cachedGuest.getVCenter ().getUrl ();
            String id = cachedGuest.getIdentifier ();
            // Serialises with any other code holding the same factoryLock.
            synchronized (vFactory.factoryLock)
            {
                try
                {
                    CachedVGuestImpl cachedVGuest = vFactory.getVGuest (vcentreUrl, id);
                    cachedVGuest.refreshGuestCache ();
                    populateGuestDisks (cachedVGuest);
                }
                catch (Throwable e)
                {
                    // Do nothing if there's an exception on the repopulate cache.
                }
            }
        }
        cachedGuest.refreshGuestCache ();
        populateGuestDisks (cachedGuest);
    }

    /**
     * Registers the specified guests in the factory repopulate cache, identified by a
     * specified url and guest identifiers.
     * 
     * @param vFactory - CachedVFactoryImpl on which to register the guests
     * @param vcenterUrl - url of the VCenter that holds the guests.
     * @param guestIdentifiers - ids of guests to register in the repopulate cache
     */
    public static void registerGuestsInRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, List<String> guestIdentifiers)
    {
        // A null factory is a no-op. Ids are processed in order, and the first failure ends the
        // loop silently; guests already handled stay registered. A null id list is swallowed the
        // same way.
        if(vFactory != null)
        {
            try
            {
                for (String id : guestIdentifiers)
                {
                    CachedVGuestImpl cachedVGuest = vFactory.getVGuest (vcenterUrl, id);
                    cachedVGuest.refreshGuestCache ();
                    populateGuestDisks (cachedVGuest);
                    // Added to its datacenter only after its own cache and its disks' caches are
                    // refreshed.
                    cachedVGuest.getVDatacenter ().addGuests (Collections.singletonList (cachedVGuest));
                }
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Updates the guests of a host in the factory repopulate cache, identified by a
     * specified url and a host identifier.
     * 
     * @param vFactory - CachedVFactoryImpl on which to update the host guests
     * @param vcenterUrl - url of the VCenter that holds the host.
     * @param hostIdentifier - id of the host to update in the repopulate cache
     */
    public static void updateHostGuestsinRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, String hostIdentifier)
    {
        // A null factory is a no-op; any failure is swallowed.
        if(vFactory != null)
        {
            try
            {
                CachedVHostImpl cachedVHost = vFactory.getVHost (vcenterUrl, hostIdentifier);
                cachedVHost.refreshHostGuests ();
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Null when the current factory is not a CachedVFactoryImpl; otherwise its repopulate factory.
     */
    private static CachedVFactoryImpl getRepopulateVFactory ()
    {
        CachedVFactoryImpl wrapperFactory = getCachedVFactory ();
        if (wrapperFactory != null)
        {
            return wrapperFactory.getRepopulateFactory ();
        }
        return null;
    }

    /**
     * Registers the specified datastores in the factory repopulate cache, identified by a
     * specified url and datastore identifiers.
     * 
     * @param vFactory - CachedVFactoryImpl on which to register the datastores
     * @param vcenterUrl - url of the VCenter that holds the datastores.
     * @param datastoreIdentifiers - ids of datastores to register in the repopulate cache
     */
    public static void registerDatastoresInRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, List<String> datastoreIdentifiers)
    {
        // Same order and failure rules as registerGuestsInRepopulateCache: the first failing id
        // stops the rest, and earlier datastores stay registered.
        if(vFactory != null)
        {
            try
            {
                for (String id : datastoreIdentifiers)
                {
                    CachedVDatastoreImpl cachedDatastore = vFactory.getVDatastore (vcenterUrl, id);
                    cachedDatastore.refreshDatastoreCache ();
                    populateDatastoreDisks (cachedDatastore);
                    // Added to its datacenter only after its cache and virtual disks are
                    // refreshed.
                    cachedDatastore.getVDatacenter ().addDatastores (Collections.singletonList (cachedDatastore));
                }
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Updates the datastores of a host in the factory repopulate cache, identified by a
     * specified url and a host identifier.
     * 
     * @param vFactory - CachedVFactoryImpl on which to update the host datastores
     * @param vcenterUrl - url of the VCenter that holds the host.
     * @param hostIdentifier - id of the host to update in the repopulate cache
     */
    public static void updateHostDatastoresInRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, String hostIdentifier)
    {
        // A null factory is a no-op; any failure is swallowed.
        if(vFactory != null)
        {
            try
            {
                CachedVHostImpl vHostImpl = vFactory.getVHost (vcenterUrl, hostIdentifier);
                vHostImpl.refreshHostDatastores ();
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Populates the disks of a specified datastore.
     *
     * @param datastore - CachedVDatastoreImpl to populate.
     */
    public static void populateDatastoreDisks (CachedVDatastoreImpl datastore)
    {
        try
        {
            // The first disk that fails stops refreshing for the rest of the list; the failure is
            // swallowed.
            List<CachedVVirtualDiskImpl> virtualDisks = datastore.getVirtualDisks ();
            for (CachedVVirtualDiskImpl cachedVDisk : virtualDisks)
            {
                cachedVDisk.refreshVirtualDiskCache ();
            }
        }
        catch (Throwable th)
        {
            // Do nothing if there's an exception caching the list.
        }
    }

    /**
     * Populates the disks of a specified guest.
     *
     * @param cachedVGuest - CachedVGuestImpl to populate.
     */
    public static void populateGuestDisks (CachedVGuestImpl cachedVGuest)
    {
        try
        {
            List<CachedVRawDiskImpl> cachedRawDisks = cachedVGuest.getRawDisks ();
            for (CachedVRawDiskImpl rawDisk : cachedRawDisks)
            {
                rawDisk.refreshRawDiskCache ();
            }
        }
        catch (Throwable th)
        {
            // Do nothing if there's an exception caching the list.
        }
        // Separate try blocks, so a raw disk failure still lets the virtual disks refresh.
        try
        {
            List<CachedVVirtualDiskImpl> virtualDisks = cachedVGuest.getVirtualDisks ();
            for (CachedVVirtualDiskImpl cachedVDisk : virtualDisks)
            {
                cachedVDisk.refreshVirtualDiskCache ();
            }
        }
        catch (Throwable th)
        {
            // Do nothing if there's an exception caching the list.
        }
    }

    /**
     * Refreshes the cache of each specified virtual disk and loads its physical disks.
     *
     * @param virtualDisks - CachedVVirtualDiskImpl's to refresh.
     * @throws VNoLongerExistsException - if virtual disk reference is no longer valid
     * @throws VConnectionFailureException - if there is a problem connecting to vcenter.
     */
    public static void populateVirtualDisks (List<CachedVVirtualDiskImpl> virtualDisks) throws VNoLongerExistsException,
            VConnectionFailureException
    {
        // Unlike the cache-update helpers, failures propagate here. A null list throws
        // NullPointerException, and disks after a failing one are left unrefreshed.
        for (CachedVVirtualDiskImpl cachedVDisk : virtualDisks)
        {
            cachedVDisk.refreshVirtualDiskCache ();
            cachedVDisk.getPhysicalDisks (); // result unused; called only to load the disks
        }
    }

    /**
     * Updates the physicalDisks of the specified host in the factory repopulate cache, identified by a
     * specified url and a host identifier.
     * 
     * @param vFactory - CachedVFactoryImpl on which to update the host disks
     * @param vcenterUrl - url of the VCenter that holds the host.
     * @param hostIdentifier - id of the host to update in the repopulate cache
     * @param disks - physical disks to update
     */
    public static void updateHostPhysicalDisksInRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, String hostIdentifier,
            List<? extends VPhysicalDisk> disks)
    {
        // Failures are swallowed, as in the other update helpers.
        if (vFactory != null)
        {
            try
            {
                CachedVHostImpl cachedVHost = vFactory.getVHost (vcenterUrl, hostIdentifier);
                cachedVHost.refreshHostDisks (disks);
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Updates the capacity values of the specified datastore and its physical disks in the factory
     * repopulate cache.
     * 
     * @param vFactory - CachedVFactoryImpl on which to update the datastore capacities
     * @param vcenterUrl - url of the VCenter that holds the datastore.
     * @param datastoreIdentifier - id of the datastore to update in the repopulate cache
     */
    public static void updateDatastoreCapacityInRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, String datastoreIdentifier)
    {
        if (vFactory != null)
        {
            try
            {
                // The datastore's capacity is refreshed before its disks'; a null disk list is
                // tolerated by updatePhysicalDiskCapacities.
                CachedVDatastoreImpl cachedVDatastore = vFactory.getVDatastore (vcenterUrl, datastoreIdentifier);
                cachedVDatastore.refreshDatastoreCapacity ();
                List<CachedVPhysicalDiskImpl> cachedPhysicalDisks = cachedVDatastore.getPhysicalDisks ();
                CacheHelper.updatePhysicalDiskCapacities (cachedPhysicalDisks);
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Updates the guests of the specified datastores in the factory repopulate cache.
     * 
     * @param vFactory - CachedVFactoryImpl on which to update the datastore guests
     * @param vcenterUrl - url of the VCenter that holds the datastores.
     * @param datastoreIdentifiers - ids of the datastores to update in the repopulate cache
     */
    public static void updateDatastoreGuestsInRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, List<String> datastoreIdentifiers)
    {
        if(vFactory != null)
        {
            try
            {
                // The first failing identifier stops the loop; datastores before it are already
                // refreshed.
                for(String datastoreId: datastoreIdentifiers)
                {
                    CachedVDatastoreImpl cachedVDatastore = vFactory.getVDatastore (vcenterUrl, datastoreId);
                    cachedVDatastore.refreshDatastoreGuests ();
                }
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Deletes the datastores with the specified identifiers from the VCenter specified by the url.
     *
     * @param vFactory - CachedVFactoryImpl holding the VCenter
     * @param vcenterUrl - url of the VCenter that holds the datastores.
     * @param datastoreIdentifiers - ids of the datastores to delete
     */
    public static void deleteDatastoreInRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, List<String> datastoreIdentifiers)
    {
        if(vFactory != null)
        {
            try
            {
                CachedVCenterImpl cachedVCenter = vFactory.getVCenter(vcenterUrl);
                cachedVCenter.deleteCachedDatastores (datastoreIdentifiers);
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Removes physical disks using the specified identifiers from the specified host identified by url and
     * a host identifier.
     *
     * @param vFactory - CachedVFactoryImpl containing the host to remove the disks from
     * @param vcenterUrl - url of the VCenter that holds the host.
     * @param hostIdentifier - host to update in the repopulate cache
     * @param diskIdentifiers - ids of the physical disks to remove
     */
    public static void deleteHostPhysicalDisksInRepopulateCache (CachedVFactoryImpl vFactory, String vcenterUrl, String hostIdentifier, List<String> diskIdentifiers)
    {
        if(vFactory != null)
        {
            try
            {
                CachedVHostImpl cachedVHost = vFactory.getVHost(vcenterUrl, hostIdentifier);
                cachedVHost.deletePhysicalDisksById (diskIdentifiers);
            }
            catch (Throwable e)
            {
                // Do nothing if there's an exception on the repopulate cache.
            }
        }
    }

    /**
     * Refreshes the capacity values of each physical disk in the list. Does nothing for a null list.
     *
     * @param cachedPhysicalDisks - physical disks to refresh
     */
    public static void updatePhysicalDiskCapacities (List<CachedVPhysicalDiskImpl> cachedPhysicalDisks)
    {
        // Null is a no-op, but refresh failures propagate, since there is no catch here.
        if (cachedPhysicalDisks == null)
            return;

        for (CachedVPhysicalDiskImpl cachedPhysicalDisk : cachedPhysicalDisks)
        {
            cachedPhysicalDisk.refreshDiskCapacity ();
        }
    }

    /**
     * Refreshes the underlying CachedVFactoryImpl.getWrappedObject() object, or the factory
     * itself if it is not a CachedVFactoryImpl.
     */
    public static void clearVMInternalCaches ()
    {
        // Only the factory beneath the cache wrapper is refreshed, not the wrapper itself; a null
        // factory throws NullPointerException.
        VFactory vmFactory = fa.getVmFactory ();
        if (vmFactory instanceof CachedVFactoryImpl)
        {
            vmFactory = ((CachedVFactoryImpl) vmFactory).getWrappedObject ();
            vmFactory.refresh ();
        }
        else
        {
            vmFactory.refresh ();
        }
    }
}
