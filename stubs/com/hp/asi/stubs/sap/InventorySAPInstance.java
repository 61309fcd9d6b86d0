/*
 * Stand-in for an SAP system's central instance as the SAP system stand-in (InventorySAPFactory)
 * finds it in its inventory, /inventory/sap.xml.
 */
package com.hp.asi.stubs.sap;

import com.hp.asi.core.api.common.Status;
import com.hp.asi.core.api.database.Database;
import com.hp.asi.core.api.host.Host;
import com.hp.asi.core.api.sap.ExportSettings;
import com.hp.asi.core.api.sap.SAPInstance;

/**
 * The SID and the instance number of one inventory system. Starting, stopping, exporting and
 * the copy steps are for the SAP copy workflows, which nothing here runs.
 */
public class InventorySAPInstance implements SAPInstance
{
    private final String sid;
    private final String instanceNumber;

    InventorySAPInstance(String sid, String instanceNumber)
    {
        this.sid = sid;
        this.instanceNumber = instanceNumber;
    }

    @Override
    public String getSID()
    {
        return sid;
    }

    @Override
    public String getInstanceNumber()
    {
        return instanceNumber;
    }

    @Override
    public Host getHost()
    {
        throw new UnsupportedOperationException("getHost");
    }

    @Override
    public Status start()
    {
        throw new UnsupportedOperationException("start");
    }

    @Override
    public Status stop()
    {
        throw new UnsupportedOperationException("stop");
    }

    @Override
    public void cleanupTargetSAPSystem()
    {
        throw new UnsupportedOperationException("cleanupTargetSAPSystem");
    }

    @Override
    public Status getStatus()
    {
        throw new UnsupportedOperationException("getStatus");
    }

    @Override
    public Database getDatabase()
    {
        throw new UnsupportedOperationException("getDatabase");
    }

    @Override
    public ExportSettings exportSettings()
    {
        throw new UnsupportedOperationException("exportSettings");
    }

    @Override
    public void runSapInstOnSource(ExportSettings settings, String destHostname)
    {
        throw new UnsupportedOperationException("runSapInstOnSource");
    }
}
