/*
 * Stand-in for a host of the host provider (Host): runs scripts on a host over SSH, copying their
 * files there by SFTP first, through the remote execution factory and remote transfer registered
 * on FactoryAccess. See SSHHostFactory.
 */
package com.hp.asi.stubs.host;

import com.hp.asi.core.api.host.Host;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.Connection;
import com.hp.asi.core.api.remote.RemoteExecutionFactory;
import com.hp.asi.core.api.remote.RemoteTransfer;
import com.hp.asi.core.api.remote.SSHResult;
import com.hp.asi.core.api.remote.SSHTimedOutException;
import com.hp.asi.core.api.remote.Shell;
import com.hp.asi.core.api.remote.ShellException;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.Encryptor;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * A host reached by its name over SSH, logging in with the credentials each call is given.
 */
class SSHHost implements Host
{
    private final String hostname;

    SSHHost(String hostname)
    {
        this.hostname = hostname;
    }

    /**
     * Copies the files into the login directory of the user under their own names, then runs the
     * command there. The command runs in a subshell whose exit status becomes the result's return
     * code; a non-zero status is also written to the error output.
     */
    public SSHResult runScript(List<File> files, String command, String username, String password, long timeoutMillis)
        throws HostCommunicationException, SSHTimedOutException
    {
        String clearPassword = decrypt(password);
        RemoteTransfer transfer = FactoryAccess.getInstance().getRemoteTransfer();
        for (File file : files)
        {
            try
            {
                transfer.putFile(hostname, username, clearPassword, file.getPath(), file.getName());
            }
            catch (Exception e)
            {
                throw new HostCommunicationException("Copying " + file.getName() + " to the host " + hostname + " failed.", e);
            }
        }
        return run("(" + command + "); rc=$?; if [ $rc -ne 0 ]; then echo \"exit status $rc\" >&2; fi; exit $rc",
            username, clearPassword, timeoutMillis);
    }

    /**
     * Logs in and runs the command in a session of its own.
     *
     * @param clearPassword the password in clear text
     * @throws HostCommunicationException if the host cannot be reached or refuses the login
     */
    SSHResult run(String command, String username, String clearPassword, long timeoutMillis)
        throws HostCommunicationException, SSHTimedOutException
    {
        RemoteExecutionFactory factory = FactoryAccess.getInstance().getRemoteExecution();
        Connection connection = null;
        Shell shell = null;
        try
        {
            // The system is not known before the login; sessions run alike on every non-Windows host.
            connection = factory.createConnection(factory.createConnectionInfo(hostname, username, clearPassword,
                HostOperatingSystem.UNKNOWN));
            shell = connection.createShell();
            return shell.sessionExec(command, timeoutMillis);
        }
        catch (ShellException e)
        {
            // The cause keeps its own cause, e.g. an UnknownHostException for a name that does not resolve.
            throw new HostCommunicationException("The host " + hostname + " could not be reached as " + username + ": "
                + e.getMessage(), e);
        }
        finally
        {
            if (shell != null)
            {
                shell.dispose();
            }
            if (connection != null)
            {
                connection.dispose();
            }
        }
    }

    /**
     * @param password a password encrypted with the Encryptor
     */
    static String decrypt(String password) throws HostCommunicationException
    {
        try
        {
            return Encryptor.getInstance().decrypt(password);
        }
        catch (GeneralSecurityException | NumberFormatException e)
        {
            throw new HostCommunicationException("The password for the host could not be decrypted.", e);
        }
    }
}
