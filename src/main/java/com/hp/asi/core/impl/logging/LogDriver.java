/*
 * Exercises the shared log from main. It fills the log with 23 entries of four severities and
 * pages through them with getEntries and getMoreEntries over a one-hour window. It then deletes
 * entries singly, as a batch of identifiers and by a severity, resource, host and time filter,
 * printing what remains after each stage. The steps must run in this order, because later steps
 * use entries and identifiers captured from earlier pages.
 */
package com.hp.asi.core.impl.logging;

import com.hp.asi.core.api.common.Severity;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

/**
 * LogDriver is a test class for the LogImpl class. It tests various methods of the LogImpl class.
 * 
 * 
 */
public class LogDriver {

    /**
     * Test for the LogImpl class. A series of log entries are posted to the log. Using a severity list,
     * GetEntries and GetMoreEntries are called. In addition, Delete Entries and Get Entries methods are also
     * called, including deleting several entries at one time by severity, resource, host and time.
     */
    public static void main(String[] args) {

        // get a log base
        LogImpl log = LogFactoryImpl.getInstance().getLog();

        // Window from now to one hour ahead: started at 10:00, d1 is 10:00 and d2 is 11:00; the
        // queries below count on the entries added afterwards falling inside it.
        GregorianCalendar cal1 = new GregorianCalendar();
        GregorianCalendar cal2 = new GregorianCalendar();
        cal2.add(GregorianCalendar.HOUR_OF_DAY, 1);
        Date d1 = new Date(cal1.getTimeInMillis());
        Date d2 = new Date(cal2.getTimeInMillis());
        List<LogEntryImpl> logentries;
        String title = "This doc has no odd chars";
        String desc = "Debug Info: Try this line again in test";

        // Initialize the lists
        List<Severity> severity = new ArrayList<Severity>();
        // The resource and host lists each hold one empty string, matching the empty resource and
        // host that most entries are logged with.
        List<String> resource = new ArrayList<String>();
        List<String> hosts = new ArrayList<String>();
        // Initialize the Pattern List
        List<java.util.regex.Pattern> patterns = new ArrayList<java.util.regex.Pattern>();

        // add data to the host list
        if (hosts.add("")) {
            System.out.println("hosts[0]: " + hosts.get(0).toString());
        } else
            System.out.println("Error adding to Host List");

        if (resource.add("")) {
            System.out.println("resource[0]: " + resource.get(0).toString());
        } else
            System.out.println("Error adding to Resource List");

        // Order matters: index 0 is ERROR and index 1 is WARNING, and the filtered delete further
        // down takes index 0.
        if (severity.add(Severity.ERROR)) {
            System.out.println("severity[0]: " + severity.get(0).toString());
        } else
            System.out.println("Error adding ERROR to Severity List");
        if (severity.add(Severity.WARNING)) {
            System.out.println("severity[0]: " + severity.get(1).toString());
        } else
            System.out.println("Error adding WARNING to Severity List");
        if (severity.add(Severity.TRACE)) {
            System.out.println("severity[1]: " + severity.get(2).toString());
        } else
            System.out.println("Error adding TRACE to Severity List");
        if (severity.add(Severity.INFORMATION)) {
            System.out.println("severity[2]: " + severity.get(3).toString());
            System.out.println("");
        } else
            System.out.println("Error adding INFORMATION to Severity List");

        // Adds 23 entries. Some pass null or empty resource, host or text fields, and the last one
        // mixes tab, backslash, newline and carriage-return characters.
        log.addEntry(Severity.WARNING, "", null, null, "This WARNING doc has no odd chars", desc);
        log.addEntry(Severity.INFORMATION, "", "", "This INFORMATION server passed", "", "");
        log.addEntry(Severity.INFORMATION, "", "", "This INFORMATION server passed", title, desc);
        log.addEntry(Severity.ERROR, "", "", "This ERROR server passed", "", "");
        log.addEntry(Severity.ERROR, "", "", "This ERROR server passed", title, desc);
        log.addEntry(Severity.TRACE, "", "", "This TRACE server passed", "", "");
        log.addEntry(Severity.TRACE, "", "", "This TRACE server passed", title, desc);
        log.addEntry(Severity.WARNING, "", "", "This WARNING server passed", "", "");
        log.addEntry(Severity.WARNING, "", null, null, "This WARNING doc has no odd chars", desc);
        log.addEntry(Severity.ERROR, "", "", "", "", "There Z3894230is nothing to debug)");
        log.addEntry(Severity.TRACE, "", "", "third", "try again", "");
        log.addEntry(Severity.INFORMATION, "", "", "This INFORMATION server passed", "", "");
        log.addEntry(Severity.INFORMATION, "", "", "This INFORMATION server passed", title, desc);
        log.addEntry(Severity.ERROR, "", "", "This ERROR server passed", "", "");
        log.addEntry(Severity.ERROR, "", "", "This ERROR server passed", title, desc);
        log.addEntry(Severity.TRACE, "", "", "This TRACE server passed", "", "");
        log.addEntry(Severity.TRACE, "", "", "This TRACE server passed", title, desc);
        log.addEntry(Severity.WARNING, "", "", "This WARNING server passed", "", "");
        log.addEntry(Severity.WARNING, "", null, null, "This WARNING doc has no odd chars", desc);
        log.addEntry(Severity.ERROR, "", "", "", "", "There Z3894230is nothing to debug)");
        log.addEntry(Severity.TRACE, "", "", "third", "try again", "");
        log.addEntry(Severity.WARNING, "", "", "", "", "");
        log.addEntry(Severity.WARNING, null, null, "This is a test\t to find C:\\temp.\n Don't know if it works.", "Something's not right.", "Debug this.\r");

        // Testing GetEntries
        System.out.println("Start Time: " + d1.toString());
        System.out.println("End Time: " + d2.toString());

        // First page: at most 10 entries of any of the four severities within the window, with no
        // resource or host filter.
        logentries = log.getEntries(severity, null, null, d1, d2, 10);
        System.out.println("logentries size: " + logentries.size());
        List<String> identifiers = new ArrayList<String>();
        // The last entry of this page becomes the paging cursor, and the entry at index 1 is kept
        // for a later delete; both lookups throw IndexOutOfBoundsException if the page has fewer
        // than two entries.
        LogEntryImpl startIdentifier=logentries.get(logentries.size() - 1);
        LogEntryImpl StartEntry = logentries.get(1);
        for (LogEntryImpl curEntry : logentries) {
            identifiers.add(curEntry.getIdentifier());
            System.out.println("logentries: " + curEntry.toString());
        }

        // Testing GetMoreEntries
        logentries = log.getMoreEntries(severity, null, null, startIdentifier, d2, 10);
        // Throws if the second page is empty, since its last entry is needed as the next cursor.
        LogEntryImpl endIdentifier=logentries.get(logentries.size() - 1);

        for (LogEntryImpl curEntry : logentries) {
            System.out.println("logentries: " + curEntry.toString());
        }

        logentries = log.getMoreEntries(severity, null, null, endIdentifier.getIdentifier(), d2, 10);

        for (LogEntryImpl curEntry : logentries) {
            System.out.println("logentries: " + curEntry.toString());
        }

        // clear the delete list and write example values
        identifiers.clear();

        for (LogEntryImpl curEntry : logentries) {
            identifiers.add(curEntry.getIdentifier());
        }

        // Testing Delete Entry for one entry
        System.out.println("Deleting entry 1:");
        // Deletes the single entry returned by a one-entry query over the same window.
        log.deleteEntry(log.getEntries(severity, null, null, d1, d2, 1).get(0).getIdentifier());
        System.out.println("Deleting entry 10:");
        // Deletes the first page's last entry by its identifier string, then deletes the entry
        // kept from index 1 by passing the object.
        log.deleteEntry(startIdentifier.getIdentifier());
        System.out.println("Deleting first Entry:");
        log.deleteEntry(StartEntry);
        // Testing Delete Entries for several entries
        System.out.println("Deleting entries 19 - 25:");
        // Batch-deletes every identifier from the third page; if that page was empty, the list is
        // empty.
        log.deleteEntries(identifiers);

        // Make sure Get Entries doesn't show the deleted entries
        logentries = log.getEntries(severity, null, null, d1, d2, 50);
        for (LogEntryImpl curEntry : logentries) {
            System.out.println("logentries: " + curEntry.toString());
        }

        logentries = log.getEntries(severity, null, null, d1, d2, 50);
        for (LogEntryImpl curEntry : logentries) {
            System.out.println("logentries: " + curEntry.toString());
        }

        // Testing Delete entries for one host by severity, resource and time

        System.out.println("Deleting ALL entries for \n" + "   severity" + "=" + severity.get(1) + "\n   resource"
            + "=" + resource.get(0) + "\n   host" + "=" + hosts.get(0));
        // Filtered delete that passes ERROR, the empty resource and host strings, and the window
        // bounds.
        log.deleteEntries(severity.get(0), resource.get(0), hosts.get(0), d1, d2);

        // Make sure Get Entries don't show the deleted host
        logentries = log.getEntries(severity, null, null, d1, d2, 50);
        for (LogEntryImpl curEntry : logentries) {
            System.out.println("logentries: " + curEntry.toString());
        }

        System.out.println("\nUnit test for LogImpl Complete");

    }
}
