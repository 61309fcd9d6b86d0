package com.hp.asi.core.impl.config.cache;

import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.populate.PopulateHelper;
import com.hp.asi.core.api.populate.PopulateInfo;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.CapacityConverter;
import com.hp.asi.core.util.LoggingHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for periodically refreshing the cache to keep the data in it current.
 */
public class PeriodicRefreshManager
{
  // The default refresh interval: 1 hour
  private static final long DEFAULT_REFRESH_INTERVAL = 3600000;
  private static final String REFRESH_INTERVAL_PROPERTY_NAME = "Caching.RefreshInterval";
  // The default inactivity timeout: 3 hours
  private static final long DEFAULT_INACTIVITY_TIMEOUT = 10800000;
  private static final String INACTIVITY_TIMEOUT_PROPERTY_NAME = "Caching.InactivityTimeout";
  private static PeriodicRefreshManager singleton = null;

  public static synchronized PeriodicRefreshManager getInstance()
  {
    if (singleton == null)
    {
      singleton = new PeriodicRefreshManager();
    }
    return singleton;
  }

  private volatile boolean isInactive = false;
  /** Last time there was activity. If null, there has been no activity yet */
  private volatile Long lastActivity = null;
  private final Thread monitorThread;
  /** Amount of time between refreshing the cache */
  private final long refreshInterval;
  /**
   * Amount of time of inactivity to observe before
   * stopping automatic cache refreshes
   */
  private final long inactivityTimeout;

  private PeriodicRefreshManager()
  {
    // Read the refresh interval and inactivity timeout
    String refreshIntervalString = ApplicationConfiguration.getProperty(REFRESH_INTERVAL_PROPERTY_NAME);
    if (refreshIntervalString != null)
    {
      refreshInterval = Long.parseLong(refreshIntervalString);
    }
    else
    {
      refreshInterval = DEFAULT_REFRESH_INTERVAL;
    }
    String inactivityString = ApplicationConfiguration.getProperty(INACTIVITY_TIMEOUT_PROPERTY_NAME);
    if (inactivityString != null)
    {
      inactivityTimeout = Long.parseLong(inactivityString);
    }
    else
    {
      inactivityTimeout = DEFAULT_INACTIVITY_TIMEOUT;
    }

    // Define the runnable that will monitor the inactivity timeout
    Runnable monitorRunnable = new Runnable()
    {
      @Override
      public void run()
      {
        while (true)
        {
          Long sleepTime = checkState();

          if (sleepTime == null)
          {
            repopulate();
          }
          else
          {
            try
            {
              Thread.sleep(sleepTime);
            }
            catch (InterruptedException ie)
            {
            }
          }
        }
      }
    };

    // Start the monitor thread
    monitorThread = new Thread(monitorRunnable);
    monitorThread.setName("Periodic cache refresh monitor");
    monitorThread.start();
  }

  /**
   * Check the current state of the thread. If it is ready to start a repopulate or sleep again then return the number
   * of milliseconds to sleep (or "null" if the repopulate should start).
   *
   * @return time the thread should sleep for
   */
  private Long checkState()
  {
    long currentTime = new Date().getTime();

    // If there was no activity or there was activity too long ago put the application into an inactive state
    if (!(lastActivity == null) && currentTime - lastActivity < inactivityTimeout)
    {
      isInactive = false;
    }
    else
    {
      isInactive = true;
    }

    // Regardless of state check memory and update the log
    checkMemory(isInactive);
    if (isInactive)
    {
      return refreshInterval;
    }

    // Get the PopulateManager and check whether there is an ongoing populate
    PopulateHelper populateManager = FactoryAccess.getInstance().getCachePopulateHelper();
    if (populateManager == null)
    {
      return refreshInterval;
    }
    PopulateInfo populateInfo = populateManager.getPopulateInfo();
    Date lastPopulateEnd = populateInfo.getLastPopulateCompletionTime();
    boolean populateInProgress = populateInfo.isPrepopulating() || populateInfo.isRepopulating();

    // If there is no last populate end time (the cache hasn't been filled) then just sleep for the refresh interval
    if (lastPopulateEnd == null)
    {
      return refreshInterval;
    }

    // If there is still a populate in progress then just sleep for the refresh interval again
    if (populateInProgress)
    {
      return refreshInterval;
    }

    // If the time has elapsed since the last populate has completed then start a repopulate
    // Otherwise just sleep for the amount of time to meet the refresh interval
    long timeDifference = (currentTime - lastPopulateEnd.getTime());
    if (timeDifference >= refreshInterval)
    {
      return null;
    }
    return refreshInterval - timeDifference;
  }

  private void repopulate()
  {
    LoggingHelper.log(Severity.INFORMATION, "Periodic refresh of the cache has been triggered", "Starting a refresh of the cache.",
                      null);
    PopulateHelper populateManager = FactoryAccess.getInstance().getCachePopulateHelper();
    if (!populateManager.startRepopulate())
    {
      LoggingHelper.log(Severity.INFORMATION, "Periodic refresh of the cache did not start", "A populate may already be in progress.",
                        null);
    }
  }

  public void activityOccurred()
  {
    // Update the last activity time
    lastActivity = new Date().getTime();
    // If we were inactive and there is now activity then interrupt the monitor thread
    if (isInactive)
    {
      monitorThread.interrupt(); // Interrupt is fine since the thread is just sleeping
    }
  }

  /**
   * Check memory utilization, restart the service if it is too high, and log the current state
   */
  public static void checkMemory(boolean isInactive)
  {
    String jvmName = ManagementFactory.getRuntimeMXBean().getName();
    int index = jvmName.indexOf("@");
    String pid = jvmName.substring(0, index);
    try
    {
      String searchString = "tasklist /FI \"PID eq " + pid + "\" /FO LIST"; //Build the tasklist query for this PID
      Process tasklist = Runtime.getRuntime().exec(searchString);
      InputStream input = tasklist.getInputStream();
      BufferedReader bufferedReader; // Buffered reader over the process output to read the memory string
      try
      {
      while (true)
      {
        try
        {
          tasklist.waitFor(); // wait for the query to finish resolving before trying to read the output
          bufferedReader = new BufferedReader(new InputStreamReader
            (new BufferedInputStream(input)));
          for (int i = 0; i < 5; i++) // 5 lines of waste information
          {
            bufferedReader.readLine();
          }
          String memoryString = bufferedReader.readLine(); // Read the memory String
          Pattern p = Pattern.compile("\\p{Digit}"); //Find first digit in string
          Matcher m = p.matcher(memoryString);
          m.find();
          memoryString = memoryString.substring(m.start()).trim(); // Snip beginning and end of string
          NumberFormat nf = NumberFormat.getNumberInstance();
          long memoryUsage = nf.parse(memoryString).longValue();
          memoryUsage = memoryUsage * 1024; // The memory is in kilobytes, so multiply to get bytes
          String readableMemory = CapacityConverter.convertCapacity((double)memoryUsage); //converts to human readable

          // Load from configuration what the current threshold is
          long threshold;
          String thresholdStr = ApplicationConfiguration.getProperty("Service.MemoryRestartThreshold");
          if (thresholdStr != null)
          {
            threshold = Long.parseLong(thresholdStr);
          }
          else
          {
            threshold = 1000000000; // last backstop
          }

          // Load from configuration what the hard restart is
          long hardRestartThreshold;
          thresholdStr = ApplicationConfiguration.getProperty("Service.HardMemoryRestartThreshold");
          if (thresholdStr != null)
          {
            hardRestartThreshold = Long.parseLong(thresholdStr);
          }
          else
          {
            hardRestartThreshold = 1300000000;
          }

          // If this is an inactive service and use threshold then restart and inform the user of the restart
          boolean jobsAreRunning = checkForJobsRunning();
          if (isInactive && !jobsAreRunning && memoryUsage > threshold)
          {
            String summary = "Restarting service due to high memory utilization";
            String details = "Users have not recently connected to the application. High memory utilization has been detected. The application will now be stopped and the service will automatically restart the application. Memory utilization is "
                + readableMemory + ".";
            LoggingHelper.log(Severity.WARNING, summary, details, null);
            restartService();
            return;
          }
          else if (memoryUsage > hardRestartThreshold)
          {
            String summary = "Restarting service and terminating jobs due to high memory utilization";
            String details = "High memory utilization has been detected while the application is active. The application will be restarted immediately. This will terminate any jobs that are running and users may temporarily lose connectivity.";
            LoggingHelper.log(Severity.ERROR, summary, details, null);
            restartService();
            return;
          }
          //No action necessary; message based on whether the session is inactive.
          if (isInactive)
          {
            String summary = "Application inactive";
            String details = "Users have not recently connected to the application. Automatic refreshes will not be resumed until activity is detected. Memory utilization is "
                + readableMemory + ".";
            LoggingHelper.log(Severity.INFORMATION, summary, details, null);
          }
          else
          {
            String summary = "Application active";
            String details = "Users have recently connected to the application. Memory utilization is " + readableMemory + ".";
            LoggingHelper.log(Severity.INFORMATION, summary, details, null);
          }
          return;
        }
        catch (InterruptedException e)
        {
          // Interrupted while waiting; wait for the process again
        }
      }
      }
      finally
      {
        input.close();
        tasklist.getOutputStream().close();
        tasklist.getErrorStream().close();
      }
    }
    catch (Exception e)
    {
      LoggingHelper.logThrowable(Severity.WARNING, "Failed to check memory utilization",
                                 "An error occurred while checking for high memory utilization. Current memory utilization could not be determined.", e);
    }
  }

  /**
   * Check if any jobs are running
   * @return true if a job is running.
   */
  private static boolean checkForJobsRunning()
  {
    List<RepositoryJob> jobs = FactoryAccess.getInstance().getRepositoryFactory().getAllJobs();
    if (jobs != null)
    {
      List<RepositoryJob> jobList = new ArrayList<RepositoryJob>(jobs);
      for (RepositoryJob j : jobList)
      {
        if (j.getStatus() == Progress.IN_PROGRESS)
        {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  private static void restartService()
  {
    // The service restarts the application after it exits
    System.exit(10);
  }
}
