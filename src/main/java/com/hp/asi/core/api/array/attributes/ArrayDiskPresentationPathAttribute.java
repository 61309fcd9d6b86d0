/*
 * Keys for one disk presentation path's attributes: array port, host side, LUN and disk,
 * controller and last update.
 */
package com.hp.asi.core.api.array.attributes;

public enum ArrayDiskPresentationPathAttribute {
    ARRAY_PORT_WWN,
    ARRAY_PORT_NAME,
    ARRAY_PORT_OPERATIONAL_STATUS,
    ARRAY_PORT_CONNECTION_STATUS,
    ARRAY_PORT_SPEED,
    ARRAY_PORT_IP_ADDRESS,
    HOST_WWN,
    HOST_GROUP_NAME,
    HOST_MODE,
    HOST_ACCESS,
    IS_PREFERRED_PATH,
    LUN_NUMBER,
    DISK_ID,
    CONTROLLER_ID,
    CONTROLLER_NAME,
    LAST_UPDATED
}
