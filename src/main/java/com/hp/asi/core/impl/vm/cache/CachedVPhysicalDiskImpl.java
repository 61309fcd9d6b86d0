/*
 * Wraps a VPhysicalDisk and answers name, disk id, attributes, presentations, host, datastore and
 * raw disk from a per-instance Cache, calling the wrapped disk only when a value is missing.
 * Datastores, presentations, hosts and raw disks are resolved through the owning
 * CachedVCenterImpl's cache, so they are shared with other cached objects rather than duplicated.
 * refreshPhysicalDiskCache builds a whole new Cache and swaps it in only if every fetch succeeds,
 * while the narrower refresh methods patch the current cache in place and swallow failures.
 * Datastore and raw disk carry checked flags so that a looked-up absence is remembered rather than
 * fetched again.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VException;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.attributes.VPhysicalDiskAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedVPhysicalDiskImpl implements VPhysicalDisk
{
   /**
    * Non-static inner class, so its lookups read the enclosing object's vc and vf at call time;
    * after updateReferences replaces vc, an existing Cache uses the new center.
    */
   class Cache
   {
      private List<CachedVPresentationImpl> allPresentations = null;
      private CachedVDatastoreImpl datastore = null;
      private CachedVRawDiskImpl rawDisk = null;
      /**
       * Each checked flag is true once its lookup has run, even when the result was null, so null
       * with the flag set means none, while null with the flag clear means not yet looked up.
       */
      private boolean checkedRawDisk = false;
      private boolean checkedDatastore = false;
      private List<VPhysicalDiskAttribute> supportedAttributes = null;
      /**
       * Never null; an empty list stored for an attribute counts as a cached value, so
       * getAttributes returns it instead of fetching.
       */
      private Map<VPhysicalDiskAttribute, List<String>> attributes = new HashMap<VPhysicalDiskAttribute, List<String>>();
      private String name = null;
      private String diskId;
      private CachedVHostImpl host;
      
      public String getDiskId()
      {
         return diskId;
      }

      public void setDiskId(String diskId)
      {
         this.diskId = diskId;
      }

      public CachedVCenterImpl getVCenter(CachedVFactoryImpl factory, VCenter vcenter)
      {
         return factory.getCache().getVCenter(factory, vcenter);
      }

      public List<CachedVPresentationImpl> getAllPresentations()
      {
         return allPresentations;
      }

      public void setPresentations(List<CachedVPresentationImpl> presentations)
      {
         this.allPresentations = presentations;
      }

      public CachedVPresentationImpl getPresentation(String id)
      {
         return vc.getCache().getPresentation(id);
      }

      public CachedVPresentationImpl getPresentation(VPresentation presentation) throws VNoLongerExistsException,
         VConnectionFailureException
      {
         return vc.getCache().getPresentation(vc, presentation);
      }      
      
      public CachedVRawDiskImpl getRawDisk()
      {
         return rawDisk;
      }

      /**
       * Once checkedRawDisk is set, the argument is ignored and the stored value is returned, so
       * callers that want a new lookup must clear the flag first, as updateRawDisk does.
       * Resolution walks raw disk to guest to datacenter, then through the center's cached
       * datacenter to that datacenter's cache; any null link leaves rawDisk null but still marked
       * checked.
       */
      public synchronized CachedVRawDiskImpl getRawDisk(VRawDisk rawDisk)
      {
         if (checkedRawDisk)
         {
            return this.rawDisk;
         }
         checkedRawDisk = true;
         this.rawDisk = null;
         if (rawDisk != null)
         {
            VGuest guest = rawDisk.getVGuest();
            if (guest != null)
            {
               VDatacenter dc = guest.getVDatacenter();
               if (dc != null)
               {
                  CachedVDatacenterImpl cdc = vc.getCache().getDatacenter(vf, dc);
                  if (cdc != null)
                  {
                     this.rawDisk = cdc.getCache().getRawDisk(rawDisk);
                  }
               }
            }
         }
         return this.rawDisk;
      }

      public CachedVDatastoreImpl getDatastore()
      {
         return datastore;
      }

      /**
       * Same once-only pattern as getRawDisk, but resolved directly through the center cache; a
       * null argument is recorded as no datastore.
       */
      public synchronized CachedVDatastoreImpl getDatastore(VDatastore datastore)
      {   
         if (checkedDatastore)
         {
            return this.datastore;
         }
         checkedDatastore = true;
         if (datastore == null)
          {
           this.datastore = null;
         }
         else
         {
            this.datastore = vc.getCache().getDatastore(datastore);
         }
         return this.datastore;
      }

      public List<String> getAttribute(VPhysicalDiskAttribute attribute)
      {
         return attributes.get(attribute);
      }

      public void setAttributes(Map<VPhysicalDiskAttribute, List<String>> attributes)
      {
         // Merges rather than replaces, so attributes absent from the argument keep their earlier
         // cached values.
         this.attributes.putAll(attributes);
      }

      public List<VPhysicalDiskAttribute> getSupportedAttributes()
      {
         return supportedAttributes;
      }

      public void setSupportedAttributes(List<VPhysicalDiskAttribute> supportedAttributes)
      {
         this.supportedAttributes = supportedAttributes;
      }

      public String getName()
      {
         return name;
      }

      public void setName(String name)
      {
         this.name = name;
      }
      
      public boolean checkedRawDisk()
      {
         return checkedRawDisk;
      }
      
      public boolean checkedDatastore()
      {
         return checkedDatastore;
      }

      public CachedVHostImpl getHost()
      {
         return host;
      }

      public void setHost(CachedVHostImpl host)
      {
         this.host = host;
      }

      /**
       * Replace all references to cached VM objects and any other cached objects with the new cached object to
       * replace them.
       * @param shell new cache object to use for references to cached objects.
       */
      void updateReferences(RepopulateCache shell)
      {
         // The presentation list is handed to the shell instead of being reassigned here, so
         // whatever the shell does acts on the list object this cache holds.
         shell.replacePresentationList(allPresentations);
         datastore = shell.replace(datastore);
         rawDisk = shell.replace(rawDisk);
      }
   }
   
   /**
    * Final and the only state used by equals and hashCode.
    */
   private final VPhysicalDisk vpd;
   private CachedVCenterImpl vc;
   private CachedVFactoryImpl vf;
   
   /**
    * Swapped as a whole by clearCache, setInvalid, repopulateCache and refreshPhysicalDiskCache;
    * every method reads this field at call time, so a swap takes effect on the next call.
    */
   private Cache cache = new Cache();
   

   public CachedVPhysicalDiskImpl(CachedVFactoryImpl factory, CachedVCenterImpl vc, VPhysicalDisk pd)
   {
      this.vf = factory;
      this.vpd = pd;
      this.vc = vc;
   }

   Cache getCache()
   {
      return cache;
   }
   
   /**
    * Clears all cache data.
    */
   void clearCache()
   {
      // A new Cache has both checked flags false and no values, so the next getter of each kind
      // goes back to the wrapped disk.
      cache = new Cache();
   }
   
   /**
    * Replace cached data with specified cache data.
    * @param cache to set as cache data.
    */
   void repopulateCache(Cache cache)
   {
      this.cache = cache;
   }

   VPhysicalDisk getWrappedObject()
   {
      return vpd;
   }

   /**
    * Replace all references to cached objects with references to the latest cached objects as held in the specified
    * RepopulateCache.
    * @param shell for populating cached objects.
    */
   void updateReferences(RepopulateCache shell)
   {
      cache.updateReferences(shell);
      vc = shell.replace(vc);
      vf = shell.replace(vf);
   }
   
   void setInvalid()
   {
      cache = new Cache();
   }

   /**
    * Refreshes the cache for the PhysicalDisk.
    */
   void refreshPhysicalDiskCache()
   {   
      // updateCache fills a detached Cache; on any Throwable the old cache stays in place and the
      // error is dropped, so callers cannot tell whether the refresh happened.
      Cache newCache = new Cache();
      try
      {
         updateCache(newCache);
         // Only set the cache once the entire cache is successfully
         // populated.
         cache = newCache;
      }
      catch (Throwable t)
      {
         // Don't update the cache
      }
   }

   /**
    * Refreshes the disk capacity.
    */
   void refreshDiskCapacity()
   {
      // Removing the entry before calling getAttributes makes it count as missing, so
      // getAttributes fetches TOTALCAPACITY from the wrapped disk and stores the result. If
      // TOTALCAPACITY was not cached, nothing is fetched.
      if (cache != null && cache.attributes != null)
      {
         List<String> value = cache.attributes.remove(VPhysicalDiskAttribute.TOTALCAPACITY);
         if (value == null)
         {
            // attribute value not cached, so whoever wants it will have to
            // retrieve it. So no update required.
            return;
         }
         // If the fetch fails the entry stays removed, so the next getAttributes call for
         // TOTALCAPACITY fetches it again instead of returning the stale capacity.
         try
         {
            // freshen the disk capacity cache item.
            // This will fetch a new copy and cache it.
            getAttributes(Collections.singletonList(VPhysicalDiskAttribute.TOTALCAPACITY));
         }
         catch (VException e)
         {
            // Ignore
         }
      }
   }
   
   /**
    * Invalidates the VDatastore cached item within the physical disk such that the next retrieval of the
    * VDatastore will result in a reload with a then-current value.
    */
   void removeCachedDatastore()
   {
      // force datastore refresh upon next request.
      cache.datastore = null;
      // With the flag cleared, getVDatastore takes its fetch path instead of returning the null
      // above.
      cache.checkedDatastore = false;
   }

   /**
    * Replaces the current repository of associated SCSImap presentations with
    * the latest values.
    */
   void refreshDiskPresentations()
   {
      // Presentations are gathered into a local list and assigned only after the attribute fetch
      // succeeds, so a failure part way leaves the old list and attributes untouched.
      List<CachedVPresentationImpl> presentations = new ArrayList<CachedVPresentationImpl>();
      try
      {
         for (VPresentation vp : vpd.getPresentations())
         {
            presentations.add(cache.getPresentation(vp));
         }
         List<VPhysicalDiskAttribute> attributes = new ArrayList<VPhysicalDiskAttribute>();
         Map<VPhysicalDiskAttribute, List<String>> attributeMap = null;
         // Only the path-related attributes the disk reports as supported are refetched; for
         // example, if only RUNTIMENAMES is supported the request holds that one entry, and if
         // neither is, no attribute call is made.
         if (cache.supportedAttributes.contains(VPhysicalDiskAttribute.NUMBEROFPATHS))
         {
            attributes.add(VPhysicalDiskAttribute.NUMBEROFPATHS);
         }
         if (cache.supportedAttributes.contains(VPhysicalDiskAttribute.RUNTIMENAMES))
         {
            attributes.add(VPhysicalDiskAttribute.RUNTIMENAMES);
         }
         if (!attributes.isEmpty())
         {
            attributeMap = vpd.getAttributes(attributes);
         }
         cache.allPresentations = presentations;
         if (attributeMap != null && !attributeMap.isEmpty())
         {
            // Overwrites only the returned keys; other cached attributes are kept.
            cache.attributes.putAll(attributeMap);
         }
      }
      catch (Throwable e)
      {
         // keep original cache intact
      }
   }

   /**
    * Replaces the current physical disk status with the latest state. Will
    * update the datastore and rawdisk status of this physical disk.
    */
   void refreshDiskStatus()
   {
      // The datastore is checked first: a reported datastore with the same identifier as the
      // cached one changes nothing, and a different one, or one where the cache had none, goes to
      // updateDatastore. The raw disk is examined only when no datastore is reported.
      try
      {
         VDatastore datastore = vpd.getVDatastore();
         if (datastore != null && cache.datastore != null)
         {
            if (cache.datastore.getIdentifier().equals(datastore.getIdentifier()))
            {
               // no change
               return;
            }
            // diff
            updateDatastore(datastore);
            return;
         }
         else if (datastore != null && this.cache.datastore == null)
         {
            // change of state
            updateDatastore(datastore);
            return;
         }

         VRawDisk rawdisk = vpd.getRawDisk();
         // A cached raw disk is kept without comparing it to the reported one, so only a change
         // from none to some raw disk is picked up here.
         if (rawdisk != null && cache.rawDisk != null)
         {
            // no change
            return;
         }
         else if (rawdisk != null && cache.rawDisk == null)
         {
            // change of state
            updateRawDisk(rawdisk);
            return;
         }

         // nothing configured
         cache.datastore = null;
         // Neither datastore nor raw disk is reported: both are recorded as checked and absent,
         // and DATASTORENAME gets an empty list so getAttributes answers it without a fetch.
         cache.rawDisk = null;
         cache.checkedDatastore = true;
         cache.checkedRawDisk = true;
         cache.attributes.put(VPhysicalDiskAttribute.DATASTORENAME, new ArrayList<String>());
      }
      catch (Throwable e)
      {
         // keep original cache intact
      }
   }

   /**
    * Deletes all cached presentations.
    */
   void deleteAllCachedPresentations()
   {
      // Nothing to delete when the list is unset or empty.
      if (cache.allPresentations == null || cache.allPresentations.isEmpty())
      {
         return;
      }
      List<String> list = new ArrayList<String>();
      for (CachedVPresentationImpl p : cache.allPresentations)
      {
         list.add(p.getPresentationId());
      }
      // Removes these presentations from the center-wide cache by id; clearing the list afterwards
      // makes the next getPresentations rebuild it from the wrapped disk.
      vc.deleteCachedPresentations(list);
      // remove reference to the cached presentations.
      cache.allPresentations = null;
   }

   /**
    * Clears both flags so cache.getDatastore performs a fresh lookup rather than returning the
    * previous datastore. Afterwards the raw disk is recorded as checked and null, since a disk is
    * treated here as having a datastore or a raw disk, not both.
    */
   private void updateDatastore(VDatastore ds) throws Exception
   {
      if (ds == null)
      {
         // nothing to do
         return;
      }

      // reset the cached
      cache.checkedDatastore = false;
      cache.checkedRawDisk = false;

      CachedVDatastoreImpl cds = cache.getDatastore(ds);
      Map<VPhysicalDiskAttribute, List<String>> aMap = null;
      // DATASTORENAME is fetched only if the disk reports it as supported; otherwise the cached
      // name is left as it was.
      if (cache.supportedAttributes.contains(VPhysicalDiskAttribute.DATASTORENAME))
      {
         List<VPhysicalDiskAttribute> attributes = Collections.singletonList(VPhysicalDiskAttribute.DATASTORENAME);
         aMap = vpd.getAttributes(attributes);
      }
      cache.datastore = cds;
      cache.checkedDatastore = true;
      cache.checkedRawDisk = true;
      cache.rawDisk = null;
      if (aMap != null && !aMap.isEmpty())
      {
         this.cache.attributes.putAll(aMap);
      }
   }

   /**
    * Mirrors updateDatastore: the flags are cleared so cache.getRawDisk looks up afresh, then the
    * datastore is recorded as checked and absent.
    */
   private void updateRawDisk(VRawDisk rawdisk)
   {
      if (rawdisk == null)
      {
         // nothing to do
         return;
      }

      // reset the cached
      cache.checkedDatastore = false;
      cache.checkedRawDisk = false;
      CachedVRawDiskImpl crd = cache.getRawDisk(rawdisk);
      cache.rawDisk = crd;
      cache.checkedDatastore = true;
      cache.checkedRawDisk = true;
      cache.datastore = null;
      // An empty list rather than removal, so a later getAttributes for DATASTORENAME returns
      // empty instead of fetching.
      cache.attributes.put(VPhysicalDiskAttribute.DATASTORENAME, new ArrayList<String>());
   }

   /**
    * Fills the passed Cache, not this.cache; every supported attribute value is fetched in one
    * call, and any exception propagates so refreshPhysicalDiskCache discards the partial cache.
    */
   private void updateCache(Cache cache) throws Exception
   {
      // Name
      cache.setName(vpd.getName());
      cache.setDiskId(vpd.getDiskId());
      // Supported Attributes and attribute values
      List<VPhysicalDiskAttribute> attributes = vpd.getSupportedAttributes();
      cache.setSupportedAttributes(attributes);
      cache.setAttributes(vpd.getAttributes(attributes));

      List<CachedVPresentationImpl> presentations = new ArrayList<CachedVPresentationImpl>();
      for (VPresentation vp : vpd.getPresentations())
      {
         presentations.add(cache.getPresentation(vp));
      }
      cache.setPresentations(presentations); // Presentations

      // Datastore/RawDisk
      cache.getDatastore(vpd.getVDatastore());
      cache.getRawDisk(vpd.getRawDisk());
   }

   @Override
   public CachedVCenterImpl getVCenter()
   {
      // The center is resolved lazily through the factory's cache; once non-null it is never
      // fetched again.
      if (vc == null)
      {
         VCenter tVc = vpd.getVCenter();
         if (tVc != null)
         {
            vc = cache.getVCenter(vf, tVc);
         }
      }
      return vc;
   }

   @Override
   public Map<VPhysicalDiskAttribute, List<String>> getAttributes(List<VPhysicalDiskAttribute> attributes)
      throws VConnectionFailureException, VNoLongerExistsException
   {
      Map<VPhysicalDiskAttribute, List<String>> map = new HashMap<VPhysicalDiskAttribute, List<String>>();
      List<VPhysicalDiskAttribute> refresh = new ArrayList<VPhysicalDiskAttribute>();
      // Splits the request into cached values, including empty lists, and missing ones; for
      // example, asking for A and B with only A cached sends one call for B and merges both into
      // the result.
      for (VPhysicalDiskAttribute a : attributes)
      {
         List<String> value = cache.getAttribute(a);
         if (value == null)
         {
            refresh.add(a);
         }
         else
         {
            map.put(a, value);
         }
      }
      if (!refresh.isEmpty())
      {
         Map<VPhysicalDiskAttribute, List<String>> tMap = vpd.getAttributes(refresh);
         map.putAll(tMap);
         // Fetched values are also stored, so repeated requests are answered from the cache.
         cache.setAttributes(tMap);
      }
      return map;
   }

   @Override
   public CachedVPresentationImpl getPresentation(String presentationId) throws VConnectionFailureException,
      VNoLongerExistsException, VInvalidNameException
   {
      // The center-wide cache is checked by id first; only on a miss is the wrapped disk asked,
      // and a null from it is returned as null.
      CachedVPresentationImpl cvp = cache.getPresentation(presentationId);
      if (cvp == null)
      {
         VPresentation vp = vpd.getPresentation(presentationId);
         if (vp == null)
         {
            return cvp;
         }
         cvp = cache.getPresentation(vp);
      }
      return cvp;
   }

   @Override
   public List<CachedVPresentationImpl> getPresentations() throws VConnectionFailureException,
      VNoLongerExistsException
   {
      List<CachedVPresentationImpl> list = cache.getAllPresentations();
      // Built lazily; the same list object is kept in the cache and returned.
      if (list == null)
      {
         list = new ArrayList<CachedVPresentationImpl>();
         for (VPresentation vp : vpd.getPresentations())
         {
            list.add(cache.getPresentation(vp));
         }
         cache.setPresentations(list);
      }
      return list;
   }

   @Override
   public CachedVRawDiskImpl getRawDisk() throws VConnectionFailureException, VNoLongerExistsException
   {
      CachedVRawDiskImpl rd = cache.getRawDisk();
      // A checked flag means the lookup already ran, so a null here is a known absence and is
      // returned without a fetch.
      if (cache.checkedRawDisk())
      {
         return rd;
      }
      // should already have been handled, if not the initial phase of update hasn't occurred yet.
      if (rd == null)
      {
         VRawDisk rawDisk = vpd.getRawDisk();
         rd = cache.getRawDisk(rawDisk);
      }
      return rd;
   }

   @Override
   public List<VPhysicalDiskAttribute> getSupportedAttributes() throws VConnectionFailureException,
      VNoLongerExistsException
   {
      List<VPhysicalDiskAttribute> list = cache.getSupportedAttributes();
      if (list == null)
      {
         // Fetched once and kept; refreshDiskPresentations and updateDatastore rely on this list
         // being set.
         list = vpd.getSupportedAttributes();
         cache.setSupportedAttributes(list);
      }
      return list;
   }

   @Override
   public CachedVDatastoreImpl getVDatastore() throws VConnectionFailureException, VNoLongerExistsException
   {
      CachedVDatastoreImpl cvds = cache.getDatastore();
      // Same checked-flag rule as getRawDisk.
      if (cache.checkedDatastore())
      {
         return cvds;
      }
      if (cvds == null)
      {
         VDatastore vds = vpd.getVDatastore();
         cvds = cache.getDatastore(vds);
      }
      return cvds;
   }

   @Override
   public String getName()
   {
      String name = cache.getName();
      // A null name from the wrapped disk is stored as null, so it is fetched again on each call.
      if (name == null)
      {
         name = vpd.getName();
         cache.setName(name);
      }
      return name;
   }

   @Override
   public int hashCode()
   {
      // Equality and hash follow only the wrapped disk, so two wrappers of the same disk with
      // different caches compare equal.
      return this.vpd.hashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof CachedVPhysicalDiskImpl)
      {
         CachedVPhysicalDiskImpl pdi = (CachedVPhysicalDiskImpl) obj;
         if (this.vpd.equals(pdi.vpd))
         {
            return true;
         }
      }
      return false;
   }

   @Override
   public String getDiskId()
   {
      String id = cache.getDiskId();
      if (id == null)
      {
         // propagate exceptions
         id = vpd.getDiskId();
         // A null id is not cached, so the wrapped disk is asked again next time.
         if (id != null)
         {
            cache.setDiskId(id);            
         }
      }
      return id;
   }

   @Override
   public VHost getHost()
   {
      // The host is resolved through the center's cache; a null host is not stored, so each call
      // retries the wrapped disk.
      CachedVHostImpl h = cache.getHost();
      if (h == null)
      {
         // propagate exceptions
         VHost host = vpd.getHost();
         if (host != null)
         {
            h = vc.getCache().getHost(host);
            cache.setHost(h);
         }
      }
      return h;
   }   
}
