/*
 * Launches the service as a child java process and gives the integration tests shared helpers. The
 * constructor copies program/ into a fresh temporary directory and assigns a free port to each
 * listening property. start then builds the command line from those properties, pumps the child's
 * merged output into a buffer, and blocks until "Service started" appears. After that, tests reach
 * the service over RMI through configurationFactory or over a socket through request, and end it
 * with shutdown, or with stop in teardown. The static helpers turn name, value pairs into the
 * parameter maps the configuration API takes.
 */
package com.hp.asi.core.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hp.asi.core.api.config.CfgConfigurationType;
import com.hp.asi.core.api.config.CfgConfigurationTypeParameter;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgQuery;
import com.hp.asi.core.api.config.CfgQueryParameter;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.core.util.Encryptor;
import com.hp.asi.core.util.LocalRMIClientSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Runs the service as the README starts it (CoreMain in a JVM of its own, so that its
 * System.exit never reaches the test JVM), on free ports and a copy of program/ in a temporary
 * directory.
 */
public class ServiceProcess
{
    /**
     * Tests may write files here before start; the directory comes first on the child's class
     * path.
     */
    public final File programDirectory ;
    /**
     * Each entry becomes a -D option for the child; the TreeMap keeps them in alphabetical order,
     * and tests may add entries before start.
     */
    public final Map<String, String> properties = new TreeMap<String, String> () ;
    /**
     * Holds everything the child printed, with stdout and stderr merged, and also serves as the
     * monitor the pump notifies and start waits on.
     */
    private final StringBuffer output = new StringBuffer () ;
    private Process process ;

    public ServiceProcess () throws IOException
    {
        programDirectory = Files.createTempDirectory ("asi-program").toFile () ;
        copy (new File ("program"), programDirectory) ;
        properties.put ("DisablePropertiesReporting", "true") ;
        // Each of the six port properties gets a port that freePort found free at construction, so
        // port() can be read even before start.
        for (String port : new String[] { "ServiceProvider.port", "ExternalOperationsProvider.port",
                "ConfigurationRMIServer.registryPort", "ConfigurationRMIServer.remoteObjectPort",
                "InvocationRMIServer.registryPort", "InvocationRMIServer.remoteObjectPort" })
        {
            properties.put (port, String.valueOf (freePort ())) ;
        }
    }

    public int port (String property)
    {
        // A property that is not set makes parseInt receive null, which throws
        // NumberFormatException.
        return Integer.parseInt (properties.get (property)) ;
    }

    /** Starts the service and waits until CoreMain says it has started. */
    public void start () throws Exception
    {
        List<String> command = new ArrayList<String> () ;
        // Uses the java executable of the JVM that runs the tests.
        command.add (new File (System.getProperty ("java.home"), "bin/java").getPath ()) ;
        command.add ("-cp") ;
        // The program directory comes before the test class path, so a file a test writes into it,
        // such as an inventory, is found first.
        command.add (programDirectory.getPath () + File.pathSeparator + System.getProperty ("java.class.path")) ;
        command.add ("-DProgramDirectory=" + programDirectory.getPath ()) ;
        command.add ("-Djava.security.auth.login.config=" + new File (programDirectory, "jaas.config").getPath ()) ;
        command.add ("-DUsersFile=" + new File (programDirectory, "users.properties").getPath ()) ;
        command.add ("-DRolesFile=" + new File (programDirectory, "roles.properties").getPath ()) ;
        // Resolved against the working directory, like the program/ copy.
        command.add ("-Djava.library.path=" + new File ("stubs/bin").getAbsolutePath ()) ;
        // With @file, the java launcher reads further options from service.args in the copied
        // directory.
        command.add ("@" + new File (programDirectory, "service.args").getPath ()) ;
        for (Map.Entry<String, String> property : properties.entrySet ())
        {
            command.add ("-D" + property.getKey () + "=" + property.getValue ()) ;
        }
        command.add (CoreMain.class.getName ()) ;
        // Merging stderr into stdout lets the single reader below drain both streams.
        ProcessBuilder builder = new ProcessBuilder (command).redirectErrorStream (true) ;
        builder.environment ().put ("UTIL_USERMGMT_LOG", new File (programDirectory, "util_usermgmt.log").getPath ()) ;
        process = builder.start () ;
        final BufferedReader reader = new BufferedReader (new InputStreamReader (process.getInputStream ())) ;
        // Reads the child's output for its whole life, appending each line and waking start
        // through notifyAll; it ends when the stream closes or fails.
        Thread pump = new Thread () {
            public void run ()
            {
                try
                {
                    for (String line ; (line = reader.readLine ()) != null ; )
                    {
                        synchronized (output) { output.append (line).append ('\n') ; output.notifyAll () ; }
                    }
                }
                catch (IOException e)
                {
                }
            }
        } ;
        // As a daemon thread, it cannot keep the test JVM alive after the tests finish.
        pump.setDaemon (true) ;
        pump.start () ;
        // start gives the service two minutes to come up.
        long end = System.currentTimeMillis () + 120000 ;
        synchronized (output)
        {
            // Checks again after each line or every 500 ms, since wait releases the lock and lets
            // the pump append. It fails with the output so far if the child has exited or the
            // deadline has passed.
            while (output.indexOf ("Service started") < 0)
            {
                if (!process.isAlive () || System.currentTimeMillis () > end)
                {
                    throw new IllegalStateException ("The service did not start:\n" + output) ;
                }
                output.wait (500) ;
            }
        }
    }

    public String output ()
    {
        return output.toString () ;
    }

    /** Looks up the configuration service as the start publishes it. */
    public CfgFactory configurationFactory () throws Exception
    {
        // Uses the registry port chosen in the constructor and looks up the name
        // ConfigurationFactory.
        return (CfgFactory) LocateRegistry.getRegistry ("127.0.0.1", port ("ConfigurationRMIServer.registryPort"),
                LocalRMIClientSocketFactory.getInstance ()).lookup ("ConfigurationFactory") ;
    }

    /** A password encrypted as the services expect it. */
    public static String encrypt (String password) throws Exception
    {
        return Encryptor.getInstance ().encrypt (password) ;
    }

    /**
     * Adds an entity through the query of that name for the entity type, with the parameter values
     * given as name, value, ...
     */
    public static CfgEntity addEntity (CfgFactory cf, String key, String entityType, String queryName, String name,
            Object... values) throws Exception
    {
        CfgQuery query = null ;
        // If several queries share the name, the last one wins; if none matches, the assertion
        // fails with the query name as its message.
        for (CfgQuery next : cf.getQueries (key, entityType))
        {
            if (next.getName ().equals (queryName))
            {
                query = next ;
            }
        }
        assertNotNull (queryName, query) ;
        return cf.addEntity (key, name, "", query, named (cf.getQueryParameters (key, query), CfgQueryParameter::getName, values)) ;
    }

    /** Adds a Physical Host entity for the host name, administered by the SSH test host's user. */
    public static CfgEntity addPhysicalHost (CfgFactory cf, String key, String name, String hostName) throws Exception
    {
        // The entity type and its query are both named Physical Host, and the password is
        // encrypted before it is sent.
        return addEntity (cf, key, "Physical Host", "Physical Host", name, "HostName", hostName,
                "Admin Username", RemoteTestHost.USER, "Admin Password", encrypt (RemoteTestHost.PASSWORD)) ;
    }

    /** The parameters of the configuration type with the values given as name, value, ... */
    public static Map<CfgConfigurationTypeParameter, List<Object>> configurationParameters (CfgFactory cf, String key,
            CfgConfigurationType type, Object... nameValues) throws Exception
    {
        return named (cf.getConfigurationTypeParameters (key, type.getId ()), CfgConfigurationTypeParameter::getName,
                nameValues) ;
    }

    /** Each parameter named in name, value, ... with its value; every name must be one of the parameters. */
    private static <P> Map<P, List<Object>> named (List<P> parameters, Function<P, String> parameterName, Object... nameValues)
    {
        Map<P, List<Object>> values = new HashMap<P, List<Object>> () ;
        // nameValues alternate name and value: ("HostName", "h1", "Admin Username", "root") gives
        // two entries, each value wrapped in a one-element immutable list.
        for (int i = 0 ; i < nameValues.length ; i += 2)
        {
            for (P parameter : parameters)
            {
                if (parameterName.apply (parameter).equals (nameValues[i]))
                {
                    values.put (parameter, Collections.singletonList (nameValues[i + 1])) ;
                }
            }
        }
        // Fails when a name matches no parameter, when two parameters share a name, or when a name
        // is given twice, because in each case the map size differs from half the argument count.
        assertEquals (nameValues.length / 2, values.size ()) ;
        return values ;
    }

    /** Sends lines to a port of the service and returns the lines it answers. */
    public static List<String> request (int port, String... lines) throws IOException
    {
        List<String> answer = new ArrayList<String> () ;
        try (Socket socket = new Socket ("127.0.0.1", port))
        {
            // A read that waits longer than 60 seconds throws instead of hanging the test.
            socket.setSoTimeout (60000) ;
            PrintWriter writer = new PrintWriter (socket.getOutputStream ()) ;
            for (String line : lines)
            {
                // The line end is written as "\n" explicitly, so it does not depend on the
                // platform.
                writer.print (line + "\n") ;
            }
            writer.flush () ;
            // Closing the output side sends end of stream to the service, and the loop below then
            // collects answer lines until the service closes its side.
            socket.shutdownOutput () ;
            BufferedReader reader = new BufferedReader (new InputStreamReader (socket.getInputStream ())) ;
            for (String line ; (line = reader.readLine ()) != null ; )
            {
                answer.add (line) ;
            }
        }
        return answer ;
    }

    /** Asks the service to shut down and returns its exit code. */
    public int shutdown () throws Exception
    {
        List<String> answer = request (port ("ServiceProvider.port"), "SHUTDOWN") ;
        // Any answer without the line SHUTTING DOWN is reported together with the full answer.
        if (!answer.contains ("SHUTTING DOWN"))
        {
            throw new IllegalStateException ("Unexpected answer " + answer) ;
        }
        return waitFor () ;
    }

    public int waitFor () throws InterruptedException
    {
        // Waits up to 60 seconds, then kills the process forcibly and waits again; either way it
        // returns the exit code.
        if (!process.waitFor (60, TimeUnit.SECONDS))
        {
            process.destroyForcibly () ;
        }
        return process.waitFor () ;
    }

    /** Ends the service if a test left it running. */
    public void stop () throws InterruptedException
    {
        // After a normal shutdown the process is no longer alive, so nothing happens.
        if (process != null && process.isAlive ())
        {
            process.destroy () ;
            waitFor () ;
        }
    }

    public static int freePort () throws IOException
    {
        // Binding to port 0 makes the operating system pick a free port, and closing the socket
        // releases it for someone else to use.
        try (ServerSocket socket = new ServerSocket (0))
        {
            return socket.getLocalPort () ;
        }
    }

    static void copy (File from, File to) throws IOException
    {
        // listFiles returns null when from is not a readable directory, and in that case nothing
        // is created.
        File[] files = from.listFiles () ;
        if (files == null)
        {
            return ;
        }
        to.mkdirs () ;
        for (File file : files)
        {
            if (file.isDirectory ())
            {
                copy (file, new File (to, file.getName ())) ;
            }
            else
            {
                // Files.copy throws if the target exists; the target directory is new, so nothing
                // is there yet.
                Files.copy (file.toPath (), new File (to, file.getName ()).toPath ()) ;
            }
        }
    }
}
