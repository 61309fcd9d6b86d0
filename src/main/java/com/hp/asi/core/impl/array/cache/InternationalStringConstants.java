/*
 * Holds lookup keys for this package's localized error messages, in the key-only form that
 * InternationalHelper's getInternationalString takes. Each constant's value repeats its own field
 * name. Changing a value therefore changes which entry is looked up, and the message source must
 * hold entries under exactly these names.
 */
package com.hp.asi.core.impl.array.cache;

public class InternationalStringConstants {

	/**
	 * Keys are grouped by a prefix naming the reporting class, then the kind of error: not found
	 * or not valid.
	 */
	public static String CachedArrayControllerImpl_ArrayNotFoundError = "CachedArrayControllerImpl_ArrayNotFoundError";
	public static String CachedArrayControllerImpl_ArrayControllerNotValidError = "CachedArrayControllerImpl_ArrayControllerNotValidError";
	public static String CachedArrayControllerImpl_ArrayControllerNotFoundError = "CachedArrayControllerImpl_ArrayControllerNotFoundError";
	public static String CachedArrayDiskImpl_ArrayDiskNotValidError = "CachedArrayDiskImpl_ArrayDiskNotValidError";
	public static String CachedArrayDiskImpl_ArrayDiskNotFoundError = "CachedArrayDiskImpl_ArrayDiskNotFoundError";
	public static String CachedArrayPortImpl_ArrayNotFoundError = "CachedArrayPortImpl_ArrayNotFoundError";
	public static String CachedArrayPortImpl_ArrayPortNotFoundError = "CachedArrayPortImpl_ArrayPortNotFoundError";
	public static String CachedArrayPortImpl_ArrayPortNotValidError = "CachedArrayPortImpl_ArrayPortNotValidError";
	public static String CachedArrayDiskPresentationPath_ArrayDiskPresentationPathNotValidError = "CachedArrayDiskPresentationPath_ArrayDiskPresentationPathNotValidError";
	public static String CachedArrayDiskPresentationPath_ArrayDiskPresentationPathNotFoundError = "CachedArrayDiskPresentationPath_ArrayDiskPresentationPathNotFoundError";
	public static String CachedArrayDiskReplicaImpl_SrcTgtArrayNotFoundError = "CachedArrayDiskReplicaImpl_SrcTgtArrayNotFoundError";
	public static String CachedArrayDiskReplicaImpl_SrcTgtArrayDiskNotFoundError = "CachedArrayDiskReplicaImpl_SrcTgtArrayDiskNotFoundError";
	public static String CachedArrayDiskReplicaImpl_ArrayDiskReplicaNotValidError = "CachedArrayDiskReplicaImpl_ArrayDiskReplicaNotValidError";
	public static String CachedArrayDiskReplicaImpl_ArrayDiskReplicaNotFoundError = "CachedArrayDiskReplicaImpl_ArrayDiskReplicaNotFoundError";
	public static String CachedArrayImpl_ArrayNotValidError = "CachedArrayImpl_ArrayNotValidError";
	public static String CachedArrayManagementServerImpl_MgmtServerNotFoundError = "CachedArrayManagementServerImpl_MgmtServerNotFoundError";

}
