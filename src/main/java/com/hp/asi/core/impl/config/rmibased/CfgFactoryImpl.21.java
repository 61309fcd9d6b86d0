/*
 * Answers configuration queries: stored pool access for one array, the storage pools that can be
 * provisioned to a vCenter host or cluster, storage administrator checks, and the datastores and
 * hosts of a cluster. Almost every public request first calls validateToken on af and rejects a
 * null user name. It then logs a start line tagged with a generated request ID, which also becomes
 * the current thread's name, and most requests end with a completion line that carries the result.
 * Provisionable pools are found by resolving the owner to its hosts, collecting their port WWNs,
 * and keeping only arrays whose configured WWNs overlap the ports of every host. The
 * three-argument pool query calls the four-argument one and turns its attribute maps into array
 * and pool views. Administrator checks combine requiresStorageAdministrator, the configured
 * administrator type and the prefix of the session.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.StorageAdministratorType;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgStoragePool;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vmmgmtdata.DSView;
import com.hp.asi.core.api.vmmgmtdata.HostView;
import com.hp.asi.core.api.vmmgmtdata.StoragePoolView;
import com.hp.asi.core.impl.authenticate.multi.MultipleAuthentication;
import com.hp.asi.core.impl.operational.ApplicationStoragePortal;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.vmmgmtdata.StorageArrayViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StoragePoolViewImpl;
import com.hp.asi.core.util.EnvironmentLoggingThread;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.RepositoryHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implementation of CfgFactory.
 */
public class CfgFactoryImpl
        implements CfgFactory {

    /**
     * Static and null as declared, so it is shared by every instance. Each public entry point
     * except logDebugInformation dereferences it before doing anything else, so it must hold a
     * value before such a call.
     */
    protected static Authentication af = null;
    /**
     * Defaults to false, so validateStorageAdministratorUser accepts any authenticated session
     * until setRequiresStorageAdministrator(true) is called on this instance.
     */
    private boolean requiresStorageAdministrator = false;
    /**
     * Static and null as declared. getClusterDatastores and getClusterHosts dereference it inside
     * their try blocks, so it must be set before they run.
     */
    private static VFactory vf = null;

    /**
     * Return the Configuration Object which are specific to the array Id.
     *
     * @param sessionKey The session key for continued access to the request.
     * @param arrayId    The array serial number.
     * @return The list of StoragePools for a specific array id.
     * @throws NotAuthenticatedException
     */
    @Override
    public List<CfgStoragePool> getStorageArrayPoolAccess(
            String sessionKey,
            String arrayId) throws
            CfgException,
            NotAuthenticatedException,
            RemoteException {
        // A null user name means the session key is not valid, and the request is rejected before
        // anything is logged or queried.
        String userName = af.validateToken(sessionKey);
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        // The same ID prefixes the log lines and names the thread, so log output can be matched to
        // this request.
        String requestID = generateRequestId();

        String parameterDescription = generateParameterDescription(
                new String[]{"Array ID"},
                new Object[]{arrayId});
        String starting = requestID + ": User \"" + userName
                          + "\" requested to query for storage pools of array: "
                          + arrayId;

        LoggingHelper.log(
                Severity.INFORMATION,
                "Starting " + starting,
                parameterDescription,
                null);
        // The thread keeps this name after the method returns, because nothing here restores the
        // earlier name.
        Thread.currentThread().setName(requestID);

        // Use the managed array to retrieve the storage pool names.
        // Only managed arrays have pool names.
        ManagedArray managedArray = this.findManagedConfiguredArray(arrayId);
        // Stays null when no managed array matches the ID, and the method then returns an empty
        // list.
        Map<String, String> poolIDs_and_Names = null;
        if (managedArray != null) {
            poolIDs_and_Names = managedArray.getStoragePoolIdsAndNames();
        }
        // Get the persistent pool access using the pool IDs as keys.
        Map<String, ArrayPoolAccess> poolAccess = RepositoryHelper.getStorageArrayPoolAccess(
                arrayId);

        List<CfgStoragePool> cfgStoragePools = new ArrayList<CfgStoragePool>();
        // The pools can only be combined when both the names and the access info are known.
        if (poolIDs_and_Names != null && poolAccess != null) {
            // Iteration follows the stored access entries. A pool with an access entry but no
            // known name gets a null name, and a named pool with no access entry is left out.
            // Example: names {p1:A, p2:B} and access {p1:RW, p3:RO} give (p1, A, RW) and (p3,
            // null, RO).
            for (String poolID : poolAccess.keySet()) {
                CfgStoragePool candidate = new CfgStoragePool(
                        poolID,
                        poolIDs_and_Names.get(poolID),
                        poolAccess.get(poolID));
                cfgStoragePools.add(candidate);
            }
        }

        // Never null. The list is empty when the array is not managed or no access data is stored
        // for it.
        return cfgStoragePools;
    }

    /**
     * Gets the list of ASI storage pool views provisionable in the given owner.
     *
     * @param sessionKey the session key for authenticated access
     * @param vCenterUrl the vCenter containing the owner
     * @param ownerId the ID of the owner for which to retrieve storage info
     * @return a list of ASI storage pool views provisionable in the given owner
     * @throws CfgException when the storage pools cannot be retrieved
     * @throws NotAuthenticatedException when the session key is not valid
     */
    @Override
    public List<? extends StoragePoolView> getProvisionableStoragePools(
            String sessionKey,
            String vCenterUrl,
            String ownerId) throws
            CfgException,
            NotAuthenticatedException {
        // Caches one array view per array ID, so an array with several provisionable pools has its
        // view built only once in this request.
        final Map<String, StorageArrayViewImpl> arrayIds_to_ArrayViews = new HashMap<String, StorageArrayViewImpl>();

        // Rejects an invalid session before the nested query below, which validates the same key
        // again.
        String userName = af.validateToken(sessionKey);
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        String requestID = generateRequestId();
        String parameterDescription = generateParameterDescription(
                new String[]{"vCenterURL", "ownerId"},
                new Object[]{vCenterUrl, ownerId});
        String starting = requestID + ": User \"" + userName
                          + "\" requested a list of provisionable storage pools.";

        LoggingHelper.log(
                Severity.INFORMATION,
                "Starting " + starting,
                parameterDescription,
                null);
        // The nested call below generates its own request ID and renames the thread again, so the
        // thread carries the inner ID once that call returns.
        Thread.currentThread().setName(requestID);

        // Obtain the attributes of all the provisionable array storage pools
        // (each attribute value is a list of one string).
        List<Map<ArrayStoragePoolAttribute, List<String>>> provisionableArrayStoragePools = getProvisionableStoragePools(
                sessionKey,
                vCenterUrl,
                ownerId,
                Arrays.asList(ArrayStoragePoolAttribute.values()));

        // Now, obtain array and pool views that match the above
        // identifiers (for the provisionable storage pools).
        List<StoragePoolView> provisionableStoragePoolViews = new ArrayList<StoragePoolView>();

        // Each map comes from the four-argument query with every attribute requested. The code
        // relies on each map holding the ARRAY_ID and ID entries, each a list of one string.
        for (Map<ArrayStoragePoolAttribute, List<String>> provisionableArrayStoragePool : provisionableArrayStoragePools) {
            // The array and pool ID attributes hold single elements.
            String arrayId = provisionableArrayStoragePool.get(
                    ArrayStoragePoolAttribute.ARRAY_ID).get(0);
            String poolId = provisionableArrayStoragePool.get(
                    ArrayStoragePoolAttribute.ID).get(0);

            // Now get the array view.
            Array array = this.getArrayByIdentifier(arrayId);
            // A cache hit reuses the view built for an earlier pool of the same array.
            StorageArrayViewImpl arrayViewImpl = arrayIds_to_ArrayViews.get(
                    arrayId);
            if (arrayViewImpl == null) {
                // The view factory takes a list and returns one view per array, so element 0 is
                // the view for this array.
                arrayViewImpl = this.createStorageArrayView(
                        Collections.singletonList(array)).get(0);
                arrayIds_to_ArrayViews.put(arrayId, arrayViewImpl);
            }

            // Finally, get the matching pool view from the array view and add it
            // to the returned list.
            for (StoragePoolViewImpl poolViewImpl : arrayViewImpl.getStoragePools()) {
                // Pool IDs are matched by equals, and the loop stops at the first match. A pool
                // whose ID has no matching pool view is left out of the result.
                if (poolViewImpl.getPoolID().equals(poolId)) {
                    provisionableStoragePoolViews.add(poolViewImpl);
                    break;
                }
            }
        }

        // The completion line reuses the start text, so both log lines share the request ID.
        starting = "Completing " + starting;
        parameterDescription = this.generateParameterDescription(
                new String[]{"Result"},
                new Object[]{provisionableStoragePoolViews});
        LoggingHelper.log(Severity.INFORMATION, starting, parameterDescription, null);

        // Entries follow the order of the attribute maps, and each entry is a pool view taken from
        // a cached array view.
        return provisionableStoragePoolViews;
    }

    /**
     * Retrieves the list of all the provisionable storage pools in the given owner, with only the requested
     * attributes.
     *
     * @param sessionKey the session key for authenticated access
     * @param vCenterUrl the vCenter containing the owner
     * @param ownerId the ID of the owner for which to retrieve storage info
     * @param requestedAttributes the list of attributes requested for the storage pools
     * @return list of hash maps with storage pool information with attributes limited to those requested
     * @throws CfgException when there's an error getting the provisionable storage pools
     * @throws NotAuthenticatedException when the session key is not valid
     */
    @Override
    public List<Map<ArrayStoragePoolAttribute, List<String>>> getProvisionableStoragePools(
            String sessionKey,
            String vCenterUrl,
            String ownerId,
            List<ArrayStoragePoolAttribute> requestedAttributes) throws
            CfgException,
            NotAuthenticatedException {
        // An invalid session is rejected before any vCenter or array access.
        String userName = af.validateToken(sessionKey);
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        String requestID = generateRequestId();
        String parameterDescription = generateParameterDescription(
                new String[]{"vCenterURL", "ownerId", "requestedAttributes"},
                new Object[]{vCenterUrl, ownerId, requestedAttributes});
        String starting = requestID + ": User \"" + userName
                          + "\" requested a list of provisionable storage pools.";

        LoggingHelper.log(
                Severity.INFORMATION,
                "Starting " + starting,
                parameterDescription,
                null);
        Thread.currentThread().setName(requestID);

        // This list is returned even on early exits, so callers get an empty list rather than null
        // when hosts or their ports cannot be read.
        List<Map<ArrayStoragePoolAttribute, List<String>>> provisionableStoragePoolAttrs = new ArrayList<Map<ArrayStoragePoolAttribute, List<String>>>();

        // get all the hosts
        Collection<? extends VHost> hosts = null;
        // A connection failure is only logged here. hosts then stays null and is handled by the
        // early return below.
        try {
            hosts = this.getHosts(vCenterUrl, ownerId);
        } catch (VConnectionFailureException e) {
            String logMessage = InternationalHelper.getInternationalString(
                    "CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR");
            String logDescription = InternationalHelper.getInternationalString(
                    "CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR_DESCRIPTION",
                    new Object[]{vCenterUrl, ownerId});
            LoggingHelper.logThrowable(
                    Severity.ERROR,
                    logMessage,
                    logDescription,
                    e);
        }
        // Null covers a failed connection, a null URL or owner ID, an unknown vCenter and an owner
        // that was not found. In each case the request completes with an empty result.
        if (hosts == null) {
            starting = "Completing " + starting;
            parameterDescription = this.generateParameterDescription(
                    new String[]{"Result"},
                    new Object[]{provisionableStoragePoolAttrs});
            LoggingHelper.log(Severity.INFORMATION, starting, parameterDescription, null);
            return provisionableStoragePoolAttrs;
        }

        // hostWwns is the flat list of ports used to filter each array's configured WWNs, and
        // hostWwnMap keeps each host's own ports for the per-host overlap check.
        List<WWN> hostWwns = new ArrayList<WWN>();
        Map<VHost, List<WWN>> hostWwnMap = new HashMap<VHost, List<WWN>>();

        // get the wwns for each host
        try {
            // A failure on any host abandons the whole request. WWNs already collected are
            // discarded and an empty list is returned.
            for (VHost host : hosts) {
                List<WWN> ports = new ArrayList<WWN>();
                // Copied into a new list, so the same port list serves both the flat list and the
                // per-host map.
                ports.addAll(host.getAllHostPorts());
                hostWwns.addAll(ports);
                hostWwnMap.put(host, ports);
            }
        } catch (VConnectionFailureException e) {
            String logMessage = InternationalHelper.getInternationalString(
                    "CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR");
            String logDescription = InternationalHelper.getInternationalString(
                    "CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR_DESCRIPTION",
                    new Object[]{vCenterUrl, ownerId});
            LoggingHelper.logThrowable(
                    Severity.ERROR,
                    logMessage,
                    logDescription,
                    e);
            // Logs completion with the still-empty result, as the other early exit does.
            starting = "Completing " + starting;
            parameterDescription = this.generateParameterDescription(
                    new String[]{"Result"},
                    new Object[]{provisionableStoragePoolAttrs});
            LoggingHelper.log(Severity.INFORMATION, starting, parameterDescription, null);
            return provisionableStoragePoolAttrs;
        }

        // get the array pools
        Map<Array, List<ArrayStoragePool>> arraysPools = this.getProvisionableArrayStoragePools();

        // An array is provisionable only if every host shares at least one
        // configured port with it; then all of its pools are reported.
        boolean providable;
        // Reassigned for every array, and valid only within the iteration that set it.
        Collection<WWN> arrayHostWwns;

        // Only arrays with at least one read/write pool appear as keys. The map decides which
        // arrays are checked, while the pools reported come from the array itself.
        for (Map.Entry<Array, List<ArrayStoragePool>> entry : arraysPools.entrySet()) {
            Array array = entry.getKey();

            // Failures are caught per array, so one array that cannot be queried is logged and
            // skipped while the remaining arrays are still checked.
            try {
                //Check to see which host wwns belong to this array
                arrayHostWwns = this.getConfiguredWWNs(
                        array,
                        hostWwns);
                // Reset for every array. When the owner has no hosts, the map below is empty, the
                // check never fails, and every array in the map counts as providable.
                providable = true;

                //If any host has no physical port in the arrays list of configured wwns,
                //then the array is not suitable for provisioning the datastore.
                for (Map.Entry<VHost, List<WWN>> hostEntry : hostWwnMap.entrySet()) {

                    //Check whether one of the hosts doesn't even share one port with the array.
                    if (Collections.disjoint(
                            arrayHostWwns,
                            hostEntry.getValue())) {
                        // Example: hosts h1 with ports {a, b} and h2 with port {c} against
                        // configured WWNs {a} fail because h2 shares no port. Configured WWNs {b,
                        // c} pass because both hosts share one port.
                        providable = false;
                        break;
                    }
                }
                if (providable) {
                    for (ArrayStoragePool arrayStoragePool : array.getAllStoragePools()) {
                        //Query only the requested attributes that the pool supports.
                        List<ArrayStoragePoolAttribute> queryAttributes = new ArrayList<ArrayStoragePoolAttribute>(
                                requestedAttributes);
                        // The requested list is copied for each pool, so the caller's list is
                        // never modified. retainAll keeps the requested order and drops
                        // unsupported attributes. Example: requested [X, Y, Z] with supported {X,
                        // Z} queries [X, Z].
                        queryAttributes.retainAll(arrayStoragePool.getSupportedAttributes());

                        // Pools are added one at a time. If a later pool of the same array fails,
                        // the pools already added for that array stay in the result.
                        provisionableStoragePoolAttrs.add(
                                arrayStoragePool.queryAttributes(queryAttributes));
                    }
                }
            } catch (ArrayCommunicationException e) {
                // A communication failure skips this array only, and the description names the
                // vCenter and owner.
                String logMessage = InternationalHelper.getInternationalString(
                        "CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR");
                String logDescription = InternationalHelper.getInternationalString(
                        "CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR_DESCRIPTION",
                        new Object[]{vCenterUrl, ownerId});
                LoggingHelper.logThrowable(
                        Severity.ERROR,
                        logMessage,
                        logDescription,
                        e);
            } catch (LicenseValidationException e) {
                // A license failure is logged with the array name and skips this array only.
                String logMessage = InternationalHelper.getInternationalString(
                        "CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR");
                String logDescription = InternationalHelper.getInternationalString(
                        "CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR_DESCRIPTION",
                        new Object[]{array.getName()});
                LoggingHelper.logThrowable(
                        Severity.ERROR,
                        logMessage,
                        logDescription,
                        e);
            } catch (Throwable e) {
                // Any other failure, including Errors, is logged with the array's display name,
                // and the loop continues with the next array.
                LoggingHelper.logThrowable(
                        "Error occured while getting information on array " + array.getDisplayName(),
                        e);
            }
        }

        // Logs the final attribute maps, which may be empty if no array qualified.
        starting = "Completing " + starting;
        parameterDescription = this.generateParameterDescription(
                new String[]{"Result"},
                new Object[]{provisionableStoragePoolAttrs});
        LoggingHelper.log(Severity.INFORMATION, starting, parameterDescription, null);

        return provisionableStoragePoolAttrs;
    }

    /**
     * Gathers the read/write pools of each array that has any.
     * <p/>
     * A failure of one array or factory to provide information is logged and does not cause
     * the whole request to fail.
     *
     * @return a map from each array to its read/write pools.
     */
    private Map<Array, List<ArrayStoragePool>> getProvisionableArrayStoragePools() {
        // Never null. Only arrays with at least one READ_WRITE pool become keys, and each value
        // holds just those pools.
        Map<Array, List<ArrayStoragePool>> arrayPools = new HashMap<Array, List<ArrayStoragePool>>();

        // Every registered array factory is consulted, so arrays from all factories are merged
        // into one map.
        for (ArrayFactory arrayFactory : FactoryAccess.getInstance().getArrayFactories()) {
            try {
                //Add all the pools which are read/writable for each array
                for (Array array : arrayFactory.getArrays()) {
                    // The inner try isolates each array: a failure while reading one array's pools
                    // drops that array only.
                    try {
                        List<ArrayStoragePool> storagePools = new ArrayList<ArrayStoragePool>();
                        for (ArrayStoragePool storagePool : array.getAllStoragePools()) {
                            // Any access value other than READ_WRITE leaves the pool out.
                            if (storagePool.getStoragePoolAccess() == ArrayPoolAccess.READ_WRITE) {
                                storagePools.add(storagePool);
                            }
                        }
                        // Arrays without read/write pools get no entry, so the caller never checks
                        // them.
                        if (storagePools.size() > 0) {
                            arrayPools.put(
                                    array,
                                    storagePools);
                        }
                    } catch (Exception e) {
                        LoggingHelper.logException(
                                InternationalHelper.getInternationalString(
                                        "CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR"),
                                e);
                    }
                }
            } catch (ArrayCommunicationException e) {
                // A failure to list a factory's arrays skips that whole factory, and the other
                // factories are still read.
                LoggingHelper.logException(
                        InternationalHelper.getInternationalString(
                                "CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR"),
                        e);
            } catch (LicenseValidationException e) {
                // A license failure while listing a factory's arrays also skips only that factory.
                LoggingHelper.logException(
                        InternationalHelper.getInternationalString(
                                "CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR"),
                        e);
            }
        }

        // May be empty when no factory yields an array with a read/write pool.
        return arrayPools;
    }

    /**
     * Get the collection of hosts for the supplied owner.
     *
     * @param vCenterUrl vCenter containing the owner
     * @param ownerId owner for which to retrieve the hosts
     * @return collection of hosts for the supplied owner, or null if the owner is not found.
     * @throws VConnectionFailureException
     */
    private Collection<? extends VHost> getHosts(
            String vCenterUrl,
            String ownerId) throws
            VConnectionFailureException,
            CfgException {
        // Returns null for a null URL or owner ID, an unknown vCenter, or an ID that matches no
        // host or cluster.
        VOwner owner = this.getOwner(
                vCenterUrl,
                ownerId);
        // Null here tells the caller the owner was not resolved. It is distinct from an empty host
        // collection.
        if (owner == null) {
            return null;
        }
        Collection<? extends VHost> hosts;
        // getOwner only returns a VHost or a VCluster, so the cast in the else branch holds for
        // owners found by it. A single host is wrapped in a one-element collection so both cases
        // are handled alike.
        if (owner instanceof VHost) {
            hosts = Collections.singleton((VHost) owner);
        } else {
            hosts = ((VCluster) owner).getHosts();
        }
        // For a cluster this is whatever host collection the cluster returns, possibly empty.
        return hosts;
    }

    /**
     * Safely attempt to get the defined host wwns from the array; (if it is not supported,
     * retrieve them through the host group attributes).
     */
    private Collection<WWN> getConfiguredWWNs(
            Array array,
            List<WWN> hostWwns) throws
            ArrayCommunicationException {
        // The TreeSet copy removes duplicate WWNs and orders them by WWN's natural ordering, which
        // it requires.
        SortedSet<WWN> configuredWwns = new TreeSet<WWN>(hostWwns);
        //Keep only the host wwns that belong to this array
        try {
            // The normal path intersects the host WWNs with the host port WWNs the array reports.
            configuredWwns.retainAll(array.getHostPortWWNs());
        } catch (UnsupportedOperationException e) {
            // When the array does not support listing host port WWNs, port WWN attributes are
            // requested from its host groups for the given host WWNs instead.
            Map<WWN, List<String>> hostPortAttr = array.getArrayHostGroupAttributes(
                    hostWwns,
                    Collections.singletonList(ArrayHostGroupAttribute.PORT_WWNS));

            // A null attribute map yields an empty collection, which shares no port with any host,
            // so the caller treats the array as not providable.
            if (hostPortAttr == null) {
                return Collections.emptyList();
            }

            // A host wwn with port wwn attributes is configured on the array.
            for (WWN wwn : hostWwns) {
                List<String> portWwnAttrVal = hostPortAttr.get(wwn);
                // Host WWNs with no attribute entry, or an empty one, are skipped.
                if (portWwnAttrVal == null || portWwnAttrVal.isEmpty()) {
                    continue;
                }

                configuredWwns.add(wwn);
            }
        }

        // Always a sorted set, except for the empty list returned when the attribute map is null.
        return configuredWwns;
    }

    /**
     * Translates owner references from the CFG layer to VFactory.
     *
     * @param asiSvrUrl URL for vCenter containing the owner
     * @param ownerId   Identifier of owner
     * @return VOwner referenced by the input parameters, or null if not found
     * @throws CfgException                   Generic Cfg layer exception
     * @throws VConnectionFailureException    vCenter connection failure
     */
    private VOwner getOwner(
            String asiSvrUrl,
            String ownerId) throws
            VConnectionFailureException,
            CfgException {
        // Null inputs short-circuit to null without contacting any vCenter.
        if (asiSvrUrl == null || ownerId == null) {
            return null;
        }

        // An unknown vCenter URL is reported as an owner not found, not as an error.
        VCenter vcenter = this.getVCenter(asiSvrUrl);
        if (vcenter == null) {
            return null;
        }

        Collection<VDatacenter> datacenters = vcenter.getDatacenters();
        Collection<VHost> hosts;
        Collection<VCluster> clusters;
        // Datacenters are searched in order, and in each one hosts are checked before clusters.
        // The first identifier match wins, so a host is returned over a cluster with the same ID.
        for (VDatacenter datacenter : datacenters) {
            hosts = datacenter.getHosts();

            for (VHost host : hosts) {
                if (ownerId.equals(host.getIdentifier())) {
                    return host;
                }
            }
            clusters = datacenter.getClusters();

            for (VCluster cluster : clusters) {
                if (ownerId.equals(cluster.getIdentifier())) {
                    return cluster;
                }
            }
        }

        // Null means no host or cluster in any datacenter matched the ID.
        return null;
    }

    /**
     * The session key is never passed to validateToken here. The call only triggers environment
     * logging.
     */
    @Override
    public void logDebugInformation(
            String sessionKey) throws
            RemoteException,
            NotAuthenticatedException {
        EnvironmentLoggingThread.logEnvironment();
    }

    /**
     * Returns the admin user type for the currently installed portal configuration. If the
     * type cannot be determined, a CfgException is thrown.
     *
     * @param sessionKey The session key for continued access to the request.
     */
    @Override
    public StorageAdministratorType getStorageAdministratorType(
            String sessionKey) throws
            CfgException,
            NotAuthenticatedException,
            RemoteException {
        // just authenticate, we don't really care about the username
        String userName = af.validateToken(sessionKey);
        // The user name is only checked for null, which is how an invalid session is recognised.
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        StorageAdministratorType storageAdminType = null;
        // The message is looked up before the try so the same text is used for the log entry and
        // the thrown exception.
        String message = InternationalHelper.getInternationalString(
                "CfgFactoryImpl_getStorageAdministratorType_ERROR");
        try {
            // A null type throws inside the try. The catch below logs it and throws a fresh
            // CfgException, so callers only ever see CfgException with this message and never the
            // original cause.
            storageAdminType = ApplicationStoragePortal.getAuthenticationCredentialType();
            if (storageAdminType == null) {
                throw new CfgException(message);
            }

        } catch (Throwable ex) {
            LoggingHelper.logThrowable(
                    message,
                    ex);
            throw new CfgException(message);
        }

        // Never null, because a null type always ends in a CfgException.
        return storageAdminType;
    }

    @Override
    public List<String> getStorageAdministratorUsers(String sessionKey) throws
            CfgException,
            NotAuthenticatedException,
            RemoteException {
        // just authenticate, we don't really care about the username
        String userName = af.validateToken(sessionKey);
        // This check comes before getStorageAdministratorType, which validates the same key again.
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }
        // A failure to determine the type propagates as CfgException.
        StorageAdministratorType storageAdminType = getStorageAdministratorType(sessionKey);

        List<String> storageAdministratorUsers = new ArrayList<String>();

        // ALL_VSPHERE_USERS gets an empty list because no named administrators apply to it.
        if (StorageAdministratorType.ALL_VSPHERE_USERS.equals(storageAdminType)) {
            return storageAdministratorUsers;
        }

        // For every other type the portal's stored user list is returned.
        return ApplicationStoragePortal.getStoragePortalUsers();
    }

    /**
     * Validates that the given session can execute admin-only commands.
     *
     * @param sessionKey The session key for continued access to the request.
     * @return true if the session may execute admin-only commands
     * @throws CfgException
     * @throws NotAuthenticatedException
     * @throws RemoteException
     */
    @Override
    public boolean validateStorageAdministratorUser(
            String sessionKey) throws
            CfgException,
            NotAuthenticatedException,
            RemoteException {
        // An invalid session fails with NotAuthenticatedException even when no administrator is
        // required.
        String userName = af.validateToken(sessionKey);
        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        // If the factory (configuration) does not require
        // a storage administrator, then this operation is
        // always allowed.
        if (!requiresStorageAdministrator) {
            // With the flag off, no administrator type or prefix is looked up at all.
            return true;
        }

        // Never null, so the switch below always has a case value. A CfgException from the lookup
        // fails the whole check.
        StorageAdministratorType storageAdminType = getStorageAdministratorType(sessionKey);

        // We check if a prefix is applied to the sessionkey held by the current
        // authentication.  If we are using single sign-on, we will be checking a vCenter
        // session key, and thus there will be no prefix.
        String prefix = null;
        // Only a MultipleAuthentication can supply a prefix. With any other authentication the
        // prefix stays null, and the session is treated as unprefixed.
        Authentication authentication = FactoryAccess.getInstance().getAuthentication();
        if (authentication instanceof MultipleAuthentication) {
            prefix = ((MultipleAuthentication) authentication).getPrefix(
                    sessionKey);
        }

        // Fetched for every type, although only SINGLE_VSPHERE_USER reads it. A failure here fails
        // the check for every type.
        List<String> storageAdminUsers = getStorageAdministratorUsers(sessionKey);

        // Storage administrator auth users are recognized by their prefix alone; no
        // user name validation is done for them.
        switch (storageAdminType) {
            // Any unprefixed session passes. A prefixed session falls through and is refused.
            case ALL_VSPHERE_USERS: {
                if (prefix == null) {
                    return true;
                }
                break;
            }
            // Only an unprefixed session can pass, and only if its user name matches a listed
            // administrator, ignoring case. Example: user "Admin" matches list entry "admin".
            case SINGLE_VSPHERE_USER: {
                if (prefix == null) {
                    for (String currUser : storageAdminUsers) {
                        if (currUser.toLowerCase()
                              .equals(userName.toLowerCase())) {
                            return true;
                        }
                    }
                }
                break;
            }
            // Only sessions carrying the exact prefix "StorageAdministratorPortal" pass, whatever
            // their user name.
            case STORAGE_ADMINISTRATOR_USER: {
                if (prefix != null && prefix.equals(
                        "StorageAdministratorPortal")) {
                    return true;
                }
                break;
            }
        }

        // Every combination not accepted above is refused, such as a prefixed session under
        // ALL_VSPHERE_USERS or an unlisted user under SINGLE_VSPHERE_USER.
        return false;
    }

    /**
     * Sets whether or not storage administrator restrictions are required.  If this is set to true,
     * validateStorageAdministratorUser checks the session against the configured storage administrator type.
     * <p/>
     * A false setting will cause validateStorageAdministratorUser to return true for any authenticated session.
     *
     * @param requiresStorageAdministrator whether storage administrator restrictions apply
     */
    public void setRequiresStorageAdministrator(boolean requiresStorageAdministrator) {
        // Instance state, unlike af and vf, so each factory instance carries its own setting.
        this.requiresStorageAdministrator = requiresStorageAdministrator;
    }

    /**
     * Returns the list of datastores mounted by the given cluster.
     * @param vCenterName the name of the server with which the
     *      host is used to connect
     * @param clusterId the object id of the cluster for which to
     *      retrieve the datastores
     * @return a list elements representing the cluster's datastores.
     * @throws NotAuthenticatedException when an
     *      invalid session key is used.
     * @throws CfgException when
     *      unable to retrieve the requested resource.
     * @throws RemoteException when
     *      an RMI layer failure occurs.
     */
    @Override
    public List<? extends DSView> getClusterDatastores(String sessionKey,
            String vCenterName, String clusterId) throws NotAuthenticatedException, CfgException, RemoteException {
        // An invalid session is rejected before the cluster is looked up.
        String userName =
                af.validateToken(
                        sessionKey);

        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String requestID =
                generateRequestId();

        String parameterDescription =
                generateParameterDescription(new String[]{"VCenter Name", "Cluster ID"},
                new Object[]{vCenterName, clusterId});

        String starting =
                 requestID + ": User \""
                +
                 userName
                +
                "\" requested to query for Cluster Datastores";

        LoggingHelper.log(
                Severity.INFORMATION,
                 "Starting " + starting,
                 parameterDescription,
                 null);

        // As in the other queries, the thread keeps the request ID as its name after the method
        // returns.
        Thread.currentThread().setName(requestID);

        // Replaced by the collected datastores on success. Every failure path throws, so this
        // empty list is never returned.
        List<DSView> dsViews =
                 new java.util.ArrayList<DSView>();

        // One message serves every catch branch, so all failures are logged with the cluster and
        // vCenter names.
        String failuredMessage =
                 "Failed to obtain datastore views for cluster " + clusterId + " on VCenter " + vCenterName;

        try {
            // Looking up the cluster and listing its hosts both run inside the try, so a failure
            // in either one is caught below.
            List<? extends VHost> hosts =
                vf.getVCluster(vCenterName,
                        clusterId).getHosts();

            // Datastores mounted by several hosts are merged here. Example: h1 with {ds1, ds2} and
            // h2 with {ds2, ds3} give three entries when equal datastore views compare equal.
            Set<DSView> allDSViews =
                    new HashSet<DSView>();

            // The same session key is passed on for each host, and a failure on any host aborts
            // the whole cluster query.
            for (VHost host : hosts) {
                List<? extends DSView> dsViewList =
                        getHostDatastores(sessionKey,
                                vCenterName,
                                host.getIdentifier());

                allDSViews.addAll(dsViewList);
            }

            // List order follows the HashSet's iteration, not host order.
            dsViews =
                    new ArrayList<DSView>(allDSViews);
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Only the message is carried into CfgException. The original exception is logged
            // above but not attached as a cause.
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // A cluster that no longer exists is reported the same way, as a CfgException with the
            // original message.
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Connection failures are also converted, so callers see only CfgException and the RMI
            // layer's RemoteException.
            throw new CfgException(e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Runtime exceptions, including a null cluster or a null vf, are logged and converted
            // rather than thrown through.
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(
                    failuredMessage,
                    e);

            // Errors are logged with logError and then converted like exceptions.
            throw new CfgException(e.getMessage());
        }

        // Completion is logged only on success, because every failure path has already thrown.
        starting =
                "Completing "
                +
                starting;

        parameterDescription =
                generateParameterDescription(new String[]{"Result"},
                new Object[]{dsViews});

        LoggingHelper.log(
                Severity.INFORMATION,
                starting,
                parameterDescription,
                null);

        // Contains no duplicate datastore views, as judged by DSView equality.
        return dsViews;
    }

    /**
     * Returns the list of hosts for the given cluster.
     * @param vCenterName the name of the server with which the
     *      host is used to connect
     * @param clusterId the object id of the cluster for which to
     *      retrieve the child hosts
     * @return a list elements representing the cluster's hosts.
     * @throws NotAuthenticatedException when an
     *      invalid session key is used.
     * @throws CfgException when
     *      unable to retrieve the requested resource.
     * @throws RemoteException when
     *      an RMI layer failure occurs.
     */
    @Override
    public List<? extends HostView> getClusterHosts(String sessionKey,
            String vCenterName, String clusterId) throws NotAuthenticatedException, CfgException, RemoteException {
        // An invalid session is rejected before the cluster is looked up.
        String userName =
                af.validateToken(
                        sessionKey);

        if (userName == null) {
            throw new NotAuthenticatedException(
                    getInternationalizedSessionKeyErrorString());
        }

        String requestID =
                generateRequestId();

        String parameterDescription =
                generateParameterDescription(new String[]{"VCenter Name", "Cluster ID"},
                new Object[]{vCenterName, clusterId});

        String starting =
                 requestID + ": User \""
                +
                 userName
                +
                "\" requested to query for Cluster Hosts";

        LoggingHelper.log(
                Severity.INFORMATION,
                 "Starting " + starting,
                 parameterDescription,
                 null);

        // Renames the thread for this request. The name is not restored afterwards.
        Thread.currentThread().setName(requestID);

        // Filled only on success, and every failure path throws instead of returning it.
        List<HostView> hostViews =
                 new java.util.ArrayList<HostView>();

        // Shared by all catch branches so each logged failure names the cluster and vCenter.
        String failuredMessage =
                 "Failed to obtain host views for cluster " + clusterId + " on VCenter " + vCenterName;

        try {
            // The cluster lookup and host listing sit inside the try, so failures in either map to
            // CfgException below.
            List<? extends VHost> hosts =
                    vf.getVCluster(vCenterName,
                            clusterId).getHosts();

            // getHostViews returns a map, and only its values are kept, in the map's iteration
            // order.
            hostViews.addAll(getHostViews(vCenterName,
                             hosts).values());
        } catch (VInvalidNameException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Only the message of the original exception is kept in the CfgException.
            throw new CfgException(e.getMessage());
        } catch (VNoLongerExistsException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // A vanished cluster is reported as CfgException with the original message.
            throw new CfgException(e.getMessage());
        } catch (VConnectionFailureException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Connection failures surface to callers as CfgException.
            throw new CfgException(e.getMessage());
        } catch (RuntimeException e) {
            LoggingHelper.logException(
                    failuredMessage,
                    e);

            // Runtime exceptions, including a null cluster or a null vf, are logged and converted.
            throw new CfgException(e.getMessage());
        } catch (Error e) {
            LoggingHelper.logError(
                    failuredMessage,
                    e);

            // Errors are logged with logError before being converted.
            throw new CfgException(e.getMessage());
        }

        // Reached only when the host views were built without error.
        starting =
                "Completing "
                +
                starting;

        parameterDescription =
                generateParameterDescription(new String[]{"Result"},
                new Object[]{hostViews});

        LoggingHelper.log(
                Severity.INFORMATION,
                starting,
                parameterDescription,
                null);

        // Holds one entry per value of the host view map, so an empty cluster yields an empty
        // list.
        return hostViews;

    }
}
