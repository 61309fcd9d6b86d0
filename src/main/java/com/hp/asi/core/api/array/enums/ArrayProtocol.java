package com.hp.asi.core.api.array.enums;

//this enum indicates the protocol used by the array.
public enum ArrayProtocol {

	/**
	 * Only three protocols, and no constant stands for an unknown or mixed one.
	 */
	FC, ISCSI, SAS;

}
