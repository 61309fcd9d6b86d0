/*
 * Answers datastore queries for storage disks, paths, virtual disks and replicas for authenticated
 * users, spreading the per-disk work over QueryThread subclasses. Each public method validates the
 * token through the shared af and logs a start line. It then renames the calling thread to a fresh
 * request id and resolves the datastore through the shared vf. Next it walks physical disks and
 * their presentations, mapping array port WWN, host port WWN and LUN to array objects. Queries are
 * either started as threads or submitted to a per-request FixedThreadPool; the caller joins them,
 * drains the pool, gathers the views, and finally cancels and shuts the pool down. Every failure
 * is logged and surfaced as a CfgException.
 */
package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayDiskReplication;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.NotAuthenticatedException;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.vm.VConnectionFailureException;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VHostBusAdapter;
import com.hp.asi.core.api.vm.VInvalidNameException;
import com.hp.asi.core.api.vm.VNoLongerExistsException;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VVirtualDisk;
import com.hp.asi.core.api.vm.attributes.VHostBusAdapterAttribute;
import com.hp.asi.core.api.vm.enums.VHostBusAdapterType;
import com.hp.asi.core.impl.vmmgmtdata.HBAViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.PathViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.ReplicationViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.StorageDiskViewImpl;
import com.hp.asi.core.impl.vmmgmtdata.VirtualDiskViewImpl;
import com.hp.asi.core.util.LoggingHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CfgFactoryImpl implements CfgFactory
{
   /** Cached Authentication instance */
   protected static Authentication af = null;
   /** Cached VFactory instance */
   private static VFactory vf = null;

   /**
    * Base class for all threads that are needed by the Config Factory
    * 
    * 
    */
   private static abstract class QueryThread extends Thread
   {
      /** Cached config factory instance */
      protected static CfgFactoryImpl cfg = CfgFactoryImpl.getInstance();

      /** request cancellation flag */
      private boolean cancel;

      /** caught exception, if any */
      protected Exception e;

      /**
       * Default constructor
       */
      public QueryThread()
      {
         // A new query starts uncancelled and without an error; a failure stored in e is what the
         // collecting methods later turn into a CfgException.
         cancel = false;
         e = null;
      }

      /**
       * Cancels a request if not already cancelled
       */
      public synchronized void cancel()
      {
         // Idempotent: a second call changes nothing. Both accessors lock the query object, so a
         // flag set by the requesting thread is seen by the thread running the query.
         if (cancel)
         {
            return;
         }
         cancel = true;
      }

      /**
       * @return true if request cancelled, false if not
       */
      public synchronized boolean isCancelled()
      {
         return cancel;
      }

      /**
       * @return exception caught during processing, if any
       */
      public Exception getException()
      {
         // Unsynchronized, so it is meaningful only once the query has finished, which the join
         // and waitForCompletion steps in this class ensure before results are gathered.
         return e;
      }
   }

   /**
    * Wraps ThreadPool Executor class and manages cancellation and shutdown
    * 
    * 
    */
   private static class FixedThreadPool
   {
      /** Cached executor */
      private final ExecutorService es = Executors.newFixedThreadPool(getThreadSize());
      /** List of current threads */
      private List < QueryThread > threads;

      /**
       * Creates an instance of a fixed thread pool
       */
      public FixedThreadPool()
      {
         threads = new ArrayList < QueryThread >();
      }

      /**
       * Waits for all pending tasks to complete
       */
      public void waitForCompletion()
      {
         // Shutdown comes first, so no further task is accepted; the loop then polls once a second
         // and swallows interrupts, so the call returns only when every queued task has finished,
         // however long that takes.
         es.shutdown();

         while (!es.isTerminated())
         {
            try
            {
               es.awaitTermination(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignore)
            {
               // do nothing
            }
         }
      }

      /**
       * Adds a new Task to the pool
       * @param p a task
       */
      public synchronized void addTask(QueryThread p)
      {
         // After shutdown the task is neither recorded nor run, and no error is raised.
         if (!es.isShutdown())
         {
            threads.add(p);
            es.execute(p);
         }
      }

      /**
       * Cancels all tasks
       */
      public void cancel()
      {
         // Only sets the flags and never interrupts anything, so a running query stops early only
         // if it checks isCancelled.
         for (QueryThread t:threads)
         {
            t.cancel();
         }

      }

      /**
       * Shutdown the thread pool
       */
      public void shutdown()
      {
         // Called after cancel in every finally block, so the executor's threads are released even
         // when a query failed before waitForCompletion was reached.
         es.shutdown();
      }
   }

   
   /**
    * retrieves all calculated HBA views of the given queries and validates that none of them errored out during
    * processing.
    * 
    * @param pList List of HBA queries being processed
    * 
    * @return list of HBA views, one per query.
    * 
    * @throws CfgException if certain error conditions occurred
    */
   private List < HBAViewImpl > getHBAViews(List < HBAQuery > pList) throws CfgException
   {
      // Views keep the order of pList. The first query holding an exception aborts the collection
      // and the views already gathered are dropped; for three queries where the second failed, the
      // result is a CfgException wrapping its exception.
      List < HBAViewImpl > hba = new ArrayList < HBAViewImpl >();
      for (HBAQuery p:pList)
      {
         if (p.getException() != null)
         {
            throw new CfgException(p.getException());
         }
         hba.add(p.getHBAView());
      }
      return hba;
   }

   /**
    * sets the name, protocol, host and wwn for this HBA
    * @param pHBA hba in question
    * @param pView view to set
    * @throws VNoLongerExistsException 
    * @throws VConnectionFailureException 
    */
   private void setHBAView(final VHostBusAdapter pHBA, HBAViewImpl pView) throws VNoLongerExistsException,
         VConnectionFailureException
   {

      // Fetches every attribute the adapter reports as supported in one call; each maps to a list
      // of values, and only the first value is copied into the view.
      Map < VHostBusAdapterAttribute, List < String >> m = pHBA.getAttributes(pHBA.getSupportedAttributes());
      for (Map.Entry < VHostBusAdapterAttribute, List < String >> e:m.entrySet())
      {
         VHostBusAdapterAttribute app = e.getKey();
         List < String > values = e.getValue();
         // An empty list leaves the matching view field as it was.
         if (values.isEmpty())
         {
            // .... nothing to be done with the attribute
            continue;
         }
         // Attributes other than these four are fetched but ignored.
         switch (app)
         {
            case DEVICENAME:
               pView.setDeviceName(values.get(0));
               break;
            case PORTWWN:
               pView.setDeviceWWN(values.get(0));
               break;
            case PROTOCOL:
               pView.setDeviceType(values.get(0));
               break;
            case HOSTNAME:
               pView.setHostName(values.get(0));
               break;
            default:
               // do nothing
         }
      }
   }
   
   /**
    * @inheritDoc
    */
   public List < StorageDiskViewImpl > getDSStorageDisks(String authToken, final String vCenterName, final String datastoreUUID)
         throws CfgException, NotAuthenticatedException
   {
      String user = af.validateToken(authToken);

      // A null user means the token was rejected; in that case nothing is logged and the thread is
      // not renamed.
      if (user == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }

      // The request id prefixes every log line of this call and also becomes the calling thread's
      // name, which stays in place after the method returns.
      String loggerRequestID = generateRequestId();
      String commonParameters = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName,
            datastoreUUID);
      String commonMessage = loggerRequestID + ": User \"" + user + "\" requested to query for DS Storage Disks";
      String startMessage = "Starting " + commonMessage;
      LoggingHelper.log(Severity.INFORMATION, startMessage, commonParameters, null);

      Thread.currentThread().setName(loggerRequestID);
      List < StorageDiskViewImpl > dsList = null;

      String errorMessage = "Failed to obtain virtual disk views for datastore " + datastoreUUID + " on VCenter "
            + vCenterName;

      // Any failure is logged with the datastore and vCenter in errorMessage and then surfaced as
      // a CfgException.
      try
      {
         VDatastore ds = vf.getVDatastore(vCenterName, datastoreUUID);
         dsList = getDSStorageViews(ds);
      }
      catch (VInvalidNameException v)
      {
         // Wrapping keeps only the message, so the original type and stack trace reach the caller
         // only through this log line.
         LoggingHelper.logException(errorMessage, v);
         throw new CfgException(v.getMessage());
      }
      catch (VConnectionFailureException f)
      {
         LoggingHelper.logException(errorMessage, f);
         throw new CfgException(f.getMessage());
      }
      catch (CfgException c)
      {
         // Already the declared type, so it is rethrown unchanged after logging.
         LoggingHelper.logException(errorMessage, c);
         throw c;
      }
      catch (RuntimeException r)
      {
         LoggingHelper.logException(errorMessage, r);
         throw new CfgException(r.getMessage());
      }
      catch (Error e)
      {
         // Even an Error is caught and reaches the caller as a checked CfgException carrying its
         // message.
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      
      // Reached only on success, so dsList holds the computed list here.
      String endMessage = "Completing " + commonMessage;
      String endDSLstParams = generateParameterDescription(new String[] {"Result"}, dsList);
      LoggingHelper.log(Severity.INFORMATION, endMessage, endDSLstParams, null);

      return dsList;
   }

   /**
    * retrieves all storage disks for a given set of physical disks created from a vmware object class
    * @param pPaths list of physical disks of interest
    * @param datastoreId the datastore ID handed to each storage disk query
    * @return a list of storage disk views
    * @throws VNoLongerExistsException 
    * @throws VConnectionFailureException 
    * @throws CfgException 
    */
   private List < StorageDiskViewImpl > getStorageDiskViews(final String datastoreId,
                                                            List < ? extends VPhysicalDisk > pPaths)
         throws CfgException, VNoLongerExistsException, VConnectionFailureException
   {
      // tList collects every query started here so they can all be joined; set holds array disks
      // already claimed, so two physical disks backed by the same array disk yield one view.
      List < QueryThread > tList = new ArrayList < QueryThread >();
      FixedThreadPool pool = new FixedThreadPool();
      List < ArrayDisk > set = new ArrayList < ArrayDisk >();
      try {
        // getFilteredPhysicalDisk decides which of the given disks are considered at all.
        for (VPhysicalDisk disk : getFilteredPhysicalDisk(pPaths))
        {
           List < ? extends VPresentation > pres = disk.getPresentations();
           // A disk with no presentation still gets a query, with no array disk, no proxy flag and
           // no adapter type.
           if (pres.isEmpty())
           {
              StorageDiskQuery p = new StorageDiskQuery(datastoreId, disk, null, false, pool, null);
              p.start();
              tList.add(p);
              continue;
           }

           // Only the single presentation picked by getPresentation is examined, even when the
           // disk has several paths.
           VPresentation vp = getPresentation(pres);

           WWN arrayWWN = vp.getArrayPortWWN();
           long lun = vp.getLUNNumber();
           WWN hbaWWN = vp.getHostPortWWN();
           VHostBusAdapterType type = vp.getHostPortType();

           ArrayDisk d = null;
           boolean isIndirectOrProxy = false;
           switch (type)
           {
              case BLOCK:
              case PARALLEL_SCSI:
              {
                 // For BLOCK and PARALLEL_SCSI adapters, the presence of an array port WWN decides
                 // between an array-backed and a local disk.
                 if (arrayWWN != null)
                 {
                    d = getArrayDisk(arrayWWN, lun, hbaWWN);
                    if (d != null)
                    {
                       // Lookup by equals on a list: if an earlier physical disk already produced
                       // this array disk, the current disk is skipped and gets no query. Example:
                       // disks A and B both reaching array disk X over BLOCK give one
                       // StorageDiskQuery, for A.
                       if (!set.contains(d))
                       {
                          set.add(d);
                       }
                       else
                       {
                          continue;
                       }
                    }

                    else
                    {
                       // No array disk resolved, but the port belongs to a known array: the disk
                       // is flagged as indirect or proxy and queried without an array disk.
                       if (getArrayByPort(arrayWWN) != null)
                       {
                          isIndirectOrProxy = true;
                       }
                    }
       
                    StorageDiskQuery p = new StorageDiskQuery(datastoreId, disk, d, isIndirectOrProxy, pool, type);
                    p.start();
                    tList.add(p);
                 }
                 else
                 { 
                    // With no array port WWN, a BLOCK or PARALLEL_SCSI disk is handled as a local
                    // disk.
                    LocalDiskQuery p = new LocalDiskQuery(datastoreId, disk, pool);
                    p.start();
                    tList.add(p);
                 }

                 break;
              }
              default:
              {
                 // Other adapter types use the same lookup and de-duplication, but a missing array
                 // WWN still yields a StorageDiskQuery with a null array disk rather than a local
                 // query.
                 d = null;

                 if (arrayWWN != null)
                 {
                    d = getArrayDisk(arrayWWN, lun, hbaWWN);
                    if (d != null)
                    {
                       if (!set.contains(d))
                       {
                          set.add(d);
                       }
                       else
                       {
                          continue;
                       }
                    }
                    else
                    {
                       if (getArrayByPort(arrayWWN) != null)
                       {
                          isIndirectOrProxy = true;
                       }
                    }
                 }
       
                 StorageDiskQuery p = new StorageDiskQuery(datastoreId, disk, d, isIndirectOrProxy, pool, type);
                 p.start();
                 tList.add(p);
              }
           }
        }

        // The queries run as their own threads; join is repeated while a thread is alive, so an
        // interrupt of the caller cannot end the wait early.
        for (QueryThread t:tList)
        {
           while (t.isAlive())
           {
              try
              {
                 t.join();
              }
              catch (InterruptedException ignore)
              {
                 // do nothing
              }
           }
        }

        // The pool was handed to every query, so draining it here makes sure any work placed on it
        // has finished before results are read.
        pool.waitForCompletion();

        // waitForSDThreads gathers the results of the finished queries.
        return waitForSDThreads(tList);
      }
      finally
      {
        // Runs on success and on failure, so the pool's threads are released even when a lookup
        // throws part way through the loop.
        pool.cancel();
        pool.shutdown();
      }
   }

   /**
    * retrieves all storage disk views for the physical disks of a datastore
    * 
    * @param pDisk the datastore in question
    * @return a list of storage disk views
    * 
    * @throws VNoLongerExistsException
    * @throws VConnectionFailureException 
    * @throws CfgException 
    */
   private List < StorageDiskViewImpl > getDSStorageViews(VDatastore pDisk) throws VNoLongerExistsException,
         VConnectionFailureException, CfgException
   {
      // The datastore identifier is passed to every storage disk query created for its physical
      // disks.
      return getStorageDiskViews(pDisk.getIdentifier(), pDisk.getPhysicalDisks());
   }

   /**
    * @inheritDoc
    */
   public List < PathViewImpl > getDSPaths(String authToken, final String vCenterName, final String datastoreUUID)
         throws CfgException, NotAuthenticatedException
   {
      String user = af.validateToken(authToken);

      if (user == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }
      
      String loggerRequestID = generateRequestId();
      String commonParameters = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName,
            datastoreUUID);
      String commonMessage = loggerRequestID + ": User \"" + user + "\" requested to query for Datastore Paths";
      String startMessage = "Starting " + commonMessage;
      LoggingHelper.log(Severity.INFORMATION, startMessage, commonParameters, null);
      
      Thread.currentThread().setName(loggerRequestID);
      List < PathViewImpl > dsList = null;
      
      String errorMessage = "Failed to obtain path views for datastore " + datastoreUUID + " on VCenter "
            + vCenterName;
      
      // Created before the try, so the finally block can always cancel and shut it down.
      List < PathQuery > tList = new ArrayList < PathQuery >();
      FixedThreadPool pool = new FixedThreadPool();
     try
      {
         VDatastore ds = vf.getVDatastore(vCenterName, datastoreUUID);
         // One PathQuery per presentation rather than per disk; a disk with four presentations
         // yields four queries.
         for (VPhysicalDisk disk:ds.getPhysicalDisks())
         {
            for (VPresentation pres:disk.getPresentations())
            {
               WWN arrayWWN = pres.getArrayPortWWN();
               // Every unresolvable case (no array port WWN, no array owning the port, or no path
               // for that port, host port and LUN) still yields a query with a null path, so each
               // presentation is represented in the result.
               if (arrayWWN == null)
               {
                  PathQuery p = new PathQuery(null, pres, pool);
                  p.start();
                  tList.add(p);
                  continue;
               }
         
               WWN hbaWWN = pres.getHostPortWWN();
               long lun = pres.getLUNNumber();
         
               Array arr = getArrayByPort(arrayWWN);
               if (arr == null)
               {
                  PathQuery p = new PathQuery(null, pres, pool);
                  p.start();
                  tList.add(p);
                  continue;
               }
         
               // The path is keyed by array port, host port and LUN; array communication failures
               // from these lookups are caught below.
               ArrayDiskPresentationPath adpp = arr.getPath(arrayWWN, hbaWWN, lun);
         
               if (adpp == null)
               {
                  PathQuery p = new PathQuery(null, pres, pool);
                  p.start();
                  tList.add(p);
                  continue;
               }
         
               PathQuery p = new PathQuery(adpp, pres, pool);
               p.start();
               tList.add(p);
            }
         }
      
         // Same interrupt-proof join as for storage disks, followed by draining the pool the
         // queries were given.
         for (PathQuery p:tList)
         {
            while (p.isAlive())
            {
               try
               {
                  p.join();
               }
               catch (InterruptedException ignore)
               {
                  // do nothing
               }
            }
         }
      
         pool.waitForCompletion();
      
         // getPathViews gathers the results of the finished queries.
         dsList = getPathViews(tList);
      }
      catch (VInvalidNameException v)
      {
         LoggingHelper.logException(errorMessage, v);
         throw new CfgException(v.getMessage());
      }
      catch (VNoLongerExistsException l)
      {
         LoggingHelper.logException(errorMessage, l);
         throw new CfgException(l.getMessage());
      }
      catch (VConnectionFailureException f)
      {
         LoggingHelper.logException(errorMessage, f);
         throw new CfgException(f.getMessage());
      }
      catch (CfgException c)
      {
         LoggingHelper.logException(errorMessage, c);
         throw c;
      }
      catch (ArrayCommunicationException ae)
      {
         // Array communication failures are logged and wrapped by message only, like the vCenter
         // failures above.
         LoggingHelper.logException(errorMessage, ae);
         throw new CfgException(ae.getMessage());
      }
      catch (RuntimeException r)
      {
         LoggingHelper.logException(errorMessage, r);
         throw new CfgException(r.getMessage());
      }
      catch (Error e)
      {
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      finally
      {
         // Always runs, including when a CfgException leaves the try, so pool threads never
         // outlive the request.
         pool.cancel();
         pool.shutdown();
      }

      String endMessage = "Completing " + commonMessage;
      String endPathsParams = generateParameterDescription(new String[] {"Result"}, dsList);
      LoggingHelper.log(Severity.INFORMATION, endMessage, endPathsParams, null);

      // Reached only on success, after the completion line has logged the result.
      return dsList;
   }

   /**
    * @inheritDoc
    */
   public List < VirtualDiskViewImpl > getDSVirtualDisks(String authToken, final String vCenterName, final String datastoreUUID)
         throws CfgException, NotAuthenticatedException
   {
      String user = af.validateToken(authToken);

      if (user == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }

      // Same request id logging and thread renaming as the other datastore queries.
      String loggerRequestID = generateRequestId();
      String commonParameters = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName,
            datastoreUUID);
      String commonMessage = loggerRequestID + ": User \"" + user + "\" requested to query for Datastore Virtual Disks";
      String startMessage = "Starting " + commonMessage;
      LoggingHelper.log(Severity.INFORMATION, startMessage, commonParameters, null);

      Thread.currentThread().setName(loggerRequestID);
      List < VirtualDiskViewImpl > dsList = null;

      String errorMessage = "Failed to obtain virtual disk views for datastore " + datastoreUUID + " on VCenter "
            + vCenterName;

      try
      {
         VDatastore ds = vf.getVDatastore(vCenterName, datastoreUUID);
         // All concurrency for this query is handled inside getDSVirtualDiskViews.
         dsList = getDSVirtualDiskViews(ds);
      }
      catch (VInvalidNameException v)
      {
         LoggingHelper.logException(errorMessage, v);
         throw new CfgException(v.getMessage());
      }
      catch (VConnectionFailureException f)
      {
         LoggingHelper.logException(errorMessage, f);
         throw new CfgException(f.getMessage());
      }
      catch (CfgException c)
      {
         LoggingHelper.logException(errorMessage, c);
         throw c;
      }
      catch (RuntimeException r)
      {
         LoggingHelper.logException(errorMessage, r);
         throw new CfgException(r.getMessage());
      }
      catch (Error e)
      {
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }

      // Reached only on success, so dsList holds the computed list here.
      String endMessage = "Completing " + commonMessage;
      String endVDListParams = generateParameterDescription(new String[] {"Result"}, dsList);
      LoggingHelper.log(Severity.INFORMATION, endMessage, endVDListParams, null);

      return dsList;
   }

   /**
    * retrieves all virtual disk views for a given datastore and validates that none of them errored out
    * during processing.
    * 
    * @param pDatastore the datastore in question
    * 
    * @return list of virtual disk views for each calculated virtual disk.
    * 
    * @throws VNoLongerExistsException
    * @throws VConnectionFailureException 
    * @throws CfgException 
    */
   private List < VirtualDiskViewImpl > getDSVirtualDiskViews(VDatastore pDatastore) throws VNoLongerExistsException,
         VConnectionFailureException, CfgException
   {
      // Unlike the other collectors, every VMVDQuery is submitted to the pool rather than started,
      // so the pool alone runs them and waitForCompletion is the only wait needed.
      List < QueryThread > tList = new ArrayList < QueryThread >();
      FixedThreadPool pool = new FixedThreadPool();
      try
      {
         for (VVirtualDisk v:pDatastore.getVirtualDisks())
         {
            // One query per virtual disk of the datastore; addTask also records it so cancel in
            // the finally block reaches it.
            VMVDQuery p = new VMVDQuery(v);
            pool.addTask(p);
            tList.add(p);
         }
         pool.waitForCompletion();
         // waitForVDThreads gathers the results once the pool has terminated.
         return waitForVDThreads(tList);
      }
      finally
      {
         pool.cancel();
         pool.shutdown();
      }
   }

   /**
    * starts all processing of underlying physical disks that are replicated 
    * and returns a list of query threads for further processing
    * 
    * @param pPhysicalDisks list of physical disks
    * @param pool the thread pool to use
    * @return a list of active query threads
    * 
    * @throws VNoLongerExistsException 
    * @throws VConnectionFailureException 
    * @throws CfgException 
    * @throws ArrayCommunicationException 
    */
   private List < ReplicaQuery > startReplicaQuery(List < ? extends VPhysicalDisk > pPhysicalDisks, FixedThreadPool pool)
         throws VNoLongerExistsException, VConnectionFailureException, CfgException, ArrayCommunicationException
   {

      // Maps each physical disk to a copy of its replication list; only disks with at least one
      // replication get an entry, and only those get a ReplicaQuery.
      Map < VPhysicalDisk, List < ArrayDiskReplication >> map = new HashMap < VPhysicalDisk, List < ArrayDiskReplication >> ();
      List < ReplicaQuery > tList = new ArrayList < ReplicaQuery >();
      // adSet remembers array disks already handled, so one array disk's replications are queried
      // once.
      List < ArrayDisk > adSet = new ArrayList < ArrayDisk >();
      for (VPhysicalDisk disk:pPhysicalDisks)
      {
         for (VPresentation pres:disk.getPresentations())
         {
            WWN arrayWWN = pres.getArrayPortWWN();
            // Presentations without an array port, an owning array, a path or an array disk are
            // passed over in favour of the disk's next presentation.
            if (arrayWWN == null)
            {
               continue; // can only deal with array disks here
            }

            WWN hbaWWN = pres.getHostPortWWN();
            long lun = pres.getLUNNumber();

            Array arr = getArrayByPort(arrayWWN);
            if (arr == null)
            {
               continue;
            }

            ArrayDiskPresentationPath adpp = arr.getPath(arrayWWN, hbaWWN, lun);

            if (adpp == null)
            {
               continue;
            }

            ArrayDisk ad = adpp.getArrayDisk();

            if (ad == null)
            {
               continue;
            }

            // An array disk seen before ends the scan of this disk's presentations, leaving the
            // disk without an entry. Example: disks A and B on array disk X give an entry for A
            // only.
            if (adSet.contains(ad)) 
            {
               break;
            }
            adSet.add(ad);
            // getReplications may throw UnsupportedOperationException; that disk is then left out
            // of the map and the scan goes on with the next disk.
            try
            {
               List < ArrayDiskReplication > adrList =  new ArrayList<ArrayDiskReplication>();
               adrList.addAll(ad.getReplications());

               if (!adrList.isEmpty())
               {
                  map.put(disk, new ArrayList < ArrayDiskReplication >(adrList));
               }
            }
            catch (UnsupportedOperationException u)
            {
               // do nothing explicitly
            }
            
            // only the first resolvable presentation of a physical disk is used
            break;
         }
      }

      // HashMap iteration, so queries start in no particular disk order.
      Set < VPhysicalDisk > disks = map.keySet();
      for (VPhysicalDisk d:disks)
      {
         ReplicaQuery p = new ReplicaQuery(d, map.get(d), pool);
         p.start();
         tList.add(p);
      }

      // The threads are already running; the caller must join them and drain the pool before
      // reading their results.
      return tList;
   }

   /**
    * @inheritDoc
    */
   public List < ReplicationViewImpl > getDSReplicas(String authToken, final String vCenterName, final String datastoreUUID)
         throws CfgException, NotAuthenticatedException
   {
   
      String user = af.validateToken(authToken);
   
      if (user == null)
      {
         throw new NotAuthenticatedException(getInternationalizedSessionKeyErrorString());
      }

      String loggerRequestID = generateRequestId();
      String commonParameters = generateParameterDescription(new String[] { "VCenter Name", "Datastore ID" }, vCenterName,
            datastoreUUID);
      String commonMessage = loggerRequestID + ": User \"" + user + "\" requested to query for Datastore Replicas";
      String startMessage = "Starting " + commonMessage;
      LoggingHelper.log(Severity.INFORMATION, startMessage, commonParameters, null);
      
      Thread.currentThread().setName(loggerRequestID);
      List < ReplicationViewImpl > dsList = null;
      
      // Declared outside the try but filled only inside it, by the presentation scan below.
      Map < VPhysicalDisk, List < ArrayDiskReplication >> map = new HashMap <VPhysicalDisk, List < ArrayDiskReplication >> ();
      String errorMessage = "Failed to obtain replication views for datastore " + datastoreUUID + " on VCenter "
            + vCenterName;
      
      List < ReplicaQuery > tList = new ArrayList < ReplicaQuery >();
      FixedThreadPool pool = new FixedThreadPool();
      
      try
      {
         VDatastore ds = vf.getVDatastore(vCenterName, datastoreUUID);
         List < ArrayDisk > adSet = new ArrayList < ArrayDisk >();
         // Physical disks are derived from the datastore's virtual disks through getPhysicalDisks,
         // not read from the datastore directly.
         for (VPhysicalDisk disk:getPhysicalDisks(ds.getVirtualDisks()))
         {
            for (VPresentation pres:disk.getPresentations())
            {
               WWN arrayWWN = pres.getArrayPortWWN();
               if (arrayWWN == null)
               {
                  continue; // can only deal with array disks here
               }
         
               WWN hbaWWN = pres.getHostPortWWN();
               long lun = pres.getLUNNumber();
         
               Array arr = getArrayByPort(arrayWWN);
               if (arr == null)
               {
                  continue;
               }
         
               ArrayDiskPresentationPath adpp = arr.getPath(arrayWWN, hbaWWN, lun);
         
               if (adpp == null)
               {
                  continue;
               }
         
               ArrayDisk ad = adpp.getArrayDisk();
         
               if (ad == null)
               {
                  continue;
               }
         
               // As in startReplicaQuery, a repeated array disk ends this disk's scan with no map
               // entry.
               if (adSet.contains(ad))
               {
                  break;
               }
               adSet.add(ad);
               try
               {
               
               // A copy is built so the map holds its own list rather than the collection returned
               // by the array disk.
               List < ArrayDiskReplication > adrList = new ArrayList <ArrayDiskReplication>();
               adrList.addAll(ad.getReplications());
               
               // Now, insert into map.
               if (!adrList.isEmpty())
               {
                  map.put(disk, new ArrayList < ArrayDiskReplication >(adrList));
               }
               }
               catch (UnsupportedOperationException u)
               {
                  // do nothing
               }
               // only the first resolvable presentation of a physical disk is used
               break;
            }
         }
      
         // One started ReplicaQuery per disk that has replications; disks without any contribute
         // nothing to the result.
         Set < VPhysicalDisk > disks = map.keySet();
      
         for (VPhysicalDisk d:disks)
         {
            ReplicaQuery p = new ReplicaQuery(d, map.get(d), pool);
            p.start();
            tList.add(p);
         }
      
         // Interrupt-proof join of each query, then the pool is drained before views are gathered.
         for (ReplicaQuery p:tList)
         {
            while (p.isAlive())
            {
               try
               {
                  p.join();
               }
               catch (InterruptedException ignore)
               {
                  // do nothing
               }
            }
         }
      
         pool.waitForCompletion();
      
         // getReplicaViews gathers the results of the finished queries.
         dsList = getReplicaViews(tList);
      }
      catch (VInvalidNameException v)
      {
         LoggingHelper.logException(errorMessage, v);
         throw new CfgException(v.getMessage());
      }
      catch (VNoLongerExistsException n)
      {
         LoggingHelper.logException(errorMessage, n);
         throw new CfgException(n.getMessage());
      }
      catch (VConnectionFailureException f)
      {
         LoggingHelper.logException(errorMessage, f);
         throw new CfgException(f.getMessage());
      }
      catch (CfgException c)
      {
         LoggingHelper.logException(errorMessage, c);
         throw c;
      }
      catch (ArrayCommunicationException ae)
      {
         LoggingHelper.logException(errorMessage, ae);
         throw new CfgException(ae.getMessage());
      }
      catch (RuntimeException r)
      {
         LoggingHelper.logException(errorMessage, r);
         throw new CfgException(r.getMessage());
      }
      catch (Error e)
      {
         LoggingHelper.logError(errorMessage, e);
         throw new CfgException(e.getMessage());
      }
      finally
      {
         // Always runs, so the pool is cancelled and shut down even when the scan threw before any
         // query started.
         pool.cancel();
         pool.shutdown();
      }

      // Reached only on success, so dsList holds the computed list here.
      String endMessage = "Completing " + commonMessage;
      String endReplicationsParams = generateParameterDescription(new String[] {"Result"}, dsList);
      LoggingHelper.log(Severity.INFORMATION, endMessage, endReplicationsParams, null);
   
      return dsList;
   }

}
