/*
 * Builds one view per datastore that combines hypervisor-side figures with the capacities and
 * arrays of the storage behind it, gathering the data in parallel. createDatastoreViews starts one
 * DSInfoQuery thread per datastore. Each of those submits a VMDSQuery and a StorageDSQuery to one
 * shared FixedThreadPool, and both write into the same DSViewImpl. StorageDSQuery follows physical
 * disks to presentations to array disks, sums disk and pool capacities, then runs ArrayQuery tasks
 * on a second, nested pool to build one StorageArrayViewImpl per distinct array. Query threads
 * call back into the shared instance from getInstance, record failures on themselves, and callers
 * read those failures once the pool has drained.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VDatastoreAttribute;
import com.hp.asi.core.api.vm.attributes.VPresentationAttribute;
import com.hp.asi.core.api.vm.attributes.VVirtualDiskAttribute;
import com.hp.asi.core.api.vm.enums.VPathState;
import com.hp.asi.core.impl.vmmgmtdata.DSViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageArrayViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CfgFactoryImpl implements CfgFactory {

	// ------------------------------------------------------------------------
	// Inner Classes
	// ------------------------------------------------------------------------

	private static abstract class QueryThread extends Thread {
		/**
		 * Static, so every query thread shares one instance, fetched once when QueryThread is
		 * first initialised; the outer class's private methods such as setDSStorageInfo are
		 * reached through it from worker threads.
		 */
		protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();
		/**
		 * Guarded by the object's lock through cancel and isCancelled, so a flag set by the
		 * requesting thread is seen by the worker; run methods poll it between steps instead of
		 * being interrupted.
		 */
		private boolean cancel = false;
		/**
		 * Set by run when a step fails and left null on success or cancellation; callers read it
		 * only after the work has finished.
		 */
		protected Exception e = null;

		/**
		 * Idempotent: a second call changes nothing.
		 */
		public synchronized void cancel() {
			if (cancel)
				return;
			cancel = true;
		}

		public synchronized boolean isCancelled() {
			return cancel;
		}
		
		public Exception getException() {
			return e;
		}
	}

	/**
	 * Wraps a fixed-size executor and remembers every accepted task so they can all be flagged
	 * cancelled later; the QueryThread objects run as plain Runnables on pool workers, not as
	 * threads of their own.
	 */
	private static class FixedThreadPool {
		private final ExecutorService es;
		private List<QueryThread> threads;
		
		public FixedThreadPool() {
			// Size comes from getThreadSize and bounds how many queries run at once; further tasks
			// wait in the executor's queue.
			int size = getThreadSize();
			this.es = Executors.newFixedThreadPool(size);
			this.threads = new ArrayList<QueryThread>();
		}
		
		public void waitForCompletion() {
			// Shutting down first lets queued tasks finish but rejects new ones, so every addTask
			// must already have happened; the loop waits in one-second steps and swallows
			// interrupts, so it returns only once all tasks have ended.
			es.shutdown();
			while (! es.isTerminated()) {
				try {
					es.awaitTermination(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
		
		/**
		 * Synchronized so the shutdown check and the submit form one step for concurrent adders; a
		 * task offered after shutdown is silently dropped and never recorded, so it never runs and
		 * cancel never reaches it.
		 */
		public synchronized void addTask(QueryThread task) {
			if (! es.isShutdown()) {
				threads.add(task);
				es.execute(task);
			}
		}
		
		/**
		 * Only sets flags: a task already past its last isCancelled check runs to the end.
		 */
		public void cancel() {
			for (QueryThread task : threads)
				task.cancel();
		}
		
		public void shutdown() {
			es.shutdown();
		}
	}

	/**
	 * Fills the storage-side fields of a datastore view; runs on the pool alongside the VMDSQuery
	 * that writes to the same DSViewImpl.
	 */
	private static class StorageDSQuery extends QueryThread {
		private static String prefix = "Storage datastore query thread";
		private VDatastore datastore;
		private DSViewImpl dsv;
		private String threadName;

		public StorageDSQuery(VDatastore datastore, DSViewImpl dsv) {
			super();
			this.datastore = datastore;
			this.dsv = dsv;
			// getId is unique per Thread object, so the name passed to the log calls tells queries
			// apart even though the code runs on a pool worker.
			this.threadName = prefix + "-" + this.getId();
			this.setName(threadName);
		}
		
		@Override
		public void run() {
			String action = "storage datastore info";
			String identifier = datastore.getIdentifier();
			CfgHelper.logThreadStart(threadName, action, identifier);
			
			// Checked only once, before the remote work; once setDSStorageInfo starts,
			// cancellation has no effect on this task.
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			// Each checked failure is stored on the query and logged, and returning skips the
			// completion log.
			try {
				cfg.setDSStorageInfo(datastore, dsv);
			} catch (VNoLongerExistsException e) {
				this.e = e;
				CfgHelper.logThreadException(threadName, action, identifier, e);
				return;
			} catch (VConnectionFailureException e) {
				this.e = e;
				CfgHelper.logThreadException(threadName, action, identifier, e);
				return;
			} catch (CfgException e) {
				this.e = e;
				CfgHelper.logThreadException(threadName, action, identifier, e);
				return;
			} catch (ArrayCommunicationException e) {
				this.e = e;
				CfgHelper.logThreadException(threadName, action, identifier, e);
				return;
			}
			
			CfgHelper.logThreadCompletion(threadName, action, identifier);
		}
	}

	/**
	 * Runs on its own thread, one per datastore, and only fans out: it creates the shared view,
	 * hands it to two sub-queries and queues them on the pool, then finishes without waiting for
	 * them.
	 */
	private static class DSInfoQuery extends QueryThread {
		private static String prefix = "Datastore query thread";
		private VDatastore datastore;
		/**
		 * Created with the query so getDSView is never null; the sub-queries fill it in after run
		 * has returned.
		 */
		private DSViewImpl dsv = new DSViewImpl();
		private FixedThreadPool pool;
		private String threadName;
		
		public DSInfoQuery(VDatastore datastore, FixedThreadPool pool) {
			super();
			this.datastore = datastore;
			this.pool = pool;
			this.threadName = prefix + "-" + this.getId();
			this.setName(threadName);
		}
		
		@Override
		public void run() {
			String action = "datastore info";
			String identifier = datastore.getIdentifier();
			CfgHelper.logThreadStart(threadName, action, identifier);
			
			// Set before the sub-queries exist, so the identifier is present even if the query is
			// cancelled.
			dsv.setDatastoreId(datastore.getIdentifier());
			
			VMDSQuery vmdsq = new VMDSQuery(datastore, dsv);
			StorageDSQuery sdsq = new StorageDSQuery(datastore, dsv);
			
			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			// Both sub-queries share dsv; if the pool is already shut down these calls do nothing
			// and the view keeps only its identifier.
			pool.addTask(vmdsq);
			pool.addTask(sdsq);
			
			// A second check catches a cancel that arrives during submission; sub-queries not yet
			// started then return early, but ones already running continue.
			if (isCancelled()) {
				vmdsq.cancel();
				sdsq.cancel();
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			CfgHelper.logThreadCompletion(threadName, action, identifier);
		}
		
		public DSViewImpl getDSView() {
			return dsv;
		}
	}

	// ------------------------------------------------------------------------
	// Interface Operations
	// ------------------------------------------------------------------------
	
	private List<DSViewImpl> createDatastoreViews(List<? extends VDatastore> datastores)
		throws VNoLongerExistsException, VConnectionFailureException, CfgException,
	ArrayCommunicationException {
		// Order matters: every DSInfoQuery is joined before waitForCompletion, because that call
		// shuts the pool down and sub-queries added afterwards would be dropped. Example with
		// three datastores: three DSInfoQuery threads start, six sub-queries are queued, the joins
		// wait until all three have finished queuing, and only then does the pool drain. Any
		// exception, including a CfgException from getDSViews, is wrapped in a new CfgException.
		List<DSInfoQuery> infoQueries = new ArrayList<DSInfoQuery>();
		FixedThreadPool pool = new FixedThreadPool();
		
		try {
			for (VDatastore datastore : datastores) {
				DSInfoQuery query = new DSInfoQuery(datastore, pool);
				query.start();
				infoQueries.add(query);
			}
			
			for (DSInfoQuery query : infoQueries) {
				// Loops on isAlive and ignores interrupts, so an interrupted join cannot let the
				// method move on before the thread has ended.
				while (query.isAlive()) {
					try {
						query.join();
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			}

			pool.waitForCompletion();

			return getDSViews(infoQueries);
		} catch (Exception e) {
			throw new CfgException(e);
		} finally {
			// Runs on both paths; after a normal drain it changes nothing, and after a failure it
			// flags queued sub-queries to return early and stops the pool from accepting more.
			pool.cancel();
			pool.shutdown();
		}
	}
	
	/**
	 * The first DSInfoQuery with a recorded exception aborts the whole list; otherwise views come
	 * back in the same order as the datastores passed in.
	 */
	private List<DSViewImpl> getDSViews(List<DSInfoQuery> inQueries) throws CfgException {
		List<DSViewImpl> out = new ArrayList<DSViewImpl>();
		
		for (DSInfoQuery query : inQueries) {
			if (query.getException() != null) {
				throw new CfgException(query.getException());
			}
			out.add(query.getDSView());
		}
		return out;
	}
	
	/**
	 * Copies the first value of each requested datastore attribute into dsv as a string, without
	 * parsing, then sets the summed virtual-disk capacities; an attribute with an empty list is
	 * skipped, so that field keeps whatever it held.
	 */
	private void setDSVMInfo(VDatastore datastore, DSViewImpl dsv) throws VNoLongerExistsException, VConnectionFailureException {
		List<VDatastoreAttribute> attributes = new ArrayList<VDatastoreAttribute>();
		attributes.add(VDatastoreAttribute.DATASTORENAME);
		attributes.add(VDatastoreAttribute.CAPACITY);
		attributes.add(VDatastoreAttribute.FREESPACE);
		attributes.add(VDatastoreAttribute.USEDSPACE);
		
		Map<VDatastoreAttribute, List<String>> dsAttributes = datastore.getAttributes(attributes);

		Iterator<VDatastoreAttribute> iter = dsAttributes.keySet().iterator();
		while (iter.hasNext()) {
			VDatastoreAttribute key = iter.next();
			List<String> values = dsAttributes.get(key);
			if (values.isEmpty()) {
				continue;
			}
			
			switch (key) {
			case DATASTORENAME:
				dsv.setDSName(values.get(0));
				break;
			case CAPACITY:
				dsv.setVMTotalCapacity(values.get(0));
				break;
			case FREESPACE:
				dsv.setDatastoreFreeCapacity(values.get(0));
				break;
			case USEDSPACE:
				dsv.setDatastoreUsedCapacity(values.get(0));
				break;
			default:
				break;
			}
		}
		
		// With no virtual disks both sums are "0", not null.
		List<? extends VVirtualDisk> vmdks = datastore.getVirtualDisks();
		
		Map<VVirtualDiskAttribute, String> capacities = getVmdkCapacities(vmdks);
		dsv.setVmdkProvisionedCapacity(capacities.get(VVirtualDiskAttribute.PROVISIONED_SIZE));
		dsv.setVmdkUsedCapacity(capacities.get(VVirtualDiskAttribute.ALLOCATED_SIZE));
	}

	/**
	 * Sums provisioned and allocated sizes over all virtual disks as long values and returns them
	 * as decimal strings. Example: provisioned sizes "10", "20" and "abc" give "30", with "abc"
	 * logged and skipped; a disk with an empty list adds nothing.
	 */
	private Map<VVirtualDiskAttribute, String> getVmdkCapacities(List<? extends VVirtualDisk> vmdks) throws VNoLongerExistsException, VConnectionFailureException {
		long provisionedCapacity = 0;
		long usedCapacity = 0;
		Map<VVirtualDiskAttribute, String> out = new HashMap<VVirtualDiskAttribute, String>();
		List<VVirtualDiskAttribute> attributes = new ArrayList<VVirtualDiskAttribute>();
		attributes.add(VVirtualDiskAttribute.PROVISIONED_SIZE);
		attributes.add(VVirtualDiskAttribute.ALLOCATED_SIZE);

		for (VVirtualDisk vmdk : vmdks) {
			// Capacities are returned as strings
			Map<VVirtualDiskAttribute, List<String>> values = vmdk.getAttributes(attributes);
			List<String> prov_capacity_strings = values.get(VVirtualDiskAttribute.PROVISIONED_SIZE);
			List<String> used_capacity_strings = values.get(VVirtualDiskAttribute.ALLOCATED_SIZE);

			if (! prov_capacity_strings.isEmpty()) {
				// String -> Long
				try {
					long value = Long.parseLong(prov_capacity_strings.get(0));
					provisionedCapacity += value;
				} catch (NumberFormatException e) {
					LoggingHelper.logException("Failed to convert provisioned size "
						+ prov_capacity_strings.get(0) + " to long representation.", e);
				}
			}
			
			if (! used_capacity_strings.isEmpty()) {
				// String -> Long
				try {
					long value = Long.parseLong(used_capacity_strings.get(0));
					usedCapacity += value;
				} catch (NumberFormatException e) {
					LoggingHelper.logException("Failed to convert allocated capacity "
						+ used_capacity_strings.get(0) + " to long representation.", e);
				}
			}
		}
		
		// Long -> String
		out.put(VVirtualDiskAttribute.PROVISIONED_SIZE, Long.toString(provisionedCapacity));
		out.put(VVirtualDiskAttribute.ALLOCATED_SIZE, Long.toString(usedCapacity));
		return out;
	}
	
	/**
	 * Walks from datastore down to storage: physical disks, their presentations, the distinct
	 * array disks behind usable paths, then capacity totals and the arrays. The last call builds
	 * array views on a nested pool, so this task holds a worker of the outer pool while the inner
	 * one runs.
	 */
	private void setDSStorageInfo(VDatastore datastore, DSViewImpl dsv) throws VNoLongerExistsException, VConnectionFailureException, CfgException, ArrayCommunicationException {
		List<? extends VPhysicalDisk> pDisks = datastore.getPhysicalDisks();
		List<? extends VPresentation> presentations = getPresentations(pDisks);
		List<ArrayDisk> diskList = getStorageDiskFromPath(presentations);
		
		Map<ArrayDiskAttribute, String> capacity = getStorageCapacity(diskList);
		Map<ArrayStoragePoolAttribute, String> poolCapacity = getStoragePoolCapacities(diskList);
		
		dsv.setStorageAllocatedCapacity(capacity.get(ArrayDiskAttribute.ALLOCATED_CAPACITY));
		dsv.setStorageProvisionedCapacity(capacity.get(ArrayDiskAttribute.REQUESTED_CAPACITY));
		dsv.setStoragePoolCapacity(poolCapacity.get(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW));
		dsv.setStorageArrays(createStorageArrayView(getArraysFromDisks(diskList)));
	}
	
	/**
	 * Collects the backing physical disk of each raw disk, one per raw disk, in input order.
	 */
	@SuppressWarnings("unused")
	private List<? extends VPhysicalDisk> getRawPhysicalDisks(List<? extends VRawDisk> rawDisks)
	throws VNoLongerExistsException, VConnectionFailureException {
		List<VPhysicalDisk> disks = new ArrayList<VPhysicalDisk>();
		for (VRawDisk rawDisk : rawDisks) {
			disks.add(rawDisk.getPhysicalDisk());
		}

		return disks;
	}
	
	/**
	 * Flattens the presentations of every physical disk into one list, keeping order and
	 * duplicates; getStorageDiskFromPath collapses repeated disks later.
	 */
	private List<? extends VPresentation> getPresentations(List<? extends VPhysicalDisk> pDisks) throws VNoLongerExistsException, VConnectionFailureException {
		List<VPresentation> presentations = new ArrayList<VPresentation>();
		
		for (VPhysicalDisk pDisk : pDisks) {
			presentations.addAll(pDisk.getPresentations());
		}
		
		return presentations;
	}
	
	// Returns the unique array disks behind active or standby presentations.
	private List<ArrayDisk> getStorageDiskFromPath(List<? extends VPresentation> presentations)
	throws VConnectionFailureException, VNoLongerExistsException, CfgException {
		// A set, so a disk reached through several usable paths appears once, as judged by
		// ArrayDisk's equals and hashCode; the returned list's order is not defined.
		Set<ArrayDisk> drives = new HashSet<ArrayDisk>();
		List<VPresentationAttribute> pathAttributes =
			Collections.singletonList(VPresentationAttribute.PATH_STATE);
		List<String> pathStates = null;
		String value = null;
		
		for (VPresentation presentation : presentations) {
			// Get the path state of the presentation
			pathStates = presentation.getAttributes(pathAttributes).get(VPresentationAttribute.PATH_STATE);
			// Only the first reported path state is compared, against the string forms of ACTIVE
			// and STANDBY.
			value = pathStates.get(0);
			
			// Only active or standby paths are considered
			if (! (VPathState.ACTIVE.toString().equals(value) || VPathState.STANDBY.toString().equals(value)))
				continue;
			
			// Get the identifiers
			WWN arrayPortId = presentation.getArrayPortWWN();
			WWN hostPortId = presentation.getHostPortWWN();
			long lunId = presentation.getLUNNumber();
			
			// A presentation without an array port WWN cannot be resolved to an array disk and is
			// skipped.
			if (arrayPortId == null) {
				continue;
			}
			
			ArrayDisk drive = getArrayDisk(arrayPortId, lunId, hostPortId);
			
			// A null from getArrayDisk means no matching array disk, and the presentation is
			// skipped instead of failing the call.
			if (drive != null) {
				drives.add(drive);
			}
		}
		return new ArrayList<ArrayDisk>(drives);
	}
	
	/**
	 * Collects the distinct arrays of the disks and sums the available raw capacity of all their
	 * pools. A failure on one array is logged and that array adds 0, so the total covers only
	 * arrays that answered; with no disks the result is "0.0".
	 */
	private Map<ArrayStoragePoolAttribute, String> getStoragePoolCapacities(List<ArrayDisk> diskList) {
		Map<ArrayStoragePoolAttribute, String> capacities = new HashMap<ArrayStoragePoolAttribute, String>();
		Set<Array> arrays = new HashSet<Array>();
		
		for (ArrayDisk disk : diskList) {
			Array array = disk.getArray();
			arrays.add(array);
		}
		
		Double totalCapacity = Double.valueOf(0.0);
		
		for (Array array : arrays) {
			try {
				totalCapacity += getArrayStoragePoolCapacity(array);
			} catch (Throwable e) {
				LoggingHelper.logThrowable("Failed to get storage pool capacities for array " +
					array.getName(), e);
			}
		}
		
		capacities.put(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW,
			totalCapacity.toString());
		
		return capacities;
	}
	
	/**
	 * Adds the first AVAILABLE_CAPACITY_RAW value of every pool; null or empty strings add
	 * nothing, and unparseable ones are logged and skipped. Example: pools reporting "100.5" and
	 * "" give 100.5.
	 */
	private Double getArrayStoragePoolCapacity(Array array)
		throws ArrayCommunicationException, LicenseValidationException {
		Double capacity = Double.valueOf(0.0);
		List<ArrayStoragePoolAttribute> arrayStoragePoolAttributes = 
			Collections.singletonList(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW);
		List<? extends ArrayStoragePool> storagePools = array.getAllStoragePools();
		
		for (ArrayStoragePool storagePool : storagePools) {
			Map<ArrayStoragePoolAttribute, List<String>> storagePoolCapacities = 
				storagePool.queryAttributes(arrayStoragePoolAttributes);
			List<String> capacityVals =
				storagePoolCapacities.get(ArrayStoragePoolAttribute.AVAILABLE_CAPACITY_RAW);
			String capacityStr = capacityVals.get(0);
			
			if (null != capacityStr && !capacityStr.isEmpty()) {
				try {
					double cap = Double.parseDouble(capacityStr);
					capacity += cap;
				}catch(NumberFormatException e){
					LoggingHelper.logException("Failed to format pool capacity string " + capacityStr +
						" for storage pool " + storagePool.getIdentifier(), e);
				}
			}
		}
		
		return capacity;
	}
	
	/**
	 * Sums allocated and requested capacity over the disks, asking each disk only for the capacity
	 * attributes it lists as supported. A disk whose query throws ArrayCommunicationException or
	 * returns null is skipped without logging.
	 */
	private Map<ArrayDiskAttribute, String> getStorageCapacity(List<ArrayDisk> diskList)
			throws ArrayCommunicationException {

		Map<ArrayDiskAttribute, String> capacities = new HashMap<ArrayDiskAttribute, String>();

		List<ArrayDiskAttribute> arrayCapacityAttributes = new ArrayList<ArrayDiskAttribute>();
		double totalAllocatedCapacity = 0;
		double totalRequestedCapacity = 0;

		for (ArrayDisk disk : diskList) {
			arrayCapacityAttributes.clear();

			List<ArrayDiskAttribute> supportedAttributes = disk
					.getSupportedAttributes();
			if (supportedAttributes
					.contains(ArrayDiskAttribute.ALLOCATED_CAPACITY))
				arrayCapacityAttributes
						.add(ArrayDiskAttribute.ALLOCATED_CAPACITY);
			if (supportedAttributes
					.contains(ArrayDiskAttribute.REQUESTED_CAPACITY))
				arrayCapacityAttributes
						.add(ArrayDiskAttribute.REQUESTED_CAPACITY);
			if (supportedAttributes
					.contains(ArrayDiskAttribute.TOTAL_CAPACITY))
				arrayCapacityAttributes.add(ArrayDiskAttribute.TOTAL_CAPACITY);

			Map<ArrayDiskAttribute, List<String>> attributeValues = null;
			try {
				attributeValues = disk.queryAttributes(arrayCapacityAttributes);
			} catch (ArrayCommunicationException e) {
				continue;
			}
			if (null == attributeValues)
				continue;

			Set<Entry<ArrayDiskAttribute, List<String>>> values = attributeValues
					.entrySet();
			for (Entry<ArrayDiskAttribute, List<String>> value : values) {
				ArrayDiskAttribute attribute = value.getKey();
				List<String> capacityValues = null;

				switch (attribute) {
				// TOTAL_CAPACITY counts towards both totals. Example: a disk that supports only
				// TOTAL_CAPACITY and reports "100" adds 100 to allocated and 100 to requested.
				case TOTAL_CAPACITY:
					capacityValues = attributeValues.get(ArrayDiskAttribute.TOTAL_CAPACITY);
					if (! capacityValues.isEmpty()){
						try{
							String capacity = capacityValues.get(0);
							if (capacity != null && ! capacity.isEmpty()){
								double tCapacity = Double.parseDouble(capacity);
								totalAllocatedCapacity += tCapacity;
								totalRequestedCapacity += tCapacity;
							}
						}
						catch(NumberFormatException e){
							LoggingHelper.logException("Failed to format total capacity string " + capacityValues +
								" for array disk " + disk.getDiskIdentifier(), e);
						}
					}
					break;
				case REQUESTED_CAPACITY:
					capacityValues = attributeValues.get(ArrayDiskAttribute.REQUESTED_CAPACITY);
					if (! capacityValues.isEmpty()) {
						try{
							String capacity = capacityValues.get(0);
							if (capacity != null && ! capacity.isEmpty())
								totalRequestedCapacity += Double.parseDouble(capacity);
						}
						catch(NumberFormatException e){
							LoggingHelper.logException("Failed to format requested capacity string " + capacityValues +
								" for array disk " + disk.getDiskIdentifier(), e);
						}
					}
					break;
				case ALLOCATED_CAPACITY:
					capacityValues = attributeValues.get(ArrayDiskAttribute.ALLOCATED_CAPACITY);
					if (! capacityValues.isEmpty()) {
						try{
							String capacity = capacityValues.get(0);
							if (capacity != null && ! capacity.isEmpty())
								totalAllocatedCapacity += Double.parseDouble(capacity);
						}
						catch(NumberFormatException e){
							LoggingHelper.logException("Failed to format allocated capacity string " + capacityValues +
								" for array disk " + disk.getDiskIdentifier(), e);
						}
					}
					break;
				default:
					break;
				}
			}
		}

		// Convert double totals to string
		capacities.put(ArrayDiskAttribute.ALLOCATED_CAPACITY, Double.toString(totalAllocatedCapacity));
		capacities.put(ArrayDiskAttribute.REQUESTED_CAPACITY, Double.toString(totalRequestedCapacity));
		
		return capacities;
	}
	
	/**
	 * Distinct arrays of the given disks, in undefined order; each becomes one ArrayQuery in
	 * createStorageArrayView.
	 */
	private List<Array> getArraysFromDisks(List<ArrayDisk> disks) throws ArrayCommunicationException {
		Set<Array> arrays = new HashSet<Array>();
		
		for (ArrayDisk disk : disks) {
			arrays.add(disk.getArray());
		}
		
		return new ArrayList<Array>(arrays);
	}

	/**
	 * Runs one ArrayQuery per array on a pool of its own and waits for all of them. Every task is
	 * queued from this thread before waitForCompletion, so none is dropped. Arrays whose query
	 * failed are left out of the result and do not fail the call.
	 */
	private List<StorageArrayViewImpl> createStorageArrayView(List<Array> dsvArrays)
	throws CfgException {
		List<StorageArrayViewImpl> arrayList = new ArrayList<StorageArrayViewImpl>();
		List<ArrayQuery> arrayQueries = new ArrayList<ArrayQuery>();
		FixedThreadPool pool = new FixedThreadPool();
		
		try {
			for (Array dsvArray : dsvArrays) {
				ArrayQuery query = new ArrayQuery(dsvArray);
				pool.addTask(query);
				arrayQueries.add(query);
			}
			
			pool.waitForCompletion();
			
			arrayList.addAll(getArrayViews(arrayQueries));
			
			return arrayList;
		} catch (Exception e) {
			throw new CfgException(e);
		} finally {
			pool.cancel();
			pool.shutdown();
		}
	}

	/**
	 * Builds one array view: it queries the supported descriptive attributes, then the management
	 * servers, then the storage pool views, and checks for cancellation between these remote
	 * steps.
	 */
	private static class ArrayQuery extends QueryThread {
		private static String prefix = "Storage Array query thread";
		private Array array;
		private StorageArrayViewImpl arrayView = null;
		private String threadName;

		public ArrayQuery(Array array) {
			super();
			this.array = array;
			this.threadName = prefix + "-" + this.getId();
			this.setName(threadName);
		}
		
		@Override
		public void run() {
			String identifier = array.getName();
			String action = "storage array info";
			CfgHelper.logThreadStart(threadName, action, identifier);

			List<ArrayAttribute> arrayAttributes = array.getSupportedAttributes();
			List<ArrayAttribute> queryAttributes = new ArrayList<ArrayAttribute>();
			
			// Only attributes the array reports as supported are requested;
			// setStorageArrayAttributes copies IDENTIFIER, NAME, TYPE and OVERALL_HEALTH_STATUS,
			// and any other key goes to its default branch.
			if (arrayAttributes.contains(ArrayAttribute.IDENTIFIER))
				queryAttributes.add(ArrayAttribute.IDENTIFIER);
			if (arrayAttributes.contains(ArrayAttribute.NAME))
				queryAttributes.add(ArrayAttribute.NAME);
			if (arrayAttributes.contains(ArrayAttribute.TYPE))
				queryAttributes.add(ArrayAttribute.TYPE);
			if (arrayAttributes.contains(ArrayAttribute.OVERALL_HEALTH_STATUS))
				queryAttributes.add(ArrayAttribute.OVERALL_HEALTH_STATUS);
			if (arrayAttributes.contains(ArrayAttribute.SUPPORTED_CREATE_REPLICATION_TYPES))
				queryAttributes.add(ArrayAttribute.SUPPORTED_CREATE_REPLICATION_TYPES);

			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			try {
				Map<ArrayAttribute, List<String>> arrayAttributeMap = array
						.queryAttributes(queryAttributes);
				// The view is created only after the attribute query succeeds, so a communication
				// failure there leaves getArrayView null.
				arrayView = new StorageArrayViewImpl();
				
				cfg.setStorageArrayAttributes(arrayAttributeMap, arrayView);
				
				if (isCancelled()) {
					CfgHelper.logThreadCancel(threadName, action, identifier);
					return;
				}
				
				arrayView.setManagementServers(cfg.getArrayManagementServers(array));
				
			} catch (ArrayCommunicationException e) {
				CfgHelper.logThreadException(threadName, action, identifier, e);
				this.e = e;
				return;
			}

			if (isCancelled()) {
				CfgHelper.logThreadCancel(threadName, action, identifier);
				return;
			}
			
			// The pool views are built from both the partly filled arrayView and the array.
			try {
				arrayView.setStoragePools(cfg.getArrayStoragePoolViews(
						arrayView, array));
			} catch (CfgException e) {
				CfgHelper.logThreadException(threadName, action, identifier, e);
				this.e = e;
				return;
			}

			CfgHelper.logThreadCompletion(threadName, action, identifier);
		}
		
		public StorageArrayViewImpl getArrayView() {
			return arrayView;
		}
	}
	
	/**
	 * Skips queries that recorded an exception and those that produced no view, so the result can
	 * hold fewer views than arrays, down to an empty list.
	 */
	private List<StorageArrayViewImpl> getArrayViews(List<ArrayQuery> inQueries) throws CfgException {
		List<StorageArrayViewImpl> out = new ArrayList<StorageArrayViewImpl>();
		
		for (ArrayQuery query : inQueries) {
			if (query.getException() != null)
				continue;

			StorageArrayViewImpl v = query.getArrayView();
			if (v != null)
				out.add(v);
		}
		return out;
	}
	
	/**
	 * Copies the first value of each known attribute; an empty list is skipped and leaves that
	 * field of the view unset.
	 */
	private void setStorageArrayAttributes(Map<ArrayAttribute, List<String>> arrayAttributeMap, StorageArrayViewImpl arrayView) {
		Iterator<ArrayAttribute> arrayAttrIter = arrayAttributeMap.keySet()
				.iterator();
		while (arrayAttrIter.hasNext()) {
			ArrayAttribute key = arrayAttrIter.next();

			List<String> values = arrayAttributeMap.get(key);
			if (values.isEmpty())
				continue;

			switch (key) {
			case IDENTIFIER:
				arrayView.setArrayId(values.get(0));
				break;
			case NAME:
				arrayView.setArrayName(values.get(0));
				break;
			case TYPE:
				arrayView.setArrayType(values.get(0));
				break;
			case OVERALL_HEALTH_STATUS:
				arrayView.setArrayHealth(values.get(0));
				break;
			default:
				break;
			}
		}
	}
}
