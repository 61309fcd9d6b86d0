package com.hp.asi.core.api.host;

import com.hp.asi.core.api.remote.SSHResult;
import com.hp.asi.core.api.remote.SSHTimedOutException;

import java.io.File;
import java.util.List;

/**
 * A physical host on which commands and scripts are run.
 */
public interface Host {

    /**
     * Copies the files to the host and runs the command there as the given user.
     *
     * @param files the files to copy to the host before the command runs
     * @param command the command to run
     * @param username the user to log in as
     * @param password the user's password
     * @param timeoutMillis time allowed for the command, in milliseconds
     * @return the output and exit status of the command
     * @throws HostCommunicationException if the host cannot be reached or the copy fails
     * @throws SSHTimedOutException if the command does not end in time
     */
    SSHResult runScript(List<File> files, String command, String username, String password, long timeoutMillis)
        throws HostCommunicationException, SSHTimedOutException;
}
