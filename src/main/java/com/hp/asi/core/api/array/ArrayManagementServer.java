package com.hp.asi.core.api.array;

import com.hp.asi.core.api.array.attributes.ArrayManagementServerAttribute;

import java.util.List;
import java.util.Map;

/**
 * Server through which arrays are managed; an array is managed actively by one server and
 * passively by others.
 */
public interface ArrayManagementServer {

    String getServerName();

    String getServerIP();

    /**
     * The element type is left to the caller, so a list of an implementation's own Array type
     * can be returned and read as List<Array>.
     */
    <T extends Array> List<T> getActiveArrays() throws ArrayCommunicationException, LicenseValidationException;

    <T extends Array> List<T> getPassiveArrays() throws ArrayCommunicationException, LicenseValidationException;

    <T extends Array> List<T> getAllManagedArrays()
        throws UnsupportedOperationException, ArrayCommunicationException, LicenseValidationException;

    void activeManageArrays(List<Array> arrays) throws ArrayCommunicationException;

    List<ArrayManagementServerAttribute> getSupportedAttributes();

    Map<ArrayManagementServerAttribute, List<String>> queryAttributes(
        List<ArrayManagementServerAttribute> attributesToQuery) throws ArrayCommunicationException;
}
