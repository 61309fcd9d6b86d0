/*
 * Runs as a background thread that periodically gathers JVM statistics from the platform
 * management beans and logs them at DEBUG severity. These cover heap and non-heap memory,
 * processor count, uptime and start time, thread counts, and each thread's state, CPU time and
 * stack. run reads the period from application configuration, then alternates logEnvironment and
 * waitForPeriod forever. logEnvironment is static, so it can also be called directly for a one-off
 * snapshot, and it uses getStackTrace to format each thread's frames.
 */
package com.hp.asi.core.util;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

/**
 * Logs memory usage, threads and processors.
 */
public class EnvironmentLoggingThread extends Thread {

    private static final String ENVIRONMENT_LOGGING_PERIOD_PROPERTY_NAME = "EnvironmentLogging.Period";
    /**
     * In milliseconds, giving one snapshot a minute when the property is unset.
     */
    private static final String ENVIRONMENT_LOGGING_PERIOD_DEFAULT_VALUE = "60000";

    /**
     * Turning on CPU timing here lets getThreadCpuTime in logEnvironment report real values rather
     * than -1.
     */
    public EnvironmentLoggingThread() {
        super("Environment Logging Thread");

        // Enable CPU time for threads.
        // Will not work if a security manager has already been established.
        ManagementFactory.getThreadMXBean().setThreadCpuTimeEnabled(true);
    }

    @Override
    public void run() {
        // Get logging period
        String loggingPeriodStr = ApplicationConfiguration.getProperty(ENVIRONMENT_LOGGING_PERIOD_PROPERTY_NAME, ENVIRONMENT_LOGGING_PERIOD_DEFAULT_VALUE);
        // A non-numeric property throws NumberFormatException, which ends the thread before the
        // first snapshot.
        long loggingPeriod = Long.parseLong(loggingPeriodStr);

        // Log environment and wait for period
        while (true) {
            // The loop has no exit, and waitForPeriod swallows interrupts, so interrupting this
            // thread does not stop it.
            logEnvironment();
            waitForPeriod(loggingPeriod);
        }
    }

    /**
     * Blocks for at least the specified period.
     * 
     * @param t
     *            Minimum time to block (ms).
     */
    private void waitForPeriod(long t) {
        // Elapsed wall-clock time is measured from this start, so an early wake-up sleeps only for
        // the remainder. With t = 60000 and an interrupt after 20000 ms, the next sleep is 40000
        // ms. A t of 0 returns after one zero-length sleep, while a negative t makes Thread.sleep
        // throw IllegalArgumentException.
        long waitStart = new Date().getTime();
        long remainingTimeToWait = t;

        // Wait for at least the requested time.
        // This loop is needed because interrupts may block for less than
        // the requested time period.
        do {
            try {
                Thread.sleep(remainingTimeToWait);
            } catch (InterruptedException ex) {
            }

            // Calculate remaining wait duration
            remainingTimeToWait = t - (new Date().getTime() - waitStart);
        } while (remainingTimeToWait > 0);
    }

    /**
     * Logs memory usage, threads and processors.
     */
    public static void logEnvironment() {
        StringBuilder message = new StringBuilder();

        // Collect heap memory statistics
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeapUsage = memoryBean.getNonHeapMemoryUsage();
        int objectsPendingFinalization = memoryBean.getObjectPendingFinalizationCount();
        long heapMemoryUsed = heapUsage.getUsed();
        long heapMemoryCommitted = heapUsage.getCommitted();
        // getMax reports -1 when no maximum is defined, and that value is logged as is.
        long heapMemoryMax = heapUsage.getMax();

        // Log Heap Memory
        message.append("Heap Memory Usage\n");
        message.append("=====================\n");
        message.append("Used: ");
        message.append(heapMemoryUsed);
        message.append("\n");
        message.append("Committed: ");
        message.append(heapMemoryCommitted);
        message.append("\n");
        message.append("Max: ");
        message.append(heapMemoryMax);
        message.append("\n");
        message.append("Objects pending finalization: ");
        message.append(objectsPendingFinalization);
        message.append("\n\n");

        // Collect non-heap memory statistics
        long nonHeapMemoryUsed = nonHeapUsage.getUsed();
        long nonHeapMemoryCommitted = nonHeapUsage.getCommitted();
        long nonHeapMemoryMax = nonHeapUsage.getMax();

        // Log Non-Heap Memory
        message.append("Non-Heap Memory Usage\n");
        message.append("=====================\n");
        message.append("Used: ");
        message.append(nonHeapMemoryUsed);
        message.append("\n");
        message.append("Committed: ");
        message.append(nonHeapMemoryCommitted);
        message.append("\n");
        message.append("Max: ");
        message.append(nonHeapMemoryMax);
        message.append("\n\n");

        int processorCount = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();

        // Log processor count
        message.append("Processors\n");
        message.append("=====================\n");
        message.append("Available: ");
        message.append(processorCount);
        message.append("\n");

        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        long runtimeUptime = runtimeBean.getUptime();
        long runtimeStartTime = runtimeBean.getStartTime();

        // Log runtime info
        message.append("Runtime\n");
        message.append("=====================\n");
        message.append("Uptime: ");
        message.append(runtimeUptime);
        message.append("\n");
        message.append("Start time: ");
        message.append(new Date(runtimeStartTime).toString());
        message.append(" (");
        message.append(runtimeStartTime);
        message.append(")\n\n");

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // The two false arguments leave out locked-monitor and synchronizer details, but stack
        // traces are still included. The array length serves as the current thread count.
        ThreadInfo[] threadInfoArray = threadBean.dumpAllThreads(false, false);
        int peakThreadCount = threadBean.getPeakThreadCount();
        long totalStartedThreadCount = threadBean.getTotalStartedThreadCount();

        // Log thread statistics
        message.append("Threads\n");
        message.append("=====================\n");
        message.append("Current Count: ");
        message.append(threadInfoArray.length);
        message.append("\n");
        message.append("Peak Count: ");
        message.append(peakThreadCount);
        message.append("\n");
        message.append("Lifetime Count: ");
        message.append(totalStartedThreadCount);
        message.append("\n");

        // Captured before the per-thread section, so the short description holds only the summary
        // sections while the full message adds each thread's details.
        String shortDescription = message.toString();

        // Log summary of Threads in use
        message.append("Threads:\n");
        for (ThreadInfo threadInfo : threadInfoArray) {
            String threadName = threadInfo.getThreadName();
            Thread.State state = threadInfo.getThreadState();
            StackTraceElement[] stackTrace = threadInfo.getStackTrace();
            long id = threadInfo.getThreadId();
            // Returns -1 when the thread is no longer alive or CPU timing is unsupported or
            // disabled, which the division below prints as 0. Otherwise nanoseconds become
            // milliseconds: 2500000000 ns prints as 2500.
            long threadCpuTimeInNanosecs = threadBean.getThreadCpuTime(id);

            message.append("    -----------------\n");
            message.append("    Name: ");
            message.append(threadName);
            message.append("\n");
            message.append("    ID: ");
            message.append(id);
            message.append("\n");
            message.append("    State: ");
            message.append(state);
            message.append("\n");
            message.append("    CPU Time: ");
            message.append(threadCpuTimeInNanosecs / 1000000);
            message.append("\n");
            message.append("    Stack trace:\n");
            // getStackTrace leaves no trailing newline, so the newline after it ends the last
            // frame line.
            message.append(getStackTrace(stackTrace, "    "));
            message.append("\n");
        }

        LoggingHelper.log(Severity.DEBUG, "Environment state", shortDescription, message.toString());
    }

    /**
     * Returns a string representing the specified stack trace.
     * 
     * @param traceElements
     *            Stack trace elements as returned by getStackTrace.
     * @param indentText
     *            Text to place in front of each line.
     */
    public static final String getStackTrace(StackTraceElement[] traceElements, String indentText) {
        // 1000 is only the starting capacity; the buffer grows as needed.
        StringBuffer stackTrace = new StringBuffer(1000);

        for (StackTraceElement element : traceElements) {
            // A newline goes only between frames, so an empty array gives an empty string.
            if (stackTrace.length() != 0) {
                stackTrace.append("\n");
            }

            stackTrace.append(indentText);
            stackTrace.append(element.getClassName());
            stackTrace.append(".");
            stackTrace.append(element.getMethodName());
            stackTrace.append("(");

            int lineNumber = element.getLineNumber();

            String lineNumberString;
            if (lineNumber >= 0) {
                lineNumberString = Integer.toString(lineNumber);
            } else if (lineNumber == -2) { // line number -2 marks a native method
                lineNumberString = "native";
            } else {
                lineNumberString = "unknown";
            }

            stackTrace.append(lineNumberString);
            stackTrace.append(")");
        }

        return stackTrace.toString();
    }
}
