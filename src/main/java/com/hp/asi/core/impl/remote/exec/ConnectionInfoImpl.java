package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.ConnectionInfo;
import com.hp.asi.core.api.remote.PtyType;

/**
 * The <tt>ConnectionInfoImpl</tt> stores connection details needed to create a connection to a remote host.
 */
class ConnectionInfoImpl
    implements ConnectionInfo
{

    /**
     * Remote host name or IP address.
     */
    private String hostname = "";

    /**
    * Remote host User name.
    */
    private String username = "";

    /**
     * Elevation User name.
     */
    private String suUsername = "";

    /**
    * Remote host User password.
    */
    private String password = "";
    
    private String secureCmd = null;

    /**
    * Remote host Operating system.
    */
    private HostOperatingSystem OS;

    /**
     * Whether secure login has been set.
     */
    private boolean useSecureLogin = false;

    /**
     * Pseudo Terminal Type.
     */
    private PtyType pty = PtyType.PTY_VT220;

    /**
     * Remote host port.
     */
    private int port = 22;

    /**
     * Remote host connection timeout.
     */
    private long timeout = 10000;

    /**
     * Constructor using all connection parameter fields.
     * @param hostname Remote host name or IP address.
     * @param username Remote host user name.
     * @param password Remote host user password.
     * @param os Remote host Operating system.
     * @param pty    Pseudo Terminal Type.
     * @param port Remote host port.
     * @param timeout Remote host connection timeout.
     */
    ConnectionInfoImpl(String hostname, String username, String password, HostOperatingSystem os, PtyType pty, int port, long timeout)
    {

        this.hostname = hostname;
        this.username = username;
        this.password = password;
        OS = os;
        this.pty = pty;
        this.port = port;
        this.timeout = timeout;
    }

    /**
     * Constructor not using several connection parameter fields: port, timeout and pty.
     * @param hostname Remote host name or IP address.
     * @param username Remote host user name.
     * @param password Remote host user password.
     * @param os Remote host Operating system.
     */
    ConnectionInfoImpl(String hostname, String username, String password, HostOperatingSystem os)
    {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
        OS = os;
    }

    /**
     * Constructor using all secure login parameter fields.
     * @param hostname Remote host name or IP address.
     * @param SUUsername SU Username.
     * @param username Remote host user name.
     * @param password Remote host user password.
     * @param os Remote host Operating system.
     * @param secureCmd     Secure login command.
     */
    ConnectionInfoImpl(String hostname, String username, String SUUsername, String password, HostOperatingSystem os, String secureCmd)
    {
        this.hostname = hostname;
        this.username = username;
        suUsername = SUUsername;
        this.password = password;
        OS = os;
        this.secureCmd = secureCmd;
        useSecureLogin = true;
    }
    /**
     * Constructor using all secure login parameter fields.
     * @param hostname Remote host name or IP address.
     * @param SUUsername SU Username.
     * @param username Remote host user name.
     * @param password Remote host user password.
     * @param os Remote host Operating system.
     * @param secureCmd     Secure login command.
     * @param timeout Remote host connection timeout.
     */
    ConnectionInfoImpl(String hostname, String username, String SUUsername, String password, HostOperatingSystem os, String secureCmd, long timeout)
    {
        this.hostname = hostname;
        this.username = username;
        suUsername = SUUsername;
        this.password = password;
        this.secureCmd = secureCmd;
        OS = os;
        this.timeout = timeout;
        useSecureLogin = true;
    }

    /**
     * Empty Constructor.
     */
    ConnectionInfoImpl()
    {

    }

    /**
     * Returns String value of remote host name or IP address.
     * @return String value of remote host name or IP address.
     */
    @Override
    public String getHost()
    {

        return hostname;
    }

    /**
     * Returns String value of remote host user name.
     * @return String value of remote host user name.
     */
    @Override
    public String getUser()
    {

        return username;
    }

    /**
     * Returns String value of remote SU host user name.
     * @return String value of remote host user name.
     */
    @Override
    public String getSUUser()
    {
        return suUsername;
    }

    /**
     * Returns String value of Secured Command.
     * @return String value of Secure Command.
     */
    @Override
    public String getSecureCmd()
    {
        return secureCmd;
    }

    /**
     * Returns String value of remote host user password.
     * @return String value of remote host user password.
     */
    @Override
    public String getPassword()
    {

        return password;
    }

    /**
     * Returns Remote host Operating system.
     * @return Remote host Operating system.
     */
    @Override
    public HostOperatingSystem getHostOS()
    {

        return OS;
    }

    /**
     * Returns Pseudo Terminal Type.
     * @return Pseudo Terminal Type.
     */
    @Override
    public PtyType getPtyType()
    {
        return pty;
    }

    /**
     * Returns Remote host port value.
     * @return Remote host port value.
     */
    @Override
    public int getPort()
    {
        return port;
    }

    /**
     * Returns Remote host connection timeout value.
     * @return Remote host connection timeout value.
     */
    @Override
    public long getConnectTimeout()
    {
        return timeout;
    }
    
    @Override
    public boolean isSecureLoginSet() 
    {
        return useSecureLogin;
    }

    /**
     * Sets String value of remote host name or IP address.
     * @param hostname Remote host name or IP address value.
     */
    void setHost(String hostname)
    {
        this.hostname = hostname;
    }

    /**
     * Sets String value of remote host user name.
     * @param userName Remote host user name value.
     */
    void setUser(String userName)
    {
        username = userName;
    }

    /**
     * Sets String value of remote host user password.
     * @param password Remote host user password value.
     */
    void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Sets String value of SU remote host user name.
     * @param suUserName Remote SU host user name value.
     */
    void setSUUser(String suUserName)
    {
        suUsername = suUserName;
    }
    
    /**
     * Sets String value of Secure Command.
     * @param secCmd     Command for secure login.
     */
    void setSecureCmd(String secCmd)
    {
        secureCmd = secCmd;
    }

    /**
     * Sets Remote host port value.
     * @param port Remote host port value.
     */
    void setPort(int port)
    {
        this.port = port;
    }

    /**
     * Sets Remote host Operating system.
     * @param os Remote host Operating system value.
     */
    void setHostOS(HostOperatingSystem os)
    {
        OS = os;
    }

    /**
     * Sets Pseudo Terminal type.
     * @param pty Pseudo Terminal type value.
     */
    void setPtyType(PtyType pty)
    {
        this.pty = pty;
    }

    /**
     * Sets Remote host connection timeout value.
     * @param timeout Remote host connection timeout value.
     */
    void setConnectTimeout(int timeout)
    {
        this.timeout = timeout;
    }
}
