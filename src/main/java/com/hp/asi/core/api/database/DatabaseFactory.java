package com.hp.asi.core.api.database;

import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;

import java.util.List;

/**
 * Access to the databases of the types and operating systems a provider supports. Several
 * factories may be registered; callers use the first that supports both and accepts the
 * credentials.
 */
public interface DatabaseFactory {

    List<HostOperatingSystem> getSupportedOS();

    List<DatabaseType> getSupportedDatabaseTypes();

    /**
     * Declares no checked exception, so the outcome comes only from the boolean result.
     */
    boolean checkAuthentication(DatabaseType databaseType, String dbid, String hostname,
        String username, String password);

    /**
     * Checks the system administrator (SA) credentials of the database on the host, logging in
     * with the database administrator's credentials.
     */
    boolean verifySaCredentials(String hostname, String dbaUsername, String dbaPassword,
        String saUsername, String saPassword);
}
