/*
 * Serves configuration queries behind the CfgFactory interface. Each public method first checks
 * the session key through the shared static af, then asks the static vf for vCenter objects
 * (clusters, guests, datastores) and wraps failures from the virtualization and array layers in
 * CfgException after logging them. The replication queries walk from a guest's virtual disks to
 * physical disks to presentations, find the array by its port WWN, and ask that array about the
 * disk behind the first presentation that has a path. Datastore queries start one VMToVolumeQuery
 * thread per guest, join them all, and then either merge their views or rethrow a recorded
 * exception. af and vf start as null and are used without a null check, so they must be assigned
 * before these methods run.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.vm.CannotDeleteVMException;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vmmgmtdata.VMToVolumeView;
import com.hp.asi.core.api.vmmgmtdata.VMView;
import com.hp.asi.core.impl.vmmgmtdata.VMToVolumeViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Every method that reaches vCenter or an array validates the session first, so an invalid key
 * fails with NotAuthenticatedException before any remote work starts.
 */
public class CfgFactoryImpl implements CfgFactory {
	/**
	 * Fixed-size pool that runs query threads
	 */
	private static class FixedThreadPool {
		/**
		 * The executor which executes the queries
		 */
		private final ExecutorService es = Executors.newFixedThreadPool(CfgFactoryImpl.getThreadSize());
		/**
		 * Holds every task accepted by addTask, so that cancel can reach it later. The executor's
		 * size comes from getThreadSize once, when the pool is built, and does not change
		 * afterwards.
		 */
		private List<QueryThread>     threads;

		/**
		 * Constructor
		 */
		public FixedThreadPool() {
			// The list starts empty, so cancel on a pool that was never given tasks does nothing.
			threads = new ArrayList<QueryThread>();
		}
		/**
		 * Waits for all other threads to complete
		 */
		public void waitForCompletion() {
			// Shutting down first stops new submissions, so the loop below only waits for tasks
			// that were already accepted.
			es.shutdown();
			// Waits in one-second steps until every accepted task has finished, so the method
			// returns only after the executor has fully terminated.
			while (!es.isTerminated()) {
				try {
					// Interrupts are swallowed, so an interrupted caller still keeps waiting for
					// termination instead of returning early.
					es.awaitTermination(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Adds a new task to the end of the Query queue
		 * @param task the task
		 */
		public synchronized void addTask(QueryThread task) {
			// After shutdown the task is silently dropped: it is neither recorded nor run, and the
			// caller gets no error.
			if (!es.isShutdown()) {
				// The task is recorded before it is executed, so cancel can reach it even if it
				// has not started yet.
				threads.add(task);
				es.execute(task);
			}
		}

		/**
		 * Cancels all tasks added to the pool
		 */
		public void cancel() {
			// Calls cancel on every recorded task, including tasks that have already finished.
			for (QueryThread t : threads) {
				t.cancel();
			}
		}

		/**
		 * Shuts down the thread pool
		 */
		public void shutdown() {
			// Only stops new submissions and does not wait. Tasks that are already running
			// continue.
			es.shutdown();
		}
	}

	/**
	 * Shared by all instances. validateToken returns the user id for a valid session key and null
	 * otherwise, and every null result becomes NotAuthenticatedException.
	 */
	protected static Authentication af    = null;
	/**
	 * Shared by all instances. This is the source of every vCenter object and operation used in
	 * this class.
	 */
	private static VFactory vf = null;

	

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.config.CfgFactory#getClusterVMs(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<? extends VMView> getClusterVMs(String strSessionKey, String strVCenterName, String strClusterID)
			throws NotAuthenticatedException, CfgException, RemoteException {
		// The returned id is used only for logging, but a null result stops the request before any
		// vCenter access.
		String userId = af.validateToken(strSessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		// The request id tags the start and finish log lines and also becomes the current thread's
		// name. That name is not restored when the method returns.
		String requestId = generateRequestId();
		String params = generateParameterDescription(new String[] { "VCenter Name", "Cluster ID" }, strVCenterName,
				strClusterID);

		String logMessage = requestId + ": User \"" + userId + "\" requested to query for Cluster VMs";
		String initialLogMessage = "Starting " + logMessage;
		LoggingHelper.log(Severity.INFORMATION,initialLogMessage,params,null);
		Thread.currentThread().setName(requestId);
		List<VMViewImpl> data = new ArrayList<VMViewImpl>();
		String errorMessage = "Failed to obtain vm views for cluster " + strClusterID + " on VCenter " + strVCenterName;
		// A set is used because the same VM may come back from several hosts. Entries that
		// VMViewImpl's equals and hashCode consider equal collapse into one.
		Set<VMViewImpl> vmSet = new HashSet<VMViewImpl>();
		try {
			// Throws VInvalidNameException or VNoLongerExistsException when the cluster cannot be
			// found. Each failure, including unchecked exceptions and Errors, is rethrown as a
			// CfgException that carries only the message.
			VCluster cluster = vf.getVCluster(strVCenterName, strClusterID);
			for (VHost host:cluster.getHosts()) {
				String hostid = host.getIdentifier();
				// Gets each host's VMs through getHostVMs with the same session key, so every host
				// is queried within this request.
				vmSet.addAll(getHostVMs(strSessionKey,strVCenterName,hostid));
			}
		} catch (VInvalidNameException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		}catch (RuntimeException e){
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(errorMessage, e);
			throw new CfgException(e.getMessage());
		}

		String finishMessage = "Completing " + logMessage;
		String outObjects = generateParameterDescription(new String[] { "Result" }, data);
		LoggingHelper.log(Severity.INFORMATION, finishMessage,outObjects,null);
		// Copies the set into a list. The order follows HashSet iteration order and is not tied to
		// host order.
		return new ArrayList<VMViewImpl>(vmSet);
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.hp.asi.core.api.config.CfgFactory#getSessionUsername(java.lang.String)
	 */
	@Override
	public String getSessionUsername(String strSessionKey) throws NotAuthenticatedException, RemoteException {
		// Returns exactly the name that validateToken gives for the key.
		String userName = af.validateToken(strSessionKey);
		if(userName == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		return userName;
	}
	
	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.config.CfgFactory#deleteVM(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean deleteVM(String strSessionKey, String strVCenterName, String vmKey) throws NotAuthenticatedException,
			RemoteException, CfgException {
		String errorMessage = "Failure occurred while deleting the guest object " + vmKey + 
										" on the vCenter server "+strVCenterName ;
		// The session is checked before any call to vCenter, so an invalid key never reaches
		// deleteVM.
		if(af.validateToken(strSessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		try {
			// A false result from vf is passed back as false without logging. Only the connection
			// failure and CannotDeleteVMException become CfgException.
			if(!vf.deleteVM(strSessionKey, strVCenterName, vmKey))
			{
				return false;
			}
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (CannotDeleteVMException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		}
		
		return true;
	}

	
	/**
	 *	Return a List of the applicable replication types based on the physical disks on the corresponding VM/
	 * 	Return the  all possible supported Array Replication methods by a physical disk
	 *   
	 * @param strSessionKey the key to the current session
	 * @param strVCenterName the vCenter Name from which the VM is chosen
	 * @param vmKey the vmKey
	 * @return List <ArrayReplicationType>
	 * @throws NotAuthenticatedException the session check has failed
	 * @throws RemoteException Error communicating with the remote connection interface
	 * @throws CfgException  the operation failed
	 */
	@Override
	public List<ArrayReplicationType> getApplicableReplicationTypes(String strSessionKey, String strVCenterName, String vmKey) throws NotAuthenticatedException, RemoteException, CfgException {
		String errorMessage = "Failure occurred while fetching all the applicable replication types for the given Virtual machine: " + vmKey;
		// Built before authentication so that every failed step below reports the same localized
		// message, which names the VM and the vCenter.
		String exceptionMessage = InternationalHelper.getInternationalString("CfgFactoryImpl_getApplicableReplicationTypes_Error", vmKey, strVCenterName);
		if(af.validateToken(strSessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		
		// Step1: get the list of all vdisks
		List<? extends VVirtualDisk> vds = null;
		// Step2: call vdisk.getPhysicalDisk
		List<? extends VPhysicalDisk> vpds = null;
		// Step3: call pd.getPresentations 
		List<? extends VPresentation> vps  = null;
		// Step4: call array port for each presentation
		Array arr = null;
		Long lunNumber = null;
		WWN arrayWwn = null;
		WWN hostWwn= null;
		ArrayDiskPresentationPath path = null;
		
		List<ArrayDisk> arrDisks = null;
		// Maps each array to the disks to query on it. Because of the break in the loop, it ends
		// up with either no entries or exactly one array holding one disk.
		Map<Array, List<ArrayDisk>> arrayMap = new HashMap<Array, List<ArrayDisk>>();
		try {
			VGuest guest = vf.getVGuest(strVCenterName, vmKey);
			// A CfgException thrown inside this try is not matched by the catch clauses below, so
			// it reaches the caller unchanged.
			if(guest == null){
				throw new CfgException(exceptionMessage);
			}
		
			// Step1: get the list of all vdisks
			vds = guest.getVirtualDisks();
			if(vds == null || vds.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step2: call vdisk.getPhysicalDisk
			vpds = getPhysicalDisks(vds);
			if(vpds == null || vpds.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step3: call pd.getPresentations 
			vps = getPresentations(vpds);
			if(vps == null || vps.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step4: call array port for each presentation
			for(VPresentation aVp : vps){
				arrayWwn = aVp.getArrayPortWWN();
				// Resolves the owning array from the presentation's array port WWN.
				arr = getArrayByPort(arrayWwn);
				lunNumber = aVp.getLUNNumber();
				hostWwn = aVp.getHostPortWWN();
				// Any presentation whose array or port WWNs cannot be resolved aborts the whole
				// query, even if a later presentation would have had a path.
				if(arr == null || arrayWwn == null || hostWwn == null){
					throw new CfgException(exceptionMessage);
				}
				
				// The LUN number may be null here. It is passed on as is to the array's path
				// lookup.
				path = arr.getPath(arrayWwn, hostWwn, lunNumber);
				
				// Example: with three presentations where the first has no path and the second has
				// one, only the second's array and disk go into the map, and the third is never
				// examined.
				if(path != null){
					
					arrDisks = new ArrayList<ArrayDisk>();
					arrDisks.add(path.getArrayDisk());
					arrayMap.put(arr, arrDisks);
					// Only the first presentation with a path is used
					break;
				}
			}
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
			}
		
		
		// Keeps the order in which types are first seen and holds each type at most once.
		List<ArrayReplicationType> possibleReplicationTypes = new ArrayList<ArrayReplicationType>();
		Map<ArrayReplicationType, Integer> map = new HashMap<ArrayReplicationType, Integer>();
		
		Iterator arrayIter = arrayMap.entrySet().iterator();
		Map.Entry mapEntry = null;
		
		// For each array, find the array replication types and add it to the possibleReplicationTypes
		while(arrayIter.hasNext()){
			mapEntry = (Map.Entry) arrayIter.next();
			arr = (Array) mapEntry.getKey();
			arrDisks = new ArrayList<ArrayDisk>();
			// Get the array Disks in this array
			arrDisks.addAll((Collection<? extends ArrayDisk>) mapEntry.getValue());
			try {
				
				// Only the keys of the returned map are used here. The counts are ignored.
				map = arr.getAvailableReplicationTypes(arrDisks);				
			} catch (UnsupportedOperationException e) {
				String errMessage = "The disk(s) on the virtual machine " + vmKey + " on the vCenter server " +
							strVCenterName + " are from an array that" +" does not support provisioning operations.";
				LoggingHelper.logException(errMessage, e);
				String maessagestring = InternationalHelper.getInternationalString("CfgFactoryImpl_UnsupportedOpException", vmKey, strVCenterName);
				throw new CfgException(maessagestring);
				}  catch (ArrayCommunicationException e) {
				LoggingHelper.logException(errorMessage, e);
				// A communication failure at this stage reports the generic localized message
				// instead of the underlying exception text.
				throw new CfgException(exceptionMessage);
				}
			
			Iterator mapIter = map.entrySet().iterator();
			Map.Entry anEntry = null;
			while(mapIter.hasNext()){
				anEntry = (Map.Entry) mapIter.next();
				ArrayReplicationType art = (ArrayReplicationType) anEntry.getKey();
				// Add to the list only if it is not there already
				if(!possibleReplicationTypes.contains(art))
					possibleReplicationTypes.add(art);				
			}
		}		
		// Logs the final list at information level before returning it.
		LoggingHelper.log(Severity.INFORMATION, "Array Replication Types returning from CfgFactory: ", possibleReplicationTypes.toString() ,null);
		return possibleReplicationTypes;
	}

	
	/**
	 *  Return maximum number of replications for this Array Replication Type
	 *   
	 * @param strSessionKey the key to the current session
	 * @param strVCenterName the vCenter Name from which the VM is chosen
	 * @param vmKey the vmKey
	 * @param replicationType the Array Replication Type
	 * @return maximum number of replications
	 * @throws NotAuthenticatedException the session check has failed
	 * @throws RemoteException Error communicating with the remote connection interface
	 * @throws CfgException  the operation failed
	 */
	@Override
	public Integer getAllowableNumberOfReplications(String strSessionKey,String strVCenterName, String vmKey, ArrayReplicationType replicationType) throws NotAuthenticatedException, RemoteException, CfgException {
		String errorMessage = "Failure occurred while fetching the allowed number of  replication for the given Virtual machine: " + vmKey;
		// Serves as the single localized failure message for every lookup step, just as in
		// getApplicableReplicationTypes.
		String exceptionMessage = InternationalHelper.getInternationalString("CfgFactoryImpl_getAllowableNumberOfReplications_Error", vmKey, strVCenterName);
		if(af.validateToken(strSessionKey) == null)
		{
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		
		// Step1: get the list of all vdisks
		List<? extends VVirtualDisk> vds = null;
		// Step2: call vdisk.getPhysicalDisk
		List<? extends VPhysicalDisk> vpds = null;
		// Step3: call pd.getPresentations 
		List<? extends VPresentation> vps  = null;
		// Step4: call array port for each presentation
		Array arr = null;
		Long lunNumber = null;
		WWN arrayWwn = null;
		WWN hostWwn= null;
		ArrayDiskPresentationPath path = null;
		
		List<ArrayDisk> arrDisks = null;
		// As in getApplicableReplicationTypes, this ends up holding no entries or exactly one
		// array with the disk from the first presentation that has a path.
		Map<Array, List<ArrayDisk>> arrayMap = new HashMap<Array, List<ArrayDisk>>();
		try {
			VGuest guest = vf.getVGuest(strVCenterName, vmKey);
			if(guest == null){
				throw new CfgException(exceptionMessage);
			}
		
			// Step1: get the list of all vdisks
			vds = guest.getVirtualDisks();
			if(vds == null || vds.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step2: call vdisk.getPhysicalDisk
			vpds = getPhysicalDisks(vds);
			if(vpds == null || vpds.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step3: call pd.getPresentations 
			vps = getPresentations(vpds);
			if(vps == null || vps.isEmpty()){
				throw new CfgException(exceptionMessage);
			}
			// Step4: call array port for each presentation
			for(VPresentation aVp : vps){
				arrayWwn = aVp.getArrayPortWWN();
				arr = getArrayByPort(arrayWwn);
				lunNumber = aVp.getLUNNumber();
				hostWwn = aVp.getHostPortWWN();
				if(arr == null || arrayWwn == null || hostWwn == null){
					throw new CfgException(exceptionMessage);
				}
				
				path = arr.getPath(arrayWwn, hostWwn, lunNumber);
				
				if(path != null){
					// This array and this volume can be earmarked for further processing
					
					arrDisks = new ArrayList<ArrayDisk>();
					arrDisks.add(path.getArrayDisk());
					arrayMap.put(arr, arrDisks);
					// Only the first presentation with a path is used
					break;
				}
			}
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
			}
		
		
		// Reassigned for each array with that array's replication-type counts.
		Map<ArrayReplicationType, Integer> map = new HashMap<ArrayReplicationType, Integer>();
		
		Iterator arrayIter = arrayMap.entrySet().iterator();
		Map.Entry mapEntry = null;
		// Collects, for each array, the count for the requested type. This may be null when the
		// array does not offer that type.
		List<Integer> possibleNumOfReplications = new ArrayList<Integer>();
		// For each array, find the allowed number of replications for the requested type
		while(arrayIter.hasNext()){
			mapEntry = (Map.Entry) arrayIter.next();
			arr = (Array) mapEntry.getKey();
			arrDisks = new ArrayList<ArrayDisk>();
			// Get the array Disks in this array
			arrDisks.addAll((Collection<? extends ArrayDisk>) mapEntry.getValue());
			try {
				
				map = arr.getAvailableReplicationTypes(arrDisks);				
			} catch (UnsupportedOperationException e) {
				String errMessage = "The disk(s) on the virtual machine " + vmKey + " on the vCenter server " +
							strVCenterName + " are from an array that" +" does not support provisioning operations.";
				LoggingHelper.logException(errMessage, e);
				String maessagestring = InternationalHelper.getInternationalString("CfgFactoryImpl_UnsupportedOpException", vmKey, strVCenterName);
				throw new CfgException(maessagestring);
				}  catch (ArrayCommunicationException e) {
				LoggingHelper.logException(errorMessage, e);
				throw new CfgException(exceptionMessage);
				}
						
			// add the integer value to a list
			possibleNumOfReplications.add(map.get(replicationType));
		}		
		
		// If no presentation had a path, the list is empty and findMinInteger throws. With one
		// array the result is simply that array's count.
		Integer allowableReplications = findMinInteger(possibleNumOfReplications);
		return allowableReplications;
	}

	/**
	 * Returns the smallest value in the list. Example: for [4, 2, 3], minInt starts at 4, stays 4
	 * at index 0, drops to 2 at index 1 and stays 2 at index 2, so the result is 2.
	 */
	private Integer findMinInteger(List<Integer> possibleNumOfReplications) {
		int indexInt = 0;
		// An empty list makes get(0) throw IndexOutOfBoundsException. The loop then starts again
		// at index 0, so the first element is harmlessly compared with itself.
		Integer minInt = possibleNumOfReplications.get(indexInt);
		for(; indexInt < possibleNumOfReplications.size(); indexInt++){
			Integer nextInt = possibleNumOfReplications.get(indexInt);
			// A null element throws NullPointerException when it is unboxed for this comparison.
			if(nextInt < minInt)  minInt = nextInt;
		}
		
		return minInt;
	}
	
	
	
	
	/**
	 *	Get Datastore VM to Volume Information for the identifier provided
	 * 
	 * @param sessionKey		- The current session key
	 * @param vCenterName		- The vCenter name
	 * @param datastoreIdentifier	- The identifier of the datastore to obtain the info for
	 * @return					- DSVM to Volume Information object 
	 * @throws CfgException		- Configuration error
	 * @throws NotAuthenticatedException - The session key specified does not exist
	 * @throws RemoteException		- The RMI layer encountered a problem
	 */
	@Override
	public List<? extends VMToVolumeView> getDSVMToVolumeInfo(String sessionKey, String vCenterName, String datastoreIdentifier) 
					throws CfgException, NotAuthenticatedException, RemoteException {
		// The user id is needed only for the log lines, but a null result stops the request before
		// the datastore is looked up.
		String userId = af.validateToken(sessionKey);
		if (userId == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}
		String requestId = generateRequestId();
		String params = generateParameterDescription(new String[] { "VCenter Name", "Cluster ID" }, vCenterName,
				datastoreIdentifier);

		String logMessage = requestId + ": User \"" + userId + "\" requested to query for VMs To Volumes Info for Datastore: " 
							+ datastoreIdentifier;
		String initialLogMessage = "Starting " + logMessage;
		LoggingHelper.log(Severity.INFORMATION,initialLogMessage,params,null);
		// As in getClusterVMs, the current thread keeps the request id as its name after this
		// method returns.
		Thread.currentThread().setName(requestId);
		List<VMToVolumeViewImpl> data = new ArrayList<VMToVolumeViewImpl>();
		String errorMessage = "Failed to obtain information for Datastore " + datastoreIdentifier + " on VCenter " + vCenterName;
		try {
			// Unchecked exceptions and Errors from the lookup or the query threads are also turned
			// into CfgException with only their message.
			VDatastore ds = vf.getVDatastore(vCenterName, datastoreIdentifier);
			data = getDSVMToVolumeViews(sessionKey, vCenterName, ds);
		} catch (VInvalidNameException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (RuntimeException e){
			LoggingHelper.logException(errorMessage, e);
			throw new CfgException(e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(errorMessage, e);
			throw new CfgException(e.getMessage());
		}

		String finishMessage = "Completing " + logMessage;
		String outObjects = generateParameterDescription(new String[] { "Result" }, data);
		LoggingHelper.log(Severity.INFORMATION, finishMessage,outObjects,null);
		return data;
	}
	
	/**
	 *	Get Datastore VM to Volume Views
	 *
	 * @param strSessionKey	- The current session key
	 * @param strVCenterName	- The vCenter name
	 * @param ds			- The datastore whose guest systems are queried
	 * @return				- list of DatastoreVMToVolume views
	 * @throws VNoLongerExistsException - Exception while retrieving information due to resource not exist
	 * @throws VConnectionFailureException - Exception while retrieving information due to connection failure
	 */
	private List<VMToVolumeViewImpl> getDSVMToVolumeViews(String strSessionKey, String strVCenterName, VDatastore ds) 
		throws VNoLongerExistsException, VConnectionFailureException, CfgException, ArrayCommunicationException {
		// One query per guest is kept in guest order, so the merged result and the choice of which
		// exception is reported both follow that order.
		List<VMToVolumeQuery> vQueries = new ArrayList<VMToVolumeQuery>();
		FixedThreadPool pool = new FixedThreadPool();
		// Each guest found on the datastore gets its own query thread, with no limit on how many
		// run at once.
		List<? extends VGuest> guests = ds.getVMs();
		try {
			for(VGuest vm:guests){
				VMToVolumeQuery vQuery = new VMToVolumeQuery(strSessionKey,strVCenterName,vm);
				// VMToVolumeQuery is a Thread. It is started before the next one is created, so
				// the per-guest queries run at the same time.
				vQuery.start();
				vQueries.add(vQuery);
			}
			for(VMToVolumeQuery vmQuery:vQueries){
				// Joining in a loop on isAlive, with interrupts swallowed, makes sure every thread
				// has ended before any result is read.
				while(vmQuery.isAlive()){
					try {
						vmQuery.join();
					} catch (InterruptedException e) {
						// Keep waiting until the query thread has finished
					}
				}
			}
			// Shuts the pool down and waits until its executor has terminated.
			pool.waitForCompletion();
			// Get the mappings and store into a List of VMToVolumeViewImpls
			List<VMToVolumeViewImpl>	dsVMToVolViews = new ArrayList<VMToVolumeViewImpl>();
			for(VMToVolumeQuery query:vQueries){
				// First check to see if there were any problems populating the query.
				if(query.getException() != null){
					throw new CfgException(query.getException());
				}
				dsVMToVolViews.addAll(query.getVMToVolViews());
			}
			return dsVMToVolViews;
		} catch (Exception e) {
			throw new CfgException(e);
		} finally{
			// Runs on both success and failure, so the pool's tasks are always cancelled and its
			// executor always shut down.
			pool.cancel();
			pool.shutdown();
		}
	}

	/**
	 * Doing nothing is the test: if the call returns, the remote endpoint was reachable, and only
	 * RMI-layer RemoteExceptions can reach the caller.
	 */
	@Override
	public void testRMIConnection() throws RemoteException {
		// Do absolutely nothing, just determine if we can connect			
	}

	@Override
	public String getUIMHelpRoot() throws RemoteException {
		// Passes straight through to vf, with no session check.
		return vf.getUIMHelpRoot();
	}
	
}
