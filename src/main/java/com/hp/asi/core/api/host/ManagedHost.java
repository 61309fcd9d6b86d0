package com.hp.asi.core.api.host;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;

/**
 * A host logged into with its credentials, as returned by HostFactory.getManagedHost.
 */
public interface ManagedHost {

    /**
     * The host's own name, which may differ from the name or address it was reached by.
     */
    String getPhysicalName();

    HostOperatingSystem getOS();
}
