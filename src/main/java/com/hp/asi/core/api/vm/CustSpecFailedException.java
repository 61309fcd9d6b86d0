/*
 * Checked exception under VException, so a VException catch covers it; its constructors forward
 * message and cause and add no state.
 */
package com.hp.asi.core.api.vm;

public class CustSpecFailedException  extends VException{
	
	private static final long serialVersionUID = 1L;

    	public CustSpecFailedException(){
    		super();
    	}
    	
    	public CustSpecFailedException(String message){
    		super(message);
    	}
    	
    	public CustSpecFailedException(Throwable t){
    		super(t);
    	}
    	
    	public CustSpecFailedException(String message, Throwable t){
    		super(message,t);
    	}  	
}
