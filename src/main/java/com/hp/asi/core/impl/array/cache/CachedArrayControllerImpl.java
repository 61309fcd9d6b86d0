/*
 * Wraps an ArrayController and remembers its answers. Each getter first checks whether the wrapper
 * has been marked invalid. If so, it forwards to a replacement controller found again by array
 * name and controller ID; if not, it returns the value held in the inner Cache, fetching it from
 * the wrapped controller and storing it on a miss. Failures of getName and queryAttributes are
 * stored as well, so a repeated call rethrows instead of contacting the controller again. The
 * cache can be swapped whole through clearCache or repopulateCache, and updateReferences redirects
 * its array and factory links through a RepopulateMap.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedArrayControllerImpl implements ArrayController, Comparable<CachedArrayControllerImpl> {

	/**
	 * Per-controller store of fetched values and failures. A null field means "not fetched yet",
	 * except for the name, whose isNameCached flag lets a null name be cached as a real answer.
	 */
	class Cache {
		private CachedArrayImpl array;
		private String id;
		private String name;
		private List<ArrayControllerAttribute> supportedAttributes;
		private Map<ArrayControllerAttribute, List<String>> attributes = new HashMap<ArrayControllerAttribute, List<String>>();
		private ArrayCommunicationException nameException = null;
		private boolean isNameCached = false;
		/**
		 * Failures of queryAttributes, keyed by the sorted attribute names of the lookup that
		 * failed, so the same set asked for in another order finds the same entry.
		 */
		private Map<String, ArrayCommunicationException> attributesException = new HashMap<String, ArrayCommunicationException>(
				0);

		public CachedArrayImpl getArray() {
			return array;
		}

		public void setArray(CachedArrayImpl array) {
			this.array = array;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		/**
		 * Setting the name also raises the flag, so even a null result stops further calls to the
		 * wrapped controller.
		 */
		public void setName(String name) {
			this.name = name;
			this.isNameCached = true;
		}

		public boolean isNameCached() {
			return this.isNameCached;
		}

		public List<ArrayControllerAttribute> getSupportedAttributes() {
			return supportedAttributes;
		}

		public void setSupportedAttributes(
				List<ArrayControllerAttribute> supportedAttributes) {
			this.supportedAttributes = supportedAttributes;
		}

		public List<String> getAttribute(ArrayControllerAttribute attribute) {
			return attributes.get(attribute);
		}

		public void setAttributes(
				Map<ArrayControllerAttribute, List<String>> map) {
			// Merges rather than replaces, so attributes cached by earlier queries stay alongside
			// the new ones.
			this.attributes.putAll(map);
		}

		void updateReferences(RepopulateMap map) {
			this.array = map.replace(this.array);
		}

		public void getNameException() throws ArrayCommunicationException {
			CachedArrayFactoryImpl.handleException(this.nameException);
		}

		public void setNameException(ArrayCommunicationException nameException) {
			this.nameException = nameException;
		}

		/**
		 * Builds the same key as setAttributesException: attributes named B and A give the sorted
		 * list [A, B] and the key "[A, B]". A later lookup of only A builds "[A]" and does not see
		 * that failure.
		 */
		public void getAttributesException(
				List<ArrayControllerAttribute> attributes)
				throws ArrayCommunicationException {
			List<String> stringAttribs = new ArrayList<String>();
			for (ArrayControllerAttribute aca : attributes) {
				stringAttribs.add(aca.toString());
			}
			Collections.sort(stringAttribs);
			String hash = stringAttribs.toString();
			CachedArrayFactoryImpl.handleException(this.attributesException
					.get(hash));
		}

		public void setAttributesException(
				List<ArrayControllerAttribute> attributes,
				ArrayCommunicationException e) {
			List<String> stringAttribs = new ArrayList<String>();
			for (ArrayControllerAttribute aca : attributes) {
				stringAttribs.add(aca.toString());
			}
			Collections.sort(stringAttribs);
			String hash = stringAttribs.toString();
			this.attributesException.put(hash, e);
		}
	}

	private Cache cache = new Cache();
	private final ArrayController arrayController;
	private CachedArrayFactoryImpl arrayFactory;
	private boolean isInvalid = false;
	private CachedArrayControllerImpl newValidArrayController;

	public CachedArrayControllerImpl(CachedArrayFactoryImpl arrayFactory,
			ArrayController arrayController) {
		this.arrayFactory = arrayFactory;
		this.arrayController = arrayController;
	}

	ArrayController getWrappedObject() {
		return this.arrayController;
	}

	Cache getCache() {
		return this.cache;
	}

	/**
	 * Dropping the whole Cache also forgets the cached failures, so the next calls reach the
	 * wrapped controller again.
	 */
	void clearCache() {
		this.cache = new Cache();
	}

	void repopulateCache(Cache cache) {
		this.cache = cache;
	}

	void updateReferences(RepopulateMap map) {
		this.cache.updateReferences(map);
		this.arrayFactory = map.replace(this.arrayFactory);
	}

	/**
	 * With the cache set to null, every accessor must test isInvalid before touching it; each
	 * public getter here does so as its first step.
	 */
	void setInvalid() {
		this.isInvalid = true;
		this.cache = null;
	}

	/**
	 * Finds the replacement once and reuses it on later calls. It reads the wrapped controller's
	 * ID and array name, fetches the array from the factory by name, then asks that array for the
	 * controller by ID. The plain Exceptions thrown for a missing array or controller fall into
	 * the catch below along with any other Throwable, so their text reaches only the warning log.
	 * The caller always gets an ArrayCommunicationException carrying the controller-not-found
	 * message.
	 */
	CachedArrayControllerImpl getNewValidArrayController()
			throws ArrayCommunicationException {
		if (this.newValidArrayController != null)
			return this.newValidArrayController;

		String myID = null;
		String myArrayName = null;

		try {
			myID = this.arrayController.getID();
			myArrayName = arrayController.getArray().getName();

			CachedArrayImpl newValidArray = this.arrayFactory
					.getArray(myArrayName);
			if (newValidArray == null)
				throw new Exception(
						InternationalHelper
								.getInternationString(
										InternationalStringConstants.CachedArrayControllerImpl_ArrayNotFoundError,
										myArrayName));

			this.newValidArrayController = newValidArray
					.getArrayController(myID);
			if (this.newValidArrayController == null)
				throw new Exception(
						InternationalHelper
								.getInternationString(
										InternationalStringConstants.CachedArrayControllerImpl_ArrayControllerNotFoundError,
										myID, myArrayName));

			return this.newValidArrayController;
		}

		catch (Throwable e) {
			// Either value stays null if the wrapped call that reads it failed, hence the
			// placeholders.
			String summary = "Array controller "
					+ (myID == null ? "<Unknown>" : myID) + " on array "
					+ (myArrayName == null ? "<Unknown>" : myArrayName)
					+ " may no longer be valid.";

			String description = e.getMessage();
			LoggingHelper.logThrowable(Severity.WARNING, summary, description,
					e);

			String message = InternationalHelper
					.getInternationString(
							InternationalStringConstants.CachedArrayControllerImpl_ArrayControllerNotFoundError,
							myID == null ? "<Unknown>" : myID,
							myArrayName == null ? "<Unknown>" : myArrayName);

			throw new ArrayCommunicationException(message, e);
		}
	}

	/**
	 * Used by interface methods that declare no checked exception; the failure is rethrown
	 * unchecked with the same message.
	 */
	CachedArrayControllerImpl getNewValidArrayControllerNoException() {
		try {
			return getNewValidArrayController();
		} catch (ArrayCommunicationException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	// ***************************
	// STAT VALUE METHODS
	// ***************************

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.array.ArrayController#getArray()
	 */
	@Override
	public CachedArrayImpl getArray() {
		if (this.isInvalid)
			return getNewValidArrayControllerNoException().getArray();

		CachedArrayImpl result = this.cache.getArray();
		if (result == null) {
			// Maps the wrapped array to the factory's cached wrapper. A null result is not
			// remembered and is looked up again on the next call.
			result = arrayFactory.getCache().getArray(
					this.arrayController.getArray());
			this.cache.setArray(result);
		}
		return result;
	}

	@Override
	public String getID() {
		if (this.isInvalid)
			return getNewValidArrayControllerNoException().getID();

		String result = this.cache.getId();
		if (result == null) {
			result = this.arrayController.getID();
			this.cache.setId(result);
		}
		return result;
	}

	// ***************************
	// NON-STAT VALUE METHODS
	// ***************************

	@Override
	public String getName() throws UnsupportedOperationException,
			ArrayCommunicationException {
		if (this.isInvalid)
			return getNewValidArrayController().getName();

		String result = this.cache.getName();

		if (!this.cache.isNameCached()) {
			// getNameException will throw previously cached exception, if it
			// exists
			this.cache.getNameException();

			try {
				result = this.arrayController.getName();
				this.cache.setName(result);
			}

			catch (ArrayCommunicationException e) {
				// The failure is stored before it is rethrown, so later calls fail through
				// getNameException until the Cache is cleared or replaced.
				this.cache.setNameException(e);

				LoggingHelper
						.logThrowable(
								Severity.DEBUG,
								"Caching exception",
								"The method ArrayController.getName() threw an exception. The exception will be cached.",
								e);
				throw e;
			}
		}
		return result;
	}

	@Override
	public List<ArrayControllerAttribute> getSupportedAttributes() {
		if (this.isInvalid)
			return getNewValidArrayControllerNoException()
					.getSupportedAttributes();

		List<ArrayControllerAttribute> result = this.cache
				.getSupportedAttributes();
		if (result == null) {
			result = this.arrayController.getSupportedAttributes();
			this.cache.setSupportedAttributes(result);
		}
		return result;
	}

	@Override
	public Map<ArrayControllerAttribute, List<String>> queryAttributes(
			List<ArrayControllerAttribute> attributes)
			throws ArrayCommunicationException {
		if (this.isInvalid)
			return getNewValidArrayController().queryAttributes(
					attributes);

		Map<ArrayControllerAttribute, List<String>> result = new HashMap<ArrayControllerAttribute, List<String>>();

		// Holds the attributes missing from the cache; only these are sent to the wrapped
		// controller. For a request of A, B and C with A cached, A comes from the cache and B and
		// C are queried together.
		List<ArrayControllerAttribute> attribsToLookUp = new ArrayList<ArrayControllerAttribute>();

		for (ArrayControllerAttribute attrib : attributes) {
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
				Map<ArrayControllerAttribute, List<String>> newValues = this.arrayController
						.queryAttributes(attribsToLookUp);
				result.putAll(newValues);
				// Only attributes present in the returned map get cached; any the controller
				// leaves out stay misses and are asked for again next time.
				this.cache.setAttributes(newValues);
			}

			catch (ArrayCommunicationException e) {
				// Keyed by the missing set, not the full request. In the example above the key is
				// "[B, C]", and any later call whose misses are exactly B and C rethrows this
				// failure.
				this.cache.setAttributesException(attribsToLookUp, e);

				LoggingHelper
						.logThrowable(
								Severity.DEBUG,
								"Caching exception",
								"The method ArrayController.queryAttributes("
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
		if (obj instanceof CachedArrayControllerImpl) {
			CachedArrayControllerImpl other = (CachedArrayControllerImpl) obj;
			// Equality and hash follow the wrapped controller, not the cached values, so a wrapper
			// stays equal after its cache is cleared or swapped.
			return this.arrayController.equals(other.arrayController);
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return this.arrayController.hashCode();
	}

	@Override
	public int compareTo(CachedArrayControllerImpl o) {
		// Ordered by controller ID. Because getID forwards when invalid, this also works after
		// invalidation, through the replacement.
		return this.getID().compareTo(o.getID());
	}
}
