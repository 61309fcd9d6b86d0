package com.hp.asi.core.api.common;

/**
 * This enum represents the options that can be used to configure how the Storage Administrator works,
 * each with the property value that selects it.
 */
public enum StorageAdministratorType {

    ALL_VSPHERE_USERS("allVSphere"),
    SINGLE_VSPHERE_USER("singleVSphere"),
    STORAGE_ADMINISTRATOR_USER("singleNew");

    private String propertyValue;

    StorageAdministratorType(final String propertyValue)
    {
        this.propertyValue = propertyValue;
    }

    public String getPropertyValue()
    {
        return propertyValue;
    }

    /**
     * The match is exact and case-sensitive against the property value, not the constant name.
     * Unknown or null input returns null, so callers must handle a null result.
     */
    public static StorageAdministratorType getFromPropertyValue(final String propertyValue) {
        for (StorageAdministratorType storageAdministratorType : StorageAdministratorType.values()) {
            if (storageAdministratorType.propertyValue.equals(propertyValue)) {
                return storageAdministratorType;
            }
        }
        return null;
    }
}
