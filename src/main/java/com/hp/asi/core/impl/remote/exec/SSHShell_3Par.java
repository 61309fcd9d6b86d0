package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.remote.ExecInfo;
import com.hp.asi.core.api.remote.SSHResult;
import com.hp.asi.core.api.remote.SSHTimedOutException;
import com.hp.asi.core.api.remote.ShellException;
import com.hp.asi.core.util.LoggingHelper;
import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * This class implements the SSH shell used to execute shell commands on 3PAR hosts, a special case of <tt>SSHShell</tt>.
 */
public class SSHShell_3Par 
    extends SSHShell
{

    /**
     * Constructor that creates an SSH Shell.
     * @param conn contains SSHConnection for this shell
     * 
     */
    SSHShell_3Par(SSHConnection conn)
    {
    	super(conn);
    }
 
    /**
     * {@inheritDoc}
     */
    @Override
    public String exec(String cmd, ExecInfo info) throws ShellException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String secureExec(String cmd, ExecInfo info) throws ShellException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SSHResult sessionExec(String cmd, long timeout)
            throws ShellException, SSHTimedOutException
    {
        return	execute(cmd, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SSHResult secureSessionExec(String cmd, long timeout)
                                       throws ShellException, SSHTimedOutException
    {
    	return	execute(cmd, timeout);
    }

    /**
     * Executes a shell command with timeout. The command is written to a
     * shell started on a new session.
     * <p>
     * The execution is done with the priviledges of the user specified
     * during the creation of the connection.
     * <p>
     * The method waits for output until a timeout occurs. It returns the
     * stdout and stderr from the command; the return code is set to 0 when
     * no stderr data was signalled. If a timeout is encountered, no
     * information is returned to the caller but an SSHTimedOutException
     * is thrown.
     *
     * @param cmd the console command to execute.
     * @param timeout the timeout in milliseconds; a negative value means
     *              the default of 10000.
     * @return the results of the console command in an {@link SSHResult}
     * @throws ShellException if error occurred running the shell
     * @throws SSHTimedOutException if timeout occurred.
     */
    private SSHResult execute(String cmd, long timeout)
    		throws ShellException, SSHTimedOutException 
    {
        if (traceEnabled){
            String entryStr = "Entered SSHShell_3Par.sessionExec method with command : "
                    + cmd + " and timeout value : " + timeout;
            String miscStr = "Executing as user: " + ci.getUser() + " on host " + ci.getHost();
            LoggingHelper.log(Severity.DEBUG, entryStr, null, miscStr);
        }

        long timeoutValue;
        if (timeout < 0) {
        	timeoutValue = 10000;   // Default value 10 seconds
        }
        else {
        	timeoutValue = timeout ;
        }

        SSHResultImpl  results = new SSHResultImpl();
        char[] buffer = new char[1024];
        char[] bufferErr = new char[1024];
        
        /*
         * 8K default size; not much data is expected from remote commands.
         */        
        StringBuilder stdout = new StringBuilder(8192);
        StringBuilder stderr = new StringBuilder(8192);
        
        if (traceEnabled){
            String messageStr = "Running command : "+ cmd;
            LoggingHelper.log(Severity.DEBUG, messageStr, "In SSHShell_3Par.sessionExec() method",
                            null);
        }

        /*
         * End of line sequence depends on target OS
         */
        byte[] eol = ci.getHostOS().getEOL().getBytes();
        
        Session sess = null;
        try{

        	sess =  conn.getSession();
            sess.startShell();


            OutputStream out = sess.getStdin();
            out.write(cmd.getBytes());
            out.write(eol);
            out.flush();

            InputStream stdout_stream = sess.getStdout();
            InputStream stderr_stream = sess.getStderr();

            InputStreamReader isr = new InputStreamReader(stderr_stream);
            BufferedReader brErr = new BufferedReader(isr);

            InputStreamReader isr2 = new InputStreamReader(stdout_stream);
            BufferedReader brStdOut = new BufferedReader(isr2);
            
            // Monitor for stdout/stderr data and TIMEOUT
            out.close(); // Send EOF.

            int waitType = sess.waitForCondition(ChannelCondition.STDOUT_DATA|ChannelCondition.STDERR_DATA, timeoutValue );
            
            int stateWaitTimeout = waitType & ChannelCondition.TIMEOUT;
            int stateStdErr = waitType & ChannelCondition.STDERR_DATA;
            if (stateWaitTimeout > 0) {
            	String result = InternationalHelper.getInternationalString(InternationalStringConstants.SSHShell_CommandTimeOutError);
            	throw new SSHTimedOutException(result);
            }
            
            /*
             * No stderr data signalled: the command succeeded.
             */
            if (stateStdErr == 0) {
                results.setReturnCode(0);
            }

            /*
             * Read stdout in 1024 char chunks until the prompt preamble
             * (ending in "cli%") shows up again at the end of the output,
             * or the output ends. Each wait for more output is bounded by the timeout.
             */
            String cmdPreamble = null;
            boolean stateStreamStart = false;
            boolean stateStreamEnd = false;
            int lag  = -1;
            while ( (stateStdErr == 0) && (brStdOut.ready() || stateStreamEnd == false)) {
            	if (!brStdOut.ready() && (sess.waitForCondition(ChannelCondition.STDOUT_DATA | ChannelCondition.EOF, timeoutValue) & ChannelCondition.TIMEOUT) > 0) {
            		throw new SSHTimedOutException(InternationalHelper.getInternationalString(InternationalStringConstants.SSHShell_CommandTimeOutError));
            	}
            	lag =  brStdOut.read(buffer, 0, 1024);
            	if ( lag == -1 ) {
            		// The output has ended: no more chunks will come.
            		break;
            	}
                String stateStr = new String (buffer, 0, lag);
                if (stateStreamStart == false) {
                  cmdPreamble = getBeginMarker(stateStr);
                  if ( cmdPreamble == null) 
                       break;
                  stateStreamEnd = checkEndMarker(cmdPreamble, stateStr, stateStreamStart);
                  stateStreamStart = true;
                }
                else {
                	stateStreamEnd = checkEndMarker(cmdPreamble, stateStr, stateStreamStart);
                }
                             
                stdout.append(stateStr);
            }
             while( brErr.ready()) {
                lag = brErr.read(bufferErr, 0, 1024);
                String stateStr = new String (bufferErr, 0, lag);
                stderr.append(stateStr);
            }
            brStdOut.close();
            brErr.close();
            isr2.close();
            isr.close();
            stdout_stream.close();
            stderr_stream.close();
            sess.close();

            //
            // Retrieve error outout, return output, and return code.
            //
            if(traceEnabled)
            {
                String entryStr = "Exiting SSH.sessionExec method";
                String infoStr = "Command executed was: " + cmd;
                String messageStr =
                    "StdOut: " + results.getOutputAsString() 
                    + "\nStdErr: " + results.getErrorOutputAsString() 
                    + "\nReturn Code: " + results.getReturnCode() 
                    + "\nOrignal StdOut: " + stdout.toString();
                LoggingHelper.log (Severity.DEBUG, entryStr, infoStr, messageStr);
            }
            results.setStdOut(stdout.toString());
            results.setStdErr(stderr.toString());
            
            return results;
        
        }catch (IOException ioe)
        {
            throw new SSHException(ioe.getMessage(), ioe.getCause());
        }
        finally
        {
            // Also after a timeout or a failure, so the session does not stay open.
            if (sess != null) {
                sess.close();
            }
        }
     }
    
    private String getBeginMarker(String inputString ) {
         if (inputString.indexOf("cli%") == -1)
             return null;
         int beginPreambleCompleteIndex = inputString.indexOf("cli%") + "cli%".length();    	
    	String beginString = inputString.substring(0, beginPreambleCompleteIndex);
    	if ( inputString.startsWith(beginString))
    		    	return beginString;
    	return null;            	
    }
    
   
    private boolean checkEndMarker(String beginPreambleCompleteString,final String inputString, boolean stateStreamStart) {
    	if ( inputString.trim().endsWith(beginPreambleCompleteString)) {
    	    // is single line return
            if ( inputString.startsWith(beginPreambleCompleteString) && (stateStreamStart == false)) {
            	// the first chunk only ends the output if the preamble appears again later in it
            	if ( inputString.trim().lastIndexOf(beginPreambleCompleteString) > 0 )
            		return true;
            	return false;
            }   	
    		return true;
    	 }
    	
    	return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public SSHResult shellExec(String cmd, long timeout)
            throws ShellException, SSHTimedOutException
    {
        return	execute(cmd, timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SSHResult secureShellExec(String cmd, long timeout)
            throws ShellException, SSHTimedOutException
    {
    	return	execute(cmd, timeout);
    }
}
