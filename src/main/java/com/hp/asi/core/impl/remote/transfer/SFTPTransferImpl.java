/*
 * Exposes the RemoteTransfer operations through one lazily created instance that holds no state of
 * its own. Each call builds a fresh SFTPCopy, SFTPGet or SFTPPut and runs it with exec (), so
 * separate calls share no connection.
 */
package com.hp.asi.core.impl.remote.transfer;

import com.hp.asi.core.api.remote.RemoteTransfer;

/**
 * Implementation of RemoteTransfer interface.  Use the SFTP protocol to move files
 * between two remote systems over an encrypted network connection.
 *
 */
public class SFTPTransferImpl implements RemoteTransfer
{
    private static RemoteTransfer singleton = null ; 
    
    //  Returns the singleton instance of this class.
    public static synchronized RemoteTransfer getInstance ()
    {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (singleton == null)
        {
            singleton = new SFTPTransferImpl () ;
        }
        return singleton ;
    }
    
    private SFTPTransferImpl ()
    {
    }    
    
    //  Public interfaces
    public void copyFile (String sourceHostname, String sourceUsername, String sourcePassword, String sourcePath, String destHostname, String destUsername, String destPassword, String destPath) throws Exception
    {
        SFTPCopy sftpcopy ;
        sftpcopy = new SFTPCopy (sourceHostname, sourceUsername, sourcePassword, sourcePath, destHostname, destUsername, destPassword, destPath) ;
        sftpcopy.exec () ;
    }
    
    public void getFile (String hostname, String user, String password, String remotePath, String localPath) throws Exception
    {
        SFTPGet sftpget = new SFTPGet (hostname, user, password, remotePath, localPath) ;
        sftpget.exec () ;
    }
    
    public void putFile (String hostname, String user, String password, String localPath, String remotePath) throws Exception
    {
        // The interface takes localPath before remotePath, but the SFTPPut constructor takes
        // remotePath first. The order is therefore swapped here, and it must stay swapped if
        // either signature changes.
        SFTPPut sftpput = new SFTPPut (hostname, user, password, remotePath, localPath) ;
        sftpput.exec () ;
    }
}
