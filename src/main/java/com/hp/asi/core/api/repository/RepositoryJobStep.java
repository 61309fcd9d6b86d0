package com.hp.asi.core.api.repository;

import com.hp.asi.core.api.common.Progress;

import java.util.Date;

/**
 * This interface represents one step of a job and its execution.
 */

public interface RepositoryJobStep {

	public String getId();

	public String getName();

	public String getDescription();

	public Progress getStatus();

	public String getMessage();

	public Date getStartTime();

	public Date getEndTime();

	/**
	 * Status, times and message are set together.
	 */
	public void setStatusInfo(Progress status, Date startTime, Date endTime,
			String message);

	/**
	 * True when the step runs a user exit rather than a job type step.
	 */
	public boolean isUserExit();

	public RepositoryUserExitStep getUserExit();

	public RepositoryJobTypeStep getType();

	public RepositoryJob getJob();

	public int getSequenceNumber();

	public String getFlowId();

	public void setFlowId(String flowId);

}
