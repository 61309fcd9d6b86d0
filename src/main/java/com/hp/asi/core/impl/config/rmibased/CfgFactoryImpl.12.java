/*
 * Answers two authenticated configuration queries: replica views for a virtual machine and HBA
 * views for a host. Each query fans per-object work out to its own FixedThreadPool and gathers the
 * filled views once the pool has terminated. Each public query checks the session token, logs
 * start and completion, turns every failure into a CfgException, and cancels and shuts down its
 * pool in a finally block. For replicas, getVMReplicas maps each physical disk to an array disk
 * and starts one ReplicaQuery thread per replicated disk; those threads submit StorageReplicaQuery
 * and VMReplicaQuery tasks that fill shared ReplicationViewImpl objects. Two further helpers fill
 * a PathViewImpl from the VM-side and array-side attributes of a presentation path.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayDiskReplica;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.enums.ArrayProtocol;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHostBusAdapter;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.attributes.VPresentationAttribute;
import com.hp.asi.core.impl.vmmgmtdata.HBAViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.PathViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.ReplicationViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the {@link CfgFactory <code>CfgFactory</code>} interface; 
 * a singleton for creating configuration related views.
 */
public class CfgFactoryImpl implements CfgFactory {
	
	// ASI authentication session manager
	protected static Authentication af = null;
	
	// factory for the virtual machine management objects
	private static VFactory vf = null;
	
	
	/* Base class of the query threads; supports cancellation and keeps 
	** the exception thrown by the query, if any 
	*/
	private abstract static class QueryThread extends Thread {
		/**
		 * Shared by every query thread, and all task work goes to this one instance's private
		 * setters, so those setters run concurrently on different views.
		 */
		protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();
		/**
		 * Guarded by this object's monitor and checked only at the start of run (and between steps
		 * in ReplicaQuery), so cancelling a task already past those checks does not stop it.
		 */
		private boolean cancel = false;
		/**
		 * Set by run when the query fails; it stays null on success or cancellation, and callers
		 * read it only after waiting for the pool.
		 */
		protected Exception e = null;
		
		/**
		 * Idempotent: a second call returns without any change.
		 */
		public synchronized void cancel() {
			if (cancel) return;
			cancel = true;
		}
		
		public synchronized boolean isCancelled() {
			return cancel;
		}
		
		/**
		 * Null covers success, cancellation and a task that never ran alike.
		 */
		public Exception getException() {
			return e;
		}
	}
	
	
	/* Fixed size thread pool for query threads */
	private static class FixedThreadPool {
		/**
		 * The tasks are Thread objects, but the executor only calls their run methods on its own
		 * worker threads, so they are never started as threads themselves.
		 */
		private final ExecutorService es = 
			Executors.newFixedThreadPool(getThreadSize());
		/**
		 * Every accepted task is recorded here so that cancel can flag the ones still queued.
		 */
		private List<QueryThread> threads = new ArrayList<QueryThread>();
		public FixedThreadPool() {
			
		}
		/**
		 * Stops accepting tasks, then blocks until every queued and running task has finished,
		 * rechecking each second; interrupts are swallowed, so this never returns early.
		 */
		public void waitForCompletion() {
			es.shutdown();
			while (!es.isTerminated()) {
				try {
					es.awaitTermination(1, TimeUnit.SECONDS);
				} catch (InterruptedException ignore) {}
			}
		}
		/**
		 * Once the pool is shut down, a task is dropped without notice: it is neither run nor
		 * recorded. Synchronized because several ReplicaQuery threads call it at once and share
		 * the task list.
		 */
		public synchronized void addTask(QueryThread t) {
			if (es.isShutdown()) return;
			threads.add(t);
			es.execute(t);
		}
		/**
		 * Only sets the flag on each task; tasks already running carry on to completion.
		 */
		public void cancel() {
			for (QueryThread t: threads) {
				t.cancel();
			}
		}
		/**
		 * Unlike waitForCompletion, this does not wait for tasks to finish.
		 */
		public void shutdown() {
			es.shutdown();
		}
	}
	
	
	/* Set the attributes of a path view, starting with VM specific info 
	**
	** @param path The path to query
	** @param pathView The view to populate
	**
	** @throws VNoLongerExistsException
	** @throws VConnectionFailureException
	*/
	private void setVMPathInfo(VPresentation path, PathViewImpl pathView) 
		throws VNoLongerExistsException, VConnectionFailureException {
		
		// The host identifier comes from the presentation's host object rather than from the
		// attribute map.
		pathView.setHostID(path.getHost().getIdentifier());
		// Requests every supported attribute in one call; each attribute maps to a list of values.
		Map<VPresentationAttribute, List<String>> attrs = 
			path.getAttributes(path.getSupportedAttributes());
			
		// populate the attributes if there are values
		Iterator<VPresentationAttribute> attrIt = 
			attrs.keySet().iterator();
		while (attrIt.hasNext()) {
			VPresentationAttribute pa = attrIt.next();
			List<String> pathValList = attrs.get(pa);
			// Attributes with no values leave the matching field untouched; for the others only
			// the first value is used, and attributes not listed below are ignored.
			if (pathValList.isEmpty()) continue;
			switch (pa) {
				case CANONICALNAME:
					pathView.setPathID(pathValList.get(0));
					break;
				case HOSTNAME:
					pathView.setHostName(pathValList.get(0));
					break;
				case PATH_STATE:
					pathView.setActivePath(pathValList.get(0));
					break;
				case ARRAYPORTWWN:
					pathView.setArrayPortWWN(pathValList.get(0));
					break;
				case HOSTPORTWWN:
					pathView.setHostPortWWN(pathValList.get(0));
					break;
				case LUN:
					pathView.setLunNumber(pathValList.get(0));
					break;
			}
		}
	}
	
	
	/* Set the storage specific path info    
	**
	** @param path The path to query
	** @param vmPath The VM path associated with the path
	** @param pathView The view to populate
	**
	** @throws ArrayCommunicationException
	*/
	private void setStoragePathInfo(ArrayDiskPresentationPath ap, 
			VPresentation vmPath, PathViewImpl pathView) 
			throws ArrayCommunicationException {

		Array array = ap.getArray();
		
		// set the array and array disk name
		pathView.setArrayName(array.getDisplayName());
		
		ArrayProtocol protocol = ap.getProtocol();
		pathView.setArrayType(array.getType());
		
		ArrayDisk ad = ap.getArrayDisk();
		
		// Fetched up front but queried only when the path has an array disk.
		List<ArrayDiskPresentationPathAttribute> attrs = ap.getSupportedAttributes();
		
		// Without an array disk, FC or iSCSI paths are reported as a missing disk and any other
		// protocol as a local one; port WWNs and LUN then come from the path object's own getters.
		if (ad == null) {
			// Local and missing disk paths do not have associated disks 
			switch (protocol) {
				case FC:
				case ISCSI:
					pathView.setDiskID("Missing Disk");
					break;
				default:
					pathView.setDiskID("Local Disk");
					break;	
			}

			pathView.setArrayPortWWN(ap.getArrayPortWWN().toString());
			pathView.setHostPortWWN(ap.getHostPortWWN().toString());
			pathView.setLunNumber(ap.getLUN().toString());
			
		} else {
			String diskName = ad.getDiskDisplayName();
			// A null or empty display name is reported the same way as a missing disk.
			if (diskName == null || diskName.isEmpty()) {
				pathView.setDiskID("Missing Disk");
			} else {
				pathView.setDiskID(diskName);
			}
			
			// other attributes more complicated
			Map<ArrayDiskPresentationPathAttribute, List<String>> pathAttrs = ap.queryAttributes(attrs);
			// The value index used for every attribute below; it stays 0 unless the array port
			// lists more than one IP address.
			int ix = 0;
			
			// if the array port has several IP addresses, pick the one 
			// matching the VM's iSCSI target IP (without its port)
			List<String> apIPs = pathAttrs.get(ArrayDiskPresentationPathAttribute.ARRAY_PORT_IP_ADDRESS);
			if (apIPs != null && apIPs.size() > 1) {
				// If the VM-side lookup throws either caught exception, ix stays 0 and the first
				// value of each attribute is used.
				try {
					// get the target IP if one exists
					VPresentationAttribute vpa = VPresentationAttribute.ISCSI_TARGET_IP_ADDRESS;
					List<VPresentationAttribute> vpas = Collections.singletonList(vpa);
					Map<VPresentationAttribute, List<String>> vmTargetIps = vmPath.getAttributes(vpas);
					List<String> tIPs = vmTargetIps.get(vpa);
					String vmTargetIP = tIPs.get(0);
					
					if (vmTargetIP != null) {
						ix = apIPs.indexOf(vmTargetIP.substring(0,vmTargetIP.indexOf(':')));
					}
					
					// A target IP that is not among the port's addresses makes indexOf return -1,
					// which falls back to the first entry.
					if (ix < 0) ix = 0; // correct -1 to 0
				} catch (VNoLongerExistsException e) {
				} catch (VConnectionFailureException e) {
				}
			}
			
			Iterator<ArrayDiskPresentationPathAttribute> attrIt = 
				pathAttrs.keySet().iterator();
			
			while(attrIt.hasNext()) {
				ArrayDiskPresentationPathAttribute pa = attrIt.next();
				List<String> pathValList = pathAttrs.get(pa);
				if (pathValList == null || pathValList.isEmpty()) continue;
				String val = null;
				// Lists shorter than the chosen index fall back to their first value, so
				// single-valued attributes are not affected by ix.
				if (pathValList.size() > ix) {
					val = pathValList.get(ix);
				} else {
					val = pathValList.get(0);
				}
				// Attributes not listed below leave the view unchanged.
				switch (pa) {
					case ARRAY_PORT_WWN:
						pathView.setArrayPortWWN(val);
						break;
					case ARRAY_PORT_NAME:
						pathView.setArrayPortName(val);
						break;
					case ARRAY_PORT_OPERATIONAL_STATUS:
						pathView.setArrayPortOpStatus(val);
						break;
					case ARRAY_PORT_CONNECTION_STATUS:
						pathView.setArrayPortConnectionStatus(val);
						break;
					case ARRAY_PORT_SPEED:
						pathView.setArrayPortSpeed(val);
						break;
					case HOST_GROUP_NAME:
						pathView.setHostGroupName(val);
						break;
					case HOST_WWN:
						pathView.setHostPortWWN(val);
						break;
					case HOST_MODE:
						pathView.setHostMode(val);
						break;
					case HOST_ACCESS:
						pathView.setAccessMode(val);
						break;
					case IS_PREFERRED_PATH:
						pathView.setPreferredPath(val);
						break;
					case LUN_NUMBER:
						pathView.setLunNumber(val);
						break;
					case CONTROLLER_NAME:
						pathView.setArrayControllerName(val);
						break;
				}
			}
		}
	}

	
	/**
	 * Retrieves the VM Replica Views for the given VM on the given VCenter.
	 *
	 * @param enc the session token
	 * @param vCenterName name of the VCenter
	 * @param vmId the identifier of the virtual machine
	 * @return A list of views 
	 * @throws CfgException
	 * @throws NotAuthenticatedException
	 */
	@Override
	public List<ReplicationViewImpl> getVMReplicas(String enc, String vCenterName,
		String vmId) throws CfgException, NotAuthenticatedException{
		
		// A null user means the token was rejected; nothing is logged or queried in that case.
		String user = af.validateToken(enc);
		if (user == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		// The request id prefixes the start and completion log messages and becomes the calling
		// thread's name below.
		String id = generateRequestId();
		String source = null;
		String destination = null;
		String errorMsg = null;

		// Logged with every failure caught below.
		errorMsg = "Failed to obtain replication views for virtual machine " + vmId + 
			" on VCenter " +
			vCenterName;
			
		source = vCenterName;
		destination = vmId;
		
		String description = generateParameterDescription(
			new String[] {"VCenter Name", "VM ID"}, source, destination);

		String message = id + ": User \"" + user
			+ "\" requested to query for VM Replicas";
		
		LoggingHelper.log(Severity.INFORMATION, "Starting " + message, 
			description, null);
	
		// The calling thread keeps this name afterwards; it is not restored.
		Thread.currentThread().setName(id);
		
		List<ReplicationViewImpl> vReplicaViews = null;
		// Only physical disks whose array disk reports at least one replica get an entry; HashMap
		// iteration order decides the order of the returned views.
		Map<VPhysicalDisk, List<ArrayDiskReplica>> pdMap = 
			new HashMap<VPhysicalDisk, List<ArrayDiskReplica>>();
		List<ReplicaQuery> queries = new ArrayList<ReplicaQuery>();
		
		// A new pool per request, so concurrent requests never share executor threads or task
		// lists.
		FixedThreadPool pool = new FixedThreadPool();
		try {
			VGuest vmGuest = vf.getVGuest(vCenterName, vmId);

			// retrieve the physical disks behind the virtual and raw disks of the VM
			List<VPhysicalDisk> pDisks = getPhysicalDisks(vmGuest.getVirtualDisks());
			
			// Physical disks behind raw disks are appended to those behind virtual disks, so both
			// kinds are examined the same way.
			pDisks.addAll(getRawPhysicalDisks(vmGuest.getRawDisks()));
	
			// An array disk reached from two physical disks is queried, and reported, only for the
			// first of them.
			List<ArrayDisk> checkedDisks = new ArrayList<ArrayDisk>();
	
			// for each physical disk find the array disk behind its first 
			// resolvable presentation and collect that disk's replicas
			for (VPhysicalDisk pd : pDisks) {

				List<? extends VPresentation> presentations = pd.getPresentations();
	
				for (VPresentation vmPath: presentations) {
					WWN arrayPortWWN = vmPath.getArrayPortWWN();
					
					// A presentation with no array port WWN cannot be mapped to an array, so the
					// next presentation is tried.
					if (arrayPortWWN == null) continue; 
					
					WWN hostPortWWN = vmPath.getHostPortWWN();
					long hostLun = vmPath.getLUNNumber();
					
					Array array = getArrayByPort(arrayPortWWN);
					// A null array means no array is known for that port; the next presentation is
					// tried.
					if (array == null) continue;
					
					
					ArrayDiskPresentationPath targetPath =
						array.getPath(arrayPortWWN, hostPortWWN,
								hostLun);
					if (targetPath == null) continue;
					
					ArrayDisk	 ad = targetPath.getArrayDisk();
					if (ad == null) continue;
					
					// skip array disks already queried
					if (checkedDisks.contains(ad)) {
						// Ends the search for this whole physical disk, not just this
						// presentation, because its array disk was already handled earlier.
						break;
					}
					
					checkedDisks.add(ad);
					
					List<ArrayDiskReplica> replicas = new ArrayList<ArrayDiskReplica>();
					// Array types which do not support replicas will 
					// throw an UnsupportedOperationException
					try {
						// Gathered into a local list so that the emptiness check below also covers
						// arrays that throw.
						replicas.addAll(ad.getReplications());
					} catch (UnsupportedOperationException uoe) {}
					
					if (!replicas.isEmpty()) {
						// have at least one replica so add to replicated disks
						pdMap.put(pd, new ArrayList<ArrayDiskReplica>(replicas));
					}
					// Only the first presentation that resolves to an array disk is used, whether
					// or not it had replicas.
					break;
	
				}
			}
			
			// iterate over replicated disks and call set info
			for (VPhysicalDisk pd : pdMap.keySet()) {
				// Each ReplicaQuery runs as its own started thread outside the pool and submits
				// its subtasks to the shared pool.
				ReplicaQuery rq = new ReplicaQuery(pd, pdMap.get(pd), pool);
				rq.start();
				queries.add(rq);
			}
			
			// wait for the queries to submit their tasks before waiting on the pool
			for(ReplicaQuery rq : queries) {
				// All joins must finish before waitForCompletion shuts the pool down; a
				// ReplicaQuery still submitting after that would have its tasks dropped by
				// addTask. The loop retries join after an interrupt until the thread is dead.
				while (rq.isAlive()) {
					try {
						rq.join();
					} catch (InterruptedException e) {}
				}
			}
			
			// Blocks until every storage and VM replica task has ended.
			pool.waitForCompletion();
			// A failure recorded in any ReplicaQuery becomes a CfgException here, which is caught
			// and logged below.
			vReplicaViews = getReplicaViews(queries);
			
		} catch (VInvalidNameException e) {
			LoggingHelper.logException(errorMsg, e);
			// Checked VM and array exceptions are rewrapped with only their message, so the
			// original stack trace is logged here but not passed on.
			throw new CfgException(e.getMessage());
		} catch (VNoLongerExistsException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (CfgException e) {
			LoggingHelper.logException(errorMsg, e);
			// A CfgException, including one from getReplicaViews, is rethrown unchanged after
			// logging.
			throw e;
		} catch (ArrayCommunicationException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (RuntimeException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(errorMsg, e);
			throw new CfgException(e.getMessage());
		} finally {
			// Runs on success too; after a failure it flags the tasks still queued so they return
			// at once, and shutdown does not wait for running ones.
			pool.cancel();
			pool.shutdown();
		}

	
		// Reached only on success; a VM with no replicated disks yields an empty list.
		description = generateParameterDescription(new String[] {"Result"}, vReplicaViews);
		
		LoggingHelper.log(Severity.INFORMATION, "Completing " + message, 
			description, null);

		return vReplicaViews;
	}
	
	
	/**
	 * Concatenates each ReplicaQuery's views in query order, but throws a CfgException wrapping
	 * the first stored exception it meets, so one failed query discards every result.
	 */
	private List<ReplicationViewImpl> getReplicaViews(List<ReplicaQuery> queries) throws CfgException {
		List<ReplicationViewImpl> rvs = new ArrayList<ReplicationViewImpl>();
		for (ReplicaQuery rq : queries) {
			// if not null it means that the call to the array/vcenter threw an exception
			// and therefore is not reliable.
			if (rq.getException() != null) {
				throw new CfgException(rq.getException());	
			}
			rvs.addAll(rq.getReplicaViews());
		}
		return rvs;
	}
	
	
	/**
	 * Pool task that sets the datastore or RDM fields on every view of one physical disk; its list
	 * holds the same view objects whose array-side fields the StorageReplicaQuery tasks fill.
	 */
	private static class VMReplicaQuery extends QueryThread {
		private static String prefix = "Replica vmware query";
		private VPhysicalDisk pDisk;
		private List<ReplicationViewImpl> rvs;
		private String threadName;
		
		public VMReplicaQuery(VPhysicalDisk vDisk, List<ReplicationViewImpl> rvs) {
			super();
			this.pDisk = vDisk;
			this.rvs = rvs;
			// getId is this Thread object's own id, which keeps names distinct even though the
			// pool runs the task on one of its own threads.
			threadName = prefix + "-" + getId();
			setName(threadName);
		}

		/**
		 * A VM-side failure is stored in e and logged; the views keep whatever the storage tasks
		 * set.
		 */
		@Override
		public void run() {
			String action = "storage replica info";
			String id = pDisk.getName();
			CfgHelper.logThreadStart(threadName, action, id);
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			try {
				cfg.setVMReplicaInfo(pDisk, rvs);
			} catch (VNoLongerExistsException e) {
				this.e = e; CfgHelper.logThreadException(threadName, action, id, e);
				return;
			} catch (VConnectionFailureException e) {
				this.e = e; CfgHelper.logThreadException(threadName, action, id, e);
				return;
			}
			CfgHelper.logThreadCompletion(threadName, action, id);
		}
	}


	/**
	 * Pool task that fills the array-side fields of one replica's view.
	 */
	private static class StorageReplicaQuery extends QueryThread {
		private static String prefix = "Replica storage query";
		private ArrayDiskReplica adr;
		private ReplicationViewImpl rv;
		private String id;
		private String threadName;
		
		/**
		 * id is the physical disk name and is used only in log messages.
		 */
		public StorageReplicaQuery(String id, ArrayDiskReplica adr, ReplicationViewImpl rv) {
			super();
			this.adr = adr;
			this.rv = rv;
			this.id = id;
			threadName = prefix + "-" + getId();
			setName(threadName);
		}

		@Override
		public void run() {
			String action = "storage replica info";
			CfgHelper.logThreadStart(threadName, action, id);
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			try {
				cfg.setStorageReplicaInfo(adr, rv);
			} catch (ArrayCommunicationException e) {
				CfgHelper.logThreadException(threadName, action, id, e);
				this.e = e;
				return;
			}
			CfgHelper.logThreadCompletion(threadName, action, id);
		}
	}	
	
	
	
	
	/**
	 * Started as a real thread for each replicated physical disk. It creates one empty view per
	 * replica and submits a StorageReplicaQuery for each, then a single VMReplicaQuery over all of
	 * them. It ends once everything is submitted, not when those tasks have run.
	 */
	private static class ReplicaQuery extends QueryThread {
		private static String prefix = "Replica query thread";
		private VPhysicalDisk pDisk;
		private List<ArrayDiskReplica> adrs;
		/**
		 * Filled only by run and read only after the thread has been joined, so the caller sees
		 * every view created, including ones whose tasks were cancelled or dropped.
		 */
		private List<ReplicationViewImpl> rvs = new ArrayList<ReplicationViewImpl>();
		private FixedThreadPool pool;
		private String threadName; 
		
		public ReplicaQuery(VPhysicalDisk vDisk, List<ArrayDiskReplica> adrs, FixedThreadPool pool) {
			super();
			this.pDisk = vDisk;
			this.adrs = adrs;
			this.pool = pool;
			threadName = prefix + "-" + getId();
			setName(threadName);
		}
		
		/**
		 * Checks the cancel flag before, during and after submitting; on cancel it flags every
		 * task already submitted so that queued ones skip their work.
		 */
		@Override
		public void run() {
			String action = "replica info";
			String id = pDisk.getName();
			CfgHelper.logThreadStart(threadName, action, id);
			List<StorageReplicaQuery> srqs = new ArrayList<StorageReplicaQuery>();
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			for (ArrayDiskReplica adr: adrs) {
				if (isCancelled()) break;
				ReplicationViewImpl rv = new ReplicationViewImpl();
				StorageReplicaQuery srq = new StorageReplicaQuery(id, adr, rv);
				// The view is added to rvs right after submission; rvs reaches the VMReplicaQuery
				// only after this loop, so it then holds every view.
				pool.addTask(srq);
				rvs.add(rv);
				srqs.add(srq);
			}
			if (isCancelled()) {
				cancelQueries(srqs);
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			// Submitted last so that it receives the complete view list; it may still run
			// alongside the storage tasks, which write other fields of the same views.
			VMReplicaQuery vmrq = new VMReplicaQuery(pDisk, rvs);
			pool.addTask(vmrq);
			
			if (isCancelled()) {
				vmrq.cancel();
				cancelQueries(srqs);
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			CfgHelper.logThreadCompletion(threadName, action, id);
		}
	
		/**
		 * Returns the live list, not a copy.
		 */
		public List<ReplicationViewImpl> getReplicaViews() {
			return rvs;
		}
		
		private void cancelQueries(List<StorageReplicaQuery> srqs) {
			for (StorageReplicaQuery srq : srqs) {
				srq.cancel();
			}
		}
	}

	
	/* Replication view fields which do not require info from the VM  
	**
	** @param adr The replica to query
	** @param rv The view to populate
	**
	** @throws ArrayCommunicationException
	*/
	private void setStorageReplicaInfo(ArrayDiskReplica adr, ReplicationViewImpl rv) 
			throws ArrayCommunicationException {
		
		// One query fetches all supported attributes, each mapped to a list of values.
		Map<ArrayDiskReplicaAttribute, List<String>> replicaAttrs = 
			adr.queryAttributes(adr.getSupportedAttributes());
		
		Iterator<ArrayDiskReplicaAttribute> attrIt = 
			replicaAttrs.keySet().iterator();
		
		while (attrIt.hasNext()) {
			ArrayDiskReplicaAttribute ra = attrIt.next();
			List<String> replicaValList = replicaAttrs.get(ra);
			switch (ra) {
				// The disk ID comes from the replica's source disk display name, not from this
				// attribute's values.
				case SOURCE_DISK_ID:
					rv.setDiskID(adr.getSourceDisk().getDiskDisplayName());
					break;
				case SOURCE_ARRAY_NAME:
					// An empty value list leaves the field unset; otherwise the first value is
					// used, as in each case below.
					if (!replicaValList.isEmpty())
						rv.setArrayName(replicaValList.get(0));
					break;
				case REPLICATION_TYPE:
					if (!replicaValList.isEmpty())
						rv.setReplicaType(replicaValList.get(0));
					break;
				case TARGET_DISK_NAME:
					if (!replicaValList.isEmpty())
						rv.setReplicaName(replicaValList.get(0));
					break;
				case TARGET_ARRAY_NAME:
					if (!replicaValList.isEmpty())
						rv.setReplicaArrayName(replicaValList.get(0));
					break;
				case REPLICATION_STATUS:
					if (!replicaValList.isEmpty())
						rv.setReplicaStatus(replicaValList.get(0));
					break;
				case DR_GROUP_NAME:
					if (!replicaValList.isEmpty())
						rv.setReplicationGroup(replicaValList.get(0));
					break;
			}
		}
	}
	
	
	/* Replication view fields which need extra info from the VM  
	**
	** @param vmDisk Used to discover the VM disk type
	** @param rvs Replica views to populate
	**
	** @throws VNoLongerExistsException
	** @throws VConnectionFailureException
	*/
	private void setVMReplicaInfo(VPhysicalDisk vmDisk, List<ReplicationViewImpl> rvs) throws VNoLongerExistsException,
		VConnectionFailureException {
	
		// determine VM datastore/RDM type
		VRawDisk rdm = vmDisk.getRawDisk();
		// Both backings are fetched first; an RDM takes precedence over a datastore when both are
		// present.
		VDatastore ds = vmDisk.getVDatastore();
	
		if (rdm != null) {
			for (ReplicationViewImpl rv: rvs) {
				rv.setStoreType("RDM");
				rv.setStoreName(rdm.getName());
			}
		} else if (ds != null) {
			for (ReplicationViewImpl rv: rvs) {
				rv.setStoreType("DataStore");
				rv.setStoreID(ds.getIdentifier());
				rv.setStoreName(ds.getName());
			}
		} else {
			// With neither backing, type and name are set to empty strings, and the store ID stays
			// unset as in the RDM case.
			for (ReplicationViewImpl rv: rvs) {
				rv.setStoreType("");
				rv.setStoreName("");
			}
		}
	}

	/**
	 * Retrieves a list of HBA views for the HostBusAdapters on the specified host.
	 *
	 * @param enc the session token
	 * @param vCenterName name of the VCenter
	 * @param hostID the identifier of the host
	 * @return list of views
	 * @throws CfgException
	 * @throws NotAuthenticatedException
	 */
	@Override
	public List<HBAViewImpl> getHostHBAs(String enc, String vCenterName,
		String hostID) throws CfgException, NotAuthenticatedException {

		// Same token check and logging pattern as getVMReplicas, with a host in place of a VM.
		String user = af.validateToken(enc);
		if (user == null) {
			throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
		}

		String id = generateRequestId();
		String source = null;
		String destination = null;
		String errorMsg = null;
		
		errorMsg = "Failed to obtain hba views for host " + hostID + 
			" on VCenter " +
			vCenterName;
		
		source = vCenterName;
		destination = hostID;
		
		String description = generateParameterDescription(
			new String[] {"VCenter Name", "Host ID"}, source, destination);

		String message = id + ": User \"" + user
			+ "\" requested to query for Host HBAs";
		
		LoggingHelper.log(Severity.INFORMATION, "Starting " + message, 
			description, null);
			
		Thread.currentThread().setName(id);
		
		List<HBAViewImpl> hbaViewList = null;

		List<HBAQuery> queries = new ArrayList<HBAQuery>();
		// Unlike the replica query, HBA tasks are submitted straight from this thread, so no join
		// is needed before waiting on the pool.
		FixedThreadPool pool = new FixedThreadPool();
		try {
			// If getVHost or getHostBusAdapters throws, no task has been submitted yet, and the
			// finally block still shuts the empty pool down.
			for (VHostBusAdapter hba : vf.getVHost(vCenterName, hostID).getHostBusAdapters()) {
				HBAQuery hq = new HBAQuery(hba);
				pool.addTask(hq);
				queries.add(hq);
			}
			
			pool.waitForCompletion();
			hbaViewList = getHBAViews(queries);
		} catch (VInvalidNameException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (VConnectionFailureException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (CfgException e) {
			LoggingHelper.logException(errorMsg, e);
			throw e;
		} catch (RuntimeException e) {
			LoggingHelper.logException(errorMsg, e);
			throw new CfgException(e.getMessage());
		} catch (Error e) {
			LoggingHelper.logError(errorMsg, e);
			throw new CfgException(e.getMessage());
		} finally {
			pool.cancel();
			pool.shutdown();
		}
	
		description = generateParameterDescription(new String[] { "Result" }, hbaViewList);
		
		LoggingHelper.log(Severity.INFORMATION, "Completing " + message,
			description, null);

		return hbaViewList;
	}
	
	
	/**
	 * Pool task that fills one adapter's view through setHBAView; a VM-side failure is stored in e
	 * and logged.
	 */
	private static class HBAQuery extends QueryThread {
		private static String prefix = "HBA query thread";
		private VHostBusAdapter hba;
		private HBAViewImpl hbaView;
		private String threadName; 
		
		public HBAQuery(VHostBusAdapter hba) {
			super();
			this.hba = hba;
			// Created up front so that getHBAView never returns null, even when the task was
			// cancelled or failed.
			hbaView = new HBAViewImpl();
			threadName = prefix + "-" + getId();
			setName(threadName);
		}
		
		@Override
		public void run() {
			String action = "hba info";
			String id = hba.getName();
			CfgHelper.logThreadStart(threadName, action, id);
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, id);
				return;
			}
			try {
				cfg.setHBAView(hba, hbaView);
			} catch (VNoLongerExistsException e) {
				this.e = e; CfgHelper.logThreadException(threadName, action, id, e);
				return;
			} catch (VConnectionFailureException e) {
				this.e = e; CfgHelper.logThreadException(threadName, action, id, e);
				return;
			}
			CfgHelper.logThreadCompletion(threadName, action, id);
		}
	
		public HBAViewImpl getHBAView() {
			return hbaView;  
		}
	}
}
