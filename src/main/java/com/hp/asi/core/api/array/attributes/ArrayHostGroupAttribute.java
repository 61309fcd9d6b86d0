/*
 * Keys used in the attribute maps of ArrayHostGroup's queryAttributes and modifyHostGroup.
 */
package com.hp.asi.core.api.array.attributes;

public enum ArrayHostGroupAttribute {
    ID, 
    NAME,
    PORT_WWNS,
    ARRAY_PORT_WWNS,
    HOST_GROUP_ARRAY_PORT,
    OPERATING_SYSTEM,
    CHAP_REQUIRED,
    CHAP_NAME,
    CHAP_TARGET_SECRET,
    CHAP_INITIATOR_SECRET, 
    ENABLE_LOAD_BALANCING,
    ADD_PORT_WWNS,
    REMOVE_PORT_WWNS,
    LAST_UPDATED;
}
