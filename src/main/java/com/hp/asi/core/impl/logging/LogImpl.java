package com.hp.asi.core.impl.logging;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.logging.Log;
import com.hp.asi.core.api.logging.LogEntry;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Class LogImpl.
 */
public class LogImpl implements Log {

	/** The project logs directory. */
	private static File projectLogsDir;

	/** The project logs dated directory. */
	private static File projectLogsDateDir;

	/** The entry number. */
	private static long entryNumber = 1;

	/** The Constant XML_LOG_ENTRY_VALUES. */
	private static final String[] XML_LOG_ENTRY_VALUES = { "entryNumber", "logTime", "severity", "logDate", "resource",
			"host", "title", "description", "debugInfo" };

	private static final String PROJECT = "Syscopy";

	private static final String XML_PROJECT_TAG = "SyscopyLog";
	
	/** The Constant XML_LOG_TAG. */
	private static final String XML_LOG_TAG = "LogEntry";

	/** The Constant LOG_EXT. */
	private static final String LOG_EXT = ".log";

	/** The Constant DTD_EXT. */
	private static final String DTD_EXT = ".dtd";

	/** The Constant OLD_EXT. */
	private static final String OLD_EXT = ".old";

	/** The Constant TEMP_FILE. */
	private static final String TEMP_FILE = "Syscopy_temp";

	/** The Constant ENCODING. */
	private static final String ENCODING = "UTF-8";

	/** The Constant LOG_ENTRY_NUMBER_INDEX. */
	private static final int LOG_ENTRY_NUMBER_INDEX = 2;

	/** The Constant LOG_MILLI_INDEX. */
	private static final int LOG_MILLI_INDEX = 4;

	/** The Constant LOG_SEVERITY_INDEX. */
	private static final int LOG_SEVERITY_INDEX = 6;

	/** The Constant LOG_DATE_INDEX. */
	private static final int LOG_DATE_INDEX = 8;

	/** The Constant LOG_RESOURCE_INDEX. */
	private static final int LOG_RESOURCE_INDEX = 10;

	/** The Constant LOG_HOST_INDEX. */
	private static final int LOG_HOST_INDEX = 12;

	/** The Constant LOG_TITLE_INDEX. */
	private static final int LOG_TITLE_INDEX = 14;

	/** The Constant LOG_DESCRIPTION_INDEX. */
	private static final int LOG_DESCRIPTION_INDEX = 16;

	/** The Constant LOG_DEBUG_INDEX. */
	private static final int LOG_DEBUG_INDEX = 18;

	/** The Constant DATE_DAY_INDEX. */
	private static final int DATE_DAY_INDEX = 0;

	/** The Constant DATE_MONTH_INDEX. */
	private static final int DATE_MONTH_INDEX = 1;

	/** The Constant DATE_DAY_NUM_INDEX. */
	private static final int DATE_DAY_NUM_INDEX = 2;

	/** The Constant DATE_TIME_INDEX. */
	private static final int DATE_TIME_INDEX = 3;

	/** The Constant DATE_YEAR_INDEX. */
	private static final int DATE_YEAR_INDEX = 5;

	/** The Constant QUERY_ENTRY_NUMBER. */
	private static final String QUERY_ENTRY_NUMBER = "/" + XML_PROJECT_TAG + "/" + XML_LOG_TAG + "/"
			+ XML_LOG_ENTRY_VALUES[0];

	/** The Constant XMLtemp. */
	private final static String XMLtemp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private final static String docType;

	static {

		String dateString = new Date().toString();

		String[] dateSplit = dateString.split("\\s");

		String logDate = dateSplit[DATE_MONTH_INDEX] + "_" + dateSplit[DATE_YEAR_INDEX];

		String logsDir = ApplicationConfiguration.getProperty("Logging.dir");

		if (logsDir != null) {

			projectLogsDir = new File(logsDir);
		} else {

			File programDir = new File(System.getProperty("ProgramDirectory"));

			projectLogsDir = new File(programDir, "logs");
		}

		projectLogsDateDir = new File(projectLogsDir, logDate);

		if (!projectLogsDateDir.exists()) {

			projectLogsDateDir.mkdirs();
		}

		File projectLogsDtd = new File(projectLogsDir + File.separator + PROJECT + "Log" + DTD_EXT);

		StringBuilder sb = new StringBuilder();

		sb.append("<!DOCTYPE ");
		sb.append(PROJECT);
		sb.append("Log SYSTEM \"");
		sb.append(projectLogsDtd.toURI());
		sb.append("\">");

		docType = sb.toString();
	}

	/**
	 * Instantiates a new log implementation.
	 */
	public LogImpl() {

	}

	/**
	 * Found severity entry.
	 * 
	 * @param severities
	 *            the severities
	 * @param severity
	 *            the severity
	 * @return true, if successful
	 */
	private boolean foundSeverityEntry(final List<Severity> severities, final Severity severity) {
		boolean found = false;

		if ((severities != null) && !severities.isEmpty()) {

			for (Severity s : severities) {

				if (s.equals(severity)) {

					found = true;

					break;
				}
			}
		} else {

			found = true;
		}

		return found;
	}

	/**
	 * Convert severity string.
	 * 
	 * @param input
	 *            the input
	 * @return the severity
	 */
	private Severity convertSeverityString(final String input) {
		final String inputS = input.replace(":", "");

		if (inputS.equalsIgnoreCase(Severity.ERROR.getType())) {

			return Severity.ERROR;
		} else if (inputS.equalsIgnoreCase(Severity.WARNING.getType())) {

			return Severity.WARNING;
		} else if (inputS.equalsIgnoreCase(Severity.DEBUG.getType())) {

			return Severity.DEBUG;
		} else if (inputS.equalsIgnoreCase(Severity.TRACE.getType())) {

			return Severity.TRACE;
		} else {

			return Severity.INFORMATION;
		}
	}

	/**
	 * Found resource entry.
	 * 
	 * @param resources
	 *            the resources
	 * @param resource
	 *            the resource
	 * @return true, if successful
	 */
	private boolean foundResourceEntry(List<String> resources, String resource) {
		boolean found = false;

		if ((resources != null) && !resources.isEmpty()) {

			for (String r : resources) {

				if (r.equals(resource)) {

					found = true;

					break;
				}
			}
		} else {

			found = true;
		}

		return found;
	}

	/**
	 * Found host entry.
	 * 
	 * @param hosts
	 *            the hosts
	 * @param host
	 *            the host
	 * @return true, if successful
	 */
	private boolean foundHostEntry(List<String> hosts, String host) {
		boolean found = false;

		if ((hosts != null) && !hosts.isEmpty()) {

			for (String h : hosts) {

				if (h.equals(host)) {

					found = true;

					break;
				}
			}
		} else {

			found = true;
		}

		return found;
	}

	/**
	 * Checks if is between dates.
	 * 
	 * @param start
	 *            the start
	 * @param end
	 *            the end
	 * @param checkDate
	 *            the check date
	 * @return true, if is between dates
	 */
	private boolean isBetweenDates(Date start, Date end, Date checkDate) {
		if ((start.before(end)) && checkDate.before(end) && checkDate.after(start)) {

			return true;
		}

		if ((start.after(end)) && checkDate.before(start) && checkDate.after(end)) {

			return true;
		}

		if (checkDate.equals(start) || checkDate.equals(end)) {

			return true;
		}

		if (start.equals(end) && checkDate.after(adjustStartTime(start, end))
				&& checkDate.before(adjustEndTime(start, end))) {

			return true;
		}

		return false;
	}

	/**
	 * Gets the next date.
	 * 
	 * @param start
	 *            the start
	 * @param ascending
	 *            the ascending
	 * @return the next date
	 */
	private Date getNextDate(Date start, boolean ascending) {
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(start.getTime());

		if (!ascending) {

			calendar.add(Calendar.MONTH, -1);
		} else {

			calendar.add(Calendar.MONTH, 1);
		}

		return calendar.getTime();
	}

	/**
	 * Gets the log file.
	 * 
	 * @param date
	 *            the date
	 * @return the log file
	 */
	private File getLogFile(Date date) {
		String dateString = date.toString();

		String[] dateSplit = dateString.split("\\s");

		String logDate = dateSplit[DATE_MONTH_INDEX] + "_" + dateSplit[DATE_YEAR_INDEX];

		projectLogsDateDir = new File(projectLogsDir, logDate);

		if (!projectLogsDateDir.exists()) {

			projectLogsDateDir.mkdirs();
		}

		String logFileName = PROJECT + "_" + dateSplit[DATE_MONTH_INDEX] + "_" + dateSplit[DATE_YEAR_INDEX] + LOG_EXT;

		return new File(projectLogsDateDir, logFileName);
	}

	/**
	 * Descend list.
	 * 
	 * @param list
	 *            the list
	 * @return the list
	 */
	private List<LogEntryImpl> descendList(List<LogEntryImpl> list) {

		Collections.reverse(list);

		return list;
	}

	/**
	 * To log entry.
	 * 
	 * @param line
	 *            the line
	 * @return the log entry
	 */
	private LogEntryImpl toLogEntry(String line) {
		long entryNumber;
		Severity severity;
		Date time;
		String resource;
		String host;
		String title;
		String description;
		String debugInfo;

		String[] splits = line.split("<[^>]*>", -1);

		entryNumber = Long.parseLong(splits[LOG_ENTRY_NUMBER_INDEX]);

		severity = convertSeverityString(splits[LOG_SEVERITY_INDEX]);

		time = toDate(splits[LOG_MILLI_INDEX]);

		resource = denormalize(splits[LOG_RESOURCE_INDEX]);

		host = denormalize(splits[LOG_HOST_INDEX]);

		title = denormalize(splits[LOG_TITLE_INDEX]);

		description = denormalize(splits[LOG_DESCRIPTION_INDEX]);

		debugInfo = denormalize(splits[LOG_DEBUG_INDEX]);

		return new LogEntryImpl(entryNumber, severity, time, resource, host, title, description, debugInfo);
	}

	/**
	 * To date.
	 * 
	 * @param input
	 *            the input
	 * @return the date
	 */
	private Date toDate(final String input) {
		return new Date(Long.parseLong(input));
	}

	/**
	 * Gets the entry list.
	 * 
	 * @param inputStream
	 *            the input stream
	 * @param severities
	 *            the severities
	 * @param resources
	 *            the resources
	 * @param hosts
	 *            the hosts
	 * @param start
	 *            the start
	 * @param end
	 *            the end
	 * @return the entry list
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private List<LogEntryImpl> getEntryList(BufferedReader inputStream, List<Severity> severities,
			List<String> resources, List<String> hosts, Date start, Date end) throws IOException {
		List<LogEntryImpl> entries = new ArrayList<LogEntryImpl>();

		String line;

		while (inputStream.ready()) {

			line = inputStream.readLine().trim();

			if ((line.equals(XMLtemp.trim()) || line.equals(docType.trim()) || line.equals(""))
					|| (line.equals("<" + XML_PROJECT_TAG + ">".trim()) || line.equals("</" + XML_PROJECT_TAG + ">".trim()))) {

				continue;
			}

			LogEntryImpl logEntry = toLogEntry(line);

			if (foundSeverityEntry(severities, logEntry.getSeverity()) && foundResourceEntry(resources, logEntry.getResource())
					&& foundHostEntry(hosts, logEntry.getHost()) && isBetweenDates(start, end, logEntry.getTime())) {

				entries.add(logEntry);
			}
		}

		if (start.after(end)) {

			return descendList(entries);
		} else {

			return entries;
		}
	}

	/**
	 * Gets the existing logs.
	 * 
	 * @param start
	 *            the start
	 * @param end
	 *            the end
	 * @return the existing logs
	 */
	private List<? extends File> getExistingLogs(Date start, Date end) {
		List<File> logs = new ArrayList<File>();

		File newFile = null;

		File endDate = getLogFile(end);

		Date nextDate = start;

		do {

			newFile = getLogFile(nextDate);

			if (newFile.exists() && !logs.contains(newFile)) {

				logs.add(newFile);
			}

			nextDate = getNextDate(nextDate, start.before(end));

		} while (!newFile.equals(endDate));

		return logs;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#getEntries(java.util.List, java.util.List, java.util.List, java.util.Date, java.util.Date, int)
	 */
	@Override
	public synchronized List<LogEntryImpl> getEntries(List<Severity> severities, List<String> resources,
			List<String> hosts, Date startDate, Date endDate, int limit) {
		List<LogEntryImpl> entries = new ArrayList<LogEntryImpl>();

		if (startDate == null) {

			startDate = new Date();
		}

		if (endDate == null) {

			endDate = new Date();
		}

		for (File newFile : getExistingLogs(startDate, endDate)) {

			if (entries.size() >= limit) {

				break;
			}

			try {

				BufferedReader inputStream = new BufferedReader(new FileReader(newFile));

				entries.addAll(getEntryList(inputStream, severities, resources, hosts, startDate, endDate));

				inputStream.close();

			} catch (FileNotFoundException ex) {

			} catch (IOException ex) {

				ex.printStackTrace();
			}
		}

		if (entries.size() <= limit) {

			return entries;
		} else {

			return entries.subList(0, limit);
		}
	}

	/**
	 * Gets the start index.
	 * 
	 * @param list
	 *            the list
	 * @param entryNumber
	 *            the entry number
	 * @return the start index
	 */
	private int getStartIndex(List<? extends LogEntryImpl> list, long entryNumber) {
		int index = 0;

		for (LogEntryImpl logEntry : list) {

			if (logEntry.getEntryNumber() == entryNumber) {

				index = list.indexOf(logEntry);

				break;
			}
		}

		return index;
	}

	/**
	 * Gets the entries.
	 * 
	 * @param severities
	 *            the severities
	 * @param resources
	 *            the resources
	 * @param hosts
	 *            the hosts
	 * @param startDate
	 *            the start date
	 * @param endDate
	 *            the end date
	 * @param entryNumber
	 *            the entry number
	 * @return the entries
	 */
	private synchronized List<LogEntryImpl> getEntries(List<Severity> severities, List<String> resources,
			List<String> hosts, Date startDate, Date endDate, long entryNumber) {
		List<LogEntryImpl> entries = new ArrayList<LogEntryImpl>();

		boolean skip = true;

		for (File newFile : getExistingLogs(startDate, endDate)) {

			try {

				BufferedReader inputStream = new BufferedReader(new FileReader(newFile));

				if (skip) {

					List<LogEntryImpl> fullList = getEntryList(inputStream, severities, resources, hosts, startDate,
							endDate);

					int start = getStartIndex(fullList, entryNumber);

					entries.addAll(fullList.subList(start + 1, fullList.size()));

					skip = false;
				} else {

					entries.addAll(getEntryList(inputStream, severities, resources, hosts, startDate, endDate));
				}

				inputStream.close();

			} catch (FileNotFoundException ex) {
			} catch (IOException ex) {
				ex.printStackTrace();

				break;
			}
		}

		return entries;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#getMoreEntries(java.util.List, java.util.List, java.util.List, com.hp.asi.core.api.logging.LogEntry, java.util.Date, int)
	 */
	@Override
	public List<LogEntryImpl> getMoreEntries(List<Severity> severities, List<String> resources, List<String> hosts,
			LogEntry logEntry, Date endDate, int limit) {
		List<LogEntryImpl> entries = new ArrayList<LogEntryImpl>();

		Calendar startDate = Calendar.getInstance();

		startDate.setTime(logEntry.getTime());

		if (endDate == null) {

			endDate = new Date();
		}

		entries = getEntries(severities, resources, hosts, startDate.getTime(), endDate, logEntry.getEntryNumber());

		if (entries.size() > limit) {

			return entries.subList(0, limit);
		} else {

			return entries;
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#getMoreEntries(java.util.List, java.util.List, java.util.List, java.lang.String, java.util.Date, int)
	 */
	@Override
	public List<LogEntryImpl> getMoreEntries(List<Severity> severities, List<String> resources, List<String> hosts,
			String nextReference, Date endDate, int limit) {
		List<LogEntryImpl> entries = new ArrayList<LogEntryImpl>();

		String[] referenceInfo = nextReference.split(" ");

		long entryNumber = Long.parseLong(referenceInfo[0]);

		Calendar startDate = Calendar.getInstance();

		startDate.setTime(toDate(referenceInfo[1]));

		if (endDate == null) {

			endDate = new Date();
		}

		entries = getEntries(severities, resources, hosts, startDate.getTime(), endDate, entryNumber);

		if (entries.size() > limit) {

			return entries.subList(0, limit);
		} else {

			return entries;
		}
	}

	/**
	 * Adjust start time.
	 * 
	 * @param startDate
	 *            the start date
	 * @param endDate
	 *            the end date
	 * @return the date
	 */
	private Date adjustStartTime(Date startDate, Date endDate) {
		Calendar calender = Calendar.getInstance();

		calender.setTime(startDate);

		if (startDate.before(endDate) || startDate.equals(endDate)) {

			calender.set(Calendar.MILLISECOND, 0);
		} else {

			calender.set(Calendar.MILLISECOND, 999);
		}

		return calender.getTime();
	}

	/**
	 * Adjust end time.
	 * 
	 * @param startDate
	 *            the start date
	 * @param endDate
	 *            the end date
	 * @return the date
	 */
	private Date adjustEndTime(Date startDate, Date endDate) {
		Calendar calender = Calendar.getInstance();

		calender.setTime(endDate);

		if (startDate.before(endDate) || startDate.equals(endDate)) {

			calender.set(Calendar.MILLISECOND, 999);
		} else {

			calender.set(Calendar.MILLISECOND, 0);
		}

		return calender.getTime();
	}

	/**
	 * Update log.
	 * 
	 * @param inputStream
	 *            the input stream
	 * @param outputStream
	 *            the out stream
	 * @param severities
	 *            the severities
	 * @param resources
	 *            the resources
	 * @param hosts
	 *            the hosts
	 * @param startDate
	 *            the start date
	 * @param endDate
	 *            the end date
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private boolean updateLog(BufferedReader inputStream, PrintWriter outputStream, List<Severity> severities,
			List<String> resources, List<String> hosts, Date startDate, Date endDate) throws IOException {
		boolean found = false;

		String line;

		while (inputStream.ready()) {

			line = inputStream.readLine().trim();

			if (line.equals(XMLtemp) || line.equals(docType) || line.equals("")
					|| line.equals("<" + XML_PROJECT_TAG + ">") || line.equals("</" + XML_PROJECT_TAG + ">")) {

				outputStream.println(line);
			} else {

				LogEntryImpl logEntry = toLogEntry(line);

				if (!(foundSeverityEntry(severities, logEntry.getSeverity())
						&& foundResourceEntry(resources, logEntry.getResource())
						&& foundHostEntry(hosts, logEntry.getHost()) && isBetweenDates(
						adjustStartTime(startDate, endDate), adjustEndTime(startDate, endDate), logEntry.getTime()))) {

					outputStream.println("\t" + line);
				} else {

					if (!found) {

						found = true;
					}
				}
			}
		}

		inputStream.close();

		outputStream.close();

		return found;
	}

	/**
	 * Update log.
	 * 
	 * @param inputStream
	 *            the input stream
	 * @param outputStream
	 *            the out stream
	 * @param indexes
	 *            the indexes
	 * @return true, if successful
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private boolean updateLog(BufferedReader inputStream, PrintWriter outputStream, List<Long> indexes)
			throws IOException {
		boolean found = false;

		String line;

		while (inputStream.ready()) {

			line = inputStream.readLine().trim();

			if (line.equals(XMLtemp) || line.equals(docType) || line.equals("")
					|| line.equals("<" + XML_PROJECT_TAG + ">") || line.equals("</" + XML_PROJECT_TAG + ">")) {

				outputStream.println(line);
			} else {

				LogEntryImpl logEntry = toLogEntry(line);

				if (!indexes.contains(logEntry.getEntryNumber())) {

					outputStream.println("\t" + line);
				} else {

					if (!found) {

						found = true;
					}
				}
			}
		}

		inputStream.close();

		outputStream.close();

		return found;
	}

	/**
	 * Found log entry.
	 * 
	 * @param line
	 *            the line
	 * @param logEntry
	 *            the log entry
	 * @return true, if successful
	 */
	private boolean foundLogEntry(String line, LogEntry logEntry) {
		LogEntryImpl logLine = toLogEntry(line);

		boolean equal = false;

		if (logLine.getSeverity().equals(logEntry.getSeverity()) && logLine.getTime().equals(logEntry.getTime())
				&& logLine.getResource().equals(logEntry.getResource()) && logLine.getHost().equals(logEntry.getHost())
				&& logLine.getTitle().equals(logEntry.getTitle())
				&& logLine.getDescription().equals(logEntry.getDescription())
				&& logLine.getDebugInfo().equals(logEntry.getDebugInfo())) {

			equal = true;
		}

		return equal;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#deleteEntries(com.hp.asi.core.api.common.Severity, java.lang.String, java.lang.String, java.util.Date, java.util.Date)
	 */
	@Override
	public synchronized void deleteEntries(Severity severity, String resource, String host, Date startDate,
			Date endDate) {
		File newFile;

		if (startDate == null) {

			startDate = new Date();
		}

		if (endDate == null) {

			endDate = new Date();
		}

		List<Severity> severities = new ArrayList<Severity>();

		List<String> resources = new ArrayList<String>();

		List<String> hosts = new ArrayList<String>();

		if (severity != null) {

			severities.add(severity);
		}

		if (resource != null) {

			resources.add(resource);
		}

		if (host != null) {

			hosts.add(host);
		}

		BufferedReader inputStream;

		for (File oldFile : getExistingLogs(startDate, endDate)) {

			if (!oldFile.exists()) {

				continue;
			}

			try {

				newFile = File.createTempFile(TEMP_FILE, null);

				inputStream = new BufferedReader(new FileReader(oldFile));

				PrintWriter outputStream = new PrintWriter(new FileWriter(newFile, true), true);

				boolean toReplace = updateLog(inputStream, outputStream, severities, resources, hosts, startDate,
						endDate);

				if (toReplace) {

					replaceLogFile(newFile, oldFile);
				} else {

					if (!newFile.delete()) {

						throw new IOException("Can not delete temp file.");
					}
				}

			} catch (FileNotFoundException ex) {

				ex.printStackTrace();

			} catch (IOException ex) {

				ex.printStackTrace();
			}
		}
	}

	/**
	 * Gets the log files.
	 * 
	 * @param strings
	 *            the strings
	 * @return the log files
	 */
	private List<File> getLogFiles(List<String> strings) {
		List<File> logFiles = new ArrayList<File>();

		for (String logEntry : strings) {

			File source = null;

			String[] splitEntry = logEntry.split(" ");

			source = getLogFile(toDate(splitEntry[1]));

			if (!logFiles.contains(source)) {

				logFiles.add(source);
			}
		}

		return logFiles;
	}

	/**
	 * Gets the indexes.
	 * 
	 * @param strings
	 *            the strings
	 * @param logFile
	 *            the log file
	 * @return the indexes
	 */
	private List<Long> getIndexes(List<String> strings, File logFile) {
		List<Long> indexes = new ArrayList<Long>();

		for (String logEntry : strings) {

			String[] split = logEntry.split(" ");

			File nextLogFile = getLogFile(toDate(split[1]));

			if (nextLogFile.equals(logFile)) {

				indexes.add(Long.parseLong(split[0]));
			}
		}

		return indexes;
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#deleteEntries(java.util.List)
	 */
	@Override
	public synchronized void deleteEntries(List<String> entries) {
		File newFile;

		BufferedReader inputStream;

		for (File oldFile : getLogFiles(entries)) {

			List<Long> indexes = getIndexes(entries, oldFile);

			if (!oldFile.exists() || indexes.isEmpty()) {

				continue;
			}

			try {

				newFile = File.createTempFile(TEMP_FILE, null);

				inputStream = new BufferedReader(new FileReader(oldFile));

				PrintWriter outputStream = new PrintWriter(new FileWriter(newFile, true), true);

				boolean toReplace = updateLog(inputStream, outputStream, indexes);

				if (toReplace) {

					replaceLogFile(newFile, oldFile);
				} else {

					newFile.delete();
				}

			} catch (FileNotFoundException ex) {

				ex.printStackTrace();

			} catch (IOException ex) {

				ex.printStackTrace();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#deleteEntry(com.hp.asi.core.api.logging.LogEntry)
	 */
	@Override
	public synchronized void deleteEntry(LogEntry entry) {
		File newFile;

		File oldFile = getLogFile(entry.getTime());

		boolean found = false;

		if (!oldFile.exists()) {

			return;
		}

		try {

			newFile = File.createTempFile(TEMP_FILE, null);

			BufferedReader inputStream = new BufferedReader(new FileReader(oldFile));

			PrintWriter outputStream = new PrintWriter(new FileWriter(newFile, true), true);

			String line;

			while (inputStream.ready()) {

				line = inputStream.readLine().trim();

				if (line.equals(XMLtemp) || line.equals(docType) || line.equals("")
						|| line.equals("<" + XML_PROJECT_TAG + ">") || line.equals("</" + XML_PROJECT_TAG + ">")) {

					outputStream.println(line);
				} else {

					if (!foundLogEntry(line, entry)) {

						outputStream.println("\t" + line);
					} else {

						if (!found) {

							found = true;
						}
					}
				}
			}

			inputStream.close();

			outputStream.close();

			if (found) {

				replaceLogFile(newFile, oldFile);
			} else {

				if (!newFile.delete()) {

					throw new IOException("Can not delete temporary file.");
				}
			}

		} catch (FileNotFoundException ex) {

			ex.printStackTrace();

		} catch (IOException ex) {

			ex.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#deleteEntry(java.lang.String)
	 */
	@Override
	public synchronized void deleteEntry(String entry) {
		File newFile;

		String[] splitEntry = entry.split(" ");

		File oldFile = getLogFile(toDate(splitEntry[1]));

		long index = Long.parseLong(splitEntry[0]);

		boolean found = false;

		if (!oldFile.exists()) {

			return;
		}

		try {

			newFile = File.createTempFile(TEMP_FILE, null);

			BufferedReader inputStream = new BufferedReader(new FileReader(oldFile));

			PrintWriter outputStream = new PrintWriter(new FileWriter(newFile, true), true);

			String line;

			while (inputStream.ready()) {

				line = inputStream.readLine().trim();

				if (line.equals(XMLtemp) || line.equals(docType) || line.equals("")
						|| line.equals("<" + XML_PROJECT_TAG + ">") || line.equals("</" + XML_PROJECT_TAG + ">")) {

					outputStream.println(line);
				} else {

					LogEntry logEntry = toLogEntry(line);

					if (index != logEntry.getEntryNumber()) {

						outputStream.println("\t" + line);
					} else {

						if (!found) {

							found = true;
						}
					}
				}
			}

			inputStream.close();

			outputStream.close();

			if (found) {

				replaceLogFile(newFile, oldFile);
			} else {

				if (!newFile.delete()) {

					throw new IOException("Can not delete temporary file.");
				}
			}

		} catch (FileNotFoundException ex) {

			ex.printStackTrace();

		} catch (IOException ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * File copy.
	 * 
	 * @param source
	 *            the source
	 * @param destination
	 *            the destination
	 * @return true, if successful
	 */
	private boolean fileCopy(File source, File destination) {

		if (source.exists()) {

			try {

				BufferedReader inputStream = new BufferedReader(new FileReader(source));

				PrintWriter outputStream = new PrintWriter(new FileWriter(destination, true));

				while (inputStream.ready()) {

					outputStream.println(inputStream.readLine());
				}

				inputStream.close();

				outputStream.close();

				return true;

			} catch (FileNotFoundException ex) {

				ex.printStackTrace();

				return false;

			} catch (IOException ex) {

				ex.printStackTrace();

				return false;
			}
		}

		return false;
	}

	/**
	 * Replace log file.
	 * 
	 * @param newFile
	 *            the new file
	 * @param oldFile
	 *            the old file
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void replaceLogFile(File newFile, File oldFile) throws IOException {
		File oldLogFile = new File(oldFile + OLD_EXT);

		File logCopy = File.createTempFile(LogImpl.TEMP_FILE, null);

		if (oldLogFile.exists()) {

			if (fileCopy(oldLogFile, logCopy)) {

				oldLogFile.delete();
			} else {

				oldLogFile.delete();
			}
		}

		if (!oldFile.renameTo(oldLogFile)) {

			logCopy.renameTo(oldLogFile);

			throw new IOException("Can not rename log file.");
		}

		if (!newFile.renameTo(oldFile)) {

			oldLogFile.renameTo(oldFile);

			logCopy.renameTo(oldLogFile);

			throw new IOException("Can not replace log file.");
		}

		logCopy.delete();
	}

	/**
	 * Normalize.
	 * 
	 * @param input
	 *            the input
	 * @return the string
	 */
	private String normalize(String input) {
		StringBuffer stringBuffer = new StringBuffer();

		if (input == null) {

			return "EMPTY";
		}

		String character;

		int lastMatch = 0;

		int i = 0;

		for (i = 0; i < input.length(); i++) {

			character = "";
			character += input.charAt(i);

			if (character.matches("\\\\")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\\\");
				lastMatch = i + 1;
			} else if (character.matches("\\<")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\lt");
				lastMatch = i + 1;
			} else if (character.matches("\\>")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\gt");
				lastMatch = i + 1;
			} else if (character.matches("\\&")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\and");
				lastMatch = i + 1;
			} else if (character.matches("\u0000")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\0");
				lastMatch = i + 1;
			} else if (character.matches("\u0001")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\1");
				lastMatch = i + 1;
			} else if (character.matches("\u0002")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\2");
				lastMatch = i + 1;
			} else if (character.matches("\u0003")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\3");
				lastMatch = i + 1;
			} else if (character.matches("\u0004")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\4");
				lastMatch = i + 1;
			} else if (character.matches("\u0005")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\5");
				lastMatch = i + 1;
			} else if (character.matches("\u0006")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\6");
				lastMatch = i + 1;
			} else if (character.matches("\u0007")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\7");
				lastMatch = i + 1;
			} else if (character.matches("\b")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\b");
				lastMatch = i + 1;
			} else if (character.matches("\t")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\t");
				lastMatch = i + 1;
			} else if (character.matches("\n")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\n");
				lastMatch = i + 1;
			} else if (character.matches("\f")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\f");
				lastMatch = i + 1;
			} else if (character.matches("\r")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\r");
				lastMatch = i + 1;
			} else if (character.matches("\"")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\\"");
				lastMatch = i + 1;
			} else if (character.matches("\'")) {
				stringBuffer.append(input.substring(lastMatch, i));
				stringBuffer.append("\\\'");
				lastMatch = i + 1;
			}
		}

		stringBuffer.append(input.substring(lastMatch, input.length()));

		return stringBuffer.toString();
	}

	/**
	 * Denormalize.
	 * 
	 * @param input
	 *            the input
	 * @return the string
	 */
	private String denormalize(String input) {
		StringBuffer stringBuffer = new StringBuffer();

		int lastMatch = 0;

		String character;

		String regExpr;

		int i = 0;

		for (i = 0; i < input.length(); i++) {

			character = "";
			character += input.charAt(i);

			if (character.contains("\t")) {

				// raw tabs are read back as spaces
				stringBuffer.append(input.substring(lastMatch, i));

				stringBuffer.append(" ");

				lastMatch = i + 1;
			} else if (character.contains("\\")) {

				stringBuffer.append(input.substring(lastMatch, i));

				regExpr = "";

				if (i < (input.length() - 3)) {

					regExpr = "" + input.charAt(i + 1) + input.charAt(i + 2) + input.charAt(i + 3);
				}

				if (regExpr.equals("and")) {

					stringBuffer.append("&");

					lastMatch = i + 4;
				}

				regExpr = "";

				if (i < (input.length() - 2)) {

					regExpr = "" + input.charAt(i + 1) + input.charAt(i + 2);
				}

				if (regExpr.equals("gt")) {

					stringBuffer.append(">");

					lastMatch = i + 3;
				} else if (regExpr.equals("lt")) {

					stringBuffer.append("<");

					lastMatch = i + 3;
				}

				i++;

				switch (input.charAt(i)) {
				case '0':
					stringBuffer.append("\u0000");
					lastMatch = i + 1;
					break;

				case '1':
					stringBuffer.append("\u0001");
					lastMatch = i + 1;
					break;

				case '2':
					stringBuffer.append("\u0002");
					lastMatch = i + 1;
					break;

				case '3':
					stringBuffer.append("\u0003");
					lastMatch = i + 1;
					break;

				case '4':
					stringBuffer.append("\u0004");
					lastMatch = i + 1;
					break;

				case '5':
					stringBuffer.append("\u0005");
					lastMatch = i + 1;
					break;

				case '6':
					stringBuffer.append("\u0006");
					lastMatch = i + 1;
					break;

				case '7':
					stringBuffer.append("\u0007");
					lastMatch = i + 1;
					break;

				case 'b':
					stringBuffer.append("\b");
					lastMatch = i + 1;
					break;

				case 't':
					stringBuffer.append("\t");
					lastMatch = i + 1;
					break;

				case 'n':
					stringBuffer.append("\n");
					lastMatch = i + 1;
					break;

				case 'f':
					stringBuffer.append("\f");
					lastMatch = i + 1;
					break;

				case 'r':
					stringBuffer.append("\r");
					lastMatch = i + 1;
					break;

				case '\"':
					stringBuffer.append("\"");
					lastMatch = i + 1;
					break;

				case '\'':
					stringBuffer.append("\'");
					lastMatch = i + 1;
					break;

				case '\\':
					stringBuffer.append("\\");
					lastMatch = i + 1;
					break;
				}
			}
		}

		stringBuffer.append(input.substring(lastMatch, input.length()));

		return stringBuffer.toString();
	}

	/**
	 * Sets the entry number to continue from, one past the last entry in the file.
	 * 
	 * @param file
	 *            the log file
	 */
	private void setIndex(File file) {
		Document dom;

		XPath xPath = XPathFactory.newInstance().newXPath();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder dBuilder;

		if (file.exists()) {

			try {

				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);

				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				dBuilder = dbFactory.newDocumentBuilder();

				dom = dBuilder.parse(file);

				NodeList entries = (NodeList) xPath.evaluate(QUERY_ENTRY_NUMBER, dom, XPathConstants.NODESET);

				int last = entries.getLength();

				entryNumber = new Integer(entries.item(last - 1).getTextContent()).intValue();

				entryNumber++;

			} catch (XPathExpressionException e) {

				e.printStackTrace();
			} catch (ParserConfigurationException e) {

				e.printStackTrace();
			} catch (SAXException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#addEntry(com.hp.asi.core.api.common.Severity, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public synchronized void addEntry(Severity severity, String resource, String host, String title,
			String description, String debugInfo) {
		Date logTime = new Date();

		File logFile = getLogFile(logTime);

		File dtdFile = new File(projectLogsDir, XML_PROJECT_TAG + DTD_EXT);

		String[] rootElements = { XML_LOG_ENTRY_VALUES[0], "" + entryNumber, XML_LOG_ENTRY_VALUES[1],
				"" + logTime.getTime(), XML_LOG_ENTRY_VALUES[2], normalize(severity.toString().toUpperCase()),
				XML_LOG_ENTRY_VALUES[3], logTime.toString(), XML_LOG_ENTRY_VALUES[4], normalize(resource),
				XML_LOG_ENTRY_VALUES[5], normalize(host), XML_LOG_ENTRY_VALUES[6], normalize(title),
				XML_LOG_ENTRY_VALUES[7], normalize(description), XML_LOG_ENTRY_VALUES[8], normalize(debugInfo) };

		if (!dtdFile.exists()) {

			createProjectDTD(rootElements, dtdFile);
		}

		printLog(logFile, rootElements);
	}

	/* (non-Javadoc)
	 * @see com.hp.asi.core.api.logging.Log#addEntry(com.hp.asi.core.api.common.Severity, java.lang.String, java.lang.String, java.util.List, java.lang.String, java.util.List, java.lang.String)
	 */
	@Override
	public void addEntry(Severity severity, String resource, String host, List<Object> title, String description,
			List<Object> logDebugInfo, String ldapDebugInfo) {
	}

	/**
	 * Creates the project's document type definition (DTD) file for the first time a log entry is made.
	 * 
	 * @param rootElements
	 *            the root elements
	 * @param dtdFile
	 *            the dtd file
	 */
	private void createProjectDTD(String[] rootElements, File dtdFile) {

		try {

			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(dtdFile));

			bufferedWriter.write("\n");

			bufferedWriter.write("<!ELEMENT " + XML_PROJECT_TAG + " (" + XML_LOG_TAG + "+)>\n");

			bufferedWriter.write("<!ELEMENT " + XML_LOG_TAG + " (");

			if (rootElements.length > 0) {

				for (int i = 0; i < rootElements.length - 2; i += 2) {

					bufferedWriter.write(rootElements[i] + " , ");
				}

				bufferedWriter.write(rootElements[rootElements.length - 2] + ")>\n");
			}

			for (int i = 0; i < rootElements.length; i += 2) {

				bufferedWriter.write("\t<!ELEMENT " + rootElements[i] + " (#PCDATA)>\n");
			}

			bufferedWriter.close();

		} catch (IOException ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * Writes the entry to the log file, creating the file if it does not exist.
	 * 
	 * @param newFile
	 *            the log file
	 * @param elements
	 *            the elements
	 */
	private void printLog(File newFile, String[] elements) {

		try {

			File tempFile = File.createTempFile(TEMP_FILE, null);

			PrintWriter outputStream = new PrintWriter(new FileWriter(tempFile, true), true);

			if (newFile.exists()) {

				writeToExistingLog(newFile, elements, tempFile, outputStream);
			} else {

				writeNewLog(newFile, elements);
			}

		} catch (FileNotFoundException e) {

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Write to existing log.
	 * 
	 * @param newFile
	 *            the new file
	 * @param elements
	 *            the elements
	 * @param tempFile
	 *            the temp file
	 * @param outputStream
	 *            the output stream
	 * @throws FileNotFoundException
	 *             the file not found exception
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void writeToExistingLog(File newFile, String[] elements, File tempFile, PrintWriter outputStream)
			throws FileNotFoundException, IOException {
		boolean found = false;

		BufferedReader inputStream = new BufferedReader(new FileReader(newFile));

		setIndex(newFile);

		elements[1] = "" + entryNumber;

		while (inputStream.ready()) {

			String line = inputStream.readLine();

			if (!(line.equals("</" + XML_PROJECT_TAG + ">"))) {

				outputStream.println(line);

				outputStream.flush();

			} else {

				outputStream.print("\t<" + XML_LOG_TAG + ">");

				for (int i = 0; i < elements.length; i += 2) {

					outputStream.print("<" + elements[i] + ">");

					outputStream.flush();

					outputStream.print(elements[i + 1]);

					outputStream.flush();

					outputStream.print("</" + elements[i] + ">");

					outputStream.flush();
				}

				outputStream.println("</" + XML_LOG_TAG + ">");

				outputStream.flush();

				outputStream.println("</" + XML_PROJECT_TAG + ">");

				outputStream.flush();

				found = true;
			}
		}

		inputStream.close();

		outputStream.close();

		if (found) {

			replaceLogFile(tempFile, newFile);
		} else {

			if (!tempFile.delete()) {

				throw new IOException("Can not delete temporary file.");
			}
		}
	}

	/**
	 * Write new log.
	 * 
	 * @param newFile
	 *            the new file
	 * @param elements
	 *            the elements
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void writeNewLog(File newFile, String[] elements) throws IOException {
		entryNumber = 0;

		elements[1] = "0";

		PrintWriter outputStream = new PrintWriter(new FileWriter(newFile, true), true);

		outputStream.println(XMLtemp);

		outputStream.flush();

		outputStream.println(docType);

		outputStream.flush();

		outputStream.println("<" + XML_PROJECT_TAG + ">");

		outputStream.flush();

		outputStream.print("\t<" + XML_LOG_TAG + ">");

		for (int i = 0; i < elements.length; i += 2) {

			outputStream.print("<" + elements[i] + ">");

			outputStream.flush();

			outputStream.print(elements[i + 1]);

			outputStream.flush();

			outputStream.print("</" + elements[i] + ">");

			outputStream.flush();
		}

		outputStream.print("</" + XML_LOG_TAG + ">\n");

		outputStream.flush();

		outputStream.println("</" + XML_PROJECT_TAG + ">");

		outputStream.close();
	}
}
