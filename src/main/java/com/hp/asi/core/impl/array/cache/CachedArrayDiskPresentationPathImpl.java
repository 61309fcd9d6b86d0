/*
 * Caching wrapper for an ArrayDiskPresentationPath, identified by an array port WWN, a host port
 * WWN and a LUN. Each getter first checks invalidation and, if it is set, forwards to a
 * replacement path looked up again on the array by those three values. Otherwise it serves from
 * the inner Cache, fetching from the wrapped path and storing the result on a miss. The array,
 * disk and controller are resolved to cached wrappers. getArrayDisk, getController and
 * queryAttributes also store their failures, so repeated calls rethrow without another call.
 * updatePresentationPathChanges discards the port and host attributes and queries them again.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedArrayDiskPresentationPathImpl implements
		ArrayDiskPresentationPath,
		Comparable<CachedArrayDiskPresentationPathImpl> {

	/**
	 * Every field starts null, meaning "not fetched yet". A getter that fetches null stores null,
	 * and so fetches again on the next call.
	 */
	class Cache {
		private CachedArrayImpl array = null;
		private CachedArrayDiskImpl disk = null;
		private WWN arrayPortWWN = null;
		private CachedArrayControllerImpl arrayController = null;
		private WWN hostPortWWN = null;
		private Long lun = null;
		private ArrayProtocol protocol = null;
		private List<ArrayDiskPresentationPathAttribute> supportedAttributes = null;
		private Map<ArrayDiskPresentationPathAttribute, List<String>> attributes = new HashMap<ArrayDiskPresentationPathAttribute, List<String>>();
		/**
		 * Failed attribute queries, keyed by the sorted names of the attributes that were looked
		 * up, as built in getAttributesException below.
		 */
		private Map<String, ArrayCommunicationException> attributesException = new HashMap<String, ArrayCommunicationException>(
				0);
		/**
		 * Last failures of getArrayDisk and getController. Nothing here resets them, so they last
		 * until the Cache is replaced.
		 */
		private ArrayCommunicationException arrayDiskException = null;
		private ArrayCommunicationException controllerException = null;

		public CachedArrayImpl getArray() {
			return array;
		}

		public void setArray(CachedArrayImpl array) {
			this.array = array;
		}

		public CachedArrayDiskImpl getDisk() {
			return disk;
		}

		public void setDisk(CachedArrayDiskImpl disk) {
			this.disk = disk;
		}

		public WWN getArrayPortWWN() {
			return arrayPortWWN;
		}

		public void setArrayPortWWN(WWN arrayPortWWN) {
			this.arrayPortWWN = arrayPortWWN;
		}

		public CachedArrayControllerImpl getArrayController() {
			return arrayController;
		}

		public void setArrayController(CachedArrayControllerImpl arrayController) {
			this.arrayController = arrayController;
		}

		public WWN getHostPortWWN() {
			return hostPortWWN;
		}

		public void setHostPortWWN(WWN hostPortWWN) {
			this.hostPortWWN = hostPortWWN;
		}

		public Long getLun() {
			return lun;
		}

		public void setLun(Long lun) {
			this.lun = lun;
		}

		public ArrayProtocol getProtocol() {
			return protocol;
		}

		public void setProtocol(ArrayProtocol protocol) {
			this.protocol = protocol;
		}

		public List<ArrayDiskPresentationPathAttribute> getSupportedAttributes() {
			return supportedAttributes;
		}

		public void setSupportedAttributes(
				List<ArrayDiskPresentationPathAttribute> supportedAttributes) {
			this.supportedAttributes = supportedAttributes;
		}

		public List<String> getAttribute(
				ArrayDiskPresentationPathAttribute attribute) {
			return attributes.get(attribute);
		}

		public void setAttributes(
				Map<ArrayDiskPresentationPathAttribute, List<String>> map) {
			// Merges into the existing map, so attributes cached earlier survive.
			this.attributes.putAll(map);
		}

		/**
		 * Redirects the three links to other cached objects to whatever the map returns for them;
		 * the scalar values need no change.
		 */
		void updateReferences(RepopulateMap map) {
			this.array = map.replace(this.array);
			this.arrayController = map.replace(this.arrayController);
			this.disk = map.replace(this.disk);
		}

		public void getArrayDiskException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(this.arrayDiskException);
		}

		public void setArrayDiskException(
				ArrayCommunicationException arrayDiskException) {
			this.arrayDiskException = arrayDiskException;
		}

		public void getControllerException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(this.controllerException);
		}

		public void setControllerException(
				ArrayCommunicationException controllerException) {
			this.controllerException = controllerException;
		}

		/**
		 * Attributes whose names sort as A then B give the key "[A, B]" whatever order they were
		 * passed in. A later lookup of only A builds "[A]" and misses that failure.
		 */
		public void getAttributesException(
				List<ArrayDiskPresentationPathAttribute> attributes)
				throws ArrayCommunicationException {
			List<String> stringAttribs = new ArrayList<String>();
			for (ArrayDiskPresentationPathAttribute aca : attributes) {
				stringAttribs.add(aca.toString());
			}
			Collections.sort(stringAttribs);
			String hash = stringAttribs.toString();
			CachedArrayFactoryImpl.handleException(this.attributesException
					.get(hash));
		}

		public void setAttributesException(
				List<ArrayDiskPresentationPathAttribute> attributes,
				ArrayCommunicationException e) {
			List<String> stringAttribs = new ArrayList<String>();
			for (ArrayDiskPresentationPathAttribute aca : attributes) {
				stringAttribs.add(aca.toString());
			}
			Collections.sort(stringAttribs);
			String hash = stringAttribs.toString();
			this.attributesException.put(hash, e);
		}

		/**
		 * Returns the live map, not a copy, so a caller's changes show up in later queries.
		 */
		Map<ArrayDiskPresentationPathAttribute, List<String>> getCachedAttributes() {
			return this.attributes;
		}

		/**
		 * Forgets the cached array port name, host access and host WWN values and every stored
		 * attribute failure, so the next query for them goes back to the wrapped path.
		 */
		void updatePresentationPathChanges() {
			attributes.remove(ArrayDiskPresentationPathAttribute.ARRAY_PORT_NAME);
			attributes.remove(ArrayDiskPresentationPathAttribute.HOST_ACCESS);
			attributes.remove(ArrayDiskPresentationPathAttribute.HOST_WWN);
			this.attributesException = new HashMap<String, ArrayCommunicationException>(
				0);
			// The runnable queries all supported attributes again through the outer object. The
			// three cleared ones are cache misses and get fetched and stored again, while any
			// others still cached come from the cache. Any failure, including an unchecked one, is
			// swallowed.
			CacheProvisioningHelper.runUpdate("array disk presentation path array port name", new Runnable(){
				@Override
				public void run() {
					try{
						List<ArrayDiskPresentationPathAttribute> atr = CachedArrayDiskPresentationPathImpl.this.getSupportedAttributes();
						CachedArrayDiskPresentationPathImpl.this.queryAttributes(atr);
					}catch(Throwable th){
						//to supress
					} 
				}
				
			});
		}
	}

	private final ArrayDiskPresentationPath arrayDiskPresentationPath;
	private CachedArrayFactoryImpl arrayFactory;
	/**
	 * Replaced whole by clearCache or repopulateCache, and set to null by setInvalid.
	 */
	private Cache cache = new Cache();
	private boolean isInvalid = false;
	/**
	 * The replacement path, found once by getNewValidArrayDiskPresentationPath and reused by every
	 * later forwarded call.
	 */
	private CachedArrayDiskPresentationPathImpl newValidArrayDiskPresentationPath = null;

	public CachedArrayDiskPresentationPathImpl(
			CachedArrayFactoryImpl arrayFactory,
			ArrayDiskPresentationPath arrayDiskPresentationPath) {
		this.arrayFactory = arrayFactory;
		this.arrayDiskPresentationPath = arrayDiskPresentationPath;
	}

	ArrayDiskPresentationPath getWrappedObject() {
		return this.arrayDiskPresentationPath;
	}

	Cache getCache() {
		return this.cache;
	}

	void clearCache() {
		this.cache = new Cache();
	}
	
	/**
	 * Called on the replacement path so that its next getArrayDisk resolves the disk again through
	 * the array's cache.
	 */
	void clearCachedDisk(){
		this.cache.disk = null;
	}

	void repopulateCache(Cache cache) {
		this.cache = cache;
	}

	void updateReferences(RepopulateMap map) {
		this.cache.updateReferences(map);
		this.arrayFactory = map.replace(this.arrayFactory);
	}

	/**
	 * After this the cache is null, so each accessor must test isInvalid first; every public
	 * getter here does.
	 */
	void setInvalid() {
		this.isInvalid = true;
		this.cache = null;
	}

	/**
	 * Reads the host port WWN, array port WWN, LUN and array name from the wrapped path, and
	 * fetches the array from the factory by name. It then asks that array for the path by array
	 * port, host port and LUN, in that order. Both failed lookups use the not-found message, but
	 * those Exceptions are caught below with everything else, so that text reaches only the
	 * warning log. The caller always gets an ArrayCommunicationException with the not-valid
	 * message.
	 */
	CachedArrayDiskPresentationPathImpl getNewValidArrayDiskPresentationPath()
			throws ArrayCommunicationException {
		if (this.newValidArrayDiskPresentationPath != null)
			return this.newValidArrayDiskPresentationPath;

		WWN myHostPortWWN = null;
		WWN myArrayPortWWN = null;
		Long myLUN = null;
		String myArrayName = null;
		try {
			myHostPortWWN = this.arrayDiskPresentationPath.getHostPortWWN();
			myArrayPortWWN = this.arrayDiskPresentationPath.getArrayPortWWN();
			myLUN = this.arrayDiskPresentationPath.getLUN();
			myArrayName = arrayDiskPresentationPath.getArray().getName();

			CachedArrayImpl newValidArray = this.arrayFactory
					.getArray(myArrayName);
			if (newValidArray == null)
				throw new Exception(
						InternationalHelper
								.getInternationString(
										InternationalStringConstants.CachedArrayDiskPresentationPath_ArrayDiskPresentationPathNotFoundError,
										myHostPortWWN, myArrayPortWWN, myLUN,
										myArrayName));

			this.newValidArrayDiskPresentationPath = newValidArray.getPath(
					myArrayPortWWN, myHostPortWWN, myLUN);
			if (this.newValidArrayDiskPresentationPath == null)
				throw new Exception(
						InternationalHelper
								.getInternationString(
										InternationalStringConstants.CachedArrayDiskPresentationPath_ArrayDiskPresentationPathNotFoundError,
										myHostPortWWN, myArrayPortWWN, myLUN,
										myArrayName));
			this.newValidArrayDiskPresentationPath.clearCachedDisk();
			return this.newValidArrayDiskPresentationPath;
		}

		catch (Throwable e) {
			// Values still unread when the failure happened print as "null" through string
			// concatenation.
			String summary = "Array disk presentation path to host port "
					+ myHostPortWWN + " from array port " + myArrayPortWWN
					+ " on LUN " + myLUN + " on array " + myArrayName
					+ " may no longer be valid.";
			String description = e.getMessage();
			LoggingHelper.logThrowable(Severity.WARNING, summary, description,
					e);

			String message = InternationalHelper
					.getInternationString(
							InternationalStringConstants.CachedArrayDiskPresentationPath_ArrayDiskPresentationPathNotValidError,
							myHostPortWWN, myArrayPortWWN, myLUN, myArrayName);

			throw new ArrayCommunicationException(message, e);
		}
	}

	/**
	 * The same lookup for interface methods that declare no checked exception; a failure is
	 * rethrown unchecked.
	 */
	CachedArrayDiskPresentationPathImpl getNewValidArrayDiskPresentationPathNoException() {
		try {
			return getNewValidArrayDiskPresentationPath();
		} catch (ArrayCommunicationException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	// ***************************
	// STAT VALUE METHODS
	// ***************************

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#getArray()
	 */
	@Override
	public CachedArrayImpl getArray() {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPathNoException().getArray();

		CachedArrayImpl result = this.cache.getArray();
		if (result == null) {
			Array wrappedPart = this.arrayDiskPresentationPath.getArray();
			// Maps the wrapped array to the factory's cached wrapper. A null result is not
			// remembered and is looked up again on the next call.
			result = arrayFactory.getCache().getArray(wrappedPart);
			this.cache.setArray(result);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#getArrayDisk()
	 */
	@Override
	public ArrayDisk getArrayDisk() throws ArrayCommunicationException {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPath().getArrayDisk();

		CachedArrayDiskImpl result = this.cache.getDisk();
		if (result == null) {
			// getArrayDiskException will throw previously cached exception, if
			// it exists
			this.cache.getArrayDiskException();

			try {
				ArrayDisk wrappedPart = this.arrayDiskPresentationPath
						.getArrayDisk();
				// Resolves the disk through the cache of this path's cached array. getArray runs
				// first and may itself fetch the array.
				result = this.getArray().getCache().getDisk(wrappedPart);
				this.cache.setDisk(result);
			}

			catch (ArrayCommunicationException e) {
				// Stored before rethrowing, so later calls fail through getArrayDiskException
				// until the Cache is replaced. Clearing the disk through clearCachedDisk leaves
				// this failure in place.
				this.cache.setArrayDiskException(e);

				LoggingHelper
						.logThrowable(
								Severity.DEBUG,
								"Caching exception",
								"The method ArrayDiskPresentationPath.getArrayDisk() threw an exception. The exception will be cached.",
								e);
				throw e;
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#getArrayPortWWN()
	 */
	@Override
	public WWN getArrayPortWWN() {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPathNoException()
					.getArrayPortWWN();

		WWN result = this.cache.getArrayPortWWN();
		if (result == null) {
			result = this.arrayDiskPresentationPath.getArrayPortWWN();
			this.cache.setArrayPortWWN(result);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#getController()
	 */
	@Override
	public CachedArrayControllerImpl getController()
			throws UnsupportedOperationException, ArrayCommunicationException {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPath().getController();

		CachedArrayControllerImpl result = this.cache.getArrayController();
		if (result == null) {
			// getControllerException will throw previously cached exception, if
			// it exists
			this.cache.getControllerException();

			try {
				ArrayController wrappedPart = this.arrayDiskPresentationPath
						.getController();
				// As with the disk, the controller is resolved through the array's cache, which
				// yields a CachedArrayControllerImpl.
				result = this.getArray().getCache().getController(wrappedPart);
				this.cache.setArrayController(result);
			}

			catch (ArrayCommunicationException e) {
				// Same fail-fast storage as the disk failure, kept in controllerException.
				this.cache.setControllerException(e);

				LoggingHelper
						.logThrowable(
								Severity.DEBUG,
								"Caching exception",
								"The method ArrayDiskPresentationPath.getController() threw an exception. The exception will be cached.",
								e);
				throw e;
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#getHostPortWWN()
	 */
	@Override
	public WWN getHostPortWWN() {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPathNoException()
					.getHostPortWWN();

		WWN result = this.cache.getHostPortWWN();
		if (result == null) {
			result = this.arrayDiskPresentationPath.getHostPortWWN();
			this.cache.setHostPortWWN(result);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#getLUN()
	 */
	@Override
	public Long getLUN() {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPathNoException().getLUN();

		Long result = this.cache.getLun();
		if (result == null) {
			// A null LUN is not cached, so each call fetches it again.
			result = this.arrayDiskPresentationPath.getLUN();
			this.cache.setLun(result);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#getProtocol()
	 */
	@Override
	public ArrayProtocol getProtocol() {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPathNoException()
					.getProtocol();

		ArrayProtocol result = this.cache.getProtocol();
		if (result == null) {
			result = this.arrayDiskPresentationPath.getProtocol();
			this.cache.setProtocol(result);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#getSupportedAttributes()
	 */
	@Override
	public List<ArrayDiskPresentationPathAttribute> getSupportedAttributes() {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPathNoException()
					.getSupportedAttributes();

		List<ArrayDiskPresentationPathAttribute> result = this.cache
				.getSupportedAttributes();
		if (result == null) {
			result = this.arrayDiskPresentationPath.getSupportedAttributes();
			this.cache.setSupportedAttributes(result);
		}
		return result;
	}

	// ***************************
	// NON-STAT VALUE METHODS
	// ***************************

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayDiskPresentationPath#queryAttributes(java.util.List)
	 */
	@Override
	public Map<ArrayDiskPresentationPathAttribute, List<String>> queryAttributes(
			List<ArrayDiskPresentationPathAttribute> attributes)
			throws ArrayCommunicationException {
		if (this.isInvalid)
			return getNewValidArrayDiskPresentationPath()
					.queryAttributes(attributes);

		Map<ArrayDiskPresentationPathAttribute, List<String>> result = new HashMap<ArrayDiskPresentationPathAttribute, List<String>>();

		List<ArrayDiskPresentationPathAttribute> attribsToLookUp = new ArrayList<ArrayDiskPresentationPathAttribute>();

		// Splits the request: cached values go straight into the result and the rest are queried
		// together. For a request of A, B and C with only A cached, B and C form one lookup keyed
		// "[B, C]".
		for (ArrayDiskPresentationPathAttribute attrib : attributes) {
			List<String> value = this.cache.getAttribute(attrib);
			if (value != null)
				result.put(attrib, value);
			else
				attribsToLookUp.add(attrib);
		}

		if (attribsToLookUp.size() > 0) {
			// getAttributesException will throw previously cached exception, if
			// it exists
			this.cache.getAttributesException(attribsToLookUp);

			try {
				Map<ArrayDiskPresentationPathAttribute, List<String>> newValues = this.arrayDiskPresentationPath
						.queryAttributes(attribsToLookUp);
				result.putAll(newValues);
				// Only attributes the wrapped path returned are cached; any it leaves out are
				// asked for again next time.
				this.cache.setAttributes(newValues);
			}

			catch (ArrayCommunicationException e) {
				// Keyed by the lookup set, so a later call whose misses are exactly the same
				// attributes rethrows this failure without querying.
				this.cache.setAttributesException(attribsToLookUp, e);

				LoggingHelper
						.logThrowable(
								Severity.DEBUG,
								"Caching exception",
								"The method ArrayDiskPresentationPath.queryAttributes("
										+ attributes
										+ ") threw an exception. The exception will be cached.",
								e);
				throw e;
			}
		}
		return result;
	}

	// ***************************
	// OVERRIDE METHODS
	// ***************************

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CachedArrayDiskPresentationPathImpl) {
			CachedArrayDiskPresentationPathImpl other = (CachedArrayDiskPresentationPathImpl) obj;
			// Equality and hash follow the wrapped path, so they hold across cache clears, swaps
			// and invalidation.
			return this.arrayDiskPresentationPath
					.equals(other.arrayDiskPresentationPath);
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return this.arrayDiskPresentationPath.hashCode();
	}

	@Override
	public int compareTo(CachedArrayDiskPresentationPathImpl o) {
		// Orders by array port WWN, then host port WWN, then LUN, all compared as one string.
		return this.makeID().compareTo(o.makeID());
	}

	/**
	 * Builds "arrayPort:hostPort:lun" from the getters; for example, a LUN of 12 ends the key in
	 * ":12". All three values must be non-null, since toString is called on each. LUNs compare as
	 * text, so ":12" sorts before ":9".
	 */
	private String makeID() {
		return this.getArrayPortWWN().toString() + ":"
				+ this.getHostPortWWN().toString() + ":"
				+ this.getLUN().toString();
	}
}
