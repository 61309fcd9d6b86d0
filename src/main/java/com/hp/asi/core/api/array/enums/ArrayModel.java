/*
 * Enumerates array models, each fixed at construction to a display label that getDisplayName
 * returns. The constant names follow Java identifier rules, while the labels carry the spaces and
 * slashes used for display.
 */
package com.hp.asi.core.api.array.enums;

/**
 * Array model enumeration.
 * 
 */
public enum ArrayModel {

	HSV100 ("HSV100"), 
	HSV200("HSV200"),
	HSV210("HSV210"), 
	HSV220("HSV220"), 
	HSV300("HSV300"),
	HSV340("HSV340"), 
	HSV360("HSV360"),
	HSV400("HSV400"),
	HSV450("HSV450"),

	/**
	 * A grouped label lets one constant cover several hardware models, as this one joins four, so
	 * a label does not always name a single device.
	 */
	HP_EVA_3000_5000("HP EVA 3000/5000"),
	HP_EVA_4X00_6X00("HP EVA 4000/6000/4100/6100"),
	HP_EVA_8X00("HP EVA 8000/8100"),
	HP_EVA_4400("HP EVA 4400"),
	HP_EVA_6400("HP EVA 6400"),
	HP_EVA_8400("HP EVA 8400"), 

	HP_P6300("HP P6300"), 
	HP_P6500("HP P6500"),

	XP10000("HP XP10000"),
	XP12000("HP XP12000"), 
	XP20000("HP XP20000"),
	XP24000("HP XP24000"),
	P9500("HP P9500"),

	HP_MSA_2312FC("HP MSA2312fc"), 
	HP_MSA_2324FC("HP MSA2324fc"),
	HP_MSA_2312I("HP MSA2312i"),
	HP_MSA_2324I("HP MSA2324i"),		
	HP_MSA_2312SA("HP MSA2312sa"), 
	HP_MSA_P2000FCISCSI_COMBO("HP P2000G3 FC/iSCSI"),
	HP_MSA_P2000FC("HP P2000 G3 FC"),
	HP_MSA_P2000SA("HP P2000 G3 SAS"),
	HP_MSA_P2000I("HP P2000 G3 iSCSI"),
	HP_MSA_2324SA("HP MSA2324sa"),

	HP_LH_P4000("HP P4000"),

	HP_P10000_F200("HP P10000 F200"), 
	HP_P10000_F400("HP P10000 F400"),
	HP_P10000_F800("HP P10000 F800"), 
	HP_P10000_E400("HP P10000 E400"),
	HP_P10000_E800("HP P10000 E800"), 
	HP_P10000_S400("HP P10000 S400"),
	HP_P10000_S800("HP P10000 S800"), 
	HP_P10000_T400("HP P10000 T400"),
	HP_P10000_T800("HP P10000 T800"), 
	HP_P10000_V400("HP P10000 V400"),
	HP_P10000_V800("HP P10000 V800");

	/**
	 * Final and assigned only in the constructor, so each label stays fixed for its constant.
	 */
	private final String displayName;

	private ArrayModel(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}


}
