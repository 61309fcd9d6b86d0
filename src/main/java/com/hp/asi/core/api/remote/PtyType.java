package com.hp.asi.core.api.remote;

/**
 * This enum is used to denote the type of console emulation to used for a shell 
 */

public enum PtyType {

	/**
	 * getType returns this lowercase name as the terminal setting for the spawned shell.
	 */
	PTY_VT100("vt100"),

	PTY_VT102("vt102"),

	PTY_VT220("vt220");

	/**
	 * Always overwritten by the constructor.
	 */
	private String type = "";

	/**
	 * constructor for enum
	 * @param type the type of emulated console to be used
	 */
	
	private PtyType(String type) {
		this.type = type;
	}

	/**
	 * get the pty setting to use for the spawned  shell
	 * @return the emulated console setting 
	 */
	
	public String getType() {
		return type;
	}

}
