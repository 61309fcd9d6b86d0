/*
 * Bundles six lists of raw storage records for analysis: arrays, presentation paths, disks,
 * replicas, controllers and management servers. Each list element is one record, held as a map
 * from that record kind's attribute enum to the list of string values for that attribute. The
 * object only carries these lists and keeps them by reference. It does not check or convert any
 * content.
 */
package com.hp.asi.core.api.config.si.storage;

import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskPresentationPathAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Represents all the storage information that is needed for analysis.
 */
public class CfgStorageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * In each of these lists, one map describes one object, and an attribute key can carry several
	 * values. An absent key simply means no entry for that attribute.
	 */
	private List<Map<ArrayAttribute, List<String>>> allArrayAttributes;
	private List<Map<ArrayDiskAttribute, List<String>>> allDiskAttributes;
	private List<Map<ArrayManagementServerAttribute, List<String>>> mgmtServerAttributes;
	private List<Map<ArrayControllerAttribute, List<String>>> controllerAttributes;
	private List<Map<ArrayDiskPresentationPathAttribute, List<String>>> allPathAttributes;
	private List<Map<ArrayDiskReplicaAttribute, List<String>>> allReplicaAttributes;

	/**
	 * The parameter order (arrays, paths, disks, replicas, controllers, management servers)
	 * differs from the field order. Each list has its own generic map type, so swapping two
	 * arguments fails at compile time rather than silently mixing data.
	 */
	public CfgStorageInfo(
			List<Map<ArrayAttribute, List<String>>> allArrayAttributes,
			List<Map<ArrayDiskPresentationPathAttribute, List<String>>> allPathAttributes,
			List<Map<ArrayDiskAttribute, List<String>>> allDiskAttributes,
			List<Map<ArrayDiskReplicaAttribute, List<String>>> allReplicaAttributes,
			List<Map<ArrayControllerAttribute, List<String>>> controllerAttributes,
			List<Map<ArrayManagementServerAttribute, List<String>>> mgmtServerAttributes) {
		super();
		this.allArrayAttributes = allArrayAttributes;
		this.allPathAttributes = allPathAttributes;
		this.allDiskAttributes = allDiskAttributes;
		this.allReplicaAttributes = allReplicaAttributes;
		this.controllerAttributes = controllerAttributes;
		this.mgmtServerAttributes = mgmtServerAttributes;
	}

	/**
	 * Returns the list passed to the constructor itself, so callers see and share any changes made
	 * to it; this holds for all six getters.
	 */
	public List<Map<ArrayAttribute, List<String>>> getAllArrayAttributes() {
		return allArrayAttributes;
	}

	public List<Map<ArrayDiskPresentationPathAttribute, List<String>>> getAllPathAttributes() {
		return allPathAttributes;
	}

	public List<Map<ArrayDiskAttribute, List<String>>> getAllDiskAttributes() {
		return allDiskAttributes;
	}

	public List<Map<ArrayControllerAttribute, List<String>>> getControllerAttributes() {
		return controllerAttributes;
	}

	public List<Map<ArrayManagementServerAttribute, List<String>>> getMgmtServerAttributes() {
		return mgmtServerAttributes;
	}

	public List<Map<ArrayDiskReplicaAttribute, List<String>>> getAllReplicaAttributes() {
		return allReplicaAttributes;
	}
}
