package com.hp.asi.core.api.array.enums;

/**
 * Array SCSI product id.
 * 
 */
public enum ArraySCSIProductId {

	/**
	 * Only these eleven ids exist. ArrayModel lists more, e.g. HSV220 has no product id here.
	 */
	HSV100, HSV200, HSV210, HSV300, HSV400, HSV450, HSV340, HSV360, LEFTHAND, F400, P2000;

}
