package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobStep;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;
import com.hp.asi.core.api.repository.RepositoryUserExitStep;
import com.hp.asi.core.util.RepositoryHelper;

import java.util.Date;

/**
 * One step of a stored job: either a step of the job's type or a user exit, with its
 * execution status. A change is a change of the job.
 */
class RepositoryJobStepImpl extends RepositoryObjectImpl implements RepositoryJobStep {

    private static final long serialVersionUID = 1L;

    final RepositoryJobImpl job;
    final RepositoryJobTypeStepImpl typeStep;
    RepositoryUserExitImpl userExit;
    int sequenceNumber;
    private Progress status = Progress.NOT_STARTED;
    private String message;
    private Date startTime;
    private Date endTime;
    private String flowId;

    RepositoryJobStepImpl(String id, RepositoryJobImpl job, RepositoryJobTypeStepImpl typeStep,
            RepositoryUserExitImpl userExit) {
        super(id);
        this.job = job;
        this.typeStep = typeStep;
        this.userExit = userExit;
    }

    public String getName() {
        return getType().getName();
    }

    public String getDescription() {
        return getType().getDescription();
    }

    public boolean isUserExit() {
        synchronized (job.state) {
            return userExit != null;
        }
    }

    public RepositoryUserExitStep getUserExit() {
        synchronized (job.state) {
            return userExit;
        }
    }

    /**
     * The job type step, or for a user exit the exit itself.
     */
    public RepositoryJobTypeStep getType() {
        synchronized (job.state) {
            return userExit != null ? userExit : typeStep;
        }
    }

    public RepositoryJob getJob() {
        return job;
    }

    public int getSequenceNumber() {
        synchronized (job.state) {
            return sequenceNumber;
        }
    }

    public Progress getStatus() {
        synchronized (job.state) {
            return status;
        }
    }

    public String getMessage() {
        synchronized (job.state) {
            return message;
        }
    }

    public Date getStartTime() {
        synchronized (job.state) {
            return startTime;
        }
    }

    public Date getEndTime() {
        synchronized (job.state) {
            return endTime;
        }
    }

    public String getFlowId() {
        synchronized (job.state) {
            return flowId;
        }
    }

    /**
     * The message is cut at the job step message limit.
     */
    public void setStatusInfo(Progress status, Date startTime, Date endTime, String message) {
        synchronized (job.state) {
            this.status = status;
            this.startTime = startTime;
            this.endTime = endTime;
            this.message = RepositoryState.truncate(message, RepositoryHelper.MAX_JOB_STEP_MESSAGE_LENGTH);
            job.changed();
        }
    }

    public void setFlowId(String flowId) {
        synchronized (job.state) {
            this.flowId = flowId;
            job.changed();
        }
    }

    /**
     * True when this step stands for the given job type step or user exit (by identifier).
     */
    boolean isFor(RepositoryJobTypeStep type) {
        if (type instanceof RepositoryUserExitImpl) {
            return userExit != null && userExit.getId().equals(type.getId());
        }
        return userExit == null && typeStep.equals(type);
    }
}
