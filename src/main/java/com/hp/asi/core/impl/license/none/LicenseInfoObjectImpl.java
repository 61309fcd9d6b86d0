/*
 * Holds one license record (type, expiry date, license count and text) as a mutable, serializable
 * value; the constructor sets all four fields, and each field has a matching getter and setter
 * that apply no checks.
 */
package com.hp.asi.core.impl.license.none;

import com.hp.asi.core.api.array.enums.ArrayLicenseType;
import com.hp.asi.core.api.license.LicenseInfoObject;

import java.io.Serializable;
import java.util.Date;

/**
 * Basic implementation of the LicenseInfoObject.
 *
 */

public class LicenseInfoObjectImpl implements LicenseInfoObject, Serializable{

    /**
     * Fixed serialization version; changing it stops instances serialized earlier from
     * deserializing.
     */
    private static final long serialVersionUID = 1L;

    private ArrayLicenseType licenseType;
    private Date expiryDate;
    private int licenseCount;
    private String description;

    /**
     * Stores the arguments as given: expiry may be null, as the license factory passes for an
     * unlimited license, and the Date reference itself is kept.
     */
    public LicenseInfoObjectImpl(ArrayLicenseType type, Date expiry, int count, String desc) {
            this.licenseType = type;
            this.expiryDate = expiry;
            this.licenseCount = count;
            this.description = desc;
    }

    public void setLicenceType(ArrayLicenseType arrayLicenseType) {
        this.licenseType = arrayLicenseType;
    }

    public ArrayLicenseType getLicenceType() {
        return licenseType;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setLicenseCount(int licenseCount) {
        this.licenseCount = licenseCount;
    }

    public int getLicenseCount() {
        return licenseCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
