/*
 * Wraps a VGuest so that its name, identifier, space figures, attributes, hosts, disks and owner
 * are fetched from the wrapped guest once and then served from an inner Cache object until that
 * object is replaced. Each interface getter first revives an invalidated wrapper through
 * getNewValidGuest, then reads the Cache and, on a null entry, asks the wrapped guest and stores
 * the answer. Hosts, disks, owners, datacenters and vCenters are resolved into shared cached
 * wrappers through the caches of the owning datacenter, vCenter and factory, so guests reuse the
 * same objects. Refresh methods build new values and swap them in only when the fetch succeeds,
 * and updateReferences repoints every held wrapper after a repopulation.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VGuestAttribute;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the wrapped guest plus the datacenter, vCenter and factory wrappers that lookups are
 * delegated to; the cache field is null while the wrapper is invalid.
 */
public class CachedVGuestImpl
implements VGuest
{
	/**
	 * Source of every value the cache does not yet hold; equals and hashCode depend on this field
	 * alone.
	 */
	private final VGuest guest;

	//The factory, passed on when caching datacenters and vCenters.
    private CachedVFactoryImpl vf;
    //The guest's datacenter
    private CachedVDatacenterImpl cachedDC;
    /**
     * Taken from the datacenter at construction; host and owner lookups go through this vCenter's
     * cache.
     */
    private CachedVCenterImpl cachedVC;

	/**
	 * Per-guest store in which null in a field means not fetched yet; being a non-static inner
	 * class, its lookup methods read the enclosing wrapper's cachedVC and cachedDC at call time,
	 * so they follow any replacement made by updateReferences.
	 */
	class Cache 
	{
	    private List<CachedVHostImpl> allHosts = null;
	    private List<CachedVVirtualDiskImpl> allVirtualDisks = null;
	    private List<CachedVRawDiskImpl> allRawDisks = null;
	    /**
	     * Boxed so that null can mark an unfetched value, distinct from a real size of zero.
	     */
	    private Long allocatedSpace = null; 
	    private Long provisionedSpace = null; 
        /**
         * Unlike the other fields this map starts empty, so a missing key, not a null map, marks
         * an attribute that still has to be fetched.
         */
        private Map<VGuestAttribute, List<String>> attributes =
            new HashMap<VGuestAttribute, List<String>>();
	    private List<VGuestAttribute> supportedAttributes = null;
	    private CachedVHostImpl currentHost = null; 
	    private String identifier = null;
	    private String name = null;
	    private CachedVOwnerImpl owner = null;
        /**
         * Failure from listing raw disks during updateCache, kept here so the rest of a refresh
         * can still complete.
         */
        private Exception rawDiskException = null;

        public List<CachedVHostImpl> getAllHosts() {
            return allHosts;
        }

        public void setHosts(List<CachedVHostImpl> allHosts) {
            this.allHosts = allHosts;
        }

        /**
         * Resolves through the vCenter cache rather than a local list, so every guest on the
         * vCenter shares one wrapper per host.
         */
        public CachedVHostImpl getHost(VHost host) {
            return cachedVC.getCache().getHost(host);
        }
        
        public CachedVVirtualDiskImpl getVirtualDisk(String name) {
            return cachedDC.getCache().getVirtualDisk(name);
        }

        public List<CachedVVirtualDiskImpl> getAllVirtualDisks() {
            return allVirtualDisks;
        }

        public void setVirtualDisks(List<CachedVVirtualDiskImpl> allVirtualDisks) {
            this.allVirtualDisks = allVirtualDisks;
        }

        /**
         * Tries the datacenter cache by name first and falls back to a lookup by the disk object
         * only when the name is not found there.
         */
        public CachedVVirtualDiskImpl getVirtualDisk(VVirtualDisk disk) {
            CachedVVirtualDiskImpl virtualDisk = getVirtualDisk(disk.getName());
            if (virtualDisk == null) {
                virtualDisk = cachedDC.getCache().getVirtualDisk(disk);
            }
            return virtualDisk;
        }
        
        public CachedVRawDiskImpl getRawDisk(String name) {
            return cachedDC.getCache().getRawDisk(name);
        }

        public List<CachedVRawDiskImpl> getAllRawDisks() {
            return allRawDisks;
        }

        public void setRawDisks(List<CachedVRawDiskImpl> allRawDisks) {
            this.allRawDisks = allRawDisks;
        }

        public CachedVRawDiskImpl getRawDisk(VRawDisk disk) {
            CachedVRawDiskImpl rawDisk = getRawDisk(disk.getName());
            if (rawDisk == null) {
                rawDisk = cachedDC.getCache().getRawDisk(disk);
            }
            return rawDisk;
        }

        public CachedVDatacenterImpl getDatacenter(CachedVFactoryImpl vf, VDatacenter vDatacenter) {
            return cachedVC.getCache().getDatacenter(vf, vDatacenter);
        }
        
        /**
         * Uses the factory passed in, not the enclosing wrapper's vf field.
         */
        public CachedVCenterImpl getVCenter(CachedVFactoryImpl vf, VCenter center) {
            return vf.getCache().getVCenter(vf, center);
        }

        public Long getAllocatedSpace() {
            return allocatedSpace;
        }

        public void setAllocatedSpace(long allocatedSpace) {
            this.allocatedSpace = new Long(allocatedSpace);
        }

        public Long getProvisionedSpace() {
            return provisionedSpace;
        }

        // IS_TEMPLATE is never served from the cache, so it is always
        // fetched from the guest
        public List<String> getAttribute(VGuestAttribute attribute) {
            if ( VGuestAttribute.IS_TEMPLATE.equals(attribute) ) {
                return null;
            }
            return attributes.get(attribute);
        }

        public void setAttributes(Map<VGuestAttribute, List<String>> attributes) {
            // Merges rather than replaces: keys fetched earlier stay, and a new value for an
            // existing key overwrites the old one.
            this.attributes.putAll(attributes);
        }

        public List<VGuestAttribute> getSupportedAttributes() {
            return supportedAttributes;
        }

        public void setSupportedAttributes(List<VGuestAttribute> supportedAttributes) {
            this.supportedAttributes = supportedAttributes;
        }

        public CachedVHostImpl getCurrentHost() {
            return currentHost;
        }

        public void setCurrentHost(CachedVHostImpl currentHost) {
            this.currentHost = currentHost;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setProvisionedSpace(long provisionedSpace) {
            this.provisionedSpace = new Long(provisionedSpace);
        }

        public CachedVOwnerImpl getOwner() {
            return owner;
        }
        
        /**
         * Resolves the owner only on the first call; later calls return the stored owner whatever
         * argument is passed.
         */
        public CachedVOwnerImpl getOwner(VOwner owner) {

            if ( this.owner == null ) {
                this.owner = cachedVC.getCache().getOwner(cachedVC, owner);
            }

            return this.owner;
        }

        /**
         * Returns nothing; it passes the stored raw disk failure to
         * CachedVFactoryImpl.handleException, through which it can surface as one of the declared
         * checked exceptions.
         */
        public void getRawDiskException()
        throws VConnectionFailureException, VNoLongerExistsException 
        {
            CachedVFactoryImpl.handleException(this.rawDiskException);
        }

        public void setRawDiskException(Exception exception) {
            this.rawDiskException = exception;
        }

        // This is the method that allows a repopulated cache to correct its internal references to
        // point to any new (re-populated) versions.
        void updateReferences(RepopulateCache revCache) {

            // Single references are reassigned with their replacements, while the three lists are
            // handed to the repopulate cache and their results are not assigned here.
            currentHost = revCache.replace(currentHost);
            owner = revCache.replace(owner);
            revCache.replaceHostList(allHosts);
            revCache.replaceVirtualDiskList(allVirtualDisks);
            revCache.replaceRawDiskList(allRawDisks);
        }
        
    }
	
    /**
     * Replaced wholesale rather than emptied field by field; setInvalid sets it to null.
     */
    private Cache cache = new Cache();
    
    /**
     * Set together with a null cache by setInvalid and cleared only when getNewValidGuest builds a
     * new cache.
     */
    private boolean isInvalid = false;
    
    /**
     * The vCenter is read from the given datacenter, so vDatacenter must not be null.
     */
    public CachedVGuestImpl(CachedVFactoryImpl vf, CachedVDatacenterImpl vDatacenter, VGuest guest) {

        this.vf = vf;
    	this.guest = guest;
		this.cachedDC = vDatacenter;
		this.cachedVC = vDatacenter.getVCenter();
    }
    
    CachedVCenterImpl getCachedVCenter() {
        return cachedVC;
    }
    
    CachedVDatacenterImpl getCachedDatacenter() {
        return cachedDC;
    }

    Cache getCache() {
    	return cache;
    }
    
    /**
     * Drops every cached value; each getter then refetches from the wrapped guest on its next
     * call.
     */
    void clearCache() {
    	this.cache = new Cache();
    }
    
    /**
     * Installs a cache built elsewhere in place of the current one; isInvalid is not changed here.
     */
    void repopulateCache(Cache newCache) {
    	this.cache = newCache;
    }
    
	/**
	 * Gives package code direct access to the wrapped guest, bypassing the cache.
	 */
	VGuest getWrappedObject() {
		return this.guest;
	}
    
    /**
     * Unlinks this guest from the hosts and virtual disks its cache points to; a null list means
     * it was never loaded and is skipped, and the current host is handled on its own because it is
     * stored apart from allHosts.
     */
    void removeAllGuestReferences() {
    	
    	// A one-element list because deleteGuests takes a list of guests.
    	List<CachedVGuestImpl> guestlist =
            Collections.singletonList(this);
    	
        if (cache.allHosts != null) {
            for (CachedVHostImpl host : cache.allHosts) {            
                host.deleteGuests(guestlist);
            }
        }
        
        if (cache.currentHost != null) {
            cache.currentHost.deleteGuests(guestlist);
        }
        
        if (cache.allVirtualDisks != null) {
            for (CachedVVirtualDiskImpl virtualDisk : cache.allVirtualDisks) {
                virtualDisk.removeCachedGuest();
            }
        }
    }
        
	/**
	 * Repoints the cache contents, then this wrapper's vCenter, datacenter and factory, to their
	 * repopulated versions; the Cache lookups read these fields, so later lookups use the new
	 * objects.
	 */
	void updateReferences(RepopulateCache revCache) {
        cache.updateReferences(revCache);
        this.cachedVC = revCache.replace(cachedVC);
        this.cachedDC = revCache.replace(cachedDC);
        this.vf = revCache.replace(vf);
    }
    
    /**
     * Synchronized, as is getNewValidGuest, so one cannot run in the middle of the other.
     */
    synchronized void setInvalid() {
    	this.cache = null;
    	this.isInvalid = true;
    }
	
	synchronized void getNewValidGuest() 
	throws VConnectionFailureException {

		// A non-null cache means the guest is already usable, for example revived by an earlier
		// caller, so nothing is re-registered and isInvalid is left as it is.
		if (this.cache != null) return;

		// Read from the wrapped guest because the cache is null at this point.
		String guestName = guest.getIdentifier();

		try {

			// Registers this wrapper under its identifier with the datacenter; only if that call
			// returns does the wrapper get a fresh, empty cache and become valid again.
			cachedDC.registerRemovedGuest(guestName, this);
			
			this.cache = new Cache();
			this.isInvalid = false;
			return;

		} catch (Throwable t) {

			// The English message goes to the log with the cause, while the localized message is
			// what the caller receives in the exception.
			String msg = "Guest "
					+ guestName + " may no longer exist.";
			String detail = t.getMessage();
			LoggingHelper.logThrowable(Severity.WARNING, msg, detail, t);
			msg = InternationalHelper.getInternationString(
					InternationalStringConstants.CachedVGuestImpl_GuestNonExistentError, 
					guestName);
			
			throw new VConnectionFailureException(msg, t);
		}
	}
    
    /**
     * Used by getters whose interface signature declares no checked exception; a connection
     * failure surfaces as a RuntimeException carrying the same message and cause.
     */
    synchronized void getNewValidGuestNoException() {
        try {
            getNewValidGuest();
        } catch (VConnectionFailureException e) {
            // wrap the checked exception, since one cannot be thrown from here
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
	void refreshGuestCache()
	{
    	// The replacement is filled separately and assigned only after updateCache returns, so a
    	// partly filled cache is never installed.
    	Cache lcache = new Cache();
        try {
    	    updateCache(lcache);
            this.cache = lcache;
        } catch (Throwable ignore) {
            // No need for the caller to deal with the exception
            // In the case of a bad refresh, the current cache is kept
        }
	}

    // Returns the VHost objects that have either been removed from or added to 
    // the cached list of hosts that the guest has on it, ie the hosts this
    // guest has left or joined. Returns an empty list if nothing has changed,
    // or if an error occurred.
    List<CachedVHostImpl> refreshGuestHosts() 
    {
        try {
            // Maps each host the guest is on now to its shared wrapper, in the same way as
            // getAllHosts.
            List<CachedVHostImpl> newhostlist = new ArrayList<CachedVHostImpl>();
            List<CachedVHostImpl> addedhostlist = new ArrayList<CachedVHostImpl>();

            for ( VHost host: guest.getAllHosts() ) {
                newhostlist.add(cache.getHost(host));
            }

            // the new hosts that this guest has joined ...
            addedhostlist.addAll(CacheHelper.getListDifference(newhostlist, cache.allHosts));
            // plus the old hosts from which this guest has departed ...
            addedhostlist.addAll(CacheHelper.getListDifference(cache.allHosts, newhostlist));
            
            // For example, old hosts [A, B] and new hosts [B, C] give [C, A]; identical lists give
            // an empty result and the cache is left untouched.
            if (addedhostlist.isEmpty())
                // no changes to report back
                return addedhostlist;
            
            Map<VGuestAttribute,List<String>> newattributes = null;
            
            // ALLHOSTNAMES is refetched only when the guest supports it, so the cached host names
            // follow the new host list.
            if ( getSupportedAttributes().contains(VGuestAttribute.ALLHOSTNAMES) ) {
                
                List<VGuestAttribute> attrlist =
                    Collections.singletonList(VGuestAttribute.ALLHOSTNAMES);

                newattributes = guest.getAttributes(attrlist);
            }
            
            // update the host list and associated attributes
            
            this.cache.allHosts = newhostlist;
            
            // Merges only the refetched attribute; other cached attributes keep their values.
            if ( newattributes != null && !newattributes.isEmpty() ) {
                this.cache.attributes.putAll(newattributes);
            }
            
            // return the list of changed hosts
            
            return addedhostlist;
            
        } catch (Throwable ignore) {
            // No need for the caller to deal with the exception
            // In the case of a bad refresh, the cache entries will remain as they were
            return Collections.emptyList();
        }
    }

    CachedVOwnerImpl refreshGuestOwner() 
    {
        try {
            // Resolves the guest's current owner to the shared owner wrapper from the vCenter
            // cache before comparing it with the cached one.
            VOwner newowner = guest.getOwner();
            
            CachedVOwnerImpl ownerCache = cachedVC.getCache().getOwner(cachedVC, newowner);

            // When both are null or they are equal, returns early without touching the cache.
            if ( ownerCache==null && this.cache.owner==null ||
                 ownerCache.equals(this.cache.owner)) {
                
                // no difference
                return ownerCache;
            }
            
            Map<VGuestAttribute,List<String>> newattributes = null;
            
            // OWNER is refetched only when supported, so the cached attribute follows the new
            // owner.
            if ( getSupportedAttributes().contains(VGuestAttribute.OWNER) ) {
                
                List<VGuestAttribute> attrlist =
                    Collections.singletonList(VGuestAttribute.OWNER);

                newattributes = guest.getAttributes(attrlist);
            }

            // update cached values
            
            this.cache.owner = ownerCache;
            
            if ( newattributes != null && !newattributes.isEmpty() ) {
                
                this.cache.attributes.putAll(newattributes);
            }

            // The new owner is returned so the caller can act on the change.
            return ownerCache;
            
        } catch (Throwable ignore) {
            
            // No need for the caller to deal with the exception
            // In the case of a bad refresh, the cache entries will remain as they were
            
            return cache.owner;
        }
    }

    /**
     * Fills lcache from the wrapped guest in one pass; any exception other than one from the raw
     * disk step leaves lcache partly filled and propagates to refreshGuestCache, which then
     * discards it.
     */
    private void updateCache(Cache lcache) 
	throws Exception
	{
        CacheHelper.clearVMInternalCaches();

        lcache.setName(guest.getName());
        lcache.setIdentifier(guest.getIdentifier());
        lcache.setAllocatedSpace(guest.getAllocatedSpace());
        lcache.setProvisionedSpace(guest.getProvisionedSpace());
        List<VGuestAttribute> supportedAttrs =
            guest.getSupportedAttributes();
        lcache.setSupportedAttributes(supportedAttrs);
        // Fetches every supported attribute in one call, so later getAttributes calls for those
        // keys are answered from the cache.
        lcache.setAttributes(guest.getAttributes(supportedAttrs));
        List<CachedVHostImpl> allHosts = new ArrayList<CachedVHostImpl>();
        for (VHost host : guest.getAllHosts()) {
            allHosts.add(lcache.getHost(host));
        }
        lcache.setHosts(allHosts);
        lcache.setCurrentHost(lcache.getHost(guest.getCurrentHost()));
        List<CachedVVirtualDiskImpl> virtualDisks = new ArrayList<CachedVVirtualDiskImpl>();
        for (VVirtualDisk disk : guest.getVirtualDisks()) {
            virtualDisks.add(lcache.getVirtualDisk(disk));
        }
        lcache.setVirtualDisks(virtualDisks);
        // A raw disk failure is stored rather than thrown, so the other values are still cached;
        // allRawDisks then stays null and getRawDisks asks the guest again.
        try {
            List<CachedVRawDiskImpl> rawDisks = new ArrayList<CachedVRawDiskImpl>();
            for (VRawDisk disk : guest.getRawDisks()) {
                rawDisks.add(lcache.getRawDisk(disk));
            }
            lcache.setRawDisks(rawDisks);        
        } catch (Exception raw) {
            lcache.setRawDiskException(raw);
        }
        // Called for its side effect of storing the resolved owner in lcache; the return value is
        // not needed.
        lcache.getOwner(guest.getOwner());
        
    }

	/******************************************************************
	 * Methods implementing the VGuest interface                                           .
	 */
	
	@Override
	public List<CachedVHostImpl> getAllHosts()
	throws VConnectionFailureException, 
	VNoLongerExistsException {
	
	    // Revives an invalidated wrapper first, because the cache is null until then; the other
	    // getters start the same way.
	    if (isInvalid)
	        getNewValidGuest();
	    
	    List<CachedVHostImpl> allHosts = cache.getAllHosts();
	    // Null means not loaded yet; an empty list is a loaded result and is returned without
	    // asking the guest again.
	    if (allHosts == null) {
		    allHosts = new ArrayList<CachedVHostImpl>();
		    for (VHost iHost : guest.getAllHosts()) {
		    	allHosts.add(cache.getHost(iHost));
		    }

	        cache.setHosts(allHosts);
	    }
	    
	    return allHosts;	    
	}

	
	@Override
	public long getAllocatedSpace()
	throws VConnectionFailureException, 
	VNoLongerExistsException {
	
	    if (isInvalid)
	        getNewValidGuest();

	    Long allocatedSpace = cache.getAllocatedSpace();
	    // Null means unfetched; a stored zero is returned as it is without another call to the
	    // guest.
	    if (allocatedSpace == null) {
		    allocatedSpace = guest.getAllocatedSpace();
	        cache.setAllocatedSpace(allocatedSpace);
	    }
	    
	    return allocatedSpace;	    
	}

	@Override
	public Map<VGuestAttribute, List<String>> getAttributes(List<VGuestAttribute> keys) 
	throws VConnectionFailureException, 
	VNoLongerExistsException {

	    if (isInvalid)
	        getNewValidGuest();

	    Map<VGuestAttribute, List<String>> result = new HashMap<VGuestAttribute, List<String>>();
        List<VGuestAttribute> keysToGet = new ArrayList<VGuestAttribute>();

        // Splits the keys into cached hits and misses so that one call to the guest fetches all
        // misses; IS_TEMPLATE always counts as a miss, so keys [OWNER, IS_TEMPLATE] with OWNER
        // cached ask the guest only for IS_TEMPLATE.
        for (VGuestAttribute attr : keys) {
            List<String> attrValues = cache.getAttribute(attr);
            if (attrValues == null) {
                keysToGet.add(attr);
            } else {
                result.put(attr, attrValues);
            }
        }
        
        if (!keysToGet.isEmpty()) {
            Map<VGuestAttribute, List<String>> gotAttrs = guest.getAttributes(keysToGet);
            result.putAll(gotAttrs);
            // The fetched values are cached as well, IS_TEMPLATE included, although that key is
            // never read back from the cache.
            cache.setAttributes(gotAttrs);
        }
        return result;
	}

	@Override
	public CachedVHostImpl getCurrentHost()
	throws VConnectionFailureException, 
	VNoLongerExistsException {
	
	    if (isInvalid)
	        getNewValidGuest();
	    
	    CachedVHostImpl currentHost = cache.getCurrentHost();
	    if (currentHost == null) {
	    	VHost iCurrentHost = guest.getCurrentHost();
	    	// A guest with no current host leaves the cache entry null, so the guest is asked
	    	// again on the next call.
	    	if (iCurrentHost != null) {
			    currentHost = cache.getHost(iCurrentHost);
		        cache.setCurrentHost(currentHost);
		    }
	    }
	    
	    return currentHost;
	}

	@Override
	public String getIdentifier()
	{
	    // Uses the unchecked revival because getIdentifier declares no checked exception.
	    if (isInvalid)
	        getNewValidGuestNoException();
	        
	    String identifier = cache.getIdentifier();
	    if (identifier == null) {
	    	identifier = guest.getIdentifier();
		    cache.setIdentifier(identifier);		    
	    }
	    
	    return identifier;
	}

	@Override
	public CachedVOwnerImpl getOwner()
	throws VConnectionFailureException, 
	VNoLongerExistsException 
	{

	    if (isInvalid)
	        getNewValidGuest();

	    CachedVOwnerImpl owner = cache.getOwner();
	    // Once an owner is stored it is returned on every later call; see Cache.getOwner.
	    if (owner == null) {
            VOwner iOwner = guest.getOwner();
            if (iOwner != null) {
                owner = cache.getOwner(iOwner);
            }
        }
        
        return owner;
	}

	@Override
	public long getProvisionedSpace() 
	throws VConnectionFailureException, 
	VNoLongerExistsException {
	
	    if (isInvalid)
	        getNewValidGuest();

	    Long provisionedSpace = cache.getProvisionedSpace();
	    if (provisionedSpace == null) {
		    provisionedSpace = guest.getProvisionedSpace();
	        cache.setProvisionedSpace(provisionedSpace);
	    }
	    
	    return provisionedSpace;	    
	}

	@Override
	public CachedVRawDiskImpl getRawDisk(String name) 
	throws VConnectionFailureException, 
	VNoLongerExistsException,
	VInvalidNameException {

	    if (isInvalid)
	        getNewValidGuest();

	    // The name lookup searches the datacenter cache, so a disk known there is returned without
	    // asking the guest.
	    CachedVRawDiskImpl rawDisk = cache.getRawDisk(name);
	    if (rawDisk == null) {
	        VRawDisk iDisk = guest.getRawDisk(name);
            if (iDisk != null) {
                rawDisk = cache.getRawDisk(iDisk);
            }
        }
        
        return rawDisk;
	}

	@Override
	public List<CachedVRawDiskImpl> getRawDisks() 
	throws VConnectionFailureException, VNoLongerExistsException {

	    if (isInvalid)
	        getNewValidGuest();

	    // The stored raw disk failure is not consulted here; with allRawDisks null the guest is
	    // asked again, and that call may throw.
	    List<CachedVRawDiskImpl> allRawDisks = cache.getAllRawDisks();
        if (allRawDisks == null) {
            allRawDisks = new ArrayList<CachedVRawDiskImpl>();
            for (VRawDisk iDisk : guest.getRawDisks()) {
                allRawDisks.add(cache.getRawDisk(iDisk));
            }
            cache.setRawDisks(allRawDisks);
        }
        
        return allRawDisks;
	}


    @Override
    public List<VGuestAttribute> getSupportedAttributes() 
    throws VConnectionFailureException, VNoLongerExistsException {

        if (isInvalid)
            getNewValidGuest();

        List<VGuestAttribute> supportedAttrs = cache.getSupportedAttributes();
        if (supportedAttrs == null) {
            supportedAttrs = guest.getSupportedAttributes();
            cache.setSupportedAttributes(supportedAttrs);
        }
        
        return supportedAttrs;
    }

	@Override
	public CachedVDatacenterImpl getVDatacenter() {

	    if (isInvalid)
	        getNewValidGuestNoException();

	    // The guest is asked only when cachedDC is null, which the constructor does not leave it
	    // as.
	    if (this.cachedDC == null) {
		    VDatacenter vDatacenter = guest.getVDatacenter();
		    if (vDatacenter != null)
		    	this.cachedDC = cache.getDatacenter(vf, vDatacenter);
		}
		return this.cachedDC;	    
	}

	@Override
	public CachedVVirtualDiskImpl getVirtualDisk(String name) 
	throws VConnectionFailureException, 
	VNoLongerExistsException,
	VInvalidNameException {

	    if (isInvalid)
	        getNewValidGuest();

	    CachedVVirtualDiskImpl virtualDisk = cache.getVirtualDisk(name);
	    if (virtualDisk == null) {
	        VVirtualDisk iDisk = guest.getVirtualDisk(name);
            if (iDisk != null) {
                virtualDisk = cache.getVirtualDisk(iDisk);
            }
        }
        
        return virtualDisk;
	}

	@Override
	public List<CachedVVirtualDiskImpl> getVirtualDisks() 
	throws VConnectionFailureException, VNoLongerExistsException {

	    if (isInvalid)
	        getNewValidGuest();

	    List<CachedVVirtualDiskImpl> allVirtualDisks = cache.getAllVirtualDisks();
        if (allVirtualDisks == null) {
            allVirtualDisks = new ArrayList<CachedVVirtualDiskImpl>();
            for (VVirtualDisk iDisk : guest.getVirtualDisks()) {
                allVirtualDisks.add(cache.getVirtualDisk(iDisk));
            }
            cache.setVirtualDisks(allVirtualDisks);
        }
        
        return allVirtualDisks;
	}

	@Override
	public String getName() 
	{
		
	    if (isInvalid)
	        getNewValidGuestNoException();

		String name = cache.getName();
		if (name == null) {
			name = guest.getName();
			cache.setName(name);		    
		}
		
		return name;
	}
	
	// Equality and hash code delegate to the wrapped guest
    public int hashCode() {
       // Matches equals: wrappers of equal guests hash alike, whatever their cache contents.
       return ( guest.hashCode() );
    }    

    public boolean equals(Object obj) {
       if ( obj instanceof CachedVGuestImpl ) {
          CachedVGuestImpl otherGuest = (CachedVGuestImpl)obj;
          return ( guest.equals(otherGuest.guest) );
       }
       return false;
    }
    
	@Override
	public CachedVCenterImpl getVCenter() {

		if (isInvalid)
			getNewValidGuestNoException();
		
		// The guest is asked only when cachedVC is null; the constructor sets it from the
		// datacenter.
		if (this.cachedVC ==  null) {
			VCenter vCenter = guest.getVCenter();
			if (vCenter != null)
				this.cachedVC =  cache.getVCenter(vf, vCenter);
		}
		
		return this.cachedVC;
	}

	@Override
	public boolean checkCustomizationSpec(String name) throws VConnectionFailureException {
		// Not cached: every call goes to the wrapped guest.
		return guest.checkCustomizationSpec(name);
	}
	
	// Refreshes all virtual disks and rebuilds the names list rather than
	// doing a granular refresh.
	void refreshGuestVirtualDisks() throws VConnectionFailureException {
		// re-initialize the vdisks, so that they are refreshed from the server next time they are asked
		cache.setVirtualDisks(null);
		try{
			// getVirtualDisks reloads the list from the guest because it was just set to null, and
			// the fresh names then overwrite the cached VIRTUALDISKNAMES attribute.
			List<String> virtualDiskNames = getVDiskNames(getVirtualDisks());
			Map<VGuestAttribute, List<String>> map = Collections.singletonMap(VGuestAttribute.VIRTUALDISKNAMES, virtualDiskNames);
			cache.setAttributes(map);

		}catch(Throwable t){
            String guestName = getName(); 

            String msg = "Guest "
                + guestName + " may no longer exist.";
            String detail = t.getMessage();
            LoggingHelper.logThrowable(Severity.WARNING, msg, detail, t);
            msg = InternationalHelper.getInternationString(
                            InternationalStringConstants.CachedVGuestImpl_GuestNonExistentError, 
                            guestName);
            
            // Any failure, unchecked ones included, reaches the caller as a
            // VConnectionFailureException; if the reload itself failed, the disk list stays null
            // and is fetched again on next use.
            throw new VConnectionFailureException(msg, t);
	    }
	}

	/**
	 * Keeps the order of the given disk list, one name per disk.
	 */
	private List<String> getVDiskNames(List<CachedVVirtualDiskImpl> virtDisks) {
		List<String> vDiskNames = new ArrayList<String>();
		for(CachedVVirtualDiskImpl vDisk : virtDisks){
			vDiskNames.add(vDisk.getName());
		}
		return vDiskNames;
	}
	
}
