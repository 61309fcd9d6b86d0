/*
 * Round-trips 100,000 random bytes through the SFTP RemoteTransfer that RemoteTestHost.start
 * registers. The bytes are put to a uniquely named remote file and fetched back. The remote file
 * is then copied on the host to a second name, and that copy is fetched too. Both fetched files
 * must match the source byte for byte.
 */
package com.hp.asi.core.impl.remote.transfer;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.hp.asi.core.api.remote.RemoteTransfer;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.remote.RemoteTestHost;

/**
 * File transfer over SFTP to and from the test host, through the registered RemoteTransfer.
 * Remote paths are relative, so they lie in the test user's home directory.
 */
public class SFTPTransferTest
{
    @BeforeClass
    public static void startUp () throws Exception
    {
        RemoteTestHost.start () ;
    }

    @Test
    public void putGetAndCopyMoveTheBytes () throws Exception
    {
        RemoteTransfer transfer = FactoryAccess.getInstance ().getRemoteTransfer () ;
        File directory = Files.createTempDirectory ("asi-sftp-test").toFile () ;
        byte[] bytes = new byte[100000] ;
        new Random ().nextBytes (bytes) ;
        File source = new File (directory, "source.bin") ;
        Files.write (source.toPath (), bytes) ;
        // A random UUID keeps each run's remote file name distinct from any other run's.
        String remote = "asi-sftp-" + UUID.randomUUID () ;
        File fetched = new File (directory, "fetched.bin") ;
        File fetchedCopy = new File (directory, "fetched-copy.bin") ;

        transfer.putFile (RemoteTestHost.HOST, RemoteTestHost.USER, RemoteTestHost.PASSWORD, source.getPath (), remote) ;
        transfer.getFile (RemoteTestHost.HOST, RemoteTestHost.USER, RemoteTestHost.PASSWORD, remote, fetched.getPath ()) ;
        // copyFile takes a source host and a target host, each with its own credentials. Both are
        // the test host here.
        transfer.copyFile (RemoteTestHost.HOST, RemoteTestHost.USER, RemoteTestHost.PASSWORD, remote,
                RemoteTestHost.HOST, RemoteTestHost.USER, RemoteTestHost.PASSWORD, remote + ".copy") ;
        transfer.getFile (RemoteTestHost.HOST, RemoteTestHost.USER, RemoteTestHost.PASSWORD, remote + ".copy", fetchedCopy.getPath ()) ;

        assertArrayEquals (bytes, Files.readAllBytes (fetched.toPath ())) ;
        // Checking the fetched copy as well shows that the remote copy step kept the bytes, not
        // only put and get.
        assertArrayEquals (bytes, Files.readAllBytes (fetchedCopy.toPath ())) ;
    }
}
