package com.hp.asi.core.impl.invocation;

import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.invocation.AlreadyCompletedException;
import com.hp.asi.core.api.invocation.CancellingException;
import com.hp.asi.core.api.invocation.NotNextStepException;
import com.hp.asi.core.api.invocation.RunningException;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationParameter;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobStep;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;
import com.hp.asi.core.api.workflow.Flow;
import com.hp.asi.core.api.workflow.FlowResult;
import com.hp.asi.core.api.workflow.Workflow;
import com.hp.asi.core.api.workflow.WorkflowFactory;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * An instance of this class exists for any job that has been invoked. It allows the progress to be monitored, waited upon,
 * and stopped. Some additional APIs allow job steps to be scheduled and run.
 */
public final class InvokedJob {
   /**
    * Maximum number of characters kept from a flow progress message before it is stored on a job
    * step.
    */
   private static final int MAX_MESSAGE_LENGTH = 10000;
   /**
    * 15000 ms, which is 15 seconds. This is the upper bound for each wait in waitForJob,
    * waitForJobStep and the RunJob poll.
    */
   private static final long JOB_STEP_CHECK_INTERVAL = 15000L;

   private RepositoryJob repositoryJob; // The job for this invoked job.
   private List<RepositoryJobStep> repositoryJobSteps; // Sorted list of job steps to assist in sequencing invocation of job steps.
   private FactoryAccess factoryAccess = FactoryAccess.getInstance(); // Factories used by all job worker threads.
   private RunJob runningJob = null; // The Run Job thread for the job being run.
   private Object jobMonitor = new Object(); // Use this to signal when a job step has completed.
   /**
    * All indexes count into the sorted repositoryJobSteps.
    */
   private int currentJobStepIndex; // The index of the next job step to execute. -1 if job is finished.

   public RepositoryJob getRepositoryJob() {
      return repositoryJob;
   }
   public List<RepositoryJobStep> getRepositoryJobSteps() {
      return repositoryJobSteps;
   }

   /*
    * Create InvokedJob for new job.  Setup sorted list of job steps and determine the index for the first step that has not completed.
    */
   public InvokedJob(RepositoryJob repositoryJob) {
      this.repositoryJob = repositoryJob;

      // Create copy of job steps array list and sort it
      this.repositoryJobSteps = new ArrayList<RepositoryJobStep>();
      repositoryJobSteps.addAll(repositoryJob.getJobSteps());
      // The copy is sorted by sequence number, so the job's own step list keeps its order.
      // currentJobStepIndex and every loop in this class index into this sorted copy, never into
      // the job's list.
      Collections.sort(repositoryJobSteps, new JobStepComparator());

      // This must run after the sort, because the index refers to the sorted copy. During
      // construction it may also persist status changes on steps and on the job, through
      // setStatusInfo.
      this.currentJobStepIndex = getInitialCurrentJobStepIndex();
   }
   /*
    * Find the first incomplete job step and return its index.  If all job steps have completed, the index will be -1.
    */
   private final int getInitialCurrentJobStepIndex() {
      Progress jobProgress = repositoryJob.getStatus();
      // A finished job gets index -1 without its steps being examined.
      switch (jobProgress) {
         case COMPLETED:
         case CANCELLED:
         case CANCEL_FAILED:
            return -1; // Job is COMPLETE, CANCELLED, or CANCEL FAILED
            default:
               break;
      }

      for (int index = 0; index < repositoryJobSteps.size(); index++) {
         RepositoryJobStep jobStep = repositoryJobSteps.get(index);
         Progress progress = getInitialJobStepProgress(jobStep);
         // Any status other than COMPLETED makes this step the current one.
         switch (progress) {
            case COMPLETED:   // Job step's done, go to the next one
               continue;
            case CANCELLED:
            case CANCEL_FAILED:
            case SCHEDULED:
            case FAILED:
            case NOT_STARTED:
            case WAITING:
            case IN_PROGRESS:
            case MONITORING:
            case UNKNOWN:
            case CANCELLING:
            case CANCEL_SCHEDULED:
               // Must change any SCHEDULED job steps after this one to NOT_STARTED
               for (int scheduledIndex = index + 1; scheduledIndex < repositoryJobSteps.size(); scheduledIndex++) {
                  RepositoryJobStep scheduledJobStep = repositoryJobSteps.get(scheduledIndex);
                  Progress scheduledProgress = scheduledJobStep.getStatus();
                  switch (scheduledProgress) {
                     case SCHEDULED:
                        scheduledJobStep.setStatusInfo(Progress.NOT_STARTED, scheduledJobStep.getStartTime(), scheduledJobStep.getEndTime(), scheduledJobStep.getMessage());
                        break;
                     default:
                        // Leave other status codes alone                        
                  }
               }
               currentJobStepIndex = index; // updateJobStatus derives the job's status from the current step
               updateJobStatus();
               return index;
            default:
               return index;
         }
      }
      // All job steps are COMPLETE, so the job is considered COMPLETE.
      // Use the start time of the first job step and the end time of the last job step
      
      RepositoryJobStep firstJobStep = repositoryJobSteps.get(0);
      RepositoryJobStep lastJobStep = repositoryJobSteps.get(repositoryJobSteps.size() - 1);
      Date startTime = firstJobStep.getStartTime();
      Date endTime = lastJobStep.getEndTime();
      repositoryJob.setStatusInfo(Progress.COMPLETED,  startTime,  endTime);
      return -1;
   }   
   /*
    * Determine the initial progress for the job step.  Updates the job step's status if necessary based on persisted progress for the flow.
    */
   private final Progress getInitialJobStepProgress(RepositoryJobStep jobStep) {
      Progress progress = jobStep.getStatus();
      switch (progress) {
         case COMPLETED:
         case CANCELLED:
         case CANCEL_FAILED:
         case SCHEDULED:
         case FAILED:
         case NOT_STARTED:
         case WAITING:
         case CANCEL_SCHEDULED:
            return progress;  // Status of job step remains unchanged
         case IN_PROGRESS:      // Running job steps must check the status of their flow
         case MONITORING:
         case UNKNOWN:
            // Statuses that imply a live flow are checked against that flow. Passing true means
            // SCHEDULED steps are reconciled as well.
            return updateInitialJobStepProgress(jobStep, progress, true);
         case CANCELLING:    // Job step should check status and see if it must be CANCELLED or left as CANCEL_FAILED
            return updateInitialJobStepProgress(jobStep, progress, true);
      }
      return progress;
   }
   /*
    * Update a job step's progress based on the persisted progress of its flow.
    * Job step's status remains unchanged if it has no flow or no workflow factory.
    * Returns the new progress.  When initialCheck is set, scheduled job steps are checked as well.
    */
   private Progress updateInitialJobStepProgress(RepositoryJobStep jobStep, Progress initialProgress, boolean initialCheck) {
      String jobFlowID = jobStep.getFlowId();
      if (jobFlowID == null) {
         return initialProgress; // No flow has been run for this job step.
      }
      Progress progress = null;
      String workflowFactoryName = jobStep.getType().getWorkflowFactory();
      if ("NONE".equalsIgnoreCase(workflowFactoryName) || workflowFactoryName == null) {
         return initialProgress; // No workflow factory to check the flow with.
      }
      WorkflowFactory workflowFactory = FactoryAccess.getInstance().getWorkflowFactory(workflowFactoryName);
      Flow jobFlow = workflowFactory.getFlow(jobFlowID);
      if (jobFlow != null) {
         progress = jobFlow.getProgress();
      } else {
         // There is no outstanding instance of this job step's flow, so we cannot determine the
         // progress based on the flow status, but may be able to determine it based on the initialProgress.
         switch (initialProgress) {
            case COMPLETED:
            case CANCELLED:
            case CANCEL_FAILED:
            case NOT_STARTED:
            case FAILED:
               progress = initialProgress;
               break;
            // A scheduled or waiting step whose flow is gone goes back to NOT_STARTED, so it can
            // be scheduled again.
            case SCHEDULED:
            case WAITING:   // This next job step can be scheduled
               progress = Progress.NOT_STARTED;
               break;
            case IN_PROGRESS:   // If there is no associated flow, this step has failed.
            case MONITORING:
            case UNKNOWN:
               progress = Progress.FAILED;
               break;
            case CANCELLING:
            case CANCEL_SCHEDULED:
               progress = Progress.CANCEL_FAILED;
               break;
            default:
               progress = initialProgress;
               break;
         }
      }
      if (progress == initialProgress) {
         // No status change, so no need to change job step's status
         return progress;   
      }
      
      // Without a flow, the step keeps its times and message. With a flow, they are copied from it
      // and the message is cut to MAX_MESSAGE_LENGTH.
      if (jobFlow == null) {
         jobStep.setStatusInfo(progress, jobStep.getStartTime(), jobStep.getEndTime(), jobStep.getMessage());
      } else {
         Date startTime = jobFlow.getStartTime();
         Date endTime = jobFlow.getEndTime();
         String newMessage = jobFlow.getProgressMessage();
         if (newMessage != null && newMessage.length() > MAX_MESSAGE_LENGTH) {
            newMessage = newMessage.substring(0, MAX_MESSAGE_LENGTH);
         }
         jobStep.setStatusInfo(progress,  startTime,  endTime, newMessage);
      }
      // With initialCheck set, every SCHEDULED step in sequence order is re-checked against its
      // flow. The recursive call passes false, so the recursion is at most one level deep. The
      // scan stops at the first step that stays SCHEDULED, which includes any step that has no
      // flow id yet.
      if (initialCheck) {
         // Other job steps may also need to be changed
         for (RepositoryJobStep checkJobStep : repositoryJobSteps) {
            Progress checkProgress = checkJobStep.getStatus();
            if ( checkProgress != Progress.SCHEDULED) {
               continue;
            }
            // Determine if the scheduled job step must be changed as well
            Progress newCheckProgress = updateInitialJobStepProgress(checkJobStep, Progress.SCHEDULED, false);
            if (newCheckProgress == Progress.SCHEDULED) {
               // Stop at the first job step that is still scheduled.
               break;
            }
         }
      }
      return progress;
   }
   /*
    * Get the currently scheduled job step.  This is the the job step needs to be run next.  Will return null if job has completed and no job step needs to be run.
    */
   private RepositoryJobStep getCurrentJobStep() {
      if (currentJobStepIndex == -1) {
         return null;
      }
      return repositoryJobSteps.get(currentJobStepIndex);
   }
   /*
    * Mark the current job step as complete and set the index to the next job step. Once all job steps are complete, set current job step to null. 
    */
   private void markJobStepCompleted() {
      // Advancing past the last step sets the index to -1, so getCurrentJobStep returns null.
      if (currentJobStepIndex == (repositoryJobSteps.size() - 1)) {
      // Currently running last job step.  Set index to -1 to indicate that no job steps remain
      currentJobStepIndex = -1;
      } else {
      currentJobStepIndex++;
      }
   }
   /*
    * Set the current job step to null to indicate that job step has been cancelled. 
    */
   private void markJobCancelled() {
      currentJobStepIndex = -1;
   }
   /*
    * Set the specified job step to scheduled.  A running exception will be thrown if the job step is scheduled or running.  A cancelling exception will is thrown if the job is being cancelled.
    * If step is specified and is not the currently scheduled step, a NotNextStepException will be thrown
    */
   public void scheduleJobStep(RepositoryJobStep step) throws AlreadyCompletedException, RunningException, CancellingException, NotNextStepException {
      RepositoryJobStep currentJobStep = getCurrentJobStep();
      if (currentJobStep == null) {
         // No scheduled step. Either we're cancelling or the job is complete.
         Progress progress = repositoryJob.getStatus();
         switch (progress) {
         case COMPLETED :
            throw new AlreadyCompletedException();
         case CANCELLING:
            throw new CancellingException();
            default: // Cancelled or otherwise finished: no step remains to schedule
               throw new AlreadyCompletedException();
         }
      }
      // A null step means "whatever step is current"; scheduleJob relies on this.
      if (step != null && !currentJobStep.equals(step)) {
         throw new NotNextStepException();
      }
      Progress currentJobProgress = currentJobStep.getStatus();
      switch (currentJobProgress) {
         case COMPLETED :
            throw new AlreadyCompletedException();
         case SCHEDULED :
         case IN_PROGRESS:
         case MONITORING:
            throw new RunningException();
         case CANCELLING:
         case CANCEL_SCHEDULED:
            throw new CancellingException();
         default: // indicates WAITING, FAILED, NOT_STARTED and others
            // Scheduling clears the step's start time, end time and message. The job keeps its own
            // times.
            currentJobStep.setStatusInfo(Progress.SCHEDULED, null, null, null);
            repositoryJob.setStatusInfo(Progress.SCHEDULED,  repositoryJob.getStartTime(),  repositoryJob.getEndTime());
            String summary = "Job step scheduled";
            String details = "Job step \"" + currentJobStep.getName() + "\" in job \"" + getName() + "\" has been scheduled to run.";
            LoggingHelper.log(Severity.INFORMATION, summary, details, null);
      }
   }
   /*
    * Set the entire job to scheduled.  A running exception will be thrown if any of the job steps are scheduled or running.  A cancelling exception will is thrown if the job is being cancelled.
    */

   public synchronized void scheduleJob() throws AlreadyCompletedException, RunningException, CancellingException {
      try {
         scheduleJobStep(null);
      } catch (NotNextStepException cause) {           // Should not get this exception since we're scheduling the entire job
         LoggingHelper.logException("Unexpected exception occurred while attempting to schedule job " + repositoryJob.getName(), cause);
    String message = InternationalHelper.getInternationString(InternationalStringConstants.InvokedJob_SchedulingUnexpectedError, repositoryJob.getName());
         // Only a non-null step can raise NotNextStepException, so reaching this is turned into an
         // Error instead of a checked exception.
         throw new Error(message);
      }
      
      // The count excludes the current step. Example: current index 0, steps 1 and 2 automatic,
      // step 3 needing intervention gives a count of 2, with 3 steps scheduled in all.
      int scheduledCount = 0;
      // Schedule the following job steps until we reach one that requires user intervention
      for (int index = (currentJobStepIndex + 1); index < repositoryJobSteps.size(); index++) {
         RepositoryJobStep repositoryJobStep = repositoryJobSteps.get(index);            
         
         RepositoryJobTypeStep repositoryJobTypeStep = repositoryJobStep.getType();
         boolean userIntervention = false;
         if (repositoryJobStep.isUserExit()) {
            userIntervention = repositoryJobStep.getUserExit().isUserIntervention();
         } else {
            userIntervention = repositoryJobTypeStep.isUserIntervention();
         }
         if (userIntervention) {
            break;
         }
         repositoryJobStep.setStatusInfo(Progress.SCHEDULED, null, null, null);
         scheduledCount++;
      }
      repositoryJob.setStatusInfo(Progress.SCHEDULED,  repositoryJob.getStartTime(),  repositoryJob.getEndTime());
      String summary = "Job steps scheduled";
        String details = scheduledCount + " job steps  in job \"" + getName() + "\" have been scheduled to run.";
        LoggingHelper.log(Severity.INFORMATION, summary, details, null);
   }
   /*
    * Unschedule a job from running.  Any currently running Job Steps will not be affected
    */
   private void unscheduleJob() {
   	int scheduledCount = 0;
      for (RepositoryJobStep jobStep :  repositoryJobSteps) {
         Progress jobStepProgress = jobStep.getStatus();
         if (jobStepProgress == Progress.SCHEDULED) {
            jobStep.setStatusInfo(Progress.NOT_STARTED, null, null, null);
         	scheduledCount++;
         }
      }
      String summary = "Job steps unscheduled";
      String details = scheduledCount + " job steps  in job \"" + getName() + "\" have been unscheduled from running.";
      LoggingHelper.log(Severity.INFORMATION, summary, details, null);
   }
   /*
    * This updates the invoked job step status based on the current flow progress. Also updates the InvokedJob status based on the InvokedJobStep status.
    */
   private void updateJobStepStatus(RepositoryJobStep step, Flow flow) {
      String                  flowID      = flow.getFlowID();
      Progress                progress    = flow.getProgress();
      Date                    startTime   = flow.getStartTime();
      Date                    endTime     = flow.getEndTime();
      FlowResult              result      = flow.getResult();
      String                  message     = null;

      // The flow result's output is stored as is. Only the progress message fallback is cut to
      // MAX_MESSAGE_LENGTH.
      if (null != result && null != result.getOutput()) {
         message = result.getOutput();
      } else {
         message = flow.getProgressMessage();
         if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
            message = message.substring(0, MAX_MESSAGE_LENGTH);
         }
      }
      // The flow id is persisted so that updateInitialJobStepProgress can find this flow again
      // after a reload.
      step.setFlowId(flowID);
      step.setStatusInfo(progress, startTime, endTime, message);

      Progress jobProgress = null;
      // This maps the step's status onto the job. A COMPLETED step leaves the job IN_PROGRESS,
      // because later steps may still be due; updateJobStatus decides when the job itself is
      // COMPLETED. CANCELLING and CANCELLED steps leave the job WAITING.
      switch (progress) {
      case COMPLETED:
         jobProgress = Progress.IN_PROGRESS;
         break;
      case FAILED:
         jobProgress = Progress.FAILED;
         break;
      case WAITING:
         jobProgress = Progress.WAITING;
         break;
      case MONITORING:
         jobProgress = Progress.MONITORING;
         break;
      case IN_PROGRESS:
         jobProgress = Progress.IN_PROGRESS;
         break;
      case CANCELLING:
      case CANCELLED:
         jobProgress = Progress.WAITING;
         break;

      default:  // NOT_STARTED, SCHEDULED, UNKNOWN and others
         jobProgress = Progress.UNKNOWN;
         break;
      }
      // The job keeps its earliest known start time and its end time is cleared. The end time is
      // set elsewhere, in updateJobStatus or by the cancel thread.
      Date jobStartTime = null;
      if (repositoryJob.getStartTime() != null) {
         jobStartTime = repositoryJob.getStartTime();   // The start time has been set by ASI or a previous job step.
      } else {
         jobStartTime = flow.getStartTime();  // The start time has not been set by previous job step, must use start time of first flow.
      }
      repositoryJob.setStatusInfo(jobProgress, jobStartTime, null);  // Job end time is not set here.
   }
   private Workflow getWorkflow(String workflowFactoryName, String workflowName) {
      WorkflowFactory workflowFactory = FactoryAccess.getInstance().getWorkflowFactory(workflowFactoryName);
      return workflowFactory.getWorkflow(workflowName);
   }
   /*
    * Stop the job.  Scheduled job steps are unscheduled and the running job step is cancelled.
    */
   public Progress stopJob() throws AlreadyCompletedException, CancellingException {
      Progress status = repositoryJob.getStatus();
      switch (status) {
         case COMPLETED:
            throw new AlreadyCompletedException();
         case SCHEDULED:
         case IN_PROGRESS:
         case MONITORING:
            // unscheduleJob runs before the cancel. RunJob only runs SCHEDULED steps, so once the
            // current step's flow ends it finds nothing further to run. The join then returns
            // after that flow finishes.
            unscheduleJob();
            // Cancel the job
            if (runningJob != null) {
            	runningJob.cancel();
            	try {
					// If interrupted, this returns without waiting for the run thread to finish.
					runningJob.join();
				} catch (InterruptedException e) {
					// The calling thread has interrupted us.
				}
            }
            break;
         case CANCELLING:    // Job is already being cancelled.
         case CANCEL_SCHEDULED: // Cannot stop a job if it has been scheduled for cancel.
            throw new CancellingException();
         case FAILED:
         case CANCELLED:
         case WAITING:
        	 // Should not be running for any of these statuses.
        	 return status;
         // NOT_STARTED, UNKNOWN and other statuses fall through and return the job's status
         // unchanged.
         default: // indicates NOT_STARTED, UNKNOWN and others
      }
      // The status is read again because RunJob may have changed it while this call was joining.
      Progress jobStatus = repositoryJob.getStatus();
      return jobStatus;
   }

   /*
    * Schedule the job to be cancelled at which point all job steps that were run will be cancelled and the rollback flow run. The rollback flow is associated with the job, not a job step.
    */
   public Progress cancelJob() throws AlreadyCompletedException, CancellingException {
      Progress status = repositoryJob.getStatus();
      switch (status) {
         case COMPLETED:
            throw new AlreadyCompletedException();
         // An already cancelled job returns at once without starting another cancel thread.
         // WAITING, FAILED and NOT_STARTED jobs go straight to scheduling the cancel.
         case CANCELLED:
            return Progress.CANCELLED;
         case SCHEDULED:
         case IN_PROGRESS:
         case MONITORING:
            unscheduleJob();
            // Cancel the job
            if (runningJob != null) {
            	runningJob.cancel();
            	try {
					runningJob.join();
				} catch (InterruptedException e) {
					// The calling thread has interrupted us.
				}
            }
            break;
         case CANCELLING:    // Job is already being cancelled.
         case CANCEL_SCHEDULED: // Job already scheduled to be cancelled.
            throw new CancellingException();
         default: // indicates WAITING, FAILED, NOT_STARTED and others
      }
      // From this point the job is CANCEL_SCHEDULED, so a further stopJob or cancelJob throws
      // CancellingException.
      repositoryJob.setStatusInfo(Progress.CANCEL_SCHEDULED, repositoryJob.getStartTime(), repositoryJob.getEndTime());
      
      markJobCancelled();        // The current job step is not getting executed
      // Change the status of all job steps to cancelling.  The job step status must not change the status of the job itself.
      for (RepositoryJobStep jobStep : repositoryJobSteps) {
    	 // Every step that may have run, COMPLETED ones included, becomes CANCELLING. CancelJob
    	 // later gives all CANCELLING steps the outcome of the rollback flow.
    	 if (!jobStep.getStatus().equals(Progress.NOT_STARTED)){  // Must change status of all job steps that may have been run.  Some may have already completed, but that is alright.
    		jobStep.setStatusInfo(Progress.CANCELLING, jobStep.getStartTime(), jobStep.getEndTime(), jobStep.getMessage());
    	 }
      }
      String summary = "Job scheduled for cancel";
      String details = " Job \"" + getName() +"\" has been scheduled for cancel.";
      LoggingHelper.log(Severity.INFORMATION, summary, details, null);
      // The rollback runs on its own thread. The status returned below is read straight after
      // start and may be CANCEL_SCHEDULED or a later state set by that thread.
      new CancelJob(this).start();
      Progress jobStatus = repositoryJob.getStatus();
      return jobStatus;
      // The thread will also notify any interested parties of the final status of the job when it is actually cancelled.
   }
   /*
    * Cleanup a job by removing it and its configuration from the repository.
    */
   public void cleanupJob() {
      // Remove persisted job:
      // - From Repository
      // - Remove and close any configuration session only if configuration type is VMWare
      RepositoryFactory repository = factoryAccess.getRepositoryFactory();
      Authentication authenticationFactory = factoryAccess.getAuthentication();
      RepositoryConfiguration configuration = repositoryJob.getConfiguration();

      // The job is removed first. The session token below is read from the configuration before
      // the configuration itself is removed.
      repository.removeJob(repositoryJob);
      String configurationSessionToken = null;

      // Only configurations of this super type carry a session. Only the first value of the
      // parameter is used.
      if (configuration.getType().getSuperType().getName().equals("VMWare Provisioning")) {
         RepositoryConfigurationParameter sessionParameter = configuration.getParameter("User Session Key");
         if (sessionParameter != null) {
            List values = sessionParameter.getValues();
            if (null != values && !values.isEmpty()) {
               configurationSessionToken = (String) values.get(0);
            }
         }
      }

      // Remove the Configuration
      repository.removeConfiguraton(configuration);
      
      // Close the session token
      if (configurationSessionToken != null) {
         // The session is closed last, after both repository removals.
         authenticationFactory.closeClonedSession(configurationSessionToken);
      }
   }
   
   /*
    * Get the current status of the Job.
    */
   public Progress getProgress() {
      return repositoryJob.getStatus();
   }
   /*
    * Wait for a job to finish or a timeout.  This will wake up occasionally to check the timeout and the job status.
    */
   public Progress waitForJob(Long timeout) {
   	long wakeupTimeout;
   	if (timeout != null) {
   		// Timeouts are in milliseconds. A null timeout waits without limit, in slices of
   		// JOB_STEP_CHECK_INTERVAL, until the job leaves SCHEDULED, IN_PROGRESS, MONITORING or
   		// UNKNOWN.
   		wakeupTimeout = Math.min(JOB_STEP_CHECK_INTERVAL, timeout);
   	} else {
   		wakeupTimeout = JOB_STEP_CHECK_INTERVAL;
   	}
   	long startTime = new Date().getTime();
   	long duration = 0;
   	while (true) {
   		Progress jobStepProgress = getProgress();
   		switch (jobStepProgress) {
    		// In progress jobs will be waited for, other statuses result in an exit from this loop
    		case SCHEDULED:
    		case IN_PROGRESS:
    		case MONITORING:
    		case UNKNOWN:
         	try{   
         		if (wakeupTimeout <= 0) {
         			return jobStepProgress;
         		}
         		synchronized (jobMonitor) {
         			// This is woken by notifyAll from RunJob after each step, on failure and at
         			// the end, and by CancelJob once the cancel is done.
         			jobMonitor.wait(wakeupTimeout);
         		}
        	} catch (InterruptedException e) {
         		// Assume that this wakeup is instigated by a job status has changed
        	}   
        	duration = new Date().getTime() - startTime;
        	if (timeout != null) {
        		// This shrinks each wait to the time left. Example: with a timeout of 40000, the
        		// waits are 15000, 15000 and then min(15000, 10000) = 10000. The check below
        		// returns as soon as timeout - duration reaches 0, so a further wait never gets a
        		// value of 0 or less.
        		wakeupTimeout = Math.min(wakeupTimeout, timeout - duration);
        	}
        	if (timeout != null && (duration >= timeout)) {
        		// We've apparently timed out. 
        		return getProgress();
        	}
        	// Check the progress again
        	break;
        default:
       		// This is not a job we need to wait for.
        	return jobStepProgress;
   		}
   	}
   }

   /*
    * Wait for a job step to finish or a timeout.  This will wake up occasionally to check the timeout and the job step status.
    */
   public Progress waitForJobStep(String jobStepId, Long timeout) {
   	long wakeupTimeout;
   	if (timeout != null) {
   		// This is the same slicing as waitForJob, but it tracks a single step's status instead of
   		// the job's.
   		wakeupTimeout = Math.min(JOB_STEP_CHECK_INTERVAL, timeout);
   	} else {
   		wakeupTimeout = JOB_STEP_CHECK_INTERVAL;
   	}
   	RepositoryJobStep jobStep = findJobStep(jobStepId);
   	long startTime = new Date().getTime();
   	long duration = 0;
   	while (true) {
   		Progress jobStepProgress = jobStep.getStatus();
   		switch (jobStepProgress) {
    		// In progress job steps will be waited for, other job steps result in an exit from this loop
    		case SCHEDULED:
    		case IN_PROGRESS:
    		case MONITORING:
    		case UNKNOWN:
         	try{   
         		if (wakeupTimeout <= 0) {
         			return jobStepProgress;
         		}
         		synchronized (jobMonitor) {
         			jobMonitor.wait(wakeupTimeout);
         		}
        	} catch (InterruptedException e) {
         		// Assume that this wakeup is instigated by a job status has changed
        	}   
        	duration = new Date().getTime() - startTime;
        	if (timeout != null) {
        		wakeupTimeout = Math.min(wakeupTimeout, timeout - duration);
        	}
        	if (timeout != null && (duration >= timeout)) {
        		// We've apparently timed out. 
        		return jobStep.getStatus();
        	}
        	// Check the progress again
        	break;
        default:
       		// This is not a job step we need to wait for.
        	return jobStepProgress;
   		}
   	}
   }
   
	/*
	 * Find a job step by Id.  Returns null if there is no such job step.
	 */
	private RepositoryJobStep findJobStep (String jobStepId) {
		for (RepositoryJobStep step : repositoryJobSteps) {
			// Steps are matched by id; the first match is returned.
			if (step.getId().equals(jobStepId)) {
				return step;
			}
		}
		return null;
	}
	/*
	 * Determine the progress of the job based on the status and progress of its job steps. 
	 */
	private void updateJobStatus() {
		// The job's times always come from the first and last steps in sequence order, not from
		// the current step.
		RepositoryJobStep firstJobStep = repositoryJobSteps.get(0);
		RepositoryJobStep lastJobStep = repositoryJobSteps.get(repositoryJobSteps.size() - 1);
		Date startTime = firstJobStep.getStartTime();
		Date endTime = lastJobStep.getEndTime();
		
		Progress progress;
   	RepositoryJobStep currentJobStep = getCurrentJobStep();
   	// With no current step, the job is COMPLETED if the last step is. Otherwise it takes the first
   	// step's status.
   	if (currentJobStep == null) {
      	// No scheduled step. Either we're cancelling or the job is complete.
   		if (lastJobStep.getStatus() == Progress.COMPLETED) {
   			progress = Progress.COMPLETED;
   		} else {
      		progress = firstJobStep.getStatus();
      }
   	} else {
   	   Progress currentJobProgress = currentJobStep.getStatus();
   	   switch (currentJobProgress) {
      		case COMPLETED :
         		// Either the job's finished or we'll have to schedule another job step.
         		if (currentJobStep.equals(lastJobStep)) {
         			progress = Progress.COMPLETED;
         		} else {
                  progress = Progress.IN_PROGRESS;  // Job step complete, but next job step(s) haven't been scheduled.
         		}
         		break;
      		case CANCELLED:
      		   progress = Progress.WAITING; 	         
      			break;
      		case CANCEL_FAILED:
      		   progress = Progress.CANCEL_FAILED; 	
      			break;
      		case SCHEDULED:
      			progress = Progress.IN_PROGRESS;
      			break;
      		case FAILED:
      			progress= Progress.FAILED;
         		break;
         	case NOT_STARTED:
        		// Either we have not started the job or we'll have to schedule another job step.
        		if (currentJobStep.equals(firstJobStep)) {
        			progress = Progress.NOT_STARTED;
        		} else {
                 progress = Progress.WAITING;  // Job step complete, but next job step(s) haven't been scheduled.
        		}
        		break;
     		case WAITING :
        		progress = Progress.WAITING;
        		break;
      		case IN_PROGRESS:
         		progress = Progress.IN_PROGRESS;
         		break;
      		case MONITORING:
         		progress = Progress.MONITORING;
         		break;
      		case UNKNOWN:
      			progress = Progress.UNKNOWN;
         		break;
      		case CANCELLING:
      			progress = Progress.CANCELLING;
            	break;
      		case CANCEL_SCHEDULED:
      			progress = Progress.CANCELLING;
            	break;
      		default:
      				progress = Progress.UNKNOWN;
      				break;
         	}
   	   }
   	   repositoryJob.setStatusInfo(progress, startTime, endTime);
   	   // In any finished state, the flows of all non-user-exit steps are cleared.
   	   if (progress == Progress.COMPLETED || progress == Progress.CANCELLED || progress == Progress.FAILED || progress == Progress.CANCEL_FAILED) {
   	      clearAllflows(); // The job has finished, so its flows can be cleared.
   	   }
   }
   public String getName() {
      return repositoryJob.getName();
   }
   public void run() {
      RunJob newRunningJob = new RunJob(this);
      newRunningJob.start();
      // runningJob is kept so that stopJob and cancelJob can cancel the thread and join it.
      runningJob = newRunningJob;
   }
   private void clearRunningJob() {
      runningJob = null;
   }
   /*
    * Get some information about this job step for logging and debugging.
    */

   private String getJobStepDetails(RepositoryJobStep jobStep) {
      String jobName = getName();
      String jobStepName = jobStep.getName();
      RepositoryJobTypeStep jobTypeStep = jobStep.getType();
      String jobStepWorkflowFactoryName;
      String jobStepWorkflowName;
      if (jobStep.isUserExit()) {
         jobStepWorkflowFactoryName = "Custom Job Step";
         jobStepWorkflowName = "Custom Job Step";
      } else {
         jobStepWorkflowFactoryName = jobTypeStep.getWorkflowFactory();
         jobStepWorkflowName = jobTypeStep.getWorkflowName();
      }
      Map<String, String> data = repositoryJob.getJobData();
      
      String jobStepMessage = jobStep.getMessage();
      String jobStepFlowID = jobStep.getFlowId();
      Date jobStepStartTime = jobStep.getStartTime();
      Date jobStepEndTime = jobStep.getEndTime();
      Progress jobStepProgress = jobStep.getStatus();

      // The fixed US locale keeps the logged dates in one format whatever the default locale is.
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US);

      StringBuilder details = new StringBuilder();
      details.append("Job Name: ");
      details.append(jobName);
      details.append(LoggingHelper.NEW_LINE);

      details.append("Job Step Name: ");
      details.append(jobStepName);
      details.append(LoggingHelper.NEW_LINE);

      details.append("WorkflowFactory: ");
      details.append(jobStepWorkflowFactoryName);
      details.append(LoggingHelper.NEW_LINE);

      details.append("WorkflowName: ");
      details.append(jobStepWorkflowName);
      details.append(LoggingHelper.NEW_LINE);

      details.append("Job Step Flow ID: ");
      details.append(jobStepFlowID != null ? jobStepFlowID : "<Not specified>");
      details.append(LoggingHelper.NEW_LINE);

      details.append("Job Step Message: ");
      details.append(jobStepMessage !=  null ? jobStepMessage : "<Not specified>");
      details.append(LoggingHelper.NEW_LINE);

      details.append("Job Step Progress: ");
      details.append(jobStepProgress);
      details.append(LoggingHelper.NEW_LINE);

      details.append("Job Step Start Time: ");
      details.append((jobStepStartTime != null) ? df.format(jobStepStartTime) : "<Not specified>");
      details.append(LoggingHelper.NEW_LINE);

      details.append("Job Step End Time: ");
      details.append((jobStepEndTime != null) ?    df.format(jobStepEndTime) : "<Not specified>");
      details.append(LoggingHelper.NEW_LINE);
      details.append("Job Data: ");
      details.append(data.size());
      details.append(" records");            
      details.append(LoggingHelper.NEW_LINE);
      for (Map.Entry<String, String> entry : data.entrySet()) {
         details.append("  ");
         details.append(entry.getKey());
         details.append("=\"");
         details.append(entry.getValue());
         details.append("\"");
         details.append(LoggingHelper.NEW_LINE);
      }

      return details.toString();
    }

   //===========================================================================
   private class  CancelJob extends Thread {
      public CancelJob(InvokedJob invokedJob) {
         super("Canceling job " + invokedJob.getName());
      }	
      @Override
      public void run() {
         RepositoryJobType jobType  = repositoryJob.getType();
         String workflowFactoryName = jobType.getCancelWorkflowFactoryName();
         String workflowName = jobType.getCancelWorkflowName();
         Progress progress;
         // The job's times are captured before the rollback, so the cancel leaves them unchanged.
         Date startTime = repositoryJob.getStartTime();
         Date endTime = repositoryJob.getEndTime();
         // Change the status of job steps scheduled for cancel to cancelling.
         for (RepositoryJobStep jobStep : repositoryJobSteps) {
        	// Steps still CANCEL_SCHEDULED are moved to CANCELLING, so the final loop below also
        	// gives them the rollback's outcome.
        	if (jobStep.getStatus() == Progress.CANCEL_SCHEDULED){
               jobStep.setStatusInfo(Progress.CANCELLING, jobStep.getStartTime(), jobStep.getEndTime(), jobStep.getMessage());
        	}
         }
         repositoryJob.setStatusInfo(Progress.CANCELLING, startTime, endTime);
         
         // With no cancel workflow configured, the job is marked CANCELLED directly.
         if (workflowFactoryName == null || workflowFactoryName.equalsIgnoreCase("NONE") || workflowName == null) {
        	// No rollback step to run
            progress = Progress.CANCELLED;
         } else {
            try {
               Workflow workflow = getWorkflow(workflowFactoryName, workflowName);
               Flow flow = workflow.invoke(workflowName, repositoryJob);
               // waitFor() is repeated until the rollback flow reports COMPLETED or FAILED. COMPLETED
               // maps to CANCELLED and FAILED to CANCEL_FAILED.
               do {
                  progress = flow.waitFor();
               } while (!((progress == Progress.COMPLETED) || (progress == Progress.FAILED)));

               if (progress == Progress.COMPLETED) {
                  progress = Progress.CANCELLED;
               } else {
                  progress = Progress.CANCEL_FAILED;
               }
            } catch (Throwable throwable) {
               progress = Progress.CANCEL_FAILED;
               LoggingHelper.logThrowable("Unexpected problem occurred while running the rollback flow of job " + InvokedJob.this.getName(), throwable);
            }
         }
         // Change the status of all cancelling job steps.  Job steps follow the progress of the rollback flow.
         for (RepositoryJobStep jobStep : repositoryJobSteps) {
            if (jobStep.getStatus() == Progress.CANCELLING){
               jobStep.setStatusInfo(progress, jobStep.getStartTime(), jobStep.getEndTime(), jobStep.getMessage());
            }
         }
         repositoryJob.setStatusInfo(progress, startTime, endTime);
         if (progress == Progress.CANCELLED || progress == Progress.CANCEL_FAILED) {
            clearAllflows();
         }
         
         // Tell those who waiting that the job has been cancelled.
         synchronized (jobMonitor) {
            jobMonitor.notifyAll();
         }
      }
   }
   
   //======================================= Nested Classes ==========================
   /*
    * Run Job Thread runs the scheduled job steps of a job until they all complete, one fails, or they are cancelled.
    */
   public class RunJob  extends Thread {
      private volatile boolean userCancelled = false;
      private InvokedJob invokeJob = null;
      RunJob(InvokedJob invokeJob) {
         super("Running Job " + invokeJob.getName());
         this.invokeJob = invokeJob;
     }
      /*
       * Cancel running job as soon as and as gracefully as possible.
       */
      synchronized public void cancel() {
         if (!userCancelled) {
            userCancelled = true;
         }
      }
      @Override
      public void run() {
         String summary = "Running all scheduled job steps in job \"" + InvokedJob.this.getName() + "\"";
		LoggingHelper.log(Severity.INFORMATION, summary, "All scheduled jobs will be run until an unscheduled job is reached.", null);
        // Steps are walked in sequence order, and only SCHEDULED ones are run.
        for (RepositoryJobStep jobStep :  repositoryJobSteps) {
           Progress jobStepProgress = jobStep.getStatus();
           if (jobStepProgress != Progress.SCHEDULED) {  // Only process scheduled job steps when running a job.  
              continue;
            }
           String jobStepName = jobStep.getName();
           String message = "Running job step \"" + jobStepName + "\" for job \"" + InvokedJob.this.getName() + "\"" ;
           summary = message;
			String details = getJobStepDetails(jobStep);
           LoggingHelper.log(Severity.INFORMATION, summary, message, details);
           RepositoryJobTypeStep jobTypeStep = jobStep.getType();
           Flow flow = null;
           String workflowFactoryName;
           // User exits use the "NONE" factory name, so they take the RunUserStep branch below.
           if (jobStep.isUserExit()) {
              workflowFactoryName = "NONE";  // User Exits don't use workflowFactories.
           } else {
              workflowFactoryName = jobTypeStep.getWorkflowFactory();
           }           
           try {
              if (!workflowFactoryName.equalsIgnoreCase("NONE")) {
                 String workflowName = jobTypeStep.getWorkflowName();
                 Workflow workflow = getWorkflow(workflowFactoryName, workflowName);
                 flow = workflow.invoke(workflowName, repositoryJob);
              } else if (jobStep.isUserExit()) {
                 // Invoke a user exit step.
                 flow = RunUserStep.getInstance().invoke(jobStep.getUserExit());
              } else {
                 // Constructing UserFlow takes about one second. It then reports COMPLETED, so the
                 // poll loop ends after its first pass.
                 flow = new UserFlow();  // All other steps require a user to complete their flow.  So just return a dummy flow that has completed.
              }
              // Update job step's status immediately after the flow has been started.
              updateJobStepStatus(jobStep, flow);
              Progress progress;
              do {
                 // Sleep between polling to avoid hammering the CPU
                 try {Thread.sleep(2000);} catch (Exception e) { };
                 // The cancel request is repeated on each poll for as long as the flag stays set.
                 // A flow that throws UnsupportedOperationException, UserFlow for example, clears
                 // the flag so the cancel is not retried, and the step then runs to its own end.
                 if (userCancelled) {
                    try {
                       flow.cancel();
                    } catch (UnsupportedOperationException e) {
                       userCancelled = false;
                       LoggingHelper.logException("Failed to cancel the flow of job step " + jobStep.getName(), e);
                    }
                 }
                 // This blocks for at most 15 seconds, or less if the flow's progress changes.
                 // With the 2 second sleep above, a status change is seen within roughly 17
                 // seconds.
                 progress = flow.waitFor(JOB_STEP_CHECK_INTERVAL);        // wait for job step's progress to change from previous or timeout exceeded
                 String flowProgressMessage = getFlowProgressMessage(flow);
                 String previousJobStepMessage = jobStep.getMessage();
                 // The step is rewritten only when the flow message differs from the stored one or
                 // the status has changed. Unchanged polls therefore do not persist anything.
                 if ((flowProgressMessage != null && !flowProgressMessage.equals(previousJobStepMessage)) || (progress != jobStep.getStatus())) {
                    updateJobStepStatus(jobStep, flow);
                    summary = "Job step progress message changed";
                    message = "Job step progress message changed for job step " + jobStep.getName() + " in " + InvokedJob.this.getName() + ".  New message: " + jobStep.getMessage();
                    details = "Flow Progress Message: " + flowProgressMessage + LoggingHelper.NEW_LINE + 
                              "Step Message: " + previousJobStepMessage + LoggingHelper.NEW_LINE + 
                              "Flow result:" + flow.getResult() + LoggingHelper.NEW_LINE +
                              "Job Step Progress: " + progress;  
                    LoggingHelper.log(Severity.INFORMATION, summary, message, details);
                 }
              } while (progress == Progress.IN_PROGRESS || progress == Progress.MONITORING || progress == Progress.CANCELLING);
              // Flow has completed.  Update job step information one more time with end time, status, and message 
              updateJobStepStatus(jobStep, flow);
            } catch (Throwable throwable) {  // Any problem marks the job step as failed
               String flowProgressMessage = null;
               if (flow != null) {
                  flowProgressMessage = getFlowProgressMessage(flow);
               }
                   jobStep.setStatusInfo(Progress.FAILED, null, null, flowProgressMessage);
               LoggingHelper.logThrowable("Unexpected problem occurred while running job step " + jobStep.getName() + " in " +  InvokedJob.this.getName() , throwable);
            }
            // On failure, the remaining scheduled steps are unscheduled and the job is marked
            // FAILED with no end time. Waiters are then woken before the thread returns.
            if (jobStep.getStatus() == Progress.FAILED) { 
               summary = "Failure: Job step \"" + jobStep.getName() + "\" for job \"" + InvokedJob.this.getName() + "\" failed.";
               message = summary;
               details = getJobStepDetails(jobStep);
               LoggingHelper.log(Severity.INFORMATION, summary, message, details);
               unscheduleJob();
               repositoryJob.setStatusInfo(Progress.FAILED, repositoryJob.getStartTime(), null);
               
               // Not just that a job step has completed, but that we have changed the job to failed as well.
               synchronized(jobMonitor) {
                  jobMonitor.notifyAll();
               }
               return;
            } else if  (jobStep.getStatus() == Progress.CANCELLED) {   // Continue with the next job step.
               updateJobStatus();   // Determine what job's status should be based on progress of job step and others (waiting, etc)
            } else if (jobStep.getStatus() != Progress.COMPLETED) {   // Not finished (WAITING, UNKNOWN, CANCEL_FAILED): the step stays current
               unscheduleJob();
               break;
            } else {
               markJobStepCompleted();  // The job step has succeeded so lets mark the job step completed.
               updateJobStatus();
               summary = "Success: Job step \"" + jobStep.getName() + "\" for job \"" + InvokedJob.this.getName() + "\" completed with status " + jobStep.getStatus();
               details = getJobStepDetails(jobStep);
               LoggingHelper.log(Severity.INFORMATION, summary, summary, details);
               
               // Not just that a job step has completed, but that we have changed the job at least as well.
               synchronized(jobMonitor) {
                  jobMonitor.notifyAll();
               }
            }
         }
         // The job's status is derived once more after every scheduled step has been tried.
         updateJobStatus();       // All scheduled job steps have been run, so update the job's status
         summary = "Completed running all scheduled job steps in job \"" + InvokedJob.this.getName() + "\"";
            			LoggingHelper.log(Severity.INFORMATION, summary, "All scheduled jobs have been completed.", null);
         synchronized(jobMonitor) {
            jobMonitor.notifyAll();
         }
         invokeJob.clearRunningJob();
      }
      
      /*
       * Get the progress message from the specified flow limiting it to MAX_MESSAGE_LENGTH characters.
       */
      private String getFlowProgressMessage(Flow flow) {
         String message = flow.getProgressMessage();
         if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
            message = message.substring(0, MAX_MESSAGE_LENGTH);
         }
         return message;
      }
	}

   private void clearAllflows() {
      // Clear the flows of all job steps that are not user exits.
      FactoryAccess factoryAccess = FactoryAccess.getInstance();
      String workflowFactoryName = null;
      // All non-user-exit steps are assumed to share the first such step's workflow factory.
      for (RepositoryJobStep jobStep : repositoryJobSteps) {
         if (jobStep.isUserExit() || "NONE".equalsIgnoreCase(jobStep.getType().getWorkflowFactory())) {
            continue;
         }
         // determine first real job step to get workflow factory
       workflowFactoryName = jobStep.getType().getWorkflowFactory();
       break;
       }
      if (workflowFactoryName == null) {
         return; // Only user exits and manual steps: no flows to clear.
      }
      WorkflowFactory workflowFactory = factoryAccess.getWorkflowFactory(workflowFactoryName);
      for (RepositoryJobStep jobStep : repositoryJobSteps) {
         if (jobStep.isUserExit()) {
            continue;
         }
         // clear the flow of this job step if it still exists
       String flowId = jobStep.getFlowId();
       Flow flow = workflowFactory.getFlow(flowId);
       if (flow != null) {
          workflowFactory.clearFlow(flow);
       }
       }
   }
   
   /*
    * Comparator to sort job steps in sequence number order
    */
      private  static final class JobStepComparator implements Comparator<RepositoryJobStep> {
         @Override
         public int compare(RepositoryJobStep o1, RepositoryJobStep o2) {
         // This sorts steps in ascending sequence number order.
         return o1.getSequenceNumber() - o2.getSequenceNumber();
      }
   }
   
   /*
    * User step does not require a flow, but we want to treat it exactly the same way as a step that does have a flow.  To simplify the code we use this dummy flow.
    */
   private static final class UserFlow implements Flow  {
      // A dummy Flow that has succeeded and fills in some values that we need.
      Date startTime;
      public UserFlow() {
         startTime = new Date();
         // Wait a second so that start and end times are not the same
         try {Thread.sleep(1000);} catch (InterruptedException e) {};
         endTime = new Date();
      }
      Date endTime;
      @Override
      public void cancel() throws UnsupportedOperationException {
         // User steps cannot be cancelled.
         throw new UnsupportedOperationException();
      }
      @Override
      public Date getEndTime() {
         return endTime;
      }
      @Override
      public String getFlowID() {
         // With a null flow id, updateInitialJobStepProgress leaves a user step's stored status
         // unchanged on reload.
         return null;
      }
      @Override
      // User steps are done when they are created as they have no flow.
      public Progress getProgress() {
         return Progress.COMPLETED;
      } 
      @Override
      public String getProgressMessage() {
         return null;
      }
      @Override
      public FlowResult getResult() {
         return new UserFlowResult();
      }
      @Override
      public Date getStartTime() {
         return startTime;
      }
      @Override
      public Workflow getWorkflow() {
         return null;
      }
      @Override
      public boolean supportCancel() {
         return false;
      }
      @Override
      public Progress waitFor() {
         return Progress.COMPLETED;
      }
      @Override
      public Progress waitFor(long timeout) {
         return Progress.COMPLETED;
      }
   }
   /*
    * User step does not require a flow, but we want to treat it exactly the same way as a step that does have a flow.  To simplify the code we use this dummy flow result.
    */
   private static final class UserFlowResult implements FlowResult {
      @Override
      public Exception getException() {
         return null;
      }
      @Override
      public String getOutput() {
         // A null output makes updateJobStepStatus fall back to the progress message, which is
         // also null here.
         return null;
      }
      @Override
      public boolean isSuccess() {
         return true;
      }
      
   };
}
