package com.hp.asi.core.api.sap;

import com.hp.asi.core.api.common.Status;
import com.hp.asi.core.api.database.Database;
import com.hp.asi.core.api.host.Host;

/**
 * Every method except getSID declares SAPException. getInstanceNumber, start and stop also list
 * the unchecked UnsupportedOperationException.
 */
public interface SAPInstance {
    
    /**
     * Get the system identifier for the sap instance.
     */
    String getSID();
  

    /**
     * Get the host associated with the instance.
     * @throws SAPException
     * 
     */
    Host getHost() throws SAPException;
    
    /**
     * Get the SAP instance number.
     * 
     * @throws UnsupportedOperationException
     * @throws SAPException
     */
    String getInstanceNumber() throws UnsupportedOperationException,SAPException;
    
    /**
     * Start the SAP instance.
     * 
     * @throws SAPException
     * @throws StartException
     */
    Status start() throws UnsupportedOperationException, SAPException, StartException;
    
    /**
     * Stop the SAP instance.
     * 
     * @throws SAPException
     */
    Status stop() throws UnsupportedOperationException, SAPException;

    /**
     * Cleanup the target SAP system.
     * @throws SAPException 
     */
    void cleanupTargetSAPSystem() throws SAPException;

    Status getStatus() throws SAPException;

    Database getDatabase()  throws SAPException;
    
    /**
     * Perform the export of a SAP system and return the associated
     * export settings.
     * 
     * @throws SAPException 
     */
    ExportSettings exportSettings() throws SAPException;

    /**
     * Takes the same ExportSettings type and destination host name as SAPFactory.importInstance,
     * which also takes a destination SID.
     */
    void runSapInstOnSource(ExportSettings settings, String destHostname)
            throws SAPException;
}
