package com.hp.asi.core.api.vm;

/**
 * This exception holds the implementation, or lack thereof, of modification of a vdatastore object.
 *
 */
public class CannotModifyDatastoreException extends VException{

	private static final long serialVersionUID = 1L;

	/**
	 * Declared by VDatastore.expandDatastore. Being a VException, it is also caught by a
	 * VException handler.
	 */
	public CannotModifyDatastoreException(){
		super();
	}
	
	public CannotModifyDatastoreException(String message){
		super(message);
	}
	
	public CannotModifyDatastoreException(Throwable t){
		super(t);
	}
	
	public CannotModifyDatastoreException(String message, Throwable t){
		super(message,t);
	}
}
