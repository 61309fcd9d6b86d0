package com.hp.asi.core.api.remote;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;

/**
 * This interface provides a storage for the information required to configure a Connection that is to communicate with a host.
 */

public interface ConnectionInfo {

	/**
	 * the host name or IP address for the target
	 * @return the host name
	 */
	
	public String getHost();

	/**
     * the user name to use to connect to the target
     * @return the user name
     */
	
	public String getUser();
	
	/**
     * the elevated user to switch into upon connect to the target
     * @return the user name Su Name
     */
    
    public String getSUUser();
    
    /**
     * the secure command used to switch into elevated user upon connect to the target 
     * @return the secure command
     */
    
    public String getSecureCmd();
	
	/**
     * returns true if Secure Login is Used otherwise returns false.
     * @return whether secure login is used
     */
    
	public boolean isSecureLoginSet();

	/**
     * the password to use when logging onto the target
     * @return the password
     */
	
	public String getPassword();

	/**
     * provides the OS of the target host
     * @return the host OS
     */
	
	public HostOperatingSystem getHostOS();

	/**
     * returns whether a special terminal type is to be used
     * @return the type of terminal to emulator for the shell
     */
	
	public PtyType getPtyType();

	/**
     * the connection port to be used for the target host
     * @return the port
     */
	
	public int getPort();
	
	/**
	 * this is the time in milliseconds that the connect operation will use when attempting to connect 
	 * to a target before giving up. if infinity then return some large number like Long.MAX_VALUE.
	 * @return the timeout in millis
	 */

	public long getConnectTimeout();

}
