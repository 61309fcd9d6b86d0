package com.hp.asi.core.impl.license.autopass;

import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.enums.ArrayLicenseType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.license.LicenseInfoObject;
import com.hp.asi.core.api.license.LicenseValidationFactory;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.ov.lic.sm.Err;
import com.hp.ov.lic.sm.OvLicException;
import com.hp.ov.lic.sm.OvLicLicense;
import com.hp.ov.lic.sm.OvLicLock;
import com.hp.ov.lic.sm.SecurityModule;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;

/**
 * <p>Class to interface with Autopass Library in order to ensure that ASI is
 * licensed to use the number of SCSW CMS and ASI instances in use
 * correctly.</p>
 * 
 */
public class LicenseValidationFactoryImpl implements LicenseValidationFactory
{

    //***********************************************************************
    // Instance constants
    //***********************************************************************

    // Feature for fully licensed arrays
    private static final int FEATURE_SPECIFIC_XP = 4085;

    // Feature for 4085 unlimited upgrades
    private static final int FEATURE_UNLIMITED_UPGRADE_XP = 4089;

    // Feature for 4085 unlimited
    private static final int FEATURE_UNLIMITED_XP = 4093;

    //***********************************************************************
    // Instance attributes
    //***********************************************************************

    /** the AutoPass security module use to retrieve license information. */
    private static SecurityModule sm = null;

    /** Location of the Autopass installation directory. */
    private static final String AUTOPASS_INSTALL_DIR = ApplicationConfiguration.getProperty(
            "AutoPass.InstallDir", "UNKNOWN");

    /** Location of the data directory used by the AutoPass security library. */
    private static final String AUTOPASS_DATA_DIR = ApplicationConfiguration.getProperty("AutoPass.DataDir",
            "UNKNOWN");

    /** path of the autopass license file  */
    private static final String AUTOPASS_LIC_FILE_PATH = AUTOPASS_INSTALL_DIR
            + File.separator + "LicFile.txt";


    /** name of the product description file. */
    private static final String AUTOPASS_PD_FILE_NAME = ApplicationConfiguration.getProperty(
            "AutoPass.PDFileName", "HPSC_pdf.txt");


    /** path of the product description file. */
    private static final String AUTOPASS_PD_FILE_PATH = AUTOPASS_INSTALL_DIR
            + File.separator + AUTOPASS_PD_FILE_NAME;

    /**
     * Created lazily under the class lock in getInstance, so only one instance is ever created
     * there.
     */
    private static LicenseValidationFactoryImpl singleton = null;

    /**
     * Reassigned on every getInstance call. getConfiguredArrayCount dereferences it, so
     * getInstance must have run at least once before the count methods are used.
     */
    private static RepositoryFactory rf = null;

    /**
     * Static, so every instance shares it. getValidLicenseCount writes the failure detail here
     * when it throws, or the description it found when it succeeds.
     */
    private static String licenseDescription = null;

    //***********************************************************************
    // Static methods
    //***********************************************************************

    /**
     * <p>Gets a singleton instance of the license validation factory.</p>
     *
     * @return the singleton license validation factory.
     */
    public final static synchronized LicenseValidationFactory getInstance()
    {
        if (singleton == null)
        {
            singleton = new LicenseValidationFactoryImpl();
        }

        // Store a reference to the repository factory.  This is needed to
        // get information about the array count.
        rf = FactoryAccess.getInstance().getRepositoryFactory();

        return singleton;
    }

    /**
     * <p>Gets a singleton instance of the security module.</p>
     * 
     * <p>Use the com.hp.ov.lic.sm.SecurityModule class to retrieve license
     * information from the system.  This call will always return an
     * initialized version of the security module, or throw an exception
     * if something went wrong.</p>
     * 
     * @return the security module.
     * 
     * @throws LicenseValidationException on error.
     */
    private static synchronized SecurityModule getSecurityModule()
            throws LicenseValidationException
    {
        // sm is assigned only after initialization gets past its checks. If a check throws, it
        // stays null and the next call tries again from the start.
        if (sm == null)
        {
            // No pass is provided to the security module.
            final String pass = null;
            // Handed to ovLicInitializePath, but its contents are never read afterwards.
            Err error = new Err();

            // Check for the existence of the license file - if it does not
            // exist, then create it.
            File licFile = new File(AUTOPASS_LIC_FILE_PATH);

            try
            {
                // An empty file is created so that the path handed to ovLicInitializePath names an
                // existing file. The boolean from createNewFile is ignored, so a file that appears
                // meanwhile does no harm.
                if (!licFile.exists())
                {
                    licFile.createNewFile();
                }
            }
            catch (IOException e)
            {
                // Can not get access to the license file, so it will fail
                // anyway.
                final String summary = "Failed to validate license.";

                final String description = "Failed to validate license because the file '"
                        + AUTOPASS_LIC_FILE_PATH + " does not exist, and can not "
                        + "be created.";

                // The detailed path is logged here, while the exception carries only the localized
                // text.
                LoggingHelper.log(Severity.ERROR, summary, description, null);

                // Create a license validation exception and throw it.
                String internationString = InternationalHelper.getInternationString(
                        InternationalStringConstants.LicenseValidationFactoryImpl_LicenseFailNoAutopassFileError,
                        AUTOPASS_PD_FILE_PATH);

                throw new LicenseValidationException(internationString, e);
            }

            try
            {
                // Initialize the autopass lab provided security module.
                SecurityModule.ovLicInitializePath(AUTOPASS_INSTALL_DIR,
                        AUTOPASS_DATA_DIR, AUTOPASS_LIC_FILE_PATH,
                        pass, error);
            }
            catch (OvLicException e)
            {
                // Code 2007 is not treated as a failure. Execution falls through to getSM as if
                // initialization had succeeded.
                if (e.getCode() != 2007)
                {
                    final String summary = "Failed to validate license.";

                    final String description = "Unable to access license file at: "
                            + AUTOPASS_LIC_FILE_PATH;

                    final String exceptionDescription = "Exception returned is: "
                            + e.getMessage();

                    LoggingHelper.log(Severity.ERROR, summary, description,
                            exceptionDescription);

                    // Create a license validation exception and throw it.
                    String internationString = InternationalHelper.getInternationString(
                            InternationalStringConstants.LicenseValidationFactoryImpl_LicenseAutopassAccessError,
                            AUTOPASS_PD_FILE_PATH);

                    throw new LicenseValidationException(internationString, e);
                }
                // Consume this exception.  Do not treat it as an error.
            }

            // Reached only after initialization succeeded or ended with code 2007.
            sm = SecurityModule.getSM();
        }

        return sm;
    }

    /**
     * <p>Returns the type of license installed.</p>
     * 
     * <p>It was possible to validate that this license is correctly activated by
     * Autopass for the feature / host passed in.</p>
     * 
     * <p>Only depend on this method for detecting the type of license installed.
     * Autopass returns multiple features.  Make sure that the features you
     * support and detect are backed up by Autopass before assuming that a
     * feature is valid.</p>
     *
     * @param feature represents the integer Autopass feature number to check for.
     *
     * @param hostName represents the host or net node identifier.
     *
     * @return a <code>string</code> value describing the license that is
     * installed, or <code>null</code> if no license was found for the
     * feature.
     *
     * @exception LicenseValidationException when an exception was caught while
     * trying to validate the license.
     */
    private final static String isValid(final int feature, String hostName)
            throws LicenseValidationException
    {
        // Passed unchanged to every detail query.
        final String profileEdition = "X"; // No Profile Edition Provided

        int licCount;

        OvLicLock lock = new OvLicLock();

        // With a null hostName the lock is left without a host value. getValidLicenseCount relies
        // on this for the unlimited upgrade checks.
        if (hostName != null)
        {
            lock.putValue(4, hostName);
        }

        OvLicLicense license = null;

        try
        {
            // Interrogate the Autopass system for the number of licensed arrays.
            license = getSecurityModule().ovLicGetLicenseDetail(
                            AUTOPASS_PD_FILE_PATH, feature,
                            profileEdition, lock);

            // The license was valid, did not throw an exception.

            licCount = license.getCapacity();

            // This local hides the static field of the same name, so the static description is not
            // changed here.
            String licenseDescription =
                    "Using valid " + license.getFeatureDescription()
                    + " License.";

            String licenseDetails =
                    "Number of available licenses = " + licCount;


            LoggingHelper.log(Severity.INFORMATION, licenseDescription,
                    licenseDetails, null);

            // A non-null return means the feature was found. Only code 5997 produces null.
            return licenseDescription;
        }
        catch (OvLicException ex)
        {
            // Code 5997 translates into a no licenses condition.
            if (ex.getCode() == 5997)
            {
                // Null lets getValidLicenseCount try the next feature. Every other code throws and
                // ends the whole lookup chain.
                return null;
            }

            // The license failed validation.  Log the exception, and throw
            // a license validation exception.
            final String summary = "Unable to validate license.";

            final String description = "The license "
                    + AUTOPASS_PD_FILE_PATH + " may not be valid";

            LoggingHelper.logException(Severity.ERROR, summary,
                    description, ex);

            // This exception indicates that Autopass is not reporting
            // a valid license.  Create a license validation exception and
            // throw it.
            String internationString = InternationalHelper.getInternationString(
                    InternationalStringConstants.LicenseValidationFactoryImpl_LicenseAutopassNotValidError,
                    AUTOPASS_PD_FILE_PATH);

            throw new LicenseValidationException(internationString, ex);
        }
    }

    //***********************************************************************
    // LicenseValidation interface implementation.
    //***********************************************************************

    /**
     * <p>Gets the number of array instances that have been deployed for SCSW.</p>
     * 
     * <p>This value represents the number of arrays configured in the
     * repository.  Note that prior to being utilized, this value may be zero.</p>
     *
     * @return the number of deployed SCSW instances.
     */
    public int getConfiguredArrayCount()
    {
        // Throws NullPointerException if getInstance has never run, because rf is still null.
        return rf.getArrayCount();
    }

    /**
     * <p>Gets the number of array licenses remaining.</p>
     *
     * @return the number of remaining array licenses.  If there is an unlimited
     * license in place, then this will return {@link Integer#MAX_VALUE}.
     */
    public int getRemainingLicenses()
    {
        // If the lookup fails, this stays 0, so the result is minus the configured count. For
        // example, 3 configured arrays give -3, and isValid then returns false.
        int licCount = 0;

        try
        {
            licCount = getValidLicenseCount().getLicenseCount();
        }
        catch (LicenseValidationException ex)
        {
            // Log that the remaining license count can not be computed.
            LoggingHelper.logException("Error occurred while retrieving " +
                    "license count", ex);
        }

        // Only one computation is done here.  Merely take the number of
        // instances that were found and subtract the number of instances
        // that have been configured.

        // An unlimited license is returned as is.

        if (licCount == Integer.MAX_VALUE)
        {
            return licCount;
        }
        else
        {
            // For example, 10 specific licenses and 4 configured arrays leave 6.
            return (licCount - getConfiguredArrayCount());
        }
    }

    /**
     * <p>Returns the valid license information object.</p>
     * 
     * <p>This method will retrieve important information about the license such
     * as expiry date, license type, and number of fully licensed arrays it
     * permits.</p>
     *
     * @return the valid license info object.
     * 
     * @throws LicenseValidationException on error.
     * 
     * @see LicenseInfoObject.
     */
    public LicenseInfoObject getValidLicenseCount()
            throws LicenseValidationException
    {
        int licCount = 0;
        Date expDate = null;
        ArrayLicenseType licensetype = null;
        String description = null;

        // Local host name is needed to view the licenses on the local node
        String hostName = "";
        // An empty host name is used only until the lookup succeeds; a failure throws before any
        // feature check.
        try
        {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ex)
        {
            // Should never happen for the local host, but it could.
            final String summary = "Failed to validate the license.";

            final String detail = summary + "  "
                    + "Unable to determine the name of this host, which"
                    + " is needed to validate the license.";

            LoggingHelper.log(Severity.ERROR, summary, detail, null);
            // Stored so that getLicenseDescription reports why validation failed.
            licenseDescription = detail;

            // Create a license validation exception and throw it.
            String internationString = InternationalHelper.getInternationString(
                    InternationalStringConstants.LicenseValidationFactoryImpl_LicenseFailedToValidateError);

            throw new LicenseValidationException(internationString, ex);
        }

        // Attempt to interrogate the license from the AutoPass layer.
        String licenseStr = null;

        // check for unlimited 4085 licenses
        licenseStr = isValid(FEATURE_UNLIMITED_XP, hostName);

        // Features are checked in a fixed order: unlimited, then unlimited upgrade, then specific,
        // then evaluation. The first one found decides the type, so reordering the checks changes
        // which type is reported.
        if (licenseStr != null)
        {
            // The license file contains unlimited 4085 licenses.
            licCount = Integer.MAX_VALUE;
            licensetype = ArrayLicenseType.UNLIMITED;
            description = licenseStr;
        }

        // If no unlimited 4085 licenses were found, check for unlimited
        // upgrades.
        if (licenseStr == null)
        {
            // Both the upgrade check and its specific check pass a null host, so their lock
            // carries no host value, unlike the first and third checks.
            licenseStr = isValid(FEATURE_UNLIMITED_UPGRADE_XP, null);

            if (licenseStr != null)
            {
                // The license file contains unlimited upgrades.  Check for
                // a specific license also.
                String licenseStr2 = isValid(FEATURE_SPECIFIC_XP, null);

                // An unlimited upgrade counts only when a specific license is also present.
                if (licenseStr2 != null)
                {
                    // The license has unlimited upgrades.
                    licCount = Integer.MAX_VALUE;
                    licensetype = ArrayLicenseType.UNLIMITED_UPGRADE;
                    description = licenseStr + " " + licenseStr2;
                }
            }
        }

        // If neither unlimited license was detected, then check for a
        // specific license.
        if (licenseStr == null)
        {
            // Attempt to check via the SPECIFIC (feature 4085).
            licenseStr = isValid(FEATURE_SPECIFIC_XP, hostName);

            // If licenses were found for the feature, retrieve the number of
            // licensed arrays.
            if (licenseStr != null)
            {
                // licenses found (at least one).
                LoggingHelper.log(Severity.INFORMATION,
                        "Feature Specific license exists on the CMS",
                        licenseStr, null);

                // The specific feature is queried a second time to read its capacity. A code 5997
                // there yields 0 instead of an error.
                licCount = getStandardLicenseCount(hostName);
                licensetype = ArrayLicenseType.SPECIFIC;

                description = licenseStr;
            }
        }


        // Reached only when no feature check returned a description.
        if (licenseStr == null)
        {

        	// Fall back to an evaluation license, installing the InstantOn
            // license if none is present.

        	final OvLicLicense eval = isValidEval(hostName);
            // isValidEval throws on every failure it detects, so this branch is a last guard
            // before reporting that no license exists.
            if (eval == null)
            {
                // Could not find a license of any kind with any of the
                // requested features, so throw an exception.
                final String summary = "Failed to validate the license.";

                final String detail = summary + "  "
                        + "Unable to find a valid license.";

                final String headline = "Exception thrown from " +
                "LicenseValidation.validateLicense()";

                LoggingHelper.log(Severity.ERROR, summary, detail, headline);
                licenseDescription = detail;

                // Create a license validation exception and throw it.
                String internationString = InternationalHelper.getInternationString(
                        InternationalStringConstants.LicenseValidationFactoryImpl_FailedToFindValidLicenseError);

                // No cause is attached, because no library exception was raised on this path.
                throw new LicenseValidationException(internationString);
            }

            // Populate the license info from the evaluation license.
            licCount = Integer.MAX_VALUE;
            // An evaluation license places no limit on the array count; only its expiry date
            // restricts it.
            licensetype = ArrayLicenseType.EVALUATION;

            // Conversion from time_t to java.util.date
            long millisecs = eval.getExtExpiryDate() * 1000L;

            // The seconds value is multiplied by 1000L, which forces long arithmetic. For example,
            // 1,700,000,000 s becomes 1,700,000,000,000 ms instead of overflowing an int.
            expDate = new Date(millisecs);
            description = eval.getFeatureDescription();
        }

        // Records the description of the feature that was found for getLicenseDescription.
        licenseDescription = licenseStr;

        // Build an instance of the license info object.
        LicenseInfoObject licInfo = new LicenseInfoObjectImpl(licensetype,
                expDate, licCount, description);

        return licInfo;
    }

    /**
     * <p>Validates that this instance of CSM is currently licensed properly.</p>
     * 
     * <p>This call will return true or false, depending on the current state
     * of the software application.  This call will check to see if the
     * system is properly licensed, at this point in time.  If the software is not
     * properly licensed to use the program, then <code>false</code> is returned.
     * If the state of the software is good, then <code>true</code> is returned. 
     * 
     * @return true if the program is currently using acceptable configuration
     * parameters.  False will otherwise be returned.
     * 
     */
    public boolean isValid()
    {
        // Zero remaining still counts as valid. For example, 5 licenses and 5 arrays give 0, so
        // true; a sixth array gives -1, so false.
        if(getRemainingLicenses() >= 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * <p>Translates the Autopass license method to ASI semantics.</p>
     *
     * @return a string describing this licese.
     */
    public String getLicenseDescription()
    {
        // Returns the shared static value left by the most recent getValidLicenseCount call. It is
        // null before any call.
        return licenseDescription;
    }

    //***********************************************************************
    // Instance methods
    //***********************************************************************

    /**
     * <p>Gets the number of standard/specific array licenses that are installed
     * in the system.</p>
     * 
     * <p>Prior to a call to this instance method the license must be valid.
     * No verification is done in this method, it is assumed that a valid
     * specific license is in place.</p>
     *
     * @param hostName represents the host or net node identifier
     * @return the number of array licenses that are installed.
     *
     * @exception LicenseValidationException thrown when an exception occured
     * while reading the license number of arrays licenses allowed by the
     * license.
     */
    private int getStandardLicenseCount(String hostName)
            throws LicenseValidationException
    {
        int licCount = 0;
        // Matches the profile edition used in isValid, so both queries ask about the same feature
        // the same way.
        final String profileEdition = "X"; // "No Profile Edition Provided

        OvLicLock lock = new OvLicLock();

        if (hostName != null)
        {
            lock.putValue(4, hostName);
        }

        try
        {
            // Detect how many specific array licenses are installed (4085)
            OvLicLicense licenseDetail = getSecurityModule().ovLicGetLicenseDetail(
                                    AUTOPASS_PD_FILE_PATH, FEATURE_SPECIFIC_XP,
                                    profileEdition, lock);

            LoggingHelper.log(Severity.INFORMATION,
                    "Retrieved licenses from ovLicGetLicenseDetail API",
                    "Number of licenses returned = "
                     + licenseDetail.getCapacity(), null);

            // licCount starts at 0, so the result equals the capacity that was reported.
            licCount += licenseDetail.getCapacity();
            return licCount;
        }
        catch (OvLicException ex)
        {
            // Code 5997 translates into a no licenses condition.
            if (ex.getCode() == 5997)
            {
                // No licenses is reported as a count of 0 rather than as an error.
                return 0;
            }

            // The license failed validation.
            final String summary = "Unable to validate license.";

            final String description = "The license "
                    + AUTOPASS_PD_FILE_PATH + " may not be valid";

            LoggingHelper.logException(Severity.ERROR, summary,
                    description, ex);

            // Create a license validation exception and throw it.
            String internationString = InternationalHelper.getInternationString(
                    InternationalStringConstants.LicenseValidationFactoryImpl_LicenseAutopassNotValidError,
                    AUTOPASS_PD_FILE_PATH);

            throw new LicenseValidationException(internationString, ex);
        }
    }

    /**
     * <p>This method is called after {@link #isValid} found no valid
     * license.</p>
     * 
     * <p>This method verifies if there is a valid evaluation license
     * or will attempt to activate the InstantOn license.  It will return
     * the OvLicLicense object on success.</p>
     *
     * @param hostName represents the host or net node identifier.
     *
     * @return an OvLicLicense object
     *
     * @exception LicenseValidationException thrown when an exception is
     * occurred which makes it impossible for us to validate the system.
     */
    private final static OvLicLicense isValidEval(String hostName)
            throws LicenseValidationException
    {
        OvLicLock lock = new OvLicLock();

        if (hostName != null)
        {
            lock.putValue(4, hostName);
        }

        OvLicLicense lic = null;

        try
        {
            // Attempt to get the status of the license.
            lic = getSecurityModule().ovLicGetLicenseStatus(AUTOPASS_PD_FILE_PATH, lock);

            // We have an evaluation license.

            // Conversion from time_t to java.util.date
            final long millisecs = lic.getExtExpiryDate() * 1000L;
            // Seconds are scaled to milliseconds as in getValidLicenseCount.
            final Date expDate = new Date(millisecs);

            // DateFormat.getInstance formats with the default locale, so the logged date text
            // differs between hosts.
            String licDesc = "Using " + lic.getFeatureDescription() +
                "." +
                "  License expires on: " +
                DateFormat.getInstance().format(expDate);

            LoggingHelper.log(Severity.WARNING, licDesc, null, null);
            return lic;
        }
        catch (OvLicException ex)
        {
            // Code 5997 translates into an attempt to install the
            // InstantOn license.
            // Otherwise, an exception occurred so throw a license
            // validation exception.

            if (ex.getCode() == 5997)
            {
                // This indicates that there is no valid evaluation
                // license installed
                final String headline = "No license found or license "
                        + "expired.  Attempting to install InstantOn License.";

                // The same text is logged as both summary and description.
                LoggingHelper.log(Severity.WARNING, headline, headline, null);

                // Now attempt to explicitly install instantOn.  If it fails
                // Then there is a license problem.
                return installInstantOnLicense(lock);
            }
            else
            {
                // The license failed validation.  Log the exception, and throw
                // a license validation exception.
                LoggingHelper.logException(Severity.ERROR,
                        "Failed to validate the license.",
                        "Failed to validate the license.  Unable to find " +
                        "a valid HP StorageWorks System Copy Software " +
                        "for SAP array license.",
                        ex);

                // This exception indicates that Autopass is not reporting
                // a valid license.  Create a license validation exception and
                // throw it.
                String internationString = InternationalHelper.getInternationString(
                        InternationalStringConstants.LicenseValidationFactoryImpl_FailedToFindValidSystemcopyLicenseError);

                throw new LicenseValidationException(internationString, ex);
            }
        }
    }

    /**
     * <p>Tries to install the InstantON evaluation license.</p>
     *
     * @param lock represents the lock object for finding the installation
     * @return an OvLicLicense object
     *
     * @exception LicenseValidationException when the InstantOn license could
     * not be installed.
     */
    private final static OvLicLicense installInstantOnLicense(OvLicLock lock)
            throws LicenseValidationException
    {
        // The same lock, carrying the host name when one was given, is reused for the status check
        // after installation.
        OvLicLicense lic = null;

        try
        {
            // Perform a license file update to install the
            // instantOn license.
            getSecurityModule().ovLicInstallInstantOn(AUTOPASS_PD_FILE_PATH);

            // Check for the instantOn again, and return it if you found it.
            lic = getSecurityModule().
                    ovLicGetLicenseStatus(AUTOPASS_PD_FILE_PATH, lock);

            // We have an evaluation license.

            // Conversion from time_t to java.util.date
            final long millisecs = lic.getExtExpiryDate() * 1000L;
            final Date expDate = new Date(millisecs);

            String description = "Using " + lic.getFeatureDescription() +
                    "." +
                    "  License expires on: " +
                    DateFormat.getInstance().format(expDate);

            LoggingHelper.log(Severity.WARNING, description, null, null);

            // The InstantOn license was successfully installed and validated.
            return lic;
        }
        catch (OvLicException oe)
        {
            // Could not install InstantOn license.

            final String headline = "Failed to install InstantOn License." +
                    "  InstantOn License may have already been used " +
                    "and is expired.";

            final String detail = "Exception returned is: " +
            oe.getMessage();

            // Only the library message is logged; the exception itself is attached to the thrown
            // LicenseValidationException.
            LoggingHelper.log(Severity.ERROR, headline, null, detail);

            // Create a license validation exception and throw it.
            String internationString = InternationalHelper.getInternationString(
                    InternationalStringConstants.LicenseValidationFactoryImpl_FailedToInstallInstantONLicenseError);

            throw new LicenseValidationException(internationString, oe);
        }
    }
}
