/*
 * Checked exception under VException, so a VException catch also covers it; its four constructors
 * forward message and cause to the superclass.
 */
package com.hp.asi.core.api.vm;

    public class CannotCloneSessionException extends VException {
    	
	private static final long serialVersionUID = 1L;

    	public CannotCloneSessionException(){
    		super();
    	}
    	
    	public CannotCloneSessionException(String message){
    		super(message);
    	}
    	
    	public CannotCloneSessionException(Throwable t){
    		super(t);
    	}
    	
    	public CannotCloneSessionException(String message, Throwable t){
    		super(message,t);
    	}
    	
}
