package com.hp.asi.core.impl.logging.v1;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.logging.Log;
import com.hp.asi.core.api.logging.LogEntry;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class implements the {@link Log} interface for the logging wrapper
 * 
 */
public class LogImpl implements Log 
{
	// //////////////////////////////////
	// Private Static Constants
	// //////////////////////////////////
	
	private static final String DEFAULT_PROJECT_NAME = "ASI";
	
	// //////////////////////////////////
	// Package Static Constants
	// //////////////////////////////////
	
	static final int MAX_LOG_ENTRY_COUNT    = 10000;
	
	// //////////////////////////////////
	// Private Members
	// //////////////////////////////////

	Calendar    calendar  = Calendar.getInstance();
	/**
	 * Decides the month names used in directory and file names, so a different default locale
	 * starts a separate set of log files.
	 */
	Locale      locale    = Locale.getDefault();

	private final String        projectName;
	private String              logMonth  = null;
	private String              logYear   = null;
	/**
	 * Zero-based, as Calendar.MONTH returns it; add 1 wherever a month number is written out.
	 */
	private int                 logMonthNumber = -1;
	private int                 logYearNumber  = -1;
	private int                 logNumber = -1;
	/**
	 * Number of the last entry counted for the current file; reset to 0 when a new file is
	 * started, so the next entry then gets 1.
	 */
	private long                logEntry  = -1;
	private final File          projectLogsDir;
	private       File          logFile;

	// //////////////////////////////////
	// Constructors
	// //////////////////////////////////

	/**
	 * This class is only accessible through the IPLogFactory
	 */
	LogImpl() 
	{
		//
		// Determine the log directory
		//
		
		String programDir = ApplicationConfiguration.getProperty("Logging.dir");
		// Logging.dir takes precedence; otherwise the ProgramDirectory system property must be
		// set, as new File(null) throws NullPointerException.
		if( programDir != null ) {
			this.projectLogsDir = new File( programDir );
		}
		else {
			File programDirectory = new File( System.getProperty( "ProgramDirectory" ) );
			this.projectLogsDir = new File( programDirectory, "logs" );
		}

		//
		// Make sure that the log file directory exists
		//

		if( !this.projectLogsDir.exists() ) {
			// Only the top directory is created here; month subdirectories are made when their
			// first file is written.
			this.projectLogsDir.mkdirs();
		}
		
		//
		// Get the project name
		//
		
		String tempName = ApplicationConfiguration.getPrefixApplicationName(); // Try and get the application name
		// The prefix name is read once here, so setting it after this object is built does not
		// change its file names.
		if( tempName != null ) {
			this.projectName = tempName;
		}
		else {
			this.projectName = DEFAULT_PROJECT_NAME; // Couldn't get the application name, so use the default project name
		}
	}

	// //////////////////////////////////
	// Log Interface Implementation
	// //////////////////////////////////

	/**
	 * Used by the IPLogProvider to provide an entry to the log.
	 * 
	 * @param severity The {@link Severity} of the entry to be added.
	 * @param category The category of the log entry to be added. 
	 * @param source The source of the log entry to be added. 
	 * @param titleKeys The parameter keys for the title of the entry.
	 * @param title The title of the entry to be added
	 * @param descriptionKeys The parameter keys for the description of the entry.
	 * @param description The description of the entry to be added
	 *  
	 * @exception UnsupportedOperationException.
	 */
	@Override
	public void addEntry( Severity        severity,
	                      String          category,
	                      String          source,
	                      List<Object>    titleKeys,
	                      String          title,
	                      List<Object>    descriptionKeys,
	                      String          description ){
		// Only the plain-text addEntry below writes entries; this keyed form always throws.
		String message = InternationalHelper.getInternationalString( InternationalStringConstants.LogImpl_OperationNotSupportedError );
		throw new UnsupportedOperationException( message );
	}

	@Override
	public synchronized void addEntry( Severity severity, String category, String source, String title, String description, String data )  {

		List<LogEntryImpl.EntryParameter> entryParameters = new ArrayList<LogEntryImpl.EntryParameter>();

		// The indexes fix title before description in the stored entry.
		entryParameters.add( new LogEntryImpl.EntryParameter( 0, "Title", title ) );
		entryParameters.add( new LogEntryImpl.EntryParameter( 1, "Description", description ) );

		// The file is picked before the entry number is drawn, so a counter reset in
		// getLogFile applies to this entry.
		Date time = new Date();
		getLogFile( time );
		LogEntryImpl logEntry = new LogEntryImpl( severity, null,
		                                          getNextEntryNumber(),
		                                          time,
		                                          "UNSPECIFIED", "SIMPLE",
		                                          "SIMPLE", data,
		                                          entryParameters );

		persistLogEntry( logEntry );
	}

	/** 
	 * Used by the IPLogProvider to delete entries from the log.
	 * 
	 * @param severity Ignored.
	 * @param category Ignored.
	 * @param source Ignored.
	 * @param fromDate Ignored.
	 * @param toDate Ignored.
	 * 
	 * @exception UnsupportedOperationException.
	 */
	@Override
	public void deleteEntries( Severity severity,
	                           String   category,
	                           String   source,
	                           Date     fromDate,
	                           Date     toDate ) {
		String message = InternationalHelper.getInternationalString( InternationalStringConstants.LogImpl_OperationNotSupportedError );
		throw new UnsupportedOperationException( message );
	}

	/** 
	 * Used by the IPLogProvider to delete entries from the log.
	 * 
	 * @param entryIds A list of identifiers for the entries to be deleted.
	 * 
	 * @exception UnsupportedOperationException.
	 */
	@Override
	public void deleteEntries( List<String> entryIds ) {
		String message = InternationalHelper.getInternationalString( InternationalStringConstants.LogImpl_OperationNotSupportedError );
		throw new UnsupportedOperationException( message );
	}

	/** 
	 * Used by the IPLogProvider to delete entries from the log.
	 * 
	 * @param entry The log entry that is to be deleted.
	 * 
	 * @exception UnsupportedOperationException.
	 */
	@Override
	public void deleteEntry( LogEntry entry ) {
		String message = InternationalHelper.getInternationalString( InternationalStringConstants.LogImpl_OperationNotSupportedError );
		throw new UnsupportedOperationException( message );
	}

	/** 
	 * Used by the IPLogProvider to delete entries from the log.
	 * 
	 * @param entryId Identifier of the entry to be deleted.
	 * 
	 * @exception UnsupportedOperationException.
	 */
	@Override
	public void deleteEntry( String entryId ) {
		String message = InternationalHelper.getInternationalString( InternationalStringConstants.LogImpl_OperationNotSupportedError );
		throw new UnsupportedOperationException( message );
	}

	/** 
	 * Used by the IPLogProvider to get entries from the log.
	 * 
	 * @param severities If not <code>null</code> or empty, only entries with these severity levels will be retrieved. 
	 * @param categories If not <code>null</code> or empty, only entries with these categories will be retrieved. 
	 * @param sources If not <code>null</code> or empty, only entries with these sources will be retrieved.
	 * @param fromDate The first date of the date range to be used to select entries.
	 * @param toDate The last date of the date range to be used to select entries.
	 * @param maxCount The maximum number of entries that should be returned as part of the result.
	 *  
	 * @return {@link List}<code>&lt;{@link LogEntry}&gt;</code>
	 * 
	 * @exception UnsupportedOperationException.
	 */
	@Override
	public List<? extends LogEntry> getEntries( List<Severity> severities,
	                                            List<String> categories,
	                                            List<String> sources,
	                                            Date         fromDate,
	                                            Date         toDate,
	                                            int          maxCount ) {
		String message = InternationalHelper.getInternationalString( InternationalStringConstants.LogImpl_OperationNotSupportedError );
		throw new UnsupportedOperationException( message );
	}

	/** 
	 * Used by the IPLogProvider to get entries from the log.
	 * 
	 * @param severities If not <code>null</code> or empty, only entries with these severity levels will be retrieved. 
	 * @param categories If not <code>null</code> or empty, only entries with these categories will be retrieved. 
	 * @param sources If not <code>null</code> or empty, only entries with these sources will be retrieved.
	 * @param lastEntry The last entry that was returned as part of a previous list. The entries to be returned are to be found after this entry.
	 * @param toDate The last date of the date range to be used to select entries.
	 * @param maxCount The maximum number of entries that should be returned as part of the result.
	 *  
	 * @return {@link List}<code>&lt;{@link LogEntry}&gt;</code>
	 * 
	 * @exception UnsupportedOperationException.
	 */
	@Override
	public List<? extends LogEntry> getMoreEntries( List<Severity> severities,
	                                                List<String>   categories,
	                                                List<String>   sources,
	                                                LogEntry       lastEntry,
	                                                Date           toDate,
	                                                int            maxCount ) {
		String message = InternationalHelper.getInternationalString( InternationalStringConstants.LogImpl_OperationNotSupportedError );
		throw new UnsupportedOperationException( message );
	}

	/** 
	 * Used by the IPLogProvider to get entries from the log.
	 * 
	 * @param severities If not <code>null</code> or empty, only entries with these severity levels will be retrieved. 
	 * @param categories If not <code>null</code> or empty, only entries with these categories will be retrieved. 
	 * @param sources If not <code>null</code> or empty, only entries with these sources will be retrieved.
	 * @param lastEntryId The identifier of the last entry that was returned as part of a previous list. The entries to be returned are to be found after this entry.
	 * @param toDate The last date of the date range to be used to select entries.
	 * @param maxCount The maximum number of entries that should be returned as part of the result.
	 *  
	 * @return {@link List}<code>&lt;{@link LogEntry}&gt;</code>
	 * 
	 * @exception UnsupportedOperationException.
	 */
	@Override
	public List<? extends LogEntry> getMoreEntries( List<Severity> severities,
	                                                List<String> categories,
	                                                List<String> sources,
	                                                String lastEntryId,
	                                                Date toDate,
	                                                int maxCount ) {
		String message = InternationalHelper.getInternationalString( InternationalStringConstants.LogImpl_OperationNotSupportedError );
		throw new UnsupportedOperationException( message );
	}

	// //////////////////////////////////
	// Private Helper Methods
	// //////////////////////////////////

	/**
	 * Used to persist the log entries to a file.
	 * 
	 * @param logEntry The log entry that is to be persisted.
	 */
	private void persistLogEntry( LogEntryImpl logEntry ) {
		// getLogFile has already run in addEntry: it set logYearNumber, logMonthNumber and logNumber, which
		// the identifier below is built from.
		File file = logFile; // The file picked by getLogFile

		// Calendar months are zero-based, so the +1 turns the third month, stored as 2, into 3.
		logEntry.setIdentifier( LogEntryImpl.generateIdentifier( logYearNumber, 1+logMonthNumber, logNumber, logEntry.getEntryNumber() ) );
		String string = LogEntryImpl.persistToString( logEntry ); // Write the entry
		if( string == null ) {
			System.err.println( "Unable to persist log entry, persistToString returns null!" );
			return;
		}
		FileWriter fileWriter = null;
		BufferedWriter bufferedWriter = null;
		try {
			// Month directories appear lazily, so the parent is created along with the first file
			// of a month.
			if( !file.exists() ) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			// Append mode keeps the entries written by earlier sessions to the same file.
			fileWriter        = new FileWriter( file, true );
			bufferedWriter    = new BufferedWriter( fileWriter );
			bufferedWriter.write( string );
			bufferedWriter.newLine();
		}
		catch( IOException exception ){
			exception.printStackTrace();
		}
		finally {
			try {
				if( bufferedWriter != null ) {
					bufferedWriter.close();
				}
				if( fileWriter != null ) {
					fileWriter.close();
				}
			}
			catch( IOException exception ){
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Used to locate the log file to persist log entry.
	 * 
	 * @param entryDate The date of the log entry to be persisted.
	 * 
	 * @return {@link File}
	 */
	private File getLogFile( Date entryDate ) {

		calendar.setTime( entryDate );
		int     month1         = calendar.get(    Calendar.MONTH );
		int     year           = calendar.get(    Calendar.YEAR  );
		// Long month name in the default locale; if none exists, the zero-based month number is
		// used instead.
		String  month          = calendar.getDisplayName( Calendar.MONTH, Calendar.LONG, locale );
		if( month == null ) {
			month = Integer.toString( month1 );
		}
		String  currentLogYear = Integer.toString( year );

		//
		// Determine if the month or year has changed
		//
		if( !month.equals( logMonth ) || ( !currentLogYear.equals( logYear ) ) ) {
			logYear        = currentLogYear;
			logMonth       = month;
			logMonthNumber = month1;
			logYearNumber  = year;

			// -1 means the month directory is missing or holds no numbered log files.
			logNumber = findLastLogNumber( logYear, logMonth ); // Find the last Log file for this year and month

			if( logNumber == -1 ) {
				// If there was no last log, let's create Log_1 file
				logNumber = 1;
			}

			logFile = getLogFile( logYear, logMonth, logNumber );

			// Reusing an existing file resumes its entry count from the last entry found in it.
			if( logFile.exists() ) {    //  was a previous session's log the latest log file?
				if( logFile.length() == 0 ) {
					/*
                  / Empty file
					 */
					clearEntryNumber(); // There's no log entry in current logFile
				}
				else {
					// If previous log is not an empty, then we want to find the last log entry number
					setEntryNumber( findLastLogEntry( logFile ) );

					// -1 means there is no complete last line or it does not parse; since the
					// count cannot be resumed, the next numbered file is started instead of
					// appending.
					if( getEntryNumber() == -1 ) {
						// We must have encountered an issue reading the log
						// file, let's get a new one!!!
						++logNumber;
						clearEntryNumber();

						logFile = getLogFile( logYear, logMonth, logNumber );
					}
				}
			}
			else {
				clearEntryNumber();
			}
		}

		// Each file holds up to MAX_LOG_ENTRY_COUNT entries; at the limit the number moves on,
		// e.g. from Log_3 to Log_4, and counting restarts.
		if( logEntry >= MAX_LOG_ENTRY_COUNT ) {
			// We have hit our limit - lets get a new log file!!!
			++logNumber;
			clearEntryNumber();

			logFile = getLogFile( logYear, logMonth, logNumber );
		}

		return logFile;
	}

	/**
	 * Returns the entry number of the file's last complete line, or -1 if there is none or it does
	 * not parse.
	 */
	private long findLastLogEntry( File f ) {
		String lastLine = findLastFullLine( f );
		if( lastLine == null ) {
			return -1;
		}

		LogEntry lastEntry = LogEntryImpl.restoreFromString( lastLine );
		return ( null != lastEntry ) ? lastEntry.getEntryNumber() : -1;
	}

	/**
	 * Scans backwards from the end in 1000-byte steps until a complete non-empty line is found.
	 * Each pass reads from its offset to the end of the file, e.g. a 2500-byte file is read from
	 * 1500, then 500, then 0.
	 */
	private String findLastFullLine( File f ) {
		RandomAccessFile raf = null;
		try {
			if( !f.exists() ) {
				return null;
			}

			raf = new RandomAccessFile( f, "r" );
			final long fileLength = f.length();
			final int step = 1000;
			long bufferOffset = Math.max( 0, fileLength - step );
			boolean foundFullLine = false;
			while( bufferOffset >= 0 ) {
				if( bufferOffset == 0 ) {
					foundFullLine = true;   // if we hit the beginning of the file, we can safely assume that any found line is a full line.
				}

				raf.seek( bufferOffset );
				// After a seek into the middle of a line this first read is only a fragment, so it
				// counts as a full line only at offset 0.
				String firstRead = raf.readLine(); // read a possibly partial line
				// A result shorter than the bytes left means readLine stopped at a line
				// terminator, so at least one more line follows.
				if( firstRead != null && firstRead.length() < ( fileLength - bufferOffset ) ) {
					// a line terminator was found before the number of bytes left in the file - there should be at least a full line here.

					String lastLine = null;
					for( String line = firstRead; line != null; line = raf.readLine() ) {
						// Empty lines, such as after a trailing terminator, are skipped.
						if( line.length() > 0 ) {
							if( lastLine != null ) {
								// we're now certain there is at least one full line after the first line terminator we found
								foundFullLine = true;
							}
							lastLine = line;
						}
					}

					if( foundFullLine ) {
						return lastLine;
					}
				}

				// After the pass at offset 0, -1 ends the loop and the method returns null.
				bufferOffset = ( bufferOffset == 0 ) ? -1 : Math.max( 0, bufferOffset - step );
			}
		}
		catch( FileNotFoundException e ) {
			return null;
		}
		catch( IOException e ) {
			// Read failures other than a missing file surface as an Error, not an Exception, and
			// propagate out of addEntry.
			String errMsg = InternationalHelper.getInternationString( InternationalStringConstants.LogImpl_UnableToReadParseFileError,
			                                                          f.getAbsolutePath() );
			throw new Error( errMsg );
		}
		finally {
			try {
				if( raf != null ) {
					raf.close();
				}
			}
			catch( IOException e ) {
			}
		}

		return null;
	}

	/**
	 * Example: with project name ASI, log 3 of a month gives <logs
	 * dir>/<Month>_<year>/ASI_<Month>_<year>_Log_3.log.
	 */
	private File getLogFile( String year, String month, int number ) {
		String logName = projectName + "_" + month + "_" + year + "_Log_" + number + ".log";
		String logDir = month + "_" + year;
		File dir = new File( projectLogsDir, logDir );
		return new File( dir, logName );
	}

	private int findLastLogNumber( String year, String month ) { // find the highest log file number for this year and month
		String prefix = projectName + "_" + month + "_" + year + "_Log_";
		String postfix = ".log"; // Note - don't make it uppercase, it won't match log_(number).log files
		String logDir = month + "_" + year;
		File f = new File( projectLogsDir, logDir );
		// list() returns null when the directory does not exist, which maps to -1.
		String[] logFiles = f.list();

		if( logFiles == null ) {
			return( -1 );
		}

		int last = -1;
		for( String name : logFiles ) {
			if( name.startsWith( prefix ) && name.endsWith( postfix ) ) {
				try {
					// Only the text between the prefix and ".log" is parsed, e.g. a name ending in
					// _Log_12.log yields 12; the highest number wins regardless of listing order.
					last = Math.max( last, Integer.parseInt( name.substring( prefix.length(), name.length() - postfix.length() ) ) );
				}
				catch( NumberFormatException e ) {
					// we'll just eat this exception - file names may start like Log and then have a non values number like LogExtra,
					// but encountering these should not be considered a problem.
				}
			}
		}

		return last;
	}

	/**
	 * These methods synchronize only access to logEntry. The increment comes before the return, so
	 * after a reset to 0 the first number handed out is 1.
	 */
	private synchronized long getNextEntryNumber() {
		return ++logEntry;
	}

	private synchronized void clearEntryNumber() {
		logEntry = 0;
	}

	private synchronized long getEntryNumber() {
		return logEntry;
	}

	private synchronized void setEntryNumber( long setEntry ) {
		logEntry = setEntry;
	}

}
