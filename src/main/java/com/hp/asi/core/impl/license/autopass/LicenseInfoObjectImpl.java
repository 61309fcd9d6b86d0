package com.hp.asi.core.impl.license.autopass;

import com.hp.asi.core.api.array.enums.ArrayLicenseType;
import com.hp.asi.core.api.license.LicenseInfoObject;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>This class encapsulates the information for a given
 * license.</p>
 * 
 */
public class LicenseInfoObjectImpl implements LicenseInfoObject, Serializable
{

    //***********************************************************************
    // Public constants
    //***********************************************************************

    private static final long serialVersionUID = 1L;

    //***********************************************************************
    // Attributes
    //***********************************************************************

    /** the type of this license */
    private ArrayLicenseType licenseType;

    /** the expiry date for this license */
    private Date expiryDate;

    /** the number of fully licensed arrays that this license allows */
    private int licenseCount;

    /** a string describing this license */
    private String description;

    //***********************************************************************
    // Constructors
    //***********************************************************************

    /**
     * <p>Creates the license information object.</p>
     */
    public LicenseInfoObjectImpl(final ArrayLicenseType licenseType,
            final Date expiryDate, final int licenseCount,
            final String description)
    {
        super();

        // Nothing is checked: null type, null date, any count and null description are all
        // accepted.
        this.licenseType = licenseType;

        // The Date is stored as given, not copied, so later changes to the caller's Date object
        // show through getExpiryDate. getValidLicenseCount passes null here for every type except
        // EVALUATION.
        this.expiryDate = expiryDate;

        // Integer.MAX_VALUE is how getValidLicenseCount marks an unlimited, unlimited upgrade or
        // evaluation license.
        this.licenseCount = licenseCount;

        this.description = description;
    }

    //***********************************************************************
    // LicenseInfoObject interface implementation.
    //***********************************************************************

    /**
     * <p>Sets the license type.</p>
     *
     * @param licenseType represents the license type.
     */
    public void setLicenceType(final ArrayLicenseType licenseType)
    {
        this.licenseType = licenseType;
    }

    /**
     * <p>Retrieves the license type.</p>
     *
     * @return the license type.
     */
    public ArrayLicenseType getLicenceType()
    {
        return this.licenseType;
    }

    /**
     * <p>Sets the license expiry date.</p>
     *
     * @param expiryDate represents the date that a license will expire.
     */
    public void setExpiryDate(final Date expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    /**
     * <p>Retrieves the expiry date for this license.</p>
     *
     * @return the expiry date for this license.
     */
    public Date getExpiryDate()
    {
        // Returns the stored Date itself, so changes made by the caller alter this object.
        return this.expiryDate;
    }

    /**
     * <p>Sets the license count.</p>
     *
     * @param licenseCount represents the number of fully licensed arrays that
     * the license allows.
     */
    public void setLicenseCount(final int licenseCount)
    {
        this.licenseCount = licenseCount;
    }

    /**
     * <p>Retrieves the license count.</p>
     *
     * @return the number of fully licensed arrays that the license allows.
     */
    public int getLicenseCount()
    {
        // Integer.MAX_VALUE means unlimited, and getRemainingLicenses passes it through without
        // subtracting anything.
        return this.licenseCount;
    }

    /**
     * <p>Sets the description for this license.</p>
     *
     * @param description represents a description of this license.
     */
    public void setDescription(final String description)
    {
        this.description = description;
    }

    /**
     * <p>Retrieves the descrition of this license.</p>
     *
     * @return a description of this license.
     */
    public String getDescription()
    {
        return this.description;
    }
}
