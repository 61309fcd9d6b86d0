/*
 * Stand-in for a flow of the workflow engines (Flow): one run of a workflow on a job, on a thread
 * of its own. What it does depends on the job it is given:
 * - it works for the number of seconds in the job data "<flow name> Seconds" (default 1), and
 *   can be cancelled meanwhile;
 * - with job data "<flow name> Fails" it then ends FAILED, giving that value as the reason;
 * - a step flow otherwise ends COMPLETED, saying what it ran on: the job's configuration, its
 *   user-given parameters and their values (encrypted ones masked), and records that text in
 *   the job data "Done: <flow name>";
 * - the job type's cancel (rollback) flow instead rolls back every step recorded as done and not
 *   yet rolled back, recording "Rolled back: <step flow name>" in the job data.
 * See JobWorkflowFactory.
 */
package com.hp.asi.stubs.workflow;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.workflow.Flow;
import com.hp.asi.core.api.workflow.FlowResult;
import com.hp.asi.core.api.workflow.Workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A flow that runs IN_PROGRESS and ends COMPLETED, FAILED or CANCELLED.
 */
class JobFlow implements Flow
{
    static final String SECONDS = " Seconds";

    static final String FAILS = " Fails";

    static final String DONE = "Done: ";

    static final String ROLLED_BACK = "Rolled back: ";

    private final String flowID = UUID.randomUUID().toString();

    private final JobWorkflow workflow;

    private final String name;

    private final RepositoryJob job;

    private Progress progress = Progress.IN_PROGRESS;

    private String progressMessage;

    private Date startTime;

    private Date endTime;

    private FlowResult result;

    private boolean cancelRequested = false;

    JobFlow(JobWorkflow workflow, String name, RepositoryJob job)
    {
        this.workflow = workflow;
        this.name = name;
        this.job = job;
    }

    void start()
    {
        startTime = new Date();
        progressMessage = name + " is running on configuration \"" + job.getConfiguration().getName() + "\".";
        Thread thread = new Thread("Flow " + name + " of job " + job.getName())
        {
            public void run()
            {
                work();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void work()
    {
        try
        {
            String seconds = job.getJobData(name + SECONDS);
            long end = System.currentTimeMillis() + 1000 * (seconds == null ? 1 : Long.parseLong(seconds.trim()));
            synchronized (this)
            {
                long left = end - System.currentTimeMillis();
                while (!cancelRequested && left > 0)
                {
                    wait(left);
                    left = end - System.currentTimeMillis();
                }
            }
            String configuration = "configuration \"" + job.getConfiguration().getName() + "\"";
            String failure = job.getJobData(name + FAILS);
            if (cancelRequested)
            {
                finish(Progress.CANCELLED, false, name + " was cancelled on " + configuration + ".", null);
            }
            else if (failure != null)
            {
                finish(Progress.FAILED, false, name + " failed on " + configuration + ": " + failure, null);
            }
            else if (name.equals(job.getType().getCancelWorkflowName()))
            {
                finish(Progress.COMPLETED, true, rollBack(configuration), null);
            }
            else
            {
                String output = describe();
                job.addJobData(DONE + name, output);
                finish(Progress.COMPLETED, true, output, null);
            }
        }
        catch (Exception e)
        {
            finish(Progress.FAILED, false, name + " failed: " + e, e);
        }
    }

    /**
     * What the flow ran on: the configuration, its type and its user-given parameters.
     */
    private String describe()
    {
        RepositoryConfiguration configuration = job.getConfiguration();
        StringBuilder text = new StringBuilder(name + " ran on configuration \"" + configuration.getName() + "\" ("
            + configuration.getType().getName() + ")");
        String separator = " with ";
        for (RepositoryConfigurationParameter parameter : configuration.getConfigurationParameters())
        {
            if (!parameter.isUserInput())
            {
                continue;
            }
            List<String> values = new ArrayList<String>();
            if (parameter.isEncrypted())
            {
                values.add("<ENCRYPTED>");
            }
            else if (parameter.isValueType())
            {
                values.addAll(parameter.getValues());
            }
            else
            {
                for (RepositoryEntity entity : parameter.getEntities())
                {
                    values.add(entity.getName());
                }
            }
            text.append(separator).append(parameter.getName()).append('=').append(String.join("/", values));
            separator = ", ";
        }
        return text.append('.').toString();
    }

    /**
     * Marks every step recorded as done, and not yet rolled back, as rolled back.
     */
    private String rollBack(String configuration)
    {
        List<String> steps = new ArrayList<String>();
        Map<String, String> data = job.getJobData();
        for (String key : data.keySet())
        {
            String step = key.startsWith(DONE) ? key.substring(DONE.length()) : null;
            if (step != null && !data.containsKey(ROLLED_BACK + step))
            {
                job.addJobData(ROLLED_BACK + step, name + " undid: " + data.get(key));
                steps.add(step);
            }
        }
        if (steps.isEmpty())
        {
            return name + " found nothing to roll back on " + configuration + ".";
        }
        return name + " rolled back " + String.join(", ", steps) + " on " + configuration + ".";
    }

    private synchronized void finish(Progress end, boolean success, String output, Exception exception)
    {
        result = new JobFlowResult(success, output, exception);
        progressMessage = output;
        endTime = new Date();
        progress = end;
        notifyAll();
    }

    public String getFlowID()
    {
        return flowID;
    }

    public synchronized Progress getProgress()
    {
        return progress;
    }

    public synchronized String getProgressMessage()
    {
        return progressMessage;
    }

    public Workflow getWorkflow()
    {
        return workflow;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public synchronized Date getEndTime()
    {
        return endTime;
    }

    /**
     * Ends a running flow CANCELLED; an ended flow stays as it is.
     */
    public synchronized void cancel()
    {
        cancelRequested = true;
        notifyAll();
    }

    public synchronized Progress waitFor()
    {
        try
        {
            while (progress == Progress.IN_PROGRESS)
            {
                wait();
            }
        }
        catch (InterruptedException e)
        {
            // The progress so far is returned.
        }
        return progress;
    }

    public synchronized Progress waitFor(long timeout)
    {
        try
        {
            if (progress == Progress.IN_PROGRESS)
            {
                wait(timeout);
            }
        }
        catch (InterruptedException e)
        {
            // The progress so far is returned.
        }
        return progress;
    }

    /**
     * @return null while the flow runs
     */
    public synchronized FlowResult getResult()
    {
        return result;
    }

    public boolean supportCancel()
    {
        return true;
    }

    /**
     * The outcome of an ended flow.
     */
    private static final class JobFlowResult implements FlowResult
    {
        private final boolean success;

        private final String output;

        private final Exception exception;

        JobFlowResult(boolean success, String output, Exception exception)
        {
            this.success = success;
            this.output = output;
            this.exception = exception;
        }

        public boolean isSuccess()
        {
            return success;
        }

        public String getOutput()
        {
            return output;
        }

        public Exception getException()
        {
            return exception;
        }
    }
}
