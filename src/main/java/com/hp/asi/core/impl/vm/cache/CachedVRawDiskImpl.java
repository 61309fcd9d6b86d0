/*
 * Wraps a VRawDisk and keeps what it reads in an inner Cache object, fetching from the wrapped
 * disk only when a cached slot is empty. Hosts, the physical disk and the guest become cached
 * wrapper objects through the vCenter's cache, and the vCenter through the factory's cache.
 * refreshRawDiskCache reads every value, including the host list, disk and guest, into a fresh
 * Cache and swaps it in only if all reads succeed. updateReferences repoints the held wrappers
 * through a RepopulateCache.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.attributes.VRawDiskAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedVRawDiskImpl implements VRawDisk {

	private final VRawDisk rDisk;
	private CachedVFactoryImpl vf;
	private CachedVCenterImpl vc;

	/**
	 * Null fields mean not yet fetched. Host, disk and guest lookups go to the enclosing object's
	 * vc cache, so vc must be set before they run.
	 */
	class Cache {
		private List<CachedVHostImpl> allHosts = null;
		private Map<VRawDiskAttribute, List<String>> attributes = 
				new HashMap<VRawDiskAttribute, List<String>>();
		private List<VRawDiskAttribute> supportedAttributes = null;
		private CachedVPhysicalDiskImpl pDisk = null;
		private String pDiskName = null;
		private CachedVGuestImpl guest = null;
		private String name = null;

		public CachedVCenterImpl getVCenter(CachedVFactoryImpl vf, VCenter vc) {
			return vf.getCache().getVCenter(vf, vc);
		}

		public List<CachedVHostImpl> getAllHosts() {
			return allHosts;
		}

		public void setHosts(List<CachedVHostImpl> allHosts) {
			this.allHosts = allHosts;
		}

		public CachedVHostImpl getHost(String id) {
			return vc.getCache().getHost(id);
		}

		public CachedVHostImpl getHost(VHost vhost) {
			return vc.getCache().getHost(vhost);
		}

		public List<String> getAttribute(VRawDiskAttribute attribute) {
			return this.attributes.get(attribute);
		}

		public void setAttributes(Map<VRawDiskAttribute, List<String>> attributes) {
			this.attributes.putAll(attributes);
		}

		public List<VRawDiskAttribute> getSupportedAttributes() {
			return supportedAttributes;
		}

		public void setSupportedAttributes(
				List<VRawDiskAttribute> supportedAttributes) {
			this.supportedAttributes = supportedAttributes;
		}

		public CachedVPhysicalDiskImpl getPhysicalDisk() {
			return pDisk;
		}

		/**
		 * Resolves only while no disk is stored; later calls return that wrapper and ignore the
		 * argument. getGuest below works the same way.
		 */
		public CachedVPhysicalDiskImpl getPhysicalDisk(VPhysicalDisk pDisk) {
			if (this.pDisk == null) {
				this.pDisk = vc.getCache().getPhysicalDisk(pDisk);
			}
			return this.pDisk;
		}

		public String getPhyscialDiskName() {
			return pDiskName;
		}

		public void setPhysicalDiskName(String pDiskName) {
			this.pDiskName = pDiskName;
		}

		public CachedVGuestImpl getGuest() {
			return guest;
		}

		public CachedVGuestImpl getGuest(VGuest vguest) {
			if (this.guest == null) {
				this.guest = vc.getCache().getGuest(vguest);
			}
			return this.guest;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * The return value of replaceHostList isn't stored, so allHosts keeps referring to the
		 * same list object, while the disk and guest are reassigned to what replace returns.
		 */
		void updateReferences(RepopulateCache newCache) {
			newCache.replaceHostList(this.allHosts);
			this.pDisk = newCache.replace(pDisk);
			this.guest = newCache.replace(guest);
		}
	}

	private Cache cache = new Cache();

	public CachedVRawDiskImpl(CachedVFactoryImpl vf, CachedVCenterImpl vc, 
			VRawDisk rDisk) {
		this.vf = vf;
		this.rDisk = rDisk;
		this.vc = vc;
	}

	Cache getCache() {
		return cache;
	}

	void clearCache() {
		this.cache = new Cache();
	}

	void repopulateCache(Cache cache) {
		this.cache = cache;
	}

	VRawDisk getWrappedObject() {
		return this.rDisk;
	}

	/**
	 * Unlike the presentation wrapper, this leaves the cache untouched.
	 */
	void setInvalid() {
		// Nothing to do
	}

	@Override
	public CachedVCenterImpl getVCenter() {
		// The local vc shadows the field only inside the block, so the return gives the field,
		// which is null if the wrapped disk reports no vCenter.
		if (vc == null) {
			VCenter vc = this.rDisk.getVCenter();
			if (vc != null) {
				this.vc = this.cache.getVCenter(vf, vc);
			}
		}
		return vc;
	}

	void updateReferences(RepopulateCache newCache) {
		cache.updateReferences(newCache);
		this.vc = newCache.replace(vc);
		this.vf = newCache.replace(vf);
	}

	void refreshRawDiskCache() {
		Cache newCache = new Cache();
		try {
			updateCache(newCache);
			this.cache = newCache;
		} catch (Throwable e) {
			// keep the old cache if the refresh fails
		}
	}

	private void updateCache(Cache newCache) throws VNoLongerExistsException,
			VConnectionFailureException {
		newCache.setName(this.rDisk.getName());
		newCache.setPhysicalDiskName(this.rDisk.getPhysicalDiskName());
		// Read before getAttributes because it supplies that call's key list.
		List<VRawDiskAttribute> supportedAttributes = 
				this.rDisk.getSupportedAttributes();
		newCache.setSupportedAttributes(supportedAttributes);
		newCache.setAttributes(this.rDisk
				.getAttributes(supportedAttributes));

		// Each wrapped host is resolved through the vCenter's cache, so the stored list matches
		// what getHosts builds on a miss.
		List<CachedVHostImpl> hosts = new ArrayList<CachedVHostImpl>();
		for (VHost vhost : this.rDisk.getHosts()) {
			hosts.add(newCache.getHost(vhost));
		}
		newCache.setHosts(hosts);

		// Called only for their side effect: newCache starts with no disk or guest, so both calls
		// resolve and store them.
		newCache.getPhysicalDisk(this.rDisk.getPhysicalDisk());

		newCache.getGuest(this.rDisk.getVGuest());
	}

	@Override
	public Map<VRawDiskAttribute, List<String>> getAttributes(
			List<VRawDiskAttribute> attributes) throws VConnectionFailureException,
			VNoLongerExistsException {
		// Cached attributes go straight into the result, and all missing ones are fetched in one
		// wrapped call and merged into both the result and the cache. Example: [X, Y] with only X
		// cached calls the wrapped getAttributes with [Y]. An empty request makes no call.
		Map<VRawDiskAttribute, List<String>> attrs = 
				new HashMap<VRawDiskAttribute, List<String>>();
		List<VRawDiskAttribute> invalidAttrs = new ArrayList<VRawDiskAttribute>();

		for (VRawDiskAttribute attr : attributes) {
			List<String> cachedAttr = this.cache.getAttribute(attr);
			if (cachedAttr == null) {
				invalidAttrs.add(attr);
			} else {
				attrs.put(attr, cachedAttr);
			}
		}

		if (!invalidAttrs.isEmpty()) {
			Map<VRawDiskAttribute, List<String>> updattrs = this.rDisk
					.getAttributes(invalidAttrs);
			attrs.putAll(updattrs);
			this.cache.setAttributes(updattrs);
		}
		return attrs;
	}

	@Override
	public List<CachedVHostImpl> getHosts() throws VConnectionFailureException,
			VNoLongerExistsException {
		// An empty list is non-null and is therefore cached, so hosts added on the wrapped side
		// later aren't seen until the cache is cleared or refreshed.
		List<CachedVHostImpl> vhosts = this.cache.getAllHosts();
		if (vhosts == null) {
			vhosts = new ArrayList<CachedVHostImpl>();
			for (VHost vhost : rDisk.getHosts()) {
				vhosts.add(this.cache.getHost(vhost));
			}
			this.cache.setHosts(vhosts);
		}
		return vhosts;
	}

	@Override
	public CachedVPhysicalDiskImpl getPhysicalDisk() throws VConnectionFailureException, VNoLongerExistsException {
		CachedVPhysicalDiskImpl pDisk = this.cache.getPhysicalDisk();
		if (pDisk == null) {
			VPhysicalDisk physicalDisk = this.rDisk.getPhysicalDisk();
			if (physicalDisk != null) {
				pDisk = this.cache.getPhysicalDisk(physicalDisk);
			}

		}
		return pDisk;
	}

	@Override
	public String getPhysicalDiskName() {
		String pname = this.cache.getPhyscialDiskName();
		// A null name is not stored, so it is asked for again on each call.
		if (pname == null) {
			pname = this.rDisk.getPhysicalDiskName();
			if (pname != null) {
				this.cache.setPhysicalDiskName(pname);
			}
		}
		return pname;
	}

	@Override
	public List<VRawDiskAttribute> getSupportedAttributes() 
			throws VConnectionFailureException, VNoLongerExistsException {
		List<VRawDiskAttribute> supportedAttributeList = 
				this.cache.getSupportedAttributes();
		if (supportedAttributeList == null) {
			supportedAttributeList = this.rDisk.getSupportedAttributes();
			this.cache.setSupportedAttributes(supportedAttributeList);
		}
		return supportedAttributeList;
	}

	@Override
	public CachedVGuestImpl getVGuest() {
		// A null guest from the wrapped disk is not stored and is fetched again next time.
		CachedVGuestImpl vguest = this.cache.getGuest();
		if (vguest == null) {
			VGuest guest = this.rDisk.getVGuest();
			if (guest != null) {
				vguest = this.cache.getGuest(guest);
			}
		}
		return vguest;
	}

	@Override
	public String getName() {
		String name = this.cache.getName();
		if (name == null) {
			name = this.rDisk.getName();
			this.cache.setName(name);
		}
		return name;
	}

	@Override
	public int hashCode() {
		// Hash and equality both come from the wrapped raw disk, so wrappers around equal disks
		// count as the same map key.
		return this.rDisk.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CachedVRawDiskImpl) {
			CachedVRawDiskImpl that = (CachedVRawDiskImpl) obj;
			if (this.rDisk.equals(that.rDisk)) {
				return true;
			}
		}
		return false;
	}
}
