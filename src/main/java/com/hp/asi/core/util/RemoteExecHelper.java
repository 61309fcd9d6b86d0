package com.hp.asi.core.util;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.Connection;
import com.hp.asi.core.api.remote.ConnectionInfo;
import com.hp.asi.core.api.remote.ExecInfo;
import com.hp.asi.core.api.remote.RemoteExecutionFactory;
import com.hp.asi.core.api.remote.Shell;
import com.hp.asi.core.api.remote.ShellException;
import com.hp.asi.core.impl.operational.FactoryAccess;

import java.util.List;

/**
 * This class provides common code for executing commands on a remote system.
 */
public class RemoteExecHelper {

    /**
     * Execute a series of commands and return the resulting value.
     * @param host The IP address or hostname of the remote host
     * @param userName The username credential used to connect to the host.
     * @param password The password credential used to connect to the host.
     * @param os The operating system of the remote host.
     * @param commands The list of commands to run.
     * @return The resulting output.
     * @throws ShellException
     */
    public String exec(String host, String userName, String password, HostOperatingSystem os, List<String> commands)
            throws ShellException {
        RemoteExecutionFactory factory = FactoryAccess.getInstance().getRemoteExecution();
        Connection connection = null;
        Shell shell = null;
        // Preallocates 8192 chars. trimToSize later shrinks the capacity to the collected length.
        StringBuilder results = new StringBuilder(8192);
        ConnectionInfo info = factory.createConnectionInfo(host, userName, password, os);
        ExecInfo execInfo = factory.createExecInfo();
        try {
            connection = factory.createConnection(info);
            shell = connection.createShell();
            for (String command : commands) {
                // Outputs are concatenated in command order with no separator between them. The
                // first ShellException skips the remaining commands and propagates after cleanup.
                results.append(shell.exec(command, execInfo));
            }
            results.trimToSize();
        } finally {
            // Cleanup runs even on failure. The shell is exited and disposed before its
            // connection. The null checks cover a failure in createConnection or createShell.
            if (shell != null) {
                shell.exit();
                shell.dispose();
            }
            if (connection != null) {
                connection.dispose();
            }
        }
        return results.toString();
    }

    /**
     * Execute a series of commands and return the resulting value.
     * @param info The connection info for the remote host.
     * @param execInfo the execution metadata for running commands on the remote host.
     * @param commands The list of commands to run.
     * @return The resulting output.
     * @throws ShellException
     */
    public String exec(ConnectionInfo info, ExecInfo execInfo, List<String> commands)
            throws ShellException {
        RemoteExecutionFactory factory = FactoryAccess.getInstance().getRemoteExecution();
        Connection connection = null;
        Shell shell = null;
        StringBuilder results = new StringBuilder(8192);
        try {
            connection = factory.createConnection(info);
            shell = connection.createShell();
            for(String command : commands){
                // As above, outputs are joined without a separator, and the first ShellException
                // stops the loop.
                results.append(shell.exec(command, execInfo));
            }
            results.trimToSize();
        }finally{
            // The shell is released before the connection it was created from.
            if (shell != null) {
                shell.exit();
                shell.dispose();
            }
            if (connection != null) {
                connection.dispose();
            }
        }
        return results.toString();
    }

    /** Splits the output of running a series of OS commands into individual lines of output.
     * @param output - The text of the OS command output.
     * @return The list of lines.
     */
    public static String[] splitResults(String output) {
        final String carriageReturnNewLine = "\r\n";
        final String[] results;
        final String newLine;
        // If any CRLF appears, the whole output is split on CRLF only, so lines ending in a lone
        // "\n" stay joined. Output must not be null.
        if (output.contains(carriageReturnNewLine)) {
            newLine = carriageReturnNewLine;
        } else {
            newLine = "\n";
        }
        // split drops trailing empty strings. Example: "a\r\nb\r\n" gives ["a", "b"], and "" gives
        // [""].
        results = output.split(newLine);
        return results;
    }
}
