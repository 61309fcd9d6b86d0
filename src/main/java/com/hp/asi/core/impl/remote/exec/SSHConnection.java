/*
 * Opens and authenticates an SSH connection with the trilead library, for the host described by a
 * ConnectionInfoImpl. create builds the object and runs init. init connects with retries, then
 * logs in by password or keyboard-interactive. Any failure disposes the connection and reaches the
 * caller as an SSHException or a ConnectTimeoutException. Shells from createShell keep this object
 * and call getSession for their sessions, so they all rely on the one underlying connection that
 * dispose closes.
 */
package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.Connection;
import com.hp.asi.core.api.remote.Shell;
import com.hp.asi.core.api.remote.ShellException;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.ServerHostKeyVerifier;
import com.trilead.ssh2.Session;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * The <tt>SSHConnection</tt> implementation of the Connection interface to a SSH remote host.
 */
public class SSHConnection 
    implements Connection 
{
    /**
     * SSH connection.
     */
    private com.trilead.ssh2.Connection conn = null;
    /**
     * Connection attributes.
     */
    private ConnectionInfoImpl ci = null;

    /**
     * keyboard-interactive String constant name.
     */
    private static final String AUTH_KB_INTERACTIVE ="keyboard-interactive";
    /**
     * password String constant name.
     */
    private static final String AUTH_PASSWORD ="password";

    /**
     * Maximum number of SSH retrys.
     */
    private static int MAXRETRY = 3;

    /**
     * Static factory method to create this class.
     *
     * @param ci specifies the <code>ConnectionInfoImpl</code> used for this SSH connection
     * @return SSHConnection for remote machine
     * @throws ShellException if the connection or authentication fails
     */
    static SSHConnection create(ConnectionInfoImpl ci) throws ShellException {
        SSHConnection conn = new SSHConnection(ci);
        // init runs before the object is returned, so a caller gets either a connected and
        // authenticated instance or an exception.
        conn.init();
        return conn;

    }

    /**
     * Constructor not exposed, must use the create() method.
     */
    private SSHConnection(ConnectionInfoImpl ci) {
        this.ci = ci;

    }

    private void init() throws ShellException{
        boolean rc = false;
        String host = ci.getHost();
        String username = ci.getUser();
        String password = ci.getPassword();
        HostOperatingSystem OS = ci.getHostOS();
        // Both timeouts go to trilead in milliseconds, and the key-exchange timeout is twice the
        // connect timeout: the default 10000 gives 20000.
        int connectTimeOut = (int) ci.getConnectTimeout();
        int kexTimeout = connectTimeOut * 2;
        int retries = 0;

        try {
            conn = new com.trilead.ssh2.Connection(host, ci.getPort());
            try {
                // MSA hosts get a single connect attempt with the verifier below. A
                // SocketTimeoutException from that attempt goes straight to the reconnect loop
                // with retries still at 0.
                if (OS == HostOperatingSystem.MSA) {
                    conn.connect(new HostKeyVerifier(),connectTimeOut, kexTimeout);
                } else {
                    // Other hosts retry any IOException, timeouts included. Failures at retries 0
                    // to 3 close the connection and count, so the fifth failure is rethrown. If it
                    // is a timeout, the reconnect loop starts with retries at 4 and throws at
                    // once. Any other IOException ends in the outer IOException handler.
                    while (true) {
                        try {
                            conn.connect(null,connectTimeOut, kexTimeout);
                            break;
                        } catch (IOException x) {
                            if (retries > MAXRETRY) {
                                throw x;
                            }
                            
                            conn.close();
                            retries++;
                        }
                    }     
                }
            }catch (SocketTimeoutException e){
                // Each failed reconnect disposes the connection, counts, waits 5 seconds and
                // builds a new connection. From retries 0 this allows four attempts, then throws
                // ConnectTimeoutException with the first timeout's message.
                dispose();
                //Re-connect process with thrown socket exception
                conn = new com.trilead.ssh2.Connection(host, ci.getPort());
                while (true) {
                    if (retries > MAXRETRY) {
                        throw new ConnectTimeoutException(e.getMessage(), e.getCause());
                    }
                    try {
                        conn.connect(null,connectTimeOut, kexTimeout);
                        break;
                    }catch (Exception e1){
                        dispose();
                        //Preserve the retry and current retry counter.
                        ++retries;
                        // An interrupt during the pause restores the thread's interrupt flag and
                        // gives up with the same ConnectTimeoutException.
                        try { Thread.sleep(5000); }catch (InterruptedException ie){
                            Thread.currentThread().interrupt();
                            throw new ConnectTimeoutException(e.getMessage(), e.getCause());
                        }                        
                        conn = new com.trilead.ssh2.Connection(host, ci.getPort());
                    }
                }
            } 
            // Password login is preferred. Keyboard-interactive is tried only when the server does
            // not offer password, and if neither is offered rc stays false.
            if (conn.isAuthMethodAvailable(username, AUTH_PASSWORD))
                rc = conn.authenticateWithPassword(username, password);
            else if (conn.isAuthMethodAvailable(username,AUTH_KB_INTERACTIVE)){
                KeyboardAuthentication cb = new KeyboardAuthentication(password);
                rc = conn.authenticateWithKeyboardInteractive(username, cb);
            }

            // A failed login disposes the connection first. SSHException is not an IOException, so
            // it passes the handlers below and reaches the caller.
            if (!rc){
                dispose();
                String result = InternationalHelper.getInternationalString(InternationalStringConstants.SSHConnection_AuthenticationError);
                throw new SSHException(result);
            }   
        }catch (IllegalStateException ilse){
            // An IllegalStateException from the library restarts connect-and-authenticate on the
            // same object. The retry count is kept, so fewer attempts may remain.
            conn.close();
           //Re-connect process: we keep the current retry counter
            while (true) {
                try {
                    conn.connect(null,connectTimeOut, kexTimeout);
                    if (conn.isAuthMethodAvailable(username, AUTH_PASSWORD))
                        rc = conn.authenticateWithPassword(username, password);
                    else if (conn.isAuthMethodAvailable(username,AUTH_KB_INTERACTIVE)){
                        KeyboardAuthentication cb = new KeyboardAuthentication(password);
                        rc = conn.authenticateWithKeyboardInteractive(username, cb);
                    }

                    if (!rc){
                        dispose();
                        String result = InternationalHelper.getInternationalString(InternationalStringConstants.SSHConnection_AuthenticationError);
                        throw new SSHException(result);
                    }
                    break;
                } catch (IOException x) {
                    // Once retries exceeds MAXRETRY, the IOException's message and cause become an
                    // SSHException. An authentication failure inside this loop leaves it directly,
                    // since only IOException is caught here.
                    if (retries > MAXRETRY) {
                        throw new SSHException(x.getMessage(), x.getCause());
                    }
                    conn.close();
                    ++retries;
                }  
             }
        } catch (IOException x) {
              // Any other IOException, including one rethrown by the first retry loop, closes the
              // connection and is wrapped in an SSHException.
              dispose();
              throw new SSHException(x.getMessage(), x.getCause());
        }
    }

    /**
     * Returns the connections <code>ConnectionInfoImpl</code>
     *
     * @return A ConnectionInfoImpl object that contains information about this connection
     */
    ConnectionInfoImpl getShellInfo(){
        return ci;
    }

    // Note: package visible method to create a new trilead ssh-2 Session 
    Session getSession() throws IOException{
        // Opens a new session on every call. It needs an open connection, because conn is null
        // after dispose.
        return conn.openSession();
    }

    /**
     * Creates a new <code>Shell</code> using the connections <code>ConnectionInfoImpl</code>
     *
     * Returns a new <code>SSHShell</code> if the OS type of the remote host is
     *  HostOperatingSystem.TPD_3PAR returns an instance of SSHShell_3Par
     */
    @Override
    public Shell createShell() throws ShellException
    {
        HostOperatingSystem OS = ci.getHostOS();
        
        // Only TPD_3PAR hosts get the specialised shell. Any other value, null included, gets the
        // plain SSHShell.
        if (HostOperatingSystem.TPD_3PAR.equals(OS)) {
                return new SSHShell_3Par (this);
             }
        else {
                return new SSHShell(this);
             }
    }
   
    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose(){
        // Close errors are ignored and conn is set to null, so calls after the first do nothing.
        try{
            if (conn != null){
                conn.close();
                conn = null;
            }
        }catch (Exception e){

        }
    }

    /**
     * Callback for SSHConnection password keyboard-interactive password authentication.
     */
    private class KeyboardAuthentication implements InteractiveCallback {


        private String password = "";

        KeyboardAuthentication(String password)
        {
            this.password = password;
        }
        /**
         * {@inheritDoc}
         */
        @Override
        public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) throws Exception
        {

            // A challenge with no prompts, or anything other than one prompt containing "password"
            // or "Password", gets an empty array. A single matching prompt gets the stored
            // password.
            String[] retorno = new String[numPrompts];
            if (numPrompts == 0){
                return new String[]{};
            }
            else if (1 == numPrompts && (prompt[0].matches(".*[Pp]assword.*"))) {
                retorno[0] = password;
                return retorno;

            }
            
            return new String[]{};
        }      
    }

    /**
     * Callback for SSHConnection HostKeyVerifier.
     */
    private class HostKeyVerifier implements ServerHostKeyVerifier{


        /**
         * {@inheritDoc}
         */
        @Override
        public boolean verifyServerHostKey(String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey)
                throws Exception {
            // Returns true whatever key is offered, so the MSA connect goes ahead for any host
            // key.
            return true;
        }
    }


	/**
	 * Needs conn to be non-null, so it must be called before dispose.
	 */
	public String getConn() {
		return conn.toString();
	}

}
