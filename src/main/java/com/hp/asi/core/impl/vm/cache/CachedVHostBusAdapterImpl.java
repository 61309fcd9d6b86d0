/*
 * Wraps a VHostBusAdapter and keeps its name, attribute values and supported-attribute list in an
 * inner Cache, so repeated reads avoid calls to the wrapped adapter. Every public read first goes
 * through validCache or validCacheNoException, which call getNewValidHBA. When the Cache has been
 * nulled by setInvalid, getNewValidHBA re-registers this wrapper with its cached host and installs
 * an empty Cache. The surrounding cache code uses clearCache, repopulateCache and updateReferences
 * to reset the Cache, swap it or re-point the vCenter and host references.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VHostBusAdapter;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.attributes.VHostBusAdapterAttribute;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedVHostBusAdapterImpl implements VHostBusAdapter {

    /**
     * Final wrapped adapter; every cache miss reads through it, and hashCode and equals delegate
     * to it.
     */
    private final VHostBusAdapter hba;
    private CachedVHostImpl host;

    /**
     * Holds lazily filled values; a null field or a missing map key means the value has not been
     * fetched yet.
     */
    class Cache {
        private CachedVCenterImpl vc = null;
        private String name = null;
        private Map<VHostBusAdapterAttribute, List<String>> attributes = new HashMap<VHostBusAdapterAttribute, List<String>>();
        private List<VHostBusAdapterAttribute> supportedAttributes = null;
        
        public CachedVCenterImpl getVCenter() {
            return vc;
        }

        public void setVCenter(CachedVCenterImpl vc) {
            this.vc = vc;
        }
        
        public List<String> getAttribute (VHostBusAdapterAttribute attr) {
            return attributes.get(attr);
        }
        
        /**
         * Merges rather than replaces: keys absent from newAttributes keep their earlier values,
         * and keys present in it are overwritten.
         */
        public void setAttributes(Map<VHostBusAdapterAttribute, List<String>> newAttributes) {
            attributes.putAll(newAttributes);
        }

        public List<VHostBusAdapterAttribute> getSupportedAttributes() {
            return supportedAttributes;
        }

        public void setSupportedAttributes(List<VHostBusAdapterAttribute> newSupportedAttributes) {
            supportedAttributes = newSupportedAttributes;
        }
        
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Stores whatever populateCache.replace returns for the current vCenter, so this Cache
         * follows a repopulated vCenter object.
         */
        void updateReferences(RepopulateCache populateCache) {
            vc = populateCache.replace(vc);
        }
    }

    private Cache cache = new Cache();
    private boolean isInvalid = false;

    public CachedVHostBusAdapterImpl(CachedVCenterImpl vc, CachedVHostImpl cachedVHost, VHostBusAdapter hba) { 
        this.hba = hba;
        this.host = cachedVHost;
        cache.setVCenter(vc);
    }

    Cache getCache() {
        return cache;
    }

    /**
     * Leaves a usable empty Cache, so the next read refetches values without re-registering;
     * setInvalid instead forces the re-registration path.
     */
    void clearCache() {
        cache = new Cache();
    }

    void repopulateCache(Cache cache) {
        this.cache = cache;
    }

    VHostBusAdapter getWrappedObject() {
        return this.hba;
    }

    /**
     * The host reference is swapped as well as the vCenter, because getNewValidHBA re-registers
     * through host.
     */
    void updateReferences(RepopulateCache populateCache) {
        // No need to update self reference for HBA
        cache.updateReferences(populateCache);
        host = populateCache.replace(host);
    }

    /**
     * Nulling cache is what makes the next validCache or validCacheNoException call go through
     * getNewValidHBA.
     */
    synchronized void setInvalid() {
        isInvalid = true;
        cache = null;
    }

    private synchronized Cache validCache() throws VConnectionFailureException {
        getNewValidHBA();
        return cache;
    }

    private synchronized Cache validCacheNoException() {
        getNewValidHBANoException();
        return cache;
    }
    
    /**
     * Returns at once while a Cache exists. Otherwise it registers under the wrapped adapter's
     * name and installs a fresh Cache only if registration succeeds. Any Throwable is logged and
     * rethrown as VConnectionFailureException, and cache stays null, so a later call retries.
     */
    synchronized void getNewValidHBA() throws VConnectionFailureException {
       if (cache != null)
          return;
       String name = hba.getName();
       try {
          host.registerRemovedHBA(name, this);
          cache = new Cache();
          isInvalid = false;
       }
       catch (Throwable t) {
          String strSMF = "Host hba " + name + " may no longer exist."; //$NON-NLS-1$
          String strResult = t.getMessage();
          LoggingHelper.logThrowable(Severity.WARNING, strSMF, strResult, t);
          String message = InternationalHelper.getInternationString(InternationalStringConstants.CachedVHostBusAdapterImpl_HBANonExistentError, name);
          VConnectionFailureException e = new VConnectionFailureException ( message, t);
          throw e;          
       }
    }
    
    /**
     * Used by callers such as getName whose signature declares no checked exception; the
     * connection failure becomes a RuntimeException carrying the same message and cause.
     */
    synchronized void getNewValidHBANoException()  {
       try {
          getNewValidHBA();
       } catch (VConnectionFailureException e) {
          throw new RuntimeException ( e.getMessage(), e);
       }
    }
    
    /**
     * Splits the request into cached and missing attributes, then fetches all missing ones in one
     * call. Example: for [A, B] with only A cached, only [B] goes to the wrapped adapter, and the
     * result holds A from the cache and B from the fetch.
     */
    @Override
    public Map<VHostBusAdapterAttribute, List<String>> getAttributes(List<VHostBusAdapterAttribute> attributes) throws VConnectionFailureException, VNoLongerExistsException {
       Cache cache = validCache();
        
        Map<VHostBusAdapterAttribute, List<String>> values = new HashMap<VHostBusAdapterAttribute, List<String>>();
        List<VHostBusAdapterAttribute> toGetFromVM = new ArrayList<VHostBusAdapterAttribute>();

        for (VHostBusAdapterAttribute attr : attributes) {
            List<String> value = cache.getAttribute(attr);
            if (value == null) {
                toGetFromVM.add(attr);
            }
            else {
                values.put(attr, value);
            }
        }

        if (!toGetFromVM.isEmpty()) {
            Map<VHostBusAdapterAttribute, List<String>> vm_values = hba.getAttributes(toGetFromVM);
            values.putAll(vm_values);

            // Only freshly fetched values are merged in; an attribute the wrapped map leaves out
            // stays uncached and is requested again next time.
            cache.setAttributes(vm_values);
        }

        return values;
    }

    /**
     * A null list from the wrapped adapter is stored as null, so it is fetched again on every
     * call.
     */
    @Override
    public List<VHostBusAdapterAttribute> getSupportedAttributes() throws VConnectionFailureException, VNoLongerExistsException {
       Cache cache = validCache();
        List<VHostBusAdapterAttribute> supported = null;

        supported = cache.getSupportedAttributes();
        if (supported == null) {
            supported = hba.getSupportedAttributes();
            cache.setSupportedAttributes(supported);
        }

        return supported;
    }
    
    
    @Override
    public String getName() {
       // The no-exception variant is used because getName throws no checked exceptions; a failed
       // re-registration escapes as a RuntimeException.
       Cache cache = validCacheNoException();

      String name = cache.getName();
      if (name == null) {
         name = hba.getName();
         cache.setName(name);
      }

      return name;

    }

    /**
     * Equality and hash both use the wrapped adapter, so two wrappers of the same adapter are
     * interchangeable as map keys.
     */
    @Override
    public int hashCode() {
        return hba.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CachedVHostBusAdapterImpl) {
            if (hba.equals(((CachedVHostBusAdapterImpl)obj).hba)) {
                return true;
            }
        }
        return false;
    }    
}
