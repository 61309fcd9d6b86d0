/*
 * Wraps a VPresentation and keeps each value read from it in an inner Cache object, so a getter
 * reaches the wrapped presentation only when its cached slot is empty. Hosts and physical disks
 * are turned into cached wrapper objects through the vCenter's cache, and the vCenter through the
 * factory's cache. refreshPresentationCache rebuilds a whole Cache from the wrapped object and
 * swaps it in. clearCache and setInvalid drop every cached value, and updateReferences repoints
 * the held wrappers through a RepopulateCache.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.attributes.VPresentationAttribute;
import com.hp.asi.core.api.vm.enums.VHostBusAdapterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedVPresentationImpl implements VPresentation {

	private final VPresentation presentation;
	/**
	 * Not final because updateReferences swaps both for what a RepopulateCache supplies; vc may
	 * also start null and be resolved later by getVCenter.
	 */
	private CachedVFactoryImpl vf;
	private CachedVCenterImpl vc;

	/**
	 * A null field means not yet fetched, except for the two ports, whose checked flags record a
	 * completed fetch even when it returned null. As an inner class, its host and disk lookups
	 * read the enclosing object's current vc field.
	 */
	class Cache {
		private String identifier;
		private WWN arrayPort;
		private CachedVHostImpl host;
		private VHostBusAdapterType hostPortType;
		private WWN hostPort;
		private Long lunNumber;
		private CachedVPhysicalDiskImpl pDisk;
		private String name;
		private Map<VPresentationAttribute, List<String>> attributes = new HashMap<VPresentationAttribute, List<String>>();
		private List<VPresentationAttribute> supportedAttributes = null;
		private boolean checkedHostPort = false;
		private boolean checkedArrayPort = false;

		public CachedVCenterImpl getVCenter(CachedVFactoryImpl vf, VCenter vc) {
			return vf.getCache().getVCenter(vf, vc);
		}

		public String getIdentifier() {
			return identifier;
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public WWN getArrayPort() {
			return arrayPort;
		}

		public void setArrayPort(WWN arrayPort) {
			// Marks the port as fetched before storing it, so a null WWN is remembered and not
			// asked for again.
			checkedArrayPort = true;
			this.arrayPort = arrayPort;
		}

		public CachedVHostImpl getHost() {
			return host;
		}

		/**
		 * Resolves through the vCenter's cache only while no host is stored; later calls return
		 * the first wrapper and ignore the argument.
		 */
		public CachedVHostImpl getHost(VHost host) {
			if (this.host == null) {
				this.host = vc.getCache().getHost(host);
			}
			return this.host;
		}

		public VHostBusAdapterType getHostPortType() {
			return hostPortType;
		}

		public void setHostPortType(VHostBusAdapterType hostPortType) {
			this.hostPortType = hostPortType;
		}

		public WWN getHostPort() {
			return hostPort;
		}

		public void setHostPort(WWN hostPort) {
			checkedHostPort = true;
			this.hostPort = hostPort;
		}

		public Long getLunNumber() {
			return lunNumber;
		}

		public void setLunNumber(long lunNumber) {
			this.lunNumber = lunNumber;
		}

		public CachedVPhysicalDiskImpl getPhysicalDisk() {
			return pDisk;
		}

		public CachedVPhysicalDiskImpl getPhysicalDisk(VPhysicalDisk pDisk) {
			if (this.pDisk == null) {
				this.pDisk = vc.getCache().getPhysicalDisk(pDisk);
			}
			return this.pDisk;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<String> getAttribute(VPresentationAttribute attribute) {
			return this.attributes.get(attribute);
		}

		public void setAttributes(
				Map<VPresentationAttribute, List<String>> attributes) {
			this.attributes.putAll(attributes);
		}

		public List<VPresentationAttribute> getSupportedAttributes() {
			return supportedAttributes;
		}

		public void setSupportedAttributes(
				List<VPresentationAttribute> supportedAttributes) {
			this.supportedAttributes = supportedAttributes;
		}

		public boolean checkedHostPort() {
			return checkedHostPort;
		}

		public boolean checkedArrayPort() {
			return checkedArrayPort;
		}

		/**
		 * The disk and host wrappers are reassigned to what newCache.replace returns; ports, names
		 * and attributes are plain values and are left as they are.
		 */
		void updateReferences(RepopulateCache newCache) {
			this.pDisk = newCache.replace(pDisk);
			this.host = newCache.replace(host);
		}

	}

	private Cache cache = new Cache();

	public CachedVPresentationImpl(CachedVFactoryImpl vf,
			CachedVCenterImpl vc, VPresentation presentation) {
		this.presentation = presentation;
		this.vf = vf;
		this.vc = vc;
	}

	Cache getCache() {
		return this.cache;
	}

	void clearCache() {
		this.cache = new Cache();
	}

	void repopulateCache(Cache newCache) {
		this.cache = newCache;
	}

	VPresentation getWrappedObject() {
		return this.presentation;
	}

	void updateReferences(RepopulateCache newCache) {
		this.cache.updateReferences(newCache);
		this.vc = newCache.replace(vc);
		this.vf = newCache.replace(vf);
	}

	void setInvalid() {
		this.cache = new Cache();
	}

	/**
	 * Fills a separate Cache and assigns it only after every fetch has succeeded, so callers never
	 * see a half-filled cache.
	 */
	void refreshPresentationCache() {
		Cache newCache = new Cache();
		try {
			updateCache(newCache);
			this.cache = newCache;
		} catch (Throwable e) {
			// keep the old cache if the refresh fails
		}
	}

	/**
	 * Host and physical disk are not fetched here; in a refreshed cache they stay null until
	 * getHost or getPhysicalDisk resolves them.
	 */
	private void updateCache(Cache newCache)
			throws VNoLongerExistsException, VConnectionFailureException {
		newCache.setName(this.presentation.getName());
		newCache.setIdentifier(this.presentation.getPresentationId());
		// Read first because this list is the key set for the getAttributes call at the end.
		List<VPresentationAttribute> supportedAttributes = 
				this.presentation.getSupportedAttributes();
		newCache.setSupportedAttributes(supportedAttributes);
		// Both port setters set their checked flags, so after a refresh the port getters return
		// these WWNs, null ones included, without a wrapped call.
		newCache.setArrayPort(this.presentation.getArrayPortWWN());
		newCache.setHostPort(this.presentation.getHostPortWWN());
		newCache.setHostPortType(this.presentation.getHostPortType());
		newCache.setLunNumber(this.presentation.getLUNNumber());
		newCache.setAttributes(this.presentation
				.getAttributes(supportedAttributes));
	}

	@Override
	public WWN getArrayPortWWN() throws VConnectionFailureException, VNoLongerExistsException {
		// Example: if the wrapped presentation returns null, the first call stores null and sets
		// the flag, and every later call returns null at the flag check with no wrapped call.
		WWN arrayPort = this.cache.getArrayPort();
		if (this.cache.checkedArrayPort()) {
			return arrayPort;
		}
		if (arrayPort == null) {
			arrayPort = this.presentation.getArrayPortWWN();
			this.cache.setArrayPort(arrayPort);
		}
		return arrayPort;
	}

	@Override
	public Map<VPresentationAttribute, List<String>> getAttributes(
			List<VPresentationAttribute> attributes)
			throws VConnectionFailureException, VNoLongerExistsException {

		// Splits the request into cached and missing attributes, then fetches all missing ones in
		// one wrapped call. Example: asking for [A, B] with only A cached puts A's list in the
		// result, calls the wrapped getAttributes with [B], and merges B into both the result and
		// the cache. An empty request returns an empty map with no wrapped call.
		Map<VPresentationAttribute, List<String>> attrs = 
				new HashMap<VPresentationAttribute, List<String>>();
		List<VPresentationAttribute> invalidAttrs = 
				new ArrayList<VPresentationAttribute>();

		for (VPresentationAttribute attr : attributes) {
			List<String> cachedAttr = this.cache.getAttribute(attr);
			if (cachedAttr == null) {
				invalidAttrs.add(attr);
			} else {
				attrs.put(attr, cachedAttr);
			}
		}

		if (!invalidAttrs.isEmpty()) {
			Map<VPresentationAttribute, List<String>> updattrs = 
					this.presentation.getAttributes(invalidAttrs);
			// An attribute the wrapped answer leaves out stays uncached and is requested again
			// next time.
			attrs.putAll(updattrs);
			this.cache.setAttributes(updattrs);
		}
		return attrs;
	}

	@Override
	public CachedVHostImpl getHost() throws VConnectionFailureException, VNoLongerExistsException {
		// A null host from the wrapped presentation is not stored, so each call asks again.
		CachedVHostImpl host = this.cache.getHost();
		if (host == null) {
			VHost vhost = this.presentation.getHost();
			if (vhost != null) {
				host = this.cache.getHost(vhost);
			}
		}
		return host;
	}

	@Override
	public VHostBusAdapterType getHostPortType() throws VConnectionFailureException, VNoLongerExistsException {
		// No checked flag here, so a null type is fetched again on every call.
		VHostBusAdapterType portType = this.cache.getHostPortType();
		if (portType == null) {
			portType = this.presentation.getHostPortType();
			this.cache.setHostPortType(portType);
		}
		return portType;
	}

	@Override
	public WWN getHostPortWWN() throws VConnectionFailureException, VNoLongerExistsException {
		WWN hostWWN = this.cache.getHostPort();
		if (this.cache.checkedHostPort()) {
			return hostWWN;
		}
		if (hostWWN == null) {
			hostWWN = this.presentation.getHostPortWWN();
			this.cache.setHostPort(hostWWN);
		}
		return hostWWN;
	}

	@Override
	public long getLUNNumber() throws VConnectionFailureException, VNoLongerExistsException {
		Long lunNumber = this.cache.getLunNumber();
		if (lunNumber == null) {
			lunNumber = this.presentation.getLUNNumber();
			this.cache.setLunNumber(lunNumber);
		}
		return lunNumber;
	}

	@Override
	public CachedVPhysicalDiskImpl getPhysicalDisk() throws VConnectionFailureException, VNoLongerExistsException {
		CachedVPhysicalDiskImpl pDisk = this.cache.getPhysicalDisk();
		if (pDisk == null) {
			VPhysicalDisk physicalDisk = this.presentation.getPhysicalDisk();
			if (physicalDisk != null) {
				pDisk = this.cache.getPhysicalDisk(physicalDisk);
			}

		}
		return pDisk;
	}

	@Override
	public List<VPresentationAttribute> getSupportedAttributes()
			throws VConnectionFailureException, VNoLongerExistsException {
		List<VPresentationAttribute> supportedAttributeList = 
				this.cache.getSupportedAttributes();
		if (supportedAttributeList == null) {
			supportedAttributeList = this.presentation.getSupportedAttributes();
			this.cache.setSupportedAttributes(supportedAttributeList);
		}
		return supportedAttributeList;
	}

	@Override
	public String getName() {
		String name = this.cache.getName();
		if (name == null) {
			name = this.presentation.getName();
			this.cache.setName(name);
		}
		return name;
	}

	@Override
	public int hashCode() {
		return this.presentation.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CachedVPresentationImpl) {
			CachedVPresentationImpl that = (CachedVPresentationImpl) obj;
			if (this.presentation.equals(that.presentation)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public CachedVCenterImpl getVCenter() {
		// The local vc shadows the field only inside the block, so the return gives the field,
		// which stays null if the wrapped presentation reports no vCenter.
		if (vc == null) {
			VCenter vc = this.presentation.getVCenter();
			if (vc != null) {
				this.vc = this.cache.getVCenter(vf, vc);
			}
		}
		return vc;
	}

	@Override
	public String getPresentationId() {
		String identifier = this.cache.getIdentifier();
		if (identifier == null) {
			identifier = this.presentation.getPresentationId();
			this.cache.setIdentifier(identifier);
		}
		return identifier;
	}

}
