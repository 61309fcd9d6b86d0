/*
 * Stand-in for the host provider of the managed hosts (HostFactory): the hosts that custom job
 * steps and the Physical Host query reach. It does the real work over SSH, through the remote
 * execution factory and the remote transfer registered on FactoryAccess (the project's
 * SSHRemoteExecFactory and SFTPTransferImpl). Passwords arrive as the configuration stores
 * encrypted parameters: encrypted with the project's Encryptor.
 */
package com.hp.asi.stubs.host;

import com.hp.asi.core.api.host.Host;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.HostFactory;
import com.hp.asi.core.api.host.ManagedHost;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.SSHResult;
import com.hp.asi.core.api.remote.SSHTimedOutException;

import java.util.Arrays;
import java.util.List;

/**
 * Hosts that accept SSH logins by password and answer the commands hostname and uname -s.
 */
public class SSHHostFactory implements HostFactory
{
    /**
     * Time allowed for the commands that read a host's name and operating system.
     */
    private static final long COMMAND_TIMEOUT = 60000;

    private static SSHHostFactory instance = null;

    public static synchronized SSHHostFactory getInstance()
    {
        if (instance == null)
        {
            instance = new SSHHostFactory();
        }
        return instance;
    }

    private SSHHostFactory()
    {
    }

    /**
     * The systems whose uname -s answer is their short name.
     */
    public List<HostOperatingSystem> getSupportedSystems()
    {
        return Arrays.asList(HostOperatingSystem.LINUX, HostOperatingSystem.HPUX, HostOperatingSystem.AIX);
    }

    public String getPhysicalHostname(String hostname, String username, String password)
        throws HostCommunicationException
    {
        return getManagedHost(hostname, username, password).getPhysicalName();
    }

    /**
     * The host is reached only when a script runs on it.
     */
    public Host getHost(String hostname)
    {
        return new SSHHost(hostname);
    }

    /**
     * Logs in and reads the host's own name (hostname) and its operating system (uname -s, one of
     * the supported systems by short name, else UNKNOWN).
     */
    public ManagedHost getManagedHost(String hostname, String username, String password)
        throws HostCommunicationException
    {
        SSHResult result;
        try
        {
            result = new SSHHost(hostname).run("hostname; uname -s", username, SSHHost.decrypt(password), COMMAND_TIMEOUT);
        }
        catch (SSHTimedOutException e)
        {
            throw new HostCommunicationException("The host " + hostname + " did not answer in time.", e);
        }
        List<String> lines = result.getOutput();
        if (lines.size() < 2)
        {
            throw new HostCommunicationException("The host " + hostname + " did not tell its name and system: "
                + result.getOutputAsString() + result.getErrorOutputAsString());
        }
        HostOperatingSystem os = HostOperatingSystem.UNKNOWN;
        for (HostOperatingSystem supported : getSupportedSystems())
        {
            if (supported.getShortName().equals(lines.get(1).trim()))
            {
                os = supported;
            }
        }
        return new SSHManagedHost(lines.get(0).trim(), os);
    }
}
