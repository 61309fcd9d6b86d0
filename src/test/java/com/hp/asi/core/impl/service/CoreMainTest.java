/*
 * Starts the service in its own JVM through ServiceProcess and checks that some file under the
 * copied program's logs directory mentions both "version" and "started". It then shuts the service
 * down through its service port and expects exit code 0.
 */
package com.hp.asi.core.impl.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

public class CoreMainTest
{
    private ServiceProcess service ;

    /**
     * Runs even when an assertion fails, so the child process never outlives the test; once
     * shutdown has ended the process, stop does nothing.
     */
    @After
    public void tearDown () throws Exception
    {
        service.stop () ;
    }

    @Test
    public void startLogsAndShutdownEndsTheService () throws Exception
    {
        service = new ServiceProcess () ;
        service.start () ;

        File logs = new File (service.programDirectory, "logs") ;
        try (Stream<java.nio.file.Path> files = Files.walk (logs.toPath ()))
        {
            // The child's console output becomes the failure message, to show why no log file
            // matched.
            assertTrue (service.output (), files.filter (Files::isRegularFile).map (CoreMainTest::read)
                    .anyMatch (text -> text.contains ("version") && text.contains ("started"))) ;
        }
        assertEquals (0, service.shutdown ()) ;
    }

    private static String read (java.nio.file.Path file)
    {
        try
        {
            return new String (Files.readAllBytes (file), "UTF-8") ;
        }
        catch (java.io.IOException e)
        {
            throw new UncheckedIOException (e) ;
        }
    }
}
