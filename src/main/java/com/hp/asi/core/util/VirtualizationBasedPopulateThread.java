package com.hp.asi.core.util;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayController;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayDiskReplica;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.ArrayManagementServer;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.LicenseValidationException;
import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.populate.PopulateThread;
import com.hp.asi.core.api.vm.VCenter;
import com.hp.asi.core.api.vm.VCluster;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VException;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.vm.VGuest;
import com.hp.asi.core.api.vm.VHost;
import com.hp.asi.core.api.vm.VHostBusAdapter;
import com.hp.asi.core.api.vm.VOwner;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.api.vm.VRawDisk;
import com.hp.asi.core.api.vm.VVirtualDisk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that performs a population of information about storage arrays and
 * virtualization software.  When the VirtualizationBasedPopulateThread is started,
 * it will create a thread to populate information about the storage arrays
 * (InitializeAllArraysThread) and it will populate the information about the
 * virtualization environment (by calling populateVirtualization).  When the
 * information about the virtualization environment has been obtained, this
 * thread will wait until the InitializeAllArraysThread has completed before
 * exiting.
 */
class VirtualizationBasedPopulateThread extends PopulateThread
{
    /**
     * These lists are filled only in the constructor. After that, populate and the worker threads
     * only read them.
     */
    private final List<ArrayFactory> arrayFactories =
            new ArrayList<ArrayFactory>();

    private final List<VFactory> virtualizationFactories =
            new ArrayList<VFactory>();

    public VirtualizationBasedPopulateThread(
            Collection<?> cachedFactories,
            Collection<String> selectedServers )
    {
        super( selectedServers );

        /*
         * Parse out the arrays and virtualization servers we've found.
         */
        for ( Object o : cachedFactories )
        {
            // A factory that is both an ArrayFactory and a VFactory is only treated as an
            // ArrayFactory. Anything else is logged and dropped. cachedFactories must not contain
            // null, because a null fails both tests and reaches getClass() in the log call.
            if ( o instanceof ArrayFactory )
            {
                arrayFactories.add( (ArrayFactory) o );
            }
            else if ( o instanceof VFactory )
            {
                virtualizationFactories.add( (VFactory) o );
            }
            else
            {
                // Something is wrong.  Log it.
                LoggingHelper.log( Severity.WARNING,
                                   "Unknown factory",
                                   "VirtualizationBasedPopulate detected an" +
                                   " unknown factory: " +
                                   o.getClass().getName(),
                                   null );

            }
        }
     }

    @Override
    public void populate()
    {
        // This message is written both to the log and to standard output.
        String message = "Populate starting...";
        LoggingHelper.log(
                Severity.INFORMATION,
                message,
                "Populating virtualization information and storage array" +
                " information.",
                "Populating " + arrayFactories.size() +
                " cached array factories, " + virtualizationFactories.size() +
                " cached virtualization factories"
        );
        System.out.println(message);

           populate( arrayFactories, virtualizationFactories );
    }

    /**
      * Initializes the configured arrays that will be used for this
      * virtualization server.  Also populates the VM information cache.
      * The array initialization calls will be made in parallel so that we
      * can ensure that the information about the VMs is not being held up
      * by long-waiting array connections.
      *
      * @param  arrayFactories    The ArrayFactory objects that will be
      *                 allowed to populate information.
      * @param  virtualizationFactories    The VFactory objects that will be
      *                 allowed to populate information.
      */
    private void populate (
            List<ArrayFactory> arrayFactories,
            List<VFactory> virtualizationFactories )
    {
        long startTime = new Date().getTime();

        // The arrays are initialized on their own thread, started before the VM walk, so a slow
        // array connection cannot hold up the virtualization information. populateArrays needs
        // both phases to be finished, which is why the join below comes before it.
        InitializeAllArraysThread arraysThread =
                new InitializeAllArraysThread(arrayFactories);
        arraysThread.start();
        try
        {
            // Both arguments come from the final fields, so they are never null here. An empty
            // list only skips its phase. The arrays thread is started even for an empty list and
            // then has nothing to do.
            if((virtualizationFactories != null) &&
               (!virtualizationFactories.isEmpty()))
            {
                populateVirtualization(
                    arrayFactories,
                    virtualizationFactories);
            }
        }
        catch (Throwable t)
        {
            // This catches any Throwable from the VM walk. That includes errors from the calls
            // that the get*Values helpers make outside their own try blocks. After logging, the
            // join and populateArrays below still run.
            String message = "Population failed while populating " +
                             "virtualization information";
            String details = "Unexpected problem occurred while populating " +
                             "virtualization information: " + t.getMessage();

            LoggingHelper.logThrowable( Severity.ERROR,
                    message,
                    details,
                    t );

            // If there is a problem while populating the VM information,
            // there is not much we can really do.  Just move on.
        }
        // populateVirtualization reports a cancel only through its return value, which is ignored
        // here. This check turns a pending cancel into an exception before the wait on the arrays
        // thread begins.
        checkCanceled();
        // This time is taken before the wait on the arrays thread, so that wait counts toward the
        // array figure in the metrics below.
        long vmPopulateStopTime = new Date().getTime();

        // Now wait for the thread populating the arrays to stop
        while(arraysThread.isAlive())
        {
            // isAlive is tested again after every join, so an interrupt of this thread does not
            // cut the wait short. populateArrays relies on every array factory having finished
            // initializing.
            try
            {
                arraysThread.join();
            }
            catch ( InterruptedException ie )
            {
                // Don't do anything
            }
        }
        checkCanceled();

        try
        {
            // As above, this list is never null. The check only skips the array phase when no
            // array factory was cached.
            if((arrayFactories != null) &&
               (!arrayFactories.isEmpty()))
            {
                populateArrays(arrayFactories,
                               virtualizationFactories);
            }
        }
        catch (Throwable t)
        {
            String message = "Population failed while populating " +
                             "array information";
            String details = "Unexpected problem occurred while populating " +
                             "array information: " + t.getMessage();

            LoggingHelper.logThrowable( Severity.ERROR,
                    message,
                    details,
                    t );

            // If there is a problem while populating the array information,
            // there is not much we can really do.  Just move on.
            return;
        }

        long arrayPopulateStopTime = new Date().getTime();
        // Example: the VM walk ends 4000 ms after the start, and the arrays thread finishes at
        // 9000 ms. populateArrays then takes another 1000 ms. The log reports 4000 milliseconds
        // for virtualization and 6000 for arrays, because the array figure includes the wait.
        LoggingHelper.log( Severity.DEBUG,
                           "Population metrics",
                           "Virtualization population took " +
                           (vmPopulateStopTime - startTime) +
                           " milliseconds.  " +
                           "Array population took " +
                           (arrayPopulateStopTime - vmPopulateStopTime) +
                           " milliseconds.",
                           null );
    }

    /**
     * Initialize an ArrayFactory, caching all information about arrays
     * which can be handled by that factory to be used in PopulateThreads.
     * @param   arrayFactory    the ArrayFactory to be initialized
     * @throws CanceledException if the thread is cancelled
     */
    private void initializeArrayFactory(ArrayFactory arrayFactory)
    throws PopulateThread.CanceledException
    {
        // endOperation runs before the cancel check at the end, so this factory's timing is closed
        // even when a cancel is pending.
        long operationStart = startOperation("Array Factory for " +
                                             arrayFactory.getSupportedArrayTypes());

        // Start a thread that caches basic information about each array
        // in the factory
        List<ArrayTopInitializationThread> threads =
                new ArrayList<ArrayTopInitializationThread>();
        try
        {
            // The ArrayTopInitializationThread constructor calls array.getName() on this thread.
            // If that call or getArrays() throws, the catch logs it, and only the threads built
            // before the failure are started.
            for(Array array : arrayFactory.getArrays())
            {
                threads.add(new ArrayTopInitializationThread(array));
            }
        }
        catch (Throwable e)
        {

            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to populate array information for " +
                                        arrayFactory.getSupportedArrayTypes() + ".",
                                        e );        }

        // Start all threads in parallel
        for(ArrayTopInitializationThread thread : threads)
        {
            // One thread per array, all started before any join, so the arrays are queried in
            // parallel and the slowest array sets this factory's time.
            thread.start();
        }

        // Wait for all threads to complete
        for(ArrayTopInitializationThread thread : threads)
        {
            // Make sure this thread has completed.
            while(thread.isAlive()) {
                try {
                    // The loop tests isAlive again after every join, so an interrupt never ends
                    // the wait early.
                    thread.join();
                } catch(InterruptedException e) {
                    // just keep trying to join
                }
            }
        }

        endOperation( operationStart );
        checkCanceled();
    }

    /**
    * Initialize many arrays, each of which is handled by a different array factory
    * @param   cachedArrayFactories    the ArrayFactory objects which handle the arrays to be initialized
    * @throws CanceledException if the thread is cancelled
    */
    private void initializeArrays(List<ArrayFactory> cachedArrayFactories)
    throws PopulateThread.CanceledException
    {
        long operationStart = startOperation("Arrays");

        List<InitializeArrayFactoryThread> threads =
        new ArrayList<InitializeArrayFactoryThread>();

        // Populate each array factory in parallel as well, so that the factories
        // don't have to wait for eachother
        for(ArrayFactory factory : cachedArrayFactories)
        {
            try
            {
                // One thread per factory, so a slow factory does not hold up the others.
                threads.add(new InitializeArrayFactoryThread(factory));
            }
            catch (Throwable e)
            {
                    LoggingHelper.logThrowable( Severity.DEBUG,
                                                "Exception caught while populating cache",
                                                "Exception thrown when attempting to populate array information for " +
                                                factory.getSupportedArrayTypes() + ".",
                                                e );
            }
        }

        // Start all threads in parallel
        for(InitializeArrayFactoryThread thread : threads)
        {
            thread.start();
        }

        // Wait for all threads to complete
        for(InitializeArrayFactoryThread thread : threads)
        {
            // Make sure this thread has completed.
            while(thread.isAlive())
            {
                try
                {
                    // As above, an interrupt does not cut this wait short.
                    thread.join();
                }
                catch(InterruptedException e)
                {
                    // just keep trying to join
                }
            }
        }

        // Timing is closed before the cancel check, as in initializeArrayFactory.
        endOperation( operationStart );
        checkCanceled();
    }

    /**
     * InitializeAllArraysThread class.
     *
     * This thread will iterate across all the ArrayFactory objects
     * and start up threads that will initialize each array.  This complete
     * population will be done in parallel to prevent a long-waiting array
     * connection from preventing the VM population from finishing.
     */
    private class InitializeAllArraysThread extends Thread
    {
        /**
         * This field holds the caller's list, not a copy. That list is not changed after the outer
         * constructor.
         */
        private List<ArrayFactory> cachedArrayFactories;

        public InitializeAllArraysThread(final List<ArrayFactory> arrayFactories)
        {
            super("InitializeAllArrays Thread");
            cachedArrayFactories = arrayFactories;
        }

        @Override
        public void run()
        {
            // initializeArrays declares CanceledException, yet run() cannot declare a checked
            // exception, so CanceledException must be unchecked. A cancel therefore ends this
            // thread as an uncaught exception rather than as a return value.
            initializeArrays(cachedArrayFactories);
        }
    }

    /**
     * InitializeArrayFactoryThread class.
     *
     * This thread will iterate through all of an array factory's arrays
     * and start up threads that will initialize each array.
     */
    private class InitializeArrayFactoryThread extends Thread
    {
        private ArrayFactory cachedArrayFactory;

        public InitializeArrayFactoryThread(ArrayFactory arrayFactory)
        {
            super("InitializeAllArrays Thread");
            cachedArrayFactory = arrayFactory;
        }

        @Override
        public void run()
        {
            initializeArrayFactory(cachedArrayFactory);
        }
    }

    /**
     *  ArrayTopInitializationThread class.
     *
     *  This thread will be started to initialize the top level information about one
     *  storage array.  The arrays should be initialized in parallel.
     */
    private class ArrayTopInitializationThread extends Thread
    {
        private Array array;
        private String arrayName;

        public ArrayTopInitializationThread( final Array array )
        {
            // The name is read once here and passed on. getName() is then called only once, both
            // for the thread name and for labelling log messages.
            this( array, array.getName() );
        }

        private ArrayTopInitializationThread(
                final Array array,
                String arrayName )
        {
            super( "Initializing " + arrayName + " top level information" );

            this.array = array;
            this.arrayName = arrayName;
        }

        public void run()
        {
            // An exception that getArrayValues does not catch, including a cancel, ends only this
            // thread. The join loop in initializeArrayFactory still completes.
            getArrayValues( array, arrayName );
        }
    }


    //////////////////////////////////////////////////////////////////////////
    // Methods to perform virtualization population
    //////////////////////////////////////////////////////////////////////////

     /**
      * This method will prepopulate the virtualization information for each
      * of the given virtualization factories.
      *
      * @return false if the population was canceled, true otherwise
      */
     private boolean populateVirtualization(
             final List<ArrayFactory> arrayFactories,
             final List<? extends VFactory> virtualizationFactories )
     {
         // Each VFactory is walked breadth-first: all vCenters, then every datacenter, clusters,
         // datastores, hosts, guests, physical disks, virtual disks, HBAs, owners, raw disks and
         // presentations. Later loops use items gathered by earlier ones. Physical disks come from
         // datastores and hosts, virtual disks from datastores and guests, and presentations from
         // physical disks, so this order must be kept. The first cancel returns false and leaves
         // the remaining factories unvisited.
         for (VFactory vFactory : virtualizationFactories)
         {
            try
             {
                checkCanceled();

                long operationStart = 0;

                //
                //  Make sure all of the top level information is cached.
                //
                //  NOTE:  The calls are grouped by type, so the VCenters,
                //  Datacenters, Datastores, Hosts, Guests, etc are all
                //  done together.

                // First start the vcenters and collect their datacenters
                List<VDatacenter> datacenters = new ArrayList<VDatacenter>();
                // A failure other than a cancel ends the vCenter loop but keeps the datacenters
                // collected so far. The walk then goes on with those datacenters.
                try
                {
                    operationStart = startOperation("VCenters");

                    for(VCenter vcenter : vFactory.getAllVCenters())
                    {
                        checkCanceled();

                        getVCenterValues(vcenter);
                        checkCanceled();
                        datacenters.addAll(vcenter.getDatacenters());
                    }

                    endOperation( operationStart );
                }
                catch (CanceledException e)
                {
                    // This is not an exception we care to log, just return
                    return false;
                }
                catch (Throwable e)
                {
                    LoggingHelper.logThrowable( Severity.DEBUG,
                                                "Exception caught while populating cache",
                                                "Exception thrown when attempting to populate information for VCenters.",
                                                e );
                }


                // Now populate all of the Datacenter objects and
                // the nearest children for each Datacenter
                List<VCluster> clusters = new ArrayList<VCluster>();
                List<VDatastore> datastores = new ArrayList<VDatastore>();
                // Hosts and guests are kept in sets so that one reported by several datacenters is
                // visited once; this depends on how VHost and VGuest define equals and hashCode.
                // Clusters and datastores are lists, so each is visited once per datacenter that
                // reports it.
                Set<VHost> hosts = new HashSet<VHost>();
                Set<VGuest> guests = new HashSet<VGuest>();

                operationStart = startOperation("Datacenters");

                for(VDatacenter datacenter : datacenters)
                {
                    checkCanceled();

                    // Inside getDatacenterValues only the attribute query is guarded. An error
                    // from getName, getIdentifier or getVCenter leaves this method through the
                    // outer try, which catches only cancels, and is finally logged by populate.
                    getDatacenterValues(datacenter);

                    try
                    {
                        checkCanceled();
                        clusters.addAll(datacenter.getClusters());
                        checkCanceled();
                        datastores.addAll(datacenter.getDatastores());
                        checkCanceled();
                        hosts.addAll(datacenter.getHosts());
                        checkCanceled();
                        guests.addAll(datacenter.getGuests());
                    }
                    catch (CanceledException e)
                    {
                        // Not an exception we care to log, just cancel populating
                        return false;
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                                    "Exception caught while populating cache",
                                                    "Exception thrown when attempting to populate information for datacenters.",
                                                    e );
                    }
                }

                endOperation( operationStart );

                operationStart = startOperation("Clusters");

                // Now populate all fo the clusters.
                // Note:  Went through all of the datacenters first and determined
                // all of the clusters, then populate them all here
                for(VCluster cluster : clusters)
                {
                    checkCanceled();
                    getClusterValues(cluster);
                }

                endOperation(operationStart);

                operationStart = startOperation("Datastores");

                // Now populate all of the datastores...
                Set<VPhysicalDisk> physicalDisks = new HashSet<VPhysicalDisk>();
                // This list is filled by both the datastore loop and the guest loop, so a virtual
                // disk reported by both is visited twice.
                List<VVirtualDisk> virtualDisks = new ArrayList<VVirtualDisk>();
                // Note:  Went through all of the datacenters first and determined
                // all of the datastores, then populate them all here
                for(VDatastore datastore : datastores)
                {
                    checkCanceled();

                    getDatastoreValues(datastore);

                    checkCanceled();
                    try
                    {
                       physicalDisks.addAll(datastore.getPhysicalDisks());
                       checkCanceled();
                       virtualDisks.addAll(datastore.getVirtualDisks());
                    }
                    catch ( CanceledException e )
                    {
                        // Not an exception we care to log, just cancel populating
                        return false;
                    }
                    catch (Throwable e)
                    {

                        LoggingHelper.logThrowable( Severity.DEBUG,
                                                    "Exception caught while populating cache",
                                                    "Exception thrown when attempting to populate information for datastores.",
                                                    e );
                    }

                }

                endOperation( operationStart );

                operationStart = startOperation("Hosts");

                // Now populate all of the hosts...
                List<VHostBusAdapter> hbas = new ArrayList<VHostBusAdapter>();
               // Note:  Went through all of the datacenters first and determined
                // all of the hosts, then populate them all here
                for(VHost host : hosts)
                {
                    checkCanceled();

                    getHostValues(host);

                    checkCanceled();
                    try
                    {
                        // This adds to the set filled by the datastore loop, so disks already
                        // found there are not added again.
                        physicalDisks.addAll( host.getAllPhysicalDisks() );
                        checkCanceled();
                        hbas.addAll(host.getHostBusAdapters());
                    }
                    catch ( CanceledException e )
                    {
                        // Not an exception we care to log, just cancel populating
                        return false;
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                                    "Exception caught while populating cache",
                                                    "Exception thrown when attempting to populate information for hosts.",
                                                    e );
                    }
                }

                endOperation( operationStart );

                operationStart = startOperation("Guests");

                // Now populate all of the owners and guests...
                Set<VOwner> owners = new HashSet<VOwner>();
                List<VRawDisk> rawDisks = new ArrayList<VRawDisk>();
                // Note:  Went through all of the datacenters first and determined
                // all of the guests, then populate them all here
                for(VGuest guest : guests)
                {
                    checkCanceled();

                    getGuestValues(guest);
                    checkCanceled();

                    try
                    {
                        owners.add(guest.getOwner());
                        checkCanceled();
                        rawDisks.addAll(guest.getRawDisks());
                        checkCanceled();
                        virtualDisks.addAll(guest.getVirtualDisks());
                    }
                    catch ( CanceledException e )
                    {
                        // Not an exception we care to log, just cancel populating
                        return false;
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                                    "Exception caught while populating cache",
                                                    "Exception thrown when attempting to populate information for guests.",
                                                    e );
                    }
                }

                endOperation( operationStart );

                operationStart = startOperation("Physical disks");

                // Now populate all of the physical disks
                List<VPresentation> presentations = new ArrayList<VPresentation>();
                // Note:  Went through all of the datastores and hosts first and determined
                // all of the physical disks, then populate them all here
                for(VPhysicalDisk physicalDisk : physicalDisks)
                {
                    checkCanceled();

                    getPhysicalDiskValues(physicalDisk);
                    checkCanceled();

                    // No cancel check sits inside this try, so catching Throwable here cannot hide
                    // a cancel.
                    try
                    {
                        presentations.addAll(physicalDisk.getPresentations());
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                                    "Exception caught while populating cache",
                                                    "Exception thrown when attempting to populate information for physical disks.",
                                                    e );
                    }
                }

                endOperation( operationStart );

                operationStart = startOperation("Virtual disks");

                // Populate the virtual disks
                // Note:  Went through all of the datastores AND the guests first and determined
                // all of the virtual disks, then populate them all here
                for(VVirtualDisk virtualDisk : virtualDisks)
                {
                    checkCanceled();

                    getVirtualDiskValues(virtualDisk);
                }

                endOperation( operationStart );

                operationStart = startOperation("HBAs");

                // Now populate all of the HBAs
                // Note:  Went through all of the hosts first and determined
                // all of the HBAs, then populate them all here
                for(VHostBusAdapter hba : hbas)
                {
                    checkCanceled();

                    getHBAValues(hba);
                }

                endOperation( operationStart );

                operationStart = startOperation("Owners");

                // Now populate all of the owners
                for(VOwner owner : owners)
                {
                    checkCanceled();

                    getOwnerValues(owner);
                }

                endOperation( operationStart );

                operationStart = startOperation("Raw Disks");

                // Now populate all of the remaining raw disks
                // Note:  Went through all of the guests first and determined
                // all of the raw disks, then populate them all here
                for(VRawDisk disk : rawDisks)
                {
                    checkCanceled();

                    getRawDiskValues(disk);
                }

                endOperation( operationStart );

               operationStart = startOperation("Presentations");

                // Now populate all of the presentations
                // Note:  Went through all of the physical disks first and determined
                // all of the presentations, then populate them all here
                for(VPresentation presentation : presentations)
                {
                    checkCanceled();

                    getPresentationValues(presentation);
                }

                endOperation( operationStart );
            }
            catch (CanceledException e)
            {
                // This is not an exception we care to log, just return
                return false;
            }
        }

        // This is reached only when every factory was walked without a cancel. Non-cancel failures
        // inside the guarded steps were logged at DEBUG and skipped.
        return true;
    }

    /**
     * This method will gather the top level information for the vCenter
     *
     * @param vcenter
     */
    private void getVCenterValues(final VCenter vcenter)
        throws CanceledException
    {
        String vCenter = vcenter.getName();
        checkCanceled();
        // The cancel check inside this try is covered by the Throwable catch. A cancel raised
        // there is logged at DEBUG instead of being propagated, and the caller checks again right
        // after this method returns.
        try
        {
            // Now gather all of the top level information on the vcenter
            // Cache the version
            vcenter.getVersion();
            checkCanceled();
            // Cache any attribute values that end up being accessed
            vcenter.getAttributes(vcenter.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to populate information for vCenter " + vCenter + ".",
                                        e );
        }
    }

    /**
     * This method will gather the top level information for one datacenter
     *
     * @param datacenter
     */
    private void getDatacenterValues(final VDatacenter datacenter)
        throws CanceledException
    {
        String datacenterName = datacenter.getName();

        checkCanceled();
        // Now gather all of the top level information on the datacenter
        // Make sure the identifier is cached
        datacenter.getIdentifier();
        checkCanceled();
        // Make sure the vcenter object is found and cached
        datacenter.getVCenter();
        checkCanceled();
        try
        {
            // Cache any attribute values that end up being accessed
            datacenter.getAttributes(datacenter.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to populate information for datacenter " + datacenterName + ".",
                                        e );
        }
    }

    /**
     * This method will gather the top level information for one cluster
     *
     * @param cluster
     */
    private void getClusterValues( final VCluster cluster )
            throws CanceledException
    {
        String clusterName = cluster.getName();

        // Make sure the vdatacenter object is found and cached
        cluster.getVDatacenter();
        checkCanceled();
        // CanceledException is caught first and rethrown so that the broad Throwable catch never
        // logs or swallows a cancel. The other helpers use the same pattern. getName and
        // getVDatacenter sit outside the try, so an error from them propagates to the caller.
        try
        {
            // Cache any attribute values that end up being accessed
            cluster.getAttributes( cluster.getSupportedAttributes() );
            checkCanceled();
            // Cache the list of guests
            cluster.getGuests();
            checkCanceled();
            // Cache the list of hosts
            cluster.getHosts();
        }
        catch (CanceledException e)
        {
            // Not an exception we care to log, just cancel populating
            throw e;
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for cluster " + clusterName + ".",
                    e );
        }
    }

    /**
     * This method will gather the top level information for one datastore
     *
     * @param datastore
     */
    private void getDatastoreValues( final VDatastore datastore )
            throws CanceledException
    {
        // Name and identifier are read before the try so they can label the log message. They and
        // the getVCenter and getVDatacenter calls are not guarded here.
        String datastoreName = datastore.getName();
        String datastoreIdentifier = datastore.getIdentifier();

        // Make sure the VCenter and VDatacenter are known and cached
        datastore.getVCenter();
        datastore.getVDatacenter();
        checkCanceled();
        try
        {
            // Cache any attribute values that end up being accessed
            datastore.getAttributes(datastore.getSupportedAttributes());
            checkCanceled();
            // Cache the list of hosts using this datastore
            datastore.getHosts();
            checkCanceled();
            // Cache the list of VMs using this datastore
            datastore.getVMs();
        }
        catch (CanceledException e)
        {
            // Not an exception we care to log, just cancel populating
            throw e;
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for datastore " +
                    datastoreName + " with identifier " +
                    datastoreIdentifier + ".",
                    e );
        }
    }

    /**
     * This method will gather the top level information for one host
     *
     * @param host
     */
    private void getHostValues( final VHost host )
            throws CanceledException
    {
        String hostName = host.getName();
        String hostIdentifier = host.getIdentifier();

        // Make sure the VCenter and VDatacenter are known and cached
        host.getVCenter();
        host.getVDatacenter();
        checkCanceled();
        try
        {
            // Cache the list of host ports we've found
            host.getAllHostPorts();
            checkCanceled();
            // Cache any attribute values that end up being accessed
            host.getAttributes(host.getSupportedAttributes());
            checkCanceled();
            // Cache the list of datastores for this host
            host.getDatastores();
            checkCanceled();
            // Cache the list of guests for this host
            host.getGuests();
        }
        catch (CanceledException e)
        {
            // Not an exception we care to log, just cancel populating
            throw e;
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for host " +
                    hostName + " with identifier " +
                    hostIdentifier + ".",
                    e );
        }
    }

    /**
     * This method will gather the top level information for one guest
     *
     * @param guest
     */
    private void getGuestValues(  final VGuest guest)
            throws CanceledException
    {
        String guestName = guest.getName();
        String guestIdentifier = guest.getIdentifier();

        // Make sure the VCenter and VDatacenter are known and cached
        guest.getVCenter();
        guest.getVDatacenter();
        checkCanceled();
        try
        {
            // Cache the allocated space
            guest.getAllocatedSpace();
            checkCanceled();
            // Cache the attributes we know about
            guest.getAttributes(guest.getSupportedAttributes());
            checkCanceled();
            // Cache the current host
            guest.getCurrentHost();
            checkCanceled();
            // Cache the provisioned space
            guest.getProvisionedSpace();
            checkCanceled();
            // Cache the list of all possible hosts for the guest
            guest.getAllHosts();
            checkCanceled();
            // Cache the list of all virtual disks for this guest
            guest.getVirtualDisks();
        }
        catch (CanceledException e)
        {
            // Not an exception we care to log, just cancel populating
            throw e;
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for guest " +
                    guestName + " with identifier " +
                    guestIdentifier + ".",
                    e );
        }
    }

    /**
     * This method will gather the top level information for one physical disk
     *
     * @param physicalDisk
     */
    private void getPhysicalDiskValues( final VPhysicalDisk physicalDisk )
            throws CanceledException
    {
        // The name labels the log message. The calls before the try are not guarded, so their
        // errors reach the caller.
        String physicalDiskName = physicalDisk.getName();


        // Cache the VCenter and disk IDs for this disk
        physicalDisk.getVCenter();
        checkCanceled();
        physicalDisk.getDiskId();
        checkCanceled();
        try
        {
            // Cache the VDatastore
            physicalDisk.getVDatastore();
            checkCanceled();
            // Cache the raw disk for this physical disk
            physicalDisk.getRawDisk();
            checkCanceled();
            // Cache the remaining attributes
            physicalDisk.getAttributes(physicalDisk.getSupportedAttributes());
        }
        catch (CanceledException e)
        {
            // Not an exception we care to log, just cancel populating
            throw e;
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for physical disk " +
                    physicalDiskName + ".",
                    e );
        }
    }


    /**
     * This method will gather the top level information for one virtual disk
     *
     * @param virtualDisk
     */
    private void getVirtualDiskValues(  final VVirtualDisk virtualDisk )
            throws CanceledException
    {
       String virtualDiskName = virtualDisk.getName();

        // Cache the VCenter and guest for this disk
        virtualDisk.getVCenter();
        virtualDisk.getVGuest();
        checkCanceled();
        try
        {
            // Cache the datastore for this virtual disk
            virtualDisk.getDatastore();
            checkCanceled();
            // Cache the attribute values
            virtualDisk.getAttributes(virtualDisk.getSupportedAttributes());
            checkCanceled();
            // Cache the list of physical disks
            virtualDisk.getPhysicalDisks();
        }
        catch (CanceledException e)
        {
            // Not an exception we care to log, just cancel populating
            throw e;
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for virtual disk " +
                    virtualDiskName + ".",
                    e );
        }
    }

    /**
     * This method will gather the top level information for one HBA
     *
     * @param hba
     */
    private void getHBAValues( final VHostBusAdapter hba )
            throws CanceledException
    {
       String hbaName = hba.getName();

       //
        // Gather the attributes
        //
        checkCanceled();
        try
        {
            // Cache the remaining attributes
            hba.getAttributes(hba.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for HBA " +
                    hbaName + ".",
                    e );
        }
    }

    /**
     * This method will gather the top level information for one owner
     *
     * @param owner
     */
    private void getOwnerValues( final VOwner owner )
            throws CanceledException
    {
       String ownerName = owner.getName();

        checkCanceled();
        try
        {
            // Make sure the guest list is cached
            owner.getGuests();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for owner " +
                    ownerName + ".",
                    e );
        }
    }

    /**
     * This method will gather the top level information for one raw disk
     *
     * @param rawDisk
     */
    private void getRawDiskValues( final VRawDisk rawDisk )
            throws CanceledException
    {
       String rawDiskName = rawDisk.getName();

       //
       // Cache the physical disk name, VCenter and VGuest
       //
       rawDisk.getPhysicalDiskName();
       rawDisk.getVCenter();
       rawDisk.getVGuest();
        checkCanceled();
        try
        {
            // Make sure the physical disk is cached
            rawDisk.getPhysicalDisk();
            checkCanceled();
            // Make sure the list of hosts is cached
            rawDisk.getHosts();
            checkCanceled();
            // Cache the attributes we know how to get
            rawDisk.getAttributes(rawDisk.getSupportedAttributes());
        }
        catch (CanceledException e)
        {
            // Not an exception we care to log, just cancel populating
            throw e;
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for physical disk " +
                    rawDiskName + ".",
                    e );
        }
    }

    /**
     * This method will gather the top level information for one presentation
     *
     * @param presentation
     */
    private void getPresentationValues( final VPresentation presentation )
            throws CanceledException
    {
       String presentationName = presentation.getName();

       //
       // Cache the VCenter and presentation IDs
       //
       checkCanceled();
       presentation.getVCenter();
       checkCanceled();
       presentation.getPresentationId();
        checkCanceled();
        try
        {
            //
            // Cache all of the presentation data
            // Make sure the host listed in the presentation is cached
            presentation.getHost();
            checkCanceled();
            // Make sure the host port type, host port WWN, array port WWN,
            // LUN number, and physical disk are cached for the presentation
            presentation.getHostPortType();
            checkCanceled();
            presentation.getHostPortWWN();
            checkCanceled();
            presentation.getArrayPortWWN();
            checkCanceled();
            presentation.getLUNNumber();
            checkCanceled();
            presentation.getPhysicalDisk();
            checkCanceled();
            // Cache the remaining attributes
            presentation.getAttributes(presentation.getSupportedAttributes());
        }
        catch (CanceledException e)
        {
            // Not an exception we care to log, just cancel populating
            throw e;
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to populate " +
                    "information for presentation " +
                    presentationName + ".",
                    e );
        }
    }


    //////////////////////////////////////////////////////////////////////////
    // Methods to perform array population
    //////////////////////////////////////////////////////////////////////////

    /**
     * This method will prepopulate the arrays reachable through the
     * physical disks of the hosts known to the virtualization factories.
     * For each path found between the hosts and the storage arrays, the
     * controller, array disk, replicas and storage pool information is
     * cached.
     *
     * @return false if the population was canceled or failed, true otherwise
     */
    private boolean populateArrays(
            final List<ArrayFactory> arrayFactories,
            final List<? extends VFactory> virtualizationFactories )
    {
        try
        {
            checkCanceled();

            // Get the paths between the ESX hosts and the storage arrays
            long operationStart = startOperation("Disks in vCenter");

            // The host walk is repeated here because populateVirtualization keeps its collections
            // local. Disks are gathered in a list, so a disk reported by several hosts appears
            // once per host.
            List<VPhysicalDisk> vCenterDisks = new ArrayList<VPhysicalDisk>();
            for(VFactory vFactory : virtualizationFactories)
            {
                checkCanceled();
                // A VException from these calls ends populateArrays with false through the catch
                // at the end. Other unchecked errors propagate to populate, which logs them.
                for(VCenter vcenter : vFactory.getAllVCenters())
                {
                    checkCanceled();
                    for(VDatacenter datacenter : vcenter.getDatacenters())
                    {
                        checkCanceled();
                         for(VHost host : datacenter.getHosts())
                        {
                            checkCanceled();
                            vCenterDisks.addAll(host.getAllPhysicalDisks());
                        }
                    }
                }
            }

            endOperation( operationStart );

            checkCanceled();
            operationStart = startOperation("Paths for disks in vCenter");

            // getPaths keeps only presentations that have an array port WWN, a host port WWN and a
            // LUN, and for which some factory returns a path.
            List<ArrayDiskPresentationPath> paths = getPaths( arrayFactories,
                                                              vCenterDisks );

            endOperation( operationStart );


           operationStart = startOperation("Relevant array disk and path information");

            // Populate everything else using the paths
            Array array;
            ArrayController controller;
            ArrayDisk arrayDisk;
            ArrayStoragePool pool;
            WWN arrayPortWWN, hostPortWWN;
            Long lun;
            String arrayName;
            for(ArrayDiskPresentationPath path : paths)
            {
                checkCanceled();
                // These values are reset for every path so that a log message never shows the
                // array name, WWNs or LUN of the previous path.
                arrayName = null;
                arrayPortWWN = null;
                hostPortWWN = null;
                lun = null;

                try
                {
                    array = path.getArray();
                    // Look at those arrays that we know about...
                    if(array != null)
                    {
                        arrayName = array.getDisplayName();
                        // A path goes on to the later steps when its array has a display name or
                        // is not an HP_EVA. An HP_EVA array with no display name is skipped, and
                        // so is a path with no array. If a call in this block throws, the catch
                        // below only logs it. The path then still goes through the attribute,
                        // controller and disk steps, using whichever of the name, WWNs and LUN
                        // were set before the failure.
                        if((arrayName != null) || (!array.getType().equals(ArrayType.HP_EVA)))
                        {
                            // Gather the supported attributes for this path
                            path.getProtocol();
                            arrayPortWWN = path.getArrayPortWWN();
                            hostPortWWN = path.getHostPortWWN();
                            lun = path.getLUN();
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                }
                catch (Throwable e)
                {
                    LoggingHelper.logThrowable( Severity.DEBUG,
                            "Exception caught while populating cache",
                            "Exception thrown when attempting to get values for the path with array port " +
                            arrayPortWWN + ", host port " + hostPortWWN +
                            ", and LUN " + lun + "from array " + arrayName + ".",
                            e );
                }

                //
                // Gather the attributes
                //
                queryAttributes(path, arrayPortWWN, hostPortWWN, lun, arrayName);

                //
                // Make sure the controller information for this
                // path has been cached
                //
                controller = getController(path, arrayPortWWN, hostPortWWN, lun, arrayName);

                //
                // Make sure the array disk information for this
                // path has been cached
                //
                arrayDisk = getArrayDisk(path, arrayPortWWN, hostPortWWN, lun, arrayName);

                //
                // Make sure the array pool information for this
                // path has been cached
                //
                pool = getArrayStoragePool(arrayDisk);

                //
                // Gather each piece of information for the controller
                //
                if(controller != null)
                {
                    getControllerValues(controller, arrayName);
                }

                //
                // Gather each piece of information for the array disk
                //
                String arrayDiskIdentifier, arrayDiskDisplayName;
                List<? extends ArrayDiskReplica> replicas;
                // Each disk call has its own try so that one failure does not stop the rest. The
                // identifier and display name are read first so that later messages can name the
                // disk, and each stays null if its call fails. Example: identifier d1 and display
                // name Vol1 on array A are logged as "the array disk d1 (Vol1) on array A."; with
                // no display name, the parentheses are left out.
                if(arrayDisk != null)
                {
                    checkCanceled();
                    arrayDiskIdentifier = null;
                    arrayDiskDisplayName = null;
                    replicas = null;

                    try
                    {
                        arrayDiskIdentifier = arrayDisk.getIdentifier();
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to get " +
                                "the disk identifier for an array disk on array " +
                                arrayName + ".",
                                e );
                    }

                    try
                    {
                        arrayDiskDisplayName = arrayDisk.getDiskDisplayName();
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to get " +
                                "the disk display name for the array disk " +
                                arrayDiskIdentifier + " on array " +
                                arrayName + ".",
                                e );
                    }

                    checkCanceled();
                    try
                    {
                        arrayDisk.queryAttributes(arrayDisk.getSupportedAttributes());
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to query " +
                                "supported attributes for the array disk " +
                                arrayDiskIdentifier +
                                (arrayDiskDisplayName != null
                                ? " (" + arrayDiskDisplayName + ")"
                                : "") +
                                " on array " + arrayName + ".",
                                e );
                    }

                    checkCanceled();
                    try
                    {
                        arrayDisk.getDiskIdentifier();
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to get " +
                                "the disk identifier for the array disk " +
                                arrayDiskIdentifier +
                                (arrayDiskDisplayName != null
                                   ? " (" + arrayDiskDisplayName + ")"
                                   : "") +
                                " on array " + arrayName + ".",
                                e );
                    }

                    checkCanceled();
                    try
                    {
                        // Gather the replicas that might exist for this array
                        replicas = arrayDisk.getReplications();
                    }
                    catch ( UnsupportedOperationException uoe )
                    {
                        // This is OK... Just means there are no replicas for
                        // this array
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to get " +
                                "replicas for the array disk " +
                                arrayDiskIdentifier +
                                (arrayDiskDisplayName != null
                                   ? " (" + arrayDiskDisplayName + ")"
                                   : "") +
                                " on array " + arrayName + ".",
                                e );
                    }
                    checkCanceled();

                    if(replicas != null)
                    {
                        //
                        // Gather each piece of information for the replica
                        //
                        for(ArrayDiskReplica arrayDiskReplica : replicas)
                        {
                            getReplicaValues(
                                    arrayDiskReplica,
                                    arrayName,
                                    arrayDiskIdentifier,
                                    arrayDiskDisplayName);
                        }
                    }
                }

                //
                // Gather each piece of information for the storage pool
                //
                String poolIdentifier;
                if(pool != null)
                {
                    checkCanceled();
                    // The pool identifier is read first only to label the messages below, and it
                    // stays null if that call fails.
                    poolIdentifier = null;

                    try
                    {
                        poolIdentifier = pool.getIdentifier();
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to get " +
                                "the storage pool identifier for an array disk on array " +
                                arrayName + ".",
                                e );
                    }

                    checkCanceled();
                    try
                    {
                        pool.queryAttributes(pool.getSupportedAttributes());
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to " +
                                "get the storage pool attributes for storage pool" +
                                poolIdentifier + " on array " +
                                arrayName + ".",
                                e );
                    }

                    checkCanceled();
                    try
                    {
                        pool.getDisplayName();
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to " +
                                "get the display name for storage pool" +
                                poolIdentifier + " on array " +
                                arrayName + ".",
                                e );
                    }

                    checkCanceled();
                    try
                    {
                        pool.getArray();
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to " +
                                "get the array object for storage pool" +
                                poolIdentifier + " on array " +
                                arrayName + ".",
                                e );
                    }

                    checkCanceled();
                    try
                    {
                        pool.getStoragePoolAccess();
                    }
                    catch (Throwable e)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to " +
                                "get the storage pool access for storage pool" +
                                poolIdentifier + " on array " +
                                arrayName + ".",
                                e );
                    }
                    checkCanceled();
                }
            }

            endOperation( operationStart );

            checkCanceled();
        }
        catch ( CanceledException e )
        {
            // This is not an exception we care to log, just return
            return false;
        }
        catch ( VException e )
        {
            // A VException from the host walk ends the array phase after it is logged.
            LoggingHelper.logThrowable( Severity.ERROR,
                    "Population failed while populating array information",
                    "Virtualization problem occurred while populating " +
                    "array information: " + e.getMessage(),
                    e );
            return false;
        }

        return true;
    }

    private ArrayDiskPresentationPath getPath( List<ArrayFactory> arrayFactories,
                                                WWN arrayPortWWN,
                                                WWN hostPortWWN,
                                                Long lun )
    {
        Array array;
        ArrayDiskPresentationPath path = null;

        // Factories are tried in list order, and the first one that returns a non-null path wins.
        // An exception from one factory is logged, and the next factory is tried.
        for(ArrayFactory arrayFactory : arrayFactories)
        {
            try
            {
                //
                // We will get an object for the array that is reported.
                // Note:  at this point, the array will be most likely
                // be invalid so this should be treated carefully
                //
                array = arrayFactory.getArray(arrayPortWWN);

                // Now see if we found an array associated with this array port WWN
                if(array != null)
                {
                    // See if we recognize the array
                    String arrayName = array.getDisplayName();

                    // Since we found a valid array, populate the information we
                    // were given
                    try
                    {
                        // Only ArrayCommunicationException is caught at this level. Anything else
                        // thrown by getPath falls to the outer Throwable catch and the loop moves
                        // to the next factory.
                        path = array.getPath( arrayPortWWN, hostPortWWN, lun );
                        if ( path != null )
                        {
                            return path;
                        }
                    }
                    catch (ArrayCommunicationException ace)
                    {
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to obtain path for array port " +
                                arrayPortWWN + ", host port " + hostPortWWN + ", and LUN " +
                                lun + "from array " + arrayName + ".",
                                ace );
                    }
                }

                path = null;
            }
            catch (ArrayCommunicationException ace)
            {
                LoggingHelper.logThrowable( Severity.DEBUG,
                        "Exception caught while populating cache",
                        "Exception thrown when attempting to obtain array for array port " +
                        arrayPortWWN + ".",
                        ace );
            }
            catch (LicenseValidationException lve)
            {
                LoggingHelper.logThrowable( Severity.DEBUG,
                        "Exception caught while populating cache",
                        "Exception thrown when attempting to obtain array for " +
                        "array port " + arrayPortWWN + ".  " +
                        "A licensing problem was reported.",
                        lve );
            }
            catch (Throwable t)
            {
                LoggingHelper.logThrowable( Severity.DEBUG,
                        "Exception caught while populating cache",
                        "Exception thrown when attempting to obtain array for " +
                        "array port " + arrayPortWWN + ".  " +
                        "Unexpected problem.",
                        t );
            }
        }

        // A non-null path always returns early above, so this value is always null: no factory
        // produced a path for this array port, host port and LUN.
        return path;
    }

    /**
     * Get all presentations for the given physical disks and converts them to array disk
     * presentation paths.
     *
     * @param arrayFactories
     * @param physicalDisks
     * @return the array disk presentation paths that were found
     * @throws CanceledException
     */
    public List<ArrayDiskPresentationPath> getPaths(
            List<ArrayFactory> arrayFactories,
            List<VPhysicalDisk> physicalDisks )
            throws CanceledException
    {
        List<ArrayDiskPresentationPath> paths =
                new ArrayList<ArrayDiskPresentationPath>();

        // Go through all of the physical disks...
        for(VPhysicalDisk physicalDisk : physicalDisks)
        {
            checkCanceled();
            List<? extends VPresentation> presentationList = null;
            try
            {
                // A disk whose presentations cannot be read is logged and contributes no paths.
                presentationList = physicalDisk.getPresentations();
            }
            catch (Throwable t)
            {
                // If we can't get the presentations for this physical disk,
                // we can't populate the path for this disk
                String physicalDiskName = physicalDisk.getName();
                LoggingHelper.logThrowable( Severity.DEBUG,
                        "Exception caught while populating cache",
                        "Exception thrown when attempting to get the presentations for " +
                        "virtual physical disk " + physicalDiskName + ".",
                        t );
            }

            if(presentationList != null) {
                // For each presentation, attempt to find the path
                for(VPresentation presentation : presentationList)
                {
                    checkCanceled();

                    WWN arrayPortWWN = null;
                    try {
                        arrayPortWWN = presentation.getArrayPortWWN();
                    } catch(Throwable t)
                    {
                        String physicalDiskName = physicalDisk.getName();
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to get the array port WWN for a presentation of " +
                                "virtual physical disk " + physicalDiskName + ".",
                                t );
                    }

                    WWN hostPortWWN = null;
                    try {
                        hostPortWWN = presentation.getHostPortWWN();
                    } catch(Throwable t)
                    {
                        String physicalDiskName = physicalDisk.getName();
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to get the host port WWN for a presentation of " +
                                "virtual physical disk " + physicalDiskName + ".",
                                t );
                    }
                    Long lun = null;
                    try {
                        lun = presentation.getLUNNumber();
                    } catch(Throwable t)
                    {
                        String physicalDiskName = physicalDisk.getName();
                        LoggingHelper.logThrowable( Severity.DEBUG,
                                "Exception caught while populating cache",
                                "Exception thrown when attempting to get the LUN for a presentation of " +
                                "virtual physical disk " + physicalDiskName + ".",
                                t );
                    }
                    ArrayDiskPresentationPath path;

                    checkCanceled();

                    // A path lookup needs all three values. A presentation missing any of them is
                    // skipped here, and the failure that left it missing has already been logged.
                    if((arrayPortWWN != null) && (hostPortWWN != null) && (lun != null))
                    {
                        try
                        {
                            // Find the Array that is associated with this array port WWN
                            path = getPath(arrayFactories, arrayPortWWN, hostPortWWN, lun);
                            if ( path != null )
                            {
                                paths.add( path );
                            }
                        }
                        catch (Throwable t)
                        {
                            LoggingHelper.logThrowable( Severity.DEBUG,
                                    "Exception caught while populating cache",
                                    "Exception thrown when attempting to " +
                                    "get the array disk presentation path for array port WWN " +
                                    arrayPortWWN + ", host port WWN " + hostPortWWN +
                                    ", and LUN number " + lun + ".",
                                    t );
                        }
                    }
                }
            }
        }

        return paths;
    }

    /**
     * Queries all possible attributes for the provided path, forcing it to be cached.
     * This should be called only against relevant paths because it is otherwise a waste of time.
     *
     * @param path
     */
    private void queryAttributes( ArrayDiskPresentationPath path,
                                  WWN arrayPortWWN,
                                  WWN hostPortWWN,
                                  Long lun,
                                  String arrayName )
            throws CanceledException
    {
        checkCanceled();
        try
        {
            // No cancel check sits inside this try, so the Throwable catch only covers attribute
            // failures.
            path.queryAttributes(path.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to query attributes" +
                    " for the path with array port " +
                            arrayPortWWN + ", host port " + hostPortWWN +
                            ", and LUN " + lun + "from array " +
                            arrayName + ".",
                    e );
        }
    }

    /**
     * Get the controller for the given path, caching it
     *
     * @param path
     * @return the controller, or null if it could not be obtained
     * @throws CanceledException
     */
    private ArrayController getController( ArrayDiskPresentationPath path,
                                  WWN arrayPortWWN,
                                  WWN hostPortWWN,
                                  Long lun,
                                  String arrayName )
            throws CanceledException
    {
        // Make sure the controller information for this
        // path has been cached
        checkCanceled();
        ArrayController controller = null;
        try
        {
            controller = path.getController();
        }
        catch (ArrayCommunicationException ace)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to get " +
                    "the controller for the path with array port " +
                            arrayPortWWN + ", host port " + hostPortWWN +
                            ", and LUN " + lun + "from array " +
                            arrayName + ".",
                    ace );
        }
        catch (UnsupportedOperationException uoe)
        {
            // This is OK... Just means there is no controller for
            // this path
            return null;
        }

        return controller;
    }

    /**
     * Get the array disk for the given path, caching it
     *
     * @param path
     * @return
     * @throws CanceledException
     */
    private ArrayDisk getArrayDisk( ArrayDiskPresentationPath path,
                                  WWN arrayPortWWN,
                                  WWN hostPortWWN,
                                  Long lun,
                                  String arrayName )
            throws CanceledException
    {
        // Make sure the array information for this
        // path has been cached
        checkCanceled();
        ArrayDisk arrayDisk = null;
        try
        {
            arrayDisk = path.getArrayDisk();
        }
        catch (ArrayCommunicationException ace)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to get " +
                    "the array disk for the path with array port " +
                            arrayPortWWN + ", host port " + hostPortWWN +
                            ", and LUN " + lun + "from array " +
                            arrayName + ".",
                    ace );
        }

        return arrayDisk;
    }
    /**
     * Get the storage pool for the disk, caching it
     *
     * @param arrayDisk
     * @return
     * @throws CanceledException
     */
    private ArrayStoragePool getArrayStoragePool( ArrayDisk arrayDisk )
            throws CanceledException
    {
        if(arrayDisk == null)
        {
            return null;
        }

        ArrayStoragePool pool = null;

        checkCanceled();
        try
        {
            // Only ArrayCommunicationException is logged here, and the pool then stays null. Other
            // errors propagate to the caller.
            pool = arrayDisk.getDiskStoragePool();
        }
        catch (ArrayCommunicationException ace)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to get the " +
                    "storage pool for array disk " +
                    arrayDisk.getIdentifier() + ".",
                    ace );
        }

        return pool;
    }

    /**
     * Cache the top level information for the given array, including its
     * storage pools, and then get extended values for its active and
     * passive management servers through
     * getManagementServerValues(ArrayManagementServer).
     *
     * @param array
     * @param arrayName
     */
    private void getArrayValues(final Array array, String arrayName)
        throws CanceledException
    {
        // Gather much more information for the provided array
        checkCanceled();
        try {
            // Each array call has its own try so that one failure does not stop the rest. The
            // results are discarded, and the calls are made only so the values get cached.
            array.getArrayPortWWNs();
        } catch(Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get array port WWNs/IQNs for the array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        try {
            // Host port WWNs and processor identifiers are optional for an array. An unsupported
            // operation is ignored without a log entry.
            array.getHostPortWWNs();
        }
        catch ( UnsupportedOperationException ex )
        {
            // This is OK as it is optional for arrays to support this
        }
        catch(Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to retrieve all" +
                                        " configured host port WWNs for the array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        try {
            array.getProcessorIdentifiers();
        }
        catch ( UnsupportedOperationException uoe )
        {
            // This is OK as it is optional for arrays to support this
        }
        catch(Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to retrieve all " +
                                        "configured processors for the array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        try
        {
            array.queryAttributes(array.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to query attributes for the array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        try
        {
            List<? extends ArrayStoragePool> pools = array.getAllStoragePools();

            // Make sure we have picked up all the pools we know about (an array missing from
            // the repository has no map, and its pools are cached without it)
            Map<String, ArrayPoolAccess> displayedPools =
                    RepositoryHelper.getStorageArrayPoolAccess( arrayName );
            String poolIdentifier;
            for ( ArrayStoragePool pool : pools )
            {
                poolIdentifier = pool.getIdentifier();
                if ( displayedPools != null && !(displayedPools.containsKey( poolIdentifier )) )
                {
                    RepositoryHelper.setStorageArrayPoolAccess(
                            arrayName,
                            poolIdentifier,
                            ArrayPoolAccess.READ_ONLY);
                }

                getStoragePoolValues(pool, arrayName);
            }
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to find " +
                                        "all storage pools for the array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        List<ArrayManagementServer> servers =
            new ArrayList<ArrayManagementServer>();

        try
        {
            // Perform the active servers first
            List<? extends ArrayManagementServer> activeManagementServers =
                array.getActiveManagementServers();
            if(activeManagementServers != null)
            {
                servers.addAll(activeManagementServers);
            }
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get " +
                                        "active management servers for the array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        try
        {
            // Now, perform the passive servers
            List<? extends ArrayManagementServer> passiveManagementServers =
                array.getPassiveManagementServers();
            if(passiveManagementServers != null)
            {
                servers.addAll(passiveManagementServers);
            }
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get " +
                                        "passive management servers for the array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        try
        {
            array.getDisplayName();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get the " +
                                        "display name for the array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        try
        {
            array.getName();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get the " +
                                        "name for the array " +
                                        arrayName + ".",
                                        e );
        }


        checkCanceled();
        try
        {
            array.getType();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get the " +
                                        "array type for the array " +
                                        arrayName + ".",
                                        e );
        }

        // getManagementServerValues reads the server name and IP outside any try. An error there
        // ends this method and leaves the later servers unpolled.
        for(ArrayManagementServer server : servers)
        {
            getManagementServerValues(server);
        }
    }

    /**
     *
     * @param arrayStoragePool
     */
    private void getStoragePoolValues(final ArrayStoragePool arrayStoragePool, String arrayName)
    {
        // Found a storage pool...
        // Now gather its identifier
        String storagePoolIdentifier = arrayStoragePool.getIdentifier();

        //
        // Now cache each piece of the array storage pool information
        //
        try
        {
            // This method has no cancel checks, so a pool is read to the end once started. The
            // getIdentifier call above is outside any try; if it fails, getArrayValues catches the
            // error and the pool loop ends.
            arrayStoragePool.getArray();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get " +
                                        "the array for the storage pool " +
                                        storagePoolIdentifier + " on array " +
                                        arrayName + ".",
                                        e );
        }

        try
        {
            arrayStoragePool.queryAttributes(arrayStoragePool.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to query attributes for the storage pool " +
                                        storagePoolIdentifier + " on array " +
                                        arrayName + ".",
                                        e );
        }

        try
        {
            arrayStoragePool.getDisplayName();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get the display name for the storage pool " +
                                        storagePoolIdentifier + " on array " +
                                        arrayName + ".",
                                        e );
        }

        try
        {
            arrayStoragePool.getStoragePoolAccess();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get the access rights for the storage pool " +
                                        storagePoolIdentifier + " on array " +
                                        arrayName + ".",
                                        e );
        }

    }

    /**
     *
     * @param controller
     */
    private void getControllerValues(final ArrayController controller, String arrayName)
        throws CanceledException
    {
        checkCanceled();
        // The ID labels the log messages and is read outside the try, so its errors reach the
        // caller.
        String controllerID = controller.getID();
        //
        // Now cache each piece of the controller information
        //
        try
        {
            controller.queryAttributes(controller.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to query " +
                                        "attributes for the array controller " +
                                        controllerID + " on array " +
                                        arrayName + ".",
                                        e );
        }

        checkCanceled();
        try
        {
            controller.getArray();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get " +
                                        "the array for the array controller " +
                                        controllerID + " on array " +
                                        arrayName + ".",
                                        e );
        }

        try
        {
            controller.getName();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to get " +
                                        "the name for the array controller " +
                                        controllerID + " on array " +
                                        arrayName + ".",
                                        e );
        }

    }

    /**
     *
     * @param replica
     */
    private void getReplicaValues(  final ArrayDiskReplica replica,
                                    String arrayName,
                                    String diskIdentifier,
                                    String diskDisplayName )
            throws CanceledException
    {
        // Example: disk d1 with display name Vol1 on array A gives "a replica of disk d1 (Vol1) on
        // array A."; without a display name, the parentheses are left out.
        String replicaDescription = "a replica of disk " +
                    diskIdentifier +
                    (diskDisplayName != null
                       ? " (" + diskDisplayName + ")"
                       : "") +
                    " on array " + arrayName + ".";

        checkCanceled();
        //
        // Now cache each piece of the replica information
        //
        try
        {
            // Each replica call has its own try, and the shared description labels every message.
            replica.queryAttributes(replica.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to query attributes for " +
                    replicaDescription,
                    e );
        }

        checkCanceled();
        try
        {
            replica.getSourceDisk();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to get the source disk for " +
                    replicaDescription,
                    e );
        }

        checkCanceled();
        try
        {
            replica.getSourceDiskArray();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to get the source disk array for " +
                    replicaDescription,
                    e );
        }

        checkCanceled();
        // The target disk and target array are kept so that their names can be cached below. Each
        // stays null if its call fails, and the matching block is then skipped.
        ArrayDisk targetDisk = null;
        try
        {
            targetDisk = replica.getTargetDisk();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to get the target disk for " +
                    replicaDescription,
                    e );
        }

        checkCanceled();
        Array targetArray = null;
        try
        {
            targetArray = replica.getTargetDiskArray();
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                    "Exception caught while populating cache",
                    "Exception thrown when attempting to get the target disk array for " +
                    replicaDescription,
                    e );
        }

        checkCanceled();
        if(targetArray != null)
        {
            try
            {
                targetArray.getName();
            }
            catch (Throwable e)
            {
                LoggingHelper.logThrowable( Severity.DEBUG,
                        "Exception caught while populating cache",
                        "Exception thrown when attempting to get the target disk array's name for " +
                        replicaDescription,
                        e );
            }

            try
            {
                targetArray.getDisplayName();
            }
            catch (Throwable e)
            {
                LoggingHelper.logThrowable( Severity.DEBUG,
                        "Exception caught while populating cache",
                        "Exception thrown when attempting to get the target disk array's display name for " +
                        replicaDescription,
                        e );
            }
        }

        checkCanceled();
        if(targetDisk != null)
        {
            try
            {
                targetDisk.getDiskDisplayName();
            }
            catch (Throwable e)
            {
                LoggingHelper.logThrowable( Severity.DEBUG,
                        "Exception caught while populating cache",
                        "Exception thrown when attempting to get the disk display name for the target disk of " +
                        replicaDescription,
                        e );
            }

            checkCanceled();
            try
            {
                targetDisk.getDiskIdentifier();
            }
            catch (Throwable e)
            {
                LoggingHelper.logThrowable( Severity.DEBUG,
                        "Exception caught while populating cache",
                        "Exception thrown when attempting to get the disk identifier for the target disk of " +
                        replicaDescription,
                        e );
            }
        }
    }

    /**
     *
     * @param server  The ArrayManagementServer to poll.
     */
    private void getManagementServerValues(final ArrayManagementServer server)
            throws CanceledException
    {
        checkCanceled();

        // The name labels the log message. It and the IP are read outside the try.
        String serverName = server.getServerName();

        server.getServerIP();
        checkCanceled();
        try
        {
            server.queryAttributes(server.getSupportedAttributes());
        }
        catch (Throwable e)
        {
            LoggingHelper.logThrowable( Severity.DEBUG,
                                        "Exception caught while populating cache",
                                        "Exception thrown when attempting to query attributes for the array management server" +
                                        serverName + ".",
                                        e );
        }

        checkCanceled();
    }
}
