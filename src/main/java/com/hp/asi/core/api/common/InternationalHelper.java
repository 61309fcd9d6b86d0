package com.hp.asi.core.api.common;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

//Helper to call on our InternationalString class
class InternationalHelper {
	/**
	 * Keys are looked up under this class's own package name, so they must exist in that package's
	 * string set.
	 */
	static String packageName = InternationalHelper.class.getPackage().getName();
	
	public static String getInternationalString(String key) {
		return InternationalString.getString(packageName, key);
	}

	/**
	 * The base string is used as a MessageFormat pattern, so placeholders are {0}, {1}, and a
	 * single quote in the text must be doubled.
	 */
	public static String getInternationalString(String key, Object... args) {
		// get the base string from the constants file
		String base = getInternationalString(key); 
		// create a message formatted with a blank apply pattern
		MessageFormat formatted_message = new MessageFormat("");
		// apply the pattern to the formatter
		formatted_message.applyPattern(base);
		// format the message with the passed in arguments
		return formatted_message.format(args);
	}
}
