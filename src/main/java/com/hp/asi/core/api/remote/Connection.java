package com.hp.asi.core.api.remote;

/**
 * This class should be used as a wrapper class for underling network connections
 * that provide access to a remote execution or file transfer means.  This class
 * provides a layer that insulates the caller from protocol specific socket and port
 * management when communicating with hosts.
 */

public interface Connection {

	/**
	 * Use this to create a new login shell that can be used to execute any number of commands
	 * should a Shell not be used then you should call dispose in order to sever the active connection. 
	 * @throws ShellException if it is unable to create a shell due to connectivity issues
	 */
	
	public Shell createShell() throws ShellException;
	
	
	/**
	 * Calling this method will dispose a connection to a target and sever any active connections.  Any 
	 * shell references using this connection reference should be considered bad.
	 */

	public void dispose();

}
