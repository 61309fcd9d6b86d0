/*
 * Wraps an ArrayPort so that its array, identifier, name, supported attributes and attribute
 * values are each fetched once and then served from an inner Cache. ArrayCommunicationException
 * failures from getName and queryAttributes are recorded and handed to
 * CachedArrayFactoryImpl.handleException on the next cache miss. Each public getter first checks
 * isInvalid. Once setInvalid has dropped the cache, the call goes to a replacement port, which
 * getNewValidArrayPort finds by the port's array name and identifier through the factory. The
 * factory can clear the Cache, install another one, or re-point its array and factory references
 * through a RepopulateMap.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayPort;
import com.hp.asi.core.api.array.attributes.ArrayPortAttribute;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedArrayPortImpl implements ArrayPort,
		Comparable<CachedArrayPortImpl>
{

	class Cache
	{
		/**
		 * Holds the cached wrapper of the port's array, as resolved through the factory's cache in
		 * getArray, not the raw array.
		 */
		private CachedArrayImpl array = null;
		private WWN portIdentifier = null;
		private String portName = null;
		private List<ArrayPortAttribute> supportedAttributes;
		private Map<ArrayPortAttribute, List<String>> attributes =
			new HashMap<ArrayPortAttribute, List<String>>();
		/**
		 * Only getName and queryAttributes record failures; the array, identifier and supported
		 * attributes have no recorded exception.
		 */
		private ArrayCommunicationException nameException = null;
		private boolean isNameCached = false; //the cached name may be null, hence this field
		/**
		 * Keyed by the sorted string form of the uncached attribute list, as built in
		 * setAttributesException.
		 */
		private Map<String, ArrayCommunicationException>
																attributesException =
																															new HashMap<String, ArrayCommunicationException>(
																																0);

		public CachedArrayImpl getArray()
		{
			return array;
		}

		public void setArray(CachedArrayImpl array)
		{
			this.array = array;
		}

		public WWN getPortIdentifier()
		{
			return portIdentifier;
		}

		public void setPortIdentifier(WWN portIdentifier)
		{
			this.portIdentifier = portIdentifier;
		}

		public String getPortName()
		{
			return portName;
		}

		public void setPortName(String portName)
		{
			this.portName = portName;
			this.isNameCached = true;
		}

		public boolean isNameCached()
		{
			return isNameCached;
		}

		public List<ArrayPortAttribute> getSupportedAttributes()
		{
			return supportedAttributes;
		}

		public void setSupportedAttributes(
				List<ArrayPortAttribute> supportedAttributes)
		{
			this.supportedAttributes = supportedAttributes;
		}

		public List<String> getAttribute(ArrayPortAttribute attribute)
		{
			return attributes.get(attribute);
		}

		public void setAttributes(Map<ArrayPortAttribute, List<String>> attributes)
		{
			this.attributes.putAll(attributes);
		}

		/**
		 * Only the array reference is passed to the map; identifier, name and attribute values
		 * stay as they are.
		 */
		void updateReferences(RepopulateMap map)
		{
			this.array = map.replace(this.array);
		}

		public void getNameException() throws ArrayCommunicationException
		{
			CachedArrayFactoryImpl.handleException(nameException);
		}

		public void setNameException(ArrayCommunicationException exception)
		{
			this.nameException = exception;
		}

		/**
		 * Example: an uncached list of [Y, X] produces the key "[X, Y]", the same key
		 * setAttributesException uses, so only an identical set of attributes finds the recorded
		 * failure.
		 */
		public void getAttributesException(List<ArrayPortAttribute> attributes)
				throws ArrayCommunicationException
		{
			List<String> strings = new ArrayList<String>();
			for (ArrayPortAttribute attribute : attributes)
			{
				strings.add(attribute.toString());
			}
			Collections.sort(strings);
			String attributesKey = strings.toString();
			CachedArrayFactoryImpl.handleException(attributesException.get(attributesKey));

		}

		public void setAttributesException(List<ArrayPortAttribute> attributes,
				ArrayCommunicationException exception)
		{
			List<String> strings = new ArrayList<String>();
			for (ArrayPortAttribute attribute : attributes)
			{
				strings.add(attribute.toString());
			}
			Collections.sort(strings);
			String attributesKey = strings.toString();
			attributesException.put(attributesKey, exception);
		}
	}

	private Cache cache = new Cache();

	private final ArrayPort arrayPort;

	private CachedArrayFactoryImpl arrayFactory;

	private boolean isInvalid = false;

	/**
	 * Memoised replacement port; set by getNewValidArrayPort and reused on later calls.
	 */
	private CachedArrayPortImpl newValidArrayPort;

	public CachedArrayPortImpl(CachedArrayFactoryImpl factory, ArrayPort port)
	{
		arrayFactory = factory;
		arrayPort = port;
	}

	ArrayPort getWrappedObject()
	{
		return arrayPort;
	}

	Cache getCache()
	{
		return this.cache;
	}

	/**
	 * A fresh Cache also resets isNameCached and the recorded exceptions, so the next calls go
	 * back to the wrapped port.
	 */
	void clearCache()
	{
		this.cache = new Cache();
	}

	void repopulateCache(Cache cache)
	{
		this.cache = cache;
	}

	void updateReferences(RepopulateMap map)
	{
		cache.updateReferences(map);
		arrayFactory = map.replace(arrayFactory);
	}

	/**
	 * After this the cache is null, so every public method must take the isInvalid branch before
	 * touching it.
	 */
	void setInvalid()
	{
		isInvalid = true;
		cache = null;
	}

	/**
	 * Reads the identifier and array name from the wrapped port, asks the factory for the array
	 * with that name, then asks that array for a port with that identifier. A missing array or a
	 * missing port each throws with its own message. Any failure is logged as a warning and
	 * rethrown as ArrayCommunicationException with the not-valid message, using "<Unknown>" for
	 * whichever of identifier or name was not yet read.
	 */
	CachedArrayPortImpl getNewValidArrayPort()
			throws ArrayCommunicationException
	{
		if (null != newValidArrayPort)
		{
			return newValidArrayPort;
		}
		WWN arrayPortId = null;
		String arrayName = null;
		try
		{
			arrayPortId = arrayPort.getIdentifier();
			arrayName = arrayPort.getArray().getName();
			CachedArrayImpl replacementArray = arrayFactory.getArray(arrayName);
			if (null == replacementArray)
			{
				String exceptionMessage =
						InternationalHelper.getInternationString(InternationalStringConstants.CachedArrayPortImpl_ArrayNotFoundError,
								arrayName);
				throw new Exception(exceptionMessage);
			}
			newValidArrayPort = replacementArray.getArrayPort(arrayPortId);
			if (null == newValidArrayPort)
			{
				String exceptionMessage =
						InternationalHelper.getInternationString(
								InternationalStringConstants.CachedArrayPortImpl_ArrayPortNotFoundError, arrayPortId,
								arrayName);
				throw new Exception(exceptionMessage);
			}
			return newValidArrayPort;
		}
		catch (Throwable t)
		{
			String warningMessage =
					"Array port " + (null == arrayPortId ? "<Unknown>" : arrayPortId) +
							"on array " + (null == arrayName ? "<Unknown>" : arrayName) +
							" may no longer be valid.";
			String detailedMessage = t.getMessage();
			LoggingHelper.logThrowable(Severity.WARNING, warningMessage,
					detailedMessage, t);
			String exceptionMessage =
					InternationalHelper.getInternationString(
							InternationalStringConstants.CachedArrayPortImpl_ArrayPortNotValidError,
							(null == arrayPortId ? "<Unknown>" : arrayPortId),
							(null == arrayName ? "<Unknown>" : arrayName));
			throw new ArrayCommunicationException(exceptionMessage, t);
		}
	}

	/**
	 * For interface methods that declare no checked exception, the lookup failure is rethrown
	 * unchecked as a RuntimeException keeping the message and cause.
	 */
	CachedArrayPortImpl getNewValidArrayPortNoException()
	{
		try
		{
			return getNewValidArrayPort();
		}
		catch (ArrayCommunicationException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public CachedArrayImpl getArray()
	{
		if (isInvalid)
		{
			return getNewValidArrayPortNoException().getArray();
		}

		CachedArrayImpl array = cache.getArray();
		if (array == null)
		{
			// The raw array from the wrapped port is mapped through the factory's cache, so the
			// port returns the shared CachedArrayImpl for that array.
			array = arrayFactory.getCache().getArray(arrayPort.getArray());
			cache.setArray(array);
		}
		return array;
	}

	@Override
	public WWN getIdentifier()
	{
		if (isInvalid)
		{
			return getNewValidArrayPortNoException().getIdentifier();
		}

		WWN portIdentifier = cache.getPortIdentifier();
		// A null identifier is not stored, so it is fetched again on each call.
		if (portIdentifier == null)
		{
			portIdentifier = arrayPort.getIdentifier();
			cache.setPortIdentifier(portIdentifier);
		}
		return portIdentifier;
	}

	@Override
	public String getName() throws UnsupportedOperationException,
			ArrayCommunicationException
	{
		if (isInvalid)
		{
			return getNewValidArrayPort().getName();
		}

		String portName = cache.getPortName();
		// Tests the flag, not portName, so a null name from the wrapped port is cached like any
		// other value and not fetched again.
		if (!cache.isNameCached())
		{
			// Any failure recorded by an earlier call is handed to handleException before the
			// wrapped port is asked again.
			cache.getNameException();
			try
			{
				portName = arrayPort.getName();
				cache.setPortName(portName);
			}
			catch (ArrayCommunicationException e)
			{
				cache.setNameException(e);
				String message = "The method ArrayPort.getName() threw an exception. The exception will be cached.";
				LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
						message, e);
				throw e;
			}
		}
		return portName;
	}

	@Override
	public List<ArrayPortAttribute> getSupportedAttributes()
	{
		if (isInvalid)
		{
			return getNewValidArrayPortNoException().getSupportedAttributes();
		}

		List<ArrayPortAttribute> supportedAttributes = cache.getSupportedAttributes();
		if (supportedAttributes == null)
		{
			supportedAttributes = arrayPort.getSupportedAttributes();
			cache.setSupportedAttributes(supportedAttributes);
		}
		return supportedAttributes;
	}

	@Override
	public Map<ArrayPortAttribute, List<String>> queryAttributes(
			List<ArrayPortAttribute> attributes)
			throws ArrayCommunicationException
	{
		if (isInvalid)
		{
			return getNewValidArrayPortNoException().queryAttributes(attributes);
		}

		// Only attributes missing from the cache are sent to the wrapped port; cached ones are
		// copied straight into the result, and new answers are merged into the cache. Example:
		// with X cached and a request of [X, Y], only [Y] is queried.
		Map<ArrayPortAttribute, List<String>> attributesMap =
			new HashMap<ArrayPortAttribute, List<String>>();
		List<ArrayPortAttribute> uncachedAttributes =
			new ArrayList<ArrayPortAttribute>();
		for (ArrayPortAttribute attribute : attributes)
		{
			List<String> cachedAttribute = cache.getAttribute(attribute);
			if (cachedAttribute != null)
			{
				attributesMap.put(attribute, cachedAttribute);
			}
			else
			{
				uncachedAttributes.add(attribute);
			}
		}
		if (uncachedAttributes.size() > 0)
		{
			cache.getAttributesException(uncachedAttributes);
			try
			{
				Map<ArrayPortAttribute, List<String>> attributesMapTemp =
					arrayPort.queryAttributes(uncachedAttributes);
				attributesMap.putAll(attributesMapTemp);
				cache.setAttributes(attributesMapTemp);
			}
			catch (ArrayCommunicationException e)
			{
				cache.setAttributesException(uncachedAttributes, e);
				String message = "The method ArrayController.queryAttributes(" +
						attributes +
						") threw an exception. The exception will be cached.";
				LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
						message, e);
				throw e;
			}
		}
		return attributesMap;
	}

	/**
	 * Equality and hashCode use only the wrapped port, so two wrappers around equal ports are
	 * equal whatever their cache state.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof CachedArrayPortImpl)
		{
			CachedArrayPortImpl that = (CachedArrayPortImpl) o;

			return this.arrayPort.equals(that.arrayPort);
		}
		else
		{
			return false;
		}
	}


	@Override
	public int hashCode()
	{
		return arrayPort.hashCode();
	}

	/**
	 * Orders by WWN identifier through getIdentifier, which may fetch and cache it or, when
	 * invalid, resolve a replacement port.
	 */
	@Override
	public int compareTo(CachedArrayPortImpl that)
	{
		return this.getIdentifier().compareTo(that.getIdentifier());
	}
}
