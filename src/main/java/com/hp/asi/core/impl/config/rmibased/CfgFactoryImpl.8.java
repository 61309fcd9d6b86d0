/*
 * Builds serializable configuration snapshots (vCenters, datacenters, clusters, datastores,
 * guests, hosts, physical disks and their presentations) from the live objects returned by a
 * shared VFactory. Each public method first validates the session key through the shared
 * Authentication, then navigates vCenter, datacenter and entity through private lookup helpers. It
 * converts every live object with a matching private make method that reads the related objects
 * and keeps only their names or identifiers. Failures are logged through LoggingHelper and
 * rethrown as CfgException, with a localized message from InternationalHelper and, usually, the
 * cause's message appended.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.si.vm.CfgVCenter;
import com.hp.asi.core.api.config.si.vm.CfgVCluster;
import com.hp.asi.core.api.config.si.vm.CfgVDataCenter;
import com.hp.asi.core.api.config.si.vm.CfgVDataStore;
import com.hp.asi.core.api.config.si.vm.CfgVGuest;
import com.hp.asi.core.api.config.si.vm.CfgVHost;
import com.hp.asi.core.api.config.si.vm.CfgVPhysicalDisk;
import com.hp.asi.core.api.config.si.vm.CfgVPresentation;
import com.hp.asi.core.api.config.si.vm.CfgVRawDisk;
import com.hp.asi.core.api.config.si.vm.CfgVVirtualDisk;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CfgFactoryImpl implements CfgFactory {

	/**
	 * Authentication shared by all instances; every public method calls validateToken on it before
	 * doing anything else, so it must be non-null before the first call. A null token result means
	 * the session is rejected.
	 */
	protected static Authentication af = null;

	/**
	 * Shared factory for the live vCenter model; getVCenter and getAllPhysicalDisks read from it
	 * directly, and every other lookup reaches it through getVCenter, so it must be non-null
	 * before any public method runs.
	 */
	private static VFactory vf = null;

	/**
	 * Converts a live datastore into its configuration form, tagged with the given datacenter and
	 * vCenter names so the snapshot keeps its place in the hierarchy.
	 */
	private CfgVDataStore makeCfgDataStore(VDatastore vds, String dcName,
			String vcName) throws CfgException {

		List<VHost> vhosts = null;
		List<VPhysicalDisk> vphyDisks = null;
		List<VVirtualDisk> vvirDisks = null;

		// All three related lists are fetched before anything is built, so a connection failure on
		// any of them aborts the whole datastore rather than yielding a partial object.
		try {
			vhosts = vds.getHosts();
			vphyDisks = vds.getPhysicalDisks();
			vvirDisks = vds.getVirtualDisks();

		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating DataStore object", e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateDSObjError);
			throw new CfgException(error + " " + e.getMessage());
		}

		// The related hosts, physical disks and virtual disks are passed through getNames, so the
		// snapshot holds no live references.
		return new CfgVDataStore(vds.getIdentifier(), vds.getName(), dcName,
				vcName, getNames(vhosts), getNames(vphyDisks),
				getNames(vvirDisks));
	}

	/**
	 * Converts a live cluster. The localized message is resolved before the call, so it is looked
	 * up even when nothing fails.
	 */
	private CfgVCluster makeCfgCluster(VCluster cluster, String dcName,
			String vcName) throws CfgException {
		String logMsg = "Error occured while creating cluster object";
		String error = InternationalHelper
				.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateClusterObjError);
		List<VHost> vhosts = null;
		try {
			vhosts = cluster.getHosts();
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
		// CfgVCluster takes the name before the identifier, the reverse of the datastore, guest
		// and host constructors; keep that order when editing.
		return new CfgVCluster(cluster.getName(), cluster.getIdentifier(),
				dcName, vcName, getNames(vhosts));
	}

	/**
	 * Converts a live guest, reading its current host, owner, virtual disks and raw disks inside
	 * one try so that one connection failure aborts the whole guest.
	 */
	private CfgVGuest makeCfgGuest(VGuest vguest, String dcName, String vcName)
			throws CfgException {

		VHost host = null;
		VOwner owner = null;
		List<VVirtualDisk> vvds = null;
		List<VRawDisk> vrds = null;
		try {
			host = vguest.getCurrentHost();
			owner = vguest.getOwner();
			vvds = vguest.getVirtualDisks();
			vrds = vguest.getRawDisks();

		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating Guest(VM) object", e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateGuestObjError);
			throw new CfgException(error + " " + e.getMessage());
		}

		// Only the names of the current host and owner are kept, so both lookups must return
		// objects for the constructor call to succeed.
		return new CfgVGuest(vguest.getIdentifier(), vguest.getName(), dcName,
				vcName, host.getName(), owner.getName(), getNames(vvds),
				getNames(vrds));
	}

	/**
	 * Converts a live host, collecting its guests, physical disks, datastores, host ports and host
	 * bus adapters inside one connection-failure handler.
	 */
	private CfgVHost makeCfgHost(VHost vhost, String dcName, String vcName)
			throws CfgException {

		List<VGuest> vguests = null;
		List<VPhysicalDisk> vphs = null;
		List<VDatastore> vdss = null;
		// The host port and adapter lists are raw; getHostPortNames iterates the ports as WWN, so
		// every element returned by getAllHostPorts must be a WWN or the loop throws
		// ClassCastException.
		List vhps = null;
		List vhbas = null;

		try {
			vguests = vhost.getGuests();
			vphs = vhost.getAllPhysicalDisks();
			vdss = vhost.getDatastores();
			vhps = vhost.getAllHostPorts();
			vhbas = vhost.getHostBusAdapters();

		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating Host object", e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateHostObjError);
			throw new CfgException(error + " " + e.getMessage());
		}

		// The arguments run datastores, guests, physical disks, host ports, adapters; host ports
		// go through getHostPortNames rather than getNames because they are WWN values.
		return new CfgVHost(vhost.getIdentifier(), vhost.getName(), dcName,
				vcName, getNames(vdss), getNames(vguests), getNames(vphs),
				getHostPortNames(vhps), getNames(vhbas));
	}

	/**
	 * Turns each WWN into its toString form, keeping the input order; an empty list gives an empty
	 * list, and a null argument throws NullPointerException at the loop.
	 */
	private List<String> getHostPortNames(List<? extends WWN> vHostPorts) {
		List<String> wwnlist = new ArrayList<String>();
		for (WWN wwn : vHostPorts) {
			wwnlist.add(wwn.toString());
		}
		return wwnlist;
	}

	/**
	 * Converts a live physical disk together with the names of its presentations, keyed by disk id
	 * rather than by name.
	 */
	private CfgVPhysicalDisk makeCfgPhysicalDisk(VPhysicalDisk vd,
			String hostName, String vcName) throws CfgException {
		List<VPresentation> vps = null;
		try {
			vps = vd.getPresentations();
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating Physical Disk object",
					e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreatePhyDiskObjError);
			throw new CfgException(error + " " + e.getMessage());
		}

		// The constructor takes the vCenter name before the host name, the opposite of this
		// method's parameter order.
		return new CfgVPhysicalDisk(vd.getDiskId(), vcName, hostName,
				getNames(vps));
	}

	/**
	 * Converts a live virtual disk, keeping its name and the names of the physical disks that back
	 * it.
	 */
	private CfgVVirtualDisk makeCfgVirtualDisk(VVirtualDisk vd, String hostName,
			String vcName) throws CfgException {
		List<VPhysicalDisk> vps = null;

		try {
			vps = vd.getPhysicalDisks();
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException("Error occured while creating Virtual Disk object", e);
			String error = InternationalHelper
					.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreateVDiskObjError);
			throw new CfgException(error + " " + e.getMessage());
		}
		return new CfgVVirtualDisk(vd.getName(), vcName, hostName,
				getNames(vps));
	}

	/**
	 * Converts a raw disk attached to the named VM into a record naming its backing physical disk.
	 */
	private CfgVRawDisk makeCfgRawDisk(VRawDisk vd, String vmName, String vcName)
			throws CfgException {

		// Both the log text and the localized error carry the disk, VM and vCenter names, so a
		// failure can be traced to one disk.
		String logMsg = "Error occured while creating Raw Disk object for disk= "
				+ vd.getName() + " on VM= " + vmName + " on VCenter= " + vcName;
		String error = InternationalHelper.getInternationalString(
				InternationalStringConstants.CfgFactoryImpl_CreateRawDiskObjError, vd.getName(), vmName, vcName);
		String pdisk = null;
		// Catching Throwable covers connection failures and also a missing physical disk, where
		// the chained getName call throws NullPointerException; every such case becomes a
		// CfgException joined with " : " instead of a space.
		try {
			pdisk = vd.getPhysicalDisk().getName();
		} catch (Throwable e) {
			LoggingHelper.logThrowable(logMsg, e);
			throw new CfgException(error + " : " + e.getMessage());
		}

		return new CfgVRawDisk(vd.getName(), vcName, vmName, pdisk);
	}

	/**
	 * Converts a presentation into its configuration form, with the host and array port WWNs
	 * flattened to strings and the LUN number kept.
	 */
	private CfgVPresentation makeCfgPresentation(VPresentation vp,
			String hostName, String vcName) throws CfgException {

		String logMsg = "Error occured while creating Presentation object";
		String error = InternationalHelper
				.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CreatePresentationObjsError);
		// The whole build runs inside the try because every getter on the live presentation can
		// fail, not just the port lookups.
		try {
			WWN hostPort = vp.getHostPortWWN();
			WWN arrayPort = vp.getArrayPortWWN();
			// A missing port WWN is passed on as null instead of throwing, so callers must accept
			// null port strings.
			return new CfgVPresentation(vp.getName(), vp.getPresentationId(),
					vcName, hostName, vp.getPhysicalDisk().getDiskId(),
					(hostPort == null ? null : hostPort.toString()),
					(arrayPort == null ? null : arrayPort.toString()),
					vp.getLUNNumber());

		} catch (VNoLongerExistsException e) {
			// A presentation that no longer exists gives the localized message alone, without the
			// cause's detail; a connection failure below appends the cause's message.
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error);
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVCenter} objects.
	 * @param sessionKey session key to validate
	 * 
	 * @return
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVCenter> getAllVCenters(String sessionKey) throws CfgException, NotAuthenticatedException {
		// Authentication comes before any lookup, so an invalid key never reaches the factory.
		if (af.validateToken(sessionKey)==null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVCenter> vcs = new ArrayList<CfgVCenter>();
		

		// The outer handlers turn any RuntimeException or Error raised while listing or converting
		// vCenters into a CfgException, so callers see only the declared exception types.
		try {
			List<VCenter> vlist = new ArrayList<VCenter>();
			try {
				// Copying into a new list keeps the loop below independent of the list the factory
				// returns.
				vlist.addAll(vf.getAllVCenters());
			} catch (VException e) {
				LoggingHelper.logException("Failed to get VCenter objects", e);
				String error = InternationalHelper
						.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrieval3Error);
				throw new CfgException(error + " " + e.getMessage());
			}
			for (VCenter vc : vlist) {
				vcs.add(makeCfgVCenter(vc));
			}
			return vcs;

		} catch (RuntimeException e) {
			// Each failure kind maps to its own localized message: VException to the third
			// retrieval string, runtime exceptions to the second, Errors to the first.
			LoggingHelper.logException("Runtime exception occured while retrieving VCenter objects.",
					e);
			String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrieval2Error);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError("Error occured while retrieving VCenter objects.", e);
			String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrievalError);
			throw new CfgException(error + " " + e.getMessage());
		}

	}

	/**
	 * Resolves a vCenter by name through the shared factory, turning connection failures, runtime
	 * exceptions and Errors into CfgException. The shown callers that check the result treat a
	 * null return as "not found".
	 */
	private VCenter getVCenter(String vCenterName)
	throws CfgException {

	String logMsg = "Error occured while retrieving vCenter object";
	String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrievalError);
	// a URL-style name is cut down to the part between the scheme and the 4-character suffix
	if(vCenterName.contains("http")){
		// For example, a 30-character name that contains "http" keeps characters 8 through 25,
		// dropping eight leading and four trailing characters.
		vCenterName = vCenterName.substring(8, vCenterName.length()-4);
	}
	// The name trimming above runs outside this try, so an index failure on a short name is not
	// converted into a CfgException here.
	try {
		return vf.getVCenter(vCenterName);
	} catch (VConnectionFailureException e) {
		LoggingHelper.logException(logMsg, e);
		throw new CfgException(error + " " + e.getMessage());
	} catch(RuntimeException e){
		LoggingHelper.logException("Runtime exception occured while retrieving VCenter object.",
				e);
		// Only the runtime case swaps in the second retrieval message; the Error handler below
		// still uses the message resolved at the top, because the reassignment is confined to this
		// handler.
		error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_VCenterRetrieval2Error);
		throw new CfgException(error+ " " +e.getMessage());
		
	}catch (Error e) {
		LoggingHelper.logError(logMsg, e);
		throw new CfgException(error + " " + e.getMessage());
	}

	}

	/**
	 * Resolves a datacenter within a vCenter. The vCenter lookup happens before this method's own
	 * handlers, so its CfgException passes straight to the caller with its own message.
	 */
	private VDatacenter getVDatacenter(String vCenterName,
			String dataCenterName) throws CfgException {
		// The result is used without a null check, so a vCenter name that resolves to null makes
		// the next call throw NullPointerException, which the RuntimeException handler below
		// wraps.
		VCenter vc = getVCenter(vCenterName);
		String logMsg = "Error occured while retrieving vDatacenter object";
		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GetDatacenterObjError);
		try {
			return vc.getDatacenter(dataCenterName);
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		} catch(RuntimeException e){
			LoggingHelper.logException("Runtime exception occured while retrieving VDatacenter object.",
				e);
			throw new CfgException(error+ " " +e.getMessage());
		}
		catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}

	}

	/**
	 * Gets a list of all the {@link CfgVDataCenter} objects in the specified
	 * {@link CfgVCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param vCenterName
	 * @return
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVDataCenter> getAllDataCenters(String sessionKey,String vCenterName)
			throws CfgException, NotAuthenticatedException {
		// The session is checked before the vCenter is resolved, so a bad key fails even when the
		// vCenter name is also wrong.
		if (af.validateToken(sessionKey)==null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVDataCenter> dcs = new ArrayList<CfgVDataCenter>();

		// Any CfgException from getVCenter propagates unchanged; a null result gets its own
		// "cannot find" message naming the vCenter.
		VCenter vc = getVCenter(vCenterName);
		if (vc == null) {
			String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CannotFindVCenterError, vCenterName);
			throw new CfgException(error);
		}

		List<VDatacenter> vlist = new ArrayList<VDatacenter>();

		String logMsg = "Error occured while retrieving datacenters from VCenter object "
				+ vCenterName;

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DatacenterRetrievalError,
				vCenterName);

		// The inner handler covers the datacenter listing only; the outer handlers also cover
		// conversion of each datacenter, all with the same datacenter-retrieval message.
		try {
			try {
				// The datacenters are copied first, so a connection failure yields no partial
				// result list.
				vlist.addAll(vc.getDatacenters());
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}

			for (VDatacenter vd : vlist) {
				dcs.add(makeCfgDataCenter(vd, vCenterName));
			}
			return dcs;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVCluster} objects in the specified
	 * {@link CfgVCenter} name and specified {@link CfgVDataCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param dataCenterName
	 * @param vCenterName
	 * 
	 * @return
	 * @throws RemoteException
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVCluster> getAllClusters(String sessionKey,String dataCenterName,
			String vCenterName) throws NotAuthenticatedException,
			RemoteException, CfgException {
		// Authentication is checked first, before the log and error texts are built.
		if (af.validateToken(sessionKey)==null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVCluster> clusterLst = new ArrayList<CfgVCluster>();
		String logMsg = "Error occured while retrieving clusters from "
				+ vCenterName + " and DataCenter " + dataCenterName;

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_ClusterRetrievalError,
				vCenterName, dataCenterName);
		List<VCluster> vlist = new ArrayList<VCluster>();
		try {
			try {
				// Navigation goes through getVDatacenter, so an unknown vCenter or datacenter ends
				// in a CfgException from there or in a NullPointerException wrapped by the outer
				// handler.
				VDatacenter vdc = getVDatacenter(vCenterName, dataCenterName);
				vlist.addAll(vdc.getClusters());
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
			for (VCluster vc : vlist) {
				// Each cluster is tagged with the datacenter and vCenter names it was requested
				// under, not with names read back from the live object.
				clusterLst.add(makeCfgCluster(vc, dataCenterName, vCenterName));
			}
			return clusterLst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVDataStore} objects in the specified
	 * {@link CfgVCenter} name and specified {@link CfgVDataCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param dataCenterName
	 * @param vCenterName
	 * @return
	 * @throws RemoteException
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVDataStore> getAllDataStores(String sessionKey,String dataCenterName,
			String vCenterName) throws NotAuthenticatedException,
			RemoteException, CfgException {
		// Same session gate as the other public methods; the error strings below are resolved only
		// after it passes.
		if (af.validateToken(sessionKey) == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVDataStore> lst = new ArrayList<CfgVDataStore>();
		String logMsg = "Error occured while retrieving datastores from "
				+ vCenterName + " and DataCenter " + dataCenterName;

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_DSRetrievalError,
				vCenterName, dataCenterName);
		// Unlike getAllClusters and getAllGuests, this method resolves the vCenter itself and
		// checks for null, reporting a missing vCenter by name before the datacenter is touched.
		VCenter vc = getVCenter(vCenterName);
		if (vc == null) {
			String errMsg = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_CannotFindVCenterError, vCenterName);
			throw new CfgException(errMsg);
		}
		List<VDatastore> vlist = new ArrayList<VDatastore>();
		try {
			try {
				// The datacenter result is dereferenced directly, so an unknown datacenter name
				// throws NullPointerException, which the outer RuntimeException handler turns into
				// a CfgException.
				vlist.addAll(vc.getDatacenter(dataCenterName).getDatastores());
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
			for (VDatastore vs : vlist) {
				lst.add(makeCfgDataStore(vs, dataCenterName, vCenterName));
			}
			return lst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVGuest} objects in the specified
	 * {@link CfgVCenter} name and specified {@link CfgVDataCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param dataCenterName
	 * @param vCenterName
	 * @return
	 * @throws RemoteException
	 * @throws CfgException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVGuest> getAllGuests(String sessionKey,String dataCenterName,
			String vCenterName) throws NotAuthenticatedException,
			RemoteException, CfgException {

		// The session key is validated first, as in every public entry point.
		if (af.validateToken(sessionKey) == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVGuest> lst = new ArrayList<CfgVGuest>();
		String logMsg = "Error occured while retrieving guests from VCenter"+ vCenterName + " and DataCenter "+ dataCenterName;

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_GuestsRetrievalError,
				vCenterName, dataCenterName);

		List<VGuest> vlist = new ArrayList<VGuest>();
		try {
			try {
				// The datacenter lookup sits inside the inner try, so connection failures while
				// resolving it or listing its guests share this method's message.
				VDatacenter vdc = getVDatacenter(vCenterName, dataCenterName);
				vlist.addAll(vdc.getGuests());
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
			for (VGuest vg : vlist) {
				// A CfgException from makeCfgGuest passes through the outer handlers unchanged,
				// because they catch only RuntimeException and Error; the guest-specific message
				// reaches the caller and the whole list is abandoned.
				lst.add(makeCfgGuest(vg, dataCenterName, vCenterName));
			}
			return lst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Lists the live hosts of one datacenter. It does no session check, so it is only reached
	 * after a public method has validated the key.
	 */
	private List<VHost> getDatacenterHosts(String vCenterName, String dataCenterName) throws CfgException {

		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_HostsRetrievalError, vCenterName, dataCenterName);
		String logMsg = "Error occured while retrieving hosts from VCenter"
				+ vCenterName + " and DataCenter " + dataCenterName;
		List<VHost> hostlist = new ArrayList<VHost>();

		
		// Every failure, whether a connection problem, a runtime exception or an Error, is
		// reported with the same hosts-retrieval message.
		try
		{
			try {
					VDatacenter vdc = getVDatacenter(vCenterName, dataCenterName);
					hostlist.addAll(vdc.getHosts());
			}
			catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
		}catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
		// On success the list may be empty when the datacenter has no hosts; it is never null.
		return hostlist;
	}
	
	
	/**
	 * Gets a list of all the {@link CfgVHost} objects in the specified
	 * {@link CfgVCenter} name and specified {@link CfgVDataCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param dataCenterName
	 * @param vCenterName
	 * @return
	 * @throws CfgException
	 * @throws RemoteException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVHost> getAllHosts(String sessionKey,String dataCenterName,
			String vCenterName) throws NotAuthenticatedException, RemoteException, CfgException {


		// Authentication is checked before any host lookup.
		if (af.validateToken(sessionKey) == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}		List<CfgVHost> lst = new ArrayList<CfgVHost>();
		String logMsg = "Error occured while retrieving hosts from VCenter"+ vCenterName + " and DataCenter " + dataCenterName;
		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_HostsRetrievalError,
				vCenterName, dataCenterName);

		// The host list is fetched outside this method's try, so retrieval failures arrive already
		// wrapped by getDatacenterHosts and are not logged twice.
		List<VHost> hostlist = getDatacenterHosts(vCenterName, dataCenterName);

		// Only the conversion loop is guarded here; a CfgException from makeCfgHost passes
		// straight through and abandons the whole list.
		try {
			for (VHost vh : hostlist) {
				lst.add(makeCfgHost(vh, dataCenterName, vCenterName));
			}
			return lst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

	/**
	 * Gets a list of all the {@link CfgVPhysicalDisk} objects for the specified
	 * {@link CfgVHost} name in the specified {@link CfgVCenter} name
	 * 
	 * @param sessionKey session key to validate
	 * @param vCenterName
	 * @param hostName
	 * @return
	 * @throws CfgException
	 * @throws RemoteException
	 * @throws NotAuthenticatedException 
	 */
	@Override
	public List<CfgVPhysicalDisk> getAllPhysicalDisks(String sessionKey,String vCenterName,
			String hostName) throws NotAuthenticatedException, RemoteException, CfgException {
	
		// The session gate runs before the host is fetched directly from the factory by vCenter
		// and host name.
		if (af.validateToken(sessionKey) == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		List<CfgVPhysicalDisk> lst = new ArrayList<CfgVPhysicalDisk>();
		// A HashSet removes duplicate physical disks before conversion, using VPhysicalDisk
		// equality; the result order therefore follows the set's iteration order, not the order
		// the host returned.
		Set<VPhysicalDisk> vlist = new HashSet<VPhysicalDisk>();


		String logMsg = "Error occured while retrieving physical disks from VCenter "
				+ vCenterName + " on host " + hostName;
		String error = InternationalHelper.getInternationalString(InternationalStringConstants.CfgFactoryImpl_PhyDiskRetrievalError,
				vCenterName, hostName);
		try 
		{
			try {
				//Get just VHost from the vCenter
				VHost host = vf.getVHost(vCenterName, hostName);
				// A host that cannot be found comes back null here and throws
				// NullPointerException, which the outer handler reports with the physical-disk
				// message.
				vlist.addAll(host.getAllPhysicalDisks());
				
			} catch (VConnectionFailureException e) {
				LoggingHelper.logException(logMsg, e);
				throw new CfgException(error + " " + e.getMessage());
			}
			// Each disk is converted with the requested host and vCenter names, and a CfgException
			// from makeCfgPhysicalDisk aborts the whole list.
			for (VPhysicalDisk vd : vlist) {
				lst.add(makeCfgPhysicalDisk(vd, hostName, vCenterName));
			}
			return lst;
		} catch (RuntimeException e) {
			LoggingHelper.logException(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());

		} catch (Error e) {
			LoggingHelper.logError(logMsg, e);
			throw new CfgException(error + " " + e.getMessage());
		}
	}

}
