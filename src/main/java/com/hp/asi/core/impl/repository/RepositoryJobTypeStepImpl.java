/*
 * Holds one step of a job type. The owner is fixed at construction, while the workflow names,
 * flags and sequence number are package-private fields that other code in this package sets
 * afterwards, and the getters return them unchanged.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;

/**
 * A step defined by a job type: the workflow factory class and the workflow that run it.
 */
class RepositoryJobTypeStepImpl extends RepositoryDefinitionImpl implements RepositoryJobTypeStep {

    private static final long serialVersionUID = 1L;

    final RepositoryJobType owner;
    String workflowName;
    String workflowFactory;
    boolean userIntervention;
    boolean optional;
    /**
     * Stays 0 until set, just as the flags stay false and the names null.
     */
    int sequenceNumber;

    RepositoryJobTypeStepImpl(String id, String key, String name, RepositoryJobType owner) {
        super(id, key, name);
        this.owner = owner;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getWorkflowFactory() {
        return workflowFactory;
    }

    public boolean isUserIntervention() {
        return userIntervention;
    }

    public boolean isOptional() {
        return optional;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public RepositoryJobType getOwner() {
        return owner;
    }
}
