/*
 * Stores a job's type, configuration, status, job data and ordered steps, and guards them with the
 * lock of the shared repository state. Each public setter changes its fields under that lock and
 * then calls changed(), which renews the timestamp and saves the state, so each call makes one
 * save. Readers get copies of the step list and the job data, not the live collections. setSteps
 * rebuilds the step list from job type steps and user exits and reuses the steps that match; its
 * callers must already hold the lock.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobStep;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stored job: its type, configuration, status, job data and steps in sequence order.
 */
class RepositoryJobImpl extends RepositoryItemImpl implements RepositoryJob {

    private static final long serialVersionUID = 1L;

    /**
     * Final and set once in the constructor, so getType reads it without taking the lock.
     */
    final RepositoryJobTypeImpl type;
    private RepositoryConfigurationImpl configuration;
    private Progress status = Progress.NOT_STARTED;
    private Date startTime;
    private Date endTime;
    /**
     * This map keeps insertion order, but getJobData() copies it into a HashMap, so the returned
     * map has no defined order.
     */
    private final Map<String, String> jobData = new LinkedHashMap<String, String>();
    /**
     * setSteps replaces this list as a whole and never edits it in place; sequence numbers run
     * from 1 to the list size in list order.
     */
    List<RepositoryJobStepImpl> steps = new ArrayList<RepositoryJobStepImpl>();

    RepositoryJobImpl(RepositoryState state, String name, String description, RepositoryJobTypeImpl type,
            RepositoryConfigurationImpl configuration) {
        super(state, RepositoryJobImpl.class, name, description);
        this.type = type;
        this.configuration = configuration;
    }

    public RepositoryJobType getType() {
        return type;
    }

    public RepositoryConfiguration getConfiguration() {
        synchronized (state) {
            return configuration;
        }
    }

    public void setConfiguration(RepositoryConfiguration configuration) {
        synchronized (state) {
            // Keeps the state's own instance, looked up by the given configuration's identifier,
            // rather than the caller's object.
            this.configuration = state.configurations.get(configuration.getId());
            changed();
        }
    }

    public Progress getStatus() {
        synchronized (state) {
            return status;
        }
    }

    public Date getStartTime() {
        synchronized (state) {
            return startTime;
        }
    }

    public Date getEndTime() {
        synchronized (state) {
            return endTime;
        }
    }

    public void setStatusInfo(Progress status, Date startTime, Date endTime) {
        synchronized (state) {
            this.status = status;
            this.startTime = startTime;
            this.endTime = endTime;
            changed();
        }
    }

    public List<? extends RepositoryJobStep> getJobSteps() {
        synchronized (state) {
            // Returns a copy, so callers cannot reorder or drop steps, but the step objects
            // themselves are shared.
            return new ArrayList<RepositoryJobStepImpl>(steps);
        }
    }

    public Map<String, String> getJobData() {
        synchronized (state) {
            return new HashMap<String, String>(jobData);
        }
    }

    public String getJobData(String key) {
        synchronized (state) {
            return jobData.get(key);
        }
    }

    public void addJobData(Map<String, String> data) {
        synchronized (state) {
            // Writes all entries before a single save.
            jobData.putAll(data);
            changed();
        }
    }

    public void addJobData(String key, String value) {
        synchronized (state) {
            jobData.put(key, value);
            changed();
        }
    }

    /**
     * Makes the steps those given, in their order, without saving. A step already standing for
     * the same job type step or user exit is kept with its status and flow; a user exit takes
     * the given exit's values under its stored identifier, and a new exit gets an identifier.
     * Callers hold the lock.
     */
    void setSteps(List<? extends RepositoryJobTypeStep> types) {
        // A step leaves this list once it is matched, so each stored step is reused at most once;
        // steps still here at the end are dropped.
        List<RepositoryJobStepImpl> unused = new ArrayList<RepositoryJobStepImpl>(steps);
        List<RepositoryJobStepImpl> newSteps = new ArrayList<RepositoryJobStepImpl>();
        for (RepositoryJobTypeStep type : types) {
            RepositoryJobStepImpl step = null;
            for (RepositoryJobStepImpl candidate : unused) {
                if (candidate.isFor(type)) {
                    step = candidate;
                    break;
                }
            }
            if (step != null) {
                unused.remove(step);
                // The exit is rebuilt under its stored identifier, so anything that refers to that
                // identifier stays valid while the exit takes the new values.
                if (step.userExit != null) {
                    step.userExit = new RepositoryUserExitImpl(step.userExit.getId(), (RepositoryUserExitImpl) type);
                }
            } else if (type instanceof RepositoryUserExitImpl) {
                // A user exit with no stored match gets fresh identifiers for both the step and
                // its copy of the exit.
                step = new RepositoryJobStepImpl(state.newId(RepositoryJobStepImpl.class), this, null,
                        new RepositoryUserExitImpl(state.newId(RepositoryUserExitImpl.class), (RepositoryUserExitImpl) type));
            } else {
                step = new RepositoryJobStepImpl(state.newId(RepositoryJobStepImpl.class), this,
                        (RepositoryJobTypeStepImpl) type, null);
            }
            // Example: stored steps A for t1 and B for t2, with types [t2, t3] given: B gets 1, a
            // new step for t3 gets 2, and A is dropped.
            step.sequenceNumber = newSteps.size() + 1;
            newSteps.add(step);
        }
        steps = newSteps;
    }
}
