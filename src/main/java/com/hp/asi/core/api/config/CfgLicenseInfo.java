package com.hp.asi.core.api.config;

import com.hp.asi.core.api.array.enums.ArrayLicenseType;

import java.io.Serializable;
import java.util.Date;

/**
 * <tt>CfgLicenseInfo</tt> carries the licence type, expiry date, licence count and description of
 * the valid licences to a client
 */
public class CfgLicenseInfo implements Serializable
{

    /**
     * Serialization uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * Licence type
     */
    private ArrayLicenseType licenseType;

    /**
     * Expiry date
     */
    private Date expiryDate;

    /**
     * Licence count
     */
    private int licenseCount;

    /**
     * Description
     */
    private String description;

    /**
     * Constructs an instance of licence info.
     * 
     * @param licenseType the licence type
     * @param expiryDate the expiry date
     * @param licenseCount the licence count
     * @param description the description
     */
    public CfgLicenseInfo(ArrayLicenseType licenseType, Date expiryDate, int licenseCount, String description)
    {
        this.licenseType = licenseType;
        this.expiryDate = expiryDate;
        this.licenseCount = licenseCount;
        this.description = description;
    }
}
