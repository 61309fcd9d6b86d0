package com.hp.asi.core.api.common;

/**
 * <p>Enum type representing various states in which a request could be.</p>
 *
 */
public enum Progress {
	// The request is not started yet.
	NOT_STARTED,
	
	// The request is started.
	IN_PROGRESS,
	
	// The request is complete.
	COMPLETED,
	
	// The request is failed.
	FAILED,
	
	// The request is waiting for the operation to complete.
	WAITING,
	
	// The request is monitoring the progress.
	MONITORING,
	
	// The request is scheduled for future start.
	SCHEDULED,
	
	// The cancellation of the request is in progress.
	CANCELLING,
	
	// The request and the cancellation of the request is complete.
	CANCELLED,
	
	// The status is not known or not being tracked.
	UNKNOWN, 

	// The cancel is waiting for execution.
	CANCEL_SCHEDULED,
	
	// The cancellation of the request failed.
	CANCEL_FAILED,
}
