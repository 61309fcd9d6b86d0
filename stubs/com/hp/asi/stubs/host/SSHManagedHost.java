/*
 * Stand-in for a host of the host provider (ManagedHost): a host logged into over SSH, with the
 * name and operating system it reported. See SSHHostFactory.
 */
package com.hp.asi.stubs.host;

import com.hp.asi.core.api.host.ManagedHost;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;

/**
 * The name and operating system a host reported at login.
 */
class SSHManagedHost implements ManagedHost
{
    private final String physicalName;

    private final HostOperatingSystem os;

    SSHManagedHost(String physicalName, HostOperatingSystem os)
    {
        this.physicalName = physicalName;
        this.os = os;
    }

    public String getPhysicalName()
    {
        return physicalName;
    }

    public HostOperatingSystem getOS()
    {
        return os;
    }
}
