/*
 * Lists the host bus adapter kinds as plain constants with no extra data, so each one's string
 * form is just its name.
 */
package com.hp.asi.core.api.vm.enums;

public enum VHostBusAdapterType {

FIBRE_CHANNEL,
ISCSI,
PARALLEL_SCSI,
BLOCK,
SAS;

}
