/*
 * Builds a fresh repository directory for each test and drives RepositoryFactoryImpl through the
 * public factory calls. createRepository copies the definitions file from program/configuration
 * into a temporary folder, splices in one extra job type, and opens a factory on it. The helpers
 * build on one another: addHost makes a host, addConfiguration refers to that host, and addJob
 * refers to that configuration. To check persistence, a test opens a second factory on the same
 * directory, replaces rf with it, and compares the objects created earlier with what the new
 * instance loads from disk.
 */
package com.hp.asi.core.impl.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.common.Progress;
import com.hp.asi.core.api.repository.AlreadyModifiedException;
import com.hp.asi.core.api.repository.NotRemovableException;
import com.hp.asi.core.api.repository.RepositoryConfiguration;
import com.hp.asi.core.api.repository.RepositoryConfigurationType;
import com.hp.asi.core.api.repository.RepositoryConfigurationTypeParameter;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryEntityTypeParameter;
import com.hp.asi.core.api.repository.RepositoryJob;
import com.hp.asi.core.api.repository.RepositoryJobStep;
import com.hp.asi.core.api.repository.RepositoryJobType;
import com.hp.asi.core.api.repository.RepositoryJobTypeStep;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on: what is stored survives a restart, names are unique and
 * truncated, a stale update is refused, and what is still used cannot be removed. Each
 * repository reads the shipped definitions, plus one job type, from a temporary directory.
 */
public class RepositoryFactoryImplTest {

    /**
     * Replaces the closing </definitions> tag of the shipped file, so it must end with that tag to
     * keep the document well formed. It adds a job type named Copy for the SAP Full System Copy
     * configuration type, with two steps, and the second step needs user intervention. addJob
     * inserts a user exit between the two steps, which is why a stored job has three steps.
     */
    private static final String JOB_TYPE = "<jobType name=\"Copy\" configurationType=\"SAP Full System Copy\">"
            + "<step name=\"Prepare\" workflowFactory=\"NONE\" workflow=\"prepare\"/>"
            + "<step name=\"Finish\" workflowFactory=\"NONE\" workflow=\"finish\" userIntervention=\"true\"/>"
            + "</jobType></definitions>";

    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so no repository
     * content carries over from one test to the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Kept so that a test can open a second factory on the same files to simulate a restart.
     */
    private File directory;
    /**
     * Tests reassign this after a restart, and the helpers always read the current value, so they
     * work against whichever factory was opened last.
     */
    private RepositoryFactoryImpl rf;

    @Before
    public void createRepository() throws Exception {
        directory = temp.newFolder("configuration");
        // The path is relative to the working directory, so the test has to run from the project
        // root for the shipped definitions to be found.
        String definitions = new String(Files.readAllBytes(Paths.get("program", "configuration",
                RepositoryFactoryImpl.DEFINITIONS_FILE)), StandardCharsets.UTF_8);
        // Written under the file name the factory constant names, in UTF-8, with JOB_TYPE taking
        // the place of the closing tag.
        Files.write(new File(directory, RepositoryFactoryImpl.DEFINITIONS_FILE).toPath(),
                definitions.replace("</definitions>", JOB_TYPE).getBytes(StandardCharsets.UTF_8));
        // The constructor loads the repository from the directory; every test starts from this
        // state.
        rf = new RepositoryFactoryImpl(directory);
    }

    @Test
    public void whatIsAddedSurvivesARestart() throws Exception {
        // A repository in which no duration has been recorded reports -1.
        assertEquals(-1, rf.getMostRecentDuration());
        RepositoryEntity host = addHost("host1", Arrays.<Object>asList("host1.example"));
        // The identifier list holds a null element on purpose, so the test can check that a null
        // value is stored and read back in its place.
        RepositoryEntity array = rf.addEntity("array1", "", rf.getEntityTypeByName("Storage Array"),
                params(rf.getEntityTypeByName("Storage Array"), "Unique Identifier", Arrays.<Object>asList("SN1", null)));
        RepositoryConfiguration configuration = addConfiguration("copy1", host);
        RepositoryJob job = addJob("job1", configuration, host);
        job.addJobData("key", "value");
        // Ids take the form ClassName_number, so the array index is the part after the first
        // underscore; an id of RepositoryEntityImpl_7 would give 7.
        int arrayIndex = Integer.parseInt(array.getId().split("_")[1]);
        // Only pool-1 is authorized explicitly; pool-2 is left unset for the checks after the
        // restart.
        rf.setStorageAuthorization(arrayIndex, "pool-1", ArrayPoolAccess.READ_WRITE);
        rf.updateMostRecentDuration(4711);
        // The step is changed after the job was added, so the restart also shows whether later
        // changes to a step are written out.
        job.getJobSteps().get(0).setFlowId("flow-1");
        job.getJobSteps().get(0).setStatusInfo(Progress.COMPLETED, new Date(1000), new Date(2000), "done");

        // The new factory sees only what the first one wrote to disk, and no explicit save call
        // was made, so every value asserted below must have been persisted by the calls above.
        rf = new RepositoryFactoryImpl(directory);

        RepositoryConfiguration storedConfiguration = rf.getConfigurationByName("copy1");
        assertEquals(configuration.getId(), storedConfiguration.getId());
        assertEquals(configuration.getTimestamp(), storedConfiguration.getTimestamp());
        assertEquals(Arrays.asList("TSID"), storedConfiguration.getParameter("Target SAP CI/DB SID").getValues());
        assertEquals(host, storedConfiguration.getParameter("Target SAP CI/DB Host").getEntities().get(0));
        // assertEquals would pass for an equal copy; assertSame proves that the loaded
        // configuration points to the exact host object the new factory holds.
        assertSame(rf.getEntity(host.getId()), storedConfiguration.getParameter("Target SAP CI/DB Host").getEntities().get(0));
        assertEquals(Arrays.asList("SN1", null), rf.getEntity(array.getId()).getParameter("Unique Identifier").getValues());

        RepositoryJob storedJob = rf.getJobByName("job1");
        assertEquals(storedConfiguration, storedJob.getConfiguration());
        assertEquals("value", storedJob.getJobData().get("key"));
        List<? extends RepositoryJobStep> steps = storedJob.getJobSteps();
        // The two steps of the job type plus the user exit that addJob inserted at index 1.
        assertEquals(3, steps.size());
        assertEquals(Arrays.asList("Prepare", "exit1", "Finish"),
                Arrays.asList(steps.get(0).getName(), steps.get(1).getName(), steps.get(2).getName()));
        assertEquals(Progress.COMPLETED, steps.get(0).getStatus());
        assertEquals("flow-1", steps.get(0).getFlowId());
        assertEquals("done", steps.get(0).getMessage());
        // The second step has sequence number 2, so the numbering starts at 1.
        assertEquals(2, steps.get(1).getSequenceNumber());
        assertEquals("echo hi", steps.get(1).getUserExit().getCommand());
        assertEquals(host, steps.get(1).getUserExit().getHost());
        // Arrays.equals compares the byte contents, whereas assertEquals on two arrays would
        // compare only their references.
        assertTrue(Arrays.equals(new byte[] { 1, 2 }, steps.get(1).getUserExit().getFileContent().get("f")));
        assertSame(steps.get(1).getUserExit(), rf.getUserExit(steps.get(1).getUserExit().getId()));
        assertSame(steps.get(2), rf.getJobStep(steps.get(2).getId()));

        assertEquals(ArrayPoolAccess.READ_WRITE, rf.getStorageAuthorization(arrayIndex, "pool-1"));
        // pool-2 was never authorized, yet it answers READ_ONLY; getStorageArrayPoolAccess lists
        // only pools that were set explicitly.
        assertEquals(ArrayPoolAccess.READ_ONLY, rf.getStorageAuthorization(arrayIndex, "pool-2"));
        assertEquals(Collections.singletonMap("pool-1", ArrayPoolAccess.READ_WRITE), rf.getStorageArrayPoolAccess(arrayIndex));
        // An index with no stored array gives an empty map rather than null.
        assertEquals(Collections.emptyMap(), rf.getStorageArrayPoolAccess(arrayIndex + 1000));
        assertEquals(4711, rf.getMostRecentDuration());
        // Only one Storage Array entity was added, so the count is 1.
        assertEquals(1, rf.getArrayCount());
    }

    @Test
    public void namesAreUniqueAndTruncated() throws Exception {
        RepositoryEntity host = addHost("host1", Arrays.<Object>asList("host1"));
        RepositoryConfiguration configuration = addConfiguration("copy1", host);
        addJob("job1", configuration, host);
        // Adding a configuration, job or entity under a name already in use throws
        // NotUniqueException.
        try {
            addConfiguration("copy1", host);
            fail("duplicate configuration name");
        } catch (NotUniqueException expected) {
        }
        try {
            addJob("job1", configuration, host);
            fail("duplicate job name");
        } catch (NotUniqueException expected) {
        }
        try {
            addHost("host1", Arrays.<Object>asList("other"));
            fail("duplicate entity name");
        } catch (NotUniqueException expected) {
        }
        // An entity of another type, Virtual Host, may reuse the name host1 without an exception.
        rf.addEntity("host1", "", rf.getEntityTypeByName("Virtual Host"), params(rf.getEntityTypeByName("Virtual Host"),
                "HostName", Arrays.<Object>asList("host1")));

        // A 300-character name is stored cut down to its first 255 characters, which is the value
        // getMaxNameLength reports.
        char[] longName = new char[300];
        Arrays.fill(longName, 'n');
        RepositoryEntity longHost = addHost(new String(longName), Arrays.<Object>asList("long"));
        assertEquals(new String(longName, 0, 255), longHost.getName());
        assertEquals(255, rf.getMaxNameLength());
        // Uniqueness is checked after truncation: a 264-character name (255 n's followed by
        // "different") collides with the stored one.
        try {
            addHost(new String(longName, 0, 255) + "different", Arrays.<Object>asList("long"));
            fail("a name equal to a stored one once truncated");
        } catch (NotUniqueException expected) {
        }
    }

    @Test
    public void updateConfigurationRefusesAStaleTimestampAndChangesOnlyWhatIsSent() throws Exception {
        RepositoryEntity host = addHost("host1", Arrays.<Object>asList("host1"));
        RepositoryConfiguration configuration = addConfiguration("copy1", host);
        // This timestamp is passed to updateConfiguration as the version that was read; an update
        // succeeds only while it still matches.
        Date read = configuration.getTimestamp();
        RepositoryConfigurationType type = configuration.getType();

        // Only the admin username is sent, yet the SID and host keep their values afterwards, so
        // parameters left out of the map stay unchanged.
        rf.updateConfiguration(configuration, read, "copy2", "changed",
                params(type, "Target SAP Admin Username", Arrays.<Object>asList("admin2")));
        assertEquals("copy2", configuration.getName());
        assertEquals(Arrays.asList("admin2"), configuration.getParameter("Target SAP Admin Username").getValues());
        assertEquals(Arrays.asList("TSID"), configuration.getParameter("Target SAP CI/DB SID").getValues());
        assertEquals(host, configuration.getParameter("Target SAP CI/DB Host").getEntities().get(0));
        // A successful update moves the timestamp forward, which is what makes the old value
        // stale.
        assertTrue(configuration.getTimestamp().after(read));

        // Reusing the timestamp from before the first update throws AlreadyModifiedException, and
        // the checks below show that neither the name nor the SID changed.
        try {
            rf.updateConfiguration(configuration, read, "copy3", "", params(type, "Target SAP CI/DB SID",
                    Arrays.<Object>asList("X")));
            fail("stale timestamp");
        } catch (AlreadyModifiedException expected) {
        }
        assertEquals("copy2", configuration.getName());
        assertEquals(Arrays.asList("TSID"), configuration.getParameter("Target SAP CI/DB SID").getValues());
    }

    @Test
    public void whatIsStillUsedCannotBeRemoved() throws Exception {
        // host is referenced only by the ci entity's Host parameter, while the configuration and
        // job use the other host, so the checks separate a reference from another entity from a
        // reference from a configuration.
        RepositoryEntity host = addHost("host1", Arrays.<Object>asList("host1"));
        RepositoryEntity unused = addHost("host2", Arrays.<Object>asList("host2"));
        RepositoryEntityType ciType = rf.getEntityTypeByName("SAP Central Instance");
        RepositoryEntity ci = rf.addEntity("ci", "", ciType, params(ciType, "Host", Arrays.<Object>asList(host)));
        RepositoryConfiguration configuration = addConfiguration("copy1", unused);
        RepositoryJob job = addJob("job1", configuration, unused);

        try {
            // A configuration that a job still uses cannot be removed.
            rf.removeConfiguraton(configuration);
            fail("configuration used by a job");
        } catch (NotRemovableException expected) {
        }
        // An entity referenced by another entity reports itself as not removable, and removeEntity
        // refuses it too.
        assertFalse(rf.isEntityRemovable(host));
        try {
            rf.removeEntity(host);
            fail("entity referenced by another entity");
        } catch (NotRemovableException expected) {
        }
        // A job whose status is IN_PROGRESS cannot be removed.
        job.setStatusInfo(Progress.IN_PROGRESS, new Date(), null);
        try {
            rf.removeJob(job);
            fail("running job");
        } catch (NotRemovableException expected) {
        }

        // The job is completed with its original start time, after which removal succeeds.
        job.setStatusInfo(Progress.COMPLETED, job.getStartTime(), new Date());
        // Removal follows the dependencies: the job before its configuration, the ci entity before
        // the host it refers to, and the other host last, after the configuration and job that
        // used it.
        rf.removeJob(job);
        rf.removeConfiguraton(configuration);
        rf.removeEntity(ci);
        rf.removeEntity(host);
        rf.removeEntity(unused);
        // After a restart, nothing removed comes back.
        rf = new RepositoryFactoryImpl(directory);
        assertTrue(rf.getAllJobs().isEmpty());
        assertTrue(rf.getAllConfigurations().isEmpty());
        assertTrue(rf.getAllEntities().isEmpty());
    }

    @Test
    public void lookUpsTakeTheFormsTheCallersPass() throws Exception {
        RepositoryEntity host = addHost("host1", Arrays.<Object>asList("host1.example"));
        Map<String, Object> filter = new HashMap<String, Object>();
        filter.put("HostName", "host1.example");
        // getEntity takes a type name and a map from parameter name to value; a lookup under Host
        // finds the entity that was added as a Physical Host.
        assertEquals(host, rf.getEntity("Host", filter));
        assertEquals(Arrays.asList(host), rf.getEntities("Physical Host", filter));
        // The same filter under Virtual Host matches nothing.
        assertTrue(rf.getEntities("Virtual Host", filter).isEmpty());
        filter.put("HostName", null);
        // A null value in the filter matches no entity, and getEntity returns null.
        assertNull(rf.getEntity("Host", filter));

        RepositoryEntityType type = rf.getEntityTypeByName("Physical Host");
        // getEntityType accepts either the type name or the type id and returns the same instance
        // for both.
        assertSame(type, rf.getEntityType("Physical Host"));
        assertSame(type, rf.getEntityType(type.getId()));
        assertTrue(type.getId().startsWith("RepositoryEntityTypeImpl_"));
        assertTrue(host.getId().startsWith("RepositoryEntityImpl_"));

        List<String> queryClasses = new ArrayList<String>();
        for (RepositoryEntityType entityType : rf.getAllEntityTypes()) {
            for (com.hp.asi.core.api.repository.RepositoryQuery query : rf.getQueries(entityType)) {
                assertSame(query, rf.getQuery(query.getId()));
                // The query class is loaded without being initialized, and getMethod throws unless
                // the class has a public getInstance method.
                Class.forName(query.getQueryClass(), false, getClass().getClassLoader()).getMethod("getInstance");
                queryClasses.add(query.getQueryClass());
            }
        }
        // All the entity types together declare 11 queries.
        assertEquals(11, queryClasses.size());

        RepositoryConfigurationType clone = rf.getConfigurationTypeByName("Clone VM");
        // Configuration types have super types; Clone VM inherits from VMWare Provisioning.
        assertEquals("VMWare Provisioning", clone.getSuperType().getName());
        assertFalse(clone.getParameter("User Session Key").isUserInput());
        // This type sits at least two levels deep in the hierarchy.
        assertNotNull(rf.getConfigurationTypeByName("SAP Full System Copy Configuration").getSuperType().getSuperType());
    }

    /**
     * The name argument is the entity's name, separate from the HostName parameter, and a name
     * already taken throws NotUniqueException.
     */
    private RepositoryEntity addHost(String name, List<Object> hostName) throws NotUniqueException {
        RepositoryEntityType type = rf.getEntityTypeByName("Physical Host");
        Map<RepositoryEntityTypeParameter, List<Object>> parameters = params(type, "HostName", hostName);
        parameters.put(type.getParameter("Admin Username"), Arrays.<Object>asList("root"));
        return rf.addEntity(name, "a host", type, parameters);
    }

    /**
     * The tests compare what they read back against the values filled in here: TSID as the SID,
     * the given host, and admin as the username.
     */
    private RepositoryConfiguration addConfiguration(String name, RepositoryEntity host) throws NotUniqueException {
        RepositoryConfigurationType type = rf.getConfigurationTypeByName("SAP Full System Copy Configuration");
        Map<RepositoryConfigurationTypeParameter, List<Object>> parameters = params(type, "Target SAP CI/DB SID",
                Arrays.<Object>asList("TSID"));
        parameters.put(type.getParameter("Target SAP CI/DB Host"), Arrays.<Object>asList(host));
        parameters.put(type.getParameter("Target SAP Admin Username"), Arrays.<Object>asList("admin"));
        return rf.addConfiguration(name, "", type, parameters);
    }

    /**
     * A job of the test job type with a user exit on the host between its two steps.
     */
    private RepositoryJob addJob(String name, RepositoryConfiguration configuration, RepositoryEntity host)
            throws NotUniqueException {
        RepositoryJobType type = rf.getJobTypeByName("Copy");
        // A new ArrayList lets the user exit be inserted without changing the list that
        // getJobTypeSteps returned.
        List<RepositoryJobTypeStep> steps = new ArrayList<RepositoryJobTypeStep>(rf.getJobTypeSteps(type));
        // The user exit is named exit1 and runs "echo hi" as root on the host, with a file f
        // holding two bytes; whatIsAddedSurvivesARestart reads these back.
        steps.add(1, rf.getUserExitType(null, "exit1", "", host.getId(), "echo hi", "root", "pw", false,
                Collections.singletonMap("f", new byte[] { 1, 2 })));
        return rf.addJob(name, "", type, configuration, steps);
    }

    /**
     * Returns a mutable map with one entry so that callers can put further parameters into it.
     */
    private static Map<RepositoryEntityTypeParameter, List<Object>> params(RepositoryEntityType type, String name,
            List<Object> values) {
        Map<RepositoryEntityTypeParameter, List<Object>> parameters = new HashMap<RepositoryEntityTypeParameter, List<Object>>();
        parameters.put(type.getParameter(name), values);
        return parameters;
    }

    /**
     * The same helper for configuration types, whose parameter key type differs.
     */
    private static Map<RepositoryConfigurationTypeParameter, List<Object>> params(RepositoryConfigurationType type,
            String name, List<Object> values) {
        Map<RepositoryConfigurationTypeParameter, List<Object>> parameters = new HashMap<RepositoryConfigurationTypeParameter, List<Object>>();
        parameters.put(type.getParameter(name), values);
        return parameters;
    }
}
