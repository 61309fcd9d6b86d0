/*
 * Stand-in for the device provider of one family of storage arrays (the library behind
 * CachedArrayFactoryImpl that reaches arrays over SMI-S, CLI or SSH). It answers from the
 * in-memory model of ArrayInventory (read from /inventory/arrays.xml); the family factories of
 * this package differ only in their array types and the rules of their management servers.
 */
package com.hp.asi.stubs.array;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayAlarm;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.ManagedArray;
import com.hp.asi.core.api.array.attributes.ArrayAttribute;
import com.hp.asi.core.api.array.attributes.ArrayControllerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.attributes.ArrayDiskReplicaAttribute;
import com.hp.asi.core.api.array.attributes.ArrayHostGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;
import com.hp.asi.core.api.array.attributes.ArrayReplicaGroupAttribute;
import com.hp.asi.core.api.array.attributes.ArrayStoragePoolAttribute;
import com.hp.asi.core.api.array.enums.ArrayManagementType;
import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.util.RepositoryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The provider of the arrays of the model whose type is one of this factory's types. Arrays
 * are configured through the configuration service's queries: getArrays lists the arrays of the
 * repository's "Storage Array" entities; the look-ups by name or port find any array of the
 * family the provider can reach.
 */
public abstract class StubArrayFactory implements ArrayFactory
{
    private static final List<ArrayDiskAttribute> CREATE_DISK_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayDiskAttribute.DISK_NAME, ArrayDiskAttribute.STORAGE_POOL_ID, ArrayDiskAttribute.REQUESTED_CAPACITY,
        ArrayDiskAttribute.IS_THIN_PROVISIONED, ArrayDiskAttribute.COMMENTS));

    /** what the cache reads again after modifyDisks: the capacities and the comments */
    static final List<ArrayDiskAttribute> MODIFY_DISK_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList(
        ArrayDiskAttribute.REQUESTED_CAPACITY, ArrayDiskAttribute.COMMENTS));

    private static final List<ArrayReplicaGroupAttribute> MODIFY_REPLICA_GROUP_ATTRIBUTES =
        Collections.singletonList(ArrayReplicaGroupAttribute.COMMENTS);

    private final ArrayInventory inventory = ArrayInventory.getInstance();
    private final List<ArrayType> types;
    private final boolean managerRequired;
    private final boolean dedicatedManagers;
    private final boolean managersOfGroup;
    private final Map<ArraySCSIVendorId, List<ArraySCSIProductId>> scsiVendorProducts;

    /**
     * @param types the array types of the family, its own first
     * @param managerRequired arrays are only reached through a management server and its credentials
     * @param dedicatedManagers the management servers run apart from the arrays
     * @param managersOfGroup every manager of an array reached through one of them is reported
     *        (controllers of one array, managers of one management group)
     * @param scsiVendorProducts the SCSI inquiry data by which hosts see the family's disks
     */
    protected StubArrayFactory(List<ArrayType> types, boolean managerRequired, boolean dedicatedManagers,
                               boolean managersOfGroup, Map<ArraySCSIVendorId, List<ArraySCSIProductId>> scsiVendorProducts)
    {
        this.types = types;
        this.managerRequired = managerRequired;
        this.dedicatedManagers = dedicatedManagers;
        this.managersOfGroup = managersOfGroup;
        this.scsiVendorProducts = scsiVendorProducts;
    }

    protected static Map<ArraySCSIVendorId, List<ArraySCSIProductId>> scsi(ArraySCSIVendorId vendor, ArraySCSIProductId... products)
    {
        Map<ArraySCSIVendorId, List<ArraySCSIProductId>> map = new HashMap<ArraySCSIVendorId, List<ArraySCSIProductId>>();
        map.put(vendor, Arrays.asList(products));
        return map;
    }

    public List<ArrayType> getSupportedArrayTypes()
    {
        return types;
    }

    public Map<ArraySCSIVendorId, List<ArraySCSIProductId>> getSupportedSCSIVendorProducts()
    {
        return scsiVendorProducts;
    }

    public StubArray getArray(String arrayIdentifier)
    {
        for (StubArray array : inventory.getArrays(types))
        {
            if (array.getName().equals(arrayIdentifier))
            {
                return array;
            }
        }
        return null;
    }

    public StubArray getArray(WWN arrayWWN)
    {
        for (StubArray array : inventory.getArrays(types))
        {
            if (array.getArrayPort(arrayWWN) != null)
            {
                return array;
            }
        }
        return null;
    }

    /**
     * @return the arrays of the family configured as "Storage Array" entities of the repository
     */
    public List<StubArray> getArrays()
    {
        List<StubArray> arrays = new ArrayList<StubArray>();
        for (ArrayType type : types)
        {
            for (RepositoryEntity entity : RepositoryHelper.getConfiguredArrays(type))
            {
                StubArray array = getArray(RepositoryHelper.getParameterValue(entity,
                    RepositoryHelper.STORAGE_ARRAY_UNIQUE_IDENTIFER_PARAMETER));
                if (array != null && !arrays.contains(array))
                {
                    arrays.add(array);
                }
            }
        }
        return arrays;
    }

    public List<ManagedArray> getConfiguredManagedArrays()
    {
        List<ManagedArray> managedArrays = new ArrayList<ManagedArray>();
        for (StubArray array : getArrays())
        {
            List<StubManagementServer> active = array.getActiveManagementServers();
            managedArrays.add(managedArray(array, active.isEmpty() ? null : active.get(0)));
        }
        return managedArrays;
    }

    private ManagedArray managedArray(StubArray array, StubManagementServer server)
    {
        List<String> poolIds = new ArrayList<String>();
        List<String> poolNames = new ArrayList<String>();
        for (StubPool pool : array.getAllStoragePools())
        {
            poolIds.add(pool.getIdentifier());
            poolNames.add(pool.getDisplayName());
        }
        ArrayManagementType management = server == null ? ArrayManagementType.NA
            : array.managers.indexOf(server) == 0 ? ArrayManagementType.ACTIVE : ArrayManagementType.PASSIVE;
        return new ManagedArray(server == null ? null : server.getServerName(), array.getName(), array.getDisplayName(),
            management, array.getType(), array.getModel(), poolIds, poolNames);
    }

    /**
     * Without a host name, the arrays the provider reaches directly (only where no manager is
     * required); else the arrays of the management server that accepts the credentials.
     */
    public List<ManagedArray> getManagedArrays(String hostname, String userName, String password)
        throws ArrayCommunicationException
    {
        List<ManagedArray> managedArrays = new ArrayList<ManagedArray>();
        if (hostname == null)
        {
            if (managerRequired)
            {
                throw new ArrayCommunicationException(types.get(0).getFullName() + " arrays are reached only through a management server.");
            }
            for (StubArray array : inventory.getArrays(types))
            {
                managedArrays.add(managedArray(array, null));
            }
            return managedArrays;
        }
        StubManagementServer server = inventory.login(types, hostname, userName, password);
        for (Array array : server.getAllManagedArrays())
        {
            StubArray stubArray = (StubArray) array;
            for (StubManagementServer manager : managersOfGroup ? stubArray.managers : Collections.singletonList(server))
            {
                managedArrays.add(managedArray(stubArray, manager));
            }
        }
        return managedArrays;
    }

    public void checkManagementConnection(String hostname, String userName, String password)
        throws ArrayCommunicationException
    {
        inventory.login(types, hostname, userName, password);
    }

    public boolean isDedicatedManagementServers(ArrayType arrayType)
    {
        return dedicatedManagers;
    }

    public List<StubManagementServer> getManagementServers(ArrayType arrayType)
    {
        return inventory.getServers(Collections.singletonList(arrayType));
    }

    /**
     * Arrays are configured in the repository through the configuration service's queries.
     */
    public void configureManagedArrays(ArrayType arrayType, List<ManagedArray> managedArrays, String hostname, String password)
    {
        throw new UnsupportedOperationException("Arrays are configured through the configuration service.");
    }

    public void unconfigureManagedArrays(ArrayType arrayType, Map<Array, List<ArrayManagementServer>> arraysToServers)
    {
        throw new UnsupportedOperationException("Arrays are configured through the configuration service.");
    }

    public void unconfigureArrays(ArrayType arrayType, List<Array> arraysToRemove)
    {
        throw new UnsupportedOperationException("Arrays are configured through the configuration service.");
    }

    public void unconfigureManagementServers(ArrayType arrayType, List<ArrayManagementServer> managementServersToRemove)
    {
        throw new UnsupportedOperationException("Arrays are configured through the configuration service.");
    }

    /**
     * The arrays carry no licence keys of their own; the product licence is checked apart.
     */
    public String validateArrayLicense(String licenseKey) throws LicenseValidationException
    {
        throw new LicenseValidationException("Array licence key " + licenseKey + " is not valid.");
    }

    public List<ArrayAttribute> getSupportedArrayAttributes(ArrayType arrayType)
    {
        return StubArray.ATTRIBUTES;
    }

    public List<ArrayDiskAttribute> getSupportedArrayDiskAttributes(ArrayType arrayType)
    {
        return StubArrayDisk.ATTRIBUTES;
    }

    public List<ArrayStoragePoolAttribute> getSupportedStoragePoolAttributes(ArrayType arrayType)
    {
        return StubPool.ATTRIBUTES;
    }

    public List<ArrayControllerAttribute> getSupportedArrayControllerAttributes(ArrayType arrayType)
    {
        return StubController.ATTRIBUTES;
    }

    public List<ArrayManagementServerAttribute> getSupportedMgmtServerAttributes(ArrayType arrayType)
    {
        return StubManagementServer.ATTRIBUTES;
    }

    public List<ArrayDiskReplicaAttribute> getSupportedArrayDiskReplicaAttributes(ArrayType arrayType)
    {
        return StubReplica.ATTRIBUTES;
    }

    public List<ArrayHostGroupAttribute> getSupportedHostGroupAttributes(ArrayType arrayType)
    {
        return StubHostGroup.ATTRIBUTES;
    }

    public List<ArrayHostGroupAttribute> getSupportedModifyHostGroupAttributes(ArrayType arrayType)
    {
        return StubHostGroup.MODIFY_ATTRIBUTES;
    }

    public List<ArrayHostGroupAttribute> getSupportedCreateHostGroupAttributes(ArrayType arrayType)
    {
        return StubHostGroup.CREATE_ATTRIBUTES;
    }

    public List<ArrayDiskAttribute> getSupportedModifyArrayDiskAttributes(ArrayType arrayType)
    {
        return MODIFY_DISK_ATTRIBUTES;
    }

    public List<ArrayDiskAttribute> getSupportedCreateArrayDiskAttributes(ArrayType arrayType)
    {
        return CREATE_DISK_ATTRIBUTES;
    }

    /**
     * The model is always current, so there is nothing to read again.
     */
    public void refresh()
    {
    }

    public void refresh(List<String> arrayNames)
    {
    }

    /**
     * The model records no faults, so there are no alarms.
     */
    public List<ArrayAlarm> getArrayAlarms(List<String> arrayIdList)
    {
        return new ArrayList<ArrayAlarm>();
    }

    public List<StubArray> getArraysByName(String arrayName)
    {
        List<StubArray> arrays = new ArrayList<StubArray>();
        for (StubArray array : inventory.getArrays(types))
        {
            if (array.getDisplayName().equals(arrayName))
            {
                arrays.add(array);
            }
        }
        return arrays;
    }

    public List<ArrayReplicaGroupAttribute> getSupportedArrayReplicaGroupAttributes(ArrayType arrayType)
    {
        return StubReplicaGroup.ATTRIBUTES;
    }

    public List<ArrayReplicaGroupAttribute> getSupportedModifyReplicaGroupAttributes(ArrayType arrayType)
    {
        return MODIFY_REPLICA_GROUP_ATTRIBUTES;
    }
}
