package com.hp.asi.core.impl.remote.transfer;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Common part of the SFTP transfers: the connection to one host and its channel. A subclass
 * opens and uses the channel in run(); exec() connects, runs and disconnects.
 * 
 */
abstract class SFTPBase
{
    /**
     * Host and credentials of the connection init() opens. A subclass may switch them to
     * another host and call init() again.
     */
    protected String hostname = null ;
    protected String username = null ;
    protected String password = null ;
    
    /**
     * The connected session, set by init().
     */
    protected Session session = null ;
    
    /**
     * The channel the subclass opens on the session in run().
     */
    protected Channel channel = null ;
    
    SFTPBase (String hostname, String username, String password)
    {
        this.hostname = hostname ;
        this.username = username ;
        this.password = password ;
    }
    
    /**
     * Opens the session to hostname (port 22) with password login. Any host key is accepted, as
     * the SSH execution does.
     */
    protected void init () throws Exception
    {
        if (session != null)
        {
            session.disconnect () ;
        }
        JSch jsch = new JSch () ;
        session = jsch.getSession (username, hostname) ;
        session.setPassword (password) ;
        session.setConfig ("StrictHostKeyChecking", "no") ;
        session.connect () ;
    }
    
    /**
     * The transfer itself, done over session.
     */
    protected abstract void run () throws Exception ;
    
    /**
     * Connects, runs the transfer and disconnects channel and session, also after a failure.
     */
    void exec () throws Exception
    {
        try
        {
            init () ;
            run () ;
        }
        finally
        {
            if (channel != null)
            {
                channel.disconnect () ;
            }
            if (session != null)
            {
                session.disconnect () ;
            }
        }
    }
}
