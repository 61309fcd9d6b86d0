package com.hp.asi.core.impl.logging.v1;

/**
 * The <tt>InternationalStringConstants</tt> stores the log specific property key values found in
 * the Messages.properties file of this package.
 */
public class InternationalStringConstants
{
	/**
	 * Property string key to operation not supported by this log text.
	 */
	public static String LogImpl_OperationNotSupportedError = "LogImpl_OperationNotSupportedError";

	/**
	 * Property string key to log file cannot be read or parsed text; {0} is the file path.
	 */
	public static String LogImpl_UnableToReadParseFileError = "LogImpl_UnableToReadParseFileError";

}
