package com.hp.asi.core.api.array.enums;

/**
 * Array raid level.
 * 
 */
public enum ArrayRAIDLevel {

	/**
	 * RAID_0 follows RAID_6, so ordinal order is not numeric RAID order.
	 */
	RAID_1, RAID_3, RAID_5, RAID_6,RAID_0, RAID_10,RAID_50,NRAID,RAID_5_4D1P,
	// EVA RAID levels
	VRAID0, VRAID1, VRAID5, VRAID6,
	// MSA RAID levels
	RAID_1_1D1D,RAID_1_2D2D,RAID_1_4D4D,RAID_5_3D1P,RAID_5_7D1P,RAID_6_6D2P,RAID_5_14D2P,RAID_5_28D4P,
	NETWORK_RAID_0, NETWORK_RAID_5,NETWORK_RAID_10,NETWORK_RAID_6,NETWORK_RAID_10_1,NETWORK_RAID_10_2,
	// used when raid level is none of the above
	UNKNOWN_RAID_TYPE;

}
