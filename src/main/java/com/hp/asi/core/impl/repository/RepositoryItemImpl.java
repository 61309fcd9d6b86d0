package com.hp.asi.core.impl.repository;

import com.hp.asi.core.util.RepositoryHelper;

import java.util.Date;

/**
 * Base of the stored entities, configurations and jobs: name, description and the timestamp
 * of the last change. Every change takes the state's lock, renews the timestamp and saves the
 * state.
 */
abstract class RepositoryItemImpl extends RepositoryObjectImpl {

    private static final long serialVersionUID = 1L;

    final RepositoryState state;
    private String name;
    private String description;
    private Date timestamp;

    RepositoryItemImpl(RepositoryState state, Class<?> implClass, String name, String description) {
        super(state.newId(implClass));
        this.state = state;
        info(name, description);
        this.timestamp = state.newTimestamp();
    }

    public String getName() {
        synchronized (state) {
            return name;
        }
    }

    public String getDescription() {
        synchronized (state) {
            return description;
        }
    }

    public Date getTimestamp() {
        synchronized (state) {
            return timestamp;
        }
    }

    /**
     * Name and description, truncated at their limits.
     */
    public void setInfo(String name, String description) {
        synchronized (state) {
            info(name, description);
            changed();
        }
    }

    /**
     * Sets name and description without saving; callers hold the lock.
     */
    void info(String name, String description) {
        this.name = RepositoryState.truncate(name, RepositoryHelper.MAX_NAME_LENGTH);
        this.description = RepositoryState.truncate(description, RepositoryHelper.MAX_DESCRIPTON_LENGTH);
    }

    /**
     * Renews the timestamp and saves the state; callers hold the lock.
     */
    void changed() {
        timestamp = state.newTimestamp();
        state.save();
    }
}
