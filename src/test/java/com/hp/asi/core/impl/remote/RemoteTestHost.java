package com.hp.asi.core.impl.remote;

import java.io.IOException;
import java.nio.file.Files;

import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.remote.exec.SSHRemoteExecFactory;
import com.hp.asi.core.impl.remote.transfer.SFTPTransferImpl;
import com.hp.asi.core.util.DefaultJ2EEMain;

/**
 * The SSH test host and the start's set-up for the remote tests: the v1 log in a temporary
 * program directory and the two remote factories registered in FactoryAccess, as the start does.
 * Host, user and password come from the system properties asi.test.ssh.host/user/password, else
 * the environment variables ASI_TEST_SSH_HOST/USER/PASSWORD, else the defaults of .ci/sshd.
 */
public class RemoteTestHost
{
    public static final String HOST = setting ("asi.test.ssh.host", "ASI_TEST_SSH_HOST", "127.0.0.1") ;
    public static final String USER = setting ("asi.test.ssh.user", "ASI_TEST_SSH_USER", "asitest") ;
    public static final String PASSWORD = setting ("asi.test.ssh.password", "ASI_TEST_SSH_PASSWORD", "asitest-pw1") ;
    /** The second SSH test host: asi.test.ssh.host2, else ASI_TEST_SSH_HOST2, else the default of .ci/sshd. */
    public static final String HOST2 = setting ("asi.test.ssh.host2", "ASI_TEST_SSH_HOST2", "127.0.0.2") ;

    private static boolean started = false ;

    public static synchronized void start () throws IOException
    {
        if (started)
        {
            return ;
        }
        startLogging () ;
        FactoryAccess.getInstance ().registerFactory (SSHRemoteExecFactory.getInstance ()) ;
        FactoryAccess.getInstance ().registerFactory (SFTPTransferImpl.getInstance ()) ;
        started = true ;
    }

    /** The start's v1 logging, in a temporary program directory unless ProgramDirectory is set. */
    public static void startLogging () throws IOException
    {
        if (System.getProperty ("ProgramDirectory") == null)
        {
            System.setProperty ("ProgramDirectory", Files.createTempDirectory ("asi-remote-test").toString ()) ;
        }
        if (System.getProperty ("DisablePropertiesReporting") == null)
        {
            System.setProperty ("DisablePropertiesReporting", "true") ;
        }
        DefaultJ2EEMain.initializeLogging () ;
    }

    private static String setting (String property, String variable, String defaultValue)
    {
        String value = System.getProperty (property) ;
        if (value == null || value.isEmpty ())
        {
            value = System.getenv (variable) ;
        }
        return value == null || value.isEmpty () ? defaultValue : value ;
    }
}
