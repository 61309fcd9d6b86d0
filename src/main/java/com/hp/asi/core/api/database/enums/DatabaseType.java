package com.hp.asi.core.api.database.enums;

/**
 * Enum specifying the possible instance types.
 *
 */
public enum DatabaseType
{
    
    /**
     * Name used in filing the plan for an ORACLE instance
     */
    ORACLE("ORACLE"), SAP_DB("SAPDB"), MSSQL("MSSQL"),MYSQL("MYSQL"), UNKNOWN("UNKNOWN");
    
    /**
     * SAP_DB maps to "SAPDB", so name() and this value differ there; valueOf("SAPDB") throws
     * IllegalArgumentException.
     */
    private String databaseType;
    
    private DatabaseType(String databaseType)
    {
        this.databaseType = databaseType;
    }
    
    /**
     * Get the the type of the instance
     * 
     * @return String instance type
     */
    public String getDatabaseType()
    {
        return databaseType;
    }
    
}
