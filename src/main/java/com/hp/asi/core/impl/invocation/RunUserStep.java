package com.hp.asi.core.impl.invocation;

import com.hp.asi.core.api.repository.RepositoryUserExitStep;
import com.hp.asi.core.api.workflow.Flow;

public class RunUserStep  {
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized RunUserStep getInstance() {
        if (singleton == null) 
            singleton = new RunUserStep();
        return singleton;
    }
    
    private static RunUserStep singleton;
    
    private RunUserStep() {}
    
    /**
     * Returns the name of this class.
     * @return The fully qualified class name.
     */
    public String getName() {
        return RunUserStep.class.getName();
    }
    
    /**
     * Executes a specified RepositoryUserExitStep. 
     * @param task RepositoryUserExitStep task.
     * @return flow which execute RepositoryUserExitStep task
     */
    public Flow invoke(RepositoryUserExitStep task) {
        // Returns as soon as the thread starts. Callers poll the returned Flow or call waitFor to
        // see the outcome.
        UserStepFlow flow = new UserStepFlow(task);
        
        flow.start();
        return flow;
    }    
}
