/*
 * Checked exception under VException, so a VException catch also covers it; its four constructors
 * forward message and cause unchanged.
 */
package com.hp.asi.core.api.vm;

public class DeleteDatastoreFailedException extends VException{
	
	private static final long serialVersionUID = 1L;

    	public DeleteDatastoreFailedException(){
    		super();
    	}
    	
    	public DeleteDatastoreFailedException(String message){
    		super(message);
    	}
    	
    	public DeleteDatastoreFailedException(Throwable t){
    		super(t);
    	}
    	
    	public DeleteDatastoreFailedException(String message, Throwable t){
    		super(message,t);
    	}
    	
}
