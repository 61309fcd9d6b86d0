package com.hp.asi.core.api.common;

/**
 * Status of an SAP instance, as returned by SAPInstance.start, stop and getStatus. The code names
 * no constant of it.
 */
public enum Status {
}
