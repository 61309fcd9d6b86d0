/*
 * Wraps an ArrayManagementServer so that each query reaches the wrapped server at most once while
 * the cache holds a result, and calls that fail with ArrayCommunicationException record the
 * failure for later calls. Every public getter first checks isInvalid. Once setInvalid has run,
 * the getter forwards to a replacement wrapper, which getNewValidArrayManagementServer finds
 * through the factory. Otherwise the getter reads the inner Cache, and on a miss it hands any
 * recorded exception to CachedArrayFactoryImpl.handleException, calls the wrapped server, wraps
 * the returned arrays through the factory and stores the result. The factory can swap the Cache
 * wholesale, drop it, or re-point its references through a RepopulateMap.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedArrayManagementServerImpl implements
		ArrayManagementServer, Comparable<CachedArrayManagementServerImpl>
{
	/**
	 * The raw server that every cache miss, equals, hashCode and activeManageArrays delegates to;
	 * it never changes after construction.
	 */
	private final ArrayManagementServer arrayManagementServer;

	/**
	 * Not final because updateReferences can replace it with the factory that RepopulateMap maps
	 * it to.
	 */
	private CachedArrayFactoryImpl arrayFactory;

	/**
	 * Cache of values for all methods on CachedArrayManagementServerImpl
	 * objects. Exceptions "cached" as well.
	 */
	private class Cache
	{
		/**
		 * A null list means "not fetched yet", so a successful fetch that returns a list is stored
		 * and returned on every later call until the cache is cleared or replaced.
		 */
		private List<CachedArrayImpl> activeArrays = null;
		private List<CachedArrayImpl> passiveArrays = null;
		private List<CachedArrayImpl> allManagedArrays = null;
		private String serverIP = null;
		private String serverName = null;
		/**
		 * A null result from the wrapped server is not stored, so it is requested again on the
		 * next call.
		 */
		private List<ArrayManagementServerAttribute> supportedAttributes = null;
		private Map<ArrayManagementServerAttribute, List<String>> attributes =
			new HashMap<ArrayManagementServerAttribute, List<String>>();
		private ArrayCommunicationException activeArraysException = null;
		private ArrayCommunicationException allManagedArraysException = null;
		private ArrayCommunicationException passiveArraysException = null;
		/**
		 * Failures are keyed by the whole set of attributes that was uncached at the time, not per
		 * attribute; see setAttributesException for how the key is built.
		 */
		private Map<String, ArrayCommunicationException>
																attributesException =
																															new HashMap<String, ArrayCommunicationException>(
																																0);

		public List<CachedArrayImpl> getActiveArrays()
		{
			return activeArrays;
		}

		public void setActiveArrays(List<CachedArrayImpl> activeArrays)
		{
			this.activeArrays = activeArrays;
		}

		public List<CachedArrayImpl> getPassiveArrays()
		{
			return passiveArrays;
		}

		public void setPassiveArrays(List<CachedArrayImpl> passiveArrays)
		{
			this.passiveArrays = passiveArrays;
		}

		public List<CachedArrayImpl> getAllManagedArrays()
		{
			return allManagedArrays;
		}

		public void setAllManagedArrays(List<CachedArrayImpl> allManagedArrays)
		{
			this.allManagedArrays = allManagedArrays;
		}

		public String getServerIP()
		{
			return serverIP;
		}

		public void setServerIP(String serverIP)
		{
			this.serverIP = serverIP;
		}

		public String getServerName()
		{
			return serverName;
		}

		public void setServerName(String serverName)
		{
			this.serverName = serverName;
		}

		public List<ArrayManagementServerAttribute> getSupportedAttributes()
		{
			return supportedAttributes;
		}

		public void setSupportedAttributes(
				List<ArrayManagementServerAttribute> supportedAttributes)
		{
			this.supportedAttributes = supportedAttributes;
		}

		public List<String> getAttribute(ArrayManagementServerAttribute attribute)
		{
			return attributes.get(attribute);
		}

		public void setAttributes(
				Map<ArrayManagementServerAttribute, List<String>> attributes)
		{
			this.attributes.putAll(attributes);
		}

		/**
		 * Only the three array lists are passed to the map; the scalar fields, attributes and
		 * recorded exceptions keep their current objects.
		 */
		void updateReferences(RepopulateMap map)
		{
			map.replaceArrayList(activeArrays);
			map.replaceArrayList(allManagedArrays);
			map.replaceArrayList(passiveArrays);
		}

		/**
		 * Named like a getter but returns nothing: it passes the recorded failure of
		 * getActiveArrays, possibly null, to CachedArrayFactoryImpl.handleException before the
		 * wrapped server is called again.
		 */
		public void getActiveArraysException() throws ArrayCommunicationException
		{
			CachedArrayFactoryImpl.handleException(activeArraysException);
		}

		public void setActiveArraysException(
				ArrayCommunicationException exception)
		{
			this.activeArraysException = exception;
		}

		public void getAllManagedArraysException()
				throws ArrayCommunicationException
		{
			CachedArrayFactoryImpl.handleException(allManagedArraysException);
		}

		public void setAllManagedArraysException(
				ArrayCommunicationException exception)
		{
			this.allManagedArraysException = exception;
		}

		public void getPassiveArraysException() throws ArrayCommunicationException
		{
			CachedArrayFactoryImpl.handleException(passiveArraysException);
		}

		public void setPassiveArraysException(
				ArrayCommunicationException exception)
		{
			this.passiveArraysException = exception;
		}

		/**
		 * Builds the same key as setAttributesException, so only a later query whose uncached set
		 * is identical after sorting looks up the recorded failure.
		 */
		public void getAttributesException(
				List<ArrayManagementServerAttribute> attributes)
				throws ArrayCommunicationException
		{
			List<String> strings = new ArrayList<String>();
			for (ArrayManagementServerAttribute attribute : attributes)
			{
				strings.add(attribute.toString());
			}
			Collections.sort(strings);
			// Sorting first makes the key independent of request order: requesting [B, A] or [A,
			// B] both give the key "[A, B]".
			String attributesKey = strings.toString();
			CachedArrayFactoryImpl.handleException(attributesException.get(attributesKey));
		}

		public void setAttributesException(
				List<ArrayManagementServerAttribute> attributes,
				ArrayCommunicationException exception)
		{
			List<String> strings = new ArrayList<String>();
			for (ArrayManagementServerAttribute attribute : attributes)
			{
				strings.add(attribute.toString());
			}
			Collections.sort(strings);
			String attributesKey = strings.toString();
			attributesException.put(attributesKey, exception);
		}
	}

	/**
	 * Replaced by clearCache and repopulateCache and set to null by setInvalid, so it may only be
	 * used while isInvalid is false.
	 */
	private Cache cache = new Cache();

	private boolean isInvalid = false;

	/**
	 * Memoised result of getNewValidArrayManagementServer; once found, later calls on an invalid
	 * wrapper reuse it without searching again.
	 */
	private CachedArrayManagementServerImpl newValidArrayManagementServer;

	public CachedArrayManagementServerImpl(CachedArrayFactoryImpl factory,
			ArrayManagementServer arrayManagementServer)
	{
		this.arrayFactory = factory;
		this.arrayManagementServer = arrayManagementServer;
	}

	ArrayManagementServer getWrappedObject()
	{
		return arrayManagementServer;
	}

	Cache getCache()
	{
		return cache;
	}

	/**
	 * A fresh Cache discards both the stored values and the recorded exceptions, so the next call
	 * on each method reaches the wrapped server again.
	 */
	void clearCache()
	{
		this.cache = new Cache();
	}

	/**
	 * Installs the given Cache object itself rather than copying it, so this wrapper and the
	 * caller then share its state.
	 */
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
	 * Nulling the cache is why every public method tests isInvalid before touching it.
	 */
	void setInvalid()
	{
		isInvalid = true;
		cache = null;
	}

	/**
	 * Finds the wrapper that now stands for the same server. It walks the wrapped server's own
	 * managed arrays, looks each name up in the factory, and asks that array for a management
	 * server with this server's name; the first non-null hit wins. Arrays the factory does not
	 * know are skipped. If no array yields a match, or any step throws, a warning is logged and an
	 * ArrayCommunicationException with the not-found message is thrown.
	 */
	CachedArrayManagementServerImpl getNewValidArrayManagementServer()
			throws ArrayCommunicationException
	{
		if (null != newValidArrayManagementServer)
		{
			return newValidArrayManagementServer;
		}
		String serverName = null;
		String arrayName = null;
		try
		{
			// The wrapped server is queried directly here because the cache was set to null by
			// setInvalid.
			serverName = arrayManagementServer.getServerName();
			CachedArrayImpl replacementArray = null;
			for (Array possibleReplacementArray : arrayManagementServer.getAllManagedArrays())
			{
				arrayName = possibleReplacementArray.getName();
				replacementArray = arrayFactory.getArray(arrayName);
				if (null == replacementArray)
				{
					continue;
				}
				newValidArrayManagementServer = replacementArray.getManagementServer(serverName);
				if (null != newValidArrayManagementServer)
				{
					break;
				}
			}

			if (null == newValidArrayManagementServer)
			{
				String exceptionMessage = InternationalHelper.getInternationString(
						InternationalStringConstants.CachedArrayManagementServerImpl_MgmtServerNotFoundError,
						serverName);
				throw new Exception(exceptionMessage);
			}

			return newValidArrayManagementServer;
		}
		catch (Throwable t)
		{
			String warningMessage = "Array disk " + (null == serverName ? "<Unknown>" : serverName) +
					"on array " + (null == arrayName ? "<Unknown>" : arrayName) +
					" may no longer be valid.";
			String detailedMessage = t.getMessage();
			LoggingHelper.logThrowable(Severity.WARNING, warningMessage,
					detailedMessage, t);
			String exceptionMessage = InternationalHelper.getInternationString(
					InternationalStringConstants.CachedArrayManagementServerImpl_MgmtServerNotFoundError,
					serverName);
			throw new ArrayCommunicationException(exceptionMessage, t);
		}
	}

	/**
	 * For interface methods that declare no checked exception, the lookup failure is rethrown
	 * unchecked as a RuntimeException keeping the message and cause.
	 */
	CachedArrayManagementServerImpl getNewValidArrayManagementServerNoException()
	{
		try
		{
			return getNewValidArrayManagementServer();
		}
		catch (ArrayCommunicationException e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public List<CachedArrayImpl> getActiveArrays()
			throws ArrayCommunicationException, LicenseValidationException
	{
		if (isInvalid)
		{
			// Forwards the whole call to the replacement wrapper, so its own cache and recorded
			// exceptions apply.
			return getNewValidArrayManagementServer().getActiveArrays();
		}

		List<CachedArrayImpl> activeArrays = cache.getActiveArrays();
		if (activeArrays == null)
		{
			// Called before the wrapped server is contacted, so any recorded earlier failure is
			// passed to handleException first.
			cache.getActiveArraysException();
			try
			{
				List<Array> activeArraysTemp = arrayManagementServer.getActiveArrays();
				// Raw arrays are wrapped through the factory so callers receive CachedArrayImpl
				// objects rather than the wrapped server's own instances.
				activeArrays = arrayFactory.wrapArrays(activeArraysTemp);
				cache.setActiveArrays(activeArrays);
			}
			catch (ArrayCommunicationException e)
			{
				// Recording the failure before rethrowing lets getActiveArraysException deal with
				// the next call; the cached list stays null.
				cache.setActiveArraysException(e);
				LoggingHelper.logThrowable(
						Severity.DEBUG, "Caching exception",
						"The method ArrayManagementServer.getActiveArrays() threw an exception. The exception will be cached.", e);
				throw e;
			}
		}
		return activeArrays;
	}

	@Override
	public List<CachedArrayImpl> getAllManagedArrays()
			throws UnsupportedOperationException, ArrayCommunicationException,
			LicenseValidationException
	{
		if (isInvalid)
		{
			return getNewValidArrayManagementServer().getAllManagedArrays();
		}

		List<CachedArrayImpl> allManagedArrays = cache.getAllManagedArrays();
		if (allManagedArrays == null)
		{
			cache.getAllManagedArraysException();
			try
			{
				List<Array> allManagedArraysTemp = arrayManagementServer.getAllManagedArrays();
				allManagedArrays = arrayFactory.wrapArrays(allManagedArraysTemp);
				cache.setAllManagedArrays(allManagedArrays);
			}
			catch (ArrayCommunicationException e)
			{
				cache.setAllManagedArraysException(e);
				LoggingHelper.logThrowable(
						Severity.DEBUG, "Caching exception",
						"The method ArrayManagementServer.getAllManagedArrays() threw an exception. The exception will be cached.", e);
				throw e;
			}
		}
		return allManagedArrays;
	}

	@Override
	public List<CachedArrayImpl> getPassiveArrays()
			throws ArrayCommunicationException, LicenseValidationException
	{
		if (isInvalid)
		{
			return getNewValidArrayManagementServer().getPassiveArrays();
		}

		List<CachedArrayImpl> passiveArrays = cache.getPassiveArrays();
		if (passiveArrays == null)
		{
			cache.getPassiveArraysException();
			try
			{
				List<Array> passiveArraysTemp = arrayManagementServer.getPassiveArrays();
				passiveArrays = arrayFactory.wrapArrays(passiveArraysTemp);
				cache.setPassiveArrays(passiveArrays);
			}
			catch (ArrayCommunicationException e)
			{
				cache.setPassiveArraysException(e);
				LoggingHelper.logThrowable(
						Severity.DEBUG, "Caching exception",
						"The method ArrayManagementServer.getPassiveArrays() threw an exception. The exception will be cached.", e);
				throw e;
			}
		}
		return passiveArrays;
	}

	@Override
	public String getServerIP()
	{
		// The NoException variant is used here because getServerIP declares no checked exception.
		if (isInvalid)
		{
			return getNewValidArrayManagementServerNoException().getServerIP();
		}

		String serverIP = cache.getServerIP();
		if (serverIP == null)
		{
			serverIP = arrayManagementServer.getServerIP();
			cache.setServerIP(serverIP);
		}
		return serverIP;
	}

	@Override
	public String getServerName()
	{
		if (isInvalid)
		{
			return getNewValidArrayManagementServerNoException().getServerName();
		}

		String serverName = cache.getServerName();
		if (serverName == null)
		{
			serverName = arrayManagementServer.getServerName();
			cache.setServerName(serverName);
		}
		return serverName;
	}

	@Override
	public List<ArrayManagementServerAttribute> getSupportedAttributes()
	{
		if (isInvalid)
		{
			return getNewValidArrayManagementServerNoException().getSupportedAttributes();
		}

		List<ArrayManagementServerAttribute> supportedAttributes = cache.getSupportedAttributes();
		if (supportedAttributes == null)
		{
			supportedAttributes = arrayManagementServer.getSupportedAttributes();
			cache.setSupportedAttributes(supportedAttributes);
		}
		return supportedAttributes;
	}

	/**
	 * Splits the request into attributes already cached and those still missing, queries the
	 * wrapped server only for the missing ones, and merges both into a new map. Example: cache
	 * holds A and the request is [A, B]; A is copied from the cache, only [B] is sent, and B's
	 * values are stored for later calls. An attribute the wrapped server leaves out of its answer
	 * stays uncached and is asked for again next time.
	 */
	@Override
	public Map<ArrayManagementServerAttribute, List<String>> queryAttributes(
			List<ArrayManagementServerAttribute> attributes)
			throws ArrayCommunicationException
	{
		if (isInvalid)
		{
			return getNewValidArrayManagementServer().queryAttributes(attributes);
		}

		Map<ArrayManagementServerAttribute, List<String>> attributesMap = new HashMap<ArrayManagementServerAttribute, List<String>>();
		List<ArrayManagementServerAttribute> uncachedAttributes = new ArrayList<ArrayManagementServerAttribute>();
		for (ArrayManagementServerAttribute attribute : attributes)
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
			// Looks up a failure recorded for exactly this uncached set, for example "[B]", before
			// the wrapped server is called.
			cache.getAttributesException(uncachedAttributes);
			try
			{
				Map<ArrayManagementServerAttribute, List<String>> attributesMapTemp = arrayManagementServer.queryAttributes(uncachedAttributes);
				attributesMap.putAll(attributesMapTemp);
				// Merges into the cache instead of replacing it, so earlier attributes stay
				// cached.
				cache.setAttributes(attributesMapTemp);
			}
			catch (ArrayCommunicationException e)
			{
				cache.setAttributesException(uncachedAttributes, e);
				String message = "The method ArrayManagementServer.queryAttributes(" + attributes + ") threw an exception. The exception will be cached.";
				LoggingHelper.logThrowable(
						Severity.DEBUG, "Caching exception", message, e);
				throw e;
			}
		}
		return attributesMap;
	}

	/**
	 * Equality and hashCode go by the wrapped server only, so two wrappers around equal servers
	 * are equal whatever their cache contents or validity.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o instanceof CachedArrayManagementServerImpl)
		{
			CachedArrayManagementServerImpl that =
					(CachedArrayManagementServerImpl) o;

			return this.arrayManagementServer.equals(that.arrayManagementServer);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return arrayManagementServer.hashCode();
	}

	/**
	 * Orders by server name through getServerName, which can fetch and cache the name or, when
	 * invalid, resolve a replacement.
	 */
	@Override
	public int compareTo(CachedArrayManagementServerImpl that)
	{
		return this.getServerName().compareTo(that.getServerName());
	}

	/**
	 * Passed straight to the wrapped server; none of the cached array lists are updated here, so
	 * they keep their earlier contents.
	 */
	@Override
	public void activeManageArrays(List<Array> arrays)
			throws ArrayCommunicationException
	{
		arrayManagementServer.activeManageArrays(arrays);
	}

}
