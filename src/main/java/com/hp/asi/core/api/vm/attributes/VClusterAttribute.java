/*
 * Lists cluster attribute keys; getAttribute returns the stored string, such as "hostNames" for
 * HOSTNAMES, not the uppercase text that name() gives.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VClusterAttribute {

	VCLUSTERNAME("vclusterName"),
	DATACENTERNAME("datacenterName"),
	HOSTNAMES("hostNames"),
	GUESTNAMES("guestNames");
	
	private String attribute;

	private VClusterAttribute(String attribute) {
		this.attribute = attribute;
	}
	
	public String getAttribute(){
		return attribute;
	}
	
}
