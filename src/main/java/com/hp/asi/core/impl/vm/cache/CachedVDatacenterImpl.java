/*
 * Wraps a VDatacenter and keeps its name, identifier, attributes and its lists of clusters,
 * datastores, hosts and guests in an inner Cache, asking the wrapped object only when a value is
 * missing. Lookups of a single cluster, datastore, host or guest go through the owning
 * CachedVCenterImpl's cache, so those wrappers are shared, while virtual and raw disks live in
 * per-datacenter maps keyed by name. setInvalid drops the cache and sets a flag; each public
 * getter checks that flag first and calls getNewValidDatacenter, which re-registers with the
 * center and installs an empty cache. refreshDatacenterCache builds a full replacement Cache aside
 * and swaps it in only if every fetch succeeds.
 */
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
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VDatacenterAttribute;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedVDatacenterImpl implements VDatacenter {

  /**
   * Inner (non-static) class, so its lookups read the enclosing instance's current vc and vf
   * fields rather than a copy taken at construction.
   */
  class Cache {
    private String datacenterName;
    
    /**
     * Null means the list has not been loaded yet; the outer getters test for null, not emptiness,
     * so an empty list counts as loaded.
     */
    private List<CachedVClusterImpl> allClusters = null;
    /**
     * Keyed by disk name; a second disk with the same name reuses the first wrapper.
     */
    Map<String, CachedVVirtualDiskImpl> 
    virtualDisksByName = new HashMap<>();
    Map<String, CachedVRawDiskImpl> rawDisksByName = new HashMap<>();
    /**
     * A missing key means the attribute has not been queried yet; getAttributes relies on the null
     * return from get to decide what to fetch.
     */
    private Map<VDatacenterAttribute, List<String>> attributes = 
      new HashMap<>();
    private List<VDatacenterAttribute> supportedAttributes = null;
    private List<CachedVDatastoreImpl> datastores = null;
    private List<CachedVHostImpl> hosts = null;
    private List<CachedVGuestImpl> guests = null;
    private String identifier = null;
    
    /**
     * Delegates to the center's cache, so a cluster known to the center is found even if this
     * datacenter's list is not loaded.
     */
    public CachedVClusterImpl getCluster(String vClusterName) {
      return vc.getCache().getCluster(vClusterName);
    }
    public List<CachedVClusterImpl> getAllClusters() {
      return allClusters;
    }

    public void setClusters(List<CachedVClusterImpl> clusters) {
      this.allClusters = clusters;
    }
    
    public List<CachedVDatastoreImpl> getDatastores() {
      return datastores;
    }
    
    public void setDatastores(List<CachedVDatastoreImpl> datastores) {
      this.datastores = datastores;
    }
    
    public CachedVDatastoreImpl getDatastore(String vDatastoreName) {
      return vc.getCache().getDatastore(vDatastoreName);
    }
    public CachedVDatastoreImpl getDatastore(VDatastore datastore) {
      return vc.getCache().getDatastore(datastore);
    }
    
    public List<CachedVHostImpl> getAllHosts() {
      return hosts;
    }

    public void setHosts(List<CachedVHostImpl> hosts) {
      this.hosts = hosts;
    }
    
    public CachedVHostImpl getHost(String vHostName) {
      return vc.getCache().getHost(vHostName);
    }
    public CachedVHostImpl getHost(VHost host) {
      return vc.getCache().getHost(host);
    }
    
    public List<CachedVGuestImpl> getAllGuests() {
      return guests;
    }

    public void setGuests(List<CachedVGuestImpl> guests) {
      this.guests = guests;
    }
    
    public CachedVGuestImpl getGuest(String vGuestName) {
      return vc.getCache().getGuest(vGuestName);
    }
    public CachedVGuestImpl getGuest(VGuest guest) {
      return vc.getCache().getGuest(guest);
    }

    /**
     * The first lookup passes the cluster's identifier to the name-based lookup; only on a miss is
     * the center's cache asked to wrap the VCluster itself.
     */
    public synchronized CachedVClusterImpl getCluster(VCluster cluster) {
      CachedVClusterImpl wrappedValue = getCluster(cluster.getIdentifier());
      if (wrappedValue == null) {
        wrappedValue = vc.getCache().getCluster(cluster);
      }
      return wrappedValue;
    }

    public List<VDatacenterAttribute> getSupportedAttributes() {
      return supportedAttributes;
    }

    public void setSupportedAttributes(
        List<VDatacenterAttribute> supportedAttributes) {
      this.supportedAttributes = supportedAttributes;
    }

    public CachedVVirtualDiskImpl getVirtualDisk(String name) {
      return virtualDisksByName.get(name);
    }
    
    /**
     * Get-or-create: on a miss the disk's VCenter is resolved to its cached wrapper through the
     * factory cache, a new wrapper is built and stored under the name, so later calls with the
     * same name return that same object. Synchronized so two threads cannot create two wrappers
     * for one name.
     */
    public synchronized CachedVVirtualDiskImpl getVirtualDisk(VVirtualDisk disk) {
      String diskName = disk.getName();
      CachedVVirtualDiskImpl wrappedValue = virtualDisksByName.get(diskName);
      if (wrappedValue != null) {
        return wrappedValue;
      }
      
      VCenter vCenter = disk.getVCenter();
      CachedVCenterImpl cachedVC = vf.getCache().getVCenter(vf, vCenter);
      CachedVVirtualDiskImpl cachedDisk = 
        new CachedVVirtualDiskImpl(vf, cachedVC, disk);
      virtualDisksByName.put(diskName, cachedDisk);
      return cachedDisk;
    }

    public CachedVRawDiskImpl getRawDisk(String name) {
      return rawDisksByName.get(name);
    }
    
    /**
     * Same get-or-create scheme as virtual disks, except a null disk returns null before any map
     * access.
     */
    public synchronized CachedVRawDiskImpl getRawDisk(VRawDisk disk) {
      if (disk == null) {
        return null;
      }
      String diskName = disk.getName();
      CachedVRawDiskImpl wrappedValue = rawDisksByName.get(diskName);
      if (wrappedValue != null) {
        return wrappedValue;
      }
      VCenter vCenter = disk.getVCenter();
      CachedVCenterImpl cachedVC = vf.getCache().getVCenter(vf, vCenter);
      CachedVRawDiskImpl cachedDisk = 
        new CachedVRawDiskImpl(vf, cachedVC, disk);
      rawDisksByName.put(diskName, cachedDisk);
      return cachedDisk;
    }
    
    public List<String> getAttribute(
        VDatacenterAttribute attribute) {
      return attributes.get(attribute);
    }

    /**
     * Merges with putAll, so earlier entries stay and a key present in attrMap overwrites the
     * cached value.
     */
    public void setAttributes(
        Map<VDatacenterAttribute, List<String>> attrMap) {
      attributes.putAll(attrMap);
    }

    public String getName() {
      return datacenterName;
    }
    public void setName(String name) {
      this.datacenterName = name;
    }
    
    public String getIdentifier() {
      return identifier;
    }
    public void setIdentifier(String identifier) {
      this.identifier = identifier;
    }

    /**
     * Hands every list and disk map to the RepopulateCache so the cached wrappers they hold can be
     * replaced; attributes, name and identifier are not passed on.
     */
    void updateRefernces(RepopulateCache cache) {
      cache.replaceClusterList(allClusters);
      cache.replaceDatastoreList(datastores);
      cache.replaceHostList(hosts);
      cache.replaceGuestList(guests);
      cache.replaceVirtualDiskValues(virtualDisksByName);
      cache.replaceRawDiskValues(rawDisksByName);
    }
  }
  
  private final VDatacenter dc;
  private Cache cache = new Cache();
  
  private CachedVFactoryImpl vf;
  private CachedVCenterImpl vc;
  
  /**
   * Set by setInvalid and cleared only after a successful getNewValidDatacenter.
   */
  private boolean isInvalid = false;

  Cache getCache() {
    return cache;
  }
  /**
   * Discards everything cached; the next getter repopulates lazily from the wrapped object.
   */
  void clearCache() {
    cache = new Cache();
  }
  void repopulateCache(Cache cache) {
    this.cache = cache;
  }
  
  VDatacenter getWrappedObject() {
    return dc;
  }

  /**
   * Updates the cache's collections first, then swaps this wrapper's own center and factory
   * references through the same RepopulateCache.
   */
  void updateReferences(RepopulateCache cache) {
    this.cache.updateRefernces(cache);
    vc = cache.replace(vc);

    vf = cache.replace(vf);
  }
  
  /**
   * The null cache is the signal getNewValidDatacenter checks to see whether revalidation is still
   * needed.
   */
  void setInvalid() {
    isInvalid = true;
    cache = null;
  }
  
  /**
   * Duplicates are skipped with contains, which uses equals and scans the list, so the cost grows
   * with list size; the list is changed in place, so callers holding it from getDatastores see the
   * additions.
   */
  void addDatastores(List<CachedVDatastoreImpl> datastoreCollection) {
    if (datastoreCollection != null) {
      for (CachedVDatastoreImpl datastore : datastoreCollection) {
        if (!cache.datastores.contains(datastore)) {
          cache.datastores.add(datastore);
        }
      }
    }
  }
  /**
   * Removes all occurrences of each given datastore; nothing happens when either list is null.
   */
  void deleteDatastores(List<CachedVDatastoreImpl> datastoreCollection) {
    if (cache.datastores != null && datastoreCollection != null) {
      cache.datastores.removeAll(datastoreCollection);
    }
  }
  
  /**
   * Same duplicate check as addDatastores, applied to the guest list.
   */
  void addGuests(List<CachedVGuestImpl> guestList) {
    if (guestList != null) {
      for (CachedVGuestImpl guest : guestList) {
        if (!cache.guests.contains(guest)) {
          cache.guests.add(guest);
        }
      }
    }
  }
  
  void deleteGuests(List<CachedVGuestImpl> guestList) {
    if (cache.guests != null && guestList != null) {
      cache.guests.removeAll(guestList);
    }
  }

  /**
   * Revalidates before forwarding to the center, so a removal reported through an invalidated
   * datacenter first re-registers it.
   */
  void registerRemovedCluster(String name, CachedVClusterImpl cluster) 
    throws VNoLongerExistsException, VInvalidNameException, 
      VConnectionFailureException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    vc.registerRemovedCluster(name, cluster);
  }
  
  void registerRemovedDatastore(String name, CachedVDatastoreImpl ds) 
      throws VNoLongerExistsException, VInvalidNameException, 
        VConnectionFailureException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    vc.registerRemovedDatastore(name, ds);
  }
  
  void registerRemovedHost(String name, CachedVHostImpl host) 
      throws VNoLongerExistsException, VInvalidNameException, 
        VConnectionFailureException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    vc.registerRemovedHost(name, host);
  }
  
  void registerRemovedGuest(String name, CachedVGuestImpl guest) 
      throws VNoLongerExistsException, VInvalidNameException, 
        VConnectionFailureException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    vc.registerRemovedGuest(name, guest);
  }

  /**
   * Synchronized together with the null-cache check, so when several threads find the flag set
   * only the first one re-registers; the rest return once the cache is non-null.
   */
  synchronized void getNewValidDatacenter() throws VConnectionFailureException {
    if (cache != null) {
      //Someone else already got the new Datacenter for us
      return;
    }
    String identifier = dc.getIdentifier();
    try {
      // The cache is replaced and the flag cleared only after registration succeeds; on failure
      // the cache stays null and the flag stays set, so the next call tries again.
      vc.registerRemovedVDatacenter(identifier, this);
      cache = new Cache();
      isInvalid = false;
    } catch (Throwable e) {
      // The warning is logged with the throwable's message as its key, then a localized message
      // built from the identifier becomes the text of the thrown exception, with the original as
      // its cause.
      String internationalizedMessage = "Datacenter " + identifier + 
          " may no longer exist.";
      String messageKey = e.getMessage();
      LoggingHelper.logThrowable(Severity.WARNING, 
          internationalizedMessage, messageKey, e);
      internationalizedMessage = InternationalHelper.getInternationString(
          InternationalStringConstants.
            CachedVDatacenterImpl_DatacenterNonExistentError,
          identifier);
      throw new VConnectionFailureException(internationalizedMessage, e);
    }
  }
  
  /**
   * Used by getVCenter, getName and getIdentifier, whose signatures declare no checked exceptions,
   * so a connection failure reaches them as a RuntimeException.
   */
  synchronized void getNewValidDatacenterNoException() {
    try {
    getNewValidDatacenter();
    } catch (VConnectionFailureException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }
  
  /**
   * Any Throwable while filling the new cache leaves the current cache untouched; the assignment
   * runs only after updateCache returns.
   */
  synchronized void refreshDatacenterCache() {
    Cache newCache = new Cache();
    try {
      updateCache(newCache);
      this.cache = newCache;
    } catch (Throwable e) {
      //Ok just don't update anything
    }
  }

  /**
   * Fills the given cache in order: name, identifier, supported attributes, the values of exactly
   * those attributes, then the four lists, each element resolved through the cache's lookups so
   * existing shared wrappers are reused.
   */
  private void updateCache(Cache userCache) throws VNoLongerExistsException,
      VConnectionFailureException {
    userCache.setName(dc.getName());
    userCache.setIdentifier(dc.getIdentifier());
    List<VDatacenterAttribute> supportedAttribs = dc.getSupportedAttributes();
    userCache.setSupportedAttributes(supportedAttribs);
    userCache.setAttributes(dc.getAttributes(supportedAttribs));
    
    List<CachedVClusterImpl> newClusters = new ArrayList<>();
    for (VCluster cluster : dc.getClusters()) {
      newClusters.add(userCache.getCluster(cluster));
    }
    userCache.setClusters(newClusters);
    
    List<CachedVDatastoreImpl> newDatastores = new ArrayList<>();
    for (VDatastore datastore : dc.getDatastores()) {
      newDatastores.add(userCache.getDatastore(datastore));
    }
    userCache.setDatastores(newDatastores);
    
    List<CachedVHostImpl> newHosts = new ArrayList<>();
    for (VHost host : dc.getHosts()) {
      newHosts.add(userCache.getHost(host));
    }
    userCache.setHosts(newHosts);
    
    List<CachedVGuestImpl> newGuests = new ArrayList<>();
    for (VGuest guest : dc.getGuests()) {
      newGuests.add(userCache.getGuest(guest));
    }
    userCache.setGuests(newGuests);
  }

  public CachedVDatacenterImpl(CachedVFactoryImpl vf, 
      CachedVCenterImpl vc, VDatacenter dc) {
    this.vf = vf;
    this.dc = dc;
    this.vc = vc;
   
  }

  @Override
  public Map<VDatacenterAttribute, List<String>> getAttributes(
      List<VDatacenterAttribute> attributesToQuery) throws
      VConnectionFailureException, VNoLongerExistsException {
    // Splits the request into cached and uncached attributes and sends only the uncached ones to
    // the wrapped object in one call. Example: asking for [A, B] with A cached queries only [B],
    // returns both, and stores B for later calls. An empty request returns an empty map without
    // any remote call.
    if (isInvalid) {
      getNewValidDatacenter();
    }
    Map<VDatacenterAttribute, List<String>> toReturn =
        new HashMap<>();
    List<VDatacenterAttribute> queryNeeded = new ArrayList<>();
    for (VDatacenterAttribute attribute : attributesToQuery) {
      List<String> attrValue = cache.getAttribute(attribute);
      if (attrValue == null) {
        queryNeeded.add(attribute);
      } else {
        toReturn.put(attribute, attrValue);
      }
    }
    
    if (!queryNeeded.isEmpty()) {
      Map<VDatacenterAttribute, List<String>> queryResult = 
          dc.getAttributes(queryNeeded);
      toReturn.putAll(queryResult);
      cache.setAttributes(queryResult);
    }
    
    return toReturn;
  }

  @Override
  public CachedVClusterImpl getCluster(String clusterName)
      throws VConnectionFailureException, VNoLongerExistsException, 
      VInvalidNameException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // On a miss the wrapped datacenter is asked by name; if it returns null, null is returned and
    // nothing is cached.
    CachedVClusterImpl cluster = cache.getCluster(clusterName);
    if (cluster == null) {
      VCluster vCluster = dc.getCluster(clusterName);
      if (vCluster != null) {
        cluster = cache.getCluster(vCluster);
      }
    }
    return cluster;
  }

  @Override
  public List<CachedVClusterImpl> getClusters() 
      throws VConnectionFailureException, VNoLongerExistsException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // Loaded once; the cached list itself is returned, so callers share it with later cache
    // updates.
    List<CachedVClusterImpl> allClusters = cache.getAllClusters();
    if (allClusters == null) {
      allClusters = new ArrayList<>();
      for (VCluster vCluster : dc.getClusters()) {
        allClusters.add(cache.getCluster(vCluster));
      }
      cache.setClusters(allClusters);
    }
    return allClusters;
  }

  @Override
  public CachedVDatastoreImpl getDatastore(String datastoreName) 
      throws VConnectionFailureException, VNoLongerExistsException, 
      VInvalidNameException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // Same miss path as getCluster: shared cache first, then the wrapped datacenter, with null
    // passed through unchanged.
    CachedVDatastoreImpl datastore = cache.getDatastore(datastoreName);
    if (datastore == null) {
      VDatastore vDatastore = dc.getDatastore(datastoreName);
      if (vDatastore != null) {
        datastore = cache.getDatastore(vDatastore);
      }
    }
    return datastore;
  }

  @Override
  public List<CachedVDatastoreImpl> getDatastores() 
      throws VConnectionFailureException, VNoLongerExistsException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // Lazy load on null, as in getClusters; addDatastores and deleteDatastores later change this
    // same list.
    List<CachedVDatastoreImpl> datastores = cache.getDatastores();
    if (datastores == null) {
      datastores = new ArrayList<>();
      for (VDatastore vDatastore : dc.getDatastores()) {
        datastores.add(cache.getDatastore(vDatastore));
      }
      cache.setDatastores(datastores);
    }
    return datastores;
  }

  @Override
  public CachedVGuestImpl getGuest(String guestName) 
      throws VConnectionFailureException, VNoLongerExistsException, 
      VInvalidNameException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // Same miss path as getCluster, using the center's guest cache.
    CachedVGuestImpl guest = cache.getGuest(guestName);
    if (guest == null) {
      VGuest vGuest = dc.getGuest(guestName);
      if (vGuest != null) {
        guest = cache.getGuest(vGuest);
      }
    }
    return guest;
  }

  @Override
  public List<CachedVGuestImpl> getGuests() 
      throws VConnectionFailureException, VNoLongerExistsException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // Lazy load on null; addGuests and deleteGuests change the list returned here.
    List<CachedVGuestImpl> allGuests = cache.getAllGuests();
    if (allGuests == null) {
      allGuests = new ArrayList<>();
      for (VGuest vGuest : dc.getGuests()) {
        allGuests.add(cache.getGuest((vGuest)));
      }
      cache.setGuests(allGuests);
    }
    return allGuests;
  }

  @Override
  public CachedVHostImpl getHost(String hostName) 
      throws VConnectionFailureException, VNoLongerExistsException, 
      VInvalidNameException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // Same miss path as getCluster, using the center's host cache.
    CachedVHostImpl host = cache.getHost(hostName);
    if (host == null) {
      VHost vHost = dc.getHost(hostName);
      if (vHost != null) {
        host = cache.getHost(vHost);
      }
    }
    return host;
  }

  @Override
  public List<CachedVHostImpl> getHosts() 
      throws VConnectionFailureException, VNoLongerExistsException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // Lazy load on null, as in getClusters.
    List<CachedVHostImpl> allHosts = cache.getAllHosts();
    if (allHosts == null) {
      allHosts = new ArrayList<>();
      for (VHost vHost : dc.getHosts()) {
        allHosts.add(cache.getHost(vHost));
      }
      cache.setHosts(allHosts);
    }
    return allHosts;
  }

  @Override
  public List<VDatacenterAttribute> getSupportedAttributes()
      throws VConnectionFailureException, VNoLongerExistsException {
    if (isInvalid) {
      getNewValidDatacenter();
    }
    // A null result from the wrapped object is stored as-is, so the next call queries again.
    List<VDatacenterAttribute> supportedAttrib = cache.getSupportedAttributes();
    if (supportedAttrib == null) {
      supportedAttrib = dc.getSupportedAttributes();
      cache.setSupportedAttributes(supportedAttrib);
    }
    return supportedAttrib;
  }

  @Override
  public CachedVCenterImpl getVCenter() {
    if (isInvalid) {
      getNewValidDatacenterNoException();
    }
    // Resolves the center through the factory cache only when no center reference is held; if the
    // wrapped object has none, null is returned.
    if (vc == null) {
      VCenter vcenter = dc.getVCenter();
      if (vcenter != null) {
        vc = vf.getCache().getVCenter(vf, vcenter);
      }
    }
    return vc;
  }

  @Override
  public String getName() {
    if (isInvalid) {
      getNewValidDatacenterNoException();
    }
    // Cached after the first fetch; a null name from the wrapped object is fetched again on the
    // next call.
    String name = cache.getName();
    if (name == null) {
      name = dc.getName();
      cache.setName(name);
    }
    return name;
  }

  @Override
  public int hashCode() {
    return dc.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof CachedVDatacenterImpl) {
      CachedVDatacenterImpl dcObj = (CachedVDatacenterImpl) obj;
      if (dc.equals(dcObj.dc))
        return true;
    }
    return false;
  }

  @Override
  public String getIdentifier() {
    if (isInvalid) {
      getNewValidDatacenterNoException();
    }
    // Same lazy pattern as getName, applied to the identifier.
    String identifier = cache.getIdentifier();
    if (identifier == null) {
      identifier = dc.getIdentifier();
      cache.setIdentifier(identifier);
    }
    return identifier;
  }
}
