/*
 * Checked VException subtype declared by most methods of VFactory, VCenter and VDatacenter; its
 * constructors only forward message and cause.
 */
package com.hp.asi.core.api.vm;

public class VConnectionFailureException extends VException {
	
	private static final long serialVersionUID = 1L;

    	public VConnectionFailureException(){
    		super();
    	}
    	
    	public VConnectionFailureException(String message){
    		super(message);
    	}
    	
    	public VConnectionFailureException(Throwable t){
    		super(t);
    	}
    	
    	public VConnectionFailureException(String message, Throwable t){
    		super(message,t);
    	}  	
}
