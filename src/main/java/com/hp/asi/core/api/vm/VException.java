/*
 * Root checked exception for the vm package; its four constructors pass message and cause straight
 * to Exception, and every VException subtype here delegates to them.
 */
package com.hp.asi.core.api.vm;

public class VException extends Exception {
	
	private static final long serialVersionUID = 1L;

    /**
     * Default constructor for a VException. Calls super.
     */
	public VException(){
		super();
	}
	
	public VException(String message){
		super(message);
	}
	
	public VException(Throwable t){
		super(t);
	}
	
	public VException(String message, Throwable t){
		super(message,t);
	}
}
