/*
 * Lists the path states as plain constants, with UNKNOWN among them.
 */
package com.hp.asi.core.api.vm.enums;

public enum VPathState {

ACTIVE, STANDBY, DEAD, DISABLED, UNKNOWN;

}
