package com.hp.asi.core.api.license;

import com.hp.asi.core.api.array.enums.ArrayLicenseType;

import java.util.Date;

/**
 * Represents a license available in the system.
 * 
 * @see ArrayLicenseType
 */
public interface LicenseInfoObject
{
    /**
     * @return array license type requested
     */
    public ArrayLicenseType getLicenceType();
    
    /**
     * @return the date when the license expires.
     */
    public Date getExpiryDate();
    
    /**
     * @return the amount of licenses available of this type.
     */
    public int getLicenseCount();
    
    /**
     * @return the description of this license if available.
     */
    public String getDescription();
}
