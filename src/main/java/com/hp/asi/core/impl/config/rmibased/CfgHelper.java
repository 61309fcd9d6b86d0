/*
 * Static helpers for the query threads in this package: four trace-level logging calls and one
 * copier that builds a VM-to-volume view. Each logging method builds its message only when trace
 * logging is enabled. Each is static synchronized, so they hold the CfgHelper class lock and their
 * calls run one at a time. getVMToVolumeView merges three separate views into one existing object.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.vmmgmtdata.PathViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageDiskViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VMToVolumeViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VirtualDiskViewImpl;
import com.hp.asi.core.util.LoggingHelper;

import java.util.Date;

public class CfgHelper {
    static synchronized void logThreadStart(String thread, String entity,
            String system) {
        if (LoggingHelper.isTraceEnabled()) {
            String context = "Starting thread " + thread + " to query " +
                    entity + " for " + system;
            // The detail text is the current time in milliseconds since the epoch, so start,
            // cancel and completion entries for one thread can be subtracted to give elapsed time.
            LoggingHelper.log(Severity.DEBUG, context, null, "Started: " + (new Date()).getTime());
        }
    }
    
    static synchronized void logThreadCancel(String thread, String entity,
            String system) {
        if (LoggingHelper.isTraceEnabled()) {
            String context = "Cancelled thread " + thread + " querying " +
                    entity + " for " + system;
            LoggingHelper.log(Severity.DEBUG, context, null, "Cancelled: " + (new Date()).getTime());
        }
    }
    
    static synchronized void logThreadException(String thread, String entity,
            String system, Exception e) {
        if (LoggingHelper.isTraceEnabled()) {
            String context = "Exception encountered on thread " + thread +
                    " while querying " + entity + " for " + system;
            // This method passes the exception itself and adds no timestamp detail.
            LoggingHelper.logException(context, e);
        }
    }
    
    static synchronized void logThreadCompletion(String thread, String entity,
            String system) {
        if (LoggingHelper.isTraceEnabled()) {
            String context = "Thread " + thread + " finished querying " +
                    entity + " for " + system;
            LoggingHelper.log(Severity.DEBUG, context, null, "Completed: " + (new Date()).getTime());
        }
    }

	/**
	 * Fills vol in place and returns that same object rather than a new one. Every argument is
	 * dereferenced, so none may be null.
	 */
	static VMToVolumeViewImpl getVMToVolumeView(VMToVolumeViewImpl vol,
			VirtualDiskViewImpl vDisk, StorageDiskViewImpl sDisk,
			PathViewImpl path) {

		// Fields up to VMThPStatus come from the virtual disk, including its datastore and sizes.
		vol.setVDiskName(vDisk.getPhysicalDiskName());
		vol.setVDiskType(vDisk.getType());
		vol.setVDiskPath(vDisk.getPath());
		vol.setDatastoreName(vDisk.getDatastoreName());
		vol.setDatastoreID(vDisk.getDatastoreID());
		vol.setVDiskTotalSize(vDisk.getTotalSize());
		vol.setAllocatedSize(vDisk.getAllocatedSize());
		vol.setVMThPStatus(vDisk.getVMThPStatus());
		// Storage disk and array fields come from sDisk.
		vol.setVMStoreType(sDisk.getVMStoreType());
		vol.setStorageDiskName(sDisk.getStorageDiskName());
		vol.setStorageDiskID(sDisk.getStorageDiskID());
		vol.setStorageDiskType(sDisk.getStorageDiskType());
		vol.setStorageArrayName(sDisk.getStorageArrayName());
		vol.setStorageArrayType(sDisk.getStorageArrayType());
		// The remaining host, port, mode and LUN fields come from the path.
		vol.setPathID(path.getPathID());
		vol.setHostName(path.getHostName());
		vol.setHostID(path.getHostID());
		vol.setHostPortWWN(path.getHostPortWWN());
		vol.setArrayPortWWN(path.getArrayPortWWN());
		vol.setArrayControllerName(path.getArrayControllerName());
		vol.setArrayPortName(path.getArrayPortName());
		vol.setHostGroupName(path.getHostGroupName());
		vol.setAccessMode(path.getAccessMode());
		vol.setHostMode(path.getHostMode());
		vol.setPreferredPath(path.getPreferredPath());
		vol.setActivePath(path.getActivePath());
		vol.setLunNumber(path.getLunNumber());

		return vol;
	}
}
