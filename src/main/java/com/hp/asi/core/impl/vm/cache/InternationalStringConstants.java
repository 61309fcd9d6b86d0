/*
 * Holds message keys for localized error texts: the vCenter, cluster, datacenter, datastore,
 * guest, host-bus-adapter and host wrappers each have a missing-object key, while cluster VM
 * creation and two factory cases also have keys. Each constant's value equals its name, and the
 * keys are plain strings of the kind InternationalHelper takes.
 */
package com.hp.asi.core.impl.vm.cache;

public class InternationalStringConstants {

    public static String CachedVCenterImpl_vCenterNonExistentError = "CachedVCenterImpl_vCenterNonExistentError";
    public static String CachedVClusterImpl_ClusterNonExistentError = "CachedVClusterImpl_ClusterNonExistentError";
    public static String CachedVClusterImpl_VMCreationError = "CachedVClusterImpl_VMCreationError";
    public static String CachedVDatacenterImpl_DatacenterNonExistentError = "CachedVDatacenterImpl_DatacenterNonExistentError";
    public static String CachedVDatastoreImpl_DatastoreNonExistentError = "CachedVDatastoreImpl_DatastoreNonExistentError";
    public static String CachedVFactoryImpl_ImplProblemError = "CachedVFactoryImpl_ImplProblemError";
    public static String CachedVGuestImpl_GuestNonExistentError = "CachedVGuestImpl_GuestNonExistentError";
    public static String CachedVHostBusAdapterImpl_HBANonExistentError = "CachedVHostBusAdapterImpl_HBANonExistentError";
    public static String CachedVHostImpl_HostNonExistentError = "CachedVHostImpl_HostNonExistentError";
    public static String CachedVFactoryImpl_CheckAuthorizationError = "CachedVFactoryImpl_CheckAuthorizationError";
}
