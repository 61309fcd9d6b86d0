package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.api.remote.SSHResult;
import com.hp.asi.core.util.RemoteExecHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The <tt>SSHResultImpl</tt> implements the SSH return method results.
 */
public class SSHResultImpl
    implements SSHResult
{

    /**
     * Standard out string.
     */
    private String  stdOut    = null;

    /**
     * Standard error string.
     */
    private String  stdErr      = null;

    /**
     * Return Code.
     */
    private int returnCode =  -1;

    public SSHResultImpl()
    {
        
    }
    /**
     * Constructor containing all the command results.
     * @param stdOut  contains stdOut string.
     * @param stdErr   contains stdErr string.
     * @param returnCode   contains the return Code.
     */
    public SSHResultImpl(String stdOut, String stdErr, int returnCode)
    {
        
        this.stdOut = stdOut;
        this.stdErr    = stdErr;
        this.returnCode = returnCode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getErrorOutput()
    {

        return parseResults(stdErr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getOutput()
    {

        return parseResults(stdOut);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getReturnCode()
    {

        return returnCode;
    }
    
    /**
     * Sets the standard output string.
     * @param response contains standard output.
     */
    public void setStdOut(String response)
    {
        
        stdOut = response;
    }
    
    /**
     * Sets the standard error string.
     * @param response contains standard error.
     */
    public void setStdErr(String response)
    {
        
        stdErr = response;
    }
    
    /**
     * Sets the standard return code.
     * @param returnCode contains return Code.
     */
    public void setReturnCode(Integer returnCode)
    {
        //
        // A null return code leaves the current value unchanged.
        //
        if (returnCode != null) {
            this.returnCode = returnCode;
        }
    }

    /**
     * Gets the standard error string.
     * @return standard error string.
     */
    @Override    
    public String getErrorOutputAsString()
    {
        
        return stdErr;
    }

    /**
     * Returns the the standard output string.
     * @return standard output string.
     */
    @Override    
    public String getOutputAsString()
    {
    
        return stdOut;
    }

    /**
     * Parses each line of the stdout or stderr results into a List<String>. Each linefeed
     * will cause a break in the string and starts a new string in the list.
     * @param results a string contains stdout or stderr results
     * @return return stdout or stderr results as a list of strings
     */
    private static List<String> parseResults (String results)
    {
        List<String> temp = new ArrayList<String>();
        
        if (results == null || results.length() == 0) {

            return temp;
        }
 
        String [] tempresults = RemoteExecHelper.splitResults(results);
        for (String temp1 : tempresults){
           temp.add(temp1);
        }

        return temp;
    }

}
