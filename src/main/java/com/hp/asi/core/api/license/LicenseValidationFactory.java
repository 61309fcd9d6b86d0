package com.hp.asi.core.api.license;

import com.hp.asi.core.api.array.LicenseValidationException;

/**
 * Licensing Service.
 */
public interface LicenseValidationFactory
{
    /**
     * Returns a valid license count from the system.
     * @return the number of valid licenses in the system.
     */
    public LicenseInfoObject getValidLicenseCount() throws LicenseValidationException;
    
    /**
     * Returns the amount of array configured in the system.
     * @return the amount of arrays asi knows about.
     */
    public int getConfiguredArrayCount();

    /**
     * Returns the remaining licenses.
     * @return the remaining number of licenses.
     */
    public int getRemainingLicenses();
    
    /**
     * Returns whether or not the license is valid.
     * @return whether or not the license is valid.
     */
    public boolean isValid();
    
    /**
     * Returns a description of the number of licenses, what type of license, and what license was used.
     * @return a description of the license.
     */
    public String getLicenseDescription();
}
