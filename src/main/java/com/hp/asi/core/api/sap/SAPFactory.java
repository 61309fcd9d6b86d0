/*
 * Declares the operations for finding SAP instances on a host and moving a system to another host:
 * lookups by host and SID, a credential check, database details, and the ExportSettings handoff
 * through prepareDBForImport, updateExportSettings and importInstance. DatabaseInfo is the holder
 * that getDatabaseInfo returns, filled by its constructor and read through getters.
 */
package com.hp.asi.core.api.sap;

import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;

import java.util.List;

public interface SAPFactory
{
    /**
     * Unlike the other lookups it takes no credentials, and it can fail with
     * HostCommunicationException from the host layer instead of a general SAPException.
     */
    public SAPInstance getSAPInstance(String hostname, String SID) throws 
                          NoSAPInstanceException, 
                          HostNotFoundException, 
                          HostCommunicationException;
    
    /**
     * The wildcard return type lets an implementation return a list of its own SAPInstance
     * subtype; callers can read elements but cannot add to the list.
     */
    public List<? extends SAPInstance> getSAPInstances(String hostname, String username, String password) throws 
                                                                        NoSAPInstanceException,
                                                                        HostNotFoundException,
                                                                        SAPException;
    
    /**
     * Declares no checked exception; the outcome of the check comes back as a boolean.
     */
    public boolean checkAuthentication(String hostname,
            String username,
            String password,
            String sapSystemSid);

    
    public DatabaseInfo getDatabaseInfo(String hostname, 
                                        String username, 
                                        String password, 
                                        String SID) throws SAPException;
    
    /**
     * Identifies the host by IP address, where the other methods here take a hostname.
     */
    public void prepareDBForImport(String hostIPAddress,
            String username,
            String password,
            String dbSID,
            ExportSettings sourceSettings) throws SAPException;
    
    /**
     * Returns nothing, so its result can reach the caller only through the passed settings object
     * or side effects; the admin UID and GID are passed as strings.
     */
    public void updateExportSettings(String targetHostname,
            String targetUsername,
            String targetPassword,
            String targetSAPSystemSid,
            String targetSIDAdmUID,
            String targetSIDAdmGID, 
            ExportSettings settings);
    
    public void importInstance(ExportSettings settings, String destHostname, 
            String destSapSystemSid) throws ImportInstanceException, HostNotFoundException;
    
    /**
     * Database type and version arrive here as plain strings, not as the DatabaseType enum used
     * elsewhere in this interface.
     */
    public void createTargetSAPEntity(String dbHostname, 
            String dbHostUsername, 
            String dbHostPassword, 
            String dbSysId, 
            String dbInstance, 
            String dbType, 
            String dbVersion) throws SAPException;
    
    public List<HostOperatingSystem> getSupportedOS();
    
    public List<DatabaseType> getSupportedDB();
    
    /**
     * A simple class that holds information about a database.
     */
    public static class DatabaseInfo {
        
        /**
         * These fields are package-private and not final, so code in this package can change them
         * after construction.
         */
        String hostname;
        String dbid;
        DatabaseType dbType;
        
        /**
         * Creates an instance of the DatabaseInfo class.
         */
        public DatabaseInfo(String dbid, 
                            DatabaseType dbType, 
                            String hostname) {
            this.dbid = dbid;
            this.dbType = dbType;
            this.hostname = hostname;
        }
        
        /**
         * The SAP database hostname
         */
        public String getHostname() {
            return this.hostname;
        }
        
        /**
         * The database id.
         */
        public String getDBID() {
            return this.dbid;
        }
        
        /**
         * Return the database type.
         */
        public DatabaseType getDatabaseType() {
            return this.dbType;
        }
        
        
    }
}
