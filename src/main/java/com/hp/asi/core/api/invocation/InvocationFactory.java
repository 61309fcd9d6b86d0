package com.hp.asi.core.api.invocation;

import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Progress;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface for invoking jobs and queuing jobs.
 */
public interface InvocationFactory extends Remote 
{
    /**
     * Authenticates the user with the system.
     * @param userName username
     * @param password password
     * @return sessionId session id to use with other calls, must call logout to release the session id.
     * @throws RemoteException Server issues
     */
    public String login( String userName, String password) 
        throws RemoteException;
 
    /**
     * Invokes the next step in the job referenced by the jobId parameter.
     * @param sessionId the session ID for this call
     * @param jobId the ID of the job
     * @return the progress of the next job step
     * @throws RemoteException Server issues
     * @throws NoSuchJobException no such job
     * @throws AlreadyCompletedException Job is already completed.
     * @throws RunningException Job is already running
     * @throws CancellingException Job is cancelling
     * @throws NotNextStepException second run check
     * @throws NotAuthenticatedException not authed
     * @throws com.hp.asi.core.api.invocation.AnotherJobInProgressException conflict running a job
     */
    public Progress invokeJobStep( String sessionId, String jobId ) 
        throws RemoteException, 
               NoSuchJobException, 
               AlreadyCompletedException, 
               RunningException, 
               CancellingException,
               NotNextStepException,
               NotAuthenticatedException,
               AnotherJobInProgressException;
    
    /**
     * Invokes the entire job referenced by the jobId parameter.
     * @param sessionId sessionId for this call
     * @param jobId id of the job
     * @return progress for job
     * @throws  RemoteException server issues
     * @throws NoSuchJobException if there is no such job
     * @throws AlreadyCompletedException if the job is already completed
     * @throws RunningException if the job is currently running
     * @throws CancellingException if the job is currently cancelling
     * @throws NotAuthenticatedException if the user is not logged in.
     * @throws com.hp.asi.core.api.invocation.AnotherJobInProgressException conflict running a job
     */
    public Progress invokeJob( String sessionId, String jobId ) 
        throws RemoteException, 
               NoSuchJobException, 
               AlreadyCompletedException,
               RunningException, 
               CancellingException,
               NotAuthenticatedException,
               AnotherJobInProgressException;
    
    /**
     * Gets the current status of the job whether it is currently running or not.
     * @param sessionId the ID for this particular session.
     * @param jobId the ID of the job.
     * @return a reference to an object that contains the progress, 
     *         the progress* object is continually updated
     *         on the server
     * @throws RemoteException if there are issues from the server.
     * @throws com.hp.asi.core.api.common.NotAuthenticatedException if the user is not logged in.
     */
    public Progress getJobStatus( String sessionId, String jobId )
        throws RemoteException,
        NotAuthenticatedException;
    
    /**
     * Gets the current status of the next step of the job.
     * @param sessionId the ID for this particular session.
     * @param jobId the ID of the job.
     * @return a reference to an object that contains the progress, 
     *         the progress* object is continually updated
     *         on the server
     * @throws RemoteException if there are issues from the server.
     * @throws NotAuthenticatedException if the user is not logged in
     */
    public Progress getJobStepStatus( String sessionId, String jobId )
        throws RemoteException,
        NotAuthenticatedException;
    
    /**
     * Waits a maximum of the timeout value for a non running state or a 
     * matching progress 
     * objet to that of the progress* parameter or a timeout occurs.
     * @param sessionId the ID for this particular session.
     * @param jobId the ID of the job.
     * @param timeout specifies how long to wait for change.
     * @return a reference to an object that contains the progress, 
     *         the progress* object is continually updated
     *         on the server
     * @throws RemoteException if there are issues from the server.
     * @throws NotAuthenticatedException if the user is not logged in
     */
    public Progress waitForJobStep( String sessionId, String jobId, long timeout )
        throws RemoteException,
        NotAuthenticatedException;
    
    /**
     * Wait for a particular job to be complete.
     * This function is a blocking call try to minimize the amount of time in this function.
     * This method should only return when the job is complete.
     * @param sessionId the ID of this session.
     * @param jobId the ID of the job.
     * @return a reference to an object that contains the progress, 
     *         the progress* object is continually updated
     *         on the server
     * @throws RemoteException if there are issues from the server.
     * @throws NoSuchJobException if there is no such job.
     * @throws NotAuthenticatedException if the user is not logged in
     */
    public Progress waitForJob( String sessionId, String jobId )
        throws RemoteException,
        NoSuchJobException,
        NotAuthenticatedException;
    
    /**
     * Cancels a running or pending job.
     * @param sessionId the ID for this particular session.
     * @param jobId the ID of the job.
     * @return a reference to an object that contains the progress, 
     *         the progress* object is continually updated
     *         on the server
     * @throws RemoteException if there are issues from the server.
     * @throws NoSuchJobException if there is no such job.
     * @throws AlreadyCompletedException if the job is already completed
     * @throws RunningException if the job is currently running
     * @throws CancellingException if the job is currently cancelling
     * @throws NotAuthenticatedException if the user is not logged in
     */
    public Progress cancelJob( String sessionId, String jobId )
        throws RemoteException,
        NoSuchJobException, 
        AlreadyCompletedException, 
        RunningException, 
        CancellingException,
        NotAuthenticatedException;

    /**
     * Stop a running or pending job.
     * @param sessionId the ID for this particular session.
     * @param jobId the ID of the job.
     * @return a reference to an object that contains the progress, 
     *         the progress* object is continually updated
     *         on the server
     * @throws RemoteException if there are issues from the server.
     * @throws CancellingException if the job is currently cancelling
     * @throws AlreadyCompletedException if the job is already completed
     * @throws NoSuchJobException if there is no such job.
     * @throws NotAuthenticatedException if the user is not logged in
     */
    public Progress stopJob( String sessionId, String jobId )
        throws RemoteException,
        CancellingException,
        NotAuthenticatedException, AlreadyCompletedException, NoSuchJobException;
    
    /**
     * Logout of the given session.  This will release any resources allocated by the system for this particular sessionId.
     * @param sessionId the ID of this session.
     * @throws RemoteException if there are issues from the server.
     * @throws NotAuthenticatedException if the user is not logged in
     */
    public void logout( String sessionId ) 
    	throws RemoteException, 
    		   NotAuthenticatedException;
}
