package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.vm.CannotCreateDatastoresException;
import com.hp.asi.core.api.vm.CannotCreateVMException;
import com.hp.asi.core.api.vm.CannotCustomizeVMException;
import com.hp.asi.core.api.vm.CloneVmFailedException;
import com.hp.asi.core.api.vm.ImportDatastoreFailedException;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VInvalidParameterException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VNotAuthorizedException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VersionNotSupportedException;
import com.hp.asi.core.api.vm.attributes.VClusterAttribute;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the wrapper that caches cluster objects (VClusterImpl).
 * 
 *
 */
public class CachedVClusterImpl implements VCluster {
    
    private final VCluster vCluster;
    
    private CachedVFactoryImpl vf;
    private CachedVDatacenterImpl cachedDC;
    private CachedVCenterImpl vc;
    
    /**
     * Data structure that contains all the cache members. Whenever cache needs to be reset, a new Cache object
     * is created.
     * 
     *
     */
    class Cache {
        /**
         * These fields stay null until first requested. Null means "not loaded yet", while an
         * empty list means "loaded and empty".
         */
        private Map<VClusterAttribute, List<String>> attributes = new HashMap<VClusterAttribute, List<String>>();
        private List<VClusterAttribute> supportedAttributes = null;
        private String name = null;
        private List<CachedVGuestImpl> guests;
        private List<CachedVHostImpl> hosts;
        private String identifier = null;
        private Boolean supportsProvisioning = null;
        
        public Cache() {
            guests = null;
            hosts = null;
        }
        
        public String getIdentifier() {
            return identifier;
        }
        
        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }
        
        public CachedVHostImpl getHost(String identifier) {
            // Hosts and guests are looked up in the vCenter-wide cache, so every cluster on the
            // same vCenter shares one cached object per host or guest.
            return vc.getCache().getHost(identifier);
        }
        
        public List<CachedVHostImpl> getAllHosts() {
            return hosts;
        }
        
        public void setHosts(List<CachedVHostImpl> hosts) {
            this.hosts = hosts;
        }
        
        public CachedVHostImpl getHost(final VHost host) {
            return vc.getCache().getHost(host);
        }
        
        public List<CachedVGuestImpl> getAllGuests() {
            return guests;
        }
        
        public void setGuests(List<CachedVGuestImpl> guests) {
            this.guests = guests;
        }
        
        public CachedVGuestImpl getGuest(String identifier) {
            return vc.getCache().getGuest(identifier);
        }
        
        public CachedVGuestImpl getGuest(VGuest guest) {
            return vc.getCache().getGuest(guest);
        }
        
        public List<String> getAttribute(VClusterAttribute attribute) {
            return this.attributes.get(attribute);
        }
        
        public void setAttributes(Map<VClusterAttribute, List<String>> newAttributes) {
            // New entries are merged into the existing map rather than replacing it, so attributes
            // fetched earlier stay cached.
            this.attributes.putAll(newAttributes);
        }
        
        public List<VClusterAttribute> getSupportedAttributes() {
            return supportedAttributes;
        }
        
        public void setSupportedAttributes(List<VClusterAttribute> supportedAttributes) {
            this.supportedAttributes = supportedAttributes;
        }
        
        public String getName() {
            return name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public Boolean isProvisioningSupported() {
            return supportsProvisioning;
        }
        
        public void setProvisioningSupport(Boolean supportsProvisioning) {
            this.supportsProvisioning = supportsProvisioning;
        }

        /**
         * Swaps in the newest host and guest objects from the repopulate cache, so an old Cache
         * reused through repopulateCache does not keep stale references.
         */
        void updateReferences(RepopulateCache cache) {
            cache.replaceHostList(hosts);
            cache.replaceGuestList(guests);
        }
    }
    
    private Cache cache = new Cache();
    private boolean isInvalid = false;
    CachedVClusterImpl newVCluster;
    
    /**
     * Retrieves the cache object.
     * 
     * @return the cache object for the cluster.
     */
    Cache getCache() {
        return cache;
    }
    
    /**
     * Invalidates the current cache data.
     */
    void clearCache() {
        // A fresh Cache object drops every cached value at once, so readers never see a
        // half-cleared state.
        cache = new Cache();
    }
    
    /**
     * Sets this cluster's cache to a previously populated cache object.
     *  
     * @param cache An old cached copy of this cluster that will be used to repopulate this cluster
     */
    void repopulateCache(Cache cache) {
        // The cache being reused may come from an older instance of this cluster. updateReferences
        // is what brings its host and guest references up to date.
        this.cache = cache;
    }
    
    /**
     * Returns the underlying object being wrapped.
     * 
     * @return the cluster object being wrapped.
     */
    VCluster getWrappedObject() {
        return vCluster;
    }

    /**
     * Replaces all objects held in this cluster that have references to other cached objects 
     * with the objects that contain the most up to date info.
     * 
     * @param cache The cache that contains the most up to date references.
     */
    void updateReferences(RepopulateCache cache) {
        // The cache contents are updated first, then this wrapper's own links to the vCenter,
        // datacenter and factory.
        this.cache.updateReferences(cache);
        vc = cache.replace(vc);
        cachedDC = cache.replace(cachedDC);
        vf = cache.replace(vf);
    }

    /**
     * Marks this cluster as invalid.  Invalid objects will require a prior call to getNewValidCluster before they can
     * be used.  
     */
    void setInvalid() {
        // Dropping the cache makes getNewValidCluster act on its next call, which gives the
        // cluster a fresh cache and clears isInvalid.
        this.isInvalid = true;
        this.cache = null;
    }
    
    /**
     * Refreshes the cached list of hosts for the cluster.
     * 
     * @return The list of hosts that are newly added or removed from the cached list of hosts for the cluster.
     */
    List<CachedVHostImpl> refreshClusterHosts() {
        try {
            List<CachedVHostImpl> newHosts = new ArrayList<CachedVHostImpl>();
            List<CachedVHostImpl> changedHosts = new ArrayList<CachedVHostImpl>();
            for (VHost host : vCluster.getHosts()) {
                newHosts.add(cache.getHost(host));
            }

            // Both differences are kept, giving added hosts first and then removed ones. For
            // example, cached {A, B} and current {B, C} give [C, A].
            changedHosts.addAll(CacheHelper.getListDifference(newHosts, cache.hosts));
            changedHosts.addAll(CacheHelper.getListDifference(cache.hosts, newHosts));

            if (changedHosts.isEmpty()) {
                return changedHosts;
            }

            Map<VClusterAttribute, List<String>> attributeMap = null;
            if (getSupportedAttributes().contains(VClusterAttribute.HOSTNAMES)) {
                List<VClusterAttribute> hostNamesAttribute = Collections.singletonList(VClusterAttribute.HOSTNAMES);
                attributeMap = vCluster.getAttributes(hostNamesAttribute);
            }
            
            // The host-name attribute is fetched before the host list is replaced, so if that
            // fetch throws, the catch below returns an empty list and the cache keeps its old
            // hosts and attributes unchanged.
            cache.hosts = newHosts;
            if (attributeMap != null && !attributeMap.isEmpty()) {
                cache.attributes.putAll(attributeMap);
            }
            return changedHosts;
        } catch (Throwable e) {
            return Collections.emptyList();
        }
    }
    
    /**
     * Refreshes the cached list of guests on the cluster.
     * 
     * @return The list of guests that are newly added or removed from the cached list of guests for the cluster.
     */
    List<CachedVGuestImpl> refreshClusterGuests() {
        try {
            List<CachedVGuestImpl> newGuests = new ArrayList<CachedVGuestImpl>();
            List<CachedVGuestImpl> changedGuests = new ArrayList<CachedVGuestImpl>();
            for (VGuest guest : vCluster.getGuests()) {
                newGuests.add(cache.getGuest(guest));
            }

            changedGuests.addAll(CacheHelper.getListDifference(newGuests, cache.guests));
            changedGuests.addAll(CacheHelper.getListDifference(cache.guests, newGuests));

            if (changedGuests.isEmpty()) {
                return changedGuests;
            }

            Map<VClusterAttribute, List<String>> attributeMap = null;
            if (getSupportedAttributes().contains(VClusterAttribute.GUESTNAMES)) {
                List<VClusterAttribute> guestNamesAttribute = Collections.singletonList(VClusterAttribute.GUESTNAMES);
                attributeMap = vCluster.getAttributes(guestNamesAttribute);
            }
            // Unlike the host refresh, the cache is updated before the guest owners are refreshed.
            // If refreshGuestOwner throws, the failure is logged and the changed guests are still
            // returned.
            cache.guests = newGuests;
            if (attributeMap != null && !attributeMap.isEmpty()) {
                cache.attributes.putAll(attributeMap);
            }
            
            /* The guest owner of each changed guest may be out of date, so refresh it. */
            for (CachedVGuestImpl guest : changedGuests) {
                try {
                    guest.refreshGuestOwner();
                } catch (Throwable e) {
                    LoggingHelper.logThrowable(Severity.WARNING, "Unable to refresh guest owner.", e.getMessage(), e);
                }
            }
            
            return changedGuests;
        } catch (Throwable e) {
            LoggingHelper.logThrowable(Severity.WARNING, "Unable to refresh cluster guests.", e.getMessage(), e);
            return Collections.emptyList();
        }
    }
    
    /**
     * Refreshes the list of guests for datastores associated with the newly created guest.
     * 
     * @param datastores The list of datastores whose guests need to be refreshed,
     */
    void refreshDatastoresForNewGuest(List<VDatastore> datastores) {
        List<CachedVDatastoreImpl> cachedDatastores = new ArrayList<CachedVDatastoreImpl>();
        List<String> identifiers = new ArrayList<String>();
        // Each datastore is looked up in the vCenter cache by identifier, so the refresh acts on
        // the shared cached instances rather than on the objects passed in.
        String url = vc.getUrl();
        for (VDatastore datastore : datastores) {
            String datastoreIdentifier = datastore.getIdentifier();
            identifiers.add(datastoreIdentifier);
            cachedDatastores.add(vc.getCache().getDatastore(datastoreIdentifier));
        }
        CachedVFactoryImpl repopulateFactory = vf.getRepopulateFactory();
        if (repopulateFactory != null) {
            /* Update the datastore guests in the repopulate cache and refresh the datastores while holding the
             * repopulate factory's lock.
             */
            synchronized (repopulateFactory.factoryLock) {
                CacheHelper.updateDatastoreGuestsInRepopulateCache(repopulateFactory, url, identifiers);
                for (CachedVDatastoreImpl datastore : cachedDatastores) {
                    datastore.refreshDatastoreGuests();
                }
            }
        } else {
            for (CachedVDatastoreImpl datastore : cachedDatastores) {
                datastore.refreshDatastoreGuests();
            }
        }
    }

    @Override
    public CachedVCenterImpl getVCenter() {
        return vc;
    }

    /**
     * Confirms that this cluster still has a valid cache.  If it does not, this cluster is registered as removed
     * with its datacenter.
     * 
     * @throws VConnectionFailureException The connection to the vCenter is not valid.
     */
    synchronized void getNewValidCluster() throws VConnectionFailureException {
        // A non-null cache means repopulateCache or construction has already supplied data, so
        // re-registering is skipped.
        if (cache != null) {
            //Cluster is already valid, nothing to do.
            return;
        }
        String clusterName = vCluster.getIdentifier();
        try {
            // Any failure here, not only a missing cluster, is logged and rethrown as
            // VConnectionFailureException.
            cachedDC.registerRemovedCluster(clusterName, this);
            cache = new Cache();
            isInvalid = false;
        } catch (final Throwable e) {
            String logMessage = "Cluster " + clusterName + " may no longer exist.";
            String logInfo = e.getMessage();
            LoggingHelper.logThrowable(Severity.WARNING, logMessage, logInfo, e);
            String message = InternationalHelper.getInternationString(InternationalStringConstants.CachedVClusterImpl_ClusterNonExistentError, clusterName);
            throw new VConnectionFailureException(message, e);
        }       
    }
    
    /**
     * Exception less helper method to retrieve a new valid cluster.  If that fails, a run-time 
     * exception will be thrown.
     */
    synchronized void getNewValidClusterNoException() {
        try {
            getNewValidCluster();
        } catch (VConnectionFailureException e) {
            //Unable to fetch valid cluster throw run time exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Removes a list of guests from the cached list of guests.
     * 
     * @param guestsToRemove The list of guests to remove from the cluster's list of guests
     */
    void removeGuests(List<CachedVGuestImpl> guestsToRemove) {
        // A null guest list means the guests were never loaded, so there is nothing to remove. The
        // next getGuests call will build the list from the wrapped cluster.
        if (cache.guests == null || guestsToRemove == null) {
            //Nothing to do if the guest cache is empty
            return;
        }
        cache.guests.removeAll(guestsToRemove);
    }

    /**
     * Constructs a CachedVClusterImpl from a VClusterImpl.
     * 
     * @param vf The factory that created this object, this is needed to create other objects from this object
     * @param cachedDC The datacenter to which this cluster belongs.
     * @param vCluster object that needs to be wrapped inside a CacheVCluster.
     */
    public CachedVClusterImpl(CachedVFactoryImpl vf, CachedVDatacenterImpl cachedDC, VCluster vCluster) {
        this.vf = vf;
        this.vCluster = vCluster;
        this.cachedDC = cachedDC;
        // The vCenter is taken from the datacenter, so cachedDC must not be null at construction.
        this.vc = cachedDC.getVCenter();
    }
    
    @Override
    public String getIdentifier() {
        if (isInvalid) {
            getNewValidClusterNoException();
        }
        // Cached after the first lookup.
        String identifier = cache.getIdentifier();
        if (identifier == null) {
            identifier = vCluster.getIdentifier();
            cache.setIdentifier(identifier);
        }
        return identifier;
    }

    @Override
    public Map<VClusterAttribute, List<String>> getAttributes(List<VClusterAttribute> names) throws VConnectionFailureException,
            VNoLongerExistsException {
        if (isInvalid) {
            getNewValidCluster();
        }
        Map<VClusterAttribute, List<String>> result = new HashMap<VClusterAttribute, List<String>>();
        List<VClusterAttribute> missingAttributes = new ArrayList<VClusterAttribute>();
        // Attributes that are already cached are served directly. Only the missing ones are
        // fetched from the wrapped cluster, in a single call, and then merged into the cache.
        for (VClusterAttribute attribute : names) {
            List<String> cachedAttribute = cache.getAttribute(attribute);
            if (cachedAttribute == null) {
                missingAttributes.add(attribute);
            } else {
                result.put(attribute, cachedAttribute);
            }
        }
        
        if (!missingAttributes.isEmpty()) {
            Map<VClusterAttribute, List<String>> attributes = vCluster.getAttributes(missingAttributes);
            result.putAll(attributes);
            cache.setAttributes(attributes);
        }
        return result;
    }

    @Override
    public CachedVGuestImpl getGuest(String identifier) throws VConnectionFailureException,
            VNoLongerExistsException, VInvalidNameException {
        if (isInvalid) {
            getNewValidCluster();
        }
        // The vCenter-wide cache is tried first. The wrapped cluster is asked only on a miss, and
        // the result is null if neither knows the identifier.
        CachedVGuestImpl vGuest = vc.getCache().getGuest(identifier);
        if (vGuest == null) {
            VGuest guest = vCluster.getGuest(identifier);
            if (guest != null) {
                vGuest = vc.getCache().getGuest(guest);
            }
        }
        return vGuest;
    }

    @Override
    public List<CachedVGuestImpl> getGuests() throws VConnectionFailureException,
            VNoLongerExistsException {
        if (isInvalid) {
            getNewValidCluster();
        }
        // The cached list instance itself is returned, so callers see later changes made by
        // removeGuests and refreshClusterGuests.
        List<CachedVGuestImpl> guests = cache.getAllGuests();
        if (guests == null) {
            guests = new ArrayList<CachedVGuestImpl>();
            for (VGuest guest : vCluster.getGuests()) {
                guests.add(cache.getGuest(guest));
            }
            cache.setGuests(guests);
        }
        return guests;
    }

    @Override
    public CachedVHostImpl getHost(String hostname) throws VConnectionFailureException,
            VNoLongerExistsException, VInvalidNameException {
        if (isInvalid) {
            getNewValidCluster();
        }
        CachedVHostImpl vHost = vc.getCache().getHost(hostname);
        if (vHost == null) {
            VHost host = vCluster.getHost(hostname);
            if (host != null) {
                vHost = vc.getCache().getHost(host);
            }
        }
        return vHost;
    }

    @Override
    public List<CachedVHostImpl> getHosts() throws VConnectionFailureException,
            VNoLongerExistsException {
        if (isInvalid) {
            getNewValidCluster();
        }
        // Built once from the wrapped cluster and then served from the cache until
        // refreshClusterHosts or clearCache replaces it.
        List<CachedVHostImpl> hosts = cache.getAllHosts();
        if (hosts == null) {
            hosts = new ArrayList<CachedVHostImpl>();
            for (VHost host : vCluster.getHosts()) {
                hosts.add(cache.getHost(host));
            }
            cache.setHosts(hosts);
        }
        return hosts;
    }

    @Override
    public List<VClusterAttribute> getSupportedAttributes()
            throws VConnectionFailureException, VNoLongerExistsException {
        if (isInvalid) {
            getNewValidCluster();
        }
        // Cached after the first fetch. refreshClusterHosts and refreshClusterGuests also rely on
        // this to decide whether the name attributes exist.
        List<VClusterAttribute> supportedAttributes = cache.getSupportedAttributes();
        if (supportedAttributes == null) {
            supportedAttributes = vCluster.getSupportedAttributes();
            cache.setSupportedAttributes(supportedAttributes);
        }
        return supportedAttributes;
    }

    @Override
    public CachedVDatacenterImpl getVDatacenter() {
        if (isInvalid) {
            // The interface method declares no checked exceptions, so a failed revalidation
            // surfaces as a RuntimeException.
            getNewValidClusterNoException();
        }
        // cachedDC is set in the constructor and can only change through updateReferences. If it
        // is null, a lookup through the vCenter name fills it, and the result may still be null.
        if (cachedDC == null) {
            //No cached datacenter, look it up through the wrapped cluster.
            VDatacenter datacenter = vCluster.getVDatacenter();
            if (datacenter != null) {
                String vcName = datacenter.getVCenter().getName();
                cachedDC = vf.getCache().getDatacenter(vf, vcName, datacenter);
            }
        }
        return cachedDC;
    }

    @Override
    public String getName() {
        if (isInvalid) {
            getNewValidClusterNoException();
        }
        String name = cache.getName();
        if (name == null) {
            name = vCluster.getName();
            cache.setName(name);
        }
        return name;
    }

    @Override
    public int hashCode() {
        // Equality and hashing both delegate to the wrapped cluster, so two wrappers around equal
        // clusters are interchangeable as map keys.
        return vCluster.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CachedVClusterImpl) {
            CachedVClusterImpl other = (CachedVClusterImpl)obj;
            if (this.vCluster.equals(other.vCluster)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Imports a datastore from an existing physical disk.
     */
    @Override
    public List<VDatastore> importDatastores(List<String> names,
            List<VPhysicalDisk> physicalDisk, String noteText)
            throws VConnectionFailureException,
            ImportDatastoreFailedException, VInvalidParameterException,
            VersionNotSupportedException, VNotAuthorizedException {
        List<VPhysicalDisk> unwrappedPhysicalDisks = CacheHelper.getUnwrappedPhysicalDisks(physicalDisk);
        List<VDatastore> datastores = vCluster.importDatastores(names, unwrappedPhysicalDisks, noteText);
        List<VDatastore> datastoreImplList = new ArrayList<VDatastore>();
        boolean firstHostProcessed = false;
        for (VHost host : vCluster.getHosts()) {
            CachedVHostImpl vHost = cache.getHost(host);
            // The first host registers the new datastores and yields the cached wrappers returned
            // to the caller. The remaining hosts only link them. If the cluster has no hosts, the
            // datastores still exist but the returned list is empty.
            if (!firstHostProcessed) {
                datastoreImplList.addAll(vHost.registerNewDatastores(datastores));
                firstHostProcessed = true;
            } else {
                vHost.addDatastoresToHost(datastores);
            }
        }
        return datastoreImplList;
    }

    /**
     * Imports a Virtual Machine from an existing VM.
     */
    @Override
    public VGuest importVM(VGuest template, String templateName, List<VDatastore> vmDatastores,
            List<VDatastore> datastores, List<VPhysicalDisk> vmPhysicalDisks,
            List<VPhysicalDisk> physicalDisks, String noteText, boolean powerOn, String computePolicyString)
            throws VConnectionFailureException, CloneVmFailedException,
            VersionNotSupportedException, CannotCustomizeVMException, VNotAuthorizedException {
        List<VDatastore> unwrappedDatastores = CacheHelper.getUnwrappedDatastores(datastores);
        List<VDatastore> unwrappedVMDatastores = CacheHelper.getUnwrappedDatastores(vmDatastores);
        List<VPhysicalDisk> unwrappedVMPhysicalDisks = CacheHelper.getUnwrappedPhysicalDisks(vmPhysicalDisks);
        List<VPhysicalDisk> unwrappedPhysicaDisks = CacheHelper.getUnwrappedPhysicalDisks(physicalDisks);

        VGuest unwrappedTemplate = null;
        if (template != null) {
            // The template must be a CachedVGuestImpl, or this cast throws ClassCastException.
            unwrappedTemplate = ((CachedVGuestImpl)template).getWrappedObject();
        }
        VGuest guest = null;
        try {
            guest = vCluster.importVM(unwrappedTemplate, templateName, unwrappedVMDatastores, unwrappedDatastores, unwrappedVMPhysicalDisks, unwrappedPhysicaDisks, noteText, powerOn, computePolicyString);
        } catch (CannotCustomizeVMException e) {
            // The VM was created even though customization failed. Registering it with the hosts
            // and datastores keeps the cache in step with the vCenter before the exception is
            // rethrown to the caller.
            String uncustomizedVMId = e.getUncustomizedGuestId();
            //Obtain the cached guest that was not fully customized
            String vcUrl = vc.getUrl();
            CachedVGuestImpl cachedGuest = vf.getVGuest(vcUrl, uncustomizedVMId);
            if (cachedGuest != null) {
                //Add the guest to the list of guests for each host.
                boolean firstHostProcessed = false;
                for (VHost host : vCluster.getHosts()) {
                    CachedVHostImpl vHost = cache.getHost(host);
                    if (!firstHostProcessed) {
                        vHost.registerNewGuests(Collections.singletonList(cachedGuest));
                        firstHostProcessed = true;
                    } else {
                        vHost.addGuestsToHost(Collections.singletonList(cachedGuest));
                    }
                }
                
                refreshDatastoresForNewGuest(unwrappedDatastores);
            }
            throw (e);
        }
        if (guest != null) {
            boolean firstHostProcessed = false;
            List<CachedVGuestImpl> registeredGuests = null;
            for (VHost host : vCluster.getHosts()) {
                CachedVHostImpl vHost = cache.getHost(host);
                // Only the first host registers the guest, which creates the cached wrapper that
                // is returned. The other hosts just add the same guest to their lists. With no
                // hosts, nothing is registered and null is returned.
                if (!firstHostProcessed) {
                    registeredGuests = vHost.registerNewGuests(Collections.singletonList(guest));
                    firstHostProcessed = true;
                } else {
                    vHost.addGuestsToHost(Collections.singletonList(guest));
                }
            }
            
            refreshDatastoresForNewGuest(unwrappedDatastores);            
            if (registeredGuests != null && !registeredGuests.isEmpty()) {
                return registeredGuests.get(0);
            }
        }
        
        return null;
    }

    /**
     * Creates a new datastore for this cluster from the physical disks.
     */
    @Override
    public List<VDatastore> createDatastores(
            List<String> names, List<VPhysicalDisk> physicalDisk,
            String noteText) throws VConnectionFailureException,
            CannotCreateDatastoresException, VInvalidParameterException,
            VersionNotSupportedException, VNotAuthorizedException {
        List<VPhysicalDisk> unwrappedPhysicalDisks = CacheHelper.getUnwrappedPhysicalDisks(physicalDisk);
        List<VDatastore> datastores = vCluster.createDatastores(names, unwrappedPhysicalDisks, noteText);
        List<VDatastore> datastoreImplList = new ArrayList<VDatastore>();
        boolean firstHostProcessed = false;
        for (VHost host : vCluster.getHosts()) {
            CachedVHostImpl vHost = cache.getHost(host);
            // Same rule as importDatastores: only the first host's registration produces the
            // returned wrappers.
            if (!firstHostProcessed) {
                datastoreImplList.addAll(vHost.registerNewDatastores(datastores));
                firstHostProcessed = true;
            } else {
                vHost.addDatastoresToHost(datastores);
            }
            
        }
        
        return datastoreImplList;
    }

    /**
     * Creates a new virtual machine on this cluster.
     */
    @Override
    public List<VGuest> createVMsFromTemplate(VGuest template, List<VDatastore> datastores,
            List<String> guestNames, String notes, boolean isStaggered, String computePolicyString)
            throws VConnectionFailureException, CannotCreateVMException,
            VInvalidParameterException, VersionNotSupportedException, VNotAuthorizedException {
        VGuest unwrappedTemplate = null;
        if (template != null) {
            unwrappedTemplate = ((CachedVGuestImpl)template).getWrappedObject();
        }
        // A null datastore list skips VM creation entirely and ends in CannotCreateVMException
        // below.
        if (datastores != null) {
            List<VDatastore> unwrappedDatastores = CacheHelper.getUnwrappedDatastores(datastores);
        
            List<? extends VGuest> guests = vCluster.createVMsFromTemplate(unwrappedTemplate, unwrappedDatastores, guestNames, notes, isStaggered, computePolicyString);
            boolean firstHostProcessed = false;
            List<VGuest> guestImplList = new ArrayList<VGuest>();
            for (VHost host : vCluster.getHosts()) {
                CachedVHostImpl vHost = cache.getHost(host);
                if (!firstHostProcessed) {
                    // The returned list holds the cached guests made by the first host's
                    // registration, not the raw guests from the wrapped cluster.
                    guestImplList.addAll(vHost.registerNewGuests(guests));  
                    firstHostProcessed = true;
                } else {
                    vHost.addGuestsToHost(guests);
                }
            }
            
            refreshDatastoresForNewGuest(unwrappedDatastores);
            
            return guestImplList; 
        }
        // Reached only when datastores is null.
        String errorMessage = InternationalHelper.getInternationString(InternationalStringConstants.CachedVClusterImpl_VMCreationError, guestNames);
        throw new CannotCreateVMException(errorMessage);
    }
    
    /**
     * Returns true if VMs can be provisioned to this cluster.
     * 
     * The cluster supports provisioning iff each of its hosts supports provisioning.
     */
    @Override
    public boolean isProvisioningSupported() throws VConnectionFailureException {
        if (isInvalid) {
            getNewValidCluster();
        }
        // The answer is memoized, so a later change in host support is not seen until the cache is
        // reset.
        Boolean provisioningSupported = cache.isProvisioningSupported();
        if (provisioningSupported != null) {
            return provisioningSupported;
        }
        // The cluster supports provisioning only if every host does, so a cluster with no hosts
        // counts as supporting it.
        for (CachedVHostImpl host : getHosts()) {
            if (!host.isProvisioningSupported()) {
                cache.setProvisioningSupport(false);
                return false;
            }
        }
        cache.setProvisioningSupport(true);
        return true;
    }
}
