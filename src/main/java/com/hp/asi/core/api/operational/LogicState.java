package com.hp.asi.core.api.operational;

/**
 * The enum LogicState contains all the states for the OSE Operational Logic
 * state machine.  
 *
 */
public enum LogicState {
    /**
     * Receive Request
     */
	RequestState("State 0", "Receive Request State"),

    /**
     * Validate the requested validation operation
     */
	ValidationState("State 1", "Validation State"),

    /**
     * Get Access to the necessary devices (array and host)
     */
	DeviceAccessState("State 2", "Device Access State"),

    /**
     * Establish traceability of requested resources to worksheets
     * for authorization and security control
     */
	DeviceVisibilityState("State 3", "Device Visibility State"),

    /**
     * Change the target host configuration to present the vdisks
     */
	PrePresentState("State 4", "Pre-Present State"),

    /**
     * Close all ssh connections that were opened during access
     */
	CleanupState("State 5", "Cleanup State"),

    /**
     * Present vdisks to the correct location on host
     */
	PresentationState("State 6", "Host Presentation State"),

    /**
     * Mount vdisks as the correct filesystem on host
     */
	MountState("State 7", "Host Mount State"
			),

    /**
     * Undo the vdisk presentation operation on the host
     */
	RollbackPresentationState("State 8", "Rollback Presentation State"),

    /**
     * Undo the vdisk mount operation on the host
     */
	RollbackMountState("State 9", "Rollback Mount State"),

    /**
     * Unmount the vdisks on the host
     */
	UnmountState("State 10", "Host Unmount State"),

    /**
     * Unpresent the vdisks on the host
     */
	UnpresentState("State 11", "Host Unpresent State"),

    /**
     * Undo the vdisk unmount operation on the host
     */
	RollbackUnmountState("State 12", "Rollback Unmount State"),

    /**
     * Undo the vdisk unpresent operation on the host
     */
	RollbackUnpresentState("State 13", "Rollback Unpresent State"),

    /**
     * Operation failed, rollback not successful
     */
	ErrorState("State 14", "Error State"),

    /**
     * Operation successful
     */
	SuccessState("State 15", "Success State"),

    /**
     * The clone operation from Synchronous New Clone
     */
    CloneState("State 16", "Clone State"),

    /**
     * The undo clone operation from Synchronous New Clone
     */
    RollbackCloneState("State 17", "Rollback Clone State");

	/**
	 * The location of the state on the machine
	 */
	private String stateNumber = null;

	/**
	 * A brief description of the state
	 */
	private String description = null;

	/**
	 * Instantiates a new logic state with the given state number
	 * and description
	 * 
	 * @param stateNum
	 *            the position on the state machine where this state belongs
	 * @param desc
	 *            a brief description of the state
	 */
	LogicState(final String stateNum, final String desc) {

		// Labels run from "State 0" to "State 17" in declaration order, so each constant's
		// ordinal() matches the number in its label. A constant inserted out of place would break
		// that match.
		this.stateNumber = stateNum;
		this.description = desc;
	}

	/**
	 * Get the state number of this state
	 * 
	 * @return the state number
	 */
	public String getStateNumber() {

		// Returns the label text, such as "State 6", not a number. It has to be parsed before it
		// can be compared numerically.
		return this.stateNumber;
	}

	/**
	 * Get the description of this state
	 * 
	 * @return the state description
	 */
	public String getDescription() {

		// Returns human-readable text meant for display or logs. No code should branch on it.
		return this.description;
	}
}
