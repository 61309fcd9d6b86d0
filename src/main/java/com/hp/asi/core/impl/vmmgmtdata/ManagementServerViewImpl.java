package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.ManagementServerView;

/**
 * A management server of a storage array as shown to the client: name, URL and status (the
 * ACTIVE or PASSIVE text the caller sets).
 */
public class ManagementServerViewImpl implements ManagementServerView {

    private static final long serialVersionUID = 7000L;
    private String serverName;
    private String serverURL;
    private String serverStatus;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getServerStatus() {
        return serverStatus;
    }

    public void setServerStatus(String serverStatus) {
        this.serverStatus = serverStatus;
    }
}
