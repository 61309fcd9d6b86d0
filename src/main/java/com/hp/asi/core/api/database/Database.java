package com.hp.asi.core.api.database;

/**
 * The database of an SAP instance, as returned by SAPInstance.getDatabase. The code calls no
 * member of it.
 */
public interface Database {
}
