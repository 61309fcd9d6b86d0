package com.hp.asi.core.api.host;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;

import java.util.List;

/**
 * Access to the hosts of the operating systems a provider supports. Several factories may be
 * registered; callers skip those whose getSupportedSystems does not list the host's system.
 */
public interface HostFactory {

    List<HostOperatingSystem> getSupportedSystems();

    /**
     * Logs into the host and returns its own (physical) name.
     *
     * @return the physical hostname, or null if this factory does not know the host
     */
    String getPhysicalHostname(String hostname, String username, String password)
        throws HostCommunicationException;

    /**
     * @param hostname the physical hostname, as returned by getPhysicalHostname
     * @return the host, or null if it does not exist
     */
    Host getHost(String hostname) throws HostCommunicationException;

    /**
     * @return the host logged into with these credentials, or null if this factory does not know
     * the host
     */
    ManagedHost getManagedHost(String hostname, String username, String password)
        throws HostCommunicationException;
}
