/*
 * Answers configuration queries about licences, SAP instances and storage arrays by asking the
 * factories that the FactoryAccess singleton exposes and copying what they return into Cfg
 * transfer objects. Every public method first passes the caller's token to the shared static
 * Authentication `af` and throws NotAuthenticatedException when it yields null. Array lookups by
 * port WWN go through getArrayByPort, which both the single-disk query (getArrayDisk) and the
 * multi-presentation storage query rely on. Lower-level failures are logged and usually rethrown
 * as CfgException carrying an internationalized message followed by the original message, with no
 * cause attached.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayDiskReplica;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgLicenseInfo;
import com.hp.asi.core.api.config.CfgLicenseValidationException;
import com.hp.asi.core.api.config.si.storage.CfgStorageArray;
import com.hp.asi.core.api.config.si.storage.CfgStorageInfo;
import com.hp.asi.core.api.config.si.vm.CfgVPresentation;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.license.LicenseInfoObject;
import com.hp.asi.core.api.license.LicenseValidationFactory;
import com.hp.asi.core.api.sap.HostNotFoundException;
import com.hp.asi.core.api.sap.NoSAPInstanceException;
import com.hp.asi.core.api.sap.SAPException;
import com.hp.asi.core.api.sap.SAPFactory;
import com.hp.asi.core.api.sap.SAPInstance;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Configuration Factory implementation.
 */
public class CfgFactoryImpl implements CfgFactory {

    /**
     * Shared by every instance and dereferenced by every public method. It starts null and is
     * never assigned in this class, so it has to be set before the first call or that call fails
     * with NullPointerException.
     */
    protected static Authentication af = null;
    /**
     * License source used only by the two licence methods. Like `af`, it starts null and this
     * class never assigns it.
     */
    private static LicenseValidationFactory lvf = null;

    @Override
    public int getConfiguredArrayCount(String token) throws NotAuthenticatedException {

        // A null result from validateToken is the only signal that the session is invalid; the
        // method then does no work.
        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        // The licence factory supplies the count directly, with no per-array work done here.
        int configuredArrayCount = lvf.getConfiguredArrayCount();

        return configuredArrayCount;
    }

    @Override
    public CfgLicenseInfo getTotalLicenseCount(String token) throws CfgLicenseValidationException,
            NotAuthenticatedException {
        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());

        } else {
            LicenseInfoObject info = null;
            try {
                // Only the message of the LicenseValidationException is carried into
                // CfgLicenseValidationException; its stack trace and cause are dropped.
                info = lvf.getValidLicenseCount();
            } catch (LicenseValidationException ex) {
                throw new CfgLicenseValidationException(ex.getMessage());
            }

            // Copies the licence type, expiry date, count and description field by field into the
            // transfer object returned to the caller.
            CfgLicenseInfo licenseInfo = new CfgLicenseInfo(info.getLicenceType(), info.getExpiryDate(),
                    info.getLicenseCount(), info.getDescription());
            return licenseInfo;
        }
    }

    /**
     * Asks each SAP factory in turn for the instance, and the first non-null instance number wins.
     * Any of the caught exceptions from any factory ends the whole search with null, even if a
     * later factory could have answered. For example, with factories A and B, a
     * HostNotFoundException from A returns null without B being asked.
     */
    @Override
    public String getSAPInstanceNumber(String token, String hostname, String sapInstance)
            throws NotAuthenticatedException {

        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        String sapInstanceNumber = null;
        FactoryAccess fa = FactoryAccess.getInstance();
        // Built once before the loop so every catch branch logs the same text, naming the SID and
        // host that were looked up.
        String msg = "Failed to retrieve Instance number of SAP Instance with SID=" + sapInstance + " and hostname="
                + hostname;
        for (SAPFactory sapFactory : fa.getSAPFactories()) {
            try {
                SAPInstance sapInstance1 = sapFactory.getSAPInstance(hostname, sapInstance);
                if (sapInstance1 != null) {
                    // An instance whose number is null leaves sapInstanceNumber null, so the loop
                    // goes on to the next factory.
                    sapInstanceNumber = sapInstance1.getInstanceNumber();
                }
            } catch (UnsupportedOperationException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            } catch (NoSAPInstanceException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            } catch (HostNotFoundException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            } catch (SAPException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            } catch (HostCommunicationException ex) {
                LoggingHelper.logException(msg, ex);
                sapInstanceNumber = null;
                return sapInstanceNumber;
            }

            // Stops at the first factory that produced a number, so the factory order decides
            // which answer is used.
            if (sapInstanceNumber != null) {
                break;
            }
        }

        return sapInstanceNumber;
    }

    /**
     * Collects arrays from every array factory and then converts each into a CfgStorageArray. A
     * failure in any one factory aborts the whole call, so the caller gets either the full list or
     * a CfgException, never a partial list.
     */
    @Override
    public List<CfgStorageArray> getConfiguredArrays(String token) throws NotAuthenticatedException, RemoteException,
            CfgException {

        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }

        FactoryAccess fa = FactoryAccess.getInstance();

        List<Array> storageArrays = new ArrayList<Array>();
        for (ArrayFactory arrayFactory : fa.getArrayFactories()) {
            List<Array> arrays;
            try {
                arrays = arrayFactory.getArrays();
                storageArrays.addAll(arrays);
            } catch (ArrayCommunicationException ace) {
                String logMsg = "Error occured while retrieving array from the  array factory: "
                        + arrayFactory.getSupportedArrayTypes();
                LoggingHelper.logException(logMsg, ace);
                String errMsg = InternationalHelper
                        .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayFromFactoryError,
                                arrayFactory.getSupportedArrayTypes());
                throw new CfgException(errMsg + " " + ace.getMessage());
            } catch (Throwable ex) {
                // Catching Throwable also turns Errors from a factory into CfgException. This
                // message uses only the first supported array type, not the whole list.
                String logMsg = "Error occured while retrieving array from the  array factory: "
                        + arrayFactory.getSupportedArrayTypes();
                LoggingHelper.logThrowable(logMsg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayFromFactoryError,
                                arrayFactory.getSupportedArrayTypes().get(0));
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        List<CfgStorageArray> configuredArrays = new ArrayList<CfgStorageArray>();
        for (Array array : storageArrays) {
            CfgStorageArray configuredArray = makeCfgStorageArray(array);
            configuredArrays.add(configuredArray);
        }

        return configuredArrays;
    }

    /**
     * Builds the transfer object from the array's name, display name, type, port WWNs and
     * management server names. Active servers come before passive ones, and duplicates are kept.
     * Port WWNs are optional: if the array does not support them or cannot be reached, the failure
     * is logged and an empty WWN list is used instead of failing the conversion.
     */
    private CfgStorageArray makeCfgStorageArray(Array array) {
        List<String> mgmtServers = new ArrayList<String>();

        List<ArrayManagementServer> mgmtServerList = new ArrayList<ArrayManagementServer>();
        mgmtServerList.addAll(array.getActiveManagementServers());
        mgmtServerList.addAll(array.getPassiveManagementServers());

        for (ArrayManagementServer mgmtServer : mgmtServerList) {
            mgmtServers.add(mgmtServer.getServerName());
        }

        // Get all the array port wwns of the array.
        List<WWN> portWwns = null;
        List<String> wwns = new ArrayList<String>();
        // A single message is shared by both catch branches below.
        String logMsg = "Error occured whhile creating CfgStorageArray object.";
        try {
            portWwns = array.getArrayPortWWNs();
        } catch (UnsupportedOperationException ex) {
            LoggingHelper.logException(logMsg, ex);
        } catch (ArrayCommunicationException ex) {
            LoggingHelper.logException(logMsg, ex);

        }

        // portWwns is still null here when getArrayPortWWNs threw, and in that case the list stays
        // empty.
        if (portWwns != null) {
            for (WWN wwn : portWwns) {
                wwns.add(wwn.toString());
            }
        }

        CfgStorageArray aArray = new CfgStorageArray(array.getName(), array.getDisplayName(), wwns, array.getType(),
                mgmtServers);
        return aArray;
    }

    /**
     * Finds the disk seen by a host port through an array port at a given LUN. It parses both
     * WWNs, finds the owning array via getArrayByPort, asks the array for the presentation path,
     * then asks the path for its disk. A missing path throws CfgException, but a missing disk is
     * only logged, and the method then returns null. If no factory knows the port, `array` is
     * null, so getPath throws NullPointerException, which the RuntimeException handler below turns
     * into a CfgException.
     */
    private ArrayDisk getArrayDisk(String arrayPortWWN, long lunNumber, String hostPortWWN) throws CfgException {
        ArrayDiskPresentationPath path = null;
        WWN arrayPort = null;
        WWN hostPort = null;
        ArrayDisk arrayDisk = null;

        // Parsing happens before the outer try, so anything WWN.parse throws is not converted by
        // the handlers below.
        arrayPort = WWN.parse(arrayPortWWN);
        hostPort = WWN.parse(hostPortWWN);

        // get a handle to the array by looking up storage arrays.
        Array array = getArrayByPort(arrayPort);
        String msg = "Failed to retrieve ArrayDiskPresentationPath object";
        // This path-error message is reused as the CfgException text when retrieving the disk from
        // an existing path fails.
        String errmsg = InternationalHelper
                .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayPresentationPathObjError);
        try {
            try {
                path = array.getPath(arrayPort, hostPort, lunNumber);
            } catch (ArrayCommunicationException ex) {
                LoggingHelper.logException(msg, ex);
                throw new CfgException(errmsg + ":" + ex.getMessage());
            }
            if (path != null) {
                // Switches the log text so that a failure in getArrayDisk is logged as a disk
                // failure rather than a path failure.
                msg = "Failed to retrieve ArrayDisk object";

                try {
                    arrayDisk = path.getArrayDisk();
                } catch (ArrayCommunicationException ex) {
                    LoggingHelper.logException(msg, ex);
                    throw new CfgException(errmsg + ":" + ex.getMessage());
                }
                // A null disk is not an exception here. The caller receives null and has to handle
                // it; getArrayDiskAttributes does so by returning an empty map.
                if (arrayDisk == null) {
                    msg = "Failed to get array disk on host port: " + hostPortWWN + " on array with port "
                            + arrayPortWWN + " and lun number " + lunNumber;
                    LoggingHelper.log(Severity.ERROR, "Failed to retrieve ArrayDisk object", msg, null);
                }

            } else {
                msg = "Presentation path does not exist for host port: " + hostPortWWN + " on array with port "
                        + arrayPortWWN + " and lun number " + lunNumber;
                LoggingHelper.log(Severity.ERROR, "Failed to retrieve ArrayDiskPresentationPath object", msg, null);
                throw new CfgException(errmsg);
            }

        } catch (RuntimeException rex) {
            // Unchecked exceptions from the array, the path or the disk are logged and rethrown as
            // the checked CfgException, so callers only have to deal with the declared exceptions.
            String logMsg = "Runtime exception occured while retrieving array disk object.";
            LoggingHelper.logException(logMsg, rex);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskObjectRuntimeExceptionError);
            throw new CfgException(errMsg + " Error " + rex.getMessage());

        } catch (Error err) {
            // Errors are converted too, so nothing thrown by the array layer escapes this method
            // unwrapped.
            String logMsg = "Error occured while retrieving array disk object.";
            LoggingHelper.logError(logMsg, err);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskObjectError);
            throw new CfgException(errMsg + " Error: " + err.getMessage());

        }
        return arrayDisk;
    }

    /**
     * Looks up one disk and returns the requested attribute values, or all supported ones when
     * none are requested. It logs a "Starting" and a "Completing" line tagged with a generated
     * request ID and the authenticated user, and it renames the current thread to that request ID
     * and does not restore the old name. When no disk is found it returns an empty map, and only
     * the starting line is logged.
     */
    @Override
    public Map<ArrayDiskAttribute, List<String>> getArrayDiskAttributes(String token, String arrayPortWWN,
            long lunNumber, String hostPortWWN, List<ArrayDiskAttribute> requestedAttributes)
            throws NotAuthenticatedException, RemoteException, CfgException {

        String user = null;
        // The assignment inside the condition both validates the token and keeps the returned user
        // name for the log messages.
        if ((user = af.validateToken(token)) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
        }
        String s_requestID = generateRequestId();
        String s_parameterDesc = generateParameterDescription(
                new String[] { "ArrayPortWWN", "Lun Number", "HostPortWWN", "RequestedAttributes" }, arrayPortWWN,
                lunNumber, hostPortWWN, requestedAttributes);

        String s_msg1 = s_requestID + ": User \"" + user + "\" requested to query for array disk attributes";
        String s_msg = "Starting " + s_msg1;

        // Parameters are logged before any array work, so a failed request still leaves a record
        // of what was asked.
        LoggingHelper.log(Severity.INFORMATION, s_msg, s_parameterDesc, null);

        // Name the current thread after the request ID.
        Thread.currentThread().setName(s_requestID);

        ArrayDisk disk = null;

        Map<ArrayDiskAttribute, List<String>> attributeValues = new HashMap<ArrayDiskAttribute, List<String>>();

        disk = getArrayDisk(arrayPortWWN, lunNumber, hostPortWWN);
        if (disk == null) {

            // Collections.emptyMap is immutable, unlike the HashMap returned on success, so
            // callers must not modify the result. The "Completing" log line is skipped on this
            // path.
            return Collections.emptyMap();
        }

        // A null or empty request is treated as "all attributes"; the parameter itself is
        // replaced, so the query below always gets a concrete list.
        if (requestedAttributes == null || requestedAttributes.isEmpty()) {
            requestedAttributes = disk.getSupportedAttributes();
        }
        try {
            // queryAttributes returns a raw Map, and copying it into the typed HashMap is
            // unchecked; it relies on the disk returning ArrayDiskAttribute keys with List<String>
            // values.
            Map out = disk.queryAttributes(requestedAttributes);
            attributeValues.putAll(out);
        } catch (ArrayCommunicationException ex) {
            String logMsg = "Failed to retrieve attributes of array disk on array port " + arrayPortWWN
                    + " on host port " + hostPortWWN + " with lun number " + lunNumber;
            LoggingHelper.logException(logMsg, ex);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskAttributeFailedError,
                            arrayPortWWN, hostPortWWN, lunNumber);
            throw new CfgException(errMsg + " " + ex.getMessage());
        } catch (RuntimeException rex) {
            String logMsg = "Runtime exception occured while retrieving array disk attributes.";
            LoggingHelper.logException(logMsg, rex);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskAttributeRuntimeError);
            throw new CfgException(errMsg + " Error returned: " + rex.getMessage());
        } catch (Error err) {
            String logMsg = "Error occured while retrieving array disk attributes.";
            LoggingHelper.logError(logMsg, err);
            String errMsg = InternationalHelper
                    .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskAttributeError);
            throw new CfgException(errMsg + " Error returned: " + err.getMessage());
        }

        s_msg = "Completing " + s_msg1;
        // The result map itself is logged on completion, so the log shows exactly what was
        // returned.
        String s_parameterDesc1 = generateParameterDescription(new String[] { "Result" }, attributeValues);
        LoggingHelper.log(Severity.INFORMATION, s_msg, s_parameterDesc1, null);

        // return the result back to the caller.
        return attributeValues;
    }

    /**
     * Builds a storage snapshot in three phases. First, each presentation that has both WWNs is
     * resolved to its array and its distinct presentation paths. Second, each array's attributes
     * are queried along with its paths, distinct disks, replicas, controllers and, when it is
     * managed, its management servers. Third, the collected replicas, servers and controllers are
     * queried for their attributes. Any ArrayCommunicationException aborts the whole call with
     * CfgException.
     */
    @Override
    public CfgStorageInfo getStorageAttributes(String token, List<CfgVPresentation> appPresentations)
            throws CfgException, NotAuthenticatedException {

        if (af.validateToken(token) == null) {
            throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());

        }
        ArrayDiskPresentationPath path = null;
        WWN arrayPortWWN = null;
        WWN hostPortWWN = null;
        long lun = 0;
        CfgVPresentation ap = null;

        // Caches array lookups per port WWN so that several presentations through one array port
        // cost one factory lookup.
        Map<WWN, Array> arrayPortWWNArrayMap = new HashMap<WWN, Array>();

        // Groups distinct presentation paths per array. It relies on Array equals and hashCode to
        // treat the same array as one key.
        Map<Array, List<ArrayDiskPresentationPath>> arrayAndPaths = new HashMap<Array, List<ArrayDiskPresentationPath>>();

        // Sets keep one entry per management server, controller and disk even when several arrays
        // or paths share them, so each is queried only once.
        Set<ArrayManagementServer> s_arrayMgmtServers = new HashSet<ArrayManagementServer>();
        Set<ArrayController> s_arrayControllers = new HashSet<ArrayController>();
        Set<ArrayDisk> s_arrayDisks = new HashSet<ArrayDisk>();

        List<ArrayDiskReplica> arrayDiskReplicas = new ArrayList<ArrayDiskReplica>();
        // Raw lists filled with whatever the various queryAttributes calls return. They are handed
        // to CfgStorageInfo unchanged.
        List arrays = new ArrayList();
        List paths = new ArrayList();

        List arrayDisks = new ArrayList();
        List replicaDisks = new ArrayList();
        List arrayControllers = new ArrayList();

        List arrayMgmtServers = new ArrayList();

        for (CfgVPresentation appPresentation : appPresentations) {

            // Presentations missing either WWN are skipped silently rather than reported.
            if (appPresentation.getHostPortWWN() == null || appPresentation.getArrayPortWWN() == null) {
                continue;
            }
            ap = appPresentation;
            hostPortWWN = WWN.parse(ap.getHostPortWWN());
            arrayPortWWN = WWN.parse(ap.getArrayPortWWN());
            lun = ap.getLUNNumber();
            // A null lookup result is also stored, but get returns null for it anyway, so an
            // unknown port is looked up again on every presentation that uses it.
            Array array = arrayPortWWNArrayMap.get(arrayPortWWN);
            if (array == null) {
                array = getArrayByPort(arrayPortWWN);
                arrayPortWWNArrayMap.put(arrayPortWWN, array);
            }
            // Presentations whose array no factory recognises are skipped, and the array simply
            // does not appear in the result.
            if (array == null) {
                continue;
            }
            try {
                path = array.getPath(arrayPortWWN, hostPortWWN, lun);
                List<ArrayDiskPresentationPath> presentationPaths = arrayAndPaths.get(array);
                if (presentationPaths == null) {
                    presentationPaths = new ArrayList<ArrayDiskPresentationPath>();
                    presentationPaths.add(path);

                } else if (!presentationPaths.contains(path)) {
                    presentationPaths.add(path);

                }
                // Re-putting an existing list changes nothing; the put only matters when the list
                // was just created.
                arrayAndPaths.put(array, presentationPaths);
            } catch (ArrayCommunicationException ex) {
                String msg = "Could not retrieve array ArrayDiskPresentationPath for  arrayPortWWN: " + arrayPortWWN
                        + " host port ";
                LoggingHelper.logException(msg, ex);
                String errmsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayPresentationPathError,
                                arrayPortWWN);
                throw new CfgException(errmsg + " " + ex.getMessage());
            }
        }

        // HashMap iteration order is unspecified, so the order of arrays and paths in the result
        // need not follow the order of the input presentations.
        Iterator<Entry<Array, List<ArrayDiskPresentationPath>>> it = arrayAndPaths.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Array, List<ArrayDiskPresentationPath>> arrayFromMap = it.next();
            Array array = arrayFromMap.getKey();
            List<ArrayDiskPresentationPath> arrayPath = arrayFromMap.getValue();
            try {
                arrays.add(array.queryAttributes(array.getSupportedAttributes()));
                // Management servers are collected only for arrays that report being managed by
                // one; active and passive servers go into the same set.
                if (array.isManagedByManagementServer()) {
                    s_arrayMgmtServers.addAll(array.getActiveManagementServers());
                    s_arrayMgmtServers.addAll(array.getPassiveManagementServers());
                }
                s_arrayControllers.addAll(array.getArrayControllers());

                for (ArrayDiskPresentationPath p : arrayPath) {
                    paths.add(p.queryAttributes(p.getSupportedAttributes()));
                    // Paths without a disk still contribute their own attributes, but add no disk
                    // or replica.
                    ArrayDisk arrayDisk = p.getArrayDisk();
                    if (arrayDisk != null) {
                        // A disk reached through several paths is queried, and its replicas
                        // collected, only the first time it is seen.
                        if (!s_arrayDisks.contains(arrayDisk)) {
                            arrayDisks.add(arrayDisk.queryAttributes(arrayDisk.getSupportedAttributes()));
                            s_arrayDisks.add(arrayDisk);
                            try {

                                // Replicas go into a List, not a Set, so the same replica returned
                                // by two different disks would be queried twice.
                                arrayDiskReplicas.addAll(arrayDisk.getReplications());
                            } catch (UnsupportedOperationException oex) {
                                // Eat the exception as the array disk
                                // may not support replication.
                            }
                        }
                    }
                }

            } catch (ArrayCommunicationException ex) {
                String msg = "Error occured while retrieving array and array disk path attributes";
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayArrayPathAttributeError);
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        // Replica attributes are queried only after every array has been processed; one failure
        // discards all the work done so far.
        for (ArrayDiskReplica adr : arrayDiskReplicas) {
            try {
                replicaDisks.add(adr.queryAttributes(adr.getSupportedAttributes()));
            } catch (ArrayCommunicationException ex) {
                String msg = "Error occured while retrieving replica attributes";
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetReplicaAttributeError);
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        // Each distinct management server is queried once, in HashSet order, and a failure names
        // the server in both messages.
        for (ArrayManagementServer mgmtServer : s_arrayMgmtServers) {
            try {
                arrayMgmtServers.add(mgmtServer.queryAttributes(mgmtServer.getSupportedAttributes()));
            } catch (ArrayCommunicationException ex) {
                String msg = "Error occured while retrieving attributes of array management server "
                        + mgmtServer.getServerName();
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayMgmtServerIDAttributeError,
                                mgmtServer.getServerName());
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        // Controllers are queried in the same way, and a failure names the controller ID.
        for (ArrayController ca : s_arrayControllers) {
            try {
                arrayControllers.add(ca.queryAttributes(ca.getSupportedAttributes()));
            } catch (ArrayCommunicationException ex) {
                String msg = "Error occured while retrieving attributes of array controller " + ca.getID();
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayControllerIDAttributeError, ca
                                        .getID());
                throw new CfgException(errMsg + " " + ex.getMessage());
            }
        }

        // The six lists are passed in the order arrays, paths, disks, replicas, controllers,
        // management servers.
        CfgStorageInfo storageInfo = new CfgStorageInfo(arrays, paths, arrayDisks, replicaDisks, arrayControllers,
                arrayMgmtServers);
        return storageInfo;
    }
    
    /**
     * Returns the first non-null array any factory reports for the identifier. An
     * ArrayCommunicationException aborts with CfgException, while any other exception is logged
     * and the next factory is tried. When no factory knows the identifier, a warning is logged and
     * null is returned.
     */
    private Array getArrayByIdentifier(String arrayIdentifier) throws CfgException {
        String msg = "Could not retrieve array with the specified identifier: " + arrayIdentifier;

        FactoryAccess fa = FactoryAccess.getInstance();
        Array array = null;
        for (ArrayFactory arrayFactory : fa.getArrayFactories()) {
            try {
                array = arrayFactory.getArray(arrayIdentifier);
                if (array != null) {
                    break;
                }
            } catch (ArrayCommunicationException ex) {
                LoggingHelper.logException(msg, ex);
                String errMsg = InternationalHelper
                        .getInternationalString(
                                InternationalStringConstants.CfgFactoryImpl_GetArrayWithIdentifierError, arrayIdentifier);
                throw new CfgException(errMsg + " " + ex.getMessage());
            } catch (Exception aex) {
                LoggingHelper.logException(msg, aex);

            }
        }

        if (array == null) {
            LoggingHelper.log(Severity.WARNING, msg, null, null);
        }
        return array;
    }

    /**
     * Finds the array that owns a port WWN. For a Fibre Channel WWN only factories supporting one
     * of the listed HP FC-capable types are asked; for any other protocol only factories
     * supporting LeftHand, MSA or P2000 are asked. The first non-null answer wins, and null is
     * returned when none matches. The two branches handle errors differently: the FC branch skips
     * a factory on ArrayCommunicationException, but the other branch aborts on it and instead
     * skips factories that throw any other exception.
     */
    private Array getArrayByPort(WWN arrayPortWWN) throws CfgException {
        FactoryAccess fa = FactoryAccess.getInstance();
        Array array = null;
        for (ArrayFactory arrayFactory : fa.getArrayFactories()) {
            List<ArrayType> supportedArrayTypes = arrayFactory.getSupportedArrayTypes();
            // The protocol does not change between iterations, so every factory is filtered by the
            // same branch.
            if (ArrayProtocol.FC.equals(arrayPortWWN.getProtocol())) {
                if (supportedArrayTypes.contains(ArrayType.HP_EVA) || supportedArrayTypes.contains(ArrayType.HP_XP)
                        || supportedArrayTypes.contains(ArrayType.HP_MSA)
                        || supportedArrayTypes.contains(ArrayType.HP_P2000)
                        || supportedArrayTypes.contains(ArrayType.HP_P9000)
                        || supportedArrayTypes.contains(ArrayType.HP_P10000)) {
                    try {
                        array = arrayFactory.getArray(arrayPortWWN);
                        if (array != null) {
                            break;
                        }
                    } catch (ArrayCommunicationException ex) {
                        String msg = "Could not retrieve array with the specified arrayPortWWN: " + arrayPortWWN
                                + "from array factory "
                                + arrayFactory.getSupportedArrayTypes().get(0).toString();
                        LoggingHelper.logException(msg, ex);
                        // A factory that cannot be reached is logged and passed over, so another
                        // factory may still find the array.
                        continue;
                    } catch (RuntimeException rex) {
                        String msg = "Runtime exception occured while retrieving  array object with arrayPortWWN: "
                                + arrayPortWWN;
                        LoggingHelper.logException(msg, rex);
                        String errMsg = InternationalHelper
                                .getInternationalString(
                                        InternationalStringConstants.CfgFactoryImpl_GetArrayObjectRuntimeError,
                                        arrayPortWWN);
                        throw new CfgException(errMsg + ". " + rex.getMessage());
                    } catch (LicenseValidationException lex) {
                        String msg = "License Validation exception occured while retrieving array object with arrayPortWWN: "
                                + arrayPortWWN;
                        LoggingHelper.logException(msg, lex);
                        String errMsg = InternationalHelper
                                .getInternationalString(
                                        InternationalStringConstants.CfgFactoryImpl_LicenseValidationExceptionError,
                                        arrayPortWWN);
                        throw new CfgException(errMsg + ". " + lex.getMessage());
                    }
                }
            } else if (supportedArrayTypes.contains(ArrayType.HP_LEFTHAND)
                    || supportedArrayTypes.contains(ArrayType.HP_MSA)
                    || supportedArrayTypes.contains(ArrayType.HP_P2000)) {
                try {
                    array = arrayFactory.getArray(arrayPortWWN);
                    if (array != null) {

                        break;
                    }
                } catch (ArrayCommunicationException ex) {
                    String msg = "Could not retrieve array with the specified arrayPortWWN: " + arrayPortWWN;
                    LoggingHelper.logException(msg, ex);
                    String errMsg = InternationalHelper.getInternationalString(
                            InternationalStringConstants.CfgFactoryImpl_GetArrayError, arrayPortWWN);
                    throw new CfgException(errMsg + " " + ex.getMessage());
                } catch (Exception aex) {
                    String msg = "Could not retrieve array with the specified arrayPortWWN: " + arrayPortWWN;
                    LoggingHelper.logException(msg, aex);
                }
            }
        }

        if (array == null) {
            // A missing array is logged only at trace level, and the detail text is built only
            // when tracing is on. Callers decide whether null is an error.
            if (LoggingHelper.isTraceEnabled()) {
                String msg = "Failed to retrieve array object";
                String details = "Failed to get array with arrayPortWWN: " + arrayPortWWN;
                LoggingHelper.log(Severity.TRACE, msg, details, null);
            }
        }

        return array;
    }
}
