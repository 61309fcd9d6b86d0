/*
 * Stand-in for the SAP systems the service manages (SAPFactory). It knows the systems of its
 * inventory, /inventory/sap.xml on the class path (see SAPInventory): <sapSystem sid="..."
 * instanceNumber="..." centralInstanceHost="..." os="..." adminUsername="..." adminPassword="..."
 * databaseId="..." databaseType="..." databaseHost="..."/> elements directly under <inventory>,
 * os a HostOperatingSystem and databaseType a DatabaseType name, the password in clear text.
 */
package com.hp.asi.stubs.sap;

import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.sap.ExportSettings;
import com.hp.asi.core.api.sap.HostNotFoundException;
import com.hp.asi.core.api.sap.NoSAPInstanceException;
import com.hp.asi.core.api.sap.SAPAuthenticationException;
import com.hp.asi.core.api.sap.SAPException;
import com.hp.asi.core.api.sap.SAPFactory;
import com.hp.asi.core.api.sap.SAPInstance;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Finds a system by its SID and a name of its central instance host, and checks the SAP
 * administrator's credentials against the inventory's. Preparing, importing and the other copy
 * steps are for the SAP copy workflows, which nothing here runs.
 */
public class InventorySAPFactory implements SAPFactory
{
    private static InventorySAPFactory instance = null;

    public static synchronized InventorySAPFactory getInstance()
    {
        if (instance == null)
        {
            instance = new InventorySAPFactory();
        }
        return instance;
    }

    private InventorySAPFactory()
    {
    }

    /**
     * @return the system of that SID whose central instance runs on the host
     * @throws HostNotFoundException if the host name does not resolve
     * @throws NoSAPInstanceException if there is no such system
     */
    private Element findSystem(String hostname, String SID) throws NoSAPInstanceException, HostNotFoundException
    {
        try
        {
            for (Element system : SAPInventory.getElements("sapSystem"))
            {
                if (system.getAttribute("sid").equals(SID)
                    && SAPInventory.isSameHost(hostname, system.getAttribute("centralInstanceHost")))
                {
                    return system;
                }
            }
        }
        catch (IOException e)
        {
            throw new HostNotFoundException("Host " + hostname + " not found.", e);
        }
        throw new NoSAPInstanceException("No SAP instance " + SID + " on host " + hostname + ".");
    }

    @Override
    public SAPInstance getSAPInstance(String hostname, String SID) throws NoSAPInstanceException, HostNotFoundException
    {
        return new InventorySAPInstance(SID, findSystem(hostname, SID).getAttribute("instanceNumber"));
    }

    @Override
    public List<? extends SAPInstance> getSAPInstances(String hostname, String username, String password)
    {
        throw new UnsupportedOperationException("getSAPInstances");
    }

    /**
     * @return true if the system runs on the host and the credentials are its administrator's
     */
    @Override
    public boolean checkAuthentication(String hostname, String username, String password, String sapSystemSid)
    {
        try
        {
            return SAPInventory.isAdministrator(findSystem(hostname, sapSystemSid), username, password);
        }
        catch (SAPException e)
        {
            return false;
        }
    }

    /**
     * The database host is given by the name the central instance host was asked by when the
     * database runs on that same host.
     */
    @Override
    public DatabaseInfo getDatabaseInfo(String hostname, String username, String password, String SID) throws SAPException
    {
        Element system = findSystem(hostname, SID);
        String databaseHost = system.getAttribute("databaseHost");
        try
        {
            if (SAPInventory.isSameHost(hostname, databaseHost))
            {
                databaseHost = hostname;
            }
        }
        catch (IOException e)
        {
            throw new HostNotFoundException("Host " + hostname + " not found.", e);
        }
        if (!SAPInventory.isAdministrator(system, username, password))
        {
            throw new SAPAuthenticationException("Not the administrator of SAP instance " + SID + ".");
        }
        return new DatabaseInfo(system.getAttribute("databaseId"),
            DatabaseType.valueOf(system.getAttribute("databaseType")), databaseHost);
    }

    @Override
    public void prepareDBForImport(String hostIPAddress, String username, String password, String dbSID,
        ExportSettings sourceSettings)
    {
        throw new UnsupportedOperationException("prepareDBForImport");
    }

    @Override
    public void updateExportSettings(String targetHostname, String targetUsername, String targetPassword,
        String targetSAPSystemSid, String targetSIDAdmUID, String targetSIDAdmGID, ExportSettings settings)
    {
        throw new UnsupportedOperationException("updateExportSettings");
    }

    @Override
    public void importInstance(ExportSettings settings, String destHostname, String destSapSystemSid)
    {
        throw new UnsupportedOperationException("importInstance");
    }

    @Override
    public void createTargetSAPEntity(String dbHostname, String dbHostUsername, String dbHostPassword,
        String dbSysId, String dbInstance, String dbType, String dbVersion)
    {
        throw new UnsupportedOperationException("createTargetSAPEntity");
    }

    /**
     * @return the operating systems of the central instance hosts of the inventory's systems
     */
    @Override
    public List<HostOperatingSystem> getSupportedOS()
    {
        return SAPInventory.distinct("sapSystem", "os", HostOperatingSystem.class);
    }

    /**
     * @return the types of the databases of the inventory's systems
     */
    @Override
    public List<DatabaseType> getSupportedDB()
    {
        return SAPInventory.distinct("sapSystem", "databaseType", DatabaseType.class);
    }
}
