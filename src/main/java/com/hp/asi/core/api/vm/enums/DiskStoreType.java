/*
 * Gives the two kinds of store a disk can sit on, DATASTORE or RDM, as plain constants.
 */
package com.hp.asi.core.api.vm.enums;

public enum DiskStoreType {

     DATASTORE, RDM;

}
