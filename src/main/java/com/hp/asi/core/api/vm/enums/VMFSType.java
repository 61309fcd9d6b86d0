/*
 * Names the two virtual disk formats, VMDK and RDM, as plain constants.
 */
package com.hp.asi.core.api.vm.enums;

public enum VMFSType {

VMDK, RDM;

}
