package com.hp.asi.core.api.config.si.storage;

import java.io.Serializable;

/**
 * Represents a management server and the relevant configuration information
 * that is needed for analysis.
 */
public class CfgStorageMgmtServer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serverName;
	private String serverIP;
	private String url;
	
	/**
	 * No equals or hashCode is defined. serverIP and url are plain strings and are not parsed or
	 * checked here.
	 */
	public CfgStorageMgmtServer(String serverName, String serverIP, String url) {
		super();
		this.serverName = serverName;
		this.serverIP = serverIP;
		this.url = url;
	}

	public String getServerIP() {
		return serverIP;
	}

	public String getUrl() {
		return url;
	}

	public String getServerName() {
		return serverName;
	}

}
