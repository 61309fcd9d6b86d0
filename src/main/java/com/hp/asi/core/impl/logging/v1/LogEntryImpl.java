package com.hp.asi.core.impl.logging.v1;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.logging.LogEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Instances of LogEntryImpl represent one entry of the line based log. An entry is kept in the log file as a
 * single line (see {@link #persistToString(LogEntryImpl)}) and read back with {@link #restoreFromString(String)}.
 * 
 */
public class LogEntryImpl implements LogEntry 
{
	// //////////////////////////////////
	// Private Static Constants
	// //////////////////////////////////

	/**
	 * Separates the fields of a persisted entry; tabs inside values are escaped, so a raw tab is always a separator.
	 */
	private static final String FIELD_SEPARATOR = "\t";

	/**
	 * Stands for a <code>null</code> value in a persisted entry; a real backslash is written as two.
	 */
	private static final String NULL_VALUE      = "\\0";

	/**
	 * Time, severity, identifier, entry number, resource, title type and description type come first, the
	 * parameters (index, name, value) follow and the debug info is the last field.
	 */
	private static final int    HEADER_FIELDS   = 7;

	private static final String TIME_FORMAT     = "yyyy-MM-dd HH:mm:ss.SSS Z";

	// //////////////////////////////////
	// Nested Classes
	// //////////////////////////////////

	/**
	 * A named value of an entry, such as its title or description; the index fixes its place in the stored entry.
	 */
	static class EntryParameter
	{
		private final int    index;
		private final String name;
		private final String value;

		EntryParameter( int index, String name, String value ) {
			this.index = index;
			this.name  = name;
			this.value = value;
		}

		int getIndex() {
			return index;
		}

		String getName() {
			return name;
		}

		String getValue() {
			return value;
		}
	}

	// //////////////////////////////////
	// Private Members
	// //////////////////////////////////

	private final Severity             severity;
	private       String               identifier;
	private final long                 entryNumber;
	private final Date                 time;
	private final String               resource;
	private final String               titleType;
	private final String               descriptionType;
	private final String               debugInfo;
	private final List<EntryParameter> parameters;

	// //////////////////////////////////
	// Constructors
	// //////////////////////////////////

	/**
	 * Creates an entry.
	 * 
	 * @param severity The severity of the entry.
	 * @param identifier The identifier of the entry, or <code>null</code> if it is set later.
	 * @param entryNumber The number of the entry within its log file.
	 * @param time The time of the entry.
	 * @param resource The resource the entry is about.
	 * @param titleType How the title is given, e.g. "SIMPLE" for a text placed as-is.
	 * @param descriptionType How the description is given, e.g. "SIMPLE" for a text placed as-is.
	 * @param debugInfo The debug info of the entry.
	 * @param parameters The named values of the entry ("Title", "Description").
	 */
	LogEntryImpl( Severity             severity,
	              String               identifier,
	              long                 entryNumber,
	              Date                 time,
	              String               resource,
	              String               titleType,
	              String               descriptionType,
	              String               debugInfo,
	              List<EntryParameter> parameters ) {
		this.severity        = severity;
		this.identifier      = identifier;
		this.entryNumber     = entryNumber;
		this.time            = time;
		this.resource        = resource;
		this.titleType       = titleType;
		this.descriptionType = descriptionType;
		this.debugInfo       = debugInfo;
		this.parameters      = parameters;
	}

	// //////////////////////////////////
	// Static Helper Methods
	// //////////////////////////////////

	/**
	 * Example: year 2026, month 3, log 2 and entry 41 give "202603-2-41".
	 * 
	 * @param year The year of the log file.
	 * @param month The month of the log file, 1 for January.
	 * @param logNumber The number of the log file within the month.
	 * @param entryNumber The number of the entry within the log file.
	 * 
	 * @return The identifier of the entry.
	 */
	static String generateIdentifier( int year, int month, int logNumber, long entryNumber ) {
		return String.format( "%04d%02d-%d-%d", year, month, logNumber, entryNumber );
	}

	/**
	 * Turns an entry into one line of text, the fields separated by tabs.
	 * 
	 * @param logEntry The entry to be persisted.
	 * 
	 * @return {@link String} The line, without a line terminator.
	 */
	static String persistToString( LogEntryImpl logEntry ) {
		StringBuilder line = new StringBuilder();

		line.append( escape( new SimpleDateFormat( TIME_FORMAT ).format( logEntry.time ) ) );
		line.append( FIELD_SEPARATOR ).append( escape( logEntry.severity.getType() ) );
		line.append( FIELD_SEPARATOR ).append( escape( logEntry.identifier ) );
		line.append( FIELD_SEPARATOR ).append( logEntry.entryNumber );
		line.append( FIELD_SEPARATOR ).append( escape( logEntry.resource ) );
		line.append( FIELD_SEPARATOR ).append( escape( logEntry.titleType ) );
		line.append( FIELD_SEPARATOR ).append( escape( logEntry.descriptionType ) );
		for( EntryParameter parameter : logEntry.parameters ) {
			line.append( FIELD_SEPARATOR ).append( parameter.getIndex() );
			line.append( FIELD_SEPARATOR ).append( escape( parameter.getName() ) );
			line.append( FIELD_SEPARATOR ).append( escape( parameter.getValue() ) );
		}
		line.append( FIELD_SEPARATOR ).append( escape( logEntry.debugInfo ) );

		return line.toString();
	}

	/**
	 * Reads back a line written by {@link #persistToString(LogEntryImpl)}.
	 * 
	 * @param line One line of a log file.
	 * 
	 * @return {@link LogEntry} The entry, or <code>null</code> if the line cannot be parsed.
	 */
	static LogEntry restoreFromString( String line ) {
		String[] fields = line.split( FIELD_SEPARATOR, -1 );
		if( fields.length < HEADER_FIELDS + 1 || ( fields.length - HEADER_FIELDS - 1 ) % 3 != 0 ) {
			return null;
		}

		try {
			Date time = new SimpleDateFormat( TIME_FORMAT ).parse( unescape( fields[0] ) );

			// The severity is matched by its type, the text it was written with.
			Severity severity = null;
			String severityType = unescape( fields[1] );
			for( Severity candidate : Severity.values() ) {
				if( candidate.getType().equalsIgnoreCase( severityType ) ) {
					severity = candidate;
					break;
				}
			}
			if( severity == null ) {
				return null;
			}

			List<EntryParameter> parameters = new ArrayList<EntryParameter>();
			for( int i = HEADER_FIELDS; i < fields.length - 1; i += 3 ) {
				parameters.add( new EntryParameter( Integer.parseInt( fields[i] ), unescape( fields[i+1] ), unescape( fields[i+2] ) ) );
			}

			return new LogEntryImpl( severity,
			                         unescape( fields[2] ),
			                         Long.parseLong( fields[3] ),
			                         time,
			                         unescape( fields[4] ),
			                         unescape( fields[5] ),
			                         unescape( fields[6] ),
			                         unescape( fields[fields.length-1] ),
			                         parameters );
		}
		catch( ParseException exception ) {
			return null;
		}
		catch( NumberFormatException exception ) {
			return null;
		}
	}

	/**
	 * Escapes backslash, tab, line feed and carriage return, so the value stays within one field of one line;
	 * <code>null</code> becomes {@link #NULL_VALUE}.
	 */
	private static String escape( String value ) {
		if( value == null ) {
			return NULL_VALUE;
		}

		StringBuilder escaped = new StringBuilder();
		for( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			switch( c ) {
				case '\\': escaped.append( "\\\\" ); break;
				case '\t': escaped.append( "\\t" );  break;
				case '\n': escaped.append( "\\n" );  break;
				case '\r': escaped.append( "\\r" );  break;
				default:   escaped.append( c );
			}
		}
		return escaped.toString();
	}

	/**
	 * Reverses {@link #escape(String)}.
	 */
	private static String unescape( String value ) {
		if( value.equals( NULL_VALUE ) ) {
			return null;
		}

		StringBuilder unescaped = new StringBuilder();
		for( int i = 0; i < value.length(); i++ ) {
			char c = value.charAt( i );
			if( c == '\\' && i + 1 < value.length() ) {
				char next = value.charAt( ++i );
				switch( next ) {
					case 't':  unescaped.append( '\t' ); break;
					case 'n':  unescaped.append( '\n' ); break;
					case 'r':  unescaped.append( '\r' ); break;
					default:   unescaped.append( next );
				}
			}
			else {
				unescaped.append( c );
			}
		}
		return unescaped.toString();
	}

	/**
	 * Returns the value of the parameter with the given name, or <code>null</code> if there is none.
	 */
	private String getParameterValue( String name ) {
		for( EntryParameter parameter : parameters ) {
			if( parameter.getName().equals( name ) ) {
				return parameter.getValue();
			}
		}
		return null;
	}

	// //////////////////////////////////
	// LogEntry Interface Implementation
	// //////////////////////////////////

	/**
	 * Sets the identifier, once the log file of the entry is known.
	 * 
	 * @param identifier The identifier from {@link #generateIdentifier(int, int, int, long)}.
	 */
	void setIdentifier( String identifier ) {
		this.identifier = identifier;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public long getEntryNumber() {
		return entryNumber;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getResource() {
		return resource;
	}

	/**
	 * The log does not keep job ids.
	 */
	@Override
	public String getJobId() {
		return null;
	}

	@Override
	public Date getTime() {
		return time;
	}

	/**
	 * The log does not keep hosts.
	 */
	@Override
	public String getHost() {
		return null;
	}

	/**
	 * Titles of this log are placed as-is, so the localized title is the title.
	 */
	@Override
	public String getLocalizedTitle() {
		return getTitle();
	}

	/**
	 * Descriptions of this log are placed as-is, so the localized description is the description.
	 */
	@Override
	public String getLocalizedDescription() {
		return getDescription();
	}

	@Override
	public String getTitle() {
		return getParameterValue( "Title" );
	}

	@Override
	public String getDescription() {
		return getParameterValue( "Description" );
	}

	@Override
	public String getDebugInfo() {
		return debugInfo;
	}
}
