/*
 * A single shared factory that builds the SSH versions of connection settings, execution settings
 * and live connections. The settings objects are plain holders filled from the arguments, and any
 * field not given keeps its default. createConnection accepts only settings objects of the class
 * this factory builds, and turns them into an authenticated SSHConnection.
 */
package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.Connection;
import com.hp.asi.core.api.remote.ConnectionInfo;
import com.hp.asi.core.api.remote.ExecInfo;
import com.hp.asi.core.api.remote.PtyType;
import com.hp.asi.core.api.remote.RemoteExecutionFactory;
import com.hp.asi.core.api.remote.ShellException;

/**
 * SSH implementation of the RemoteExecutionFactory. 
 */
public class SSHRemoteExecFactory 
    implements RemoteExecutionFactory
{
    
    /**
     * Singleton factory instance variable. 
     */
    private static SSHRemoteExecFactory singleton = null;
       
    /**
     * Return the single instance of the remote execution factory.
     * @return the instance of the factory for SSH implementation.
     */
    public static synchronized RemoteExecutionFactory getInstance()
    {   
        // The instance is created on the first call. The method is synchronized, so concurrent
        // first calls still share one instance.
        if (singleton == null) {
            singleton = new SSHRemoteExecFactory();
        }
        return singleton;
    }

    /**
     * Private constructor to prevent any oher instances of the factory.
     */
    private SSHRemoteExecFactory ()
    {
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionInfo createConnectionInfo(String hostname, String user, String password, HostOperatingSystem os,
            PtyType pty, int port, long timeout)
    {
        // Secure login stays off, and no SU user or secure command is set.
        return new ConnectionInfoImpl(hostname,user,password,os,pty,port,timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionInfo createConnectionInfo(String hostname, String user, String password, HostOperatingSystem os)
    {
        // Terminal type VT220, port 22 and timeout 10000 keep their defaults, and secure login
        // stays off.
        return new ConnectionInfoImpl(hostname,user,password,os);
    }
   
    /**
     * {@inheritDoc}
     */
    @Override
    public Connection createConnection(ConnectionInfo ci) throws ShellException
    {
        try{
            // Any other ConnectionInfo, or null, fails the instanceof check and is refused with a
            // localized message, because SSHConnection needs the concrete class's setters and
            // fields.
            if (!(ci instanceof ConnectionInfoImpl)){
                String actionResults =  InternationalHelper.getInternationalString(InternationalStringConstants.SSHRemoteExecFactory_InvalidObjectError);
                throw new ShellException(actionResults);
            }else {
                return SSHConnection.create((ConnectionInfoImpl) ci);
            }
        }catch (ShellException e){
            // ShellException subclasses from connecting, such as SSHException and
            // ConnectTimeoutException, pass through unchanged.
            throw e;
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ExecInfo createExecInfo(int cmdWait, int readWait, int readAttempts, String ctrlBreak ) {

        // The values are stored as given, with no range checks.
        return new SSHExecInfo(cmdWait,
                               readWait,
                               readAttempts,
                               ctrlBreak);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ExecInfo createExecInfo(int cmdWait, int readWait, int readAttempts) {

        // The control string stays null.
        return new SSHExecInfo(cmdWait,
                               readWait,
                               readAttempts);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ExecInfo createExecInfo(String ctrlBreak) {

        // The waits keep their defaults: cmdWait 200, readWait 10 and readAttempts 300.
        return new SSHExecInfo(ctrlBreak);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ExecInfo createExecInfo() {

        // Every field keeps its default: 200, 10, 300 and a null control string.
        return new SSHExecInfo();
    }

    @Override
    public ConnectionInfo createConnectionInfo(String hostname, String user, String SUUser, String password,
            HostOperatingSystem os, String secureCmd)
    {
        // Marks secure login as set. Port 22, VT220 and timeout 10000 keep their defaults.
        return new ConnectionInfoImpl(hostname, user, SUUser, password, os, secureCmd);
    }
    
    @Override
    public ConnectionInfo createConnectionInfo(String hostname, String user, String SUUser, String password,
            HostOperatingSystem os, String secureCmd, long timeout) 
    {
        // The same as the method above, except that the connection timeout is the one given.
        return new ConnectionInfoImpl(hostname, user, SUUser, password, os, secureCmd, timeout);
    }

}
