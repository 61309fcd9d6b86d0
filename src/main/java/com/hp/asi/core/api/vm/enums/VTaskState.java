/*
 * Names the task states; getName returns the lowercase string, such as "queued", while name()
 * still returns "QUEUED".
 */
package com.hp.asi.core.api.vm.enums;

public enum VTaskState {

	RUNNING("running"),
	ERROR("error"),
	QUEUED("queued"),
	SUCCESS("success");


	private String name;
	private VTaskState (String name){
		this.name=name;
	}

	public String getName(){
		return this.name;
	}
	
}
