package com.hp.asi.core.api.populate;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for all population threads. This class provides a common interface
 * for getting population status, as well as managing the thread runtime
 * (cancelling the population, checking for cancels, generating events, etc.)
 */

public abstract class PopulateThread extends Thread {

    /**
     * Identifiers of storage arrays to be populated
     */

    private Collection<String> identifiers;

    // ----------------------------------------------------------------
    // STATUS: These fields are populated and maintained by methods in
    // {@link PopulateThread}.
    // ----------------------------------------------------------------

    private PopulateState populateState;

    /**
     * -1 means run() has not yet started; getElapsedTime checks for it and reports 0 until the
     * start time is set.
     */
    private long populateStartTime = -1;

    /**
     * Stays -1 unless run() reaches the completed or canceled branch.
     */
    private long populateEndTime = -1;

    /**
     * Once set, getElapsedTime returns this fixed value instead of the live clock. For example, a
     * start of 1000 and an end of 4500 gives 3500.
     */
    private long populateDuration = -1;

    /**
     * Written by cancelPopulate on the caller's thread and read by checkCanceled on the populating
     * thread.
     */
    private volatile boolean cancelRequested;

    /**
     * Wrapped as a synchronized list because subclasses can register threads while the cancel path
     * walks the list.
     */
    private List<Thread> internalThreads;

    /**
     * Only advanced inside the synchronized startOperation, so each ID is issued once per thread
     * object. IDs start at 0.
     */
    private long nextOperationId = 0;

    /**
     * Holds an entry only from startOperation until the matching endOperation.
     */
    private Map<Long, String> operationNamesById = new HashMap<Long, String>();

    /**
     * Keyed by operation name, not ID, so runs that share a name add up. Two "pools" operations of
     * 200 ms and 300 ms are stored as 500.
     */
    private Map<String, Long> durations = new HashMap<String, Long>();

    private Map<Long, Long> durationStartTimes = new HashMap<Long, Long>();

    /**
     * Creates a new populate thread
     */

    public PopulateThread(Collection<String> identifiers) {
        this.identifiers = identifiers;
        this.populateState = PopulateState.RUNNING;
        this.cancelRequested = false;
        this.internalThreads = Collections.synchronizedList(new ArrayList<Thread>());
    }

    public Collection<String> getIdentifiers() {
        return identifiers;

    }

    /**
     * Cancels a Populate by setting the {@link #cancelRequested} flag and
     * waiting for the thread to finish.
     */

    public final void cancelPopulate() {
        // The flag is set before waiting, so the running populate sees it at its next
        // checkCanceled and unwinds through run(). If the thread was never started, isAlive is
        // false and this returns at once.
        cancelRequested = true;
        synchronized (this) {
            // An interrupt is swallowed and join is retried, so this only returns once the thread
            // has died.
            while (isAlive()) {
                try {
                    join();
                }
                catch (InterruptedException e) {
                    // Wait for the thread
                }
            }
        }
        // Only RUNNING becomes CANCELED; a COMPLETED state set by run() is kept. A thread that
        // never started also ends as CANCELED here.
        if (populateState == PopulateState.RUNNING) {
            populateState = PopulateState.CANCELED;
        }
    }

    /**
     * Returns: the current state of the Populate Thread
     */

    public final PopulateState getPopulateState() {
        return populateState;
    }

    /**
     * Calculates the time the population has executed populations in
     * milliseconds if it has completed or been canceled, or the time elapsed if
     * the population is still running.
     * 
     * Returns: the number of milliseconds
     */

    public final long getElapsedTime() {
        long elapsedTime;
        // The checks run in order: a recorded duration wins over the live clock, and an unstarted
        // thread reports 0.
        if (populateDuration != -1) {
            elapsedTime = populateDuration;
        }
        else if (populateStartTime == -1) {
            elapsedTime = 0;
        }
        else {
            elapsedTime = (new Date()).getTime() - populateStartTime;
        }
        return elapsedTime;
    }

    /**
     * Called when a Populate Thread is started. Calls the overriding {@link #populate()}
     * method to execute the populate and handles exceptions that are thrown from
     * the populate execution, including the setting of final
     * {@link PopulateState} values.
     */

    public final void run() {
        String messageHeading;
        String messageDescription;
        String messageData;
        populateStartTime = (new Date()).getTime();
        messageHeading = "Populate started";
        messageDescription = messageHeading;
        LoggingHelper.log(Severity.INFORMATION, messageHeading,
                messageDescription, null);
        try {
            // checkCanceled inside populate() throws CanceledException. That exception goes to its
            // own branch, apart from every other failure.
            populate();
            populateState = PopulateState.COMPLETED;
            populateEndTime = (new Date()).getTime();
            populateDuration = populateEndTime - populateStartTime;
            messageHeading = "Populate completed";
            messageDescription = "Populate completed in " + populateDuration
                    + " milliseconds.";
            messageData = "Detailed populate metrics: " + durations;
            LoggingHelper.log(Severity.INFORMATION, messageHeading,
                    messageDescription, messageData);
        }
        catch (CanceledException e) {
            // Helper threads are joined before the end time is taken, so the logged duration
            // includes their shutdown.
            waitForInternalThreads();
            populateEndTime = (new Date()).getTime();
            populateDuration = populateEndTime - populateStartTime;
            populateState = PopulateState.CANCELED;
            messageHeading = "Populate canceled";
            messageDescription = "Populate canceled after " + populateDuration
                    + " milliseconds.";
            messageData = "Detailed populate metrics (milliseconds): "
                    + durations;
            LoggingHelper.log(Severity.INFORMATION, messageHeading,
                    messageDescription, messageData);
        }
        catch (Throwable e) {
            // Any other failure ends the run as CANCELED, so it is dropped like a canceled one.
            populateEndTime = (new Date()).getTime();
            populateDuration = populateEndTime - populateStartTime;
            populateState = PopulateState.CANCELED;
            LoggingHelper.logThrowable(Severity.ERROR,
                    "Population failed due to exception",
                    "An unexpected exception was caught", e);
        }
    }

    /**
     * Checks the cancel requested flag and throws a new
     * {@link CanceledException} if a cancel has been
     * requested. This is usually called periodically during the execution of
     * the populate thread in order to respond to a cancel request.
     */

    protected final void checkCanceled() throws CanceledException {
        if (cancelRequested) {
            throw new CanceledException();
        }
    }

    /**
     * Starts tracking an operation.
     * 
     * operationName: the name of the operation
     * Returns: a unique identifier for the operation
     */

    protected final synchronized long startOperation(String operationName) {
        // Post-increment, so the first operation gets ID 0.
        long operationId = nextOperationId++;
        operationNamesById.put(operationId, operationName);
        durationStartTimes.put(operationId, (new Date()).getTime());
        {
            final String title = "Started populating " + operationName;
            final String message = "Start Time: " + (new Date()).getTime();
            LoggingHelper.log(Severity.DEBUG, title, message, null);
        }
        return operationId;
    }

    /**
     * Ends tracking an operation.
     * 
     * operationId: the operation identifier
     */

    protected final synchronized void endOperation(long operationId) {
        final String operationName;
        final long endTime;
        final Long duration;
        // Both maps drop the ID, so they only ever hold operations still in progress. An unknown
        // ID yields a null name and a null start time, and takes the else branch.
        operationName = operationNamesById.remove(operationId);
        endTime = (new Date()).getTime();
        Long startTime = durationStartTimes.remove(operationId);
        if (startTime != null) {
            duration = endTime - startTime;
            // The first put stores this run alone. If an earlier total existed, the sum replaces
            // it: 300 ms now plus 200 ms before gives 500.
            Long previousDuration = durations.put(operationName, duration);
            if (previousDuration != null) {
                durations.put(operationName, duration + previousDuration);
            }
            {
                final String title = "Completed populating " + operationName;
                final String message = "Populate operation " + operationName
                        + " completed in " + duration + " milliseconds.";
                LoggingHelper.log(Severity.DEBUG, title, message, null);
            }
        }
        else {
            final String title = "Tracked populate operation missing startTime";
            final String message = "Populate operation " + operationName
                    + " completed without having a startTime recorded.";
            LoggingHelper.log(Severity.DEBUG, title, message, null);
        }
    }

    /**
     * thread: the thread to track
     */

    protected final void trackInternalThread(Thread thread) {
        // Registered threads are joined only on the cancel path, never after a normal completion.
        internalThreads.add(thread);
    }

    /**
     * Wait for the internal threads to finish
     */

    private final void waitForInternalThreads() {
        int index;
        Thread thread;
        // size() is read again on every pass, so threads registered during the wait are joined
        // too.
        for (index = 0; index < internalThreads.size(); index++) {
            thread = internalThreads.get(index);
            while (thread.isAlive()) {
                synchronized (thread) {
                    try {
                        final String title = "Cancelling populate...";
                        final String message = "Waiting for thread "
                                + thread.getName() + " to complete.";
                        LoggingHelper.log(Severity.DEBUG, title, message, null);
                        thread.join();
                    }
                    catch (InterruptedException e) {
                        // Keep waiting for the thread.
                    }
                }
            }
        }
    }

    /**
     * Executes the actual population. All subclasses must implement this method
     * in order to execute a populate. As the thread is executing, this method
     * should periodically call {@link #checkCanceled()} to ensure that it
     * responds to cancel requests.
     */

    protected abstract void populate();

    /**
     * This exception is thrown when the populate job has been canceled for some
     * reason and terminates the populate. The populate job will exit with a
     * {@link PopulateState#CANCELED} state when this exception is thrown.
     */

    protected final class CanceledException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        /**
         * Creates a new CanceledException.
         */

        public CanceledException() {
            // Create an exception with no error message or cause.
        }
    }
}
