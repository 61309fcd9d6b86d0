/*
 * Checks that entries written to the v1 log file can be parsed back from it. Each test points the
 * process-wide ProgramDirectory system property at a new temporary folder. It then writes entries,
 * either through LoggingHelper after DefaultJ2EEMain.initializeLogging or through two separate
 * LogImpl instances. Finally it parses every line of the one .log file below that folder's logs
 * subdirectory with LogEntryImpl.restoreFromString. logLines is the shared reader, and it also
 * asserts that exactly one log file exists. The property is not cleared afterwards, so later code
 * in the same JVM still sees it.
 */
package com.hp.asi.core.impl.logging.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.logging.LogEntry;
import com.hp.asi.core.util.DefaultJ2EEMain;
import com.hp.asi.core.util.LoggingHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An entry logged through {@link LoggingHelper} after the default start of logging is read back from the
 * v1 log file by {@link LogEntryImpl#restoreFromString(String)}.
 */
public class LoggingHelperReadBackTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void entryLoggedThroughLoggingHelperIsReadBackFromTheLogFile() throws Exception {
        File programDir = temp.newFolder("program");
        // Set before logging starts, because the log file is looked for under this directory's
        // logs subfolder. The folder is new, so any log file found there was written during this
        // test.
        System.setProperty("ProgramDirectory", programDir.getAbsolutePath());

        DefaultJ2EEMain.initializeLogging();
        // nanoTime makes the title unique, so the loop below can pick this entry out from any
        // other line that logging wrote.
        String title = "Read back " + System.nanoTime();
        // The newline, tab and backslash check that the entry survives a format of one line per
        // entry. readAllLines splits at newlines, so an unencoded newline would cut the entry in
        // two and restoreFromString could not read either half.
        String description = "first line\n\tsecond line with a \\ backslash";
        LoggingHelper.log(Severity.WARNING, title, description, null);

        LogEntry found = null;
        for (String line : logLines(new File(programDir, "logs"))) {
            LogEntry entry = LogEntryImpl.restoreFromString(line);
            // Every line must parse, not only the one under test. A null from restoreFromString
            // marks a line it could not read.
            assertNotNull("unreadable line: " + line, entry);
            // When several lines match, the last one wins. With a unique title there should be
            // only one.
            if (title.equals(entry.getTitle())) {
                found = entry;
            }
        }
        assertNotNull("entry not found in the v1 log", found);
        assertEquals(Severity.WARNING, found.getSeverity());
        assertEquals(title, found.getTitle());
        assertEquals(description, found.getDescription());
    }

    @Test
    public void aNewStartContinuesTheLastLogFile() throws Exception {
        File programDir = temp.newFolder("restart");
        System.setProperty("ProgramDirectory", programDir.getAbsolutePath());

        // Each new LogImpl acts as a separate start writing into the same program directory. The
        // first entry has no debug text and the second passes some.
        new LogImpl().addEntry(Severity.INFORMATION, null, null, "first start", "one", null);
        new LogImpl().addEntry(Severity.ERROR, null, null, "second start", "two", "debug");

        // logLines fails unless both starts wrote to the one log file.
        List<String> lines = logLines(new File(programDir, "logs"));
        // Exactly two lines, so neither start wrote lines of its own besides these entries.
        assertEquals(2, lines.size());
        // File order follows write order, so the second start's entry is the last line.
        assertEquals("second start", LogEntryImpl.restoreFromString(lines.get(1)).getTitle());
        // The second start numbers its first entry after the last one in the file.
        assertEquals(1, LogEntryImpl.restoreFromString(lines.get(0)).getEntryNumber());
        assertEquals(2, LogEntryImpl.restoreFromString(lines.get(1)).getEntryNumber());
    }

    /**
     * All lines of all log files below the given directory.
     */
    private static List<String> logLines(File logsDir) throws Exception {
        // walk descends into subdirectories and holds the directory open, so the stream is closed
        // by try-with-resources.
        try (Stream<Path> files = Files.walk(logsDir.toPath())) {
            List<Path> logFiles = files.filter(p -> p.toString().endsWith(".log")).collect(Collectors.toList());
            // Fails when the entries went to more than one file or to none. The file list is the
            // message, so a failure shows which files were found.
            assertEquals("log files: " + logFiles, 1, logFiles.size());
            return Files.readAllLines(logFiles.get(0));
        }
    }
}
