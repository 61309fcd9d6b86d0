/*
 * Builds a CachedArrayFactoryImpl over the singleton stub factories and checks three things: disks
 * provisioned through the cache are held as one object per disk, clone steps do not add
 * duplicates, and a repopulate reports disks created on the device behind the cache's back. Each
 * test creates a fresh cache, but the stub factory and its arrays are shared across the JVM, so
 * device changes persist. For that reason the counts are read at the start of a test instead of
 * being fixed, except in the first test. Listener events are collected in blocking queues and
 * awaited with timeouts.
 */
package com.hp.asi.core.impl.array.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hp.asi.core.api.array.ArrayChangeEvent;
import com.hp.asi.core.api.array.ArrayChangeListener;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayDiskPresentationPath;
import com.hp.asi.core.api.array.ArrayStoragePool;
import com.hp.asi.core.api.array.attributes.ArrayDiskAttribute;
import com.hp.asi.core.api.array.enums.ArrayEventType;
import com.hp.asi.core.api.array.enums.ArrayReplicationType;
import com.hp.asi.core.api.array.enums.ObjectType;
import com.hp.asi.core.api.common.WWN;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.stubs.array.EVAArrayFactory;
import com.hp.asi.stubs.array.MSAArrayFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cache over the array stand-ins, as the start registers it (new CachedArrayFactoryImpl(standIn)),
 * in this JVM: provisioning through the cache and change events after a repopulate. The arrays
 * are those of stubs/inventory/arrays.xml.
 */
public class CachedArrayFactoryImplTest {

    /**
     * Array identifiers passed to getArray on the cache and on the stub factory.
     */
    private static final String MSA = "2S6021E012";
    private static final String EVA = "50001FE15000A1B0";

    @BeforeClass
    public static void startLogging() throws Exception {
        RemoteTestHost.startLogging();
    }

    /**
     * Builds one disk request: each attribute maps to a single-value list, and the capacity is the
     * decimal string of sizeMB, so 1024 becomes "1024".
     */
    private static Map<ArrayDiskAttribute, List<String>> newDisk(String pool, String name, long sizeMB) {
        Map<ArrayDiskAttribute, List<String>> attributes = new HashMap<ArrayDiskAttribute, List<String>>();
        attributes.put(ArrayDiskAttribute.STORAGE_POOL_ID, Collections.singletonList(pool));
        attributes.put(ArrayDiskAttribute.DISK_NAME, Collections.singletonList(name));
        attributes.put(ArrayDiskAttribute.REQUESTED_CAPACITY, Collections.singletonList(Long.toString(sizeMB)));
        return attributes;
    }

    @Test
    public void createdAndPresentedDiskIsCachedAndDeletedDiskIsGone() throws Exception {
        CachedArrayFactoryImpl factory = new CachedArrayFactoryImpl(MSAArrayFactory.getInstance());
        CachedArrayImpl array = factory.getArray(MSA);
        WWN host = WWN.parse("10000000C9A00001");
        // Fixed expectations: one disk and no paths for this host port, so the MSA array must be
        // in its inventory state when the test starts.
        assertEquals(1, array.getArrayDisks().size());
        assertTrue(array.getHostPaths(Collections.singletonList(host)).isEmpty());

        List<? extends ArrayDisk> created = array.createDisks(
                Collections.singletonList(newDisk("MSA-VD01", "cache-test", 1024)));
        assertEquals(1, created.size());
        ArrayDisk disk = created.get(0);
        // Host ports, disks and LUNs are given as lists; here one port, one disk and LUN 20.
        array.present(Collections.singletonList(host), created, Collections.singletonList(20L));

        assertTrue(array.getArrayDisks().contains(disk));
        // Lookup by identifier returns the instance that createDisks returned, not a copy.
        assertSame(disk, array.getArrayDisk(disk.getIdentifier()));
        assertEquals("cache-test", disk.getDiskDisplayName());
        // TOTAL_CAPACITY reports the requested 1024 as a string.
        assertEquals(Arrays.asList("1024"),
                disk.queryAttributes(Collections.singletonList(ArrayDiskAttribute.TOTAL_CAPACITY))
                        .get(ArrayDiskAttribute.TOTAL_CAPACITY));
        List<? extends ArrayDiskPresentationPath> paths = disk.getPresentationPaths();
        assertEquals(1, paths.size());
        ArrayDiskPresentationPath path = paths.get(0);
        assertEquals(host, path.getHostPortWWN());
        assertEquals(Long.valueOf(20), path.getLUN());
        assertEquals(WWN.parse("207000C0FF0A1B2C"), path.getArrayPortWWN());
        assertEquals(disk, path.getArrayDisk());
        assertEquals(Collections.singletonList(path), array.getHostPaths(Collections.singletonList(host)));
        // Asking for the same array port, host port and LUN returns the same path instance the
        // disk lists.
        assertSame(path, array.getPath(path.getArrayPortWWN(), host, 20));

        String id = disk.getIdentifier();
        // Unpresented before it is deleted; afterwards every lookup by disk, id, host port or path
        // comes back empty or null.
        array.unpresent(Collections.singletonList(host), created);
        // A null replication type is used for a plain disk; the clone test passes SNAPCLONE
        // instead.
        array.delete(created, null);

        assertFalse(array.getArrayDisks().contains(disk));
        assertNull(array.getArrayDisk(id));
        assertTrue(array.getHostPaths(Collections.singletonList(host)).isEmpty());
        assertNull(array.getPath(path.getArrayPortWWN(), host, 20));
    }

    @Test
    public void cloneStepsAndModifyKeepOneCachedDiskPerDisk() throws Exception {
        CachedArrayFactoryImpl factory = new CachedArrayFactoryImpl(EVAArrayFactory.getInstance());
        CachedArrayImpl array = factory.getArray(EVA);
        ArrayStoragePool pool = array.getStoragePool("EVA-DG1");
        // Counts are read now because disks created in other tests stay on the shared stub array.
        int disks = array.getArrayDisks().size();
        int poolDisks = pool.getArrayDisks().size();
        List<? extends ArrayDisk> sources = Collections.singletonList(array.getArrayDisk("EVA-VD-0002"));

        // each step below tells the cache of the clone (waitForSuspendSync: of the source)
        List<? extends ArrayDisk> clones = array.createClone(sources, ArrayReplicationType.SNAPCLONE, null);
        array.waitForCloneSync(sources, clones, ArrayReplicationType.SNAPCLONE);
        array.suspendClone(sources, clones, ArrayReplicationType.SNAPCLONE, null);
        array.postSuspendClone(sources, clones, ArrayReplicationType.SNAPCLONE);
        array.waitForSuspendSync(sources, ArrayReplicationType.SNAPCLONE);
        // After all five steps the array and the pool each hold exactly one more disk, so the
        // steps updated the clone's entry and did not add it again.
        assertEquals(disks + 1, array.getArrayDisks().size());
        assertEquals(poolDisks + 1, pool.getArrayDisks().size());

        Map<ArrayDiskAttribute, List<String>> comments = new HashMap<ArrayDiskAttribute, List<String>>();
        comments.put(ArrayDiskAttribute.COMMENTS, Collections.singletonList("point in time"));
        // modifyDisks returns the cached instance it was given, not a new object.
        assertSame(clones.get(0), array.modifyDisks(clones, Collections.singletonList(comments)).get(0));

        // Deleting with SNAPCLONE brings both counts back to where they started.
        array.delete(clones, ArrayReplicationType.SNAPCLONE);
        assertEquals(disks, array.getArrayDisks().size());
        assertEquals(poolDisks, pool.getArrayDisks().size());
    }

    @Test
    public void listenerHearsOfADiskAddedToTheArrayAfterARepopulate() throws Exception {
        CachedArrayFactoryImpl factory = new CachedArrayFactoryImpl(EVAArrayFactory.getInstance());
        // The count before the disk is created on the device, read through the cache.
        int disks = factory.getArray(EVA).getArrayDisks().size();
        final BlockingQueue<ArrayChangeEvent<?>> added = new LinkedBlockingQueue<ArrayChangeEvent<?>>();
        final BlockingQueue<ArrayChangeEvent<?>> processors = new LinkedBlockingQueue<ArrayChangeEvent<?>>();
        // Only ARRAY_DISK with DISK_NAME is listed, yet the test also waits for processor events
        // below.
        Map<ObjectType, List<Object>> interest = new HashMap<ObjectType, List<Object>>();
        interest.put(ObjectType.ARRAY_DISK, Collections.<Object>singletonList(ArrayDiskAttribute.DISK_NAME));
        // Events are pushed into blocking queues so the test can wait up to 30 seconds for each
        // one with poll.
        factory.addArrayChangeListener(new ArrayChangeListener() {
            public void objectAdded(ArrayChangeEvent<?> event) {
                added.add(event);
            }
            public void objectModified(ArrayChangeEvent<?> event) {
                if (event.getObjectType() == ObjectType.ARRAY_PROCESSOR) {
                    processors.add(event);
                }
            }
            public void objectRemoved(ArrayChangeEvent<?> event) {
            }
            public void objectException(ArrayChangeEvent<?> event) {
            }
        }, interest);

        // on the device, past the cache
        ArrayDisk disk = EVAArrayFactory.getInstance().getArray(EVA)
                .createDisks(Collections.singletonList(newDisk("EVA-DG1", "added-outside", 2048))).get(0);
        // A disk created on the device without going through the cache stays invisible to it until
        // a repopulate.
        assertEquals(disks, factory.getArray(EVA).getArrayDisks().size());

        // startRepopulate returns a second factory; EVA's disks are read through it so they are
        // loaded before commitRepopulate.
        CachedArrayFactoryImpl repopulate = factory.startRepopulate();
        repopulate.getArray(EVA).getArrayDisks();
        factory.commitRepopulate();

        ArrayChangeEvent<?> event = added.poll(30, TimeUnit.SECONDS);
        assertNotNull("no objectAdded event", event);
        assertEquals(ObjectType.ARRAY_DISK, event.getObjectType());
        assertEquals(ArrayEventType.ADD, event.getEventType());
        assertEquals(disk.getIdentifier(), event.getObjectIdentifier());
        assertEquals(EVA, event.getArrayIdentifier());
        // The added event carries the DISK_NAME asked for in the interest map, with the name given
        // at creation.
        assertEquals(Collections.singletonList("added-outside"),
                event.getModifiedAttributes().get(ArrayDiskAttribute.DISK_NAME));
        // After the commit the original factory reports the new disk as well.
        assertEquals(disks + 1, factory.getArray(EVA).getArrayDisks().size());
        // the processors were never asked for before the repopulate: all of them are new
        Set<String> processorIds = new TreeSet<String>();
        // Exactly two processor events are polled; a TreeSet makes the check independent of their
        // order.
        for (int i = 0; i < 2; i++) {
            ArrayChangeEvent<?> processor = processors.poll(30, TimeUnit.SECONDS);
            assertNotNull("no processor event", processor);
            assertEquals(ArrayEventType.ADD, processor.getEventType());
            processorIds.add(processor.getObjectIdentifier());
        }
        assertEquals(new TreeSet<String>(Arrays.asList("EVA-CTRL-A", "EVA-CTRL-B")), processorIds);
    }
}
