/*
 * Wraps another ArrayFactory and forwards nearly every query and configuration call to it
 * unchanged, so each call reaches the layer below rather than a stored copy. The Populatable
 * repopulate protocol is mapped onto the delegate's refresh methods: a full repopulate refreshes
 * the delegate and hands back a fresh wrapper around the same delegate, while a partial repopulate
 * refreshes only the named targets and returns no factory. Commit and cancel hold no staged data
 * to apply; cancelRepopulate only drops the wrapper reference. A static helper rethrows a stored
 * communication exception and keeps its timeout kind.
 */
package com.hp.asi.core.impl.array.nocache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayAlarm;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayCommunicationTimeoutException;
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
import com.hp.asi.core.api.array.enums.ArraySCSIProductId;
import com.hp.asi.core.api.array.enums.ArraySCSIVendorId;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.populate.Populatable;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Dynamic Data Layer ArrayFactory proxy
 * to directly query the objects in the layers below.
 */
public class NoCachedArrayFactoryImpl
        implements ArrayFactory, Populatable<NoCachedArrayFactoryImpl>
{
    /**
     * The delegate is not checked for null here, so a null argument only fails on the first
     * forwarded call; any wrapper built by startRepopulate shares this same delegate.
     */
    public NoCachedArrayFactoryImpl(final ArrayFactory arrayFactory)
    {
        this.arrayFactory = arrayFactory;
    }
    /**
     * Sole source of data and behaviour; every ArrayFactory method in this class forwards here
     * without keeping the result.
     */
    private final ArrayFactory arrayFactory;

    @Override
    public List<? extends ManagedArray> getManagedArrays(
            final String hostname,
            final String user,
            final String password)
        throws ArrayCommunicationException
    {
        // Nothing is stored between calls, so two calls with the same credentials each go to the
        // delegate.
        return this.arrayFactory.getManagedArrays(hostname, user, password);
    }
    @Override
    public void configureManagedArrays(
            final ArrayType arrayType,
            final List<ManagedArray> arrays,
            final String hostname,
            final String password)
        throws ArrayCommunicationException, LicenseValidationException
    {
        this.arrayFactory.configureManagedArrays(arrayType,
                                                 arrays,
                                                 hostname,
                                                 password);
    }

    @Override
    public boolean isDedicatedManagementServers(
            final ArrayType arrayType)
    {
        return this.arrayFactory.isDedicatedManagementServers(arrayType);
    }
    @Override
    public void unconfigureArrays(
            final ArrayType arrayType,
            final List<Array> arraysToRemove)
    {
        this.arrayFactory.unconfigureArrays(arrayType, arraysToRemove);
    }

    @Override
    public String validateArrayLicense(
            final String licenseKey)
        throws LicenseValidationException
    {
        return this.arrayFactory.validateArrayLicense(licenseKey);
    }

    @Override
    public NoCachedArrayFactoryImpl startRepopulate()
    {
        // The refresh runs on the shared delegate, so this instance and the one returned below see
        // the same refreshed state; the new wrapper carries no data of its own.
        this.arrayFactory.refresh();
        // Kept so getRepopulateFactory can return it until cancelRepopulate clears it;
        // commitRepopulate leaves it in place.
        this.repopulateArrayFactory = new NoCachedArrayFactoryImpl(this.arrayFactory);
        return this.repopulateArrayFactory;
    }

    /**
     * Null until the first startRepopulate, and null again after cancelRepopulate.
     */
    private NoCachedArrayFactoryImpl repopulateArrayFactory = null;
    final Object repopulateLock = new Object();

    @Override
    public NoCachedArrayFactoryImpl startPartialRepopulate(
            final Collection<String> targets)
    {
        final List<String> targetsList;
        // A List is used as is to avoid a copy; any other Collection is copied in its iteration
        // order. A null argument fails the instanceof test and then makes the ArrayList
        // constructor throw NullPointerException.
        if(targets instanceof List) {
            targetsList = (List<String>)targets;
        } else {
            targetsList = new ArrayList<String>(targets);
        }

        this.arrayFactory.refresh(targetsList);
        // Returns null, so callers get no partial factory back; the refresh above has already been
        // applied to the delegate.
        return null;
    }

    /**
     * The token is ignored, and the refresh done in startPartialRepopulate is not reversed.
     */
    @Override
    public void cancelPartialRepopulate(
            Object token)
    {
    }

    /**
     * The token is ignored; the targets were already refreshed when the partial repopulate
     * started.
     */
    @Override
    public void commitPartialRepopulate(
            Object token)
    {
    }


    @Override
    public void cancelRepopulate()
    {
        // Clears only the returned wrapper reference; the refresh already applied to the delegate
        // stays in effect.
        this.repopulateArrayFactory = null;
    }

    /**
     * Leaves repopulateArrayFactory set, so getRepopulateFactory keeps returning the last started
     * wrapper.
     */
    @Override
    public void commitRepopulate()
    {
    }

    @Override
    public NoCachedArrayFactoryImpl getRepopulateFactory()
    {
        // Returns null before any startRepopulate and after cancelRepopulate.
        return this.repopulateArrayFactory;
    }

    @Override
    public NoCachedArrayFactoryImpl getPartialRepopulateFactory(
            String type)
    {
        // Returns null for every type value, matching startPartialRepopulate, which never creates
        // a partial factory.
        return null;
    }

    @Override
    public void refresh()
    {
        this.arrayFactory.refresh();
    }

    @Override
    public void refresh(
            final List<String> targets)
    {
        // The target list is passed through unchanged; no copy or filtering happens here.
        this.arrayFactory.refresh(targets);
    }
    @Override
    public List<ArrayControllerAttribute> getSupportedArrayControllerAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedArrayControllerAttributes(arrayType);
    }
    @Override
    public List<ArrayDiskReplicaAttribute> getSupportedArrayDiskReplicaAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedArrayDiskReplicaAttributes(arrayType);
    }
    @Override
    public List<ArrayDiskAttribute> getSupportedCreateArrayDiskAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedCreateArrayDiskAttributes(arrayType);
    }
    @Override
    public List<ArrayHostGroupAttribute> getSupportedCreateHostGroupAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedCreateHostGroupAttributes(arrayType);
    }
    @Override
    public List<ArrayHostGroupAttribute> getSupportedHostGroupAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedHostGroupAttributes(arrayType);
    }
    @Override
    public List<ArrayManagementServerAttribute> getSupportedMgmtServerAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedMgmtServerAttributes(arrayType);
    }
    @Override
    public List<ArrayDiskAttribute> getSupportedModifyArrayDiskAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedModifyArrayDiskAttributes(arrayType);
    }
    @Override
    public List<ArrayHostGroupAttribute> getSupportedModifyHostGroupAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedModifyHostGroupAttributes(arrayType);
    }
    /**
     * Alarm ids go to the delegate as given, with no deduplication or null check.
     */
    @Override
    public List<? extends ArrayAlarm> getArrayAlarms(
            final List<String> alarmIds)
    {
        return this.arrayFactory.getArrayAlarms(alarmIds);
    }
    /**
     * Both checked exceptions come from the delegate and propagate to the caller unchanged.
     */
    @Override
    public List<? extends Array> getArraysByName(
            final String arrayName)
        throws ArrayCommunicationException, LicenseValidationException
    {
        return this.arrayFactory.getArraysByName(arrayName);
    }

    @Override
    public List<ArrayReplicaGroupAttribute> getSupportedArrayReplicaGroupAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedArrayReplicaGroupAttributes(arrayType);
    }
    @Override
    public List<ArrayReplicaGroupAttribute> getSupportedModifyReplicaGroupAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedModifyReplicaGroupAttributes(arrayType);
    }
    /**
     * Rethrows a stored exception as a new one with a prefixed message and the original as cause;
     * a null argument returns normally, so callers can pass a stored value that may be empty. For
     * example, a message "no route" becomes "Cached an exception: no route".
     */
    public static void handleException(
            final ArrayCommunicationException ex)
        throws ArrayCommunicationException
    {
        if(ex == null){
            return;
        } else {
            final String exMsg = ex.getMessage();
            final String msg = "Cached an exception: "+exMsg;
            final String logMsg = "Returning cached exception";
            final String logDetail = "The original exception was "+exMsg;
            // Logged at DEBUG, with the original exception attached, before the rethrow, so the
            // original stack stays visible in the log as well as in the cause chain.
            LoggingHelper.logException(Severity.DEBUG,
                                       logMsg,
                                       logDetail,
                                       ex);
            // The timeout case is checked first so the rethrown exception keeps the timeout type
            // and catch blocks written for timeouts still match; every other subtype comes back as
            // a plain ArrayCommunicationException.
            if(ex instanceof ArrayCommunicationTimeoutException) {
                throw new ArrayCommunicationTimeoutException(msg, ex);
            } else {
                throw new ArrayCommunicationException(msg, ex);
            }
        }
    }

    @Override
    public void checkManagementConnection(
            final String hostName,
            final String userName,
            final String password)
        throws ArrayCommunicationException
    {
        this.arrayFactory.checkManagementConnection(hostName, userName, password);
    }
    @Override
    public Array getArray(
            final String name)
        throws ArrayCommunicationException, LicenseValidationException
    {
        // Lookup by name and the WWN overload below both return whatever the delegate gives,
        // including any null for an unknown array.
        return this.arrayFactory.getArray(name);
    }
    @Override
    public Array getArray(
            final WWN wwn)
        throws ArrayCommunicationException, LicenseValidationException
    {
        return this.arrayFactory.getArray(wwn);
    }
    @Override
    public List<? extends Array> getArrays()
        throws ArrayCommunicationException, LicenseValidationException
    {
        return this.arrayFactory.getArrays();
    }
    @Override
    public List<? extends ManagedArray> getConfiguredManagedArrays()
        throws ArrayCommunicationException
    {
        // Returns the delegate's list directly; this class does not copy it.
        return this.arrayFactory.getConfiguredManagedArrays();
    }
    @Override
    public List<? extends ArrayManagementServer> getManagementServers(
            final ArrayType arrayType)
        throws UnsupportedOperationException
    {
        // An UnsupportedOperationException from the delegate, for array types without management
        // servers, propagates unchanged.
        return this.arrayFactory.getManagementServers(arrayType);
    }
    @Override
    public List<ArrayAttribute> getSupportedArrayAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedArrayAttributes(arrayType);
    }
    @Override
    public List<ArrayDiskAttribute> getSupportedArrayDiskAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedArrayDiskAttributes(arrayType);
    }
    @Override
    public List<ArrayType> getSupportedArrayTypes()
    {
        return this.arrayFactory.getSupportedArrayTypes();
    }
    /**
     * The vendor-to-products map comes straight from the delegate without a copy.
     */
    @Override
    public Map<ArraySCSIVendorId, List<ArraySCSIProductId>> getSupportedSCSIVendorProducts()
    {
        return this.arrayFactory.getSupportedSCSIVendorProducts();
    }
    @Override
    public List<ArrayStoragePoolAttribute> getSupportedStoragePoolAttributes(
            final ArrayType arrayType)
    {
        return this.arrayFactory.getSupportedStoragePoolAttributes(arrayType);
    }
    @Override
    public void unconfigureManagedArrays(
            final ArrayType arrayType,
            final Map<Array, List<ArrayManagementServer>> arraysToInstrumentationServers)
        throws UnsupportedOperationException {
        // The map of arrays to servers is passed through unchanged, and any
        // UnsupportedOperationException from the delegate reaches the caller.
        this.arrayFactory.unconfigureManagedArrays(arrayType, arraysToInstrumentationServers);
    }
    @Override
    public void unconfigureManagementServers(
            final ArrayType arrayType,
            final List<ArrayManagementServer> managementServersToDelete)
        throws UnsupportedOperationException {
        // Forwarded as is; an UnsupportedOperationException from the delegate propagates to the
        // caller.
        this.arrayFactory.unconfigureManagementServers(arrayType, managementServersToDelete);
    }
}
