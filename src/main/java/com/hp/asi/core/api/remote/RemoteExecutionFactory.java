package com.hp.asi.core.api.remote;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;

/**
 * <OVERVIEW>
 * this interface is designed to prove a central mechanism of creating remote execution constructs.  It is normal for this
 * interface to be called by external bundles as well as internal CORE code.  By using this interface the caller need
 * not be concerned with how the connect is managed in order to execute a remote command.
 * </OVERVIEW>
 */

public interface RemoteExecutionFactory {
	

	/**
	 * This creates a Connection object that is used to optain a connection to a supported OS.
	 * @param connectionInfo the object containing connectivity and authentication 
	 * @return a Connection object
	 * @throws ShellException if there is a problem getting a connection 
	 */
	
	public Connection createConnection(ConnectionInfo connectionInfo) throws ShellException;
	
		
	/**
	 * This creates a ExecInfo object that is used by connection and shell objects to assist in the running of commands
	 * that need to conduct wait activities between issuing and reading results.
	 * @param cmdWait the time in milliseconds to wait sending a command to the actual shell stream
	 * @param readWait the time in milliseconds to wait for the a read attempt on the shell stream 
	 * @param readAttempts the number of read attempts to be made after a command has been issued 
	 * @param controlString the specialized control string used by the shell to determined if the command line prompt has been reached.
	 * @return the execInfo object
	 */

	public ExecInfo createExecInfo(int cmdWait, int readWait, int readAttempts, String controlString);
	
	/**
	 * This creates a ExecInfo object that is used by connection and shell objects to assist in the running of commands
	 * that need to conduct wait activities between issuing and reading results. the control string will be set from the ones stored
	 * in the CORE system.
	 * @param cmdWait the time in milliseconds to wait sending a command to the actual shell stream
	 * @param readWait the time in milliseconds to wait for the a read attempt on the shell stream 
	 * @param readAttempts the number of read attempts to be made after a command has been issued 
	 * @return the execInfo object
	 */

	public ExecInfo createExecInfo(int cmdWait, int readWait, int readAttempts);
	
	/**
	 * This create a ExecInfo object that uses the default wait times for read and attempted reads.
	 * @param controlString this is the text to look for to ensure a connection is in place.
	 * @return the execInfo object
	 */
	
	public ExecInfo createExecInfo(String controlString);
	
	/**
	 * This create a ExecInfo object that uses the default control string, wait times for read and attempted reads.
	 * @return the execInfo object
	 */

	public ExecInfo createExecInfo();
	
	/**
	 * this creates a ConnectionInfo object which is used to pass connectivity and authentication properties to 
	 * the creation of a Connection.
	 * @param host the host name or IP address for the target
	 * @param user the user name to use to connect to the target
	 * @param password the password to use when logging onto the target
	 * @param hostOS provides the OS of the target host
	 * @param ptyType returns whether a special terminal type is to be used
	 * @param port the connection port of the target host
	 * @param timeoutMillis the connect timeout in milliseconds
	 * @return the fully populated info object
	 */

	public ConnectionInfo createConnectionInfo(String host, String user,String password, HostOperatingSystem hostOS, PtyType ptyType, int port, long timeoutMillis);
	
	/**
	 * this creates a ConnectionInfo object which is used to pass connectivity and authentication properties to 
	 * the creation of a Connection.  This ConnectionInfo returned will have a
	 * ptyType default typeof the value that is stored in the CORE Cfg file       
	 * connect default timeout of the value that is stored in the CORE Cfg file.
	 * @param host the host name or IP address for the target
	 * @param user the user name to use to connect to the target
	 * @param suUser the elevated user to switch into
	 * @param secureCmd the secure command string for elevatedUser access
	 * @param hostOS provides the OS of the target host
	 * @param sshPrivateKeyPath private ssh identity key path
	 * @return the fully populated info object
	 */

	public ConnectionInfo createConnectionInfo(String host, String user, String suUser, String secureCmd, HostOperatingSystem hostOS, String sshPrivateKeyPath);
	
	/**
	 * this creates a ConnectionInfo object which is used to pass connectivity and authentication properties to 
	 * the creation of a Connection.  This ConnectionInfo returned will have a
	 * ptyType default typeOf the value that is stored in the CORE Cfg file.    
	 * @param host the host name or IP address for the target
	 * @param user the user name to use to connect to the target
	 * @param suUser the elevated user to switch into
	 * @param secureCmd the secure command string for elevatedUser access
	 * @param hostOS provides the OS of the target host
	 * @param sshPrivateKeyPath private ssh identity key path
	 * @param connectTimeout timeout used for socket connect in millis
	 * @return the fully populated info object
	 */
	
	public ConnectionInfo createConnectionInfo(String host, String user,
			String suUser, String secureCmd, HostOperatingSystem hostOS,
			String sshPrivateKeyPath, long connectTimeout);
	
	
	/**
	 * this creates a ConnectionInfo object which is used to pass file transfer properties to 
	 * the creation of a transfer object.  This ConnectionInfo returned will have an
	 * file transfer default timeout of the value that is stored in the CORE Cfg file.
	 * @param host the host name or IP address for the target
	 * @param user the user name to use to connect to the target 
	 * @param password the password to use when logging onto the target
	 * @param hostOS provides the OS of the target host
	 * @return the fully populated info object
	 */

	public ConnectionInfo createConnectionInfo(String host, String user, String password, HostOperatingSystem hostOS);

}
