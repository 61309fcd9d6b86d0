/*
 * Wraps a VOwner that is a host or a cluster and caches its name, its guest list and a
 * provisioning-support flag. Guest objects are resolved through the vCenter-level cache rather
 * than stored per owner. The operations that create datastores or VMs unwrap their cached
 * arguments and call the wrapped owner. They then register each result with the cached host, or
 * with every host of a cluster, so the cache reflects the new objects. For a cluster, the first
 * host registers the new objects and returns their cached wrappers; the remaining hosts only add
 * them.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.vm.CannotCreateDatastoresException;
import com.hp.asi.core.api.vm.CannotCreateVMException;
import com.hp.asi.core.api.vm.CannotCustomizeVMException;
import com.hp.asi.core.api.vm.CloneVmFailedException;
import com.hp.asi.core.api.vm.ImportDatastoreFailedException;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VNotAuthorizedException;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VersionNotSupportedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CachedVOwnerImpl implements VOwner {
    /**
     * Wrapped owner; calls go to it on cache misses and for all create and import operations, and
     * it decides the host-versus-cluster branch in those methods.
     */
    private final VOwner owner;

    /**
     * Factory taken once from the vCenter in the constructor; importVM uses it to find a guest
     * left uncustomized.
     */
    private CachedVFactoryImpl vf;
    /**
     * Per-owner memoized values; a null field means the value has not been fetched yet.
     */
    class Cache {
        private String name = null;
        private List<CachedVGuestImpl> allGuests = null;
        private Boolean supportsProvisioning = null;

        public List<CachedVGuestImpl> getAllGuests() {
            return allGuests;
        }

        public void setGuests(List<CachedVGuestImpl> guests) {
            allGuests = guests;
        }

        /**
         * Both lookups delegate to the vCenter cache, so guests are resolved through one
         * vCenter-wide cache rather than per owner.
         */
        public CachedVGuestImpl getGuest(String url) {
            return cachedVC.getCache().getGuest(url);
        }

        public CachedVGuestImpl getGuest(VGuest guest) {
            return cachedVC.getCache().getGuest(guest);
        }
        
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
        
        public Boolean isProvisioningSupported() {
           return this.supportsProvisioning;
        }
        
        public void setProvisioningSupport( Boolean support ) {
           this.supportsProvisioning = support;
        }
        

        /**
         * Hands the cached guest list to the RepopulateCache so its entries can be replaced after
         * a repopulation.
         */
        void updateReferences(RepopulateCache cache) {
            cache.replaceGuestList(allGuests);
        }
    }
    
    private CachedVCenterImpl cachedVC;
    private Cache cache = new Cache();

    public CachedVOwnerImpl(CachedVCenterImpl cachedVC, VOwner owner) {
        this.owner = owner;
        this.cachedVC = cachedVC;
        this.vf = cachedVC.getCachedVFactory();
    }

    Cache getCache() {
        return cache;
    }

    void clearCache() {
        cache = new Cache();
    }

    void repopulateCache(Cache cache) {
        this.cache = cache;
    }

    VOwner getWrappedObject() {
        return owner;
    }
    
    void updateReferences(RepopulateCache cache) {
        this.cache.updateReferences(cache);
        // The vCenter is swapped after the inner cache is updated; Cache.getGuest reads cachedVC,
        // so later lookups use the replaced vCenter.
        this.cachedVC = cache.replace(this.cachedVC);
    }
    
    /**
     * Does nothing when the guest list is still unfetched (null) or empty; otherwise removes the
     * given guests from the cached list.
     */
    void removeCachedGuests(List<CachedVGuestImpl> removedGuests)
    {
        if (this.cache.allGuests != null && !this.cache.allGuests.isEmpty())
            this.cache.allGuests.removeAll(removedGuests);
    }
    

    void setInvalid() {

    }
    
    CachedVCenterImpl getVCenter() {
        return cachedVC;
    }

    /**
     * First looks the string up in the vCenter cache; on a miss it asks the wrapped owner and maps
     * a found guest to its cached wrapper. A null from the owner yields null. The result is not
     * added to the cached guest list.
     */
    @Override
    public CachedVGuestImpl getGuest(String name) throws VConnectionFailureException, VNoLongerExistsException, VInvalidNameException {
        CachedVGuestImpl guest = cache.getGuest(name);

        if (guest == null) {
            VGuest vmOwnerGuest = this.owner.getGuest(name);
            if (vmOwnerGuest != null) {
                guest = cache.getGuest(vmOwnerGuest);
            }

        }

        return guest;

    }

    /**
     * On first call, builds the list by mapping each wrapped guest through the vCenter cache and
     * stores it. Later calls return that same list object, which removeCachedGuests edits.
     */
    @Override
    public List<CachedVGuestImpl> getGuests() throws VConnectionFailureException, VNoLongerExistsException {
        List<CachedVGuestImpl> guests = cache.getAllGuests();

        if (guests == null) {
            guests = new ArrayList<CachedVGuestImpl>();
            List<? extends VGuest> allGuests = this.owner.getGuests();

            for (VGuest guest : allGuests) {
                guests.add(cache.getGuest(guest));
            }

            cache.setGuests(guests);
        }

        return guests;
    }
    
    /**
     * A null name from the wrapped owner is stored as null, so it is fetched again on the next
     * call.
     */
    @Override
    public String getName() {
        String name = cache.getName();
        if (name == null) {
            name = this.owner.getName();
            cache.setName(name);
        }
        
        return name;
    }

    /**
     * Equality and hash delegate to the wrapped owner, consistently with each other.
     */
    @Override
    public int hashCode() {
        return this.owner.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CachedVOwnerImpl) {
            if (this.owner.equals(((CachedVOwnerImpl)obj).owner)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<VDatastore> importDatastores(List<String> datastoreNames, List<VPhysicalDisk> physicalDisks, String fileSystemVersion)
            throws VConnectionFailureException, ImportDatastoreFailedException,
            VInvalidParameterException, VersionNotSupportedException,
            VNotAuthorizedException {
        // The wrapped owner is given the unwrapped disks obtained through CacheHelper, not the
        // cached wrappers.
        List<VPhysicalDisk> unpackedPhysicalDisks = CacheHelper.getUnwrappedPhysicalDisks(physicalDisks);

        List<? extends VDatastore> vmDatastores = this.owner.importDatastores(datastoreNames, unpackedPhysicalDisks, fileSystemVersion);

        List<VDatastore> datastores = new ArrayList<VDatastore>();
        
        // Any owner that is not a VHost is cast to VCluster, so the owner must be one of the two.
        if (this.owner instanceof VHost) {
            VHost host = (VHost)this.owner;
            CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(host);
            datastores.addAll(cachedVHost.registerNewDatastores(vmDatastores));
        } else {
            VCluster cluster = (VCluster)this.owner;
            boolean first = true;
            // Cluster hosts come from the wrapped cluster and are mapped to cached hosts. Only the
            // first host's registerNewDatastores supplies the returned list; a cluster with no
            // hosts yields an empty list.
            for (VHost uncachedHost : cluster.getHosts()) {
                CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(uncachedHost);
                if (first) {
                    datastores.addAll(cachedVHost.registerNewDatastores(vmDatastores));
                    first = false;
                } else {
                    cachedVHost.addDatastoresToHost(vmDatastores);
                }
            }
        }
        return datastores;
    }

    @Override
    public VGuest importVM(VGuest guest, String name, List<VDatastore> vmDatastores, List<VDatastore> datastores,
            List<VPhysicalDisk> sourcePhysicalDisks, List<VPhysicalDisk> destPhysicalDisks, String cfgPath,
            boolean customizeVM, String customizedSpec) throws VConnectionFailureException,
            CloneVmFailedException, VersionNotSupportedException,
            CannotCustomizeVMException, VNotAuthorizedException {

        // Every list is unwrapped through CacheHelper before the wrapped owner is called.
        List<VDatastore> unpackedDatastores = CacheHelper.getUnwrappedDatastores(datastores);
        List<VDatastore> unpackedVmDatastores = CacheHelper.getUnwrappedDatastores(vmDatastores);
        List<VPhysicalDisk> unpackedSourcePhysicalDisks = CacheHelper.getUnwrappedPhysicalDisks(sourcePhysicalDisks);
        List<VPhysicalDisk> unpackedDestPhysicalDisks = CacheHelper.getUnwrappedPhysicalDisks(destPhysicalDisks);
        VGuest vmGuest = null;
        // A non-null guest must be a CachedVGuestImpl, or this cast fails.
        if (guest != null) {
            vmGuest = ((CachedVGuestImpl)guest).getWrappedObject();
        }

        VGuest vmVM = null;
	    try {
		    vmVM = this.owner.importVM(vmGuest, name, unpackedVmDatastores, unpackedDatastores, unpackedSourcePhysicalDisks, unpackedDestPhysicalDisks, cfgPath, customizeVM, customizedSpec);
	    } catch (CannotCustomizeVMException cupte) {

		    // The VM exists but was not customized. It is looked up by id and registered in the
		    // cache, using the same host or cluster pattern as the success path, and the exception
		    // is then rethrown unchanged.
		    String vmid = cupte.getUncustomizedGuestId();
		    String vc = cachedVC.getUrl();
		    // The lookup uses this vCenter's URL and the id carried by the exception; when it
		    // yields null, registration is skipped but the exception is still rethrown.
		    CachedVGuestImpl vm = vf.getVGuest(vc, vmid);
		    if (vm != null) {

			    if (this.owner instanceof VHost) {
				    VHost host = (VHost)this.owner;
				    CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(host);
				    cachedVHost.registerNewGuests(Collections.singletonList(vm));
				    // After the new guest is registered, refreshDatastoresForNewGuest is called
				    // with the unwrapped datastore list.
				    cachedVHost.refreshDatastoresForNewGuest(unpackedDatastores);
			    } else {
				    VCluster cluster = (VCluster)this.owner;
				    CachedVClusterImpl cachedVCluster = cachedVC.getCache().getCluster(cluster);
				    boolean first = true;
				    for (VHost uncachedHost : cluster.getHosts()) {
					    CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(uncachedHost);
					    if (first) {
						    cachedVHost.registerNewGuests(Collections.singletonList(vm));
						    first = false;
					    } else {
						    cachedVHost.addGuestsToHost(Collections.singletonList(vm));
					    }
				    }
				    cachedVCluster.refreshDatastoresForNewGuest(unpackedDatastores);
			    }
		    }

		    throw cupte;
	    }


	    // A null result from the wrapped owner skips all registration and the method returns null.
	    if (vmVM != null) {
            List<? extends VGuest> vmGuests = Collections.singletonList(vmVM);

            List<VGuest> cachedVGuests = new ArrayList<VGuest>();

            if (this.owner instanceof VHost) {
                VHost host = (VHost)this.owner;
                CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(host);
                cachedVGuests.addAll(cachedVHost.registerNewGuests(vmGuests));
                cachedVHost.refreshDatastoresForNewGuest(unpackedDatastores);
            } else {
                VCluster cluster = (VCluster)this.owner;
                CachedVClusterImpl cachedVCluster = cachedVC.getCache().getCluster(cluster);
                boolean first = true;
                for (VHost uncachedHost : cluster.getHosts()) {
                    CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(uncachedHost);
                    if (first) {
                        cachedVGuests.addAll(cachedVHost.registerNewGuests(vmGuests));
                        first = false;
                    } else {
                        cachedVHost.addGuestsToHost(vmGuests);
                    }
                }
                cachedVCluster.refreshDatastoresForNewGuest(unpackedDatastores);
            }

            // Returns the cached wrapper of the imported VM. An empty registration result, such as
            // a cluster with no hosts, falls through to null.
            if (!cachedVGuests.isEmpty()) {
                return cachedVGuests.get(0);
            }
        }

        return null;
    }


    @Override
    public List<VDatastore> createDatastores(List<String> datastoreNames, List<VPhysicalDisk> physicalDisks, String fileSystemVersion)
            throws VConnectionFailureException, CannotCreateDatastoresException,
            VInvalidParameterException, VersionNotSupportedException,
            VNotAuthorizedException {
        // Unwraps the disks, creates through the wrapped owner, then registers the new datastores
        // exactly as importDatastores does.
        List<VPhysicalDisk> unpackedPhysicalDisk = CacheHelper.getUnwrappedPhysicalDisks(physicalDisks);

        List<? extends VDatastore> dsList = this.owner.createDatastores(datastoreNames, unpackedPhysicalDisk, fileSystemVersion);

        List<VDatastore> md = new ArrayList<VDatastore>();

        if (this.owner instanceof VHost) {
            VHost host = (VHost)this.owner;
            CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(host);
            md.addAll(cachedVHost.registerNewDatastores(dsList));
        } else {
            VCluster cluster = (VCluster)this.owner;
            boolean first = true;
            for (VHost uncachedHost : cluster.getHosts()) {
                CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(uncachedHost);
                if (first) {
                    md.addAll(cachedVHost.registerNewDatastores(dsList));
                    first = false;
                } else {
                    cachedVHost.addDatastoresToHost(dsList);
                }
            }
        }

        return md;
    }

    /**
     * The guest must be a CachedVGuestImpl and each datastore a CachedVDatastoreImpl, since both
     * are cast to get the wrapped objects. Created VMs are registered with the owner's host or
     * cluster hosts, and their cached wrappers are returned.
     */
    @Override
    public List<? extends VGuest> createVMsFromTemplate(VGuest guest, List<VDatastore> datastores,
            List<String> vm_names, String resourcePool, boolean customize, String customizedSpec)
            throws VConnectionFailureException, CannotCreateVMException,
            VInvalidParameterException, VersionNotSupportedException,
            VNotAuthorizedException {
        VGuest temp_guest = null;
        if (guest != null) {
            temp_guest = ((CachedVGuestImpl)guest).getWrappedObject();
        }

        List<VDatastore> temp_dsList = new ArrayList<VDatastore>();
        VDatastore ds = null;
        // A null datastore list is passed on as an empty list, not as null.
        if (datastores != null) {
            for(VDatastore cachedDatastore : datastores) {
                ds = ( ( CachedVDatastoreImpl)cachedDatastore).getWrappedObject();
                temp_dsList.add(ds);
            }
        }

        List<? extends VGuest> vmVMs = this.owner.createVMsFromTemplate(temp_guest, temp_dsList, vm_names, resourcePool, customize, customizedSpec);
        List<VGuest> rtn = new ArrayList<VGuest>();

        if (this.owner instanceof VHost) {
            VHost host = (VHost)this.owner;
            CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(host);
            rtn.addAll(cachedVHost.registerNewGuests(vmVMs));
            cachedVHost.refreshDatastoresForNewGuest(temp_dsList);
        } else {
            VCluster cluster = (VCluster)this.owner;
            CachedVClusterImpl cachedVCluster = cachedVC.getCache().getCluster(cluster);
            boolean first = true;
            for (VHost uncachedHost : cluster.getHosts()) {
                CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(uncachedHost);
                if (first) {
                    rtn.addAll(cachedVHost.registerNewGuests(vmVMs));
                    first = false;
                } else {
                    cachedVHost.addGuestsToHost(vmVMs);
                }
            }
            cachedVCluster.refreshDatastoresForNewGuest(temp_dsList);
        }

        return rtn;
    }

	/**
	 * Memoized in the Cache, so later calls return the first computed answer until the Cache is
	 * cleared or replaced.
	 */
	@Override
	public boolean isProvisioningSupported() throws VConnectionFailureException {
       Boolean supported = this.cache.isProvisioningSupported();
       if (supported != null)
          return supported.booleanValue();
      
       if (this.owner instanceof VHost) {
          VHost host = (VHost)this.owner;
          CachedVHostImpl cachedVHost = cachedVC.getCache().getHost(host);
          // For a single host, the cached host's answer is stored and returned.
          supported = cachedVHost.isProvisioningSupported();
          cache.setProvisioningSupport(supported);
          return supported.booleanValue();
       } else {
          VCluster cluster = (VCluster)this.owner;
          CachedVClusterImpl cachedVCluster = cachedVC.getCache().getCluster(cluster);
          // For a cluster, any cached host reporting false makes the answer false. Example: hosts
          // answering true, false gives false at the second host.
          for (CachedVHostImpl cachedVHost : cachedVCluster.getHosts()) {
             if (!cachedVHost.isProvisioningSupported()) {
                supported = false;
                cache.setProvisioningSupport(supported);
                return supported.booleanValue();
             }
          }
       }
       // Reached only when every cluster host supports provisioning, which includes a cluster with
       // no hosts.
       supported = true;
       cache.setProvisioningSupport(supported);
       return supported.booleanValue();
	}
}
