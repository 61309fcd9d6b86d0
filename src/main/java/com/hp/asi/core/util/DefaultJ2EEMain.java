/*
 * Sets up logging and announces startup. If no log factory is registered yet, it fills in the
 * default application names and version and registers the logging factory. It then logs a startup
 * message and prints the short form to standard output.
 */
package com.hp.asi.core.util;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.logging.v1.LogFactoryImpl;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;

import java.text.MessageFormat;

public class DefaultJ2EEMain
{
    private static final String DEFAULT_FULL_APPLICATION_NAME = "HP Storage Integration Service - J2EE services";
    private static final String DEFAULT_SHORT_APPLICATION_NAME = "HP SIS - J2EE services";
    private static final String DEFAULT_PREFIX_APPLICATION_NAME = "hpsisj2ee";
    /**
     * Read once, when the class is initialized, not on each call.
     */
    private static final String DEFAULT_APPLICATION_VERSION = VersionInfo.getVersion();

    public synchronized static void initializeLogging()
    {
        FactoryAccess factoryAccess = FactoryAccess.getInstance();

        // When a factory already exists, the configured names are left as they are. The startup
        // message below is still logged and printed on every call.
        if (factoryAccess.getLogFactory() == null)
        {
            // set the application configuration
            ApplicationConfiguration.setFullApplicationName(DEFAULT_FULL_APPLICATION_NAME);
            ApplicationConfiguration.setShortApplicationName(DEFAULT_SHORT_APPLICATION_NAME);
            ApplicationConfiguration.setPrefixApplicationName(DEFAULT_PREFIX_APPLICATION_NAME);
            ApplicationConfiguration.setApplicationVersion(DEFAULT_APPLICATION_VERSION);

            factoryAccess.registerFactory(LogFactoryImpl.getInstance());
        }

        String startupMessage = MessageFormat.format("{0} started", ApplicationConfiguration.getFullApplicationName());
        String abbreviatedStartupMessage = MessageFormat.format("{0} version {1} started", ApplicationConfiguration.getShortApplicationName(),
                ApplicationConfiguration.getApplicationVersion());
        LoggingHelper.log(Severity.INFORMATION, startupMessage, abbreviatedStartupMessage, null);
        System.out.println(abbreviatedStartupMessage);
    }
}
