/*
 * Keys for a management server's name, IP address, version and URL.
 */
package com.hp.asi.core.api.array.attributes;

public enum ArrayManagementServerAttribute {
    NAME,
    IP,
    VERSION,
    URL
}
