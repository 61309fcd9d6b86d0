/*
 * Holds a job type definition as package-private fields that other code in this package fills in
 * after construction, and the getters return them exactly as set. The steps list starts empty and
 * is never replaced, so callers add to it rather than assign a new one.
 */
package com.hp.asi.core.impl.repository;

import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;

import java.util.ArrayList;
import java.util.List;

/**
 * A job type read from the definitions file, with its steps in sequence order.
 */
class RepositoryJobTypeImpl extends RepositoryDefinitionImpl implements RepositoryJobType {

    private static final long serialVersionUID = 1L;

    RepositoryConfigurationType configurationType;
    /**
     * Paired with cancelWorkflowName to name the workflow that cancels a job of this type; both
     * stay null until set.
     */
    String cancelWorkflowFactoryName;
    String cancelWorkflowName;
    final List<RepositoryJobTypeStep> steps = new ArrayList<RepositoryJobTypeStep>();

    RepositoryJobTypeImpl(String id, String key, String name) {
        super(id, key, name);
    }

    public RepositoryConfigurationType getConfigurationType() {
        return configurationType;
    }

    public String getCancelWorkflowFactoryName() {
        return cancelWorkflowFactoryName;
    }

    public String getCancelWorkflowName() {
        return cancelWorkflowName;
    }
}
