/*
 * Holds the keys that LicenseValidationFactoryImpl passes to InternationalHelper to fetch
 * localized license error messages; each value equals its own field name, so a constant and its
 * properties key stay aligned.
 */
package com.hp.asi.core.impl.license.autopass;

/**
 * <p>This class is used to access international string using a static reference.</p>
 * 
 */
public class InternationalStringConstants
{
    /**
     * Used when the Autopass license file is absent and cannot be created; callers pass the
     * product description file path as its argument.
     */
    public static String LicenseValidationFactoryImpl_LicenseFailNoAutopassFileError = "LicenseValidationFactoryImpl_LicenseFailNoAutopassFileError";
    public static String LicenseValidationFactoryImpl_LicenseAutopassAccessError = "LicenseValidationFactoryImpl_LicenseAutopassAccessError";
    /**
     * Used when a feature query fails with a code other than 5997, which means no licenses.
     */
    public static String LicenseValidationFactoryImpl_LicenseAutopassNotValidError = "LicenseValidationFactoryImpl_LicenseAutopassNotValidError";
    public static String LicenseValidationFactoryImpl_LicenseFailedToValidateError = "LicenseValidationFactoryImpl_LicenseFailedToValidateError";
    public static String LicenseValidationFactoryImpl_FailedToFindValidLicenseError = "LicenseValidationFactoryImpl_FailedToFindValidLicenseError";
    public static String LicenseValidationFactoryImpl_FailedToFindValidSystemcopyLicenseError = "LicenseValidationFactoryImpl_FailedToFindValidSystemcopyLicenseError";
    /**
     * Used when installing InstantOn and re-reading its status fails; no format arguments are
     * passed.
     */
    public static String LicenseValidationFactoryImpl_FailedToInstallInstantONLicenseError = "LicenseValidationFactoryImpl_FailedToInstallInstantONLicenseError";
}
