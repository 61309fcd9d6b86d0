/*
 * Copies a file between two remote hosts by first downloading it over SFTP into a local temporary
 * file and then uploading that file to the destination host. run () starts on the source
 * connection held by the superclass and tears it down. It then overwrites the inherited hostname,
 * username and password with the destination values and calls init () again before the upload.
 */
package com.hp.asi.core.impl.remote.transfer;

import com.jcraft.jsch.ChannelSftp;

import java.io.File;

/**
 * Implementation of a remote file copy.
 * 
 */
public class SFTPCopy extends SFTPBase
{
    private String sourcePath = null ;
    private String destHostname = null ;
    private String destUsername = null ;
    private String destPassword = null ;
    private String destPath = null ;
    
    SFTPCopy (String sourceHostname, String sourceUsername, String sourcePassword, String sourcePath, String destHostname, String destUsername, String destPassword, String destPath)
    {
        super (sourceHostname, sourceUsername, sourcePassword) ;
        this.sourcePath = sourcePath ;
        this.destHostname = destHostname ;
        this.destUsername = destUsername ;
        this.destPassword = destPassword ;
        this.destPath = destPath ;
    }
    
    protected void run() throws Exception
    {
        // The temporary file is the only link between the two transfers, and the finally block
        // deletes it whether the copy succeeds or throws.
        File temp = File.createTempFile ("SSHCopy_", null) ; 
        System.out.println ("Created temporary file:  " + temp.getPath ()) ;
        try
        {
        
        channel = (ChannelSftp) session.openChannel ("sftp");
        if (null == channel)
        {
            String message = InternationalHelper.getInternationalString (InternationalStringConstants.SFTPCopy_ChannelError) ;
            throw new Exception (message) ;
        }
        ((ChannelSftp)channel).connect();
        ((ChannelSftp)channel).get (sourcePath, temp.getPath ()) ;
        ((ChannelSftp)channel).disconnect ();

        //  Now disconnect from source connection and connect to destination.
        channel.disconnect () ;
        // The source session and channel are dropped and nulled before init (), so the channel
        // opened below comes from the session init () sets up after the destination credentials
        // are in place.
        session.disconnect () ;
        channel = null ;
        session = null ;        
        hostname = destHostname ;
        username = destUsername ;
        password = destPassword ;
        init ()  ;
        channel = (ChannelSftp) session.openChannel ("sftp");
        if (null == channel)
        {
            String message = InternationalHelper.getInternationalString (InternationalStringConstants.SFTPCopy_ChannelError) ;
            throw new Exception (message) ;
        }
        ((ChannelSftp)channel).connect();
        ((ChannelSftp)channel).put (temp.getPath (), destPath, ChannelSftp.OVERWRITE) ;
        ((ChannelSftp)channel).disconnect ();
        
        }
        finally
        {
            temp.delete () ;
        }
    }
}
