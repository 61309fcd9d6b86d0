/*
 * Pairs each managed object kind with a type string, e.g. HOST with "HostSystem", which getMorType
 * returns.
 */
package com.hp.asi.core.api.vm.enums;

public enum VMobType {

HOST("HostSystem"),
VM("VirtualMachine"),
DATASTORE("Datastore"),
DATACENTER ("Datacenter"),
DOMAIN ("ComputeResource"); 

private String morType;
/**
 * If the argument is null, the constructor stores the constant's own toString() instead, so
 * getMorType does not return null.
 */
private VMobType(String morType){
  if (morType == null)
    this.morType = this.toString();
  else
   this.morType = morType;
}

public String getMorType(){
  return this.morType;
}

}
