/*
 * Keys for an array controller's identifier, name and serial number.
 */
package com.hp.asi.core.api.array.attributes;

public enum ArrayControllerAttribute {
    IDENTIFIER,
    NAME,
    SERIAL_NUMBER
}
