/*
 * Runs a loopback TCP listener that lets a local process shut down the whole JVM. Building the
 * singleton starts a listener thread, which accepts connections and gives each socket its own
 * handler thread. A handler reads lines until the client closes the stream. It ignores everything
 * except an exact SHUTDOWN line, and on that line it replies, closes the socket and calls
 * System.exit (0).
 */
package com.hp.asi.core.impl.service;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.util.LoggingHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServiceProvider
{
    //  Configuration property values.
    private static final String PORT_PROPERTY = "ServiceProvider.port" ;
    private static final String DEFAULT_PORT_VALUE = "3432" ;
    
    private static ServiceProvider singleton = null ;
    private Thread listenerThread ;

    public static synchronized ServiceProvider getInstance () throws IOException
    {
        if (singleton == null)
        {
            // If the constructor throws, for example because the port is already in use, singleton
            // stays null and the next call tries again.
            singleton = new ServiceProvider () ;
        }
        return singleton ;
    }
    
    private ServiceProvider () throws IOException
    {
        startListening () ;
    }
    
    private void startListening () throws IOException
    {
        listenerThread = new ServicesListenerThread () ;
        listenerThread.start () ;
    }
    
    //  Listen for service requests thread.
    private class ServicesListenerThread extends Thread
    {
        private ServerSocket serverSocket ;
        private boolean listening = true ;
        
        public ServicesListenerThread () throws IOException
        {
            // A property value that is not an integer throws NumberFormatException out of the
            // constructor, and so out of getInstance ().
            int port = Integer.parseInt (ApplicationConfiguration.getProperty (PORT_PROPERTY, DEFAULT_PORT_VALUE)) ;
            InetAddress address = InetAddress.getByAddress (new byte[] { 127, 0, 0, 1} ) ;
            serverSocket = new ServerSocket (port, -1, address) ;
            
            String title = "Listening for service requests" ;
            String details = "Listening for service requests using port " + port ;
            LoggingHelper.log (Severity.INFORMATION, title, details, null) ;
        }
        
        public void run ()
        {
            while (listening)
            {
                try
                {
                    new ServiceProviderThread (serverSocket.accept ()).start () ;
                    
                    String title = "Service Provider connected to service" ;
                    String msg = "Service Provider accepted a connection." ;
                    LoggingHelper.log (Severity.INFORMATION, title, msg, null) ;
                }
                catch (IOException e)
                {
                    // A failed accept is logged and the loop tries again, so one bad connection
                    // does not stop the listener.
                    String title = "Failed to handle service request" ;
                    String msg = "The Service Provider failed to start a new thread to receive a service request." ;
                    LoggingHelper.logException (Severity.ERROR, title, msg, e) ;
                }
            }
        }
    }
    
    private class ServiceProviderThread extends Thread
    {
        private Socket socket ;
        
        public ServiceProviderThread (Socket socket)
        {
            this.socket = socket ;
        }
        
        public void run ()
        {
            String logTitle = "Connected to service" ;
            String logMessage = "Connected to service, waiting to handle service requests." ;
            LoggingHelper.log (Severity.INFORMATION, logTitle, logMessage, null) ;
            
            String inputLine = null ;
            try
            {
                PrintWriter output = new PrintWriter (socket.getOutputStream ()) ;
                InputStreamReader isr = new InputStreamReader (socket.getInputStream ()) ;
                BufferedReader input = new BufferedReader (isr) ;
                
                while ((inputLine = input.readLine ()) != null)
                {
                    // The comparison is exact and case-sensitive, so lines with extra spaces or
                    // other text are read and dropped.
                    if (inputLine.equals ("SHUTDOWN"))
                    {
                        logMessage = "Service requested shutdown of Syrah Core.  Shutting down now." ;
                        LoggingHelper.log (Severity.INFORMATION, "Service requested shutdown", logMessage, null) ;
                        
                        // println adds its own line separator after the embedded \n, so the client
                        // receives the reply followed by an empty line.
                        output.println ("SHUTTING DOWN" + "\n") ;
                        output.flush () ;
                        output.close () ;
                        socket.close () ;
                        // System.exit does not return, so the finally block below does not run on
                        // this path; the socket is closed just above instead.
                        System.exit (0) ;
                    }
                }
            }
            catch (IOException e)
            {
                String title = "ServiceProvider encountered failure" ;
                String msg = "ServiceProvider.ServiceProviderThread" ;
                // An I/O failure on one client is logged at DEBUG and ends only that handler
                // thread.
                LoggingHelper.logException (Severity.DEBUG, title, msg, e) ;
            }
            finally
            {
                try
                {
                    // This runs when the client ends the stream or an I/O error occurs, so the
                    // handler releases its socket on both paths.
                    socket.close () ;
                }
                catch (IOException e)
                {
                    // Nothing more can be done with a socket that fails to close.
                }
            }
        }
    }
}
