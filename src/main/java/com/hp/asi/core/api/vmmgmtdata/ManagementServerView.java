/*
 * Describes a management server by name, URL and status string; StorageArrayView returns these in
 * its list of management servers.
 */
package com.hp.asi.core.api.vmmgmtdata;

import java.io.Serializable;

public abstract interface ManagementServerView extends Serializable {

	public abstract String getServerName();

	public abstract String getServerURL();

	public abstract String getServerStatus();
	
}
