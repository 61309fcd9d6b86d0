/*
 * Keys for array port attributes such as WWNs, status, speed and protocol.
 */
package com.hp.asi.core.api.array.attributes;

public enum ArrayPortAttribute {
    IDENTIFIER,
    NAME,
    PORT_WWN,
    NODE_WWN,
    HEALTH_STATUS,
    CONNECTION_STATUS,
    SPEED,
    PROTOCOL,
    PROCESSOR_IDENTIFIERS
}
