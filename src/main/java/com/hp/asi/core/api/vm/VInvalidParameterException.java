package com.hp.asi.core.api.vm;

import java.util.HashMap;
import java.util.Map;

public class VInvalidParameterException extends VException {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty rather than null. The getter returns null only after a null map is set.
	 */
	private Map<String, String> invalidParamNametoMsg = new HashMap<String, String>();

	public VInvalidParameterException() {
	}

	public VInvalidParameterException(String message) {
		super(message);
	}

	/**
	 * The cause goes into the message text and is also chained as the cause. A null cause gives "Invalid parameter: null".
	 */
	public VInvalidParameterException(Throwable cause) {
		super("Invalid parameter: " + cause, cause);
	}

	public VInvalidParameterException(String message, Throwable cause) {
		super(message, cause);
	}

	public VInvalidParameterException(String message, Map<String, String> invalidParamNametoMsg) {
		super(message);
		setInvalidParamNametoMsg(invalidParamNametoMsg);
	}

	/**
	 * Stores the given reference, not a copy, so later changes to the caller's map show through
	 * the getter.
	 */
	public void setInvalidParamNametoMsg(Map<String, String> invalidParamNametoMsg) {
		this.invalidParamNametoMsg = invalidParamNametoMsg;
	}

	public Map<String, String> getInvalidParamNametoMsg() {
		return invalidParamNametoMsg;
	}

}
