/*
 * Keys matching ManagedArray's properties, plus IS_ACCESSIBLE, which no ManagedArray field holds.
 */
package com.hp.asi.core.api.array.attributes;

public enum ManagedArrayAttribute {
    ARRAY_NAME,
    ARRAY_IDENTIFIER,
    MANAGEMENT_SERVER_NAME,
    ACTIVELY_MANAGED,
    ARRAY_TYPE,
    ARRAY_MODEL,
    ARRAY_STORAGE_POOL_IDS,
    IS_ACCESSIBLE;
}
