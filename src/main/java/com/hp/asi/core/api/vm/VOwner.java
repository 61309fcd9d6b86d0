/*
 * Holds guests, which can be listed or found by uuid, and provisions new guests and datastores on
 * itself. createVMsFromTemplate and importVM build guests from a template guest plus datastores,
 * disks, a resource pool, a power-on flag and a customization spec name. createDatastores and
 * importDatastores pair datastore names with physical disks and a file system version. VHost
 * extends this interface.
 */
package com.hp.asi.core.api.vm;

import java.util.List;

public interface VOwner extends VObject {
    public List<? extends VGuest> getGuests() throws VConnectionFailureException, VNoLongerExistsException;

    public VGuest getGuest(String uuid) throws VConnectionFailureException, VNoLongerExistsException,
            VInvalidNameException;

    /**
     * The names and the result are both lists, so one call can yield several guests from one
     * template; beyond the shared failures it declares CannotCreateVMException.
     */
    public List<? extends VGuest> createVMsFromTemplate(VGuest templateVM, List<VDatastore> datastores,
            List<String> newVMNames, String resourcePool, boolean powerOn, String osCustomizationSpec)
            throws VConnectionFailureException, CannotCreateVMException, VInvalidParameterException,
            VersionNotSupportedException, VNotAuthorizedException;

    public List<VDatastore> createDatastores(List<String> dataStoreNames, List<VPhysicalDisk> physicalDisks,
            String fileSystemVersion) throws VConnectionFailureException, CannotCreateDatastoresException,
            VInvalidParameterException, VersionNotSupportedException, VNotAuthorizedException;
    
    public List<VDatastore> importDatastores(List<String> dataStoreNames, List<VPhysicalDisk> physicalDisks,
            String fileSystemVersion) throws VConnectionFailureException, ImportDatastoreFailedException,
            VInvalidParameterException, VersionNotSupportedException, VNotAuthorizedException;

    public VGuest importVM(VGuest templateVM, String newVMName, List<VDatastore> datastores,
            List<VDatastore> vmDiskDatastores, List<VPhysicalDisk> bootDisks, List<VPhysicalDisk> rdmPhysicalDisks,
            String resourcePool, boolean powerOn, String osCustomizationSpec) throws VConnectionFailureException,
            CloneVmFailedException, VersionNotSupportedException, CannotCustomizeVMException, VNotAuthorizedException;

    /**
     * Declares only a connection failure, so callers can check it before calling the provisioning
     * methods, which declare more failure types.
     */
    public boolean isProvisioningSupported() throws VConnectionFailureException;
}
