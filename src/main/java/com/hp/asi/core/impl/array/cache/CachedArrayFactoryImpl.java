package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayAlarm;
import com.hp.asi.core.api.array.ArrayChangeEvent;
import com.hp.asi.core.api.array.ArrayChangeListener;
import com.hp.asi.core.api.array.ArrayChangeNotifier;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayCommunicationTimeoutException;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayReplicaGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.array.enums.ObjectType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.populate.Populatable;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.EventListenerList;

/**
 * Wraps an ArrayFactory, caching its arrays, management servers, supported attributes and
 * communication failures, and coordinating full and partial repopulates.
 */
public class CachedArrayFactoryImpl implements ArrayFactory,
        Populatable<CachedArrayFactoryImpl>, ArrayChangeNotifier {

    /**
     * Underlying factory; every lookup that misses the cache is forwarded here.
     */
    private final ArrayFactory af;
    
    /**
     * Check for a cached exception and throw if one is not null
     * 
     * @param ace  The cached exception or null
     * @throws ArrayCommunicationException if one was cached
     */
    public static void handleException(ArrayCommunicationException ace)
            throws ArrayCommunicationException {
        // A null argument means no failure was cached; the method returns normally.
        if (ace == null) return;
        else {
            final String originalMesgTxt = ace.getMessage();
            String cachedMessageText = "Cached an exception: "
                    + originalMesgTxt;
            
            String errorSummaryText = "Returning cached exception";
            String errorDetailText = "The original exception was "
                    + originalMesgTxt;
            LoggingHelper.logException(Severity.DEBUG, errorSummaryText,
                    errorDetailText, ace);
            // The timeout subtype is kept, so callers catching ArrayCommunicationTimeoutException
            // still see it. A new exception is created on every call, with the cached one as its
            // cause.
            if (ace instanceof ArrayCommunicationTimeoutException) {
                throw new ArrayCommunicationTimeoutException(cachedMessageText,
                        ace);
            } else {
                throw new ArrayCommunicationException(cachedMessageText, ace);
            }
        }
    }
    
    /**
     * Handler for repopulating
     */
    private CachedArrayFactoryImpl repopulateArrayFactory = null;
    
    /**
     * Handlers per array covered by repopulating
     */
    private Map<String,PartialCachedArrayFactoryImpl>
            partialRepopulateArrayFactories =
                    new HashMap<String,PartialCachedArrayFactoryImpl>();
    
    /**
     * The listeners registered with this object factory.
     */
    private EventListenerList registeredListeners = new EventListenerList();
       
    /**
     * Listener to interested object mapping.
     */
    private Map<ArrayChangeListener, Map<ObjectType, List<Object>>>
            listenerInterestMap =
                new HashMap<ArrayChangeListener, Map<ObjectType, List<Object>>>();
    
    /**
     * Guards partialRepopulateArrayFactories and the commit steps of both repopulate kinds.
     */
    final Object repopulateLock = new Object();
    
    /**
     * One generation of cached state. clearCache and repopulateCache replace it whole, while
     * clearArrayCaches clears only part of it.
     */
    class Cache {
        /**
         * Cache of all the arrays. We maintain whether we know we have got and cached
         * every array from the underlying array factory (allArrays), or if allArrays is null
         * We might still be holding every array in the individual maps (arraysByName and 
         * arraysByPortWWN)
         */
        private List<CachedArrayImpl> allArrays = null;
        /**
         * Cache of any exception thrown when a caller obtains all of the arrays from the
         * underlying array factory
         */
        private ArrayCommunicationException allArraysException = null;
        /**
         * Cache of arrays by name
         */
        Map<String, CachedArrayImpl> arraysByName = new HashMap<String, CachedArrayImpl>();
        /**
         * Cache of exceptions thrown while obtaining the arrays by name
         */
        Map<String, ArrayCommunicationException> arraysByNameExceptions =
                new HashMap<String, ArrayCommunicationException>(0);
        /**
         * Cache of arrays by the WWNs of any of the controllers
         */
        private Map<WWN, CachedArrayImpl> arraysByPortWWN = new HashMap<WWN, CachedArrayImpl>();
        /**
         * Cache of exceptions thrown while obtaining the array by port WWN
         */
        private Map<WWN, ArrayCommunicationException> arraysByPortWWNExceptions =
                new HashMap<WWN, ArrayCommunicationException>(0);
        /**
         * Cache of array names for which a lookup found no array
         */
        private SortedSet<String> excludedNames = new TreeSet<String>();
        /**
         * Cache of array port WWNs for which a lookup found no array
         */
        private SortedSet<WWN> excludedPortWWNs = new TreeSet<WWN>();

        /**
         * Failure of getConfiguredManagedArrays; successful results are never stored.
         */
        private ArrayCommunicationException configuredManagedArraysException =
                null;
        
        /**
         * The cache of management servers based on their server name
         */
        Map<String, CachedArrayManagementServerImpl> arrayManagementServersByServerName =
                new HashMap<String, CachedArrayManagementServerImpl>();
        
        /**
         * Null means not yet fetched, or the underlying factory returned null.
         */
        private List<ArrayType> supportedArrayTypes = null;
        
        private Map<ArraySCSIVendorId, List<ArraySCSIProductId>> supportedSCSIVendorProducts =
                null;
        
        /**
         * A missing key means the attributes for that type are not yet fetched.
         */
        private Map<ArrayType,List<ArrayAttribute>> supportedArrayAttributes = new HashMap<ArrayType,List<ArrayAttribute>>();
        
        private Map<ArrayType, List<ArrayDiskAttribute>> supportedArrayDiskAttributes =
                new HashMap<ArrayType,List<ArrayDiskAttribute>>();
        
        private Map<ArrayType, List<ArrayStoragePoolAttribute>> supportedStoragePoolAttributes =
                new HashMap<ArrayType,List<ArrayStoragePoolAttribute>>();
        
        /**
         * Return the arrays cache
         * @return the arrays cache
         */
        public List<CachedArrayImpl> getAllArrays() {
            return allArrays;
        }
        
        /**
         * Cache all of the arrays
         * @param allArrays The arrays to cache
         */
        public void setAllArrays(List<CachedArrayImpl> allArrays) {
            this.allArrays = allArrays;
        }
        
        /**
         * Return the cached list of array types
         * @return the cached list of array types (might be null)
         */
        public List<ArrayType> getSupportedArrayTypes() {
            return this.supportedArrayTypes;
        }
        
        /**
         * Return the cached array management server based on the server name
         * @param serverName The server name
         * @return the cached reflector to the management server or null if it does not exist
         */
        public CachedArrayManagementServerImpl getArrayManagementServer(
                String serverName) {
            return arrayManagementServersByServerName.get(serverName);
        }
        
        /**
         * Lookup the reflector using the wrapped object, caching a reflector if one does not yet exist
         * @param wrappedObject The wrapped object
         * @return The reflector for the specified wrapped object
         */
        public CachedArrayManagementServerImpl getArrayManagementServer(
                ArrayManagementServer wrappedObject) {
            // Keyed by server name; the first reflector created for a name is returned for later
            // wrapped objects with that name.
            if (wrappedObject == null) return null;
            String serverName = wrappedObject.getServerName();
            CachedArrayManagementServerImpl answer =
                    getArrayManagementServer(serverName);
            if (answer == null) {
                answer = new CachedArrayManagementServerImpl(
                        CachedArrayFactoryImpl.this, wrappedObject);
                arrayManagementServersByServerName.put(serverName, answer);
            }
            return answer;
        }
        
        /**
         * Set the cached list of supported array types
         * @param supportedArrayTypes The list of supported array types
         */
        public void setSupportedArrayTypes(
                List<ArrayType> supportedArrayTypes) {
            this.supportedArrayTypes = supportedArrayTypes;
        }

        public Map<ArraySCSIVendorId, List<ArraySCSIProductId>> getSupportedSCSIVendorProducts() {
            return supportedSCSIVendorProducts;
        }

        public void setSupportedSCSIVendorProducts(
                Map<ArraySCSIVendorId, List<ArraySCSIProductId>> supportedSCSIVendorProducts) {
            this.supportedSCSIVendorProducts = supportedSCSIVendorProducts;
        }

        /**
         * Get the cached reflector by array name
         * @param name The array name
         * @return The reflector for the name or null if one does not exist
         */
        public synchronized CachedArrayImpl getArray(String name) {
            return arraysByName.get(name);
        }
        
        /**
         * Get the cached reflector by controller port WWN
         * @param portWWN The port WWN on one of the controllers
         * @return The reflector for the wrapped object or null if one does not exist for
         * this port WWN
         */
        public synchronized CachedArrayImpl getArray(WWN portWWN) {
            return arraysByPortWWN.get(portWWN);
        }
        
        /**
         * Get (or create) the reflector based on the wrapped objects
         * @param wrappedObject The wrapped object
         * @return The reflector for the wrapped object
         */
        public synchronized CachedArrayImpl getArray(Array wrappedObject) {
            // The array name is the identity key. If a reflector already exists for the name it is
            // returned, and the passed wrapped object is not used.
            if (wrappedObject == null) return null;
            String name = wrappedObject.getName();
            CachedArrayImpl answer = getArray(name);
            if (answer == null) {
                answer = new CachedArrayImpl(CachedArrayFactoryImpl.this,
                        wrappedObject);
                arraysByName.put(name, answer);
                // Indexing by port WWN is best effort. The array is cached by name even when its
                // port WWNs cannot be listed.
                try {
                    for (WWN wwn : answer.getArrayPortWWNs()) {
                        arraysByPortWWN.put(wwn, answer);
                    }
                } catch (UnsupportedOperationException e) {
                    /*
                     * Eat this exception. It isn't disastrous if we don't
                     * support the port WWN lookup. This exception is thrown if
                     * not supported
                     */
                } catch (ArrayCommunicationException e) {
                    LoggingHelper.logException(Severity.WARNING,
                            "Unable to cache array by port WWNs",
                            "While caching array, call to obtain all port WWNs resulted in an array communication exception.",
                            e);
                }
            }
            return answer;
        }
        
        /**
         * Add an array name to the list of exclusions. Keep track of the names that are not managed by the
         * array factory as long as the arrays are not refreshed (ie cleared or repopulated).
         * @param name The name of the array
         */
        public synchronized void addExcludedArrayName(String name) {
            excludedNames.add(name);
        }
        
        /**
         * Predicate method to determine if the name was previously reported as not managed by the array factory
         * @param name The array name to check
         * @return True if the array name was previously reported as not managed; false otherwise.
         */
        public synchronized boolean isExcludedArrayName(String name) {
            return excludedNames.contains(name);
        }
        
        /**
         * Add a port WWN to the list exclusions. Keep track of the port WWNs that are not managed by the
         * array factory as long as the arrays are not refreshed (ie cleared or repopulated).
         * @param portWWN The value of the array controller port WWN
         */
        public synchronized void addExcludedArrayPortWWN(WWN portWWN) {
            excludedPortWWNs.add(portWWN);
        }
        
        /**
         * Predicate method to determine if the port WWN was previously reported as not managed by the array factory
         * @param portWWN The value of the array controller port WWN to check
         * @return True if the array port WWN was previously reported as not managed; false otherwise.
         */
        public synchronized boolean isExcludedArrayPortWWN(WWN portWWN) {
            return excludedPortWWNs.contains(portWWN);
        }
        
        /**
         * Get the exception thrown by get array name
         * @param name The name for which the exception was thrown
         * @throws ArrayCommunicationException The exception that was cached
         */
        public void getArrayException(String name)
                throws ArrayCommunicationException {
            handleException(arraysByNameExceptions.get(name));
        }
        
        /**
         * Set the exception thrown by get array port WWN
         * @param portWWN The port WWN for which the exception was thrown
         * @param ace The exception
         */
        public void setArrayException(WWN portWWN,
                ArrayCommunicationException ace) {
            arraysByPortWWNExceptions.put(portWWN, ace);
        }
        
        /**
         * Get the exception thrown by get array port WWN
         * @param portWWN The port WWN for which the exception was thrown
         * @throws ArrayCommunicationException The exception that was cached
         */
        public void getArrayException(WWN portWWN)
                throws ArrayCommunicationException {
            handleException(arraysByPortWWNExceptions.get(portWWN));
        }
        
        /**
         * Set the exception thrown by get array name
         * @param name The name for which the exception was thrown
         * @param ace The exception
         */
        public void setArrayException(String name,
                ArrayCommunicationException ace) {
            arraysByNameExceptions.put(name, ace);
        }
        
        /**
         * Get the exception thrown by get all arrays
         * @throws ArrayCommunicationException The exception that was cached
         */
        public void getAllArraysException()
                throws ArrayCommunicationException {
            handleException(allArraysException);
        }
        
        /**
         * Set the exception thrown by get all arrays
         * @param ace The exception
         */
        public void setAllArraysException(ArrayCommunicationException ace) {
            allArraysException = ace;
        }
        
        public List<ArrayAttribute> getSupportedArrayAttributes(ArrayType key) {
            return supportedArrayAttributes.get(key);
        }
        
        public void addSupportedArrayAttributes(ArrayType key,
                List<ArrayAttribute> attributes) {
            supportedArrayAttributes.put(key, attributes);
        }
        
        public List<ArrayDiskAttribute> getSupportedArrayDiskAttributes(
                ArrayType key) {
            return supportedArrayDiskAttributes.get(key);
        }
        
        public void addSupportedArrayDiskAttributes(ArrayType key,
                List<ArrayDiskAttribute> attributes) {
            supportedArrayDiskAttributes.put(key,attributes);
        }
        
        public List<ArrayStoragePoolAttribute>
                getSupportedStoragePoolAttributes(ArrayType key) {
            return supportedStoragePoolAttributes.get(key);
        }
        
        public void addSupportedStoragePoolAttributes(ArrayType key,
                List<ArrayStoragePoolAttribute> attributes) {
            supportedStoragePoolAttributes.put(key,attributes);
        }
        
        /**
         * Get the exception thrown by get configured managed arrays
         * @throws ArrayCommunicationException The exception that was cached
         */
        public void getConfiguredManagedArraysException()
                throws ArrayCommunicationException {
            handleException(configuredManagedArraysException);
        }
        
        /**
         * Set the exception thrown by get configured managed arrays
         * @param ace The exception
         */
        public void setConfiguredManagedArraysException(
                ArrayCommunicationException ace) {
            configuredManagedArraysException = ace;
        }

        public List<ArrayAttribute> get(Object arrayType) {
            return supportedArrayAttributes.get(arrayType);
        }
        
        /**
         * Forgets the listed arrays so the next lookup asks the underlying factory again.
         * allArrays is reset because the complete list is no longer known; a non-null list would
         * make getArray trust the cache and return null for the cleared names.
         */
        void clearArrayCaches(Collection<String> arrayNameList) {
            allArrays = null;
            allArraysException = null;
            for (String arrayName : arrayNameList) {
                arraysByName.remove(arrayName);
                arraysByNameExceptions.remove(arrayName);
            }
            // WWN entries are found by the name of the cached array they point to, collected
            // first, then removed. Removing inside the entrySet loop would throw
            // ConcurrentModificationException.
            List<WWN> wwnList = new ArrayList<WWN>();
            for (Map.Entry<WWN,CachedArrayImpl> entry : arraysByPortWWN.entrySet()) {
                if (arrayNameList.contains(entry.getValue().getName())) {
                    wwnList.add(entry.getKey());
                }
            }
            for (WWN wwn : wwnList) {
                arraysByPortWWN.remove(wwn);
            }
            // WWN failures and WWN exclusions are not tied to an array name, so they are cleared
            // entirely rather than per array.
            arraysByPortWWNExceptions.clear();
            configuredManagedArraysException = null;
            excludedNames.removeAll(arrayNameList);
            excludedPortWWNs.clear();
            // All management server reflectors are dropped; the next lookup creates new ones.
            arrayManagementServersByServerName.clear();
            // The following caches are not cleared:
            // supportedArrayTypes, supportedSCSIVendorProducts and the supported attribute caches
        }
        
        /**
         * Hands the cached collections to the map so their elements can be swapped for the
         * repopulated ones.
         */
        void updateReferences(RepopulateMap map) {
            map.replaceArrayList(allArrays);
            map.replaceArrayValues(arraysByName);
            map.replaceArrayValues(arraysByPortWWN);
            map.replaceArrayManagementServerValues(arrayManagementServersByServerName);
            // The following caches are not updated as they aren't based on a partial repopulate:
            // supportedArrayTypes, arraysByNameExceptions,
            // arraysByPortWWNExceptions, allArraysException,
            // configuredManagedArraysException, supportedArrayAttributes
        }

        /**
         * Update the internal cache when a WWN of an array is added or deleted
         * @param array The Array that had a WWN added or deleted
         */
        synchronized void updateCacheArrayWWNsChanged(CachedArrayImpl array) {
            // Brings arraysByPortWWN in line with the array's current port WWNs. Example: the map
            // holds w1 and w2 for this array and the array now reports w2 and w3. w2 is kept, w1
            // is removed and w3 is added. If reading the port WWNs fails, nothing has been changed
            // yet and the map stays as it was.
            try {
                List<WWN> portWWNs = array.getArrayPortWWNs();
                List<WWN> wwnsToAdd = new ArrayList<WWN>(portWWNs);
                List<WWN> wwnsToRemove = new ArrayList<WWN>();
                for (Map.Entry<WWN,CachedArrayImpl> entry : arraysByPortWWN.entrySet()) {
                    if (array.equals(entry.getValue())) {
                        WWN key = entry.getKey();
                        // List.remove(Object) returns true when the WWN was present, so each
                        // still-current WWN drops out of the add list.
                        boolean found = wwnsToAdd.remove(entry.getKey()); // if found, don't add
                        if (!found) wwnsToRemove.add(key); // Not found so remove
                    }
                }
                // Removal happens after the entrySet loop because removing while iterating would
                // throw ConcurrentModificationException.
                for (WWN wwn : wwnsToRemove) {
                    arraysByPortWWN.remove(wwn);
                }
                for (WWN wwn : wwnsToAdd) {
                    arraysByPortWWN.put(wwn, array);
                }
            } catch (Throwable e) {
                // Nothing to do
            }
        }
    }
    
    /**
     * Replaced as a whole by clearCache and repopulateCache rather than emptied.
     */
    private Cache cache = new Cache();
    
    public CachedArrayFactoryImpl(ArrayFactory af) {
        this.af = af;
    }
    
    Cache getCache() {
        return this.cache;
    }
    
    /**
     * A fresh Cache drops everything, including supported types and attributes.
     */
    void clearCache() {
        this.cache = new Cache();
    }
    
    void clearArrayCaches(List<String> arrayNames) {
        this.cache.clearArrayCaches(arrayNames);
    }
    
    void repopulateCache(Cache newCache) {
        this.cache = newCache;
    }
    
    void updateReferences(RepopulateMap map) {
        this.cache.updateReferences(map);
    }
    
    EventListenerList getListeners() {
        return this.registeredListeners;
    }
        
    /**
     * Returns null for a listener that is not registered.
     */
    Map<ObjectType, List<Object>> getListenerInterest(ArrayChangeListener listener) {
        return listenerInterestMap.get(listener);
    }
    
    Collection<Map<ObjectType, List<Object>>> getAllInterestValues() {
        return listenerInterestMap.values();
    }
    
    @Override
    public void checkManagementConnection(String hostname, String username,
            String password) throws ArrayCommunicationException {
        af.checkManagementConnection(hostname, username, password);
    }
    
    @Override
    public CachedArrayImpl getArray(String name) throws ArrayCommunicationException,
            LicenseValidationException {
        CachedArrayImpl answer;
        // A non-null allArrays means the full list was fetched, so a miss in arraysByName means no
        // such array and the underlying factory is not asked.
        if (cache.allArrays != null) {
            answer = (CachedArrayImpl)cache.getArray(name); // may be null but we know we had them all
        } else {
            answer = cache.getArray(name);
            // A name that the underlying factory once returned null for yields null without asking
            // again until it is cleared or the cache is replaced.
            if (answer == null && ! cache.isExcludedArrayName(name)) {
                // A cached failure is rethrown, wrapped, instead of retrying. It stays until
                // clearArrayCaches or a new Cache removes it.
                cache.getArrayException(name); // throws if an exception was cached
                try {
                    Array wrappedObject = af.getArray(name);
                    if (wrappedObject != null) {
                        answer = cache.getArray(wrappedObject);
                    } else  cache.addExcludedArrayName(name);
                } catch (ArrayCommunicationException e) {
                    cache.setArrayException(name, e);
                    String errorSummaryText = "Caching exception";
                    String errorDetailText = "The method ArrayFactory.getArray("
                            + name
                            + ") threw an exception. The exception will be cached.";
                    LoggingHelper.logThrowable(Severity.DEBUG,
                            errorSummaryText, errorDetailText, e);
                    // The first caller gets the original exception; later callers get the wrapped
                    // copy from handleException.
                    throw e;
                }
            }
        }
        return answer;
    }
    
    @Override
    public CachedArrayImpl getArray(WWN portWWN) throws ArrayCommunicationException,
            LicenseValidationException {
        CachedArrayImpl answer;
        // Same rule as the name lookup: once all arrays are cached, a miss is final. An array
        // whose port WWNs could not be listed is then not found by WWN.
        if (cache.allArrays != null) {
            answer = (CachedArrayImpl)cache.getArray(portWWN); // may be null but we know we had them all
        } else {
            answer = cache.getArray(portWWN);
            // A WWN that the underlying factory once returned null for yields null without asking
            // again until it is cleared or the cache is replaced.
            if (answer == null && ! cache.isExcludedArrayPortWWN(portWWN)) {
                cache.getArrayException(portWWN); // throws if an exception was cached
                try {
                    Array wrappedObject = af.getArray(portWWN);
                    if (wrappedObject != null) {
                        answer = cache.getArray(wrappedObject);
                    } else cache.addExcludedArrayPortWWN(portWWN);
                } catch (ArrayCommunicationException e) {
                    cache.setArrayException(portWWN, e);
                    String errorSummaryText = "Caching exception";
                    String errorDetailText = "The method ArrayFactory.getArray("
                            + portWWN
                            + ") threw an exception. The exception will be cached.";
                    LoggingHelper.logThrowable(Severity.DEBUG,
                            errorSummaryText, errorDetailText, e);
                    throw e;
                }
            }
        }
        return answer;
    }
    
    /**
     * Returns the same cached list instance on every call until the cache is cleared or replaced.
     * Each element goes through cache.getArray, so it is the same reflector that the name and WWN
     * lookups return.
     */
    @Override
    public List<CachedArrayImpl> getArrays() throws ArrayCommunicationException, LicenseValidationException {
        List<CachedArrayImpl> answer;
        answer = cache.getAllArrays();
        if (answer == null) {
            cache.getAllArraysException(); // Just check that we didn't cache an exception; it throws if not null
            try {
                List<? extends Array> wrappedObjects = af.getArrays();
                answer = new ArrayList<CachedArrayImpl>();
                for (Array wo : wrappedObjects) {
                    answer.add(cache.getArray(wo));
                }
                // From here on, getArray by name or WWN answers from the cache alone.
                cache.setAllArrays(answer);
            } catch (ArrayCommunicationException e) {
                cache.setAllArraysException(e);
                String errorSummaryText = "Caching exception";
                String errorDetailText = "The method ArrayFactory.getArrays() threw an exception. The exception will be cached.";
                LoggingHelper.logThrowable(Severity.DEBUG, errorSummaryText,
                        errorDetailText, e);
                throw e;
            }
        }
        return answer;
    }
    
    @Override
    public List<? extends ManagedArray> getConfiguredManagedArrays() throws ArrayCommunicationException {
        // Only a failure is cached; a successful result is fetched again on every call. A cached
        // failure is rethrown until the Cache is replaced or cleared.
        cache.getConfiguredManagedArraysException(); // Just check that we didn't cache an exception; it throws if not null
        try {
            return af.getConfiguredManagedArrays();
        } catch (ArrayCommunicationException e) {
            cache.setConfiguredManagedArraysException(e);
            String message = "Unable to obtain configured managed arrays for "
                    + getSupportedArrayTypes();
            throw new ArrayCommunicationException(message);
            
        }
    }
    
    @Override
    public List<? extends ManagedArray> getManagedArrays(String servername,
            String username, String password)
            throws ArrayCommunicationException {
        return af.getManagedArrays(servername, username, password);
    }
    
    @Override
    public void configureManagedArrays(ArrayType arrayType,
            List<ManagedArray> managedArrays, String managementServerOverride, String hostIp)
            throws ArrayCommunicationException, LicenseValidationException {
        af.configureManagedArrays(arrayType, managedArrays, managementServerOverride, hostIp);
    }
    
    /**
     * Servers are wrapped through the cache, so the same server name always yields the same
     * reflector until the cache is cleared.
     */
    @Override
    public List<? extends ArrayManagementServer> getManagementServers(
            ArrayType arrayType) throws UnsupportedOperationException {
        List<? extends ArrayManagementServer> ms =
                af.getManagementServers(arrayType);
        // The result is null when the underlying factory returns null.
        return wrapServers(ms);
    }
    
    @Override
    public boolean isDedicatedManagementServers(ArrayType arrayType) {
        return af.isDedicatedManagementServers(arrayType);
    }
    
   @Override
    public void unconfigureArrays(ArrayType arrayType,
            List<Array> arrays) {
        List<Array> unwrapped = null;
        if (arrays != null) {
            unwrapped = new ArrayList<Array>(arrays.size());
            for (Array array : arrays) {
                unwrapped.add(unwrapArray(array));
            }
        }
        af.unconfigureArrays(arrayType, unwrapped);
    }
    
    /**
     * The underlying factory receives its own objects. Keys must be CachedArrayImpl and values
     * CachedArrayManagementServerImpl, otherwise the casts throw ClassCastException.
     */
    @Override
    public void unconfigureManagedArrays(ArrayType arrayType,
            Map<Array, List<ArrayManagementServer>> arrayToArrayMgmtServerListMap)
            throws UnsupportedOperationException {
        Map<Array, List<ArrayManagementServer>> unwrappedMap =
                new HashMap<Array, List<ArrayManagementServer>>();
        for (Map.Entry<Array, List<ArrayManagementServer>> entry : arrayToArrayMgmtServerListMap.entrySet()) {
            unwrappedMap.put(unwrapArray(entry.getKey()),
                    unwrapManagementServers(entry.getValue()));
        }
        af.unconfigureManagedArrays(arrayType, unwrappedMap);
    }
    
    @Override
    public void unconfigureManagementServers(ArrayType arrayType,
            List<ArrayManagementServer> managementServers)
            throws UnsupportedOperationException {
        af.unconfigureManagementServers(arrayType,
                unwrapManagementServers(managementServers));
    }
    
    /**
     * A null result from the underlying factory is not kept, so the next call asks again.
     */
    @Override
    public List<ArrayType> getSupportedArrayTypes() {
        List<ArrayType> supportedArrayTypes = cache.getSupportedArrayTypes();
        if (supportedArrayTypes == null) {
            supportedArrayTypes = af.getSupportedArrayTypes();
            cache.setSupportedArrayTypes(supportedArrayTypes);
        }
        return supportedArrayTypes;
    }
    
    /**
     * Cached until the Cache is replaced; a null result is fetched again on the next call.
     */
    @Override
    public Map<ArraySCSIVendorId, List<ArraySCSIProductId>> getSupportedSCSIVendorProducts() {
        Map<ArraySCSIVendorId, List<ArraySCSIProductId>>
                supportedSCSIVendorProducts =
                        cache.getSupportedSCSIVendorProducts();
        if (supportedSCSIVendorProducts == null) {
            supportedSCSIVendorProducts = af.getSupportedSCSIVendorProducts();
            cache.setSupportedSCSIVendorProducts(supportedSCSIVendorProducts);
        }
        return supportedSCSIVendorProducts;
    }
    
    @Override
    public String validateArrayLicense(String arrayName) throws LicenseValidationException {
        return af.validateArrayLicense(arrayName);
    }
    
    /**
     * A null list yields null. Each element is mapped to its shared reflector, by name.
     */
    public List<CachedArrayImpl> wrapArrays(List<? extends Array> arrays) {
        if (arrays == null) return null;
        List<CachedArrayImpl> wrappedArrays = new ArrayList<CachedArrayImpl>(arrays.size());
        for (Array array : arrays) {
            wrappedArrays.add(cache.getArray(array));
        }
        return wrappedArrays;
    }
    
    List<CachedArrayManagementServerImpl> wrapServers(
            List<? extends ArrayManagementServer> managementServers) {
        if (managementServers == null) return null;
        List<CachedArrayManagementServerImpl> wrappedServers =
                new ArrayList<CachedArrayManagementServerImpl>();
        for (ArrayManagementServer server : managementServers) {
            wrappedServers.add(cache.getArrayManagementServer(server));
        }
        return wrappedServers;
    }
    
    /**
     * Only a CachedArrayImpl can be unwrapped; any other Array throws ClassCastException.
     */
    static Array unwrapArray(Array caaia) {
        if (caaia == null) return null;
        return ((CachedArrayImpl) caaia).getWrappedObject();
    }
    
    /**
     * Every element must be a CachedArrayManagementServerImpl; a null list yields null.
     */
    private List<ArrayManagementServer> unwrapManagementServers(
            List<ArrayManagementServer> caams) {
        if (caams == null) return null;
        List<ArrayManagementServer> unwrapped =
                new ArrayList<ArrayManagementServer>();
        for (ArrayManagementServer caam : caams) {
            unwrapped.add(((CachedArrayManagementServerImpl) caam).getWrappedObject());
        }
        return unwrapped;
    }
    
    /**
     * Refreshes the underlying factory, then starts a new factory around it with an empty Cache.
     * The listener list and interest map are shared objects, so registrations made through either
     * factory reach both. Calling this again replaces any earlier repopulate factory.
     */
    @Override
    public CachedArrayFactoryImpl startRepopulate() {
        af.refresh();
        repopulateArrayFactory = new CachedArrayFactoryImpl(af);
        repopulateArrayFactory.registeredListeners = registeredListeners;
        repopulateArrayFactory.listenerInterestMap = listenerInterestMap;
        return repopulateArrayFactory;
    }

    @Override
    public void cancelRepopulate() {
        // Drops only the full repopulate factory; partial repopulates that are open are not
        // touched.
        repopulateArrayFactory = null;
    }

    /**
     * Under repopulateLock, references are updated before the caches are swapped in. Any partial
     * repopulates still open are marked cancelled and dropped, because the full repopulate
     * replaces their work; their later commit does nothing.
     */
    @Override
    public void commitRepopulate() {
        synchronized (repopulateLock) {
            RepopulateMap map = new RepopulateMap(this, repopulateArrayFactory);
            updateReferencesToOriginal(repopulateArrayFactory, map);
            this.updateCaches(map);
            repopulateArrayFactory = null;
            for (PartialCachedArrayFactoryImpl crfi : partialRepopulateArrayFactories.values()) {
                crfi.markCancelled();
            }
            partialRepopulateArrayFactories.clear();
        }
    }

    @Override
    public CachedArrayFactoryImpl getRepopulateFactory() {
        return repopulateArrayFactory;
    }
    
    private static void updateReferencesToOriginal(
            CachedArrayFactoryImpl repopulateArrayFactory, RepopulateMap map) {
        map.updateReferences();
    }
    
    private static void updateCaches(
            RepopulateMap map) {
        map.updateCaches();
    }
    
    /**
     * Returns null when any identifier is already under a partial repopulate, so callers must
     * handle null. The conflict check runs before the refresh, so a rejected request does not
     * refresh anything. A List argument is used as is, not copied.
     */
    @Override
    public synchronized CachedArrayFactoryImpl startPartialRepopulate(
            Collection<String> arrayIdentifiers) {
        // Convert to List for simplicity
        final List<String> copyOfList;
        if (arrayIdentifiers instanceof List) {
            copyOfList = (List<String>)arrayIdentifiers;
        } else {
            copyOfList = new ArrayList<String>(arrayIdentifiers);
        }
        
        PartialCachedArrayFactoryImpl answer = null;
        
        synchronized (repopulateLock) {
            
            for (String ai : copyOfList) {
                if (partialRepopulateArrayFactories.containsKey(ai)) {
                    return null;
                }
            }
            af.refresh(copyOfList); // The partial refresh repopulates the underlying implementation's arrays
            CachedArrayFactoryImpl carfi = getRepopulateFactory();
            // While a full repopulate is open, the partial one builds on that factory, with the
            // listed arrays cleared from its cache. Otherwise it builds on the underlying factory.
            if (carfi != null) {
                carfi.clearArrayCaches(copyOfList);
                answer = PartialCachedArrayFactoryImpl.getInstance(this, carfi, copyOfList);
            } else {
                answer = PartialCachedArrayFactoryImpl.getInstance(this, af, copyOfList);
            }
            for (String ai : copyOfList) {
                // Every identifier maps to the same handler, so getPartialRepopulateFactory on any
                // of them returns it.
                partialRepopulateArrayFactories.put(ai, answer);
            }
        }
        return answer;
    }

    /**
     * Removes each of the handler's identifiers from the open partial repopulates and marks the
     * handler cancelled.
     */
    @Override
    public void cancelPartialRepopulate(Object handler) {
        PartialCachedArrayFactoryImpl partialFactory =
                (PartialCachedArrayFactoryImpl)handler;
        synchronized (repopulateLock) {
            for (String ai : partialFactory.getPartialArrayIdentifiers()) {
                partialRepopulateArrayFactories.remove(ai);
            }
            partialFactory.markCancelled();
        }
    }

    /**
     * A handler that was cancelled, either directly or by a full commit, is ignored without error.
     */
    @Override
    public void commitPartialRepopulate(Object handler) {
        PartialCachedArrayFactoryImpl partialFactory =
                (PartialCachedArrayFactoryImpl)handler;
        
        synchronized (repopulateLock) {
            if (! partialFactory.isCancelled()) {
                RepopulateMap map = new RepopulateMap(this, partialFactory);
                updateReferencesToOriginal(partialFactory, map);
                // Updated the caches
                this.updateCaches(map);
                // Frees the identifiers so a new partial repopulate may start for them.
                for (String ai : partialFactory.getPartialArrayIdentifiers()) {
                    partialRepopulateArrayFactories.remove(ai);
                }
            }
        }
    }

    @Override
    public CachedArrayFactoryImpl getPartialRepopulateFactory(
            String arrayIdentifier) {
        return partialRepopulateArrayFactories.get(arrayIdentifier); // may be null
    }
    
    /**
     * Always throws; the cache is refreshed only through the repopulate methods.
     */
    @Override
    public void refresh() {
        String summary = "An implementation problem may exist";
        String detail = "The refresh method of the CachedArrayFactoryImpl should not be invoked."
                + "  Instead invoke the repopulate related methods.";
        LoggingHelper.log(Severity.DEBUG, summary, detail, null);
        throw new UnsupportedOperationException(summary);
        
    }

    /**
     * Always throws, like refresh().
     */
    @Override
    public void refresh(List<String> arrayIdentifiers) {
        String summary = "An implementation problem may exist";
        String detail = "The refresh method of the CachedArrayFactoryImpl should not be invoked."
                + "  Instead invoke the repopulate related methods.";
        LoggingHelper.log(Severity.DEBUG, summary, detail, null);
        throw new UnsupportedOperationException(summary);
    }
    
    /**
     * Cached per array type. A null result is fetched again, and clearArrayCaches leaves these
     * entries in place.
     */
    @Override
    public List<ArrayAttribute> getSupportedArrayAttributes(ArrayType arrayType) {
        List<ArrayAttribute> supportedArrayAttributes = cache.getSupportedArrayAttributes(arrayType);
        if (supportedArrayAttributes == null) {
            supportedArrayAttributes = af.getSupportedArrayAttributes(arrayType);
            cache.addSupportedArrayAttributes(arrayType, supportedArrayAttributes);
        }
        return supportedArrayAttributes;
    }
    
    /**
     * Cached per array type, with the same null rule as getSupportedArrayAttributes.
     */
    @Override
    public List<ArrayDiskAttribute> getSupportedArrayDiskAttributes(ArrayType arrayType) {
        List<ArrayDiskAttribute> supportedArrayDiskAttributes =
                cache.getSupportedArrayDiskAttributes(arrayType);
        if (supportedArrayDiskAttributes == null) {
            supportedArrayDiskAttributes = af.getSupportedArrayDiskAttributes(arrayType);
            cache.addSupportedArrayDiskAttributes(arrayType, supportedArrayDiskAttributes);
        }
        return supportedArrayDiskAttributes;
    }
    
    /**
     * Cached per array type, with the same null rule as getSupportedArrayAttributes.
     */
    @Override
    public List<ArrayStoragePoolAttribute>
            getSupportedStoragePoolAttributes(ArrayType arrayType) {
        List<ArrayStoragePoolAttribute> supportedStoragePoolAttributes =
                cache.getSupportedStoragePoolAttributes(arrayType);
        if (supportedStoragePoolAttributes == null) {
            supportedStoragePoolAttributes = af.getSupportedStoragePoolAttributes(arrayType);
            cache.addSupportedStoragePoolAttributes(arrayType, supportedStoragePoolAttributes);
        }
        return supportedStoragePoolAttributes;
    }
    
    /**
     * Not cached; every call goes to the underlying factory.
     */
    @Override
    public List<ArrayControllerAttribute>
            getSupportedArrayControllerAttributes(ArrayType arrayType) {
        return af.getSupportedArrayControllerAttributes(arrayType);
    }
    
    @Override
    public List<ArrayDiskReplicaAttribute>
            getSupportedArrayDiskReplicaAttributes(ArrayType arrayType) {
        return af.getSupportedArrayDiskReplicaAttributes(arrayType);
    }
    
    @Override
    public List<ArrayDiskAttribute> getSupportedCreateArrayDiskAttributes(ArrayType arrayType) {
        return af.getSupportedCreateArrayDiskAttributes(arrayType);
    }
    
    @Override
    public List<ArrayHostGroupAttribute> getSupportedCreateHostGroupAttributes(ArrayType arrayType) {
        return af.getSupportedCreateHostGroupAttributes(arrayType);
    }
    
    @Override
    public List<ArrayHostGroupAttribute> getSupportedHostGroupAttributes(ArrayType arrayType) {
        return af.getSupportedHostGroupAttributes(arrayType);
    }
    
    @Override
    public List<ArrayManagementServerAttribute> getSupportedMgmtServerAttributes(ArrayType arrayType) {
        return af.getSupportedMgmtServerAttributes(arrayType);
    }
    
    @Override
    public List<ArrayDiskAttribute> getSupportedModifyArrayDiskAttributes(ArrayType arrayType) {
        return af.getSupportedModifyArrayDiskAttributes(arrayType);
    }
    
    @Override
    public List<ArrayHostGroupAttribute> getSupportedModifyHostGroupAttributes(ArrayType arrayType) {
        return af.getSupportedModifyHostGroupAttributes(arrayType);
    }
    
    @Override
    public List<? extends ArrayAlarm> getArrayAlarms(List<String> arrayNames)
            {
        return af.getArrayAlarms(arrayNames);
    }
    
    /**
     * EventListenerList keeps duplicates, so adding the same listener twice delivers each event
     * twice. The interest map keeps only the last interest set given.
     */
    @Override
    public void addArrayChangeListener(ArrayChangeListener arrayChangeListener,
            Map<ObjectType, List<Object>> interestedObjects) {
        this.registeredListeners.add(ArrayChangeListener.class, arrayChangeListener);
        this.listenerInterestMap.put(arrayChangeListener, interestedObjects);
     }
    
    /**
     * Returns the underlying factory's objects, not cached reflectors.
     */
    @Override
    public List<? extends Array> getArraysByName(String arrayName)
            throws ArrayCommunicationException, LicenseValidationException {
        return (List<? extends Array>)af.getArraysByName(arrayName);
    }

    @Override
    public void removeArrayChangeListener(ArrayChangeListener arrayChangeListener) {
        // Removes one registration of the listener together with its interest entry.
        this.registeredListeners.remove(ArrayChangeListener.class, arrayChangeListener);
        this.listenerInterestMap.remove(arrayChangeListener);
    }
    
    /**
     * Calls every registered listener's objectAdded, newest registration first. EventListenerList
     * stores a flat array of (class, listener) pairs, so the loop steps by 2 from the last pair.
     * With two listeners the array has length 4 and the loop visits index 2, then index 0. The
     * interest map is not consulted, so every listener receives every event.
     */
    protected <A> void fireAddEvent(ArrayChangeEvent<A> arrayChangeEvent) {
        // Guaranteed to return a non-null array
        Object[] listeners = this.registeredListeners.getListenerList();
        // Process the listeners last to first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ArrayChangeListener.class) {
                ((ArrayChangeListener) listeners[i + 1]).objectAdded(arrayChangeEvent);
            }
        }
    }
    
    /**
     * Same pair walk as fireAddEvent, calling objectModified; every registered listener is
     * notified regardless of its interest map.
     */
    protected <A> void fireModifyEvent(ArrayChangeEvent<A> arrayChangeEvent) {
        // Guaranteed to return a non-null array
        Object[] listeners = this.registeredListeners.getListenerList();
        // Process the listeners last to first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ArrayChangeListener.class) {
                ((ArrayChangeListener) listeners[i + 1]).objectModified(arrayChangeEvent);
            }
        }
    }
    
    /**
     * Same pair walk as fireAddEvent, calling objectRemoved.
     */
    protected <A> void fireRemoveEvent(ArrayChangeEvent<A> arrayChangeEvent) {
        // Guaranteed to return a non-null array
        Object[] listeners = this.registeredListeners.getListenerList();
        // Process the listeners last to first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ArrayChangeListener.class) {
                ((ArrayChangeListener) listeners[i + 1]).objectRemoved(arrayChangeEvent);
            }
        }
    }
    
    /**
     * Same pair walk as fireAddEvent, calling objectException.
     */
    protected <A> void fireExceptionEvent(ArrayChangeEvent<A> arrayChangeEvent) {
        // Guaranteed to return a non-null array
        Object[] listeners = this.registeredListeners.getListenerList();
        // Process the listeners last to first
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ArrayChangeListener.class) {
                ((ArrayChangeListener) listeners[i + 1]).objectException(arrayChangeEvent);
            }
        }
    }
    
    @Override
    public List<ArrayReplicaGroupAttribute> getSupportedArrayReplicaGroupAttributes(
            ArrayType arrayType) {
        return af.getSupportedArrayReplicaGroupAttributes(arrayType);
    }

    @Override
    public List<ArrayReplicaGroupAttribute> getSupportedModifyReplicaGroupAttributes(
            ArrayType arrayType) {
        return af.getSupportedModifyReplicaGroupAttributes(arrayType);
    }
}
