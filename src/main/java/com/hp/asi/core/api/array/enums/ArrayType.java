package com.hp.asi.core.api.array.enums;

/**
 * Array type enumeration.
 * 
 */
public enum ArrayType {

	
	/**
	 * HP_LEFTHAND uses the same text for both names, and HP_P10000 shows as "HP 3PAR". Names do
	 * not follow the constant names.
	 */
	HP_XP("HP XP", "XP"), HP_EVA("HP EVA", "EVA"), HP_MSA(
			"HP MSA", "MSA"), HP_LEFTHAND("HP LEFTHAND", "HP LEFTHAND"), HP_P2000(
							"HP P2000", "P2000"), HP_P9000(
					"HP P9000", "P9000"), HP_P10000(
							"HP 3PAR", "3PAR");

	private final String fullName;
	private final String shortName;

	private ArrayType(String fullName, String shortName) {
		this.fullName = fullName;
		this.shortName = shortName;
	}

	/**
	 * get shortname for the enum specification
	 * 
	 * @return the short name
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * get full name for the enum specification
	 * 
	 * @return the full name
	 */
	public String getFullName() {
		return fullName;
	}
}
