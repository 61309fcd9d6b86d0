package com.hp.asi.core.impl.vmmgmtdata;

import com.hp.asi.core.api.vmmgmtdata.HBAView;

/**
 * A host bus adapter as shown to the client: device name, port WWN, protocol and host name, each
 * kept as the string that was set.
 */
public class HBAViewImpl implements HBAView {

    private static final long serialVersionUID = 3000L;
    private String deviceName;
    private String deviceType;
    private String deviceWWN;
    private String hostName;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceWWN() {
        return deviceWWN;
    }

    public void setDeviceWWN(String deviceWWN) {
        this.deviceWWN = deviceWWN;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
