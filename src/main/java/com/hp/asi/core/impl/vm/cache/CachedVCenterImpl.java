package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.attributes.VCenterAttribute;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  Caches VMWare information that are required by the vm module. Caching the
 *  VMWare information will primarily assist in Reducing the repeat 
 *  connections to VMWare to extract object data. 
 */
 
public class CachedVCenterImpl implements VCenter
{	
	
	/** The actual VCenter implentation */
	private final VCenter vc;

	/** Factory that spawned this VCenter */
	private CachedVFactoryImpl vf;
	
	/**
	 * This class is a cache of the vCenter data.  This
	 * can be used to refresh the cache without having
	 * to flush the member variables.
	 */
	class Cache
	{
		/* All datacenters on the VC, or null */
        private List <CachedVDatacenterImpl > datacenters = null;
        
        /** All datacenters, hashed by ID */
        Map<String, CachedVDatacenterImpl > datacentersById =
                        new HashMap<String, CachedVDatacenterImpl> ();

        /* All datastores on the VC, or null */
        private List<CachedVDatastoreImpl > datastores = null;
        
        /** All datastores, hashed by ID */
        Map<String, CachedVDatastoreImpl > datastoresById =
                        new HashMap<String, CachedVDatastoreImpl> ();

	    /**
	     * Hold a pointer to the clusters in this vCenter, or null if the 
	     * clusters haven't been set.
	     */
	    private List <CachedVClusterImpl > clusters = null;
	    
	    /** 
	     * Maps that store all clusters hashed with the identifier of the 
	     * VMWare Cluster.
	     */
	    Map <String, CachedVClusterImpl > clustersById =
                        new HashMap<String, CachedVClusterImpl> ();
	    
        /*  All hosts in this vCenter, or null. */
        private List<CachedVHostImpl > hosts = null;
        
        /* All hosts, hashed with the ID. */
        Map<String, CachedVHostImpl > hostsById =
                        new HashMap<String, CachedVHostImpl> ();
        
        /** Hold a pointer to all the Guests in this vCenter */
        private List <CachedVGuestImpl > guests = null;

        /** Map all Guests, hashed by identifier. */
        Map<String, CachedVGuestImpl > guestsById =
                        new HashMap<String, CachedVGuestImpl> ();

        /** Map all Physical Disks, hashed by host ID and disk ID. */
        Map<String, CachedVPhysicalDiskImpl > physicalDisksByUniqueId =
                        new HashMap<String, CachedVPhysicalDiskImpl> ();
        
        /** Map all Owners, hashed by its name. */
        Map<String, CachedVOwnerImpl > ownersByName =
                        new HashMap<String, CachedVOwnerImpl> ();
        
        /** Map all Presentations, hashed by presentation ID. */
        Map<String, CachedVPresentationImpl > presentationsById =
                        new HashMap<String, CachedVPresentationImpl> ();
        
        /** Map all Attributes, hashed by attribute */
        private Map<VCenterAttribute, List<String>> attributes =
                        new HashMap<VCenterAttribute, List<String>>();        
		
		/* VC name */
		private String name;

		/* VC url */
		private String url;

		/* all VC attributes that are supported */
		private List<VCenterAttribute> supportedAttributes = null;
		
		/* VC version */
		private String version;
		
		/** Get/set the name */
		public String getName()
		{
			return name;
		}
		public void setName( String name )
		{
			this.name = name;
		}
		
		/** Get/set the URL */
		public String getUrl()
		{
			return url;
		}
		public void setUrl( String url )
		{
			this.url = url;
		}
		
		/** Get/set the VERSION */
		public String getVersion()
		{
			return version;
		}
		public void setVersion( String version )
		{
			this.version = version;
		}
		
		/** Get/set all datacenters associated with this VC */
		public List<CachedVDatacenterImpl > getAllDatacenters()
		{
			// Returns the stored list itself, or null if never set; deleteCachedDatastores and
			// deleteCachedGuests edit the datastore and guest lists in place.
			return datacenters;
		}
		public void setAllDatacenters( List<CachedVDatacenterImpl > datacenters )
		{
			this.datacenters = datacenters;
		}
		
		/**
		 * Get a datacenter with the specified id/name (uses HashMap lookup)
		 * @param id the id of the VDatacenter to be cached
		 * @return the cached version of the VDatacenter
		 */
		public CachedVDatacenterImpl getDatacenter(final String id)
		{
			return datacentersById.get(id);
		}
		
		/**
		 * Get a datacenter with the specified id/name
		 * @param factory the factory to get the vcenter for the vdatacenter
		 * @param vd the vDatacenter to cache
		 * @return the vdatacenter
		 */
		public synchronized CachedVDatacenterImpl getDatacenter(
		             final CachedVFactoryImpl factory, final VDatacenter vd)
		{
			final String datacenterId = vd.getIdentifier();
			CachedVDatacenterImpl datacenter = getDatacenter(datacenterId);
			if (datacenter == null)
			{
			    // get the vcenter for the datacenter
			    final CachedVCenterImpl vCenter = factory.getCache(
			                                       ).getVCenter(factory, vc);
			    
                // The vCenter given to the datacenter is the one the factory's cache holds for the
                // wrapped vc, not necessarily this outer object. Lookup and insert run under this
                // Cache's lock, so concurrent callers with the same ID get one instance.
                datacenter = new CachedVDatacenterImpl (factory, vCenter, vd);
                
                // save the CachedVDatacenter in the map
                datacentersById.put(datacenterId, datacenter);
            }
            return datacenter;
		}
				
		/** 
		 * Get/set all clusters associated with this VC
		 * @return the clusters
		 */
		public List<CachedVClusterImpl > getAllClusters()
		{
			return clusters;
		}
		public void setAllClusters( 
			List<CachedVClusterImpl > clusters )
		{
			this.clusters = clusters;
		}
		
		/**
		 * Get the cached vCluster by its identifier
		 * @param id the Id of the VCluster
		 * @return the vCluster
		 */
		public CachedVClusterImpl getCluster( final String id )
		{
			return clustersById.get(id);
		}
		
		/**
		 * Get the cluster for the input vcluster
		 * @param vcluster the vcluster that is cached
		 * @return the cached vCluster
		 */
		public synchronized CachedVClusterImpl getCluster(final VCluster vcluster)
		{
		    final String clusterId = vcluster.getIdentifier();
		    CachedVClusterImpl cluster = clustersById.get(clusterId);

            // check if the cluster is cached
            if (cluster != null)
            {
                return cluster;
            }
            
            // get the datacenter for the cluster
            final VDatacenter vDatacenter = vcluster.getVDatacenter();
            final String datacenterId = vDatacenter.getIdentifier();
            CachedVDatacenterImpl datacenter = 
                                        getDatacenter(datacenterId);
            
            // check if the datacenter is cached
            if (datacenter == null)
            {
                // create a new one
                CachedVCenterImpl vCenter = vf.getCache().getVCenter(vf, vc);
                // Built here with the outer vf rather than through getDatacenter(factory, vd), but
                // with the same factory lookup for the vCenter and the same map insertion.
                datacenter = new CachedVDatacenterImpl (vf, vCenter, 
                                                                vDatacenter);
                datacentersById.put(datacenterId, datacenter);
            }
		    
            // create a CachedVCluster
            cluster = new CachedVClusterImpl(vf, datacenter, vcluster);
		    // save the cluster
		    clustersById.put(clusterId, cluster);
            return cluster;
		}
		
		/**
		 * Get/set all datastores associated with this VC
		 * @return the datastores
		 */
		public List<CachedVDatastoreImpl > getAllDatastores()
		{
			return datastores;
		}
		public void setDatastores( 
			List<CachedVDatastoreImpl > datastores )
		{
			this.datastores = datastores;
		}
		
		/**
		 * Get the cached vDatastore by its identifier
		 * @param id the Id of the vDatastore
		 * @return the cached CachedVDatastoreImpl
		 */
		public CachedVDatastoreImpl getDatastore(final String id)
		{
			return datastoresById.get(id);
		}
		
		/**
		 * Get a vDatastore by the vDatastore returns the cached vDatastore
		 * @param vdatastore the VDatastore
		 * @return the cached VDatastore
		 */
		public synchronized CachedVDatastoreImpl getDatastore(
		                                    final VDatastore vdatastore)
		{
		    // A null argument returns null without touching the maps.
		    if (vdatastore == null)
		    {
		        return null;
		    }
		    
	        // check if the vdatastore is cached
		    final String vdatastoreId = vdatastore.getIdentifier();
	        CachedVDatastoreImpl ds = getDatastore(vdatastoreId);
	        
            // check if the datastore is cached
            if (ds != null)
            {
                return ds;
            }
		    
            // get the vDatacenter for the vdatastore
		    VDatacenter vDatacenter = vdatastore.getVDatacenter();
		    String datacenterId = vDatacenter.getIdentifier();
            
		    // check if the vdatastore's datacenter is cached
            CachedVDatacenterImpl datacenter = getDatacenter(datacenterId);
            
            // check if the datacenter is cached
            if (datacenter == null)
            {
                // Only reached when the ID lookup missed; getDatacenter(vf, ...) repeats that
                // lookup, then creates and stores the datacenter.
                datacenter = getDatacenter(vf, vDatacenter);
            }

            // create a CachedVDatastore
            ds = new CachedVDatastoreImpl(vf, datacenter, vdatastore);
            
            // save the datastore
            datastoresById.put(vdatastoreId, ds);
            return ds;
		}
		
		/** 
		 * Get/set all hosts associated with this VC
		 * @return the hosts
		 */
		public List<CachedVHostImpl > getAllHosts()
		{
			return hosts;
		}
		public void setHosts( 
			List<CachedVHostImpl > hosts )
		{
			this.hosts = hosts;
		}
		
		/**
		 * Get the cached vHost by its identifier
		 * @param id the Id of the vHost
		 * @return the cached CachedVHostImpl
		 */
		public CachedVHostImpl getHost(final String id)
		{
			return hostsById.get(id);
		}
		
		/**
         * Get a vHost by the vHost returns the cached vHost
         * @param vhost the VHost
         * @return the cached VHost
         */
		public synchronized CachedVHostImpl getHost(final VHost vhost)
		{
		    // check if the vhost is cached
            final String vhostId = vhost.getIdentifier();
            CachedVHostImpl host = hostsById.get(vhostId);
            if (host != null)
            {
                return host;
            }
            
    	    // get the vDatacenter for the vhost
            VDatacenter vDatacenter = vhost.getVDatacenter();
    
            // get the cached vdatacenter for the vhost
            CachedVDatacenterImpl datacenter = getDatacenter(vf, vDatacenter);
    
            // create a CachedVHost
            host = new CachedVHostImpl(vf, datacenter, vhost);
            
            // save the host
            hostsById.put(vhostId, host);
            return host;
		}
		
		/**
		 * Get/set all guest associated with this VC
		 * @return the guests
		 */
		public List<CachedVGuestImpl > getAllGuests()
		{
			return guests;
		}
		public void setGuests(
			List<CachedVGuestImpl > guests )
		{
			this.guests = guests;
		}
		
		/**
         * Get the cached VGuest by its identifier
         * @param id the Id of the VGuest
         * @return the cached CachedVGuestImpl
         */
		public CachedVGuestImpl getGuest(final String id)
		{
			return guestsById.get(id);
		}

		/**
		 * Get the cached vGuest by the vGuest 
         * @param vguest the vGuest that is cached
         * @return the cached CachedVGuestImpl
         */
		public synchronized CachedVGuestImpl getGuest(final VGuest vguest)
		{
		    final String vguestId = vguest.getIdentifier();
		    CachedVGuestImpl guest = guestsById.get(vguestId);

            // check if the vGuest is cached
            if (guest != null)
            {
                return guest;
            }

		    // get the vDatacenter for the vguest
            VDatacenter vDatacenter = vguest.getVDatacenter();

            // get the cached vdatacenter for the vguest
            CachedVDatacenterImpl datacenter = getDatacenter(vf, vDatacenter);

            // create a CachedVGuest
            guest = new CachedVGuestImpl(vf, datacenter, vguest);
            
            // save the guest
            guestsById.put(vguestId, guest);
            
            return guest;
		}
		
        /**
         * Get the cached vPhysicalDisk by its identifier
         * @param uniqueId the unique identifier of the VPhysicalDisk
         * @return the cached CachedVPhysicalDiskImpl
         */
		public CachedVPhysicalDiskImpl getPhysicalDisk(final String uniqueId)
		{
			return physicalDisksByUniqueId.get(uniqueId);
		}
		
		/**
         * Get the cached vPhysicalDisk by the physical disk passed in
         * @param physicalDisk the physical disk to cache 
         * @return the cached CachedVPhysicalDiskImpl
         */
		public synchronized CachedVPhysicalDiskImpl getPhysicalDisk(
                                                final VPhysicalDisk physicalDisk)
		{
		    // A null argument returns null without touching the maps.
		    if (physicalDisk == null)
            {
                return null;
            }
		    
            // check if the physical disk is cached by its unique ID
		    final String hostId = physicalDisk.getHost().getIdentifier();
		    final String diskId = physicalDisk.getDiskId();
		    // The key is the host identifier, an underscore, then the disk ID, so host "host-12"
		    // with disk "vmhba1:0" gives "host-12_vmhba1:0". addCachedPhysicalDisks builds the
		    // same form, and callers of deleteCachedPhysicalDisks and registerRemovedPhysicalDisk
		    // must pass it too, so a change here must be made in all of them.
		    final String uniqueId = hostId + "_" + diskId;
		    CachedVPhysicalDiskImpl disk = physicalDisksByUniqueId.get(uniqueId);
            
			// check if the disk is cached
			if (disk != null)
            {
                return disk;
            }
            
            // get the vcenter for the disk
            final VCenter vCenter = physicalDisk.getVCenter();
            final CachedVCenterImpl cachedVCenter = vf.getCache(
                                                      ).getVCenter(vf, vCenter);
            
            // create a CachedVPhysicalDisk
            disk = new CachedVPhysicalDiskImpl(vf, cachedVCenter, physicalDisk);
            
            // save the disk
            physicalDisksByUniqueId.put(uniqueId, disk);

            return disk;
		}
		
		/**
         * Gets the cached VOwner by its name
         * @param ownerName the name of the owner
         * @return the cached CachedVOwnerImpl
         */
		public CachedVOwnerImpl getOwner(final String ownerName)
        {
		    return ownersByName.get(ownerName);
        }
		
        /**
         * Get the cached vOwner by the vOwner passed in 
         * @param cachedVC the vCenter the owner resides
         * @param owner the owner to cache 
         * @return the cached CachedVOwnerImpl
         */
		public synchronized CachedVOwnerImpl getOwner(
            final CachedVCenterImpl cachedVC, final VOwner owner)
        {			
			// check if the owner is cached by its name
			final String ownerName = owner.getName();
			// Owners are keyed by name only, so two VOwner objects with the same name share the
			// first one cached, along with the vCenter passed on that first call.
			CachedVOwnerImpl ownerToReturn = ownersByName.get(ownerName);
            
			// check if the owner is cached			
			if (ownerToReturn != null)
            {
                return ownerToReturn;
            }
            
            // create a CachedVOwner
            ownerToReturn = new CachedVOwnerImpl(cachedVC, owner);
            
            // save the owner
            ownersByName.put(ownerName, ownerToReturn);
            
            return ownerToReturn;
        }
		
		/**
         * Get the cached vPresentation by its presentationID
         * @param presentationId the presentation ID
         * @return the cached CachedVPresentationImpl
         */
        public CachedVPresentationImpl getPresentation(String presentationId)
        {
            return presentationsById.get(presentationId);
        }

		/**
         * Get the cached vPresentation by the vPresentation that was passed in
         * @param vc the vCenter of the presentation
         * @param presentation the vPresentation to be cached
         * @return the CachedVPresentationImpl
         * @throws VNoLongerExistsException if the VPresentation no longer exists
         * @throws VConnectionFailureException if the connection to VC is lost
         */
        public synchronized CachedVPresentationImpl getPresentation(
                        final CachedVCenterImpl vc, final VPresentation presentation)
                        throws VNoLongerExistsException, VConnectionFailureException
        {
            // check if the presentation is cached
            final String presentationId = presentation.getPresentationId();
            // Keyed by presentation ID alone. If the constructor throws, nothing is stored and the
            // next call tries again.
            CachedVPresentationImpl pres = presentationsById.get(presentationId);

            if (pres != null)
            {
                return pres;
            }

            // get the CachedVPresentationImpl for the presentation
            pres = new CachedVPresentationImpl(vf, vc, presentation);

            // save the presentation with its ID
            presentationsById.put(presentationId, pres);

            return pres;
        }
			    
		/** Get/set the supported vCenter attributes */
		public List<VCenterAttribute> getSupportedAttributes()
		{
			return supportedAttributes;
		}
		public void setSupportedAttributes( 
			List<VCenterAttribute> supportedAttributes )
		{
			this.supportedAttributes = supportedAttributes;
		}
		
        /** Get/Set the attributes for the Cache */
        public Map<VCenterAttribute, List<String>> getAttributes()
        {
            return attributes;
        }
        
        /** Get/Set the attributes for the Cache */
        public void setAttributes(Map<VCenterAttribute, List<String>> attributes)
        {
            // Merges into the existing map rather than replacing it: keys absent from the argument
            // keep their old values and no key is ever removed.
            this.attributes.putAll(attributes);
        }

        /**
         * Get the attribute based on the VCenterAttribute
         * @param vcenterAttribute the attribute to retrieve
         * @return the value for the attribute
         */
        public List<String> getAttribute(VCenterAttribute vcenterAttribute)
        {
            // Null means the attribute has not been fetched; getAttributes treats it as a miss.
            return attributes.get(vcenterAttribute);
        }
        
        /**
         * Update the associations by replacing the replaced caches with
         * newly created ones that are associated with the new vCenter
         * @param replaceMap the caches that were repopulated
         */
        void updateReferences(final RepopulateCache replaceMap)
        {
            // Each list and map is handed to RepopulateCache so replaced objects are swapped for
            // the new ones; a list is still null here if it was never loaded.
            replaceMap.replaceDatacenterList(datacenters);
            replaceMap.replaceDatacenterValues(datacentersById);
            replaceMap.replaceClusterList(clusters);
            replaceMap.replaceClusterValues(clustersById);
            replaceMap.replaceDatastoreList(datastores);
            replaceMap.replaceDatastoreValues(datastoresById);
            replaceMap.replaceHostList(hosts);
            replaceMap.replaceHostValues(hostsById);
            replaceMap.replaceGuestList(guests);
            replaceMap.replaceGuestValues(guestsById);
            replaceMap.replacePhysicalDiskValues(physicalDisksByUniqueId);
            replaceMap.replaceOwnerValues(ownersByName);
            replaceMap.replacePresentationValues(presentationsById);
        }
        
        /**
         * Register a datacenter that was removed by the caller
         * @param datacenterId the ID of the datacenter
         * @param datacenter the cached datacenter
         */
        synchronized void registerRemovedDatacenter(final String datacenterId,
                        final CachedVDatacenterImpl datacenter)
        {
            // An existing entry wins; a null object or an ID already present leaves the map
            // unchanged.
            if (getDatacenter(datacenterId) == null && datacenter != null)
            {
                datacentersById.put(datacenterId, datacenter);
            }
        }
        
        /**
         * Register a cluster that was removed by the caller
         * @param clusterId the ID of the cacluster
         * @param cluster the cached cluster
         */
        synchronized void registerRemovedCluster(final String clusterId,
                        final CachedVClusterImpl cluster)
        {
            // Same rule as for datacenters: an existing entry wins and null is ignored.
            if (getCluster(clusterId) == null && cluster != null)
            {
                clustersById.put(clusterId, cluster);
            }
        }
        
        /**
         * Register a datastore that was removed by the caller
         * @param datastoreId the ID of the datastore
         * @param datastore the cached datastore
         */
        synchronized void registerRemovedDatastore(final String datastoreId,
                        final CachedVDatastoreImpl datastore)
        {
            // Same rule: an existing entry wins and null is ignored.
            if (getDatastore(datastoreId) == null && datastore != null)
            {
                datastoresById.put(datastoreId, datastore);
            }
        }
        
        /**
         * Register a host that was removed by the caller
         * @param hostId the ID of the host
         * @param host the cached host
         */
        synchronized void registerRemovedHost(final String hostId,
                        final CachedVHostImpl host)
        {
            // Same rule: an existing entry wins and null is ignored.
            if (getHost(hostId) == null && host != null)
            {
                hostsById.put(hostId, host);
            }
        }
        
        /**
         * Register a guest that was removed by the caller
         * @param guestId the ID of the guest
         * @param guest the cached guest
         */
        synchronized void registerRemovedGuest(final String guestId,
                        final CachedVGuestImpl guest)
        {
            // Same rule: an existing entry wins and null is ignored.
            if (getGuest(guestId) == null && guest != null)
            {
                guestsById.put(guestId, guest);
            }
        }
        
        /**
         * Register a physical disk that was removed by the caller
         * @param pdUniqueId the ID of the disk
         * @param pd the cached disk
         */
        synchronized void registerRemovedPhysicalDisk(final String pdUniqueId,
                        final CachedVPhysicalDiskImpl pd)
        {
            // Same rule; pdUniqueId must be the composite "hostId_diskId" key.
            if (getPhysicalDisk(pdUniqueId) == null && pd != null)
            {
                physicalDisksByUniqueId.put(pdUniqueId, pd);
            }
        }
	}
	
	
	/**
	 * All Cached objects are reloaded that cache the related object.  If an object
	 * is added/removed by the caller, the registerRemoved method must be called with
	 * the object ID so that the object can be re-added.
	 */
	private volatile Cache cache = new Cache();
	
	/** flag set when the VC is invalid */
	private volatile boolean isInvalid = false;
	
    /**
     * Construct a VCenterImpl from itself
     * 
     * @param vf the factory that spawned this VCenter
     * @param vc VCenter object
     */
    public CachedVCenterImpl(CachedVFactoryImpl vf, VCenter vc)
    {
    	// The cache starts empty; every value is loaded lazily on first request.
    	this.vf = vf;
        this.vc = vc;
    }
    
    /** Get the factory that spawned this VCenter */
    CachedVFactoryImpl getCachedVFactory()
    {
        return this.vf;
    }
    
    /** Get/set the wrapped vc object */
    VCenter getWrappedObject()
	{
    	return vc;
	}
    
    /** Get the cache for the VCenter */
    Cache getCache()
    {
        return cache;
    }
    
    /** Clear the cache by creating a new Cache object */
    void clearCache()
    {
        // Drops every cached object; later calls reload lazily into the fresh Cache. isInvalid is
        // not touched.
        cache = new Cache();
    }
 
    /**
     * Use the passed in Cache.  This is used to replace the cache without having
     * to create new Cached<Inventory> objects.
     */
    void repopulateCache(final Cache newCache)
    {
        // The given cache is used as is; its objects keep the vCenter they were built with.
        cache = newCache;
    }
    
    /**
     * The vCenter has been removed and recreated, so update all references
     * that were pointing to the old ones.
     * @param replaceMap the map of replaced vCenter items to the new ones
     */
    void updateReferences(final RepopulateCache replaceMap)
    {
        // update the cached items
        cache.updateReferences(replaceMap);
        
        // update the vFactory
        vf = replaceMap.replace(vf);
    }
       
    /**
     * Set the vCenter to INVALID 
     */
    void setInvalid()
    {
        isInvalid = true;
        // The flag and the null cache go together: getNewValidVCenter rebuilds only while the
        // cache is null. Every path that reads the cache after this must first go through
        // getNewValidVCenter.
        cache = null;
    }
    
    /**
     * Get a new valid VCenter.  An internal VCenter associated with this CachedVCenter 
     * object has been deleted, therefore, this object is now stale and we need to
     * return a new valid one.</p>
     * 
     * @throws VConnectionFailureException if vCenter doesn't exist or its not
     *         reachable    
     */
    synchronized void getNewValidVCenter()
    throws VConnectionFailureException
    {
        // setInvalid nulls the cache, so a non-null cache here means another thread already
        // rebuilt it while this one waited for the lock; returning stops the vCenter from being
        // registered with the factory twice.
        if (cache != null)
        {
            //another thread has created a new cache
            return;
        }

        // get the vCenter URL, the key of the factory cache
        final String name = this.vc.getUrl();
        
        // If registration fails, cache stays null and isInvalid stays true, so the next caller
        // tries the rebuild again. Any Throwable is logged as a warning and rethrown as
        // VConnectionFailureException with a localized message naming the vCenter.
        try
        {
            // re-create the vCenter in the VCenter Factory cache
            this.vf.registerRemovedVCenter(name, this);
            
            // create and save a new cache
            cache = new Cache();
            
            // reset isInvalid so other threads don't get a new cache
            isInvalid = false;
        }
        catch( final Throwable th )
        {
            final String detailedError = 
                    "VCenter " + name + " may no longer exist.";
            
            final String errorMessage = th.getMessage();
            
            // log exception as a warning, not an error
            LoggingHelper.logThrowable(Severity.WARNING, detailedError,
                                       errorMessage, th);
                       
            // Create the vCenter non-existent message
            final String errMsg = 
                InternationalHelper.getInternationString(
                    InternationalStringConstants.
                                    CachedVCenterImpl_vCenterNonExistentError, 
                                    name);
            
            // throw the VConnectionFailureException
            throw new VConnectionFailureException(errMsg, th);
        }
    }
      
    /**
     * Get a new valid VCenter. Calls getNewValidVCenter and catches any 
     * VConnectionFailureException it throws, and re-throws it as a 
     * RuntimeException this method should only be 
     * called in methods that do not throw a VConnectionFailureException and
     * that call a method that ONLY throws a VConnectionFailureException</p>
     */
    synchronized void getNewValidVCenterNoException( )
    {
        // Wraps the checked exception for callers whose signatures cannot declare it.
        try
        {
            // get a new valid vCenter if needed
            getNewValidVCenter();
        } 
        catch( VConnectionFailureException e )
        {
            // catch the exception and re-throw it as a RuntimeException
            throw new RuntimeException( e.getMessage(), e );
        }
    }
    
    /** Return a non-null cache, rebuilding it while the vCenter is invalid */
    private Cache validCache() throws VConnectionFailureException
    {
        Cache current = cache;
        while (current == null)
        {
            getNewValidVCenter();
            current = cache;
        }
        return current;
    }
    
    /** As validCache, re-throwing a connection failure as a RuntimeException */
    private Cache validCacheNoException()
    {
        try
        {
            return validCache();
        }
        catch( VConnectionFailureException e )
        {
            throw new RuntimeException( e.getMessage(), e );
        }
    }
    
    /**
     * Register a removed datacenter object so that when it is requested, the
     * object will be re-fetched if it doesn't already exist
     * @param datacenterId the ID of the new datacenter to re-fetch
     * @param datacenter the cached datacenter
     * @throws VInvalidNameException if this datacenter no longer exists
     * @throws VConnectionFailureException if the vCenter is no longer accessible
     */
    void registerRemovedVDatacenter(
        final String datacenterId, final CachedVDatacenterImpl datacenter)
    throws VInvalidNameException, VConnectionFailureException
    {
        // The rebuild must come first because setInvalid leaves cache null. Unlike the other
        // registerRemoved methods, the datacenter is then looked up on the wrapped vCenter, so one
        // that no longer exists throws before it is put back.
        if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
        final Cache cache = validCache();
        // check if the datacenter Id already is cached
        if (cache.getDatacenter(datacenterId) == null)
        {
            // re-fetch the datacenter (will throw exception if VC is invalid
            // or if the datacenter doesn't exist
            this.vc.getDatacenter(datacenterId);

            // register the datacenter to be re-added to the cache
            cache.registerRemovedDatacenter(datacenterId, datacenter);
        }
    }
    
    /**
     * Register a removed cluster object so that when it is requested, the
     * object will be re-fetched if it doesn't already exist
     * @param clusterId the ID of the new cluster to re-fetch
     * @param cluster the cached cluster
     * @throws VConnectionFailureException if the vCenter is no longer accessible
     */
    void registerRemovedCluster(
        final String clusterId, final CachedVClusterImpl cluster) 
    throws VConnectionFailureException
    {
        // Rebuilds first because an invalid vCenter has no cache; no existence check is made on
        // the wrapped vCenter before the cluster is put back.
        if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
        final Cache cache = validCache();
        // register the cluster to be re-added to the cache
        cache.registerRemovedCluster(clusterId, cluster);
    }
    
    /**
     * Register a removed datastore object so that when it is requested, the
     * object will be re-fetched if it doesn't already exist
     * @param datastoreId the ID of the new datastore to re-fetch
     * @param datastore the cached datastore
     * @throws VConnectionFailureException if the vCenter is no longer accessible
     */
    void registerRemovedDatastore(
        final String datastoreId, final CachedVDatastoreImpl datastore) 
    throws VConnectionFailureException
    {
        // Rebuilds first because an invalid vCenter has no cache; the datastore is put back
        // without checking the wrapped vCenter.
        if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
        final Cache cache = validCache();
        // register the datastore to be re-added to the cache
        cache.registerRemovedDatastore(datastoreId, datastore);
    }
    
    /**
     * Register a removed host object so that when it is requested, the
     * object will be re-fetched if it doesn't already exist
     * @param hostId the ID of the new host to re-fetch
     * @param host the cached host
     * @throws VConnectionFailureException if the vCenter is no longer accessible
     */
    void registerRemovedHost(
        final String hostId, final CachedVHostImpl host) 
    throws VConnectionFailureException
    {
        // Rebuilds first because an invalid vCenter has no cache; the host is put back without
        // checking the wrapped vCenter.
        if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
        final Cache cache = validCache();
        // register the host to be re-added to the cache
        cache.registerRemovedHost(hostId, host);
    }
    
    /**
     * Register a removed guest object so that when it is requested, the 
     * object will be re-fetched if it doesn't already exist
     * @param guestId the ID of the new guest to re-fetch
     * @param guest the cached guest
     * @throws VConnectionFailureException if the vCenter is no longer accessible
     */
    void registerRemovedGuest(
        final String guestId, final CachedVGuestImpl guest) 
    throws VConnectionFailureException
    {
        // Rebuilds first because an invalid vCenter has no cache; the guest is put back without
        // checking the wrapped vCenter.
        if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
        final Cache cache = validCache();
        // register the guest to be re-added to the cache
        cache.registerRemovedGuest(guestId, guest);
    }
    

    /**
     * Update the datastores that were deleted. At this time just remove those
     * from the cache.  This is generally called before a refresh vCenter cache.
     * @param datastores the IDs of the deleted datastores
     */
	void deleteCachedDatastores(final List<String> datastores) 
	{
		// Datastores and their physical disks are collected while they leave the map, because the
		// disks are read from each removed datastore's own cache; the later loops need both lists.
		List<CachedVDatastoreImpl> affectedDatastores = 
														new ArrayList<CachedVDatastoreImpl>();
		List<CachedVPhysicalDiskImpl> affectedPhysicalDisks = 
														new ArrayList<CachedVPhysicalDiskImpl>();
		
		for (String id : datastores)
		{
			// remove the datastore from the VC cache
			CachedVDatastoreImpl ds = cache.datastoresById.remove(id);
			
			if (ds != null)
			{
				affectedDatastores.add(ds);
				
				// updates affected physical disks
				List<CachedVPhysicalDiskImpl> physicalDisks = 
								ds.getCache().getAllPhysicalDisks();
				
				if (physicalDisks != null)
				{
					affectedPhysicalDisks.addAll(physicalDisks);
				}
			}
			
			//delete from cache's overall list of datastores
			if (cache.datastores != null)
			{
				cache.datastores.remove(ds);
			}
		}
		System.out.println("Deleting datastore(s) " + datastores + 
							" has AffectedPhysicalDisks size: " + affectedPhysicalDisks.size());
		//delete datastores from cached datacenter
		for (CachedVDatacenterImpl dc : cache.datacentersById.values())
		{
			// Every cached datacenter is told, since the owning datacenter of each datastore is
			// not looked up.
			dc.deleteDatastores(affectedDatastores);			
		}
		
		// delete datastores from hosts if local and any affected physical disks
		for (CachedVHostImpl host : this.cache.hostsById.values())
		{
			host.deleteDatastores(affectedDatastores);
			// Hosts drop both the datastores and the disks that backed them; the disk objects stay
			// in physicalDisksByUniqueId.
			host.deletePhysicalDisks(affectedPhysicalDisks);
		}
		
		//within the physical disks, update the datastore members
		for (CachedVPhysicalDiskImpl affectedDisk : affectedPhysicalDisks)
		{
			// Each affected disk keeps its place in the cache but drops its datastore reference.
			affectedDisk.removeCachedDatastore();
		}
	}

	/**
     * Update the guests that were deleted. At this time just remove those
     * from the cache.  This is generally called before a refresh vCenter cache.
     * @param guests the IDs of the deleted guests
     */
	void deleteCachedGuests(final List<String> guests) 
	{
		for (String id : guests)
		{	
			// remove the guest from the VC cache and return the entry
			CachedVGuestImpl guest = cache.guestsById.remove(id);
			// An ID not in the map leaves the list untouched; the list is null if it was never
			// loaded.
			if (this.cache.guests != null && guest != null)
			{
				this.cache.guests.remove(guest);
			}
		}
	}

	/**
	 * Delete the list of physical disks that are being managed by the input 
     * host id. At this time just remove those from the cache.  This is generally 
     * called before a refresh vCenter cache.
	 * @param physicalDiskIds the list of physical disk Ids
	 */
	void deleteCachedPhysicalDisks(final List<String> physicalDiskIds) 
	{
		// IDs must be composite "hostId_diskId" keys as built in Cache.getPhysicalDisk; a bare
		// disk ID matches nothing.
		for (String id : physicalDiskIds)
		{	
			// remove the disk from the VC cache
			this.cache.physicalDisksByUniqueId.remove(id);
		}		
	}
	
	/**
	 * Add the new physical disks to the cache that have not been
	 * previously added.  This should be called after a refresh vCenter cache.
	 * @param addedPhysicalDisks the new disks to add to the cache
	 */
	void addCachedPhysicalDisks(List<CachedVPhysicalDiskImpl> addedPhysicalDisks) 
	{
		// HashMap.put overwrites any entry already under the same key, unlike the registerRemoved
		// methods, which keep the existing one.
		for (CachedVPhysicalDiskImpl pdisk : addedPhysicalDisks)
		{
		    String physicalDiskHostId = pdisk.getHost().getIdentifier();
		    String physicalDiskId = pdisk.getDiskId();
		    // Must build the key exactly as Cache.getPhysicalDisk does (host ID, "_", disk ID);
		    // otherwise one disk ends up under two keys and lookups miss the entries added here.
		    String physicalDiskUniqueId = physicalDiskHostId + "_" + physicalDiskId;
			this.cache.physicalDisksByUniqueId.put(physicalDiskUniqueId, pdisk);
		}		
	}
	
	/**
     * Create a new inventory for the vCenter and swap it with the existing
     * inventory.
     */
	synchronized void refreshVCenterCache()
	{
	    // create a new cache
	    final Cache newCache = new Cache();
	    
	    // The new cache is fully built before the single reference swap, so readers see either the
	    // old cache or the complete new one. On any failure the error is dropped and the old cache
	    // stays in use.
	    try
	    {
	        // update the vCenter's new cache
	        updateCache(newCache);

	        // set the vCenter's cache to the new ones
	        this.cache = newCache;
	    }
	    catch (Throwable e)
	    {
	        // ignore this and resolve the cache's vcenter connection on the
	        // next invocation
	    }
	}
	
    /**
     * Delete the presentations based on their presentation IDs
     * @param presentationIds that have been deleted
     */
    void deleteCachedPresentations(List<String> presentationIds)
    {
        // IDs that are not cached are ignored.
        for (final String presentationId : presentationIds)
        {
            // remove the presentation from the VC's cache
            this.cache.presentationsById.remove(presentationId);
       }        
    }
	
	/**
	 * Refresh the VCenter Cache. This creates a new Cache object.  The prefetched
	 * members may not be updated, but the other members are lazy loaded.	 
	 * @throws VConnectionFailureException 
	 *             if connection to the VC fails 
	 */
	private void updateCache(Cache newCache)
	throws VConnectionFailureException
	{
		// Update the VC name/URL		
        newCache.setName( this.vc.getName() );
		newCache.setUrl( this.vc.getUrl() );
		newCache.setVersion(this.vc.getVersion());
		
        // Update the supported attributes, and store all the attribute values	
        List<VCenterAttribute> vcAttributes = this.vc.getSupportedAttributes();
        newCache.setSupportedAttributes( vcAttributes );
        // All supported attribute values are fetched in one call, so getAttributes can answer from
        // the new cache without going back to the vCenter.
        newCache.setAttributes(vc.getAttributes(vcAttributes));
        
        // Get a local list (don't use the CachedVDatacenterImpl cache or we are
        // only repopulating what already is there)
        List<? extends VDatacenter> vcDatacenters = this.vc.getDatacenters();

        // At this point, all objects that cache fields are being prefetched
        // to recache the object data.  The following objects are being 
        // repopulated in the current cache:
        //   * VC (name, version, url and supported/attribute values)
        //   * Pre-fetched cached objects of this VC
        //   * Top-level objects referenced by these objects
        List <CachedVDatacenterImpl > updatedDatacenters = 
                            new ArrayList<CachedVDatacenterImpl> ();
        List <CachedVClusterImpl > updatedClusters = 
                            new ArrayList<CachedVClusterImpl> ();
        List<CachedVDatastoreImpl > updatedDatastores = 
                            new ArrayList<CachedVDatastoreImpl> ();
        List <CachedVHostImpl > updatedHosts = 
                            new ArrayList<CachedVHostImpl> ();
        List <CachedVGuestImpl > updatedGuests = 
                            new ArrayList<CachedVGuestImpl> ();
        // A set, so disks that are equal by VPhysicalDisk equals/hashCode are handled once. It is
        // not cleared between datacenters, so the disk loop below passes the disks of earlier
        // datacenters again; those find their existing map entries and create nothing new.
        Set <VPhysicalDisk> updatedPhysicalDisks = new HashSet<VPhysicalDisk> ();
        
        // iterate through the local VDatacenters, prefetch/cache its members
        // and returns the DC
        for( final VDatacenter datacenter : vcDatacenters )
        {
            // cache the datacenter and remember it
            CachedVDatacenterImpl cacheDatacenter = newCache.getDatacenter(
                                                                vf, datacenter);
            // The datacenter is stored in newCache before its clusters, datastores, hosts and
            // guests are cached, so their lookups find it in datacentersById instead of building
            // another CachedVDatacenterImpl.
            updatedDatacenters.add(cacheDatacenter);
            
            // iterate through the VClusters in the VDatacenter, and get the cache
            for (VCluster cluster : datacenter.getClusters())
            {
                updatedClusters.add( newCache.getCluster(cluster) );
            }
            
            // iterate through the VDatastores in the VDatacenter, and get the cache
            for (VDatastore ds : datacenter.getDatastores())
            {
                updatedDatastores.add( newCache.getDatastore(ds) );
            }
            
            // iterate through the VHosts in the VDatacenter, and get the cache
            for (VHost vhost : datacenter.getHosts())
            {
            	// this will cache the new host
                updatedHosts.add( newCache.getHost(vhost) );
                
                // cache the host's disks
                updatedPhysicalDisks.addAll(vhost.getAllPhysicalDisks());
            }
            
            // iterate through the VGuests in the VDatacenter, and get the cache
            for (VGuest guest : datacenter.getGuests())
            {
            	// this will cache the new vguest
                updatedGuests.add( newCache.getGuest(guest) );
                
                // cache the owners of guest
                newCache.getOwner(this, guest.getOwner());
            }
            
            //cache the physical disks of host & presentations
            for (VPhysicalDisk physicalDisk : updatedPhysicalDisks)
            {
                // get the physical disk from cache & its presentations
                newCache.getPhysicalDisk(physicalDisk);
                
	            // Presentations are keyed by presentation ID alone, so one reachable from several
	            // disks is created once and shared. An exception here abandons the whole new
	            // cache.
	            for (VPresentation presentation : physicalDisk.getPresentations())
	            {
	            	// get the presentation
	            	newCache.getPresentation(this, presentation);
	            }
            }
        }
        
        // the new cache with repopulated objects is complete, so reset the
        // cache's members		        
        newCache.setAllDatacenters(updatedDatacenters);        
        // The lists are set only after every datacenter is done; they hold the objects in visiting
        // order, while the maps were filled along the way by the get calls.
        newCache.setAllClusters(updatedClusters);
        newCache.setDatastores(updatedDatastores);
        newCache.setHosts(updatedHosts);
        newCache.setGuests(updatedGuests);
	}
	
	@Override
    public Map<VCenterAttribute, List<String>> getAttributes(
                                                List<VCenterAttribute> attributes)
    throws VConnectionFailureException, VNoLongerExistsException
	{
		if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }        
		final Cache cache = validCache();
		// Only attributes with no cached value are fetched, in a single call; an empty request
		// returns an empty map without contacting the vCenter.
		Map<VCenterAttribute, List<String>> attributeValues = 
						new HashMap<VCenterAttribute, List<String>>();
		List<VCenterAttribute> attributesToUpdate = 
						new ArrayList<VCenterAttribute>();
		
		// go through the list of attributes, check if the values are cached, 
		// otherwise add it to the list of attributes to retrieve
		for (VCenterAttribute attribute : attributes)
		{
			// get the attribute
			List<String> value = cache.getAttribute( attribute );
			
			// check if the value is supported
			if ( value == null )
			{
				// add the attribute to the list of attributes to get
				attributesToUpdate.add( attribute );
			}
			else
			{
				// add the attribute and value to the attributeValue list
				attributeValues.put( attribute, value );
			}
		}
		
		// check if the attributes need to be retrieved
		if (!attributesToUpdate.isEmpty())
		{
			// get the attributes and add them to the return collection
			Map<VCenterAttribute, List<String>> newAttributes = 
							this.vc.getAttributes( attributesToUpdate );
			// Fetched values are returned and merged into the cache so the next call finds them
			// there.
			attributeValues.putAll( newAttributes );
			
			// cache these attributes
			cache.setAttributes( newAttributes );
		}
		
		return attributeValues;
	}
	
	@Override
	public CachedVDatacenterImpl getDatacenter( final String name )
	throws VConnectionFailureException, VInvalidNameException
	{
		// The cache map is keyed by getIdentifier(), so a hit needs the argument to equal that
		// identifier; on a miss the argument goes to the wrapped vCenter as is.
		if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
		
		final Cache cache = validCache();
		// check if the datacenter is cached
		CachedVDatacenterImpl datacenter = cache.getDatacenter( name );
		
		// verify the the datacenter exists
		if (datacenter == null)
		{
			// pass along the request in case the user hits a settable on the VC 
			VDatacenter vdatacenter = this.vc.getDatacenter( name );
			
			// check if the vdatacenter was returned 
			if ( vdatacenter != null )
			{
				// cache the VDatacenter
				datacenter = cache.getDatacenter( vf, vdatacenter );
			}
		}
		
		// Null when neither the cache nor the wrapped vCenter has the datacenter.
		return datacenter;
	}
	
	@Override
	public List<CachedVDatacenterImpl> getDatacenters()
	throws VConnectionFailureException
	{
		if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
		
		final Cache cache = validCache();
		// Null means the list was never loaded; an empty list is cached too, so a vCenter with no
		// datacenters is not asked again until the cache is replaced.
		List<CachedVDatacenterImpl> returnDatacenters = cache.getAllDatacenters();
		
		// check if the datacenter is cached
		if ( returnDatacenters == null )
		{
			// pass along the request in case the user hits a settable on the VC 
			List<? extends VDatacenter> cachedDatacenters = this.vc.getDatacenters();
			
			// create the list of datacenters
			returnDatacenters = new ArrayList<CachedVDatacenterImpl>();
			
			// fetch all the cached VDatacenters
			for (VDatacenter datacenter : cachedDatacenters)
			{
				// cache the VDatacenter
				returnDatacenters.add(cache.getDatacenter(vf, datacenter));
			}
			
			// save the cached datacenter list
			cache.setAllDatacenters(returnDatacenters);
		}
		
		return returnDatacenters;
	}
	
	@Override
	public List<VCenterAttribute> getSupportedAttributes()
	throws VConnectionFailureException, VNoLongerExistsException
	{
		if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
		
		// get the supported attribtues
		final Cache cache = validCache();
		List<VCenterAttribute> supportedAttributes = cache.getSupportedAttributes();
		
		// check if the attributes are already set
		if ( supportedAttributes == null )
		{
			// pass along the settable request			
			supportedAttributes = this.vc.getSupportedAttributes();
			// A null from the wrapped vCenter is stored as null, so the next call asks again.
			cache.setSupportedAttributes( supportedAttributes );
		}
		
		return supportedAttributes;
	}
	
    @Override
    public String getVersion() throws VConnectionFailureException
    {
        if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenter();
        }
		
        // check if the version is already cached
        final Cache cache = validCache();
        String version = cache.getVersion();
        
        if ( version == null )
        {
    		// pass along the settable request			
    		version = this.vc.getVersion();
    		// A null version is stored as null, so the next call asks the wrapped vCenter again.
    		cache.setVersion(version);
        }
        
        return version;
    }
    
	@Override
	public String getName()
	{	
		// getName declares no checked exceptions, so a failed rebuild comes out as a
		// RuntimeException.
		if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenterNoException();
        }
		
		// check if the name is cached
		final Cache cache = validCacheNoException();
		String name = cache.getName();
		
		if ( name == null )
		{
			// pass along the settable request			
			name = this.vc.getName();
			// A null name is stored as null, so the next call asks again.
			cache.setName( name );
		}
		
		return name;
	}

	@Override
	public String getUrl() {
		
		// getUrl declares no checked exceptions, so a failed rebuild comes out as a
		// RuntimeException.
		if (this.isInvalid)
        {
           // get a new vCenter cache
           getNewValidVCenterNoException();
        }
		
		// check if the url is cached
		final Cache cache = validCacheNoException();
		String url = cache.getUrl();
		
		if ( url == null )
		{
			// pass along the settable request			
			url = this.vc.getUrl();
			// A null URL is stored as null, so the next call asks again.
			cache.setUrl( url );
		}
		
		return url;
	}
	
	/**
	 * hashCode and equals both use only the wrapped vc, so two wrappers around equal vCenters are
	 * equal whatever their factory or cache state.
	 */
	@Override
	public int hashCode() 
	{
		// return the delegate's hash code
		return this.vc.hashCode();
	}
	
	@Override
	public boolean equals(final Object obj) 
	{
		if (obj instanceof CachedVCenterImpl)
		{
			final CachedVCenterImpl test = (CachedVCenterImpl)obj;
			if (this.vc.equals(test.vc))
			{
			    return true;
		    }
		}
		return false;
	}

    @Override
    public String getVCenterId() {
        // Goes straight to the wrapped vCenter, with no cache and no isInvalid check.
        return this.vc.getVCenterId();
    }

}
