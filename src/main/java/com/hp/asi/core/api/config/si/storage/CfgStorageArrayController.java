/*
 * Links one controller's id and name to the identifier and name of the array it belongs to, as a
 * serializable holder that exposes only getters.
 */
package com.hp.asi.core.api.config.si.storage;

import java.io.Serializable;

/**
 * One array can have several controller. 
 * {@link CfgStorageArrayController} maps each of the controllers to its array.
 */
public class CfgStorageArrayController implements Serializable  {
	
	private static final long serialVersionUID = 1L;

	private String controllerId;
	private String controllerName;
	private String arrayIdentifier;
	private String arrayName;
	
	/**
	 * equals and hashCode are not overridden, so two controllers built from the same four values
	 * are unequal unless they are the same instance.
	 */
	public CfgStorageArrayController(String controllerId,
			String controllerName, String arrayIdentifier, String arrayName) {
		super();
		this.controllerId = controllerId;
		this.controllerName = controllerName;
		this.arrayIdentifier = arrayIdentifier;
		this.arrayName = arrayName;
	}


	public String getControllerId() {
		return controllerId;
	}


	public String getControllerName() {
		return controllerName;
	}


	public String getArrayIdentifier() {
		return arrayIdentifier;
	}


	public String getArrayName() {
		return arrayName;
	}
	

}
