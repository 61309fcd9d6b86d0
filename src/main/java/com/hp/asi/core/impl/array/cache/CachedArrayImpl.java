/*
 * Wraps another Array and answers repeat queries from an inner Cache, calling the wrapped array
 * only for values it has not stored yet. Each cached query runs the same steps: look the value up;
 * on a miss, check the failure stored for the same key; call the wrapped array; wrap the returned
 * disks, ports, paths and controllers so that each identifier maps to one shared cached object;
 * then store either the result or the ArrayCommunicationException, which is rethrown. Operations
 * that change the array unwrap their arguments, call the wrapped array, and then pass the cached
 * objects to CacheProvisioningHelper, with CacheLoggingHelper calls on either side. After
 * setInvalid runs, the cache is dropped and most public methods forward to a replacement array
 * that the factory looks up by name.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayHostGroup;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.ArrayPort;
import com.hp.asi.core.api.array.ArrayReplicaGroup;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.CloneStepRequirement;
import com.hp.asi.core.api.array.DiskCreationException;
import com.hp.asi.core.api.array.DiskPropertyType;
import com.hp.asi.core.api.array.InconsistentGroupStatusException;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.enums.ArrayReplicationStatus;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Implementation of Array that caches the results of the wrapped Array
 * 
 */
public class CachedArrayImpl implements Array, Comparable<CachedArrayImpl>
{
    /**
     * The wrapped array. Every uncached call ends here, and equals and hashCode delegate to it, so
     * two wrappers of the same underlying array compare equal.
     */
    private final Array array;
    /**
     * The factory is not final because updateReferences swaps it for the instance the
     * RepopulateMap returns; wrapped disks, ports, controllers and pools are created with
     * whichever factory is current.
     */
    private CachedArrayFactoryImpl arrayFactory;
    
    /**
     * Per-array store of query results. A null list or absent map key means "not fetched yet",
     * while an empty list means "fetched, nothing there"; the outer class replaces the whole Cache
     * on clearCache or repopulateCache and drops it on setInvalid.
     */
    class Cache 
    {
        /**
         * Null until getArrayDisks has succeeded once; after that, updateDiskAdded and
         * updateDiskDeleted keep it in step with disksByIdentifier.
         */
        List<CachedArrayDiskImpl> allDisks = null;
        /**
         * One wrapper per disk identifier. getDisk fills this map, so wrapping the same disk twice
         * yields the same CachedArrayDiskImpl instance.
         */
        Map<String, CachedArrayDiskImpl> disksByIdentifier = 
            new HashMap<String, CachedArrayDiskImpl>();
        /**
         * Port wrappers keyed by the port's WWN identifier, filled by getPort.
         */
        Map<WWN, CachedArrayPortImpl> portsByIdentifier = 
            new HashMap<WWN, CachedArrayPortImpl>();
        /**
         * Controller wrappers keyed by getID, filled by getController; this is the owning map for
         * controller instances.
         */
        Map<String, CachedArrayControllerImpl> arrayControllersByIdentifier = 
            new HashMap<String, CachedArrayControllerImpl>();
        /**
         * Maps array port WWN to controller. Entries are added only through putControllerByWWN,
         * and they point at instances already held in arrayControllersByIdentifier.
         */
        Map<WWN, CachedArrayControllerImpl> arrayControllersByWWN = 
            new HashMap<WWN, CachedArrayControllerImpl>();
        /**
         * Keys are built by getStoragePoolUniqueId, so they carry the cached array name as a
         * prefix rather than the bare pool ID.
         */
        Map<String, CachedArrayStoragePoolImpl> arrayStoragePoolsByIdentifier = 
            new HashMap<String, CachedArrayStoragePoolImpl>();
        /**
         * Path wrappers keyed by the "arrayPortWWN:hostPortWWN:lun" string from the three-argument
         * makeID.
         */
        Map<String, CachedArrayDiskPresentationPathImpl> pathsByIdentifier = 
            new HashMap<String, CachedArrayDiskPresentationPathImpl>();
        /**
         * Pair-status answers keyed by "sourceID:targetID". A missing key means unknown, while a
         * stored false means known not to be a pair.
         */
        private Map<String, Boolean> checkPairStatusResults = 
            new HashMap<String, Boolean>();
        private List<CachedArrayManagementServerImpl> activeManagementServers = null;
        private List<CachedArrayManagementServerImpl> passiveManagementServers = null;
        private List<CachedArrayControllerImpl> allControllers = null;
        private List<CachedArrayStoragePoolImpl> allPools = null;
        private List<WWN> allArrayPortWWNs = null;
        private List<CachedArrayPortImpl> allArrayPorts = null;
        private List<String> allProcessorIdentifiers = null;
        private List<WWN> hostPortWWNs = null;
        /**
         * A TreeSet, so WWNs added by addSomeArrayPortWWNs stay sorted and free of duplicates;
         * clearArrayPortWWNs does not reset it.
         */
        private SortedSet<WWN> someArrayPortWWNs = 
            new TreeSet<WWN>();
        /**
         * A missing key means the disk's paths were never loaded, while an empty list means the
         * disk was loaded and has no paths; getDiskPaths relies on this difference.
         */
        private Map<CachedArrayDiskImpl,List<CachedArrayDiskPresentationPathImpl>> pathsByDisk = 
            new HashMap<CachedArrayDiskImpl,List<CachedArrayDiskPresentationPathImpl>>();
        /**
         * Same rule as pathsByDisk, but keyed by host port WWN; updateCacheHostPaths removes keys
         * to force a reload.
         */
        private Map<WWN, List<CachedArrayDiskPresentationPathImpl>> pathsByHostWWN = 
            new HashMap<WWN, List<CachedArrayDiskPresentationPathImpl>>();
        private String displayName = null;
        /**
         * Needed because null is a legal display name, so displayName == null cannot mean "not
         * loaded".
         */
        private boolean isDisplayNameSet = false;
        private String name = null;
        private List<String> parkingLocations = null;
        /**
         * Keyed by ArrayType so that one cache can hold lists for more than one type.
         */
        private Map<ArrayType, List<ArrayAttribute>> supportedAttributes = 
            new HashMap<ArrayType, List<ArrayAttribute>>();
        private ArrayType type = null;
        /**
         * The three clone-support maps use a missing key for "not asked yet"; a stored Boolean is
         * the wrapped array's answer for that replication type.
         */
        private Map<ArrayReplicationType, Boolean> isCloneResyncSupported = 
            new HashMap<ArrayReplicationType, Boolean>();
        private Map<ArrayReplicationType, Boolean> isCloneSplitSupported = 
            new HashMap<ArrayReplicationType, Boolean>();
        private Map<ArrayReplicationType, Boolean> isCloneSupported = 
            new HashMap<ArrayReplicationType, Boolean>();
        /**
         * A Boolean rather than a boolean, so that null can mark "not fetched yet".
         */
        private Boolean isManagedByManagementServer = null;
        /**
         * Attribute values as last fetched. An absent key makes queryAttributes go to the wrapped
         * array, and updateCapacitiesChanged removes keys for this reason.
         */
        private Map<ArrayAttribute, List<String>> attributes = 
            new HashMap<ArrayAttribute, List<String>>();
        /**
         * Nested map from replication type to disk to properties. It stays null until the first
         * setSupportedProperties call, and getSupportedProperties treats null as "nothing cached".
         */
        private Map<ArrayReplicationType, Map<CachedArrayDiskImpl, Map<DiskPropertyType, List<String>>>> supportedProperties = null;
        /**
         * The create/modify attribute maps below are keyed by ArrayType and only hold what the put
         * methods store.
         */
        private Map<ArrayType, List<ArrayDiskAttribute>> supportedCreateArrayDiskAttributes = 
            new HashMap<ArrayType, List<ArrayDiskAttribute>>();
        private Map<ArrayType, List<ArrayHostGroupAttribute>> supportedCreateHostGroupAttributes = 
            new HashMap<ArrayType, List<ArrayHostGroupAttribute>>();
        private Map<ArrayType, List<ArrayHostGroupAttribute>> supportedHostGroupAttributes = 
            new HashMap<ArrayType, List<ArrayHostGroupAttribute>>();
        private Map<ArrayType, List<ArrayDiskAttribute>> supportedModifyArrayDiskAttributes = 
            new HashMap<ArrayType, List<ArrayDiskAttribute>>();
        private Map<ArrayType, List<ArrayHostGroupAttribute>> supportedModifyHostGroupAttributes =
            new HashMap<ArrayType, List<ArrayHostGroupAttribute>>();
        
        // For cached methods, the get value is the throwable stored in the
        // cache, if any
        
        private Map<String,ArrayCommunicationException> checkPairStatusResultException = 
            new HashMap<String,ArrayCommunicationException>(0);
        /**
         * The exception maps start with capacity 0 because most stay empty. Each get/set pair
         * builds its key the same way, so a stored failure is found again for the same input.
         */
        private Map<String,ArrayCommunicationException> controllerByIDException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private Map<WWN,ArrayCommunicationException> controllerByPortWWNException = 
            new HashMap<WWN,ArrayCommunicationException>(0);
        /**
         * Single-slot failure fields for no-argument queries. A stored value stays until the whole
         * Cache is replaced.
         */
        private ArrayCommunicationException allControllersException = null;
        private ArrayCommunicationException allPoolsException = null;
        private Map<String,ArrayCommunicationException> controllersByPortWWNsException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private Map<String,ArrayCommunicationException> diskException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private Map<String,ArrayCommunicationException> disksException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private ArrayCommunicationException allDisksException = null;
        private ArrayCommunicationException allArrayPortWWNsException = null;
        private Map<WWN, ArrayCommunicationException> portException = 
            new HashMap<WWN, ArrayCommunicationException>(0);
        private ArrayCommunicationException allArrayPortsException = null;
        private ArrayCommunicationException allProcessorIdentifiersException = null;
        private ArrayCommunicationException hostPortWWNsException = null;
        private Map<String, ArrayCommunicationException> containedArrayPortWWNsException = 
            new HashMap<String, ArrayCommunicationException>(0);
        private Map<String,ArrayCommunicationException> pathsByDiskException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private Map<String,ArrayCommunicationException> hostPathsException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private Map<String,ArrayCommunicationException> pathsByIDException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private Map<String,ArrayCommunicationException> pathsException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private Map<String,ArrayCommunicationException> attributesException = 
            new HashMap<String,ArrayCommunicationException>(0);
        private Map<String,ArrayCommunicationException> poolsByIDException = 
            new HashMap<String,ArrayCommunicationException>(0);
        
        /**
         * Pair key in the form "sourceID:targetID". Swapping source and target gives a different
         * key.
         */
        private String makeID(CachedArrayDiskImpl sourceDisk, 
                              CachedArrayDiskImpl targetDisk) 
            throws ArrayCommunicationException
        {
            return sourceDisk.getIdentifier() + ":" + targetDisk.getIdentifier();
        }
        private String makeID(List<ArrayDisk> sourceDisks,
                              List<ArrayDisk> targetDisks)
        {
            // Make a map sorted by source disk ID and fill in target disk IDs
            SortedMap<String,String> idMap = new TreeMap<String,String>();
            // Pairs entries by position, so targetDisks must be at least as long as sourceDisks or
            // get(i) throws IndexOutOfBoundsException. A repeated source ID keeps only the last
            // target.
            for (int i = 0; i < sourceDisks.size(); i++) {
                idMap.put(sourceDisks.get(i).getIdentifier(),
                          targetDisks.get(i).getIdentifier());
            }
            // TreeMap.toString lists entries in key order. For example, sources [d2, d1] with
            // targets [t2, t1] give "{d1=t1, d2=t2}", the same key as [d1, d2] with [t1, t2].
            return idMap.toString();
        }
        private String makeID(List<? extends ArrayDisk> disks)
        {
            List<String> diskIdList = 
                new ArrayList<String>(disks.size());
            for (ArrayDisk disk : disks) {
                diskIdList.add(disk.getIdentifier());
            }
            // Sorting makes the key independent of order: disks with IDs b and a both give "[a,
            // b]".
            Collections.sort(diskIdList);
            return diskIdList.toString();
        }
        public CachedArrayDiskImpl getDiskByID(String diskID)
        {
            return disksByIdentifier.get(diskID);
        }
        public List<CachedArrayDiskImpl> getAllDisks()
        {
            return allDisks;
        }
        public void setAllDisks(List<CachedArrayDiskImpl> disks)
        {
            allDisks = disks;
        }
        /**
         * Returns the one shared wrapper for the disk's identifier, creating and registering it on
         * first sight; a null disk gives null.
         */
        public CachedArrayDiskImpl getDisk(ArrayDisk disk) 
            throws ArrayCommunicationException 
        {
            if (disk == null) {
                return null;
            }
            String diskID = disk.getIdentifier();
            CachedArrayDiskImpl cachedDisk = disksByIdentifier.get(diskID);
            if (cachedDisk == null) {
                // The wrapper gets the factory current at this moment and wraps the disk object
                // passed in.
                cachedDisk = new CachedArrayDiskImpl(arrayFactory, disk);
                // Cache all supported attributes
                try {
                    // Loads every supported attribute right away, so that later attribute reads on
                    // this disk can come from the disk's own cache.
                    cachedDisk.queryAttributes(cachedDisk.getSupportedAttributes());
                } catch (Throwable t) {
                    String shortMsg = "Caught exception while caching all " +
                    	"supported attributes for disk " + diskID;
                    String location = shortMsg;
                    LoggingHelper.logThrowable(Severity.WARNING, location, shortMsg, t);
                }
                // The disk is registered after the preload, so a failure during the preload never
                // leaves an ID mapped to nothing.
                disksByIdentifier.put(diskID, cachedDisk);
            }
            return cachedDisk;
        }
        public CachedArrayDiskPresentationPathImpl getPathByID(WWN arrayPortWWN, WWN hostPortWWN, Long lun)
        {
            // Reads only; if no path with this key has been wrapped before, the result is null.
            String id = makeID(arrayPortWWN,hostPortWWN,lun);
            return pathsByIdentifier.get(id);
        }
        /**
         * Same get-or-create pattern as getDisk, keyed by array port, host port and LUN; a null
         * path gives null.
         */
        public CachedArrayDiskPresentationPathImpl getPath(ArrayDiskPresentationPath path)
        {
            if (path == null) {
                return null;
            }
            String key = makeID(path.getArrayPortWWN(),path.getHostPortWWN(),path.getLUN());
            CachedArrayDiskPresentationPathImpl cachedPath = pathsByIdentifier.get(key);
            if (cachedPath == null) {
                cachedPath = new CachedArrayDiskPresentationPathImpl(arrayFactory, path);
                pathsByIdentifier.put(key, cachedPath);
            }
            return cachedPath;
        }
        /**
         * For example, WWNs A and H with LUN 3 give "A:H:3". A null arrayPortWWN or lun throws
         * NullPointerException, while a null host WWN becomes the text "null".
         */
        private String makeID(WWN arrayPortWWN, WWN hostPortWWN, Long lun)
        {
            return arrayPortWWN.toString() + ":" + 
                   hostPortWWN + ":" +
                   lun.toString();
        }
        public CachedArrayControllerImpl getControllerByID(String controllerID)
        {
            return arrayControllersByIdentifier.get(controllerID);
        }
        public CachedArrayControllerImpl getControllerByWWN(WWN wwn)
        {
            return arrayControllersByWWN.get(wwn);
        }
        /**
         * Get-or-create keyed by the controller's ID. It does not touch arrayControllersByWWN;
         * callers that looked the controller up by WWN add that entry themselves.
         */
        public CachedArrayControllerImpl getController(ArrayController controller)
            throws ArrayCommunicationException 
        {
            if (controller == null) {
                return null;
            }
            String controllerID = controller.getID();
            CachedArrayControllerImpl cachedController = arrayControllersByIdentifier.get(controllerID);
            if (cachedController == null) {
                cachedController = new CachedArrayControllerImpl(arrayFactory, controller);
                arrayControllersByIdentifier.put(controllerID, cachedController);
            }
            return cachedController;
        }
        /**
         * Links a port WWN to a controller instance that is already cached, so the next
         * getControllerByWWN for that WWN is a hit.
         */
        public void putControllerByWWN(WWN wwn, CachedArrayControllerImpl controller)
        {
            arrayControllersByWWN.put(wwn, controller);
        }
        /**
         * Returns null when the pair was never checked; the caller must then ask the wrapped
         * array.
         */
        public Boolean getCheckPairStatusResult(CachedArrayDiskImpl sourceDisk, 
                                                CachedArrayDiskImpl targetDisk) 
            throws ArrayCommunicationException 
        {
            String id = makeID(sourceDisk, targetDisk);
            return checkPairStatusResults.get(id);
        }
        /**
         * Looks up by the name-prefixed key, so the raw pool ID must not already carry the prefix.
         */
        public CachedArrayStoragePoolImpl getStoragePoolByID(String poolID)
        {
            String poolKey = getStoragePoolUniqueId(poolID);
            return arrayStoragePoolsByIdentifier.get(poolKey);
        }
        /**
         * Get-or-create for pools under the same name-prefixed key that getStoragePoolByID reads.
         */
        public CachedArrayStoragePoolImpl getStoragePool(ArrayStoragePool pool)
        {
            if (pool == null) {
                return null;
            }
            String poolKey = getStoragePoolUniqueId(pool.getIdentifier());
            CachedArrayStoragePoolImpl cachedPool = arrayStoragePoolsByIdentifier.get(poolKey);
            if (cachedPool == null) {
                cachedPool = new CachedArrayStoragePoolImpl(arrayFactory, pool);
                arrayStoragePoolsByIdentifier.put(poolKey, cachedPool);
            }
            return cachedPool;
        }
        /**
         * For example, array name A1 with pool 7 gives "A1_7". Before setName has run, name is
         * null and the prefix reads "null_", so keys only match if they were built while the same
         * name was cached.
         */
        String getStoragePoolUniqueId(String poolID) {
            return name + "_" + poolID;
        }
        /**
         * Stores under the same "source:target" key that getCheckPairStatusResult reads.
         */
        public void setCheckPairStatusResult(CachedArrayDiskImpl sourceDisk, 
                                             CachedArrayDiskImpl targetDisk, 
                                             Boolean isCloneExisting) 
            throws ArrayCommunicationException 
        {
            String id = makeID(sourceDisk, targetDisk);
            checkPairStatusResults.put(id, isCloneExisting);
        }
        public List<CachedArrayManagementServerImpl> getActiveManagementServers()
        {
            return activeManagementServers;
        }
        public void setActiveManagementServers(List<CachedArrayManagementServerImpl> servers)
        {
            activeManagementServers = servers;
        }
        public List<CachedArrayManagementServerImpl> getPassiveManagementServers()
        {
            return passiveManagementServers;
        }
        public void setPassiveManagementServers(List<CachedArrayManagementServerImpl> servers)
        {
            passiveManagementServers = servers;
        }
        public void setAllControllers(List<CachedArrayControllerImpl> controllers)
        {
            allControllers = controllers;
        }
        public List<CachedArrayControllerImpl> getAllControllers()
        {
            return allControllers;
        }
        public void setAllPools(List<CachedArrayStoragePoolImpl> pools)
        {
            allPools = pools;
        }
        public List<CachedArrayStoragePoolImpl> getAllPools()
        {
            return allPools;
        }
        public void setAllArrayPortWWNs(List<WWN> portWWNs)
        {
            allArrayPortWWNs = portWWNs;
        }
        public List<WWN> getAllArrayPortWWNs()
        {
            return allArrayPortWWNs;
        }
        public CachedArrayPortImpl getPortByID(WWN portID)
        {
            return portsByIdentifier.get(portID);
        }
        public CachedArrayPortImpl getPort(ArrayPort port) 
            throws ArrayCommunicationException 
        {
            if (port == null) {
                return null;
            }
            WWN portID = port.getIdentifier();
            CachedArrayPortImpl cachedPort = portsByIdentifier.get(portID);
            if (cachedPort == null) {
                cachedPort = new CachedArrayPortImpl(arrayFactory, port);
                portsByIdentifier.put(portID, cachedPort);
            }
            return cachedPort;
        }
        public void setAllArrayPorts(List<CachedArrayPortImpl> portList)
        {
            allArrayPorts = portList;
        }
        public List<CachedArrayPortImpl> getAllArrayPorts()
        {
            return allArrayPorts;
        }
        public void setAllProcessorIdentifiers(List<String> processorIDs)
        {
            allProcessorIdentifiers = processorIDs;
        }
        public List<String> getAllProcessorIdentifiers()
        {
            return allProcessorIdentifiers;
        }
        public void setHostPortWWNs(List<WWN> portWWNs)
        {
            hostPortWWNs = portWWNs;
        }
        public List<WWN> getHostPortWWNs()
        {
            return hostPortWWNs;
        }
        /**
         * Clear all Array Port Worldwide Names from the cache
         */
        public void clearArrayPortWWNs() {
            allArrayPortWWNs = null;
            allArrayPorts = null;
        }
        /**
         * Get a sorted set of cached array port WWNs
         * @return SortedSet of Array Port WWNs
         */
        public SortedSet<WWN> getSomeArrayPortWWNs() {
            return someArrayPortWWNs;
        }
        /**
         * Add a collection of WWNs to the set of cached array port WWNs
         * @param portWWNs
         */
        public void addSomeArrayPortWWNs(Collection<? extends WWN> portWWNs) {
            someArrayPortWWNs.addAll(portWWNs);
        }
        /**
         * A null result means the disk's paths were never loaded, which is not the same as an
         * empty list.
         */
        public List<CachedArrayDiskPresentationPathImpl> getPathsByDisk(CachedArrayDiskImpl disk) {
            return pathsByDisk.get(disk);
        }
        public void putPathsByDisk(CachedArrayDiskImpl disk, List<CachedArrayDiskPresentationPathImpl> paths) {
            pathsByDisk.put(disk, paths);
        }
        public List<CachedArrayDiskPresentationPathImpl> getPathsByHostWWN(WWN hostWWN) 
        {
            return pathsByHostWWN.get(hostWWN);
        }
        public void putPathsByHostWWN(WWN hostWWN, List<CachedArrayDiskPresentationPathImpl> paths) {
            pathsByHostWWN.put(hostWWN, paths);
        }
        /**
         * Also sets the flag, so later calls to the outer getDisplayName do not call the wrapped
         * array again, even if name is null.
         */
        public void setDisplayName(String name)
        {
            displayName = name;
            isDisplayNameSet = true;
        }
        public String getDisplayName()
        {
            return displayName;
        }
        public boolean isDisplayNameSet() 
        {
            return isDisplayNameSet;
        }
        public void setName(String name) 
        {
            this.name = name;
        }
        public String getName()
        {
            return name;
        }
        public void setParkingLocations(List<String> locations)
        {
            parkingLocations = locations;
        }
        public List<String> getParkingLocations()
        {
            return parkingLocations;
        }
        public void setSupportedAttributes(ArrayType arrayType, List<ArrayAttribute> attributes)
        {
            supportedAttributes.put(arrayType, attributes);
        }
        public List<ArrayAttribute> getSupportedAttributes(ArrayType arrayType)
        {
            return supportedAttributes.get(arrayType);
        }
        public void setType(ArrayType arrayType)
        {
            type = arrayType;
        }
        public ArrayType getType()
        {
            return type;
        }
        public void setManagedByManagementServer(Boolean isManagedByServer)
        {
            isManagedByManagementServer = isManagedByServer;
        }
        public Boolean isManagedByManagementServer()
        {
            return isManagedByManagementServer;
        }
        public Boolean isCloneResyncSupported(ArrayReplicationType cloneType)
        {
            return isCloneResyncSupported.get(cloneType);
        }
        /**
         * The return value is the value previously stored for that type, as Map.put gives it, or
         * null if there was none.
         */
        public Boolean setCloneResyncSupported(ArrayReplicationType cloneType, Boolean isSupported)
        {
            return isCloneResyncSupported.put(cloneType, isSupported);
        }
        public Boolean isCloneSplitSupported(ArrayReplicationType cloneType)
        {
            return isCloneSplitSupported.get(cloneType);
        }
        public Boolean setCloneSplitSupported(ArrayReplicationType cloneType, Boolean isSupported)
        {
            return isCloneSplitSupported.put(cloneType, isSupported);
        }
        public Boolean isCloneSupported(ArrayReplicationType cloneType)
        {
            return isCloneSupported.get(cloneType);
        }
        public Boolean setCloneSupported(ArrayReplicationType cloneType, Boolean isSupported)
        {
            return isCloneSupported.put(cloneType, isSupported);
        }
        public List<String> getAttribute(ArrayAttribute attribute) 
        {
            return attributes.get(attribute);
        }
        public void setAttribute(ArrayAttribute attribute, List<String> value) 
        {
            attributes.put(attribute, value);
        }
        /**
         * Merges values: attributes not in attributeValues keep their cached values, and any in it
         * overwrite.
         */
        public void setAttributes(Map<ArrayAttribute, List<String>> attributeValues) {
            attributes.putAll(attributeValues);
        }
        /**
         * Returns one entry per disk, in the order of disks, with null wherever nothing is cached
         * for that disk and type.
         */
        public List<Map<DiskPropertyType, List<String>>> getSupportedProperties(
            List<CachedArrayDiskImpl> disks, ArrayReplicationType replicationType) 
        {
            if (supportedProperties == null) {
                // nCopies gives an immutable list of nulls; callers only read it by index and copy
                // the values into their own list.
                return Collections.nCopies(disks.size(), null);
            }
            List<Map<DiskPropertyType, List<String>>> result = new ArrayList<Map<DiskPropertyType, List<String>>>();
            Map<CachedArrayDiskImpl, Map<DiskPropertyType, List<String>>> diskMap = supportedProperties.get(replicationType);
            if (diskMap == null) {
                // A replication type that was never stored is handled like an empty cache: all
                // entries are null.
                return Collections.nCopies(disks.size(), null);
            }
            for (CachedArrayDiskImpl disk : disks) {
                // A disk that has no entry adds null at its position, which keeps indexes aligned
                // with the disks list.
                result.add(diskMap.get(disk));
            }
            return result;
        }
        /**
         * Builds the two outer map levels on first use, then stores or overwrites the property map
         * for this disk.
         */
        public void setSupportedProperties(CachedArrayDiskImpl disk,
            ArrayReplicationType replicationType, Map<DiskPropertyType, List<String>> map)
        {
            if (supportedProperties == null) {
                supportedProperties =
                    new HashMap<ArrayReplicationType, Map<CachedArrayDiskImpl, Map<DiskPropertyType, List<String>>>>();
            }
            Map<CachedArrayDiskImpl, Map<DiskPropertyType, List<String>>> diskMap = supportedProperties.get(replicationType);
            if (diskMap == null) {
                diskMap = new HashMap<CachedArrayDiskImpl, Map<DiskPropertyType, List<String>>>();
                supportedProperties.put(replicationType, diskMap);
            }
            diskMap.put(disk, map);
        }
        /**
         * Replace references within the cache to invalid objects.
         * @param map
         */
        void updateReferences(RepopulateMap map) {
            map.replaceArrayManagementServerList(this.activeManagementServers);
            map.replaceArrayControllerList(this.allControllers);
            map.replaceArrayStoragePoolList(this.allPools);
            map.replaceArrayControllerValues(this.arrayControllersByIdentifier);
            map.replaceArrayControllerValues(this.arrayControllersByWWN);
            map.replaceArrayStoragePoolValues(this.arrayStoragePoolsByIdentifier);
            // The disk map is replaced before the pathsByDisk keys and allDisks, in the same pass
            // as the other maps.
            map.replaceArrayDiskValues(this.disksByIdentifier);
            map.replaceArrayManagementServerList(this.passiveManagementServers);
            map.replaceArrayDiskKeys(this.pathsByDisk);
            for (List<CachedArrayDiskPresentationPathImpl> pathList : this.pathsByDisk.values()) {
                map.replaceArrayDiskPresentationPathList(pathList);
            }
            for (List<CachedArrayDiskPresentationPathImpl> pathList : this.pathsByHostWWN.values()) {
                map.replaceArrayDiskPresentationPathList(pathList);
            }
            map.replaceArrayDiskPresentationPathValues(this.pathsByIdentifier);
            map.replaceArrayDiskList(this.allDisks);
        }
        
        /**
         * Builds the pair key from the exact source and target lists that are about to be sent to
         * the wrapped array, and checks any failure stored for it.
         */
        public void getCheckPairStatusResultException(List<ArrayDisk> source,
                                                      List<ArrayDisk> target)
            throws ArrayCommunicationException 
        {
            String id = makeID(source, target);
            ArrayCommunicationException ace = 
                checkPairStatusResultException.get(id);
            CachedArrayFactoryImpl.handleException(ace);
        }
        /**
         * Stores the failure under the same pairing key, so a repeat call with the same pairs, in
         * any order, meets it again.
         */
        public void setCheckPairStatusResultException(List<ArrayDisk> source,
                                                      List<ArrayDisk> target,
                                                      ArrayCommunicationException e)
        {
            String id = makeID(source, target);
            checkPairStatusResultException.put(id, e);
        }
        /**
         * The controller lookups by ID and by port WWN each keep their own failure map.
         */
        public void getControllerByIDException(String controllerID)
            throws ArrayCommunicationException 
        {
            ArrayCommunicationException ace = 
                controllerByIDException.get(controllerID);
            CachedArrayFactoryImpl.handleException(ace);
        }
        public void setControllerByIDException(String controllerID,
                                               ArrayCommunicationException e)
        {
            controllerByIDException.put(controllerID, e);
        }
        public void getControllerByPortWWNException(WWN portWWN)
            throws ArrayCommunicationException 
        {
            ArrayCommunicationException ace = 
                controllerByPortWWNException.get(portWWN);
            CachedArrayFactoryImpl.handleException(ace);
        }
        public void setControllerByPortWWNException(WWN portWWN,
                                                    ArrayCommunicationException e)
        {
            controllerByPortWWNException.put(portWWN, e);
        }
        /**
         * Checks the single stored failure of getArrayControllers; null means none has been
         * recorded.
         */
        public void getAllControllersException()
            throws ArrayCommunicationException
        {
            CachedArrayFactoryImpl.handleException(allControllersException);
        }
        public void setAllControllersException(ArrayCommunicationException e)
        {
            allControllersException = e;
        }
        public void getAllPoolsException()
            throws ArrayCommunicationException
        {
            CachedArrayFactoryImpl.handleException(allPoolsException);
        }
        public void setAllPoolsException(ArrayCommunicationException e)
        {
            allPoolsException = e;
        }
        /**
         * The key is the sorted WWN list as text, so [w2, w1] and [w1, w2] share one stored
         * failure.
         */
        public void setControllersByPortWWNsException(List<WWN> portWWNs,
                                                      ArrayCommunicationException e)
        {
            List<WWN> sortedList = new ArrayList<WWN>(portWWNs);
            Collections.sort(sortedList);
            String portWWNsKey = sortedList.toString();
            controllersByPortWWNsException.put(portWWNsKey, e);
        }
        /**
         * Builds the key exactly as setControllersByPortWWNsException does before reading the map.
         */
        public void getControllersByPortWWNsException(List<WWN> portWWNs)
            throws ArrayCommunicationException 
        {
            List<WWN> sortedList = new ArrayList<WWN>(portWWNs);
            Collections.sort(sortedList);
            String portWWNsKey = sortedList.toString();
            ArrayCommunicationException ace = controllersByPortWWNsException.get(portWWNsKey);
            CachedArrayFactoryImpl.handleException(ace);
        }
        /**
         * The single-ID and list forms of disk failures live in separate maps, diskException and
         * disksException.
         */
        public void getDiskException(String diskID)
            throws ArrayCommunicationException
        {
            ArrayCommunicationException ace = diskException.get(diskID);
            CachedArrayFactoryImpl.handleException(ace);
        }
        public void setDiskException(String diskID, ArrayCommunicationException e)
        {
            diskException.put(diskID, e);
        }
        /**
         * The key is the sorted ID list as text; for example, [b, a] becomes "[a, b]". The
         * caller's list is copied, so its order is not changed.
         */
        public void getDiskException(List<String> diskIDs)
            throws ArrayCommunicationException
        {
            List<String> sortedDiskIDs = new ArrayList<String>(diskIDs);
            Collections.sort(sortedDiskIDs);
            String idKey = sortedDiskIDs.toString();
            ArrayCommunicationException ace = disksException.get(idKey);
            CachedArrayFactoryImpl.handleException(ace);
        }
        public void setDiskException(List<String> diskIDs, ArrayCommunicationException e)
        {
            List<String> sortedDiskIDs = new ArrayList<String>(diskIDs);
            Collections.sort(sortedDiskIDs);
            String idKey = sortedDiskIDs.toString();
            disksException.put(idKey, e);
        }
        /**
         * Unlike the sibling getters, this one only calls handleException when a failure is
         * stored.
         */
        public void getAllDisksException() 
            throws ArrayCommunicationException 
        {
            if (allDisksException != null) {
                CachedArrayFactoryImpl.handleException(allDisksException);
            }
        }
        public void setAllDisksException(ArrayCommunicationException e)
        {
            allDisksException = e;
        }
        public void getAllArrayPortWWNsException() throws ArrayCommunicationException 
        {
            CachedArrayFactoryImpl.handleException(allArrayPortWWNsException);
        }
        public void getPortException(WWN portWWN) throws ArrayCommunicationException 
        {
            ArrayCommunicationException e = portException.get(portWWN);
            CachedArrayFactoryImpl.handleException(e);
        }
        public void setPortException(WWN portWWN, ArrayCommunicationException e)
        {
            portException.put(portWWN, e);
        }
        public void getAllArrayPortsException() throws ArrayCommunicationException 
        {
            CachedArrayFactoryImpl.handleException(allArrayPortsException);
        }
        public void getAllProcessorIdentifiersException() 
            throws ArrayCommunicationException 
        {
            CachedArrayFactoryImpl.handleException(allProcessorIdentifiersException);
        }
        public void getHostPortWWNsException() throws ArrayCommunicationException 
        {
            CachedArrayFactoryImpl.handleException(hostPortWWNsException);
        }
        public void setAllArrayPortWWNsException(ArrayCommunicationException e)
        {
            allArrayPortWWNsException = e;
        }
        public void setAllArrayPortsException(ArrayCommunicationException e)
        {
            allArrayPortsException = e;
        }
        public void setAllProcessorIdentifiersException(ArrayCommunicationException e)
        {
            allProcessorIdentifiersException = e;
        }
        public void setHostPortWWNsException(ArrayCommunicationException e)
        {
            hostPortWWNsException = e;
        }
        /**
         * Keyed by the sorted WWN list, like the other list-based failure maps.
         */
        public void getContainedArrayPortWWNsException(List<WWN> arrayPortWWNs) 
            throws ArrayCommunicationException 
        {
            List<WWN> sortedList = new ArrayList<WWN>(arrayPortWWNs);
            Collections.sort(sortedList);
            String portWWNsKey = sortedList.toString();
            ArrayCommunicationException ace = containedArrayPortWWNsException.get(portWWNsKey);
            CachedArrayFactoryImpl.handleException(ace);
        }
        public void setContainedArrayPortWWNsException(List<WWN> arrayPortWWNs,
                                                       ArrayCommunicationException e)
        {
            List<WWN> sortedList = new ArrayList<WWN>(arrayPortWWNs);
            Collections.sort(sortedList);
            String portWWNsKey = sortedList.toString();
            containedArrayPortWWNsException.put(portWWNsKey, e);
        }
        /**
         * Keyed by the sorted disk IDs from makeID, so the order of the disks does not matter.
         */
        public void getPathsByDiskException(List<CachedArrayDiskImpl> disks)
            throws ArrayCommunicationException 
        {
            String id = makeID(disks);
            ArrayCommunicationException ace = pathsByDiskException.get(id);
            CachedArrayFactoryImpl.handleException(ace);
        }
        public void setPathsByDiskException(List<CachedArrayDiskImpl> disks,
                                            ArrayCommunicationException e)
        {
            String id = makeID(disks);
            pathsByDiskException.put(id, e);
        }
        /**
         * The key covers the whole requested host list, not each WWN, so a failure is only found
         * again for the same set of hosts.
         */
        public void getHostPathsException(List<WWN> hostPortWWNs)
            throws ArrayCommunicationException 
        {
            List<WWN> sortedList = new ArrayList<WWN>(hostPortWWNs);
            Collections.sort(sortedList);
            String portWWNsKey = sortedList.toString();
            ArrayCommunicationException e = hostPathsException.get(portWWNsKey);
            CachedArrayFactoryImpl.handleException(e);
        }
        public void setHostPathsException(List<WWN> hostPortWWNs,
                                          ArrayCommunicationException e)
        {
            List<WWN> sortedList = new ArrayList<WWN>(hostPortWWNs);
            Collections.sort(sortedList);
            String portWWNsKey = sortedList.toString();
            hostPathsException.put(portWWNsKey, e);
        }
        /**
         * The long LUN is boxed to Long for makeID, so the key matches the one getPathByID builds.
         */
        public void getPathByIDException(WWN portWWN, WWN hostWWN, long l)
            throws ArrayCommunicationException 
        {
            String id = makeID(portWWN,hostWWN,l);
            ArrayCommunicationException ace = pathsByIDException.get(id);
            CachedArrayFactoryImpl.handleException(ace);
        }
        public void setPathByIDException(WWN portWWN, WWN hostWWN, long l,
                                         ArrayCommunicationException e)
        {
            String id = makeID(portWWN,hostWWN,l);
            pathsByIDException.put(id, e);
        }
        /**
         * Joins two keys. For example, hosts [h2, h1] and disks with IDs b and a give "[h1, h2][a,
         * b]".
         */
        public void getPathsException(List<WWN> hostPortWWNs,
                                      List<CachedArrayDiskImpl> disks)
            throws ArrayCommunicationException 
        {
            List<WWN> sortedList = new ArrayList<WWN>(hostPortWWNs);
            Collections.sort(sortedList);
            String portWWNsKey = sortedList.toString();
            String diskKey = makeID(disks);
            String id = portWWNsKey + diskKey;
            ArrayCommunicationException e = pathsException.get(id);
            CachedArrayFactoryImpl.handleException(e);
        }
        public void setPathsException(List<WWN> hostPortWWNs,
                                      List<CachedArrayDiskImpl> disks,
                                      ArrayCommunicationException e)
        {
            List<WWN> sortedList = new ArrayList<WWN>(hostPortWWNs);
            Collections.sort(sortedList);
            String portWWNsKey = sortedList.toString();
            String diskKey = makeID(disks);
            String id = portWWNsKey + diskKey;
            pathsException.put(id, e);
        }
        /**
         * Attributes are keyed by their toString text, sorted. For example, requests for [B, A]
         * and [A, B] share the key "[A, B]".
         */
        public void getAttributesException(List<ArrayAttribute> arrayAttributes) 
            throws ArrayCommunicationException 
        {
            List<String> attrStringList = new ArrayList<String>();
            for (ArrayAttribute attr : arrayAttributes) {
                attrStringList.add(attr.toString());
            }
            Collections.sort(attrStringList);
            String attrKey= attrStringList.toString();
            ArrayCommunicationException ace = attributesException.get(attrKey);
            CachedArrayFactoryImpl.handleException(ace);
        }
        public void setAttributesException(List<ArrayAttribute> arrayAttributes,
                                           ArrayCommunicationException e)
        {
            List<String> attrStringList = new ArrayList<String>();
            for (ArrayAttribute attr : arrayAttributes) {
                attrStringList.add(attr.toString());
            }
            Collections.sort(attrStringList);
            String attrKey= attrStringList.toString();            
            attributesException.put(attrKey, e);
        }
        /**
         * Uses the same name-prefixed pool key as the pool maps, so it depends on the cached array
         * name.
         */
        public void getPoolsByIDException(String poolID) throws ArrayCommunicationException 
        {
            String poolKey = getStoragePoolUniqueId(poolID);
            ArrayCommunicationException e = poolsByIDException.get(poolKey);
            CachedArrayFactoryImpl.handleException(e);
        }
        public void setPoolsByIDException(String poolID, ArrayCommunicationException e)
        {
            String poolKey = getStoragePoolUniqueId(poolID);
            poolsByIDException.put(poolKey, e);
        }
        public List<ArrayDiskAttribute> getSupportedCreateArrayDiskAttributes(ArrayType arrayType)
        {
            return supportedCreateArrayDiskAttributes.get(arrayType);
        }
        /**
         * Returns the list previously stored for this type, or null, as Map.put gives it.
         */
        public List<ArrayDiskAttribute> putSupportedCreateArrayDiskAttributes(ArrayType arrayType, List<ArrayDiskAttribute> attributes)
        {
            return supportedCreateArrayDiskAttributes.put(arrayType, attributes);
        }
        public List<ArrayDiskAttribute> getSupportedModifyArrayDiskAttributes(ArrayType arrayType)
        {
            return supportedModifyArrayDiskAttributes.get(arrayType);
        }
        public List<ArrayDiskAttribute> putSupportedModifyArrayDiskAttributes(ArrayType arrayType, List<ArrayDiskAttribute> attributes)
        {
            return supportedModifyArrayDiskAttributes.put(arrayType, attributes);
        }
        public List<ArrayHostGroupAttribute> getSupportedCreateHostGroupAttributes(ArrayType arrayType)
        {
            return supportedCreateHostGroupAttributes.get(arrayType);
        }
        public List<ArrayHostGroupAttribute> putSupportedCreateHostGroupAttributes(ArrayType arrayType, List<ArrayHostGroupAttribute> attributes)
        {
            return supportedCreateHostGroupAttributes.put(arrayType, attributes);
        }
        public List<ArrayHostGroupAttribute> getSupportedModifyHostGroupAttributes(ArrayType arrayType)
        {
            return supportedModifyHostGroupAttributes.get(arrayType);
        }
        public List<ArrayHostGroupAttribute> putSupportedModifyHostGroupAttributes(ArrayType arrayType, List<ArrayHostGroupAttribute> attributes)
        {
            return supportedModifyHostGroupAttributes.put(arrayType, attributes);
        }
        public List<ArrayHostGroupAttribute> getSupportedHostGroupAttributes(ArrayType arrayType)
        {
            return supportedHostGroupAttributes.get(arrayType);
        }
        public List<ArrayHostGroupAttribute> putSupportedHostGroupAttributes(ArrayType arrayType, List<ArrayHostGroupAttribute> attributes)
        {
            return supportedHostGroupAttributes.put(arrayType, attributes);
        }

        /**
         * Refresh all capacity attributes
         */
        void updateCapacitiesChanged()
        {
            attributes.remove(ArrayAttribute.FREE_CAPACITY);
            attributes.remove(ArrayAttribute.USED_CAPACITY);
            attributes.remove(ArrayAttribute.TOTAL_CAPACITY);
            attributes.remove(ArrayAttribute.OVERALL_HEALTH_STATUS);
            
            // The job runs through CacheProvisioningHelper.runUpdate. Only the removed attributes
            // are actually fetched again, because queryAttributes serves the others from the
            // cache.
            CacheProvisioningHelper.runUpdate("array capacities", new Runnable() {
                public void run() {
                    try {
                        // The call goes through the outer object, so it uses whichever Cache the
                        // outer array holds when the job runs.
                        CachedArrayImpl.this.queryAttributes(CachedArrayImpl.this.getSupportedAttributes());
                    } catch (Throwable t) {
                        // Errors are ignored
                    }
                }
            });
        }

        /**
         * Stores a copy, so later changes to the caller's diskPaths list do not change the cache.
         */
        void updateCacheDiskPaths(CachedArrayDiskImpl disk, List<CachedArrayDiskPresentationPathImpl> diskPaths)
        {
            List<CachedArrayDiskPresentationPathImpl> copy =
                new ArrayList<CachedArrayDiskPresentationPathImpl>(diskPaths);
            pathsByDisk.put(disk, copy);
        }

        /**
         * Removing the host entries first makes the getHostPaths call in the job miss the cache
         * and fetch these hosts again.
         */
        void updateCacheHostPaths(final List<WWN> hostPortWWNs)
        {
            for (WWN hostPortWWN : hostPortWWNs) {
                pathsByHostWWN.remove(hostPortWWN);
            }
            CacheProvisioningHelper.runUpdate("array host paths", new Runnable() {
                public void run() {
                    try {
                        // getHostPaths here is the outer method; the inner class calls it through
                        // its enclosing instance. Failures are swallowed, so the hosts simply stay
                        // uncached.
                        getHostPaths(hostPortWWNs);
                    } catch (Throwable t) {
                        // Errors are ignored
                    }
                }
            });
        }
        
        /**
         * Returns the live map, not a copy; changes through it alter what queryAttributes returns.
         */
        Map<ArrayAttribute, List<String>> getCachedAttributes() 
        {
            return attributes;
        }

        /**
         * Drops the disk from the ID map and from allDisks if that list is loaded, then drops each
         * of the disk's known paths from pathsByIdentifier. The pathsByDisk and pathsByHostWWN
         * entries are not touched here.
         */
        void updateDiskDeleted(CachedArrayDiskImpl disk) 
        {
            // Remove from the disks by identifier map
            String diskID = disk.getIdentifier();
            disksByIdentifier.remove(diskID);
            if (allDisks != null) {
                allDisks.remove(disk);
            }
            
            // Remove the disk's paths from the paths by identifier map
            List<CachedArrayDiskPresentationPathImpl> paths = 
                getPathsByDisk(disk);
            // A disk whose paths were never loaded has nothing in pathsByIdentifier to remove
            // through this route.
            if (paths != null) {
                for (CachedArrayDiskPresentationPathImpl path : paths) {
                    updateDiskUnpresented(path);
                }
            }
        }

        void updateDiskAdded(CachedArrayDiskImpl disk) 
        {
            // Add to the disks by identifier map
            String diskID = disk.getIdentifier();
            // put replaces any wrapper already stored under the same ID with this one.
            disksByIdentifier.put(diskID, disk);
            // allDisks is only extended when it is loaded; a null list stays null, so the next
            // full query still fetches everything. The contains check prevents adding the disk
            // twice.
            if (allDisks != null && !allDisks.contains(disk)) {
                allDisks.add(disk);
            }
        }

        /**
         * Remove an unpresented path from the cache
         * @param updatedPath
         */
        void updateDiskUnpresented(ArrayDiskPresentationPath updatedPath)
        {
            // Remove from the paths by identifier map
            String id = makeID(updatedPath.getArrayPortWWN(),
                               updatedPath.getHostPortWWN(), 
                               updatedPath.getLUN());
            pathsByIdentifier.remove(id);
        }
    }
    
    /**
     * Replaced by clearCache and repopulateCache and set to null by setInvalid; methods that start
     * with an isInvalid check never reach it in that state.
     */
    private Cache cache = new Cache();
    /**
     * Once true it is never reset here; the object then only forwards.
     */
    private boolean isInvalid = false;
    /**
     * Returned as-is by getNewValidArray when set.
     */
    private CachedArrayImpl newValidArray = null;

    public CachedArrayImpl(CachedArrayFactoryImpl arrayFactory, Array array)
    {
        this.arrayFactory = arrayFactory;
        this.array = array;
    }
    
    Cache getCache() 
    {
        return cache;
    }
    /**
     * Every value is fetched again lazily on next use, and stored failures are forgotten too.
     */
    void clearCache() 
    {
        cache = new Cache();
    }
    /**
     * Installs a Cache built elsewhere; its contents are used as they are.
     */
    void repopulateCache(Cache newCache) 
    {
        cache = newCache;
    }
    /**
     * The cache's references are replaced first, then the factory reference, both through the same
     * RepopulateMap.
     */
    void updateReferences(RepopulateMap map) 
    {
        cache.updateReferences(map);
        this.arrayFactory = map.replace(this.arrayFactory);
    }
    /**
     * Nulling the cache makes any later direct cache use fail, so the methods that check isInvalid
     * first forward to getNewValidArray instead.
     */
    void setInvalid()  
    {
        isInvalid = true;
        cache = null;
    }
    Array getWrappedObject() 
    {
        return array;
    }

    /**
     * Finds the replacement by asking the factory for an array with the same name. The name comes
     * from the wrapped array, not from the cleared cache.
     */
    CachedArrayImpl getNewValidArray() throws ArrayCommunicationException  
    {
        if (newValidArray != null) {
            return newValidArray;
        }
        String name = null;
        try {
            name = array.getName();
            return arrayFactory.getArray(name);
        } catch (Throwable t) {
            // The name stays null if getName itself threw, so the message shows "<Unknown>"
            // instead of a name.
            String shortMsg = "Array " + ((name == null) ? "<Unknown>" : name) + 
                                         " may no longer be valid.";
            String longMsg = t.getMessage();
            LoggingHelper.logThrowable(Severity.WARNING, shortMsg, longMsg, t);
            // The logged text is fixed English, while the thrown message comes from the localized
            // string table.
            String msg = InternationalHelper.getInternationString(
                InternationalStringConstants.CachedArrayImpl_ArrayNotValidError,
                ((name == null) ? "<Unknown>" : name));
            throw new ArrayCommunicationException(msg, t);
        }
    }
    /**
     * Used by the interface methods whose signatures declare no checked exception, such as getName
     * and getType, so the failure is rethrown as a RuntimeException with the same message and
     * cause.
     */
    CachedArrayImpl getNewValidArrayNoException() 
    {
        try {
            return getNewValidArray();
        } catch (ArrayCommunicationException e) {
            throw new RuntimeException (e.getMessage(), e);
        }
    }
    CachedArrayFactoryImpl getArrayFactory() 
    {
        return arrayFactory;
    }

    /**
     * Check pair status of the disk pairs represented by disks in sourceDisks
     * and targetDisks, and return a list of disks whose replicas are pairs.
     */
    public List<? extends ArrayDisk> checkPairStatus(List<? extends ArrayDisk> sourceDisks,
                                                     List<? extends ArrayDisk> targetDisks)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        // The pair lists are passed on unchanged; the replacement array unwraps them itself.
        if (isInvalid) {
            return getNewValidArray().checkPairStatus(sourceDisks, targetDisks);
        }
        // Disks whose pair status is known to be true, collected in sourceDisks order.
        List<ArrayDisk> existingClones = new ArrayList<ArrayDisk>();
        List<ArrayDisk> apiSourceDisks = new ArrayList<ArrayDisk>();
        List<ArrayDisk> apiTargetDisks = new ArrayList<ArrayDisk>();
        // Both lists must be the same length and hold CachedArrayDiskImpl; otherwise a cast or an
        // index throws before anything is sent.
        for (int i = 0; i < sourceDisks.size(); i++) {
            CachedArrayDiskImpl sourceDisk = (CachedArrayDiskImpl) sourceDisks.get(i);
            CachedArrayDiskImpl targetDisk = (CachedArrayDiskImpl) targetDisks.get(i);
            // A stored false drops the pair without asking; only unknown pairs (null) go to the
            // wrapped array.
            Boolean pairExists = cache.getCheckPairStatusResult(sourceDisk, targetDisk);
            if (pairExists == null) {
                // The wrapped array receives the raw disks behind the wrappers, in the same pair
                // order.
                apiSourceDisks.add(sourceDisk.getWrappedObject());
                apiTargetDisks.add(targetDisk.getWrappedObject());
            }
            else if (pairExists == true) {
                existingClones.add(sourceDisk);
            }
        }
        // If every pair was already cached, the wrapped array is not called at all.
        if (apiSourceDisks.size() > 0) {
            // Checks the failure stored for exactly this set of unknown pairs before calling the
            // wrapped array.
            cache.getCheckPairStatusResultException(apiSourceDisks, apiTargetDisks);
            try {
                List<? extends ArrayDisk> diskList = 
                    array.checkPairStatus(apiSourceDisks, apiTargetDisks);
                List<ArrayDisk> cachedDisks = new ArrayList<ArrayDisk>();
                // A null answer is treated like an empty list; each returned disk is mapped to its
                // shared wrapper.
                for (ArrayDisk disk : (diskList == null ? Collections.<ArrayDisk>emptyList() : diskList)) {
                    cachedDisks.add(cache.getDisk(disk));
                }
                // With no new answers, the result is just the pairs already known to be true.
                if (diskList == null || diskList.size() == 0) {
                    // Nothing new to add; keep existingClones
                }
                else if (existingClones.size() == 0) {
                    // Use entire contents
                    existingClones.addAll(cachedDisks);
                }
                else {
                    // Merge two lists.  Both lists are subsets of sourceDisks,
                    // so merge them to retain the order of sourceDisks.
                    List<ArrayDisk> allClones = new ArrayList<ArrayDisk>();
                    // Example: sources [A, B, C], A cached as true, B and C unknown, and the
                    // wrapped array returns [C]; the merge gives [A, C]. contains compares with
                    // equals.
                    for (ArrayDisk disk : sourceDisks) {
                        if (existingClones.contains(disk) ||
                               cachedDisks.contains(disk)) {
                            allClones.add((CachedArrayDiskImpl) disk);
                        }
                    }
                    // Replaces the unordered concatenation with the list ordered by source.
                    existingClones = allClones;
                }
            }
            catch (ArrayCommunicationException ace) {
                // The failure is stored under the pairs actually sent, so the same unknown pairs
                // fail fast next time.
                cache.setCheckPairStatusResultException(apiSourceDisks,
                                                        apiTargetDisks, ace);
                
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.checkPairStatus(...) " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return existingClones;
    }

    /**
     * Perform the post-suspend clone clean-up on the wrapped array.
     */
    public void cleanupPostSuspendClone(List<? extends ArrayDisk> sourceDisks,
                                        List<? extends ArrayDisk> targetDisks,
                                        ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        // The three cleanup methods only unwrap the disks and forward; they neither read nor
        // update the cache.
        if (isInvalid) {
            getNewValidArray().cleanupPostSuspendClone(sourceDisks, targetDisks, cloneType);
            return;
        }
        array.cleanupPostSuspendClone(unwrapDisks(sourceDisks), 
                                      unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Perform the pre-suspend clone clean-up on the wrapped array.
     */
    public void cleanupPreSuspendClone(List<? extends ArrayDisk> sourceDisks,
                                       List<? extends ArrayDisk> targetDisks,
                                       ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().cleanupPreSuspendClone(sourceDisks, targetDisks, cloneType);
            return;
        }
        array.cleanupPreSuspendClone(unwrapDisks(sourceDisks), 
                                     unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Perform the suspend clone clean-up on the wrapped array.
     */
    public void cleanupSuspendClone(List<? extends ArrayDisk> sourceDisks,
                                    List<? extends ArrayDisk> targetDisks,
                                    ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().cleanupSuspendClone(sourceDisks, targetDisks, 
                                                   cloneType);
            return;
        }
        array.cleanupSuspendClone(unwrapDisks(sourceDisks), 
                                  unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Create new Array Disk(s) on the Array.
     */
    public List<? extends ArrayDisk> createArrayDisks(List<Map<DiskPropertyType, String>> properties)
        throws ArrayCommunicationException, DiskCreationException, 
        UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().createArrayDisks(properties);
        }
        // The operation is logged at start and end, around the wrapped call; the cache update that
        // follows is logged separately.
        CacheLoggingHelper.logOperationStart(arrayFactory, this, properties);
        List<CachedArrayDiskImpl> disks = 
        wrapDisks(array.createArrayDisks(properties));
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, properties);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, properties);
        // Runs only if the wrapped call returned without throwing; a failed create leaves the
        // cache untouched.
        CacheProvisioningHelper.diskCreated(disks);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, properties);
        return disks;
    }

    /**
     * Create new clones of the Array Disks in sourceDisks.
     */
    public List<? extends ArrayDisk> createClone(List<? extends ArrayDisk> sourceDisks,
                                                 ArrayReplicationType cloneType,
                                                 List<Map<DiskPropertyType, String>> properties)
        throws ArrayCommunicationException, LicenseValidationException 
    {
        if (isInvalid) {
            return getNewValidArray().createClone(sourceDisks, cloneType, properties);
        }
        List<CachedArrayDiskImpl> clones;
        
        CacheLoggingHelper.logOperationStart(arrayFactory, this, sourceDisks, cloneType, properties);
        // Sources are unwrapped for the call, and the returned clones are wrapped and registered.
        clones = wrapDisks(array.createClone(unwrapDisks(sourceDisks), cloneType, properties));
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, sourceDisks, cloneType, properties);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, sourceDisks, cloneType, properties);
        CacheProvisioningHelper.cloneCreated(clones);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, sourceDisks, cloneType, properties);
        return clones;
    }

    public void delete(List<? extends ArrayDisk> disks, ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().delete(disks, cloneType);
            return;
        }
        // The cache update happens only after the wrapped delete has succeeded.
        CacheLoggingHelper.logOperationStart(arrayFactory, this, disks, cloneType);
        array.delete(unwrapDisks(disks), cloneType);
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, disks, cloneType);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, disks, cloneType);
        // wrapDisks looks each disk up by identifier, so the helper receives the cache's own
        // instances.
        CacheProvisioningHelper.disksDeleted(wrapDisks(disks));
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, disks, cloneType);
    }

    /**
     * Assign Address to a Disk so that it can be seen from the host with WWN
     * addresses in hostPortWWNs
     */
    public List<CachedArrayDiskImpl> present(List<WWN> hostPortWWNs,
                                             List<? extends ArrayDisk> disks,
                                             List<Long> luns) 
        throws ArrayCommunicationException, LicenseValidationException 
    {
        // Passes no path attributes and false, so existing presentations are not replaced.
        return present(hostPortWWNs, disks, luns, null, false);
    }

    /**
     * Assign Address to a Disk so that it can be seen from the host with WWN
     * addresses in hostPortWWNs
     * @param isReplaceExisting
     *              Passed to the wrapped array: if true, existing
     *              presentations of the disks to the host ports are replaced.
     */
    public List<CachedArrayDiskImpl> present(List<WWN> hostPortWWNs,
                                             List<? extends ArrayDisk> disks,
                                             List<Long> luns,
                                             List<Map<ArrayDiskPresentationPathAttribute, List<String>>> attrs,
                                             boolean isReplaceExisting) 
        throws ArrayCommunicationException, LicenseValidationException 
    {
        if (isInvalid) {
            return getNewValidArray().present(hostPortWWNs, disks, luns, attrs, isReplaceExisting);
        }
        List<CachedArrayDiskImpl> presentedDisks;
        
        // Only the logging gets the unfiltered hostPortWWNs; the wrapped call gets the filtered
        // list.
        CacheLoggingHelper.logOperationStart(arrayFactory, this, hostPortWWNs, disks, luns);
        // Drops any requested host port this array does not list. For example, a request for [h1,
        // h9] on an array that lists only h1 sends [h1] and logs the change.
        List<WWN> filteredHostPortWWNs = filterHostPortWWNs(hostPortWWNs, "present");
        presentedDisks = 
            wrapDisks(array.present(filteredHostPortWWNs, unwrapDisks(disks), 
                                    luns, attrs, isReplaceExisting));
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, hostPortWWNs, disks, luns);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, hostPortWWNs, disks, luns);
        // Each input disk is cast to CachedArrayDiskImpl; a raw disk here throws
        // ClassCastException.
        List<CachedArrayDiskImpl> cachedDisks =
            new ArrayList<CachedArrayDiskImpl>(disks.size());
        for (ArrayDisk disk : disks) {
            cachedDisks.add((CachedArrayDiskImpl) disk);
        }
        // The helper receives the full requested host list, not the filtered one.
        CacheProvisioningHelper.disksPresented(
            this, hostPortWWNs, cachedDisks);        
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, hostPortWWNs, disks, luns);
        return presentedDisks;
    }

    /**
     * Return a map of each disk to a copy of its existing presentation paths.
     * An exception encountered for a disk will cause a List with only the
     * exception to be stored for that disk.
     * @param disks
     * @return A Map of each disk to its paths, or to a List holding the
     *         Throwable for any disk for which getting paths failed.
     */
    private Map<CachedArrayDiskImpl, List<Object>> createDiskToPathsMap(List<CachedArrayDiskImpl> disks) {
        // Keys are the wrappers and values are copies, so the snapshot stays fixed while the
        // unpresent changes the cache.
        Map<CachedArrayDiskImpl, List<Object>> pathsByDisk =
            new HashMap<CachedArrayDiskImpl, List<Object>>();
        
            for (CachedArrayDiskImpl disk : disks) {
            try {
                List<CachedArrayDiskPresentationPathImpl> paths =
                    disk.getPresentationPaths();
                // A null path list is stored as empty, so every key maps to a list.
                if (paths == null) {
                    paths = Collections.emptyList();
                }
                pathsByDisk.put(disk, new ArrayList<Object>(paths));
            } catch (Throwable th) {
                List<Object> pathList = new ArrayList<Object>();
                pathList.add(th);
                final String logTitle = "Problem occurred while building " +
                	"disk presentation path map in " +
                	"CachedArrayImpl.createDiskToPathsMap";
                LoggingHelper.logThrowable(logTitle, th);
                pathsByDisk.put(disk, pathList);
            }
        }
        return pathsByDisk;
    }

    /**
     * Return the requested host port WWNs that this array lists, for present
     * or unpresent (named by operation in the log message).
     */
    private List<WWN> filterHostPortWWNs(List<WWN> hostPortWWNs, String operation)
        throws ArrayCommunicationException
    {
        // Works on a copy, so the caller's list is not changed by retainAll.
        List<WWN> filteredHostPortWWNs = new ArrayList<WWN>(hostPortWWNs);
        // getHostPortWWNs may call the wrapped array on a cache miss and can throw
        // ArrayCommunicationException.
        filteredHostPortWWNs.retainAll(getHostPortWWNs());
        // A size difference is the only sign that something was removed; it is logged at
        // INFORMATION and not treated as an error.
        if (filteredHostPortWWNs.size() != hostPortWWNs.size()) {
            String shortMsg = "Host port WWNs for " + operation + " have been filtered";
            String longMsg = "Original requested host ports: " + hostPortWWNs + ".  " +
                "Filtered requested host ports: " + filteredHostPortWWNs + ".";
            LoggingHelper.log(Severity.INFORMATION, shortMsg, 
                              longMsg, null);
        }
        return filteredHostPortWWNs;
    }
    /**
     * Unpresent the disks from the given host port WWNs
     */
    public void unpresent(List<WWN> hostPortWWNs, List<? extends ArrayDisk> disks)
        throws ArrayCommunicationException, LicenseValidationException 
    {
        // Passes false, which the overload forwards to the wrapped array as pathsOnly.
        unpresent(hostPortWWNs, disks, false);
    }

    /**
     * Unpresent the disks from the given host port WWNs
     * @param pathsOnly
     *              Passed to the wrapped array: if true, only the paths are
     *              removed.
     */
    public void unpresent(List<WWN> hostPortWWNs, List<? extends ArrayDisk> disks,
                          boolean pathsOnly)
        throws ArrayCommunicationException, LicenseValidationException 
    {
        if (isInvalid) {
            getNewValidArray().unpresent(hostPortWWNs, disks, pathsOnly);
            return;
        }
        // Record the current paths of each disk before unpresenting.  Use
        // Objects instead of specifically CachedArrayDiskPresentationPathImpl
        // because exceptions may be inserted into these lists.
        Map<CachedArrayDiskImpl, List<Object>> pathsByDisk =
            createDiskToPathsMap((List<CachedArrayDiskImpl>)wrapDisks(disks));
        
        CacheLoggingHelper.logOperationStart(arrayFactory, this, disks);
        // Like present, the wrapped call gets only host ports this array lists, while the helper
        // still gets the full request.
        List<WWN> filteredHostPortWWNs = filterHostPortWWNs(hostPortWWNs, "unpresent");

        array.unpresent(filteredHostPortWWNs, unwrapDisks(disks), pathsOnly);
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, disks);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, disks);
        List<CachedArrayDiskImpl> cachedDisks =
            new ArrayList<CachedArrayDiskImpl>(disks.size());
        for (ArrayDisk disk : disks) {
            cachedDisks.add((CachedArrayDiskImpl) disk);
        }
        // Gets the snapshot, in which a disk's list may hold a Throwable instead of paths.
        CacheProvisioningHelper.disksUnpresented(
            this, hostPortWWNs, cachedDisks, pathsByDisk);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, disks);
    }

    /**
     * Return a list of managment servers marked as "active"
     */
    public List<? extends ArrayManagementServer> getActiveManagementServers()
    {
        if (isInvalid) {
            // The declared signature has no checked exception, so a failed lookup surfaces as
            // RuntimeException.
            return getNewValidArrayNoException().getActiveManagementServers();
        }
        List<CachedArrayManagementServerImpl> servers = cache.getActiveManagementServers();
        if (servers == null) {
            // No exception checking needed
            servers = arrayFactory.wrapServers(array.getActiveManagementServers());
            cache.setActiveManagementServers(servers);
        }
        return servers;
    }

    /**
     * Return the Controller with the specified controllerID
     */
    public CachedArrayControllerImpl getArrayController(String controllerID)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayController(controllerID);
        }
        // Uses the ID map; a hit returns without calling the wrapped array.
        CachedArrayControllerImpl controller =
            cache.getControllerByID(controllerID);
        if (controller == null) {
            // On a miss, the failure stored for this ID is checked first.
            cache.getControllerByIDException(controllerID);
            try {
                // The result is registered by ID through getController, so later lookups by ID
                // hit.
                controller = 
                    cache.getController(array.getArrayController(controllerID));
            }
            catch (ArrayCommunicationException ace) {
                cache.setControllerByIDException(controllerID, ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getArrayController(" +
                                           controllerID + ") " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return controller;
    }

    /**
     * Return the Controller with a port with the specified WWN
     */
    public CachedArrayControllerImpl getArrayController(WWN arrayPortWWN)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayController(arrayPortWWN);
        }
        // Port-WWN lookups use their own map, which is filled only after a successful wrapped
        // call.
        CachedArrayControllerImpl controller =
            cache.getControllerByWWN(arrayPortWWN);
        if (controller == null) {
            cache.getControllerByPortWWNException(arrayPortWWN);
            try {
                // Registers the controller by its ID and then links the port WWN to the same
                // instance.
                controller = 
                    cache.getController(array.getArrayController(arrayPortWWN));
                cache.putControllerByWWN(arrayPortWWN, controller);
            } catch (ArrayCommunicationException ace) {
                cache.setControllerByPortWWNException(arrayPortWWN, ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getArrayController(" +
                                           arrayPortWWN + ") " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return controller;
    }
    
    /**
     * Return all controllers in the array.
     */
    public List<CachedArrayControllerImpl> getArrayControllers()
        throws UnsupportedOperationException, ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayControllers();
        }
        // A null list means never fetched; an empty list is returned as cached.
        List<CachedArrayControllerImpl> controllers = cache.getAllControllers();
        if (controllers == null) {
            cache.getAllControllersException();
            try {
                // Each controller is wrapped by ID, so instances are shared with the
                // single-controller lookups.
                controllers = wrapControllers(array.getArrayControllers());
                cache.setAllControllers(controllers);
            }
            catch (ArrayCommunicationException ace) {
                cache.setAllControllersException(ace);
                
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getArrayControllers() " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return controllers;
    }
    
    /**
     * Return the controllers which have ports with the specified WWNs
     */
    public List<CachedArrayControllerImpl> getArrayControllers(List<WWN> arrayPortWWNs)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayControllers(arrayPortWWNs);
        }
        // Collects cached hits in request order; it is returned as-is when every WWN was cached.
        List<CachedArrayControllerImpl> controllers = 
            new ArrayList<CachedArrayControllerImpl>();
        Map<WWN, CachedArrayControllerImpl> controllerMap = 
            new HashMap<WWN, CachedArrayControllerImpl>();
        List<WWN> noCacheArrayPortWWNs = new ArrayList<WWN>();
        List<WWN> hasCacheArrayPortWWNs = new ArrayList<WWN>();
        // Splits the request into cache hits and misses. Each miss first has its single-WWN stored
        // failure checked.
        for (WWN arrayPortWWN : arrayPortWWNs) {
            CachedArrayControllerImpl controller =
                cache.getControllerByWWN(arrayPortWWN);
            if (controller != null) {
                hasCacheArrayPortWWNs.add(arrayPortWWN);
                controllers.add(controller);
                controllerMap.put(arrayPortWWN, controller);
            }
            else {        
                cache.getControllerByPortWWNException(arrayPortWWN);
                noCacheArrayPortWWNs.add(arrayPortWWN);
            }
        }
        // Returns without calling the wrapped array when every WWN hit the cache.
        if (noCacheArrayPortWWNs.size() == 0) {
            // Everything is cached; return
            return controllers;
        }
        
        try {
            // Only the missing WWNs are sent to the wrapped array.
            List<? extends ArrayController> defaultControllers = array.getArrayControllers(noCacheArrayPortWWNs);
            List<CachedArrayControllerImpl> wrappedControllers = wrapControllers(defaultControllers);
            // Pairs the i-th returned controller with the i-th missing WWN, so the wrapped array
            // must answer one controller per WWN, in request order. Example: request [w1, w2, w3]
            // with w2 cached sends [w1, w3] and maps result 0 to w1 and result 1 to w3.
            for (int i = 0; i < noCacheArrayPortWWNs.size(); i++) {
                WWN noCache = noCacheArrayPortWWNs.get(i);
                CachedArrayControllerImpl cachedController = wrappedControllers.get(i);
                // Each pairing is stored, so later calls for the same WWN hit the cache.
                cache.putControllerByWWN(noCache, cachedController);
                controllerMap.put(noCache, cachedController);
            }
            
            List<CachedArrayControllerImpl> returnControllers =
                new ArrayList<CachedArrayControllerImpl>();
            
            // Rebuilds the answer in the caller's order from the map; a WWN requested twice
            // appears twice.
            for (WWN arrayPortWWN : arrayPortWWNs) {
                CachedArrayControllerImpl controller = 
                    controllerMap.get(arrayPortWWN);
                returnControllers.add(controller);
            }
            return returnControllers;
        }
        catch (ArrayCommunicationException ace) {
            // The failure is stored under the sorted list of missing WWNs, not under each WWN.
            cache.setControllersByPortWWNsException(noCacheArrayPortWWNs, ace);
            LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                       "The method " +
                                       "Array.getArrayControllers(" +
                                       noCacheArrayPortWWNs + ") threw an " +
                                       "exception. The exception will be " +
                                       "cached.", ace);
            throw ace;
        }
    }

    /**
     * @inheritDoc
     *
     * The results are not cached; the wrapped array is queried every time.
     */
    public Map<ArrayReplicationType, Integer> getAvailableReplicationTypes(
        List<ArrayDisk> sourceDisks)
        throws ArrayCommunicationException 
    {
        // Unwraps the disks and forwards every time; it does not check isInvalid.
        return array.getAvailableReplicationTypes(unwrapDisks(sourceDisks));
    }

    /**
     * Return the Array Disk with the specified identifier.
     */
    public CachedArrayDiskImpl getArrayDisk(String identifier)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayDisk(identifier);
        }
        // A hit returns the shared wrapper without calling the wrapped array.
        CachedArrayDiskImpl disk = cache.getDiskByID(identifier);
        if (disk == null) {
            cache.getDiskException(identifier);
            try {
                // The result is registered through getDisk, which also preloads the disk's
                // supported attributes.
                disk = cache.getDisk(array.getArrayDisk(identifier));
            }
            catch (ArrayCommunicationException ace) {
                cache.setDiskException(identifier, ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getArrayDisk(" + identifier +
                                           ") threw an exception. The " +
                                           "exception will be cached.", ace);
                throw ace;
            }
        }
        return disk;
    }

 
    /**
     * Return the Array Disk with the specified identifiers.
     */
    public List<CachedArrayDiskImpl> getArrayDisks(List<String> diskIDs)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayDisks(diskIDs);
        }
        // Holds each cache hit while the loop runs; it is reused on each pass.
        CachedArrayDiskImpl disk;    // Disk found in cache
        List<Integer> missingDiskIndexes = new ArrayList<Integer>();
        List<String> missingDiskIDs = new ArrayList<String>();
        // empty disks list to replace cache-missed ones
        List<CachedArrayDiskImpl> disks = new ArrayList<CachedArrayDiskImpl>();
        // Hits go into disks in request order; misses record their position and ID, after the
        // single-ID stored failure for that ID is checked.
        for (int i = 0; i < diskIDs.size(); i++) {
            String id = diskIDs.get(i);
            disk = cache.getDiskByID(id);
            if (disk != null) {
                // Save disk and index
                disks.add(disk);
            }
            else {
                // Save vendor disk id and index
                cache.getDiskException(id);
                missingDiskIndexes.add(i);
                missingDiskIDs.add(id);
            }
        }
        if (missingDiskIDs.size() > 0) {
            // Then the failure stored for the whole list of missing IDs is checked.
            cache.getDiskException(missingDiskIDs);
            try {
                List<CachedArrayDiskImpl> missingDisks = wrapDisks(array.getArrayDisks(missingDiskIDs));
                // When nothing hit the cache, the wrapped result already is the answer, in request
                // order.
                if (disks.size() == 0) {
                    // Everything missed the cache; skip work
                    disks = missingDisks;
                }
                else {
                    // Insertions happen in ascending index order, so each disk lands at its final
                    // position. Example: IDs [a, b, c] with only b missing: disks [A, C], then
                    // inserting B at 1 gives [A, B, C].
                    for (int i = 0; i < missingDiskIndexes.size(); i++) {
                        disks.add(missingDiskIndexes.get(i), missingDisks.get(i));
                    }
                }
            } catch (ArrayCommunicationException ace) {
                // The failure is stored under the sorted list of missing IDs, so the same set of
                // misses fails fast on retry.
                cache.setDiskException(missingDiskIDs, ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method Array.getArrayDisks(" +
                                           missingDiskIDs  + ") threw an " +
                                           "exception. The exception will be " +
                                           "cached.", ace);
                throw ace;
            }
        }
        return disks;
    }
    /**
     * Return all Disks on the Array.
     */
    public List<CachedArrayDiskImpl> getArrayDisks()
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayDisks();
        }
        // A null list means never fetched; after updateDiskAdded or updateDiskDeleted, the list
        // reflects those changes.
        List<CachedArrayDiskImpl> disks = cache.getAllDisks();
        if (disks == null) {
            cache.getAllDisksException();
            try {
                // Wrapping registers every disk by ID and preloads its attributes, so a full
                // listing also fills the single-disk lookups.
                disks = wrapDisks(array.getArrayDisks());
                cache.setAllDisks(disks);
            } catch (ArrayCommunicationException ace) {
                cache.setAllDisksException(ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getArrayDisks() " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return disks;
    }
    /**
     * Return a list of Array Port WWNs.
     */
    public List<WWN> getArrayPortWWNs()
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayPortWWNs();
        }
        // Returns the cached list itself, so callers share it.
        List<WWN> arrayPortWWNs = cache.getAllArrayPortWWNs();
        if (arrayPortWWNs == null) {
            cache.getAllArrayPortWWNsException();
            try {
                // The WWN list is stored as the wrapped array returned it, with no copy.
                arrayPortWWNs = array.getArrayPortWWNs();
                cache.setAllArrayPortWWNs(arrayPortWWNs);
            } catch (ArrayCommunicationException ace) {
                cache.setAllArrayPortWWNsException(ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getArrayPortWWNs() " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return arrayPortWWNs;
    }
    /**
     * Return an Array Port with the specified WWN.  If there is no such Array
     * Port, throw an exception.
     */
    public CachedArrayPortImpl getArrayPort(WWN arrayPortWWN)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayPort(arrayPortWWN);
        }
        // Hits come from portsByIdentifier, which wrapPorts also fills, so a full port listing
        // makes later single lookups hits.
        CachedArrayPortImpl arrayPort = cache.getPortByID(arrayPortWWN);
        if (arrayPort == null) {
            cache.getPortException(arrayPortWWN);
            try {
                arrayPort = cache.getPort(array.getArrayPort(arrayPortWWN));
            }
            catch (ArrayCommunicationException ace) {
                cache.setPortException(arrayPortWWN, ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
                                           "The method " +
                                           "Array.getArrayPort(" + 
                                           arrayPortWWN.toString() + ") " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return arrayPort;
    }
    /**
     * Return a list of Array Ports.
     */
    public List<CachedArrayPortImpl> getArrayPorts()
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getArrayPorts();
        }
        List<CachedArrayPortImpl> arrayPorts = cache.getAllArrayPorts();
        if (arrayPorts == null) {
            cache.getAllArrayPortsException();
            try {
                // Each port is wrapped through getPort and shared with the single-port lookups.
                arrayPorts = wrapPorts(array.getArrayPorts());
                cache.setAllArrayPorts(arrayPorts);
            } catch (ArrayCommunicationException ace) {
                cache.setAllArrayPortsException(ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getArrayPorts() " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return arrayPorts;
    }
    /**
     * Return a list of Processor Identifiers for the Controllers of this Array.
     */
    public List<String> getProcessorIdentifiers() throws ArrayCommunicationException {
        if (isInvalid) {
            return getNewValidArray().getProcessorIdentifiers();
        }
        List<String> processorIDs = cache.getAllProcessorIdentifiers();
        if (processorIDs == null) {
            cache.getAllProcessorIdentifiersException();
            try {
                processorIDs = array.getProcessorIdentifiers();
                cache.setAllProcessorIdentifiers(processorIDs);
            } catch (ArrayCommunicationException ace) {
                cache.setAllProcessorIdentifiersException(ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
                                           "The method " +
                                           "Array.getProcessorIdentifiers() " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        // Returns a copy, so a caller changing the list cannot change the cached one.
        return (processorIDs != null) ? new ArrayList<String>(processorIDs)
                                      : null;
    }

    /**
     * Get a list of steps required by the clone operation.
     */
    public List<CloneStepRequirement> getCloneStepRequirements(List<? extends ArrayDisk> sourceDisks,
                                                               ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().getCloneStepRequirements(sourceDisks, cloneType);
        }
        // Not cached; the wrapped array is asked every time.
        return array.getCloneStepRequirements(unwrapDisks(sourceDisks), cloneType);
    }

    /**
     * Return a List of all ArrayDiskPresentationPath associated with disk.
     */
    public List<CachedArrayDiskPresentationPathImpl> getDiskPaths(List<ArrayDisk> sourceDisks)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getDiskPaths(sourceDisks);
        }
        // Collects only disks whose paths are not in pathsByDisk; disks already loaded are not
        // asked again.
        List<CachedArrayDiskImpl> apiDisks = new ArrayList<CachedArrayDiskImpl>();
        for (ArrayDisk disk : sourceDisks) {
            CachedArrayDiskImpl cachedDisk = (CachedArrayDiskImpl) disk;
            if (cache.getPathsByDisk(cachedDisk) == null) {
                apiDisks.add(cachedDisk);
            }
        }
        if (apiDisks.size() > 0) {
            // Checks the failure stored for exactly this set of unloaded disks.
            cache.getPathsByDiskException(apiDisks);
            try {
                List<CachedArrayDiskPresentationPathImpl> newPaths = 
                    wrapPaths(array.getDiskPaths(unwrapDisks(apiDisks)));
                Map<CachedArrayDiskImpl,List<CachedArrayDiskPresentationPathImpl>> pathsByDisk =
                    new HashMap<CachedArrayDiskImpl,List<CachedArrayDiskPresentationPathImpl>>();
                // Starting every requested disk with an empty list lets a disk with no paths be
                // cached as "loaded, none".
                for (CachedArrayDiskImpl disk : apiDisks) {
                    pathsByDisk.put(disk, new ArrayList<CachedArrayDiskPresentationPathImpl>());
                }
                for (CachedArrayDiskPresentationPathImpl path : newPaths) {
                    // Each path is filed under the disk it reports through getArrayDisk, which
                    // must be one of the requested wrappers or the get returns null and throws.
                    pathsByDisk.get(path.getArrayDisk()).add(path);
                }
                // Since a disk with no paths is possible, put all disks in
                for (CachedArrayDiskImpl disk : apiDisks) {
                    cache.putPathsByDisk(disk, pathsByDisk.get(disk));
                }
            } catch (ArrayCommunicationException ace) {
                cache.setPathsByDiskException(apiDisks, ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
                                           "The method " +
                                           "Array.getDiskPaths(...) " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        // Create a new list with all paths for all the requested disks
        List<CachedArrayDiskPresentationPathImpl> paths = new ArrayList<CachedArrayDiskPresentationPathImpl>();
        // Every requested disk is now in pathsByDisk, so addAll gets a list for each; the result
        // concatenates the disks' paths in request order.
        for (ArrayDisk disk : sourceDisks) {
            CachedArrayDiskImpl cachedDisk = (CachedArrayDiskImpl) disk;
            paths.addAll(cache.getPathsByDisk(cachedDisk));
        }
        return paths;        
    }

    /**
     * Return a displayName for this Array
     */
    public String getDisplayName()
    {
        if (isInvalid) {
            return getNewValidArrayNoException().getDisplayName();
        }
        String displayName;
        // The flag, not a null check, decides whether the value is cached, so a null display name
        // is fetched only once.
        if (! cache.isDisplayNameSet()) {
            // No exception checking needed
            displayName = array.getDisplayName();
            cache.setDisplayName(displayName);
        }
        else {
            displayName = cache.getDisplayName();
        }
        return displayName;
    }

    /**
     * Return a List of all ArrayDiskPresentationPath associated with hostPortWWNs.
     */
    public List<CachedArrayDiskPresentationPathImpl> getHostPaths(List<WWN> hostPortWWNs)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().getHostPaths(hostPortWWNs);
        }
        List<WWN> apiWWNs = new ArrayList<WWN>();
        // The stored failure is keyed by the full host list and checked before any cache lookup.
        cache.getHostPathsException(hostPortWWNs);
        try {
            for (WWN hostPortWWN : hostPortWWNs) {
                // Only hosts with no pathsByHostWWN entry are sent to the wrapped array.
                if (cache.getPathsByHostWWN(hostPortWWN) == null) {
                    apiWWNs.add(hostPortWWN);
                }
            }
            if (apiWWNs.size() > 0) {
                List<CachedArrayDiskPresentationPathImpl> newPaths = wrapPaths(array.getHostPaths(apiWWNs));
                Map<WWN,List<CachedArrayDiskPresentationPathImpl>> pathsByHost = 
                    new HashMap<WWN,List<CachedArrayDiskPresentationPathImpl>>();
                for (WWN wwn : apiWWNs) {
                    // Each requested host starts with an empty list, so a host without paths is
                    // cached as "loaded, none".
                    pathsByHost.put(wwn, new ArrayList<CachedArrayDiskPresentationPathImpl>());
                }
                for (CachedArrayDiskPresentationPathImpl path : newPaths) {
                    // Each path is filed by the host WWN it reports, which must be one of the
                    // requested hosts.
                    pathsByHost.get(path.getHostPortWWN()).add(path);
                }
                // Since a host with no paths is possible, put all hosts in
                for (WWN wwn : apiWWNs) {
                    cache.putPathsByHostWWN(wwn, pathsByHost.get(wwn));
                }
            }
            // Create a new list with all paths for all the requested hosts
            List<CachedArrayDiskPresentationPathImpl> paths = new ArrayList<CachedArrayDiskPresentationPathImpl>();
            // Concatenates the per-host lists in request order; a path shared by two requested
            // hosts is not merged here.
            for (WWN hostPortWWN : hostPortWWNs) {
                paths.addAll(cache.getPathsByHostWWN(hostPortWWN));
            }
            return paths;
        }
        catch (ArrayCommunicationException ace) {
            // Stored under the full requested host list, the same key the check at the top reads.
            cache.setHostPathsException(hostPortWWNs, ace);
            LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
                                       "The method Array.getDiskPaths(...) " +
                                       "threw an exception. The exception " +
                                       "will be cached.", ace);
            throw ace;
        }
    }

    /**
     * Return the requested attributes of the given host groups.
     * This method is NOT cached.
     */
    public Map<WWN,List<Map<ArrayHostGroupAttribute, List<String>>>> 
        getArrayHostGroupAttributes(List<WWN> hostGroupIds,
                                    List<ArrayHostGroupAttribute> attributesRequested)
        throws ArrayCommunicationException
    {
        // Passes straight through with no isInvalid check and no caching.
        return array.getArrayHostGroupAttributes(hostGroupIds, 
                                                 attributesRequested);
    }

    public CachedArrayManagementServerImpl getManagementServer(String identifier) 
    {
        if (isInvalid) {
            return getNewValidArrayNoException().getManagementServer(identifier);
        }
        // Let the management server cache handle caching of servers
        CachedArrayManagementServerImpl server = 
            arrayFactory.getCache().getArrayManagementServer(identifier);
        if (server == null) {
            // No exception checking needed
            ArrayManagementServer mServer = 
                array.getManagementServer(identifier);
            server = arrayFactory.getCache().getArrayManagementServer(mServer);
        }
        return server;
    }

    /**
     * Return a name for this Array
     */
    public String getName()
    {
        if (isInvalid) {
            return getNewValidArrayNoException().getName();
        }
        // Null is treated as "not loaded", so an array whose name is null asks the wrapped array
        // on every call.
        String name = cache.getName();
        if (name == null) {
            // No exception checking needed
            name = array.getName();
            cache.setName(name);
        }
        return name;
    }

    /**
     * Get the overall progress of the cloning of the disks in this array
     * which have their sources in sourceDisks and their targets in targetDisks
     */
    public Integer getOverallCopyProgress(List<? extends ArrayDisk> sourceDisks,
                                          List<? extends ArrayDisk> targetDisks)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        // The copy-progress and pair-status methods only unwrap and forward; they are not cached.
        if (isInvalid) {
            return getNewValidArray().getOverallCopyProgress(sourceDisks, targetDisks);
        }
        return array.getOverallCopyProgress(unwrapDisks(sourceDisks), unwrapDisks(targetDisks));
    }

    /**
     * Find out the overall pair status for a set of clones 
     */
    public ArrayReplicationStatus getOverallPairStatus(List<? extends ArrayDisk> sourceDisks,
                                                       List<? extends ArrayDisk> targetDisks)
        throws ArrayCommunicationException, InconsistentGroupStatusException, 
          UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().getOverallPairStatus(sourceDisks, targetDisks);
        }
        return array.getOverallPairStatus(unwrapDisks(sourceDisks), unwrapDisks(targetDisks));
    }

    /**
     * Find out the pair status for a set of clones
     */
    public List<ArrayReplicationStatus> getPairStatus(List<? extends ArrayDisk> sourceDisks,
                                                      List<? extends ArrayDisk> targetDisks)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().getPairStatus(sourceDisks, targetDisks);
        }
        return array.getPairStatus(unwrapDisks(sourceDisks), unwrapDisks(targetDisks));
    }

    /**
     * Get all parking locations of this Array
     */
    public List<String> getParkingLocations() 
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().getParkingLocations();
        }
        List<String> locations = cache.getParkingLocations();
        // A null list is treated as not loaded; no failure is stored, so failures are retried each
        // time.
        if (locations == null) {
            // No exception checking needed
            locations = array.getParkingLocations();
            cache.setParkingLocations(locations);
        }
        return locations;
    }

    /**
     * Return the passive Array Management Servers
     */
    public List<CachedArrayManagementServerImpl> getPassiveManagementServers()
    {
        if (isInvalid) {
            return getNewValidArrayNoException().getPassiveManagementServers();
        }
        // Like the active list, it is wrapped by the factory and cached the first time it is not
        // null.
        List<CachedArrayManagementServerImpl> servers = cache.getPassiveManagementServers();
        if (servers == null) {
            // No exception checking needed
            servers = arrayFactory.wrapServers(array.getPassiveManagementServers());
            cache.setPassiveManagementServers(servers);
        }
        return servers;
    }

    /**
     * Return the presentation path with the specified array port WWN, host
     * port WWN, and LUN
     */
    public CachedArrayDiskPresentationPathImpl getPath(WWN arrayPortWWN,
                                                       WWN hostPortWWN, long lun)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getPath(arrayPortWWN, hostPortWWN, lun);
        }
        // Looks up by the "arrayPort:hostPort:lun" key, which wrapPaths also fills, so paths
        // returned by other path queries make this a hit.
        CachedArrayDiskPresentationPathImpl path = 
            cache.getPathByID(arrayPortWWN, hostPortWWN, lun);
        if (path == null) {
            // The LUN is boxed to Long to build the same key that setPathByIDException uses.
            cache.getPathByIDException(arrayPortWWN, hostPortWWN, lun);
            try {
                // Registers the returned path through getPath so later lookups by these three
                // values hit.
                path = cache.getPath(array.getPath(arrayPortWWN, hostPortWWN, lun));
            }
            catch (ArrayCommunicationException ace) {
                cache.setPathByIDException(arrayPortWWN, hostPortWWN, lun, ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
                                           "The method " +
                                           "Array.getPath(" +
                                           arrayPortWWN + "," +
                                           hostPortWWN + "," + lun +
                                           ") threw an exception. The " +
                                           "exception will be cached.", ace);
                throw ace;
            }
        }
        return path;
    }
    
    /**
     * Return a list of presentation paths for the given host(s) and / or disk(s)
     */
    public List<CachedArrayDiskPresentationPathImpl> getPaths(List<WWN> hostPortWWNs,
                                                              List<ArrayDisk> disks)
        throws ArrayCommunicationException 
    {
        // Try to get the data from the cache by host port WWN, then by disk.
        // If neither is fully cached, get the missing paths from the array.
        if (isInvalid) {
            return getNewValidArray().getPaths(hostPortWWNs, disks);
        }
        // A TreeSet merges paths that compare equal under the paths' natural order, so a path
        // found both by host and by disk appears once.
        SortedSet<CachedArrayDiskPresentationPathImpl> paths =
            new TreeSet<CachedArrayDiskPresentationPathImpl>();
        List<CachedArrayDiskPresentationPathImpl> cachedHostPaths =
            new ArrayList<CachedArrayDiskPresentationPathImpl>();
        List<WWN> noCacheHostWWNs = new ArrayList<WWN>();
        // First pass: for each host with a loaded path list, keep only the paths whose disk is
        // among the requested disks.
        for (WWN hostPortWWN : hostPortWWNs) {
            List<CachedArrayDiskPresentationPathImpl> pathsByWWN = 
                cache.getPathsByHostWWN(hostPortWWN);
            if (pathsByWWN != null) {
                for (CachedArrayDiskPresentationPathImpl p : pathsByWWN) {
                    if (disks.contains(p.getArrayDisk())) {
                        cachedHostPaths.add(p);
                    }
                }
            }
            else {
                noCacheHostWWNs.add(hostPortWWN);
            }
        }
        // If every host was loaded, the host pass alone is the answer and the disk pass is
        // skipped.
        if (noCacheHostWWNs.size() == 0) {
            // Everything was cached; return the cached paths
            return cachedHostPaths;
        }
        
        List<CachedArrayDiskPresentationPathImpl> cachedDiskPaths =
            new ArrayList<CachedArrayDiskPresentationPathImpl>();
        List<CachedArrayDiskImpl> noCacheDisks = new ArrayList<CachedArrayDiskImpl>();
        // Second pass: for each disk with a loaded path list, keep only paths to a requested host.
        for (ArrayDisk disk : disks) {
            CachedArrayDiskImpl cachedDisk = (CachedArrayDiskImpl) disk;
            List<CachedArrayDiskPresentationPathImpl> pathsByDisk = 
                cache.getPathsByDisk(cachedDisk);
            if (pathsByDisk != null) {
                for (CachedArrayDiskPresentationPathImpl p : pathsByDisk) {
                    if (hostPortWWNs.contains(p.getHostPortWWN())) {
                        cachedDiskPaths.add(p);
                    }
                }
            }
            else {
                noCacheDisks.add(cachedDisk);
            }
        }
        // If every disk was loaded, the disk pass alone is the answer, even if some hosts were
        // not.
        if (noCacheDisks.size() == 0) {
            // Everything was cached; return the cached paths
            return cachedDiskPaths;
        }
            
        // Now, get not-already-cached paths from the array
        cache.getPathsException(noCacheHostWWNs, noCacheDisks);
        try {
            paths.addAll(cachedHostPaths);
            paths.addAll(cachedDiskPaths);
            // Adds the fetched paths to both partial results; the TreeSet removes duplicates
            // between the three sources.
            paths.addAll(wrapPaths(array.getPaths(noCacheHostWWNs, 
                                                  unwrapDisks(noCacheDisks))));
        } catch (ArrayCommunicationException ace) {
            // Stored under the missing-hosts and missing-disks key that the check before the call
            // reads.
            cache.setPathsException(noCacheHostWWNs, noCacheDisks, ace);
            LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
                                       "The method " +
                                       "Array.getPath(" +
                                       noCacheHostWWNs + "," +
                                       noCacheDisks + ") threw an " +
                                       "exception. The exception will be " +
                                       "cached.", ace);
            throw ace;
        }

        // Returns the paths in the TreeSet's sorted order, not in request order.
        return new ArrayList<CachedArrayDiskPresentationPathImpl>(paths);
    }

    /**
     * Get a list of ArrayAttributes supported by this Array whose values can be
     * queried
     */
    public List<ArrayAttribute> getSupportedAttributes()
    {
        if (isInvalid) {
            return getNewValidArrayNoException().getSupportedAttributes();
        }
        // The list comes from the factory by array type, so arrays of the same type share it;
        // getType may call the wrapped array the first time.
        return arrayFactory.getSupportedArrayAttributes(getType());
    }

    /**
     * Query all ReplicaGroups
     */
    public List<? extends ArrayReplicaGroup> getReplicaGroups()
        throws ArrayCommunicationException {
        // NOT CACHED
        return array.getReplicaGroups();
    }
    
    /**
     * Query the specified ReplicaGroup
     */ 
    public ArrayReplicaGroup getReplicaGroup(String identifier) throws ArrayCommunicationException {
        // NOT CACHED
        return array.getReplicaGroup(identifier);
    }
    
    /**
     * Returns the properties supported while creating clones of disks in sourceDisks. 
     */
    public List<Map<DiskPropertyType, List<String>>> getSupportedProperties(List<ArrayDisk> sourceDisks,
                                                                     ArrayReplicationType type)
        throws ArrayCommunicationException 
    {
        if (isInvalid) {
            return getNewValidArray().getSupportedProperties(sourceDisks, type);
        }
        // The unchecked copy lets the Cache methods take the list; a raw disk only fails later,
        // when it is used as a wrapper.
        List<CachedArrayDiskImpl> cachedDisks = copyList(sourceDisks);
        List<Map<DiskPropertyType, List<String>>> result = new ArrayList<Map<DiskPropertyType, List<String>>>();
        // Yields one entry per disk, with null where nothing is cached for this replication type.
        List<Map<DiskPropertyType, List<String>>> properties = cache.getSupportedProperties(cachedDisks, type);
        List<Integer> nullIndexes = new ArrayList<Integer>();
        List<CachedArrayDiskImpl> nullDisks = new ArrayList<CachedArrayDiskImpl>();
        // Copies the cached maps into result by position and records each missing position and its
        // disk.
        for (int i = 0; i < cachedDisks.size(); i++) {
            Map<DiskPropertyType, List<String>> diskProperties = properties.get(i);
            result.add(diskProperties);
            if (diskProperties == null) {
                nullIndexes.add(i);
                nullDisks.add(cachedDisks.get(i));
            }
        }
        
        // Only the disks with nothing cached are sent, unwrapped, to the wrapped array.
        List<Map<DiskPropertyType, List<String>>> nullProperties = array.getSupportedProperties(unwrapDisks(nullDisks), type);
        // Pairs the i-th answer with the i-th missing disk, so the wrapped array must answer in
        // request order; each answer goes back to its position in result and into the cache.
        for (int i = 0; i < nullIndexes.size(); i++) {
            Map<DiskPropertyType, List<String>> property = nullProperties.get(i);
            CachedArrayDiskImpl disk = nullDisks.get(i);
            result.set(nullIndexes.get(i), property);
            cache.setSupportedProperties(disk, type, property);
        }

        return array.getSupportedProperties(unwrapDisks(sourceDisks), type);
    }

    /**
     * Get the ArrayType of this Array 
     */
    public ArrayType getType()
    {
        if (isInvalid) {
            return getNewValidArrayNoException().getType();
        }
        // A null type is treated as not loaded; the first call caches the wrapped array's answer.
        ArrayType type = cache.getType();
        if (type == null) {
            // No exception checking needed
            type = array.getType();
            cache.setType(type);
        }
        return type;
    }

    /**
     * Check if this Array supports Resync of ArrayReplicationtypes of type cloneType
     */
    public boolean isCloneResyncSupported(ArrayReplicationType type )
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().isCloneResyncSupported(type);
        }
        // Cached per replication type; the wrapped array returns a primitive boolean, so the
        // stored Boolean is never null.
        Boolean ret = cache.isCloneResyncSupported(type);
        if (ret == null) {
            ret = array.isCloneResyncSupported(type);
            // The previous value returned by the setter is ignored here.
            cache.setCloneResyncSupported(type, ret);
        }
        return ret;
    }

    /**
     * Check if this Array supports Split of ArrayReplicationtypes of type cloneType
     */
    public boolean isCloneSplitSupported(ArrayReplicationType type)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().isCloneSplitSupported(type);
        }
        // Same per-type caching as resync support, in its own map.
        Boolean ret = cache.isCloneSplitSupported(type);
        if (ret == null) {
            ret = array.isCloneSplitSupported(type);
            cache.setCloneSplitSupported(type, ret);
        }
        return ret;
    }

    /**
     * Check if this Array supports ArrayReplicationtypes of type cloneType
     */
    public boolean isCloneSupported(ArrayReplicationType type)
        throws ArrayCommunicationException, UnsupportedOperationException, 
          UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().isCloneSupported(type);
        }
        // Same per-type caching, for plain clone support.
        Boolean ret = cache.isCloneSupported(type);
        if (ret == null) {
            ret = array.isCloneSupported(type);
            cache.setCloneSupported(type, ret);
        }
        return ret;
    }

    /**
     * Check if this Array is managed by a Array Management Server
     */
    public boolean isManagedByManagementServer()
    {
        if (isInvalid) {
            return getNewValidArrayNoException().isManagedByManagementServer();
        }
        // Fetched once; the boolean from the wrapped array is boxed and stored.
        Boolean isManaged = cache.isManagedByManagementServer();
        if (isManaged == null) {
            isManaged = array.isManagedByManagementServer();
            cache.setManagedByManagementServer(isManaged);
        }
        return isManaged;
    }

    /**
     * Return true if advanced provisioning is ready, false otherwise.
     */
    public boolean isReadyToProvision() throws ArrayCommunicationException,
        UnsupportedOperationException {
        if (isInvalid) {
            return getNewValidArray().isReadyToProvision();
        }
        // Not cached, so a change in readiness is seen on the next call.
        return array.isReadyToProvision();
    }

    /**
     * Move Parking Lot from Parking Location from to Parking Location to
     */
    public void moveParkingLot(String from, String to, String lotName, 
                               String newLotName)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().moveParkingLot(from, to, lotName, newLotName);
            return;
        }
        // Parking-lot moves are forwarded only; the cached parking locations are not updated.
        array.moveParkingLot(from, to, lotName, newLotName);
    }

    /**
     * Parks the disks from their current location to the given location.
     */
    public void parkDisks(List<? extends ArrayDisk> disks, String location, String lotName)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().parkDisks(disks, location, lotName);
            return;
        }
        // Parking is forwarded only and does not change any cached disk or path data.
        array.parkDisks(unwrapDisks(disks), location, lotName);
    }

    /**
     * Perform Post-Resync Clone steps 
     */
    public void postResyncClone(List<? extends ArrayDisk> sourceDisks,
                                List<? extends ArrayDisk> targetDisks,
                                ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().postResyncClone(sourceDisks, targetDisks, cloneType);
            return;
        }
        // The resync and split steps are forwarded without touching the cache.
        array.postResyncClone(unwrapDisks(sourceDisks), unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Perform Post-Split Clone steps 
     */
    public void postSplitClone(List<? extends ArrayDisk> targetDisks,
                               ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().postSplitClone(targetDisks, cloneType);
            return;
        }
        array.postSplitClone(unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Perform Post-Suspend Clone steps 
     */
    public void postSuspendClone(List<? extends ArrayDisk> sourceDisks,
                                 List<? extends ArrayDisk> targetDisks,
                                 ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().postSuspendClone(sourceDisks, targetDisks, cloneType);
            return;
        }
        // After the wrapped call succeeds, the target disks are handed to cloneCreated.
        CacheLoggingHelper.logOperationStart(arrayFactory, this, sourceDisks, targetDisks, cloneType);
        array.postSuspendClone(unwrapDisks(sourceDisks), unwrapDisks(targetDisks), cloneType);
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, sourceDisks, targetDisks, cloneType);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, sourceDisks, targetDisks, cloneType);
        // The targets must already be CachedArrayDiskImpl; the cast throws otherwise.
        List<CachedArrayDiskImpl> cachedDisks =
            new ArrayList<CachedArrayDiskImpl>(targetDisks.size());
        for (ArrayDisk disk : targetDisks) {
            cachedDisks.add((CachedArrayDiskImpl) disk);
        }
        CacheProvisioningHelper.cloneCreated(cachedDisks);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, sourceDisks, targetDisks, cloneType);
    }

    /**
     * Perform Pre-Resync Clone steps 
     */
    public void preResyncClone(List<? extends ArrayDisk> sourceDisks,
                               List<? extends ArrayDisk> targetDisks,
                               ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().preResyncClone(sourceDisks, targetDisks, cloneType);
            return;
        }
        // Forwarded only; the cache is not updated for pre-resync or pre-split steps.
        array.preResyncClone(unwrapDisks(sourceDisks), unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Perform Pre-Split Clone steps 
     */
    public void preSplitClone(List<? extends ArrayDisk> targetDisks,
                              ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().preSplitClone(targetDisks, cloneType);
            return;
        }
        array.preSplitClone(unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Perform Pre-Suspend Clone steps and return the resulting disks,
     * which are added to the cache.
     */
    public List<CachedArrayDiskImpl> preSuspendClone(List<? extends ArrayDisk> sourceDisks,
                                         List<? extends ArrayDisk> targetDisks,
                                         ArrayReplicationType cloneType,
                                         List<Map<DiskPropertyType, String>> properties)
        throws ArrayCommunicationException, UnsupportedOperationException, 
        LicenseValidationException 
    {
        if (isInvalid) {
            return getNewValidArray().preSuspendClone(sourceDisks, targetDisks, cloneType, properties);
        }
        
        CacheLoggingHelper.logOperationStart(arrayFactory, this, sourceDisks, targetDisks, cloneType, properties);
        // The disks the wrapped array returns are wrapped and registered, then handed to
        // cloneCreated.
        List<CachedArrayDiskImpl> clones = wrapDisks(array.preSuspendClone(unwrapDisks(sourceDisks), unwrapDisks(targetDisks), cloneType, properties));
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, sourceDisks, targetDisks, cloneType, properties);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, sourceDisks, targetDisks, cloneType, properties);
        CacheProvisioningHelper.cloneCreated(clones);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, sourceDisks, targetDisks, cloneType, properties);
        return clones;
    }

    /**
     * Query the attributes of this Array
     * Return a map of all found attributes.
     */
    public Map<ArrayAttribute, List<String>> queryAttributes(List<ArrayAttribute> arrayAttributes)
        throws ArrayCommunicationException 

    {
        if (isInvalid) {
            return getNewValidArray().queryAttributes(arrayAttributes);
        }
        // Collects values from the cache and the wrapped array into one new map; the attribute
        // cache itself is not returned.
        Map<ArrayAttribute, List<String>> returnAttributes = new HashMap<ArrayAttribute, List<String>>();
        List<ArrayAttribute> noCacheAttributes = new ArrayList<ArrayAttribute>();
        
        // An attribute whose cached value is null counts as missing and is asked for again.
        for (ArrayAttribute attribute : arrayAttributes) {
            List<String> value = cache.getAttribute(attribute);
            if (value != null) {
                returnAttributes.put(attribute, value);
            }
            else {
                noCacheAttributes.add(attribute);
            }
        }
        if (noCacheAttributes.size() > 0) {
            // The failure is keyed by the sorted names of the missing attributes.
            cache.getAttributesException(noCacheAttributes);
            try {
                // Only the missing attributes are sent to the wrapped array.
                Map<ArrayAttribute, List<String>> uncachedValues = array.queryAttributes(noCacheAttributes);
                // Every returned value is cached, even one the caller did not ask for, if the
                // wrapped array includes it.
                cache.setAttributes(uncachedValues);
                returnAttributes.putAll(uncachedValues);
            }
            catch (ArrayCommunicationException ace) {
                // Stored under the missing-attribute key, so the same set fails fast on the next
                // call.
                cache.setAttributesException(noCacheAttributes, ace);

                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.queryAttributes(" +
                                           noCacheAttributes + ") " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return returnAttributes;
    }

    /**
     * Resize the Array Disks in disks to their respective Sizes
     */
    public void resize(List<? extends ArrayDisk> disks, List<Long> sizes)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        // Builds one map per size, holding REQUESTED_CAPACITY as a string. For example, sizes [10,
        // 20] give [{REQUESTED_CAPACITY=[10]}, {REQUESTED_CAPACITY=[20]}], in the same order as
        // disks.
        List<Map<ArrayDiskAttribute, List<String>>> propertyList = new ArrayList<Map<ArrayDiskAttribute, List<String>>>();
        for (Long l : sizes) {
            Map<ArrayDiskAttribute, List<String>> map = new HashMap<ArrayDiskAttribute, List<String>>();
            map.put(ArrayDiskAttribute.REQUESTED_CAPACITY, Collections.singletonList(l.toString()));
            propertyList.add(map);
        }
        if (isInvalid) {
            getNewValidArray().resize(disks, sizes);
            return;
        }
        CacheLoggingHelper.logOperationStart(arrayFactory, this, disks, sizes);
        // The wrapped resize gets the raw Long sizes; the string maps are used only for the cache
        // update.
        array.resize(unwrapDisks(disks), sizes);
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, disks, sizes);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, disks, sizes);
        // The helper gets the cache's disk wrappers and the per-disk capacity maps, paired by
        // position.
        CacheProvisioningHelper.diskResized(wrapDisks(disks), propertyList);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, disks, sizes);
    }

    /**
     * Resynchronize the Array Disks in targetDisks with the sourceDisks
     */
    public void resyncClone(List<? extends ArrayDisk> sourceDisks,
                            List<? extends ArrayDisk> targetDisks,
                            ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().resyncClone(sourceDisks, targetDisks, cloneType);
            return;
        }
        // Resync and split are forwarded only; the cache is unchanged.
        array.resyncClone(unwrapDisks(sourceDisks), unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Split the clones in targetDisks from their sources
     */
    public void splitClone(List<? extends ArrayDisk> targetDisks, ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().splitClone(targetDisks, cloneType);
            return;
        }
        array.splitClone(unwrapDisks(targetDisks), cloneType);
    }

    /**
     * Return true if disks can be parked on this Array, else false
     */
    public boolean supportsParking() throws ArrayCommunicationException {
        if (isInvalid) {
            return getNewValidArray().supportsParking();
        }
        return array.supportsParking();
    }

    /**
     * Create the clones of the Array Disks specified in sourceDisks
     * and return the clone disks.
     * If the method succeded, the created clone was cached.
     */
    public List<CachedArrayDiskImpl> suspendClone(List<? extends ArrayDisk> sourceDisks,
                                                  List<? extends ArrayDisk> targetDisks,
                                                  ArrayReplicationType cloneType,
                                                  List<Map<DiskPropertyType, String>> properties)
        throws ArrayCommunicationException, UnsupportedOperationException, 
        LicenseValidationException 
    {
        if (isInvalid) {
            return getNewValidArray().suspendClone(sourceDisks, targetDisks, cloneType, properties);
        }
        CacheLoggingHelper.logOperationStart(arrayFactory, this, sourceDisks, targetDisks, cloneType, properties);
        // The returned clones are wrapped, which registers them by ID before cloneCreated sees
        // them.
        List<CachedArrayDiskImpl> clones = wrapDisks(array.suspendClone(unwrapDisks(sourceDisks), unwrapDisks(targetDisks), cloneType, properties));
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, sourceDisks, targetDisks, cloneType, properties);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, sourceDisks, targetDisks, cloneType, properties);
        CacheProvisioningHelper.cloneCreated(clones);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, sourceDisks, targetDisks, cloneType, properties);
        return clones;
    }

    /**
     * Unpark the disks from the given location.
     */
    public void unparkDisks(List<? extends ArrayDisk> disks, String location, String lotName)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().unparkDisks(disks, location, lotName);
            return;
        }
        // Unparking is forwarded only, like parkDisks.
        array.unparkDisks(unwrapDisks(disks), location, lotName);
    }

    /**
     * Wait for the synchronization of the clones between sources and the
     * targets in the equivalent positions in targetDisks
     */
    public void waitForCloneSync(List<? extends ArrayDisk> sourceDisks,
                                 List<? extends ArrayDisk> targetDisks,
                                 ArrayReplicationType cloneType)
        throws ArrayCommunicationException, LicenseValidationException 
    {
        if (isInvalid) {
            getNewValidArray().waitForCloneSync(sourceDisks, targetDisks, cloneType);
            return;
        }
        CacheLoggingHelper.logOperationStart(arrayFactory, this, sourceDisks, targetDisks, cloneType);
        // Once the sync wait returns, the targets are handed to cloneCreated so the cache can
        // refresh them.
        array.waitForCloneSync(unwrapDisks(sourceDisks), unwrapDisks(targetDisks), cloneType);
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, sourceDisks, targetDisks, cloneType);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, sourceDisks, targetDisks, cloneType);
        List<CachedArrayDiskImpl> cachedDisks =
            new ArrayList<CachedArrayDiskImpl>(targetDisks.size());
        for (ArrayDisk disk : targetDisks) {
            cachedDisks.add((CachedArrayDiskImpl) disk);
        }
        CacheProvisioningHelper.cloneCreated(cachedDisks);        
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, sourceDisks, targetDisks, cloneType);
    }

    /**
     * Wait for the synchronization of the suspended clones of the disks in
     * sourceDisks
     */
    public void waitForSuspendSync(List<? extends ArrayDisk> sourceDisks,
                                   ArrayReplicationType cloneType)
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            getNewValidArray().waitForSuspendSync(sourceDisks, cloneType);
            return;
        }
        CacheLoggingHelper.logOperationStart(arrayFactory, this, sourceDisks, cloneType);
        // After the wait, the source disks, not targets, are handed to cloneCreated.
        array.waitForSuspendSync(unwrapDisks(sourceDisks), cloneType);
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, sourceDisks, cloneType);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, sourceDisks, cloneType);
        List<CachedArrayDiskImpl> cachedDisks =
            new ArrayList<CachedArrayDiskImpl>(sourceDisks.size());
        for (ArrayDisk disk : sourceDisks) {
            cachedDisks.add((CachedArrayDiskImpl) disk);
        }
        CacheProvisioningHelper.cloneCreated(cachedDisks);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, sourceDisks, cloneType);
    }

    /**
     * Equality depends only on the wrapped arrays, not on the cache contents or the invalid flag.
     */
    public boolean equals(Object o) {
        if (o instanceof CachedArrayImpl) {
            CachedArrayImpl other = (CachedArrayImpl) o;
            return this.array.equals(other.array);
        }
        else {
            return false;
        }
    }
    /**
     * Matches equals by hashing the wrapped array.
     */
    public int hashCode() {
        return array.hashCode();
    }
    /**
     * Orders arrays by name; getName may call the wrapped array and, if the array is invalid,
     * throws RuntimeException when the replacement lookup fails.
     */
    public int compareTo(CachedArrayImpl o) {
        return getName().compareTo(o.getName());
    }
    
    /**
     * The cast is unchecked, so because of type erasure a wrong element type is not caught here
     * but later, where the element is used.
     */
    private static <T> List<T> copyList(List<? super T> list) {

        List<T> resultList = new ArrayList<T>();
        for (Object o : list) {
            T casted = (T)o;
            resultList.add(casted);
        }

        return resultList;
    }
    
    /**
     * Static, so it does not touch any Cache; null stays null, and every element must be a
     * CachedArrayDiskImpl or the cast throws.
     */
    static List<ArrayDisk> unwrapDisks(List<? extends ArrayDisk> cachedDisks) 
    {
        if (cachedDisks == null) {
            return null;
        }
        List<ArrayDisk> disks = new ArrayList<ArrayDisk>();
        for (ArrayDisk cachedDisk : cachedDisks) {
            CachedArrayDiskImpl cachedDiskImpl = (CachedArrayDiskImpl) cachedDisk;
            disks.add(cachedDiskImpl.getWrappedObject());
        }
        return disks;
    }
    /**
     * Maps each disk to its shared wrapper through cache.getDisk; null stays null and a null
     * element becomes null.
     */
    List<CachedArrayDiskImpl> wrapDisks(List<? extends ArrayDisk> disks) 
        throws ArrayCommunicationException
    {
        if (disks == null) {
            return null;
        }
        List<CachedArrayDiskImpl> cachedDisks = new ArrayList<CachedArrayDiskImpl>();
        for (ArrayDisk disk : disks) {
            CachedArrayDiskImpl cachedDisk = cache.getDisk(disk);
            cachedDisks.add(cachedDisk);
        }
        return cachedDisks;
    }
    /**
     * Same mapping for ports through cache.getPort, sharing wrappers by WWN.
     */
    List<CachedArrayPortImpl> wrapPorts(List<? extends ArrayPort> ports) 
        throws ArrayCommunicationException
    {
        if (ports == null) {
            return null;
        }
        List<CachedArrayPortImpl> cachedPorts = new ArrayList<CachedArrayPortImpl>();
        for (ArrayPort port : ports) {
            CachedArrayPortImpl cachedPort = cache.getPort(port);
            cachedPorts.add(cachedPort);
        }
        return cachedPorts;
    }
    /**
     * Same mapping for paths through cache.getPath, sharing wrappers by the
     * "arrayPort:hostPort:lun" key.
     */
    List<CachedArrayDiskPresentationPathImpl> wrapPaths(List<? extends ArrayDiskPresentationPath> paths) 
        throws ArrayCommunicationException
    {
        if (paths == null) {
            return null;
        }
        List<CachedArrayDiskPresentationPathImpl> cachedPaths = new ArrayList<CachedArrayDiskPresentationPathImpl>();
        for (ArrayDiskPresentationPath path : paths) {
            CachedArrayDiskPresentationPathImpl cachedPath = cache.getPath(path);
            cachedPaths.add(cachedPath);
        }
        return cachedPaths;
    }
    /**
     * Same mapping for controllers through cache.getController, sharing wrappers by ID.
     */
    List<CachedArrayControllerImpl> wrapControllers(List<? extends ArrayController> controllers) 
        throws ArrayCommunicationException
        {
            if (controllers == null) {
                return null;
            }
            List<CachedArrayControllerImpl> cachedControllers = new ArrayList<CachedArrayControllerImpl>();
            for (ArrayController controller : controllers) {
                CachedArrayControllerImpl cachedController = cache.getController(controller);
                cachedControllers.add(cachedController);
            }
            return cachedControllers;
        }
    /**
     * Pools are shared by the name-prefixed key; unlike its siblings this method declares no
     * exception.
     */
    List<CachedArrayStoragePoolImpl> wrapPools(List<? extends ArrayStoragePool> pools) 
    {
        if (pools == null) {
            return null;
        }
        List<CachedArrayStoragePoolImpl> cachedPools = new ArrayList<CachedArrayStoragePoolImpl>();
        for (ArrayStoragePool pool : pools) {
            CachedArrayStoragePoolImpl cachedPool = cache.getStoragePool(pool);
            cachedPools.add(cachedPool);
        }
        return cachedPools;
    }
    
    public List<? extends CachedArrayStoragePoolImpl> getAllStoragePools()
        throws ArrayCommunicationException, LicenseValidationException 
    {
        if (isInvalid) {
            return getNewValidArray().getAllStoragePools();
        }
        // A null list means never fetched; a successful fetch also fills the by-ID pool map
        // through wrapPools.
        List<CachedArrayStoragePoolImpl> pools = cache.getAllPools();
        if (pools == null) {
            cache.getAllPoolsException();
            try {
                pools = wrapPools(array.getAllStoragePools());
                cache.setAllPools(pools);
            }
            catch (ArrayCommunicationException ace) {
                cache.setAllPoolsException(ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getAllStoragePools() " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return pools;
    }
    public CachedArrayStoragePoolImpl getStoragePool(String arrayStoragePoolID)
        throws ArrayCommunicationException, LicenseValidationException 
    {
        if (isInvalid) {
            return getNewValidArray().getStoragePool(arrayStoragePoolID);
        }
        // Looks up by the name-prefixed key, so pools from getAllStoragePools are hits here.
        CachedArrayStoragePoolImpl pool = cache.getStoragePoolByID(arrayStoragePoolID);
        if (pool == null) {
            cache.getPoolsByIDException(arrayStoragePoolID);
            try {
                // The returned pool is registered under the same key for later lookups.
                pool = cache.getStoragePool(array.getStoragePool(arrayStoragePoolID));
            }
            catch (ArrayCommunicationException ace) {
                // The failure is stored under the name-prefixed pool key that
                // getPoolsByIDException reads.
                cache.setPoolsByIDException(arrayStoragePoolID, ace);
                
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception",
                                           "The method " +
                                           "Array.getStoragePool(" +
                                           arrayStoragePoolID + ") " +
                                           "threw an exception. The " +
                                           "exception will be cached.", ace);
                throw ace;
            }
        }
        return pool;
    }
    
    
    /**
     * @inheritDoc
     */
    @Override
    public List<? extends ArrayDisk> createDisks(
        List<Map<ArrayDiskAttribute, List<String>>> properties)
        throws ArrayCommunicationException, DiskCreationException, 
        UnsupportedOperationException {
        if (isInvalid) {
            return getNewValidArray().createDisks(properties);
        }
        CacheLoggingHelper.logOperationStart(arrayFactory, this, properties);
        // Same flow as createArrayDisks, but with attribute-keyed properties passed to the wrapped
        // array.
        List<CachedArrayDiskImpl> disks = 
            wrapDisks(array.createDisks(properties));
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, properties);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, properties);
        // Runs only if the wrapped create succeeded; the new wrappers are already registered by
        // ID.
        CacheProvisioningHelper.diskCreated(disks);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, properties);

        return disks;
    }

    /**
     * @inheritDoc
     */
    public ArrayHostGroup createHostGroup(Map<ArrayHostGroupAttribute, List<String>> attributes) 
        throws ArrayCommunicationException, LicenseValidationException
    {
        // NOT CACHED
        return array.createHostGroup(attributes);
    }

    /**
     * @inheritDoc
     */
    public void deleteHostGroup(ArrayHostGroup hostGroup) 
        throws ArrayCommunicationException, LicenseValidationException
    {
        // NOT CACHED
        array.deleteHostGroup(hostGroup);
    }

    /**
     * @inheritDoc
     */
    public List<? extends ArrayHostGroup> getHostGroups()
        throws ArrayCommunicationException, LicenseValidationException 
    {
        // NOT CACHED
        return array.getHostGroups();
    }

    /**
     * @inheritDoc
     */
    public List<? extends ArrayHostGroup> getHostGroupsByIDs(
        List<String> hostGroupIdentifiers)
        throws ArrayCommunicationException, LicenseValidationException
    {
        // NOT CACHED
        return array.getHostGroupsByIDs(hostGroupIdentifiers);
    }

    /**
     * @inheritDoc
     */
    public List<? extends ArrayHostGroup> getHostGroupsByWWNs(List<WWN> hostGroupNames)
        throws ArrayCommunicationException, LicenseValidationException
    {
        // NOT CACHED
        return array.getHostGroupsByWWNs(hostGroupNames);
    }

    /**
     * @inheritDoc
     */
    public List<WWN> getHostPortWWNs()
        throws ArrayCommunicationException, UnsupportedOperationException 
    {
        if (isInvalid) {
            return getNewValidArray().getHostPortWWNs();
        }
        // Despite the variable name, this holds the host port WWNs; filterHostPortWWNs uses this
        // list.
        List<WWN> arrayPortWWNs = cache.getHostPortWWNs();
        if (arrayPortWWNs == null) {
            cache.getHostPortWWNsException();
            try {
                // The list is cached as returned, so present and unpresent filter against it until
                // the Cache is replaced.
                arrayPortWWNs = array.getHostPortWWNs();
                cache.setHostPortWWNs(arrayPortWWNs);
            } catch (ArrayCommunicationException ace) {
                cache.setHostPortWWNsException(ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method " +
                                           "Array.getHostPortWWNs() " +
                                           "threw an exception. The exception " +
                                           "will be cached.", ace);
                throw ace;
            }
        }
        return arrayPortWWNs;
    }

    /**
     * @inheritDoc
     */
    public List<? extends ArrayStoragePool> getStoragePools(List<String> identifiers)
        throws ArrayCommunicationException, LicenseValidationException
    {
        // NOT CACHED
        return array.getStoragePools(identifiers);
    }

    /**
     * @inheritDoc
     */
    public List<? extends ArrayDisk> modifyDisks(List<? extends ArrayDisk> disks,
        List<Map<ArrayDiskAttribute, List<String>>> attributes)
        throws ArrayCommunicationException, LicenseValidationException
    {
        if (isInvalid) {
            return getNewValidArray().modifyDisks(disks, attributes);
        }
        CacheLoggingHelper.logOperationStart(arrayFactory, this, disks, attributes);
        // The disks returned by the wrapped array are wrapped and registered before they are
        // returned.
        List<? extends ArrayDisk> modifiedDisks = 
            wrapDisks(array.modifyDisks(unwrapDisks(disks), attributes));
        CacheLoggingHelper.logOperationEnd(arrayFactory, this, disks, attributes);
        CacheLoggingHelper.logOperationCacheUpdateStart(arrayFactory, this, disks, attributes);
        // The helper gets the wrappers of the input disks and the caller's attribute maps, paired
        // by position.
        CacheProvisioningHelper.diskResized(wrapDisks(disks), attributes);
        CacheLoggingHelper.logOperationCacheUpdateEnd(arrayFactory, this, disks, attributes);
        return modifiedDisks;
    }

    /**
     * @inheritDoc
     */
    public void changeReplicationDirection(Array targetArray,
        List<ArrayReplicaGroup> replicaGroups, boolean preserveImages)
        throws ArrayCommunicationException, UnsupportedOperationException {
        // The target array is unwrapped before the call, and the replica groups are passed
        // unchanged; there is no isInvalid check or caching.
        this.array.changeReplicationDirection(CachedArrayFactoryImpl.unwrapArray(targetArray), replicaGroups, 
                                              preserveImages);
    }

    /**
     * @inheritDoc
     */
    public void suspendReplication(Array targetArray,
                                   List<ArrayReplicaGroup> replicaGroups)
        throws ArrayCommunicationException {
        // Forwarded like changeReplicationDirection, with the target unwrapped.
        this.array.suspendReplication(CachedArrayFactoryImpl.unwrapArray(targetArray), replicaGroups);
    }

    /**
     * @inheritDoc
     */
    public void resumeReplication(Array targetArray,
        List<ArrayReplicaGroup> replicaGroups) throws ArrayCommunicationException {
        this.array.resumeReplication(CachedArrayFactoryImpl.unwrapArray(targetArray), replicaGroups);
    }

    /**
     * @inheritDoc
     */
    public void rollback(List<? extends ArrayDisk> sourceDisks,
                         List<? extends ArrayDisk> targetDisks)
        throws UnsupportedOperationException, ArrayCommunicationException {
        // The rollback is forwarded with unwrapped disks, with no isInvalid check and no cache
        // update.
        this.array.rollback(unwrapDisks(sourceDisks), unwrapDisks(targetDisks));
    }

    /**
     * @inheritDoc
     */
    public List<CachedArrayDiskImpl> getArrayDiskByName(List<String> arrayDiskName) 
        throws UnsupportedOperationException, ArrayCommunicationException, LicenseValidationException 
    {
        // Get all disks and filter the name
        List<Integer> missingDiskIndexes = new ArrayList<Integer>();
        // Missing names are recorded by position so the wrapped answers can be put back in order.
        List<String> missingDiskNames = new ArrayList<String>();

        // empty disks list to replace cache-missed ones
        List<CachedArrayDiskImpl> disks = new ArrayList<CachedArrayDiskImpl>();
        
        // For each name, scans the full disk list for disks whose display name matches; every
        // match is added, so a name shared by two disks adds both.
        for (int i = 0; i < arrayDiskName.size(); i++) {
            String name = arrayDiskName.get(i);
            
            // getArrayDisks serves the full list from the cache after the first call, so the loop
            // does not call the wrapped array once per name.
            List<CachedArrayDiskImpl> allDisks = getArrayDisks();
            if (allDisks != null) {
                boolean foundDisk = false;
                
                for (CachedArrayDiskImpl disk: allDisks) {
                    if (name.equals(disk.getDiskDisplayName())) {
                        foundDisk = true;

                        // Save disk and index
                        disks.add(disk);
                    }
                }
                
                // A name with no match has the failure stored under that name checked, using the
                // single-ID disk map.
                if (!foundDisk) {
                    // Save vendor disk Name and index
                    cache.getDiskException(name);
                    missingDiskIndexes.add(i);
                    missingDiskNames.add(name);
                }
            } else {
                // Save vendor disk Name and index
                cache.getDiskException(name);
                missingDiskIndexes.add(i);
                missingDiskNames.add(name);
            }
        }
        
        if (missingDiskNames.size() > 0) {
            // The stored-failure check for the whole miss list uses the list-keyed disk map, with
            // sorted names as the key.
            cache.getDiskException(missingDiskNames);
            try {
                List<CachedArrayDiskImpl> missingDisks =
                    wrapDisks(array.getArrayDiskByName(missingDiskNames));
            
                if (disks.size() == 0) {
                    // Everything missed the cache; skip work
                    disks = missingDisks;
                }
                else {
                    // Insertions happen in ascending index order. Example: names [x, y, z], only y
                    // missing, each other name matching one disk: [X, Z], then inserting Y at 1
                    // gives [X, Y, Z].
                    for (int i = 0; i < missingDiskIndexes.size(); i++) {
                        disks.add(missingDiskIndexes.get(i), missingDisks.get(i));
                    }
                }
            } catch (ArrayCommunicationException ace) {
                // Stored under the sorted missing names, so the same misses fail fast next time.
                cache.setDiskException(missingDiskNames, ace);
                LoggingHelper.logThrowable(Severity.DEBUG, "Caching exception", 
                                           "The method Array.getArrayDisks(" +
                                           missingDiskNames  + ") threw an " +
                                           "exception. The exception will be " +
                                           "cached.", ace);
                throw ace;
            }
        }
        return disks;
    }
}
