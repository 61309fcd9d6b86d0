/*
 * A subtype of VConnectionFailureException, so code that catches connection failures also receives
 * it; each constructor forwards to the matching parent constructor.
 */
package com.hp.asi.core.api.vm;

public class VVCenterServerNotReachableException extends
		VConnectionFailureException {

	private static final long serialVersionUID = 1L;

	public VVCenterServerNotReachableException() {
	}

	public VVCenterServerNotReachableException(String message) {
		super(message);
	}

	public VVCenterServerNotReachableException(Throwable cause) {
		super(cause);
	}

	public VVCenterServerNotReachableException(String message, Throwable cause) {
		super(message, cause);
	}
}
