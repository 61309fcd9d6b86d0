/*
 * Runs one custom job step on its own thread: run() writes the step's attached files into the JVM
 * temp directory, finds a host through the configured host factories, runs the step's command
 * there and classifies the outcome. Callers start the thread, then poll getProgress,
 * getProgressMessage and getResult, or block in waitFor. Only run() writes the timestamps,
 * progress, message buffer and result, so readers on other threads see these fields change while
 * it works. getResult hides the result until the thread has ended.
 */
package com.hp.asi.core.impl.invocation;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.host.Host;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.HostFactory;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.remote.SSHResult;
import com.hp.asi.core.api.remote.SSHTimedOutException;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryUserExitStep;
import com.hp.asi.core.api.workflow.Flow;
import com.hp.asi.core.api.workflow.FlowResult;
import com.hp.asi.core.api.workflow.Workflow;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.RepositoryHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The thread is started by the caller; constructing a flow does nothing on its own, and
 * getStartTime stays null until run() begins.
 */
public class UserStepFlow extends Thread implements Flow {
    
    private Date startDate;
    /**
     * endDate and flowProgress are volatile because other threads poll them while run() is still
     * working; run() sets both together as it finishes.
     */
    private volatile Date endDate;
    private volatile Progress flowProgress;
    /**
     * StringBuffer synchronizes its methods, so getProgressMessage can read it while run()
     * appends.
     */
    private StringBuffer progressBuffer;
    private UserExitFlowResult result;
    private RepositoryUserExitStep userExit;
    private static FactoryAccess factoryAccess = FactoryAccess.getInstance();
    
    /**
     * 300000 ms is five minutes, the bound used by the no-argument waitFor.
     */
    private static final long DEFAULT_WAIT_TIME = 300000;
    private static final String failedMsg = "Failed to complete custom job step. Please refer to log file for more details.";

    /**
     * The concatenation adds no step name; the message is the same fixed text for every step.
     */
    private static final String successMsg = "Custom job step "  + " completed successfully.";
    
    public UserStepFlow(RepositoryUserExitStep task) {
        startDate = null;
        endDate = null;
        flowProgress = Progress.IN_PROGRESS;
        progressBuffer = new StringBuffer();
        result = null;
        userExit = task;
    }
    
    /**
     * Cancels the flow
     * @throws UnsupportedOperationException
     */
    public void cancel() throws UnsupportedOperationException {
        // Always throws; supportCancel returns false to match, so callers that check it first
        // never reach this.
        throw new UnsupportedOperationException();        
    }
    
    /**
     * Returns the end time of the flow 
     * @return the end time of the flow if complete, else it returns null.
     */
    public Date getEndTime() {
        return endDate;
    }

    /**
     * Returns null
     */
    public String getFlowID() {
        return null;
    }

    /**
     * Returns the progress of the flow 
     * @return flow progress
     */
    public Progress getProgress() {
        return flowProgress;
    }
    
    /**
     * Returns the progress message 
     */
    public String getProgressMessage() {
        return progressBuffer.toString();
    }
    
    /**
     * Returns the flow result when it is complete,  else returns null
     */
    public FlowResult getResult() {
        //if still running return null
        if (this.isAlive()) {
            // isAlive is also false before start(), when result is still null. Seeing the thread
            // end through isAlive makes its writes to result visible here.
            return null;
        } else
            return result;
    }

    
    /**
     * Returns the start time of the flow
     */
    public Date getStartTime() {
        return startDate;
    }

    /**
     * Returns null
     */
    public Workflow getWorkflow() {
        return null;
    }
    
    /**
     * Returns false
     */
    public boolean supportCancel() {
        return false;
    }


    /**
     * Wait for the thread to complete.  Defaults to 5 Minutes if not specified.
     * @return the progress of the flow
     */
    public Progress waitFor() {
        // join returns early if the thread ends first; on timeout the returned progress is still
        // IN_PROGRESS.
        Long waitForTime = DEFAULT_WAIT_TIME;
        try {
            join (waitForTime);
        } catch (InterruptedException e) {
            // Re-setting the interrupt flag lets the caller still see the interruption; progress
            // is returned as it stands.
            Thread.currentThread().interrupt();
        }
        return flowProgress;
    }

    /**
     * Wait for the flow to completes for the specified time
     * @param millis the time to wait
     * @return the progress of the flow
     */
    public Progress waitFor(long millis) {
        try {
            // Standard Thread.join treats 0 as waiting with no limit and throws
            // IllegalArgumentException for a negative value, which is not caught here.
            join (millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return flowProgress;
    }

    /**
     * Writes each entry to the temp directory under its key and overwrites any file already there.
     * A write error is printed and then thrown, which stops the step.
     */
    private List<File> getUserExitFiles(Map <String, byte []> files) {
        List<File> rFiles = new ArrayList<File> ();
        for (Map.Entry <String, byte []> entry : files.entrySet()) {
            String tmpDir = System.getProperty("java.io.tmpdir");
            String fileName = entry.getKey();
            byte [] b = entry.getValue();
            File file = new File (tmpDir, fileName);
            // Canonical paths resolve ".." and links, so a key such as "../x" lands outside the
            // temp directory and is rejected. The exception ends in run's catch-all handler and
            // the step fails.
            if (!isInsideDirectory(new File(tmpDir), file)) {
                throw new IllegalArgumentException("Invalid file name for custom job step: " + fileName);
            }
            FileOutputStream out = null;
            ByteArrayInputStream bis = null;
            int read = 0;
             try {
                out = new FileOutputStream(file);
                // Copies in 512-byte chunks; 1300 bytes are written as 512, 512 and 276.
                byte[] bytes = new byte[512];
                bis = new ByteArrayInputStream(b);
                while ((read = bis.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace ();
                // The wrapped exception also reaches run's catch-all, so the step fails with its
                // generic summary.
                throw new IllegalStateException("Failed to write file for custom job step: " + fileName, e);
            } finally {
                // Closes the stream when the write failed partway; after a normal close this
                // second close has no further effect.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace ();
                    }
                }
            }
            rFiles.add(file);
        }
        return rFiles;
    }

    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "/tmpdata" from passing as inside
            // "/tmp". The base directory itself is rejected too, because its path lacks that
            // separator.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }
    
    /**
     * Each return below sets success, output, FAILED or COMPLETED and the end date, so getResult
     * and getProgress agree once the thread ends.
     */
    @Override
    public void run() {
        try {
            
            startDate = new Date();
            result = new UserExitFlowResult ();
            progressBuffer.append("Started executing custom job step " + userExit.getName() + " ...\n");
            
            String uName       = userExit.getUsername();
            String pwd        = userExit.getPassword();
            String cmd         = userExit.getCommand();
            RepositoryEntity host   = userExit.getHost();
            String hostName = RepositoryHelper.getParameterValue (host, "HostName");
            
            // If either credential is missing, both are replaced by the host's admin pair, so a
            // step-level username is never mixed with an admin password.
            if (uName == null || pwd == null) {
                uName = RepositoryHelper.getParameterValue(host, "Admin Username");
                pwd = RepositoryHelper.getParameterValue(host, "Admin Password");
            }
            
            String os = RepositoryHelper.getParameterValue (host, "Operating System");
            // valueOf throws for a missing or unknown name; that failure ends in the catch-all
            // handler.
            HostOperatingSystem osName = HostOperatingSystem.valueOf(os);

            //Files to be copied to the remote host using SSH
            List <File> commandFiles = getUserExitFiles (userExit.getFileContent());
            
            // Now that we have the OS, and address, try to retrieve the physical host from the HostFactory
            progressBuffer.append("Getting host object with hostname \"" + hostName + "\"...\n");
            String hostIPAddress = null;
            Host physicalHost = null;
            // Factories are tried in order, and the first one that supports the OS settles the
            // lookup: it either yields a host, fails the step or throws.
            for (HostFactory hostFactory : factoryAccess.getHostFactories()) {
                // Check whether the host factory supports this operating system.  
                // If not, just go onto the next factory.
                if (!hostFactory.getSupportedSystems().contains (osName))
                    continue;
                
                // Now get the physical hostname for the provided host address, using the host factory.
                // A communication failure is logged and fails the step.
                try {
                    hostIPAddress = hostFactory.getPhysicalHostname(hostName, uName, pwd);
                
                    // A null name from the factory would throw here and end in the catch-all
                    // handler instead of this branch.
                    if (hostIPAddress.isEmpty())
                    {

                        // Something went wrong to get the physical hostname.  It's unclear what to do here... but
                        // it's clearly a general failure.  Let's log info and bail.
                        String summary = "Could not obtain the physical hostname for host \"" + hostName + "\".";
                        String problem = "Empty physical hostname was returned by HostFactory.";
                        progressBuffer.append (failedMsg);
                        LoggingHelper.log(Severity.ERROR, summary, null, problem);
                        result.setSuccess(false);
                        result.setOutput (summary);
                        flowProgress = Progress.FAILED;
                        endDate = new Date();
                        return;
                    }
                
                    // Now, using the physical host name that we obtained from the host factory, retrieve the
                    // actual physical host object.
                    physicalHost = hostFactory.getHost(hostIPAddress);
                    if (physicalHost != null) {
                        // Stops at the first factory that returns a host; that host runs the
                        // script below.
                        break;
                    }
                }  catch (HostCommunicationException e) {
                    String summary = "Host communication error while trying to retrieve physical host "  + hostName
                            + "\".";    
                    progressBuffer.append (failedMsg);
                    LoggingHelper.logException(summary, e);
                    result.setSuccess(false);
                    result.setException(e);
                    result.setOutput (summary);
                    flowProgress = Progress.FAILED;
                    endDate = new Date();
                    return;
                }

                // Reached only when a supporting factory returned no host, so later factories are
                // never asked.
                if (physicalHost == null) {
                    // The specified host appears to be invalid or otherwise nonexistent.
                    // Log the error and bail.
                    String summary = "Specified host \"" 
                            + hostIPAddress + "\" does not exist.";
                    String solutions = "Host does not exist.  Please make sure entity exist for the specified host \"" 
                            + hostIPAddress + "\".";
                    String problem = "HostFactory returned null for host \""
                            + hostIPAddress + "\".";
                    
                    progressBuffer.append (failedMsg);
                    LoggingHelper.log(Severity.ERROR, summary, solutions, problem);
                    result.setSuccess(false);
                    result.setOutput (solutions);
                    flowProgress = Progress.FAILED;
                    endDate = new Date();
                    return;
                }
            }

            // If no factory supports the OS, physicalHost stays null. A step with no command still
            // completes below; any other step ends in the catch-all handler.
            progressBuffer.append("Retrieved physical host " + hostName + "\"...\n");
            
            // A step without a command succeeds without contacting the host, though its files were
            // already written to the temp directory.
            if (cmd == null) {
                String summary = "Custom job step has no command. So, finished running the custom job step successfully "  + "\".";
                progressBuffer.append (successMsg);  
                LoggingHelper.log(Severity.INFORMATION, "Custom job step "  + userExit.getName() 
                        + " finished successfully" + "\".", summary, null);
                result.setSuccess(true);
                result.setOutput (summary);
                flowProgress = Progress.COMPLETED; 
                endDate = new Date();
                return;
            }
            progressBuffer.append("Running the user scripts \"");
            // Run a command using the physical host object retrieved earlier.
            long timeoutMilliseconds = 0;
            // results stays null only on the two exception paths, and each of those returns.
            SSHResult results = null;
            try {
                //RUN USER SCRIPTS
                results = physicalHost.runScript(commandFiles, cmd,
                        uName, pwd, timeoutMilliseconds);
            }  catch (HostCommunicationException e) {
                String summary = "Host communication error while trying to run user scripts on host "  + hostName
                        + "\".";    
                progressBuffer.append (failedMsg);
                LoggingHelper.logException(summary, e);
                result.setSuccess(false);
                result.setException(e);
                result.setOutput (summary);
                flowProgress = Progress.FAILED;
                endDate = new Date();
                return;
            } catch (SSHTimedOutException e) {
                String summary = "SSH Time out error while trying to run user scripts on host "  + hostName
                        + "\".";
                progressBuffer.append (failedMsg);
                LoggingHelper.logException(summary, e);
                result.setSuccess(false);
                result.setException(e);
                result.setOutput (summary);
                flowProgress = Progress.FAILED;
                endDate = new Date();
                return;
            }
            // User scripts ran ok... Set the results ....
            String error = results.getErrorOutputAsString();
            String output = results.getOutputAsString();
            int errorCode = results.getReturnCode();
            
            // Output that contains "SUCCESS" in any letter case, not preceded by "UN", counts
            // as success whatever the return code is.
            if (output != null && output.toUpperCase().matches ("(?s).*(?<!UN)SUCCESS.*")) {
                // "Not successful" uppercases to "NOT SUCCESSFUL", which matches, so it counts as
                // success even with a nonzero code; "UNSUCCESSFUL" does not match. (?s) lets the
                // pattern match across lines of multi-line output.
                String summary = "Custom job task returned SUCCESS on executing the command "  + cmd + " on host " 
                + hostName + ".";
                progressBuffer.append (successMsg);  
                LoggingHelper.log(Severity.INFORMATION, "Custom job step "  + userExit.getName() 
                        + " finished successfully" + "\".", summary, null);
                result.setSuccess(true);
                result.setOutput (summary);
                flowProgress = Progress.COMPLETED;           
                endDate = new Date();
                return;
            }
            
            // Reached only when the output has no success word; a zero return code is then enough
            // to pass.
            if (errorCode ==  0) {
                String summary = "Custom job task returned error code = 0 on executing the command "  + cmd + " on host " 
                        + hostName + ".";
                progressBuffer.append (successMsg);  
                LoggingHelper.log(Severity.INFORMATION, "Custom job step "  + userExit.getName() 
                        + " finished successfully" + "\".", summary, null);
                result.setSuccess(true);
                result.setOutput (summary);
                flowProgress = Progress.COMPLETED;
                endDate = new Date();
                return;
            }
            
            // Failure here means a nonzero code and no success word; the script's error output
            // goes into the log entry but not into the result.
            String summary = "Error occurred while executing custom job task on host " + hostName + ". Return code = " + errorCode;
            progressBuffer.append (failedMsg);  
            progressBuffer.append (summary);
            LoggingHelper.log(Severity.ERROR, "Custom job step " + userExit.getName() 
            + " failed" +".", summary, error);
            result.setSuccess(false);
            result.setOutput (summary);
            flowProgress = Progress.FAILED;
            endDate = new Date();
        } catch (Throwable e) {
            // Catches anything thrown above, including temp-file write failures, an unknown OS
            // name and a missing host. The throwable is logged but not stored in the result.
            String summary = "Unknow problem while executing custom job step " + userExit.getName();;
            progressBuffer.append (failedMsg);
            LoggingHelper.logThrowable(summary, e);
            result.setSuccess(false);
            result.setOutput (summary);
            flowProgress = Progress.FAILED;
            endDate = new Date();
            return;
        }
    } 
    
    /**
     * run() fills in this mutable holder step by step, and getResult hands it out only after the
     * thread has ended.
     */
    private final static class UserExitFlowResult implements FlowResult {

        private String output;
        private boolean result;
        private Exception exception;

        public UserExitFlowResult () {
            output = null;
            // Success starts false, so a result whose status was never set reads as a failure.
            result = false;
            exception = null;
        }
        /**
         * Only host-communication and SSH timeout failures store an exception; every other path
         * leaves this null.
         */
        public Exception getException() {
            return exception;
        }

        public String getOutput() {
            return output;
        }

        public boolean isSuccess() {
            return result;
        }
      
        public void setSuccess(boolean status) {
            this.result = status;
        }
        
        public void setOutput (String output) {
            this.output = output;
        }
        
        public void setException (Exception exception) {
            this.exception = exception;
        }
    }

}
