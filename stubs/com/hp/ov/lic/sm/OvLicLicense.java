/*
 * Stand-in for the OvLicLicense class of the outside licensing library (com.hp.ov.lic.sm). The
 * SecurityModule stand-in grants no licence, so none of these is ever handed out; the class only
 * has the shape the autopass licence code reads.
 */
package com.hp.ov.lic.sm;

/**
 * One granted licence: capacity, feature description and expiry date (seconds since 1970).
 */
public class OvLicLicense
{
    private final int capacity;
    private final String featureDescription;
    private final long extExpiryDate;

    OvLicLicense(int capacity, String featureDescription, long extExpiryDate)
    {
        this.capacity = capacity;
        this.featureDescription = featureDescription;
        this.extExpiryDate = extExpiryDate;
    }

    public int getCapacity()
    {
        return capacity;
    }

    public String getFeatureDescription()
    {
        return featureDescription;
    }

    public long getExtExpiryDate()
    {
        return extExpiryDate;
    }
}
