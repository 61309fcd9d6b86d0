/*
 * Stand-in for the databases of the SAP systems the service manages (DatabaseFactory). It knows
 * the databases of the SAP inventory, /inventory/sap.xml on the class path (see
 * com.hp.asi.stubs.sap.SAPInventory): <database id="..." type="..." host="..." os="..."
 * adminUsername="..." adminPassword="..." saUsername="..." saPassword="..."/> elements directly
 * under <inventory>, type a DatabaseType and os a HostOperatingSystem name, passwords in clear
 * text, the SA pair only where the database has one.
 */
package com.hp.asi.stubs.database;

import com.hp.asi.core.api.database.DatabaseFactory;
import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.stubs.Inventory;
import com.hp.asi.stubs.sap.SAPInventory;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Checks the database administrator (DBA) and system administrator (SA) credentials of the
 * inventory's databases.
 */
public class InventoryDatabaseFactory implements DatabaseFactory
{
    private static InventoryDatabaseFactory instance = null;

    public static synchronized InventoryDatabaseFactory getInstance()
    {
        if (instance == null)
        {
            instance = new InventoryDatabaseFactory();
        }
        return instance;
    }

    private InventoryDatabaseFactory()
    {
    }

    /**
     * @return the operating systems of the hosts of the inventory's databases
     */
    @Override
    public List<HostOperatingSystem> getSupportedOS()
    {
        return SAPInventory.distinct("database", "os", HostOperatingSystem.class);
    }

    /**
     * @return the types of the inventory's databases
     */
    @Override
    public List<DatabaseType> getSupportedDatabaseTypes()
    {
        return SAPInventory.distinct("database", "type", DatabaseType.class);
    }

    /**
     * @return true if a database of that type and id runs on the host and the credentials are its
     * administrator's
     */
    @Override
    public boolean checkAuthentication(DatabaseType databaseType, String dbid, String hostname, String username,
        String password)
    {
        for (Element database : SAPInventory.getElements("database"))
        {
            if (database.getAttribute("type").equals(String.valueOf(databaseType))
                && database.getAttribute("id").equals(dbid)
                && isOnHost(database, hostname)
                && SAPInventory.isAdministrator(database, username, password))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if a database on the host has these administrator and SA credentials
     */
    @Override
    public boolean verifySaCredentials(String hostname, String dbaUsername, String dbaPassword, String saUsername,
        String saPassword)
    {
        for (Element database : SAPInventory.getElements("database"))
        {
            if (database.hasAttribute("saUsername")
                && isOnHost(database, hostname)
                && SAPInventory.isAdministrator(database, dbaUsername, dbaPassword)
                && database.getAttribute("saUsername").equals(saUsername)
                && Inventory.isPassword(saPassword, database.getAttribute("saPassword")))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isOnHost(Element database, String hostname)
    {
        try
        {
            return SAPInventory.isSameHost(hostname, database.getAttribute("host"));
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
