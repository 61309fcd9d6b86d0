package com.hp.asi.core.api.populate;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.array.cache.CachedArrayFactoryImpl;
import com.hp.asi.core.impl.array.nocache.NoCachedArrayFactoryImpl;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.vm.cache.CachedVFactoryImpl;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Coordinates three kinds of runs: the prepopulate, the full repopulate, and partial repopulates
 * keyed by identifier. Each started run gets a PopulateMonitor thread, which calls populateDone
 * when the run ends.
 */
public class PopulateHelper {
    /**
     * This is static, so every instance shares it, and each constructor resets it to zero. It
     * counts every finished run of any kind, canceled runs included.
     */
    private static long refreshCounter;
    private final Populate populate;
    private final List<Populatable<?>> populatableFactories;
    private PopulateThread prepopulateThread, repopulateThread;
    /**
     * Every identifier of one partial run maps to the same thread. In the factory map, each of
     * those identifiers maps to the same list of factory copies.
     */
    private Map<String, PopulateThread> partialRepopulateThreads;
    private Map<String, List<Object>> partialRepopulateFactories;
    /**
     * Guards startPartialPopulate and cancelPartialPopulate, so two partial starts cannot claim
     * overlapping identifiers.
     */
    private final Object partialLock = new Object();
    /**
     * The estimate is the last duration times 1.1. For example, a last run of 60000 ms gives an
     * estimate of 66000 ms.
     */
    private static final double WEIGHTING_FACTOR = 1.1;
    private Date lastPopulateCompletionTime = null;
    private Long mostRecentDuration = null;

    /**
     * Constructor
     *
     * @param The Populate process object which maintains synchronized populate.
     * @param The List of CachedFactories on which put the populate calls may be invoked.
     */
    public PopulateHelper(Populate populate, List<Populatable<?>> populatableFactories) {
        this.populate = populate;
        this.populatableFactories = Collections.unmodifiableList(populatableFactories);
        this.prepopulateThread = this.repopulateThread = null;
        this.partialRepopulateThreads = new HashMap<String, PopulateThread>();
        this.partialRepopulateFactories = new HashMap<String, List<Object>>();
        // A stored null makes getPopulateInfo report a total estimate of -1.
        long mostRecentDuration =
                FactoryAccess.getInstance().getRepositoryFactory().getMostRecentDuration();
        // -1 means that no duration has been recorded yet
        if (mostRecentDuration == -1) {
            this.mostRecentDuration = null;
        } else {
            this.mostRecentDuration = mostRecentDuration;
        }
        // Is this the right place to construct the refresh counter?
        refreshCounter = 0;
    }

    /**
     * Called the moment we know that the factories are available, but not synced
     * and set.  Any subsequent repopulate calls during this can simply check to
     * see if there is a populate first, and exit.
     */
    public synchronized boolean startPrepopulate() {
        // Only a RUNNING prepopulate or repopulate blocks this; partial runs in progress do not.
        if (isNonPartialPopulateInProgress()) {
            return false;
        }
        //we are populating, startPrepopulate, [cacheHelper] startPopulate
        prepopulateThread = populate.populate(populatableFactories, null);
        new PopulateMonitor(prepopulateThread, true, false, false).start();
        return true;
    }

    /**
     * Called whenever a cached factory takes a repopulate (this requires synchronize)
     */
    public synchronized boolean startRepopulate() {
        if (isNonPartialPopulateInProgress()) {
            return false;
        }
        // Each factory hands back its copy. The copies are added in the same order as
        // populatableFactories.
        List<Object> repopFactories = new ArrayList<Object>(populatableFactories.size());
        Map<String, Long> repopulateInitTimes = new HashMap<String, Long>();
        long duration = 0;
        for (Populatable<?> factory : populatableFactories) {
            long startTime = new Date().getTime();
            repopFactories.add(factory.startRepopulate());
            long individualTime = new Date().getTime() - startTime;
            // Times are keyed by display name, so two factories with the same name keep only the
            // last entry. The summed duration still counts both.
            repopulateInitTimes.put(getPopulatableName(factory), individualTime);
            duration = duration + individualTime;
        }
        StringBuilder durationString = new StringBuilder();
        for (Map.Entry<String, Long> entry : repopulateInitTimes.entrySet()) {
            durationString.append(entry.getKey())
                    .append(" initialized repopulate in ")
                    .append(entry.getValue())
                    .append(" milliseconds. ");
        }
        LoggingHelper.log(Severity.DEBUG, "Repopulate took " + duration + " milliseconds to initialize.",
                durationString.toString(), null);
        repopulateThread = populate.populate(repopFactories, null);
        new PopulateMonitor(repopulateThread, false, true, false).start();
        return true;
    }

    /**
     * Gives a name for the log only. Any populatable that is neither of the first two types must
     * be a CachedArrayFactoryImpl, or the cast throws ClassCastException.
     */
    private String getPopulatableName(Populatable<?> factory) {
        if (factory instanceof CachedVFactoryImpl) {
            return "Virtualization Factory";
        }
        if (factory instanceof NoCachedArrayFactoryImpl) {
            return "No-Cached Array Factory";
        }
        return ((CachedArrayFactoryImpl)factory).getSupportedArrayTypes().toString();
    }

    /**
     * Waits for the populate process to be complete.
     */
    public synchronized void waitForRepopulate() {
        // Interrupts are swallowed and join is retried until the thread is dead. The monitor is
        // held throughout, so populateDone cannot commit this run until the wait returns.
        if (repopulateThread != null) {
            while (repopulateThread.isAlive()) {
                try {
                    repopulateThread.join();
                } catch (InterruptedException e) {
                    // Means that it was interrupted, should be harmless, but then
                    // might this generate indeterminate behavior? Or nothing bad?
                }
            }
        }
    }

    /**
     * Waits for the populate process to be complete.
     */
    public synchronized void waitForPrepopulate() {
        if (prepopulateThread != null) {
            while (prepopulateThread.isAlive()) {
                try {
                    prepopulateThread.join();
                } catch (InterruptedException e) {
                    // Means that it was interrupted
                }
            }
        }
    }

    //Block until all threads that are fixing these identifiers are complete
    public void waitForPartialPopulate(Collection<String> identifiers) {
        // Identifiers with no partial thread are skipped. This locks each thread object, the same
        // lock its PopulateMonitor holds while joining.
        for (String identifier : identifiers) {
            // It's possible that the refresh had nothing to fix
            PopulateThread partialRepopulateThread = partialRepopulateThreads.get(identifier);
            if (partialRepopulateThread != null) {
                synchronized (partialRepopulateThread) {
                    while (partialRepopulateThread.isAlive()) {
                        try {
                            partialRepopulateThread.join();
                        } catch (InterruptedException e) {
                            // Means that it was interrupted
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancel the populate process
     */
    public synchronized void cancelPopulate() {
        // Cancels only one run: the repopulate if there is one, otherwise the prepopulate.
        // Clearing the field stops isNonPartialPopulateInProgress from seeing it.
        if (repopulateThread != null) {
            repopulateThread.cancelPopulate();
            cancelRepopulates();
            repopulateThread = null;
        } else if (prepopulateThread != null) {
            prepopulateThread.cancelPopulate();
            prepopulateThread = null;
        }
    }

    /**
     * Drop the repopulate copies of every factory
     */
    private void cancelRepopulates() {
        for (Populatable<?> factory : populatableFactories) {
            factory.cancelRepopulate();
        }
    }

    /**
     * Restart the populate process
     */
    public synchronized boolean restartPopulate() {
        cancelPopulate();
        // The result is ignored, so this returns true even if a running prepopulate kept the
        // repopulate from starting.
        startRepopulate();
        return true;
    }

    /**
     * Get the details of the current completed, active, or most recent populate process.
     */
    public PopulateInfo getPopulateInfo() {
        // The estimate is -1 when no duration is known. Otherwise it is the last duration times
        // 1.1, truncated; for example, 1000 ms gives 1100.
        long totalEstimatedTime;
        if (getMostRecentDuration() == null) {
            totalEstimatedTime = -1;
        } else {
            totalEstimatedTime = (long) (getMostRecentDuration() * WEIGHTING_FACTOR);
        }
        PopulateThread repopulateThread = this.repopulateThread;
        PopulateThread prepopulateThread = this.prepopulateThread;
        //If a repopulate is in progress then it always overrides a prepopulate
        //as regular repopulates don't run until the pre-populate is completed anyway.
        if ((repopulateThread != null) && repopulateThread.isAlive() &&
                !PopulateState.CANCELED.equals(repopulateThread.getPopulateState())) {
            PopulateState currentState = repopulateThread.getPopulateState();
            long elapsed = repopulateThread.getElapsedTime();
            long remaining = 0;
            // Remaining time can go negative. For example, an estimate of 1100 with 1500 elapsed
            // gives -400, and an estimate of -1 always gives a negative value. COMPLETED falls
            // through to the default case and leaves 0.
            switch (currentState) {
                case RUNNING:
                    remaining = totalEstimatedTime - elapsed;
                    break;
                case COMPLETED:
                    remaining = 0;
                default:
                    break;
            }
            return new PopulateInfo(false, true, elapsed, remaining, totalEstimatedTime,
                    lastPopulateCompletionTime, getRefreshCounter());
        }
        if ((prepopulateThread != null) && prepopulateThread.isAlive() &&
                !PopulateState.CANCELED.equals(prepopulateThread.getPopulateState())) {
            PopulateState currentState = prepopulateThread.getPopulateState();
            long elapsed = prepopulateThread.getElapsedTime();
            long remaining = 0;
            switch (currentState) {
                case RUNNING:
                    remaining = totalEstimatedTime - elapsed;
                    break;
                case COMPLETED:
                    remaining = 0;
                default:
                    break;
            }
            return new PopulateInfo(true, false, elapsed, remaining, totalEstimatedTime,
                    lastPopulateCompletionTime, getRefreshCounter());
        }
        // With no live run, elapsed and remaining are both reported as -1.
        return new PopulateInfo(false, false, -1, -1, totalEstimatedTime,
                lastPopulateCompletionTime, getRefreshCounter());
    }

    public boolean startPartialPopulate(Collection<String> identifiers) {
        synchronized (partialLock) {
            Set<String> currentIdentifiers = partialRepopulateThreads.keySet();
            // Disjoint means that their intersection is empty
            if (!Collections.disjoint(currentIdentifiers, identifiers)) {
                return false;
            }
            List<Object> repopFactories = new ArrayList<>(populatableFactories.size());
            List<Populatable<?>> repopPopulatableFactories = new ArrayList<>();
            for (Populatable<?> factory : populatableFactories) {
                // A null from any factory aborts the start. The copies already taken are released,
                // and the two lists share indices, which makes that possible.
                Object repopFactory = factory.startPartialRepopulate(identifiers);
                if (repopFactory != null) {
                    repopPopulatableFactories.add(factory);
                    repopFactories.add(repopFactory);
                }
                else {
                    // cancel the partial repopulates that were already started
                    for (int i = 0; i < repopPopulatableFactories.size(); i++) {
                        repopPopulatableFactories.get(i).cancelPartialRepopulate(repopFactories.get(i));
                    }
                    // Why restart a partial failure? Lets keep track of those
                    // failures and solve them one at a time at least
                    // reductions in scope.
                    return false;
                }
            }

            // One thread serves all the identifiers. Each identifier is mapped to it, so
            // populateDone can find the factory copies through any one of them.
            PopulateThread newPartialRepopulate = populate.populate(repopFactories, identifiers);
            for (String identifier : identifiers) {
                partialRepopulateThreads.put(identifier, newPartialRepopulate);
                partialRepopulateFactories.put(identifier, repopFactories);
            }
            new PopulateMonitor(newPartialRepopulate, /*isPre*/false, /*isRe*/false, /*isPartial*/true).start();
            return true;
        }
    }

    public boolean cancelPartialPopulate(Collection<String> identifiers) {
        synchronized (partialLock) {
            for (String identifier : identifiers) {
                PopulateThread repopThread = partialRepopulateThreads.get(identifier);
                // Only RUNNING threads are canceled, and unknown identifiers are ignored. The
                // method always returns true.
                if (repopThread != null && PopulateState.RUNNING.equals(repopThread.getPopulateState())) {
                    repopThread.cancelPopulate();
                }
            }
        }
        // This function can fail badly if any of the partials fails,
        // so we will just state truthfully that the cancels occurred.
        return true;
    }

    public List<PartialPopulateInfo> getPartialPopulateInfo() {
        List<PartialPopulateInfo> partialPopulateInfo = new ArrayList<>();
        HashSet<String> alreadyUsed = new HashSet<>();
        // Several identifiers share one thread, so alreadyUsed reports each thread once. A thread
        // whose identifiers overlap ones already reported is skipped.
        List<PopulateThread> partialThreads;
        synchronized (partialLock) {
            partialThreads = new ArrayList<>(partialRepopulateThreads.values());
        }
        for (PopulateThread repopulateThread : partialThreads) {
            Collection<String> identifiers = repopulateThread.getIdentifiers();
            if (Collections.disjoint(alreadyUsed, identifiers)) {
                // If this group has no stragglers that match alltogether include it
                partialPopulateInfo.add(new PartialPopulateInfo(identifiers, repopulateThread.getPopulateState(),
                        repopulateThread.getElapsedTime()));
                // Next time ignore these
                alreadyUsed.addAll(identifiers);
            }
        }
        return partialPopulateInfo;
    }

    private synchronized boolean isNonPartialPopulateInProgress() {
        // Theoretically this can throw an exception which might cause other objects to get
        // incorrectly updated, but since Populate has been prepared with the "RUNNING" state
        // prior to getting here, and as it is synchronized as well, it will be correct.
        if ((prepopulateThread != null) && PopulateState.RUNNING.equals(prepopulateThread.getPopulateState())) {
            //it's alive and running, TODO need to add duration and cancel stuff here
            return true;
        }
        if ((repopulateThread != null) && PopulateState.RUNNING.equals(repopulateThread.getPopulateState())) {
            //it's alive and running, TODO need to add duration and cancel stuff here
            return true;
        }
        return false;
    }

    /**
     * Waits for one populate thread, then hands it to populateDone. Exactly one of the three flags
     * is set at each place that starts a monitor.
     */
    private class PopulateMonitor extends Thread {
        private final PopulateThread populateThread;
        private final boolean isPre, isRe, isPartial;

        public PopulateMonitor(PopulateThread populateThread, boolean isPre, boolean isRe, boolean isPartial) {
            this.populateThread = populateThread;
            this.isPre = isPre;
            this.isRe = isRe;
            this.isPartial = isPartial;
        }

        @Override
        public void run() {
            synchronized (populateThread) {
                while (populateThread.isAlive()) {
                    try {
                        populateThread.join();
                    } catch (InterruptedException e) {
                        // Means that it was interrupted
                    }
                }
            }
            populateDone(populateThread, isPre, isRe, isPartial);
        }
    }

    /**
     * Call this with the results of the populate operation to commit/cancel the changes and
     * update the last run time and date etc.
     */
    //Only wait for this if population is finished, otherwise it's endless.
    private synchronized void populateDone(PopulateThread populateThread, boolean isPre, boolean isRe,
        boolean isPartial)
      {
        // Note that by placing "re" above "pre", we give repop priority over prepop, which prevents double-population
        // and removes the need for the alternating state (currently:removed)
        // This means that we don't have to check at the after state to see who was next.
        if (isRe && populateThread != repopulateThread) {
            // cancelPopulate has already dropped this run's copies; a restarted run may own the
            // factories' copies now.
            incrementRefreshCounter();
            return;
        }
        PopulateState populateState = populateThread.getPopulateState();
        if (!isPre) {
            // Only a completed run is committed; a canceled or failed one is dropped.
            if (isRe) {
                //We can't be sure that start can be called before this, but not between these lines
                if (PopulateState.COMPLETED.equals(populateState)) {
                    for (Populatable<?> factory : populatableFactories) {
                        factory.commitRepopulate();
                    }
                } else {
                    cancelRepopulates();
                }
            } else {
                // The copies are looked up by the first identifier. Index i lines up with
                // populatableFactories because a partial run is registered only when every factory
                // returned a copy.
                String identifier = populateThread.getIdentifiers().iterator().next();
                for (int i = 0; i < populatableFactories.size(); i++) {
                    Populatable<?> factory = populatableFactories.get(i);
                    List<Object> factories = partialRepopulateFactories.get(identifier);
                    if (factories != null) {
                        System.err.println("Success partial factories are not null: " + identifier + "of " + populateThread.getIdentifiers() + " in " + partialRepopulateFactories);
                        if (PopulateState.COMPLETED.equals(populateState)) {
                            factory.commitPartialRepopulate(factories.get(i));
                        } else {
                            factory.cancelPartialRepopulate(factories.get(i));
                        }
                    } else {
                        // Sometimes I just want to see what is going on
                        System.err.println("Why are partial factories null? " + identifier + "of " + populateThread.getIdentifiers() + " in " + partialRepopulateFactories);
                    }
                }
            }
        }
        // if completed (then updated)
        if (PopulateState.COMPLETED.equals(populateState) && (isRe || isPre)) {
            lastPopulateCompletionTime = new Date();
            setMostRecentDuration(populateThread.getElapsedTime());
        }
        // Now when a pre is requested it can be skipped or partial repopulate can operate, while still being
        // safe to run normal repopulates.

        //clear the threads so that 'isPopulating' works correctly
        if (isPre) {
            if (populateThread == prepopulateThread) {
                prepopulateThread = null;
            }
        } else if (isRe) {
            repopulateThread = null;
        } else {
            // Removing every identifier of the run frees them for a new startPartialPopulate.
            synchronized (partialLock) {
                for (String identifier : populateThread.getIdentifiers()) {
                    partialRepopulateThreads.remove(identifier);
                    partialRepopulateFactories.remove(identifier);
                }
            }
        }
        // Incremented once per finished run, whatever its kind or end state.
        incrementRefreshCounter();
    }

    /**
     * @return The duration of the most recent populate, or null if none is known
     */
    private final Long getMostRecentDuration() {
        return mostRecentDuration;
    }

    private final void setMostRecentDuration(long mostRecentDuration) {
        this.mostRecentDuration = mostRecentDuration;
        // The duration is persisted, so the next constructor starts with this estimate.
        FactoryAccess.getInstance().getRepositoryFactory().updateMostRecentDuration(mostRecentDuration);
    }

    /**
     * Update refresh counter which keeps track of repopulations
     */
    public static synchronized void incrementRefreshCounter() {
        // This locks the class, not the instance, which matches the static counter.
        refreshCounter++;
    }

    /**
     * @return The repopulation iteration
     */
    public static synchronized long getRefreshCounter() {
        return refreshCounter;
    }

}
