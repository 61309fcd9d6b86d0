package com.hp.asi.core.impl.logging.v1;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * The <tt>InternationalHelper</tt> supports internationalization/localization of the log's exception strings.
 */
class InternationalHelper
{

	/**
	 * Package name to retrieve the string for.
	 */
	static String packageName = InternationalHelper.class.getPackage().getName();

	/**
	 * Retrieves a resource for the key specified.
	 * @param key    String key to locate the resource.
	 * @return       Internationalized String.
	 */
	public static String getInternationalString( String key ) {
		return InternationalString.getString( packageName, key );
	}

	/**
	 * Retrieves a resource for the key specified and formats the values in the order specified.
	 * @param key    String key to locate the resource.
	 * @param parms  Parameters to substitute in the text (MessageFormat pattern, e.g. {0}).
	 * @return       Internationalized String.
	 */
	public static String getInternationString( String key, Object... parms ) {
		MessageFormat fmt = new MessageFormat( "" );
		fmt.applyPattern( getInternationalString( key ) );
		return fmt.format( parms );
	}

}
