/*
 * Downloads one remote file to a local path over an SFTP channel opened on the session the
 * superclass holds. If the remote path is a Windows drive path, it is rewritten into a /cygdrive
 * form before the transfer.
 */
package com.hp.asi.core.impl.remote.transfer;

import com.jcraft.jsch.ChannelSftp;

class SFTPGet extends SFTPBase
{
    private String remotePath = null ;
    private String localPath = null ;
    
    SFTPGet (String hostname, String user, String password, String remotePath, String localPath)
    {
        super (hostname, user, password) ;
        // The pattern matches a letter, a colon and a backslash at the start. For example,
        // C:\logs\a.txt splits into C:, logs and a.txt and becomes /cygdrive/C/logs/a.txt, keeping
        // the case of the drive letter. Other paths pass through unchanged, and a null path throws
        // here.
        if (remotePath.matches ("^[A-Za-z]:\\\\.*"))
        {
            String[] parts = remotePath.split ("\\\\") ;
            StringBuffer buffer = new StringBuffer ("/cygdrive") ;
            for (int cnt = 0 ; cnt < parts.length ; cnt++)
            {
                buffer.append ("/") ;
                if (cnt == 0)
                {
                    buffer.append (parts[cnt].charAt (0)) ;
                }
                else
                {
                    buffer.append (parts[cnt]) ;
                }
            }
            this.remotePath = buffer.toString () ;
        }
        else
        {
            this.remotePath = remotePath ;
        }
        this.localPath = localPath ;
    }
    
    protected void run() throws Exception
    {
        channel = (ChannelSftp) session.openChannel ("sftp");
        if (null == channel)
        {
            String message = InternationalHelper.getInternationalString (InternationalStringConstants.SFTPCopy_ChannelError) ;
            throw new Exception (message) ;
        }
        ((ChannelSftp)channel).connect();
        ((ChannelSftp)channel).get (remotePath, localPath) ;
        ((ChannelSftp)channel).disconnect ();
    }
}
