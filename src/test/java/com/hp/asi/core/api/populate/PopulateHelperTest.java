/*
 * Runs one PopulateHelper over six cached array factories and one CachedVFactoryImpl, all
 * registered with FactoryAccess before any test runs, and checks what committed, cancelled and
 * restarted repopulates do to the cached objects. prepopulate points ProgramDirectory at a
 * temporary copy of the repository definitions, registers the factories and waits for the first
 * run to end. Each repopulate test then reads the static refresh counter and waits for it to rise
 * past that value. setLatency slows the listing of datacenters so a run lasts long enough to be
 * cancelled or restarted. The tests share the helper, the counter and the latency, so they run in
 * name order, which puts the restart test last.
 */
package com.hp.asi.core.api.populate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.api.vm.VDatacenter;
import com.hp.asi.core.api.vm.VDatastore;
import com.hp.asi.core.api.vm.VPhysicalDisk;
import com.hp.asi.core.api.vm.VPresentation;
import com.hp.asi.core.impl.array.cache.CachedArrayFactoryImpl;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.core.impl.repository.RepositoryFactoryImpl;
import com.hp.asi.core.impl.vm.cache.CachedVFactoryImpl;
import com.hp.asi.core.impl.vm.cache.CachedVHostImpl;
import com.hp.asi.core.impl.vmmgmtdata.VCenterViewsTest;
import com.hp.asi.core.util.VirtualizationBasedPopulate;
import com.hp.asi.stubs.array.EVAArrayFactory;
import com.hp.asi.stubs.array.LeftHandArrayFactory;
import com.hp.asi.stubs.array.MSAArrayFactory;
import com.hp.asi.stubs.array.P10000ArrayFactory;
import com.hp.asi.stubs.array.P2000ArrayFactory;
import com.hp.asi.stubs.array.StubArray;
import com.hp.asi.stubs.array.XPArrayFactory;
import com.hp.asi.stubs.vcenter.VCenterFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Repopulates, restarts and cancels of the population over the cached array factories and the
 * cached vCenter factory, as the start sets them up, in this JVM, and a disk a host finds on them.
 * The stand-ins answer from stubs/inventory; a run is slowed by the vCenter stand-in's latency.
 * The restart comes last, as a broken one leaves a run going.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PopulateHelperTest {

    /**
     * The same name as VCenterViewsTest's constant, so both tests look up the same entry in the
     * stub inventory.
     */
    private static final String VCENTER = VCenterViewsTest.VCENTER;

    /**
     * A class rule, so one folder serves every test in the class and is removed after the last
     * one.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static CachedVFactoryImpl vf;
    private static PopulateHelper helper;

    @BeforeClass
    public static void prepopulate() throws Exception {
        // Copies from the working directory's program/configuration, so the test has to run from
        // the project root.
        File program = temp.newFolder("program");
        new File(program, "configuration").mkdirs();
        Files.copy(Paths.get("program", "configuration", "repository_definitions.xml"),
                Paths.get(program.getPath(), "configuration", "repository_definitions.xml"));
        // Set before RepositoryFactoryImpl.getInstance is first called below.
        System.setProperty("ProgramDirectory", program.getAbsolutePath());
        RemoteTestHost.startLogging();
        FactoryAccess factoryAccess = FactoryAccess.getInstance();
        factoryAccess.registerFactory(RepositoryFactoryImpl.getInstance());
        List<Populatable<?>> populatables = new ArrayList<Populatable<?>>();
        // Each of the six array factories gets its own cache, which is both registered and added
        // to the populatables, so the helper repopulates the same objects that lookups through
        // FactoryAccess return.
        for (ArrayFactory arrayFactory : new ArrayFactory[] {EVAArrayFactory.getInstance(), XPArrayFactory.getInstance(),
                MSAArrayFactory.getInstance(), P2000ArrayFactory.getInstance(), P10000ArrayFactory.getInstance(),
                LeftHandArrayFactory.getInstance()}) {
            CachedArrayFactoryImpl cached = new CachedArrayFactoryImpl(arrayFactory);
            factoryAccess.registerFactory(cached);
            populatables.add(cached);
        }
        vf = new CachedVFactoryImpl(VCenterFactory.getInstance());
        factoryAccess.registerFactory(vf);
        populatables.add(vf);
        helper = new PopulateHelper(new VirtualizationBasedPopulate(), populatables);
        // awaitRuns(1) asserts exactly one ended run, so the static counter must be at zero when
        // this class starts in the JVM.
        assertTrue(helper.startPrepopulate());
        awaitRuns(1);
    }

    /**
     * Sets the milliseconds the vCenter stand-in takes to list its datacenters.
     */
    @SuppressWarnings("unchecked")
    private static void setLatency(long milliseconds) throws Exception {
        // VNode is loaded by name, and its private values map is opened by reflection; the map
        // belongs to the first vCenter the factory lists.
        Field values = Class.forName("com.hp.asi.stubs.vcenter.VNode").getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(VCenterFactory.getInstance().getAllVCenters().get(0)))
                .put("latency", Long.toString(milliseconds));
    }

    /**
     * Waits until the given number of runs have ended (been committed or dropped).
     */
    private static void awaitRuns(long runs) throws InterruptedException {
        // Polls every 100 ms for at most 300 rounds, about 30 seconds; the following assertEquals
        // also fails if more runs than expected have ended.
        for (int i = 0; i < 300 && PopulateHelper.getRefreshCounter() < runs; i++) {
            Thread.sleep(100);
        }
        assertEquals(runs, PopulateHelper.getRefreshCounter());
    }

    /**
     * assertSame rather than equals, so a repopulate that built equal new objects in place of the
     * old ones still fails.
     */
    private static void assertSameObjects(List<?> expected, List<?> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertSame(expected.get(i), actual.get(i));
        }
    }

    @Test
    public void committedRepopulateKeepsTheSurvivorsInTheDatacentersLists() throws Exception {
        // The counter before this test's run; that run is counted as runs + 1.
        long runs = PopulateHelper.getRefreshCounter();
        VDatacenter datacenter = vf.getVCenter(VCENTER).getDatacenter("Lab-DC");
        List<?> hosts = datacenter.getHosts();
        List<?> guests = datacenter.getGuests();

        assertTrue(helper.startRepopulate());
        awaitRuns(runs + 1);

        // A committed run keeps the very datacenter object and the same host and guest instances,
        // in the same order.
        assertSame(datacenter, vf.getVCenter(VCENTER).getDatacenter("Lab-DC"));
        assertSameObjects(hosts, datacenter.getHosts());
        assertSameObjects(guests, datacenter.getGuests());
    }

    @Test
    public void cancelledRepopulateIsNotCommitted() throws Exception {
        long runs = PopulateHelper.getRefreshCounter();
        List<?> datacenters = vf.getVCenter(VCENTER).getDatacenters();
        List<?> hosts = vf.getVCenter(VCENTER).getDatacenter("Lab-DC").getHosts();
        // With 1000 ms of latency the run is still listing datacenters when the cancel comes 300
        // ms later.
        setLatency(1000);
        try {
            assertTrue(helper.startRepopulate());
            Thread.sleep(300);
            helper.cancelPopulate();
            // A cancelled run still raises the counter by one, which is how the wait knows it has
            // ended.
            awaitRuns(runs + 1);
        } finally {
            // Reset in finally so a failed assertion does not leave later tests running slowly.
            setLatency(0);
        }
        // Nothing from the dropped run reaches the cache: both lists hold the same instances as
        // before.
        assertSameObjects(datacenters, vf.getVCenter(VCENTER).getDatacenters());
        assertSameObjects(hosts, vf.getVCenter(VCENTER).getDatacenter("Lab-DC").getHosts());
    }

    @Test
    public void diskPresentedToAVCenterHostIsFoundByARescanAndTakesADatastore() throws Exception {
        // on the device: no array is configured, so the array caches hold none
        StubArray array = P10000ArrayFactory.getInstance().getArray("1301234");
        CachedVHostImpl esx01 = vf.getVHost(VCENTER, "host-11");
        // The single host port that the disk is presented to and that the rescan covers.
        List<WWN> ports = Collections.singletonList(WWN.parse("10000000C9A00001"));
        Map<ArrayDiskAttribute, List<String>> newDisk = new HashMap<ArrayDiskAttribute, List<String>>();
        newDisk.put(ArrayDiskAttribute.STORAGE_POOL_ID, Collections.singletonList("3PAR-CPG-FC-R5"));
        newDisk.put(ArrayDiskAttribute.REQUESTED_CAPACITY, Collections.singletonList("2048"));
        List<? extends ArrayDisk> created = array.createDisks(Collections.singletonList(newDisk));
        // Presented as LUN 11 to that port.
        array.present(ports, created, Collections.singletonList(11L));
        // The host names its disks "naa." followed by the lower-cased LUN WWN, so this is the id
        // the rescan has to return.
        String lunId = "naa." + created.get(0).queryAttributes(Collections.singletonList(ArrayDiskAttribute.LUN_WWN))
                .get(ArrayDiskAttribute.LUN_WWN).get(0).toLowerCase();
        // The host's disks before the rescan, kept so the final rescan can be compared against
        // them.
        List<String> hostDisks = diskIds(esx01.getAllPhysicalDisks());

        VPhysicalDisk found = null;
        // rescanHBAs returns the disks it found behind the given ports; the loop keeps the one
        // whose id matches.
        for (VPhysicalDisk disk : esx01.rescanHBAs(ports)) {
            if (disk.getDiskId().equals(lunId)) {
                found = disk;
            }
        }
        assertNotNull("the rescan found no " + lunId, found);
        // the host's disks behind its other ports stay
        List<String> rescanned = diskIds(esx01.getAllPhysicalDisks());
        assertTrue(rescanned.containsAll(hostDisks) && rescanned.contains(lunId));
        List<VDatastore> datastores = esx01.createDatastores(Collections.singletonList("ds-rescan"),
                Collections.singletonList(found), "5");

        assertEquals("ds-rescan", datastores.get(0).getName());
        VPresentation path = datastores.get(0).getPhysicalDisks().get(0).getPresentations().get(0);
        // the target of the 3PAR port that the host's other 3PAR LUN is reached through
        assertEquals("vmhba1:C0:T5:L11", path.getName());
        // The array port, host port and LUN that the host reports resolve on the array to the
        // created disk, tying the host's view to the array's.
        assertEquals(created.get(0), array.getPath(path.getArrayPortWWN(), path.getHostPortWWN(), path.getLUNNumber())
                .getArrayDisk());

        // Unpresenting and rescanning again must leave exactly the earlier disk ids, in the same
        // order.
        array.unpresent(ports, created);
        esx01.rescanHBAs(ports);
        assertEquals(hostDisks, diskIds(esx01.getAllPhysicalDisks()));
    }

    private static List<String> diskIds(List<? extends VPhysicalDisk> disks) {
        List<String> ids = new ArrayList<String>();
        for (VPhysicalDisk disk : disks) {
            ids.add(disk.getDiskId());
        }
        return ids;
    }

    @Test
    public void failedPopulateEndsCanceledAndStopsItsClock() throws Exception {
        // Started directly, not through the helper; the anonymous populate throws at once with an
        // empty identifier list.
        PopulateThread failing = new PopulateThread(Collections.<String>emptyList()) {
            @Override
            protected void populate() {
                throw new IllegalStateException("the inventory cannot be read");
            }
        };
        failing.start();
        failing.join();
        // A populate that throws ends in CANCELED.
        assertEquals(PopulateState.CANCELED, failing.getPopulateState());
        long elapsed = failing.getElapsedTime();
        Thread.sleep(50);
        // The elapsed time read 50 ms after the end must be unchanged, so the clock stopped when
        // the thread ended.
        assertEquals(elapsed, failing.getElapsedTime());
    }

    @Test
    public void restartedRepopulateRunsAndIsCommitted() throws Exception {
        long runs = PopulateHelper.getRefreshCounter();
        setLatency(1000);
        try {
            assertTrue(helper.startRepopulate());
            Thread.sleep(300);
            // Taken before the restart, so the completion time checked below has to come from the
            // restarted run.
            Date restart = new Date();
            assertTrue(helper.restartPopulate());
            // The first ended run is the one the restart abandoned; the restarted run is still
            // going, so isRepopulating stays true.
            awaitRuns(runs + 1);
            assertTrue(helper.getPopulateInfo().isRepopulating());
            // The restarted run ends as runs + 2 and is committed.
            awaitRuns(runs + 2);
            assertFalse(helper.getPopulateInfo().isRepopulating());
            assertFalse(helper.getPopulateInfo().getLastPopulateCompletionTime().before(restart));
        } finally {
            setLatency(0);
        }
        // After the commit the factory holds no pending repopulate factory.
        assertNull(vf.getRepopulateFactory());
    }
}
