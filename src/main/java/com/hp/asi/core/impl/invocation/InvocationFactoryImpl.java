/*
 * Serves job and job-step requests (invoke, cancel, stop, wait and status), and checks the
 * caller's session token through the shared Authentication before each one. A lazily built
 * singleton takes the RepositoryFactory and Authentication from FactoryAccess and caches one
 * InvokedJob per job id, which getJob keeps in line with the repository. An invocation runs the
 * conflict check and the scheduling together under one lock, then runs the job outside it.
 * Failures are logged; expected exceptions are rethrown, and anything else is replaced by an Error
 * carrying a localized message.
 */
package com.hp.asi.core.impl.invocation;

import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.invocation.AlreadyCompletedException;
import com.hp.asi.core.api.invocation.AnotherJobInProgressException;
import com.hp.asi.core.api.invocation.CancellingException;
import com.hp.asi.core.api.invocation.InvocationFactory;
import com.hp.asi.core.api.invocation.NoSuchJobException;
import com.hp.asi.core.api.invocation.NotNextStepException;
import com.hp.asi.core.api.invocation.RunningException;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobStep;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of InvocationFactory.
 *
 */
public class InvocationFactoryImpl implements InvocationFactory {
    /**
     * Static, but assigned only inside getInstance. The constructor is private, so every instance
     * method runs on the singleton, which exists only after these two fields are set.
     */
    private static RepositoryFactory rf = null;
    private static Authentication auth = null;
    
    
    private static InvocationFactoryImpl singleton = null; 
    /**
     * Synchronized on the class, so the factories are fetched and the instance is built exactly
     * once. Later calls return the same object and do not read FactoryAccess again.
     */
    public static synchronized InvocationFactoryImpl getInstance() {
        if (singleton == null) {
            FactoryAccess fa = FactoryAccess.getInstance();
            rf = fa.getRepositoryFactory();
            auth = fa.getAuthentication();
            singleton = new InvocationFactoryImpl();
        }
        return singleton;
    }
    
    /**
     * Maps job id to its InvokedJob. Only getJob reads or writes this map, and getJob is
     * synchronized on this instance, so the plain HashMap is always touched under that one
     * monitor.
     */
    private Map<String,InvokedJob> invokedJobs;
    /** Held while a job's conflict check and its scheduling run together. */
    private final Object invokeLock = new Object();
    private InvocationFactoryImpl() {
        invokedJobs = new HashMap<String,InvokedJob>();
    }
    
    /**
     * Reconciles the cache with the repository and returns the shared InvokedJob, or null. There
     * are four cases. Cached and still in the repository: the cached object is returned. Not
     * cached but in the repository: a new InvokedJob is created, stored and returned. Cached but
     * gone from the repository: the entry is dropped and null is returned. Neither: null is
     * returned. Because repeated calls return the same object, invokers and waiters of one job
     * share its state.
     */
    private synchronized InvokedJob getJob(String jobId) {
        
        InvokedJob invokedJob;
        invokedJob = invokedJobs.get(jobId);

        // The repository is queried even when the cache has an entry, so a job deleted from the
        // repository is evicted on the next lookup.
        RepositoryJob job = rf.getJob(jobId);
        if (invokedJob == null) {
            if (job != null) {
                invokedJob = new InvokedJob(job);
                invokedJobs.put(jobId, invokedJob);
            }
        } else {
            if (job == null) {
                invokedJobs.remove(jobId);
                invokedJob = null;
            }
        }
        return invokedJob;
    }
    
    /**
     * Static, and the class has one instance, so the repair in initializeJobs happens at most once
     * per loaded class.
     */
    private static boolean initializer = false;
    /**
     * Rewrites stored statuses that still show work under way, keeping each job's and step's start
     * and end times. A job in CANCELLING becomes CANCEL_FAILED, and a job in IN_PROGRESS becomes
     * FAILED. Jobs in any other status are left untouched. login calls this before authenticating.
     */
    public synchronized void initializeJobs() {
        if (initializer) {
            return;
        }
        // The flag is set before the loop. If the loop throws part-way, later calls return at once
        // and do not retry the remaining jobs.
        initializer = true;
        for (RepositoryJob j : rf.getAllJobs()) {
            Progress status = j.getStatus();
            
            // Within a cancelling job only CANCELLING steps are changed. A step of that job that
            // is still IN_PROGRESS keeps its status.
            if (status.equals(Progress.CANCELLING)) {
                j.setStatusInfo(Progress.CANCEL_FAILED, j
                                .getStartTime(), j.getEndTime());
                for (RepositoryJobStep js : j.getJobSteps()) {
                    if (js.getStatus().equals(Progress.CANCELLING)) {
                        js.setStatusInfo(Progress.CANCEL_FAILED, js
                                         .getStartTime(), js.getEndTime(), js
                                         .getMessage());
                    }
                }
            }
            
            // Within an in-progress job, both IN_PROGRESS and CANCELLING steps are closed out.
            if (status.equals(Progress.IN_PROGRESS)) {
                j.setStatusInfo(Progress.FAILED, j
                                .getStartTime(), j.getEndTime());
                for (RepositoryJobStep js : j.getJobSteps()) {
                    if (js.getStatus().equals(Progress.IN_PROGRESS)) {
                        js.setStatusInfo(Progress.FAILED, js
                                         .getStartTime(), js.getEndTime(), js
                                         .getMessage());
                    }
                    // The status is read again here. A step that the check above has just set to
                    // FAILED no longer matches, so each step is rewritten at most once.
                    if (js.getStatus().equals(Progress.CANCELLING)) {
                        js.setStatusInfo(Progress.CANCEL_FAILED, js
                                         .getStartTime(), js.getEndTime(), js
                                         .getMessage());
                    }
                }
            }
        }
    }
    
    /**
     *  Check if the passed-in job can be safely invoked with respect to other
     *  jobs. Do not allow more than one job for a target configuration.
     * @param jobID
     * @return true if another job is not running for the given configuration.
     * @throws AnotherJobInProgressException if we already have a job 
     *  with same configuration
     */
    private boolean canJobRun(String jobID) throws AnotherJobInProgressException {
        // The job is expected to exist, because both callers first obtain a non-null InvokedJob
        // for this id through getJob. A job removed in between would make getConfiguration fail
        // with a NullPointerException.
        RepositoryJob job = rf.getJob(jobID);
        RepositoryConfiguration config = job.getConfiguration();
        
        // Only SAP Full System Copy jobs are checked, by configuration and
        // by the target SAP CI/DB host.
        if (config.getType().getName().startsWith("SAP Full System Copy")) {
            // The target host is the first entity of that parameter. A missing parameter or an
            // empty entity list throws a runtime exception here, which the invoking method's final
            // catch turns into an Error.
            RepositoryEntity re1 = (RepositoryEntity) config.getParameter(
                    "Target SAP CI/DB Host").getEntities().get(0);
            // Scans every job in the repository on each check, so its cost grows with the number
            // of stored jobs.
            for (RepositoryJob current : rf.getAllJobs()) {
                Progress s = current.getStatus();
                // Another job blocks unless it is in one of the four listed statuses, so FAILED,
                // IN_PROGRESS and CANCELLING jobs all block. Only jobs of SAP Full System Copy
                // configurations are compared, as only they have a target host.
                if (!current.getId().equals(jobID) 
                    && current.getConfiguration().getType().getName().startsWith("SAP Full System Copy")
                    && !s.equals(Progress.CANCEL_FAILED)
                    && !s.equals(Progress.CANCELLED)
                    && !s.equals(Progress.NOT_STARTED)
                    && !s.equals(Progress.COMPLETED)) {
                    // The other job's host is read the same way.
                    RepositoryConfiguration config1 = current.getConfiguration();
                    RepositoryEntity re2 = (RepositoryEntity) config1.getParameter(
                            "Target SAP CI/DB Host").getEntities().get(0);
                    
                    // The configuration test comes first. Two running jobs that share a
                    // configuration are therefore reported with the configuration message even
                    // when their hosts also match. Two different configurations that target the
                    // same host get the target-host message instead.
                    if (config.equals(config1)) {
                        throw new AnotherJobInProgressException(
                                InternationalHelper.getInternationString(
                                InternationalStringConstants.InvocationFactoryImpl_configurationString));
                    } else if (re1.equals(re2)) {
                        throw new AnotherJobInProgressException(
                                InternationalHelper.getInternationString(
                                InternationalStringConstants.InvocationFactoryImpl_targetHostString));
                    }
                }
            }
        }
        // Reaching this line means no blocking job was found. A conflict is reported only by
        // throwing.
        return true;
    }
    

    /**
     * The token is checked before the try block, so a NotAuthenticatedException bypasses the
     * logging and wrapping in the catch blocks below.
     */
    @Override
    public Progress invokeJob(String sessionToken, String jobId)
        throws NoSuchJobException, AlreadyCompletedException, RunningException,
        CancellingException, NotAuthenticatedException, AnotherJobInProgressException {
        String userName = auth.validateToken(sessionToken);
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }

        // Declared before the try so the catch blocks can name the job. It stays null only when
        // getJob finds nothing.
        InvokedJob invokedJob = null;
        try {

            invokedJob = getJob(jobId);

            String message = "User requested to invoke job";
            String detail = "User " + userName + " attempting to invoke job "
                    + (invokedJob != null ? invokedJob.getName()
                            : "id=" + jobId) + ".";
            LoggingHelper.log(Severity.INFORMATION, message, detail,
                    null);
            // The request is logged before this check, so a lookup of an unknown id still leaves a
            // log entry with the raw id.
            if (invokedJob == null) {
                throw new NoSuchJobException();
            }
            // Holding one lock across the check and scheduleJob means a second caller's conflict
            // check starts only after the first caller's scheduling has returned. The check and
            // the scheduling can therefore not interleave between two requests.
            synchronized (invokeLock) {
                if (!canJobRun(jobId)) {
                    throw new AnotherJobInProgressException(
                            InternationalHelper.getInternationString(
                            InternationalStringConstants.InvocationFactoryImpl_configurationString));
                }
                invokedJob.scheduleJob();
            }
            // Runs outside invokeLock, so other callers can check and schedule jobs while this one
            // executes. The method returns only after run returns.
            invokedJob.run();

            // The progress is read after run, so it reflects the job's state when run finished.
            Progress progress = invokedJob.getProgress();
            message = "User request to invoke job completed";
            detail = "User "
                    + userName
                    + " attempt to invoke job "
                    + (invokedJob != null ? invokedJob.getName()
                            : "<Job not found>") + "returns with status "
                    + progress;
            LoggingHelper.log(Severity.INFORMATION, message, detail,
                    null);
            
            return progress;
            
        } catch (NoSuchJobException e) {
            String message = "Job not found";
            String detail = "Could not find job when user "
                + userName + " attempted to invoke job id=" + jobId
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;
        } catch (AlreadyCompletedException e) {
            
            String message = "Job already completed";
            String detail = "Job already completed when user "
                    + userName + " attempted to invoke job " + invokedJob.getName()
                    + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (RunningException e) {
            
            String message = "Job already running";
            String detail = "Job already running when user "
                + userName + " attempted to invoke job " + invokedJob.getName()
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (CancellingException e) {

            String message = "Job already cancelling";
            String detail = "Job already cancelling when user "
                + userName + " attempted to invoke job " + invokedJob.getName() 
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (AnotherJobInProgressException e) {
            // The exception's conflicting object is added to the message. The exception is logged
            // at INFORMATION rather than ERROR, and is then rethrown unchanged like the other
            // expected exceptions.
            String message = "Another Job already running with same " + e.getConflictingObject();
            
            String detail = "Another Job already running when user "
                + userName + " attempted to invoke a different job " + invokedJob.getName() + 
                ".";
                
            LoggingHelper.logThrowable(Severity.INFORMATION, message, detail, e);
            throw e;
        } catch (Throwable e) {

            // Every other throwable reaches this catch, including runtime exceptions from the host
            // lookups in canJobRun. It is logged with its cause, and the caller then receives a
            // new Error that holds only the localized text, without the original throwable
            // attached.
            String message = "Caught unexpected exception while invoking job";
            String detail = "Caught unexpected exception while user "
                + userName + " attempted to invoke job "
                + (invokedJob != null ? invokedJob.getName() 
                        : "id=" + jobId)
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            
            String unexpectedError = InternationalHelper.getInternationString(
            		InternationalStringConstants.InvocationFactoryImpl_InvokingExceptionError);
            throw new Error(unexpectedError);
        }
    }

    /**
     * Resolves the step, then its job, then the cached InvokedJob. If the step is unknown,
     * invokedJob stays null, and the NoSuchJobException below reports it as a missing job step.
     */
    @Override
    public Progress invokeJobStep(String sessionToken, String jobStepId)
        throws NoSuchJobException, AlreadyCompletedException, RunningException,
        CancellingException, NotNextStepException,
        NotAuthenticatedException, AnotherJobInProgressException {
        String userName = auth.validateToken(sessionToken); 
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }

        RepositoryJobStep jobStep = null;
        RepositoryJob job = null;
        String jobId = null;
        InvokedJob invokedJob = null;
        try {

            jobStep = rf.getJobStep(jobStepId);
            if (jobStep != null) {
                job = jobStep.getJob();
                if (job != null) {
                    jobId = job.getId();
                }
                invokedJob = getJob(jobId);
            }

            String message = "User requested to invoke job step";
            String detail = "User "
                    + userName
                    + " attempting to invoke job step "
                    + (jobStep != null ? jobStep.getName()
                            : "id=" + jobStepId)
                    + " in job "
                    + (job != null ? job.getName() : "<Job not found>")
                    + ".";
            LoggingHelper.log(Severity.INFORMATION, message, detail,
                    null);

            if (invokedJob == null) {
                throw new NoSuchJobException();
            }

            synchronized (invokeLock) {
                // The boolean result is not needed, because canJobRun reports a conflict only by
                // throwing AnotherJobInProgressException, which the catch below logs and rethrows.
                canJobRun(jobId);
                invokedJob.scheduleJobStep(jobStep);
            }
            // Runs outside invokeLock, as in invokeJob, and the method returns only after run
            // does.
            invokedJob.run();

            // The status comes from the repository's job-step object rather than from the
            // InvokedJob, so it is the step's own result and not the job's.
            Progress progress = jobStep.getStatus();
            message = "User request to invoke job step completed";
            detail = "User "
                    + userName
                    + " attempt to invoke job step "
                    + (jobStep != null ? jobStep.getName()
                            : "id=" + jobStepId)
                    + " in job "
                    + (job != null ? job.getName() : "<Job not found>")
                    + "returns with status " + progress;
            LoggingHelper.log(Severity.INFORMATION, message, detail,
                    null);

            return progress;
            
        } catch (NoSuchJobException e) {

            // This message covers both a missing step and a step whose job could not be found.
            String message = "Job step not found";
            String detail = "Could not find job step when user "
                + userName + " attempted to invoke job step id=" + jobStepId
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;
            
        } catch (AlreadyCompletedException e) {
            
            String message = "Job already completed";
            String detail = "Job already completed when user "
                + userName + " attempted to invoke job step " 
                + jobStep.getName() + " in job " + invokedJob.getName()
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (RunningException e) {
            
            String message = "Job already running";
            String detail = "Job already running when user "
                + userName + " attempted to invoke job step "
                + jobStep.getName() + " in job " + invokedJob.getName()
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (CancellingException e) {

            String message = "Job already cancelling";
            String detail = "Job already cancelling when user "
                + userName + " attempted to invoke job step "
                + jobStep.getName() + " in job " + invokedJob.getName()
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (NotNextStepException e) {

            String message = "Requested job step is not the next job step";
            String detail = "User requested to run incorrect step when user "
                + userName + " attempted to invoke job step "
                + jobStep.getName() + " in job " + invokedJob.getName()
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (AnotherJobInProgressException e) {
            String message = "Another Job already running";
            
            String detail = "Another Job already running when user "
                + userName + " attempted to invoke job step "
                + jobStep.getName() + "of a different job " + invokedJob.getName()
                + ".";
                
            LoggingHelper.logThrowable(Severity.INFORMATION, message, detail, e);
            throw e;

        } catch (Throwable e) {

            // This catch logs the same way as invokeJob's, using the raw step id and a placeholder
            // when names are unavailable, and then throws an Error without the cause.
            String message = "Caught unexpected exception while invoking job";
            String detail = "Caught unexpected exception while user "
                + userName + " attempted to invoke job step "
                + (jobStep != null ? jobStep.getName() : "id=" + jobStepId)
                + " in job " + (invokedJob != null ? invokedJob.getName() : "<Job not found>")
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);

            String unexpectedError = InternationalHelper.getInternationString(
            		InternationalStringConstants.InvocationFactoryImpl_InvokingExceptionError);
            throw new Error(unexpectedError);
        }
    }
    
    
    /**
     * initializeJobs runs before the credentials are checked, so the first login attempt repairs
     * leftover statuses whether or not it succeeds.
     */
    @Override
    public String login(String userName, String password)
        throws RemoteException {
        initializeJobs();
        return auth.login(userName, password);
    }
    /**
     * The token is validated first, so an unknown token produces NotAuthenticatedException instead
     * of being passed on to auth.logout.
     */
    @Override
    public void logout(String sessionToken) 
        throws NotAuthenticatedException, RemoteException {
        
        String userName = auth.validateToken(sessionToken);
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }
        auth.logout(sessionToken);
    }

    
    /**
     * Passing the primitive long directly would make overload resolution pick this public method
     * again and recurse without end. The boxed Long matches only the private overload.
     */
    @Override
    public Progress waitForJobStep(String sessionToken, String jobStepId, long timeout)
            throws RemoteException, NotAuthenticatedException {
        // boxed explicitly so the private Long overload is called
        return waitForJobStep(sessionToken, jobStepId, Long.valueOf(timeout));
    }

    /**
     * A null literal cannot bind to a primitive long, so this call resolves to the private Long
     * overload. How a null timeout is treated is up to InvokedJob.waitForJobStep.
     */
    public Progress waitForJobStep(String sessionToken, String jobStepId)
        throws RemoteException, NotAuthenticatedException {
        return waitForJobStep(sessionToken, jobStepId, null);
    }

    /**
     * An unknown step id throws IllegalArgumentException. Its message is the localized pattern
     * formatted with "job step" and the id as arguments.
     */
    private Progress waitForJobStep (String sessionToken, String jobStepId, Long timeout) 
        throws RemoteException, NotAuthenticatedException {

        String userName = auth.validateToken(sessionToken); 
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }
        RepositoryJobStep js = rf.getJobStep(jobStepId);
        if (js == null) {
            String error = InternationalHelper.getInternationString(
            		InternationalStringConstants.InvocationFactoryImpl_InvalidJobOrJobStepIDError,
                    "job step", jobStepId);
            throw new IllegalArgumentException(error);
        }

        // The step's InvokedJob is fetched through getJob, so the wait runs on the same cached
        // instance that invokeJobStep scheduled and ran.
        InvokedJob invokedJob = getJob(js.getJob().getId());
        Progress status = invokedJob.waitForJobStep(jobStepId, timeout);
        return status;
    }

    /**
     * An unknown job id throws IllegalArgumentException, not NoSuchJobException. The wait is then
     * delegated to the cached InvokedJob with a null timeout.
     */
    @Override
    public Progress waitForJob(String sessionToken, String jobId)
            throws RemoteException, NoSuchJobException, NotAuthenticatedException {
        
        String userName = auth.validateToken(sessionToken); 
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }
        
        RepositoryJob repoJob = rf.getJob(jobId);
        if (repoJob == null) {
            String error = InternationalHelper.getInternationString(
            		InternationalStringConstants.InvocationFactoryImpl_InvalidJobOrJobStepIDError,
                    "job", jobId);
            throw new IllegalArgumentException(error);
        }
        
        InvokedJob invokedJob = getJob(repoJob.getId());
        return invokedJob.waitForJob(null);
    }
    
    @Override
    public Progress cancelJob(String sessionToken, String jobId)
        throws NoSuchJobException, AlreadyCompletedException, RunningException,
        CancellingException, NotAuthenticatedException {

        String userName = auth.validateToken(sessionToken); 
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }
        RepositoryJob job = null;
        try {
            job = rf.getJob(jobId);
            
            String message = "User requested to cancel job";
            String detail = "User "
                    + userName
                    + " attempting to cancel job "
                    + (job != null ? job.getName() : "id=" + jobId)
                    + ".";
            LoggingHelper.log(Severity.INFORMATION, message, detail,
                    null);
            
            if (job == null) {
                throw new NoSuchJobException();
            }
            
            // job is known to be non-null at this point. The cancellation itself and its returned
            // Progress come from the cached InvokedJob.
            Progress progress = getJob(jobId).cancelJob();
            
            message = "User request to cancel job completed";
            detail = "User "
                    + userName
                    + " attempt to cancel job "
                    + (job != null ? job.getName() : "<Job not found>")
                    + "returns with status " + progress;
            LoggingHelper.log(Severity.INFORMATION, message, detail,
                    null);

            return progress;
            
        } catch (NoSuchJobException e) {

            String message = "Job not found";
            String detail = "Could not find job when user "
                + userName + " attempted to cancel job id=" + jobId
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (AlreadyCompletedException e) {

            // job is non-null in this catch, because NoSuchJobException is thrown before any call
            // that can raise AlreadyCompletedException.
            String message = "Job already completed";
            String detail = "Job already completed when user "
                + userName + " attempted to cancel job " + job.getName()
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (CancellingException e) {

            String message = "Job already cancelling";
            String detail = "Job already cancelling when user "
                + userName + " attempted to cancel job " + job.getName()
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (Throwable e) {

            String message = "Caught unexpected exception while invoking job";
            String detail = "Caught unexpected exception while user "
                + userName + " attempted to cancel job "
                + (job != null ? job.getName() : "id=" + jobId)
                + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            
            String unexpectedError = InternationalHelper.getInternationString(
            		InternationalStringConstants.InvocationFactoryImpl_InvokingExceptionError);
            throw new Error(unexpectedError);
        }
    }

    /**
     * Follows the same steps as cancelJob: validate the token, look up and log the job, fail on an
     * unknown id, then delegate to the cached InvokedJob's stopJob.
     */
    @Override
    public Progress stopJob(String sessionToken, String jobId)
        throws AlreadyCompletedException, CancellingException,
        NotAuthenticatedException, NoSuchJobException {

        String userName = auth.validateToken(sessionToken); 
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }
        RepositoryJob job = null;
        try {
            job = rf.getJob(jobId);

            String message = "User requested to stop job";
            String detail = "User "
                    + userName
                    + " attempting to stop job "
                    + (job != null ? job.getName() : "id=" + jobId)
                    + ".";
            LoggingHelper.log(Severity.INFORMATION, message, detail,
                    null);

            if (job == null) {
                throw new NoSuchJobException();
            }

            Progress progress = getJob(jobId).stopJob();

            message = "User request to stop job completed";
            detail = "User "
                    + userName
                    + " attempt to stop job "
                    + (job != null ? job.getName() : "<Job not found>")
                    + "returns with status " + progress;
            LoggingHelper.log(Severity.INFORMATION, message, detail,
                    null);

            return progress;

        } catch (NoSuchJobException e) {

            String message = "Job not found";
            String detail = "Could not find job when user "
                    + userName + " attempted to stop job id=" + jobId
                    + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (AlreadyCompletedException e) {

            String message = "Job already completed";
            String detail = "Job already completed when user "
                    + userName + " attempted to stop job " + job.getName()
                    + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (CancellingException e) {

            String message = "Job already cancelling";
            String detail = "Job already cancelling when user "
                    + userName + " attempted to cancel job " + job.getName()
                    + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);
            throw e;

        } catch (Throwable e) {

            String message = "Caught unexpected exception while invoking job";
            String detail = "Caught unexpected exception while user "
                    + userName + " attempted to cancel job "
                    + (job != null ? job.getName() : "id=" + jobId) + ".";
            LoggingHelper.logThrowable(Severity.ERROR, message, detail, e);

            String unexpectedError = InternationalHelper
                    .getInternationString(InternationalStringConstants.InvocationFactoryImpl_InvokingExceptionError);
            throw new Error(unexpectedError);
        }
    }

    /**
     * Reads the stored status straight from the repository. It does not go through getJob, so it
     * neither creates nor evicts cache entries.
     */
    @Override
    public Progress getJobStatus(String sessionToken, String jobId)
        throws RemoteException, NotAuthenticatedException {
        
        String userName = auth.validateToken(sessionToken); 
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }
        RepositoryJob repoJob = rf.getJob(jobId);
        if (repoJob == null) {
            String error = InternationalHelper.getInternationString(
            		InternationalStringConstants.InvocationFactoryImpl_InvalidJobOrJobStepIDError,
                    "job", jobId);
            throw new IllegalArgumentException(error);
        }
        return repoJob.getStatus();

    }

    /**
     * Like getJobStatus, this reads the step's stored status from the repository. An unknown id
     * throws IllegalArgumentException with the "job step" message.
     */
    @Override
    public Progress getJobStepStatus(String sessionToken, String jobStepId)
        throws RemoteException, NotAuthenticatedException {
        
        String userName = auth.validateToken(sessionToken); 
        if (userName == null) {
            throw new NotAuthenticatedException(
                InternationalHelper.getInternationString(
                        InternationalStringConstants.InvokedJob_SessionKeyNotValid));
        }
        RepositoryJobStep repoJobStep = rf.getJobStep(jobStepId);
        if (repoJobStep == null) {
            String error = InternationalHelper.getInternationString(
            		InternationalStringConstants.InvocationFactoryImpl_InvalidJobOrJobStepIDError,
                    "job step", jobStepId);
            throw new IllegalArgumentException(error);
        }
        return repoJobStep.getStatus();
    }
}
