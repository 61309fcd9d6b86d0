/*
 * Entry point for getting Array objects and for learning what each array type supports. Callers
 * look up arrays by identifier, WWN or name, or list them all, then work through the returned
 * Array. Managed arrays are discovered from a management host with credentials, then registered or
 * removed per ArrayType. Per-type attribute lists tell callers which attributes they can query,
 * create or modify before building attribute maps for Array and ArrayDisk calls.
 */
package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayReplicaGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.WWN;

import java.util.List;
import java.util.Map;

// primary interface into the library
public interface ArrayFactory {

    List<ArrayType> getSupportedArrayTypes();

    /**
     * Get all array SCSI vendor-product pairs for identifying storages from the OS side
     * @return a nested map containing all available vendor-product pairs
     */
    Map<ArraySCSIVendorId, List<ArraySCSIProductId>> getSupportedSCSIVendorProducts();

    /**
     * Both lookups, by identifier and by WWN, can fail on communication or on licence validation,
     * so callers must handle both checked exceptions.
     */
    Array getArray(String arrayIdentifier) throws ArrayCommunicationException, LicenseValidationException;

    Array getArray(WWN arrayWWN) throws ArrayCommunicationException, LicenseValidationException;

    List<? extends Array> getArrays() throws ArrayCommunicationException, LicenseValidationException;

    /**
     * Returns the managed arrays already configured, unlike getManagedArrays, which queries a
     * given host with the supplied credentials.
     */
    List<? extends ManagedArray> getConfiguredManagedArrays() throws ArrayCommunicationException;

    List<? extends ManagedArray> getManagedArrays(String hostname, String userName, String password)
        throws ArrayCommunicationException;

    /**
     * Declares no return value, so success is reported only by returning without an
     * ArrayCommunicationException; it suits a credential check before configureManagedArrays.
     */
    void checkManagementConnection(String hostname, String userName, String password)
        throws ArrayCommunicationException;

    boolean isDedicatedManagementServers(ArrayType arrayType);
    
    /**
     * Declared to throw UnsupportedOperationException; isDedicatedManagementServers is the
     * per-type yes/no query that sits beside it.
     */
    List<? extends ArrayManagementServer> getManagementServers(ArrayType arrayType) throws UnsupportedOperationException;

    /**
     * 
     * @param arrayType
     * @param managedArrays
     * @param hostname
     * @param password
     * @throws com.hp.asi.core.api.array.LicenseValidationException
     * @throws com.hp.asi.core.api.array.ArrayCommunicationException
     */
    void configureManagedArrays(ArrayType arrayType, List<ManagedArray> managedArrays, String hostname, String password)
        throws LicenseValidationException, ArrayCommunicationException;

    /**
     * Takes a map from each array to the management servers to detach from it, so one call can
     * remove several array and server links for a single ArrayType.
     */
    void unconfigureManagedArrays(ArrayType arrayType, Map<Array, List<ArrayManagementServer>> arraysToServers)
        throws UnsupportedOperationException;

    void unconfigureArrays(ArrayType arrayType, List<Array> arraysToRemove);

    void unconfigureManagementServers(ArrayType arrayType, List<ArrayManagementServer> managementServersToRemove)
        throws UnsupportedOperationException;

    /**
     * Throws LicenseValidationException when the key is rejected; otherwise it returns a String
     * result.
     */
    String validateArrayLicense(String licenseKey) throws LicenseValidationException;

    /**
     * Each getSupported method takes an ArrayType, because the attributes that can be used differ
     * between array types.
     */
    List<ArrayAttribute> getSupportedArrayAttributes(ArrayType arrayType);

    List<ArrayDiskAttribute> getSupportedArrayDiskAttributes(ArrayType arrayType);

    List<ArrayStoragePoolAttribute> getSupportedStoragePoolAttributes(ArrayType arrayType);

    List<ArrayControllerAttribute> getSupportedArrayControllerAttributes(ArrayType arrayType);

    List<ArrayManagementServerAttribute> getSupportedMgmtServerAttributes(ArrayType arrayType);

    List<ArrayDiskReplicaAttribute> getSupportedArrayDiskReplicaAttributes(ArrayType arrayType);

    List<ArrayHostGroupAttribute> getSupportedHostGroupAttributes(ArrayType arrayType);

    /**
     * Host groups and array disks have separate lists for modify and create, apart from the query
     * lists, so check the matching list before building attribute maps for createHostGroup,
     * createDisks or modifyDisks.
     */
    List<ArrayHostGroupAttribute> getSupportedModifyHostGroupAttributes(ArrayType arrayType);

    List<ArrayHostGroupAttribute> getSupportedCreateHostGroupAttributes(ArrayType arrayType);

    List<ArrayDiskAttribute> getSupportedModifyArrayDiskAttributes(ArrayType arrayType);

    List<ArrayDiskAttribute> getSupportedCreateArrayDiskAttributes(ArrayType arrayType);

    /**
     * The no-argument form takes no names; the overload limits the refresh to the listed array
     * names.
     */
    void refresh();

    void refresh(List<String> arrayNames);

    /**
     * Takes array identifiers and returns ArrayAlarm objects; deduplicate them with ArrayAlarm
     * equality, which ignores the timestamp.
     */
    List<? extends ArrayAlarm> getArrayAlarms(List<String> arrayIdList);

    /**
     * Returns a list rather than a single Array for a name lookup, so callers must handle an empty
     * result or several results.
     */
    List<? extends Array> getArraysByName(String arrayName)  throws ArrayCommunicationException, LicenseValidationException;
    
    List<ArrayReplicaGroupAttribute> getSupportedArrayReplicaGroupAttributes(ArrayType arrayType);

    List<ArrayReplicaGroupAttribute> getSupportedModifyReplicaGroupAttributes(ArrayType arrayType);
}
