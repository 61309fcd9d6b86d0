/*
 * Checked VException subtype declared by VFactory.deleteVM next to its boolean result; its
 * constructors forward message and cause.
 */
package com.hp.asi.core.api.vm;

public class CannotDeleteVMException extends VException{

	private static final long serialVersionUID = 1L;

	public CannotDeleteVMException() {
		super();
	}
	
	public CannotDeleteVMException(String message){
		super(message);
	}
	
	public CannotDeleteVMException(Throwable t){
		super(t);
	}
	
	public CannotDeleteVMException(String message, Throwable t){
		super(message,t);
	}
}
