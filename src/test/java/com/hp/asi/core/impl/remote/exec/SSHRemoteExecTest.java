/*
 * Runs commands on the SSH test host through the remote-execution factory that
 * RemoteTestHost.start registers in FactoryAccess once per class. Each test gets a connection and
 * shell opened before it and disposed after it. The port test and the TPD_3PAR shell test open
 * connections of their own. The tests cover exec with its combined output, sessionExec with
 * separate output, error output and exit code, timeouts, connecting to a given port, and
 * RemoteExecHelper.
 */
package com.hp.asi.core.impl.remote.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.Connection;
import com.hp.asi.core.api.remote.RemoteExecutionFactory;
import com.hp.asi.core.api.remote.SSHResult;
import com.hp.asi.core.api.remote.SSHTimedOutException;
import com.hp.asi.core.api.remote.Shell;
import com.hp.asi.core.api.remote.ShellException;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.core.impl.service.ServiceProcess;
import com.hp.asi.core.util.RemoteExecHelper;

/**
 * Remote command execution over SSH on the test host, through the registered factory.
 */
public class SSHRemoteExecTest
{
    private RemoteExecutionFactory factory ;
    private Connection connection ;
    private Shell shell ;

    @BeforeClass
    public static void startUp () throws Exception
    {
        // Must run before connect, because getRemoteExecution needs the factory registered. start
        // returns at once after its first call, so other test classes can call it too.
        RemoteTestHost.start () ;
    }

    @Before
    public void connect () throws Exception
    {
        factory = FactoryAccess.getInstance ().getRemoteExecution () ;
        connection = factory.createConnection (factory.createConnectionInfo (RemoteTestHost.HOST, RemoteTestHost.USER,
                RemoteTestHost.PASSWORD, HostOperatingSystem.LINUX)) ;
        shell = connection.createShell () ;
    }

    @After
    public void disconnect ()
    {
        shell.dispose () ;
        connection.dispose () ;
    }

    @Test
    public void execReturnsTheOutput () throws Exception
    {
        // Two commands in one string. Their output comes back as one string, which splitResults
        // divides into lines, and the remote shell evaluates 6*7 to 42.
        String output = shell.exec ("echo hello; echo $((6*7))", factory.createExecInfo ()) ;

        assertEquals (Arrays.asList ("hello", "42"), Arrays.asList (RemoteExecHelper.splitResults (output))) ;
    }

    @Test
    public void sessionExecReturnsOutputAndExitCode () throws Exception
    {
        // The second argument is the timeout. The timeout tests below exceed a value of 1000 with
        // a five-second sleep.
        SSHResult result = shell.sessionExec ("echo out; echo err >&2; exit 3", 10000) ;

        assertEquals (Arrays.asList ("out"), result.getOutput ()) ;
        assertEquals (Arrays.asList ("err"), result.getErrorOutput ()) ;
        assertEquals (Integer.valueOf (3), result.getReturnCode ()) ;
        // The exit code is still reported when the command writes no error output.
        assertEquals (Integer.valueOf (3), shell.sessionExec ("echo out; exit 3", 10000).getReturnCode ()) ;
    }

    @Test (expected = ShellException.class)
    public void connectionGoesToTheGivenPort () throws Exception
    {
        // freePort gives a port that nothing listens on, so the connection attempt must fail with
        // ShellException.
        factory.createConnection (factory.createConnectionInfo (RemoteTestHost.HOST, RemoteTestHost.USER,
                RemoteTestHost.PASSWORD, HostOperatingSystem.LINUX, null, ServiceProcess.freePort (), 5000)) ;
    }

    /** A 3PAR shell reads until its prompt shows again, the output ends or a wait outlasts the timeout. */
    @Test
    public void threeParShellEndsWithTheOutputOrTheTimeout () throws Exception
    {
        Shell threePar = factory.createConnection (factory.createConnectionInfo (RemoteTestHost.HOST, RemoteTestHost.USER,
                RemoteTestHost.PASSWORD, HostOperatingSystem.TPD_3PAR)).createShell () ;
        // The line showing the prompt text ends the read, and that line is itself part of the
        // output.
        assertEquals ("cli% one", threePar.sessionExec ("echo cli% one", 10000).getOutputAsString ().trim ()) ;
        // No prompt appears here, so the read ends with the end of the output, and the exit code
        // is 0.
        assertEquals (Integer.valueOf (0), threePar.sessionExec ("printf a", 10000).getReturnCode ()) ;
        try
        {
            // The prompt shows once, then the sleep outlasts the 1000 timeout with no second
            // prompt, so the read times out.
            threePar.sessionExec ("echo cli%; sleep 5", 1000) ;
            fail ("the prompt does not show again within the timeout") ;
        }
        catch (SSHTimedOutException e)
        {
        }
        // A timed-out command's session is closed, so its output ends its process (yes dies of a
        // broken pipe): the test host allows ten open sessions per connection.
        for (int i = 0 ; i < 10 ; i++)
        {
            try
            {
                threePar.sessionExec ("echo cli%; sleep 1; yes", 300) ;
                fail ("the prompt does not show again within the timeout") ;
            }
            catch (SSHTimedOutException e)
            {
            }
        }
        // Gives the last timed-out commands time to end. A normal command must then still succeed
        // on the same connection.
        Thread.sleep (1500) ;
        assertEquals ("cli% two", threePar.sessionExec ("echo cli% two", 10000).getOutputAsString ().trim ()) ;
    }

    @Test (expected = SSHTimedOutException.class)
    public void sessionExecOfACommandOutlivingItsTimeoutTimesOut () throws Exception
    {
        // On the plain shell, the command outlasts the timeout without ending its output, so it
        // times out.
        shell.sessionExec ("sleep 5", 1000) ;
    }

    @Test
    public void remoteExecHelperReturnsTheOutput () throws Exception
    {
        // RemoteExecHelper opens its own connection from host, user and password. The commands'
        // outputs are joined with nothing between them, since printf adds no newline.
        String output = new RemoteExecHelper ().exec (RemoteTestHost.HOST, RemoteTestHost.USER, RemoteTestHost.PASSWORD,
                HostOperatingSystem.LINUX, Arrays.asList ("printf a", "printf b")) ;

        assertEquals ("ab", output) ;
    }
}
