package com.hp.asi.core.util;

/**
 * Provides the version of the application, as written into the manifest of its jar.
 */
public class VersionInfo
{
    /**
     * Returned when the classes do not come from a jar whose manifest carries an Implementation-Version,
     * e.g. when run from a class directory.
     */
    private static final String UNKNOWN_VERSION = "unknown";

    /**
     * Gets the application version. It is read in static initialisers, so it never throws.
     * @return the Implementation-Version of the jar manifest, or "unknown" if there is none.
     */
    public static String getVersion()
    {
        Package versionPackage = VersionInfo.class.getPackage();
        String version = (versionPackage != null) ? versionPackage.getImplementationVersion() : null;
        return (version != null) ? version : UNKNOWN_VERSION;
    }
}
