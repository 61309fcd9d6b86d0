/*
 * Stand-in for the SecurityModule class of the outside licensing library (com.hp.ov.lic.sm) and
 * the licence server behind it. It always refuses: every licence detail and status query ends in
 * the "no licence" code 5997, and installing the InstantOn licence fails. There is no key and no
 * way around the refusal.
 */
package com.hp.ov.lic.sm;

/**
 * Entry point of the licence queries. ovLicInitializePath must run before getSM(); a second
 * initialization is answered with code 2007 (already initialized).
 */
public class SecurityModule
{
    private static final int ALREADY_INITIALIZED = 2007;
    private static final int NO_LICENCE = 5997;
    private static final int LOCK_HOST_NAME = 4;

    private static SecurityModule instance = null;

    private final String installDir;
    private final String dataDir;
    private final String licFilePath;

    private SecurityModule(String installDir, String dataDir, String licFilePath)
    {
        this.installDir = installDir;
        this.dataDir = dataDir;
        this.licFilePath = licFilePath;
    }

    public static synchronized void ovLicInitializePath(String installDir, String dataDir,
            String licFilePath, String pass, Err err) throws OvLicException
    {
        if (instance != null)
        {
            throw new OvLicException(ALREADY_INITIALIZED, "Licensing already initialized with licence file "
                    + instance.licFilePath + ".");
        }
        instance = new SecurityModule(installDir, dataDir, licFilePath);
    }

    public static synchronized SecurityModule getSM()
    {
        return instance;
    }

    public OvLicLicense ovLicGetLicenseDetail(String pdFile, int feature, String profileEdition,
            OvLicLock lock) throws OvLicException
    {
        throw new OvLicException(NO_LICENCE, "No licence for feature " + feature + " (edition "
                + profileEdition + ", host " + lock.getValue(LOCK_HOST_NAME) + ") in " + pdFile
                + "; no licence server is available.");
    }

    public OvLicLicense ovLicGetLicenseStatus(String pdFile, OvLicLock lock) throws OvLicException
    {
        throw new OvLicException(NO_LICENCE, "No licence (host " + lock.getValue(LOCK_HOST_NAME)
                + ") in " + pdFile + "; no licence server is available.");
    }

    public void ovLicInstallInstantOn(String pdFile) throws OvLicException
    {
        throw new OvLicException(NO_LICENCE, "InstantOn licence for " + pdFile
                + " cannot be installed in " + dataDir + " (install directory " + installDir
                + "); no licence server is available.");
    }
}
