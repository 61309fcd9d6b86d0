/*
 * Maps host bus adapter attributes (device, port WWN, IP address, port speed, owning host,
 * protocol) to their key strings; the key for HOSTNAME is "hostName", with a capital N.
 */
package com.hp.asi.core.api.vm.attributes;

public enum VHostBusAdapterAttribute {


DEVICENAME("deviceName"),
PORTWWN("portWWN"),
IPADDRESS("ipAddress"),
PORTSPEED("portSpeed"),
HOSTNAME("hostName"),
PROTOCOL("protocol");

private String attribute;

private VHostBusAdapterAttribute(String attribute){
  this.attribute = attribute;
}

public String getAttribute(){
  return this.attribute;
}

}
