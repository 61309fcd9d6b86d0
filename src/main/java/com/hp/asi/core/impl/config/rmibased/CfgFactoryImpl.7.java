/*
 * Answers remote queries for the attributes of storage arrays, their controllers, management
 * servers, disk presentation paths and disk replicas, and turns virtual-center and datacenter
 * objects into config objects that hold only names. Most public queries follow one path: validate
 * the session key through the shared static af, create a request id that tags the log lines and
 * renames the current thread, find the Array by port WWN (or by identifier), and query the
 * requested attributes. When no attributes are requested, each object's full supported set is
 * queried instead. Communication, runtime and sometimes Error failures are logged and rethrown as
 * CfgException with a localized message. The private helpers at the end build CfgVCenter and
 * CfgVDataCenter values from name lists.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayDiskReplica;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.si.vm.CfgVCenter;
import com.hp.asi.core.api.config.si.vm.CfgVDataCenter;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VObject;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CfgFactoryImpl implements CfgFactory {

	/**
	 * Shared by every instance and every public method, which all dereference it first to map a
	 * session key to a user id; it must be assigned before any query runs.
	 */
	protected static Authentication		af									= null;

	/**
	 * Returns attribute values keyed by attribute for one array, found by port WWN or, when no
	 * port is given, by identifier. The result is empty when no array matches.
	 */
	public Map<ArrayAttribute, List<String>> getArrayAttributes(String sessionKey, String arrayPort, String arrayIdentifier, List<ArrayAttribute> requestedAttributes)
			throws NotAuthenticatedException, RemoteException, CfgException {

		// A null user id means the key was rejected, so the call fails before any logging or
		// lookup happens.
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "arrayIdentifier", "RequestedAttributes" }, arrayPort, arrayIdentifier, requestedAttributes);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		// Renaming the thread lets later log lines on this thread carry the request id; nothing
		// here restores the old name afterwards.
		Thread.currentThread().setName(requestUId);

		Map<ArrayAttribute, List<String>> arrayAttributes = new HashMap<ArrayAttribute, List<String>>();
		Array array = null;
		String failureMsg = "Could not retrieve attributes of array with the specified arrayPortWWN: " + arrayPort;
		// A port always wins over the identifier; only a null or empty port falls back to
		// identifier lookup, e.g. arrayPort "" with arrayIdentifier "A1" calls
		// getArrayByIdentifier("A1").
		if (arrayPort != null && !arrayPort.isEmpty()) {
			WWN arrayPortWWN = WWN.parse(arrayPort);
			array = getArrayByPort(arrayPortWWN);
		} else {
			array = getArrayByIdentifier(arrayIdentifier);
		}
		// Collections.emptyMap is immutable, unlike the HashMap returned on success, so callers
		// must not modify a result they did not check. This early return also skips the completion
		// log.
		if (array == null) {
			return Collections.emptyMap();
		}
		// A null or empty request means every attribute the array supports; the parameter is
		// reassigned, so the end log shows the expanded list only through the result.
		if (requestedAttributes == null || requestedAttributes.isEmpty()) {
			requestedAttributes = array.getSupportedAttributes();
		}
		try {
			// Copying into the local HashMap gives the caller a map that does not depend on the
			// one the array returned.
			arrayAttributes.putAll(array.queryAttributes(requestedAttributes));
		} catch (UnsupportedOperationException ex) {
			LoggingHelper.logException(failureMsg, ex);
			throw new CfgException(failureMsg + " " + ex.getMessage());
		} catch (ArrayCommunicationException ex) {
			LoggingHelper.logException(failureMsg, ex);
			throw new CfgException(failureMsg + " " + ex.getMessage());
		} catch (RuntimeException runex) {
			String message = "Runtime exception occured while retrieving attributes of array with arrayPortWWN: " + arrayPort; //$NON-NLS-1$
			LoggingHelper.logException(message, runex);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayControllerError, arrayPort);
			throw new CfgException(runtimeErrorString + " " + runex.getMessage());//$NON-NLS-1$
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, arrayAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);
		return arrayAttributes;
	}

	/**
	 * Returns the attributes of the controller that owns the given array port, using the same WWN
	 * both to find the array and to pick the controller.
	 */
	public Map<ArrayControllerAttribute, List<String>> getArrayControllerAttributes(String sessionKey, String arrayPort, List<ArrayControllerAttribute> requestedAttributes)
			throws NotAuthenticatedException, RemoteException, CfgException {

		String userId = af.validateToken(sessionKey);

		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "RequestedAttributes" }, arrayPort, requestedAttributes);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array controller attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		Thread.currentThread().setName(requestUId);

		Map<ArrayControllerAttribute, List<String>> controllerAttributes = new HashMap<ArrayControllerAttribute, List<String>>();
		// No null or empty check comes before this call, unlike getArrayAttributes, and it runs
		// outside the try, so a parse failure is not turned into a CfgException.
		WWN arrayPortWWN = WWN.parse(arrayPort);
		Array array = getArrayByPort(arrayPortWWN);
		ArrayController controller = null;
		
		// No matching array returns the mutable, empty local HashMap rather than an immutable
		// empty map.
		if (array == null) {
			return controllerAttributes;
		}

		try {
			// If no controller is found and null comes back, the dereference on the next lines
			// raises NullPointerException, which the RuntimeException catch below turns into a
			// CfgException.
			controller = array.getArrayController(arrayPortWWN);
			if (requestedAttributes == null || requestedAttributes.isEmpty()) {
				requestedAttributes = controller.getSupportedAttributes();
			}
			controllerAttributes.putAll(controller.queryAttributes(requestedAttributes));
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException("Could not retrieve array controller with the specified arrayPortWWN: " + arrayPort, e);
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayControllerError, arrayPort);
			throw new CfgException(internationalString + " " + e.getMessage()); //$NON-NLS-1$
		} catch (RuntimeException runex) {
			String message = "Runtime exception occured while retrieving attributes of array controller with portWWN: " + arrayPort; //$NON-NLS-1$
			LoggingHelper.logException(message, runex);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayControllerRuntimeError, arrayPort);
			throw new CfgException(runtimeErrorString + " " + runex.getMessage());//$NON-NLS-1$
		} catch (Error err) {
			String message = "Error occured while retrieving attributes of array controller with portWWN: " + arrayPort; //$NON-NLS-1$
			LoggingHelper.logError(message, err);
			
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayControllerAttributeError, arrayPort);

			throw new CfgException(runtimeErrorString + " " + err.getMessage());//$NON-NLS-1$
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, controllerAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);
		return controllerAttributes;

	}

	/**
	 * Returns the attributes of the named management server of the array that owns the given port.
	 */
	public Map<ArrayManagementServerAttribute, List<String>> getArrayManagementServerAttributes(String sessionKey, String arrayPort, String mgmtServerName,
			List<ArrayManagementServerAttribute> requestedAttributes) throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "MgmtServerName", "RequestedAttributes" }, arrayPort, mgmtServerName, requestedAttributes);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array mgmt server attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		Thread.currentThread().setName(requestUId);

		Map<ArrayManagementServerAttribute, List<String>> mgmtServerAttributes = new HashMap<ArrayManagementServerAttribute, List<String>>();
		WWN arrayPortWWN = null;

		arrayPortWWN = WWN.parse(arrayPort);

		Array array = getArrayByPort(arrayPortWWN);
		if (array == null) {
			return Collections.emptyMap();
		}
		// The server lookup and the supported-attribute fallback sit outside the try below, so
		// failures or a null server here propagate as they are instead of as CfgException.
		ArrayManagementServer server = array.getManagementServer(mgmtServerName);
		if (requestedAttributes == null || requestedAttributes.isEmpty()) {
			requestedAttributes = server.getSupportedAttributes();
		}
		try {
			// Only the attribute query itself is covered by the translation of communication,
			// runtime and Error failures into CfgException.
			mgmtServerAttributes.putAll(server.queryAttributes(requestedAttributes));
		} catch (ArrayCommunicationException ex) {
			LoggingHelper.logException("Could not retrieve attributes of the management server " + mgmtServerName + " that is managing the array with the array port " + arrayPort, ex);
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ArrayMgmtServerAttributeRetrieveError, mgmtServerName, arrayPort);
			throw new CfgException(internationalString + " " + ex.getMessage());//$NON-NLS-1$
		}
		catch (RuntimeException runex) {
			String errorMessage = "Runtime exception occured while retrieving attributes of array mgmt server with hostname: " + mgmtServerName;
			LoggingHelper.logException(errorMessage, runex);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayMgmtServerAttributeRuntimeError, mgmtServerName);
			throw new CfgException(runtimeErrorString + " " + runex.getMessage());//$NON-NLS-1$

		}
		catch (Error err) {
			String errorMessage = "Error occured while retrieving attributes of array mgmt server with hostname: " + mgmtServerName;
			LoggingHelper.logError(errorMessage, err);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayMgmtServerAttributeError, mgmtServerName);

			throw new CfgException(runtimeErrorString + " " + err.getMessage());//$NON-NLS-1$
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, mgmtServerAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);

		return mgmtServerAttributes;
	}

	/**
	 * Collects one attribute map, holding all supported attributes, for each presentation path of
	 * the given disk that reaches any of the given host ports.
	 */
	public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getArrayDiskPaths(String sessionKey, String arrayPort, String diskIdentifier, List<String> hostPorts)
			throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "DiskIdentifier", "HostPorts" }, arrayPort, diskIdentifier, hostPorts);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array mgmt server attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		Thread.currentThread().setName(requestUId);

		// Everything after this point runs inside one try, so runtime failures from WWN.parse, a
		// null hostPorts list or a null disk on a path become CfgException through the outer
		// catch.
		List<Map<ArrayDiskPresentationPathAttribute, List<String>>> pathAttributes = new ArrayList<Map<ArrayDiskPresentationPathAttribute, List<String>>>();
		try {
			Array array = getArrayByPort(WWN.parse(arrayPort));
			if (array == null) {
				return pathAttributes;
			}
			List<WWN> adWWNs = new ArrayList<WWN>();
			// Every host port string is parsed before the array is asked for paths, so one
			// malformed entry aborts the whole call.
			for (String hppWWN : hostPorts) {
				adWWNs.add(WWN.parse(hppWWN));
			}

			List<ArrayDiskPresentationPath> paths = new ArrayList<ArrayDiskPresentationPath>();
			try {
				// The array returns paths for all of its disks on these host ports, so the loop
				// below keeps only the requested disk.
				paths.addAll(array.getHostPaths(adWWNs));
			} catch (ArrayCommunicationException e) {

				String errorMessage = "Failed to get presentation paths for disk identifier: " + diskIdentifier + " on array with port " + arrayPort;
				LoggingHelper.logException(errorMessage, e);

				String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetPresentationError, diskIdentifier, arrayPort);
				throw new CfgException(internationalString + " " + e.getMessage());
			}
			for (ArrayDiskPresentationPath p : paths) {
				try {
					// The comparison is exact and case-sensitive, and a null diskIdentifier
					// matches nothing. For example, three paths where two belong to disk "D1" give
					// a list of two maps, in the order the array returned them.
					if (p.getArrayDisk().getDiskIdentifier().equals(diskIdentifier)) {
						Map<ArrayDiskPresentationPathAttribute, List<String>> attrMap = p.queryAttributes(p.getSupportedAttributes());
						pathAttributes.add(attrMap);
					} else {
						continue;
					}
				} catch (ArrayCommunicationException e) {

					// One failing path aborts the whole call; maps already gathered for earlier
					// paths are discarded along with the exception.
					String errorMessage = "Failed to get attrributes for path on array port: " + p.getArrayPortWWN().toString() + " and on host port "
							+ p.getHostPortWWN().toString();
					LoggingHelper.logException(errorMessage, e);
					String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetPathsAttributeError, p.getArrayPortWWN().toString(), p.getHostPortWWN()
							.toString());

					throw new CfgException(internationalString + " " + e.getMessage());
				}
			}

		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (RuntimeException runex) {

			String errorMessage = "Runtime exception occured while retrieving array disk paths for the disk with identifier: " + diskIdentifier;
			LoggingHelper.logException(errorMessage, runex);
			String runtimeErrorString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskPathsRuntimeError, diskIdentifier);
			throw new CfgException(runtimeErrorString + " " + runex.getMessage());//$NON-NLS-1$
		}

		catch (Error err) {

			String errorMessage = "Error occured while retrieving array disk paths for the disk with identifier: " + diskIdentifier;
			LoggingHelper.logError(errorMessage, err);

			throw new CfgException(errorMessage + " " + err.getMessage());//$NON-NLS-1$
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, pathAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);

		return pathAttributes;

	}

	/**
	 * Returns attribute maps for every presentation path of one disk, with no host-port filtering.
	 * Unlike the other queries, it writes no start or completion log and does not rename the
	 * thread.
	 */
	public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getAllArrayDiskPaths(String sessionKey, String arrayPort, String diskIdentifier) throws NotAuthenticatedException,
			RemoteException, CfgException {

		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		List<Map<ArrayDiskPresentationPathAttribute, List<String>>> pathAttributes = new ArrayList<Map<ArrayDiskPresentationPathAttribute, List<String>>>();
		ArrayDisk adDisk = null;
		List<ArrayDiskPresentationPath> paths = new ArrayList<ArrayDiskPresentationPath>();
		try {

			// The array is not checked for null; a missing array or a missing disk shows up as
			// NullPointerException, which the outer RuntimeException catch turns into
			// CfgException.
			Array array = getArrayByPort(WWN.parse(arrayPort));
			try {
				adDisk = array.getArrayDisk(diskIdentifier);
			} catch (ArrayCommunicationException e) {

				String errorMessage = "Failed to get array disk with identifier " + diskIdentifier + " on array " + array.getDisplayName();
				LoggingHelper.logException(errorMessage, e);
				String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetArrayDiskError, diskIdentifier, array.getDisplayName());

				throw new CfgException(internationalString + " " + e.getMessage());
			}

			try {
				// The disk's own paths are used, so every host port that sees this disk is
				// included.
				paths.addAll(adDisk.getPresentationPaths());
			} catch (ArrayCommunicationException e) {

				String errorMessage = "Failed to get presentation paths for disk identifier: " + diskIdentifier + " on array with port " + arrayPort;
				LoggingHelper.logException(errorMessage, e);

				throw new CfgException(errorMessage + " " + e.getMessage());
			}

			for (ArrayDiskPresentationPath p : paths) {

				try {
					// Each path is queried for all of its supported attributes; the list holds one
					// map per path, in the order getPresentationPaths returned them.
					pathAttributes.add(p.queryAttributes(p.getSupportedAttributes()));
				} catch (ArrayCommunicationException e) {

					String errorMessage = "Failed to get attrributes for path on array port: " + p.getArrayPortWWN().toString() + " and on host port " + p.getHostPortWWN().toString();
					LoggingHelper.logException(errorMessage, e);
					String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetPathAttribError, p.getArrayPortWWN().toString(), p
							.getHostPortWWN().toString());

					throw new CfgException(internationalString + " " + e.getMessage());
				}
			}
		} catch (RuntimeException runex) {

			String errorMessage = "Runtime exception occured while retrieving array disk paths for the disk with identifier: " + diskIdentifier;
			LoggingHelper.logException(errorMessage, runex);

			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ArrayDiskPathsRetrievalRuntimeError, diskIdentifier);
			throw new CfgException(internationalString + " " + runex.getMessage());//$NON-NLS-1$
		}

		catch (Error err) {

			String errorMessage = "Error occured while retrieving array disk paths for the disk with identifier: " + diskIdentifier;
			LoggingHelper.logError(errorMessage, err);

			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ArrayDiskPathsRetrievalError, diskIdentifier);
			throw new CfgException(internationalString + " " + err.getMessage());//$NON-NLS-1$
		}

		return pathAttributes;

	}

	/**
	 * Returns attributes of the single presentation path fixed by array port, host port and LUN
	 * number.
	 */
	public Map<ArrayDiskPresentationPathAttribute, List<String>> getArrayDiskPathAttributes(String sessionKey, String arrayPort, int lunNumber, String hostPort,
			List<ArrayDiskPresentationPathAttribute> requestedAttributes) throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String requestUId = generateRequestId();

		String inputDescription = generateParameterDescription(new String[] { "ArrayPortWWN", "Lun Number", "HostPortWWN", "RequestedAttributes" }, arrayPort, lunNumber, hostPort, requestedAttributes);
		String logHeader = requestUId + ": User \"" + userId + "\" requested to query for array disk attributes";
		String logStartTag = "Starting " + logHeader;
		LoggingHelper.log(Severity.INFORMATION, logStartTag, inputDescription, null);

		Thread.currentThread().setName(requestUId);

		Map<ArrayDiskPresentationPathAttribute, List<String>> pathAttributes = new HashMap<ArrayDiskPresentationPathAttribute, List<String>>();

		ArrayDiskPresentationPath path = null;
		WWN arrayPortWWN = WWN.parse(arrayPort);
		// Both WWNs are parsed before any lookup and outside any try, so a malformed host port
		// fails the call even when the array does not exist.
		WWN hostPortWWN = WWN.parse(hostPort);

		Array array = getArrayByPort(arrayPortWWN);
		if (array == null) {
			return Collections.emptyMap();
		}

		try {
			path = array.getPath(arrayPortWWN, hostPortWWN, lunNumber);
		} catch (ArrayCommunicationException e1) {

			String errorMessage = "Failed to get presentation path on host port: " + hostPort + " on array with port " + arrayPort;
			LoggingHelper.logException(errorMessage, e1);
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PresentationPathRetrievalError, hostPort, arrayPort);

			throw new CfgException(internationalString + " " + e1.getMessage());
		}

		// A path that cannot be found is an error here, not an empty result: it is logged at ERROR
		// severity and rethrown with a localized message that carries no cause text.
		if (path == null) {
			String errorMessage = "Failed to retrieve array presentation path";
			String additionalInfo = "Failed to get presentation path on host port: " + hostPort + " on array with port " + arrayPort;
			LoggingHelper.log(Severity.ERROR, errorMessage, additionalInfo, null);
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetPresentationPathError);

			throw new CfgException(internationalString);
		}

		if (requestedAttributes == null || requestedAttributes.isEmpty()) {
			requestedAttributes = path.getSupportedAttributes();
		}
		try {
			pathAttributes.putAll(path.queryAttributes(requestedAttributes));
		} catch (ArrayCommunicationException e) {

			String errorMessage = "Failed to get attributes of presentation path  on host port: " + hostPort + " on array with port " + arrayPort;
			LoggingHelper.logException(errorMessage, e);
			// The same localized constant serves both the failed path lookup and the failed
			// attribute query, so the two cases look alike to the caller.
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PresentationPathRetrievalError, hostPort, arrayPort);

			throw new CfgException(internationalString + " " + e.getMessage());
		}

		String endLogString = "Completing " + logHeader; //$NON-NLS-1$
		String paramDescription = generateParameterDescription(new String[] { "Result" }, pathAttributes); //$NON-NLS-1$
		LoggingHelper.log(Severity.INFORMATION, endLogString, paramDescription, null);

		return pathAttributes;
	}

	/**
	 * Returns one attribute map per replica of the given disk. It writes no request logging and
	 * does not rename the thread.
	 */
	public List<Map<ArrayDiskReplicaAttribute, List<String>>> getArrayDiskReplicationAttributes(String sessionKey, String arrayPort, String diskIdentifier,
			List<ArrayDiskReplicaAttribute> requestedAttributes) throws NotAuthenticatedException, RemoteException, CfgException {
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		List<Map<ArrayDiskReplicaAttribute, List<String>>> diskReplicationAttributes = new ArrayList<Map<ArrayDiskReplicaAttribute, List<String>>>();

		// The array lookup and WWN parsing are outside any try, so their failures propagate
		// unwrapped; no matching array yields an empty list.
		Array array = getArrayByPort(WWN.parse(arrayPort));
		if (array == null) {
			return diskReplicationAttributes;
		}

		ArrayDisk disk = null;
		List<ArrayDiskReplica> replicas = new ArrayList<ArrayDiskReplica>();
		try {
			// A null disk is not checked for, so a NullPointerException would come from
			// getReplications below and escape, since that try does not catch RuntimeException.
			disk = array.getArrayDisk(diskIdentifier);
		} catch (ArrayCommunicationException e) {

			String errorMessage = "Error occured while retrieving array disk object with disk identifier " + diskIdentifier + "on array " + array.getName();
			LoggingHelper.logException(errorMessage, e);

			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DiskRetrievalError, diskIdentifier, array.getName());
			throw new CfgException(internationalString + " " + e.getMessage());
		}

		try {
			replicas.addAll(disk.getReplications());
			for (ArrayDiskReplica replica : replicas) {

				// The fallback fills requestedAttributes from the first replica and keeps that
				// list for every later one. For example, with no request and replicas R1 and R2,
				// R2 is queried with R1's supported attributes.
				if (requestedAttributes == null || requestedAttributes.isEmpty()) {
					requestedAttributes = replica.getSupportedAttributes();
				}
				Map<ArrayDiskReplicaAttribute, List<String>> attr = replica.queryAttributes(requestedAttributes);
				diskReplicationAttributes.add(attr);
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (ArrayCommunicationException e) {

			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DiskReplicaAttributeRetrievalError, diskIdentifier);

			throw new CfgException(internationalString + " " + e.getMessage());
		}

		return diskReplicationAttributes;
	}

	/**
	 * Maps each object to its name in list order; a null list gives an empty list, while null
	 * elements are not handled.
	 */
	private <T extends VObject> List<String> getNames(List<T> objectList) {
		List<String> result = new ArrayList<String>();
		if (objectList == null) {
			return result;
		}
		for (VObject object : objectList) {
			result.add(object.getName());
		}
		return result;
	}

	/**
	 * Builds a CfgVCenter from the vCenter's id and name and the names of its datacenters, in the
	 * order getDatacenters returned them.
	 */
	private CfgVCenter makeCfgVCenter(VCenter vCenter) throws CfgException {

		List<VDatacenter> dataCenters;
		List<String> dataCenterNames = new ArrayList<String>();
		try {
			dataCenters = vCenter.getDatacenters();
			for (VDatacenter dataCenter : dataCenters) {
				dataCenterNames.add(dataCenter.getName());
			}
		} catch (VConnectionFailureException e) {
			String errMessage = "Error occured while retrieving DataCenter objects";
			String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetDatacenterObjError);
			LoggingHelper.logException(errMessage, e);
			throw new CfgException(internationalString + " " + e.getMessage());
		}

		return new CfgVCenter(vCenter.getVCenterId(), vCenter.getName(), dataCenterNames);
	}

	/**
	 * Builds a CfgVDataCenter that records the given vCenter name and the names of the
	 * datacenter's guests, hosts, datastores and clusters.
	 */
	private CfgVDataCenter makeCfgDataCenter(VDatacenter dataCenter, String vCenterName) throws CfgException {

		List<? extends VObject> dataStores = null;
		List<? extends VObject> clusters = null;
		List<? extends VObject> hosts = null;
		List<? extends VObject> guests = null;

		String errorMessage = "Error occured while creating DataCenter object";
		// The localized message is looked up before any remote call, so it is ready if the fetches
		// fail; the lookup happens even on success.
		String internationalString = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateDatacenterObjError);
		// The four fetches share one try, so the first connection failure aborts the rest and
		// nothing partial is built.
		try {
			dataStores = dataCenter.getDatastores();
			clusters = dataCenter.getClusters();
			hosts = dataCenter.getHosts();
			guests = dataCenter.getGuests();
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(internationalString + " " + e.getMessage());
		}

		// The constructor is positional, taking identifier, vCenter name, then guests, hosts,
		// datastores and clusters, with the datacenter name last. That order differs from the
		// fetch order above and must be kept when editing; a null list returned by a fetch becomes
		// an empty name list through getNames.
		return new CfgVDataCenter(dataCenter.getIdentifier(), vCenterName, getNames(guests), getNames(hosts), getNames(dataStores), getNames(clusters), dataCenter.getName());
	}

}
