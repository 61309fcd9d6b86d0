package com.hp.asi.core.api.remote;

/**
 * This interface defines a way for an application to connect to a host and to invoke commands.  This implementation
 * is used for interactive and non interactive type of command execution.
 */

public interface Shell {
	
	/**
	 * This method is used for interactive shell type execution that requires that input and response be controlled
	 * via a heuristic.
	 * @param command the command to be executed
	 * @param info the info object that controls how 
	 * @return the information read from the connection
	 * @throws ShellException if there is a problem executing the commands
	 * @see ExecInfo
	 */
	
	public String exec(String command, ExecInfo info) throws ShellException ;
	
	/**
	 * This method is used for batch type shell execution where input and response happens in a single execution.  This type of
	 * shell does not support interactive commands
	 * @param command the command to be executed
	 * @return the information read from the connection
	 * @throws ShellException if there is a problem executing the commands
	 * @throws SSHTimedOutException thrown when a commands doesn't end with exit status code
	 */

	public SSHResult shellExec(String command, long timeout_ms) throws ShellException, SSHTimedOutException;

    /**
     * This method is used for batch type shell execution where input and response happens in a
     * single execution. This type of shell does not support interactive commands
     * @param command the command to be executed
     * @return the information read from the connection
     * @throws ShellException if there is a problem executing the commands
     * @throws SSHTimedOutException thrown when a commands doesn't end with exit status code
     */

    public SSHResult sessionExec(String command, long timeout_ms)
            throws ShellException, SSHTimedOutException;

	/**
	 * This method is used to safely determine if the shell is still in use or if a shell has been exited via the exit method.
	 * A shell can become inactive if the client exits or if there is an problem in the stream. @see exit
	 * @return true if the shell is safe to use and false if it is not
	 */
	
	public boolean isActive();
	
	/**
	 * This method is used to safely cause the shell to shutdown. If this method is used the object must be considered to be
	 * expired and no longer usable.  Calling any method on an inactive shell will cause ShellExceptions to be thrown. A shell can become inactive if 
	 * the client exits or if there is an problem in the stream. @see isActive.  calling this method should result in the shell isActive
	 * to return false upon subsequent calls.
	 * @return an indication of status for the processed refresh; 0 = success non-zero indicates that unsafe means or destructive means were used.
	 */
	
	public int exit();
	
	
	/**
	 * Shell objects require resources when created as a result when they no longer needed they should be 
	 * disposed of properly.  Dispose will sever any connection associations and clear any system level references that are held.
	 */
	
	public void dispose();
	
	/**
	 * Get the connection that was used to build the shell
	 * @return the connection 
	 */
	
	public Connection getConnection();

}
