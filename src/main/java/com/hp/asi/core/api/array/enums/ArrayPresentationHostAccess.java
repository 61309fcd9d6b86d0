package com.hp.asi.core.api.array.enums;

/**
 * Array presentation host access. NOT_PRESENTED, DISABLED_VIA_STORAGENAVIGATOR
 * and NO_ACCESS are HPXP specific. DISABLED_AS_SVOL is HPXP specific and it
 * indicates the SVOL disk cannot be presented to the port path.
 * 
 */
public enum ArrayPresentationHostAccess {

	/**
	 * The last four constants are the HP XP specific ones named above. The first five are not
	 * marked so.
	 */
	READ_WRITE, READ_ONLY, WRITE_ONLY, NO_SCSI_INQUIRY, SIZE_0_CAPACITY, DISABLED_AS_SVOL, NOT_PRESENTED, DISABLED_VIA_STORAGENAVIGATOR, NO_ACCESS;

}
