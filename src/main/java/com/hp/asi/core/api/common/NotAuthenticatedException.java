package com.hp.asi.core.api.common;

//The NotAuthenticatedException should be thrown whenever a user attempts to call a method whose operation requires authentication
public class NotAuthenticatedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The no-argument form uses a fixed English message, not a looked-up international string.
	 */
	public NotAuthenticatedException() {
        super("This method can not be called until authentication is successfully completed");
    }

    public NotAuthenticatedException(String m) {
        super(m);
    }
    
    public NotAuthenticatedException(String m, Throwable t) {
        super(m,t);
    }

}
