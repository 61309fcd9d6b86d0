package com.hp.asi.core.impl.remote.exec;

/**
 * The <tt>InternationalStringConstants</tt> stores the different SSH specific property key values found in 
 * the InternationalStrings_{locale}.properties file.
 */
public class InternationalStringConstants
{
    /**
     * Property string key to connect user name and password authentication failed text.
     */
    public static String SSHConnection_AuthenticationError = "SSHConnection_AuthenticationError";
    
    /**
     * Property string key to invalid connection info object text.
     */
    public static String SSHRemoteExecFactory_InvalidObjectError = "SSHRemoteExecFactory_InvalidObjectError";
    
    /**
     * Property string key to command shell timed out text.
     */
    public static String SSHShell_CommandTimeOutError = "SSHShell_CommandTimeOutError";



}
