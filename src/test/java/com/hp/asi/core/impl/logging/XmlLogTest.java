/*
 * Checks the log from LogFactoryImpl by adding three entries and reading them back by time range.
 * Two of them are then deleted, one by identifier and one by entry object, and the one left is
 * read again. Every title starts with a tag built from System.nanoTime, and ours keeps only those
 * entries, because the log can hold entries other code added.
 */
package com.hp.asi.core.impl.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.asi.core.api.common.Severity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XML log returns the entries added for their time range and no longer returns them once deleted.
 */
public class XmlLogTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void entriesAreReturnedForTheirTimeRangeAndGoneAfterDelete() throws Exception {
        // Set before getInstance is called, pointing the program directory at a fresh temporary
        // folder.
        System.setProperty("ProgramDirectory", temp.newFolder("program").getAbsolutePath());
        LogImpl log = LogFactoryImpl.getInstance().getLog();
        String tag = "xml-" + System.nanoTime();

        Date start = new Date();
        log.addEntry(Severity.ERROR, "resource", "host", tag + " a", "description <a> & 'a'", "");
        log.addEntry(Severity.WARNING, "resource", "host", tag + " b", "description b", "debug b");
        log.addEntry(Severity.INFORMATION, "resource", "host", tag + " c", "", "");
        // One millisecond past the current time, so entries stamped in this very millisecond still
        // fall before end.
        Date end = new Date(System.currentTimeMillis() + 1);

        List<LogEntryImpl> entries = ours(log.getEntries(null, null, null, start, end, 100), tag);
        assertEquals(3, entries.size());
        assertEquals(Severity.ERROR, entries.get(0).getSeverity());
        assertEquals(tag + " a", entries.get(0).getTitle());
        // The characters <, & and ' must come back unchanged after the XML log stores them.
        assertEquals("description <a> & 'a'", entries.get(0).getDescription());
        assertEquals(Severity.WARNING, entries.get(1).getSeverity());
        assertEquals("debug b", entries.get(1).getDebugInfo());
        assertEquals(Severity.INFORMATION, entries.get(2).getSeverity());
        // A range that ends one millisecond before start holds none of this test's entries.
        assertTrue(ours(log.getEntries(null, null, null, new Date(start.getTime() - 60000),
            new Date(start.getTime() - 1), 100), tag).isEmpty());

        // Both deletion forms are exercised: by identifier here and by entry on the next line.
        log.deleteEntry(entries.get(0).getIdentifier());
        log.deleteEntry(entries.get(2));

        List<LogEntryImpl> left = ours(log.getEntries(null, null, null, start, end, 100), tag);
        assertEquals(1, left.size());
        assertEquals(tag + " b", left.get(0).getTitle());
    }

    /**
     * The entries whose title starts with this test's tag.
     */
    private static List<LogEntryImpl> ours(List<LogEntryImpl> entries, String tag) {
        List<LogEntryImpl> result = new ArrayList<LogEntryImpl>();
        for (LogEntryImpl entry : entries) {
            // Matching by prefix catches the titles "tag a", "tag b" and "tag c".
            if (entry.getTitle().startsWith(tag)) {
                result.add(entry);
            }
        }
        return result;
    }
}
