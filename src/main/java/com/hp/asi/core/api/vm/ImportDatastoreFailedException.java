/*
 * Checked exception under VException, so a VException catch also covers it; its four constructors
 * forward message and cause unchanged.
 */
package com.hp.asi.core.api.vm;

public class ImportDatastoreFailedException extends VException{
	
	private static final long serialVersionUID = 1L;

    	public ImportDatastoreFailedException(){
    		super();
    	}
    	
    	public ImportDatastoreFailedException(String message){
    		super(message);
    	}
    	
    	public ImportDatastoreFailedException(Throwable t){
    		super(t);
    	}
    	
    	public ImportDatastoreFailedException(String message, Throwable t){
    		super(message,t);
    	}
    	
}
