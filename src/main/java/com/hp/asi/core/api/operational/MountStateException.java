package com.hp.asi.core.api.operational;

/**
 * The MountStateException is used to specify if a problem occurred when
 * saving disks to host information.
 *
 */
public class MountStateException extends Exception {

	/** Needed for Serializable interface */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new mount state exception
	 */
	public MountStateException(String string) {
		// Carries only a message; no cause is chained.
		super(string);
	}

}
