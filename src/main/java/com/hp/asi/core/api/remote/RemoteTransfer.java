package com.hp.asi.core.api.remote;

/**
 * This interface defines the transport behaviors that are available to transfer files remote hosts.
 */

public interface RemoteTransfer {
	
	
	/**
	 * This will copy a file from one host to another You must ensure that you have shared keys setup between the 
	 * two systems in order for this to work or that you provide the correct password matching the user name on the systems.  
	 * @param sourceHost the host that contains the source file
	 * @param sourceUser the user that has access to the source file
	 * @param sourcePassword the login password for the source file user
	 * @param sourceCompletePath the full path and file name for the source file
	 * @param targetHost the host that will have the file moved to it
	 * @param targetUser the user that has access and right to create a target file
	 * @param targetPassword the login password for the target user
	 * @param targetCompletePath the full path and file name for the target file
	 * 
	 * @throws Exception
	 */
	
	public void copyFile(String sourceHost, String sourceUser, String sourcePassword, String sourceCompletePath, String targetHost, String targetUser, String targetPassword, String targetCompletePath) throws Exception;
	
	/**
	 * This will "get" a file from a remote host to the local CORE file system.  Ideally this transfer is done via a 
	 * secure file transfer protocol 
	 * @param remoteHost the host name where the remote file exists
	 * @param remoteUser the remote user name for the connection
	 * @param remotePassword the password to be used in transferring the file
	 * @param sourceCompletePath the complete path and file on the host this is going to be successful only if the user 
	 * has access to the directory and file
	 * @param destinationCompletePath the full path and file name to be created on the local system.
	 * @throws Exception evidence that the transfer failed
	 */
	
	public void getFile(String remoteHost, String remoteUser, String remotePassword, String sourceCompletePath, String destinationCompletePath) throws Exception;
	
	/**
	 * This will "put" a file on the remote host.  Ideally this transfer is done via a secure file transfer protocol.
	 * @param remoteHost the host name where the remote file should be put
	 * @param remoteUser the remote user name for the connection
	 * @param remotePassword the password to be used in transferring the file
	 * @param sourceCompletePath the complete path and file on the local that is to be sent
	 * @param destinationCompletePath the host side complete path and filename that will be created on the host
	 * @throws Exception evidence that the transfer failed
	 */
	
	public void putFile(String remoteHost, String remoteUser, String remotePassword, String sourceCompletePath, String destinationCompletePath) throws Exception;


}
