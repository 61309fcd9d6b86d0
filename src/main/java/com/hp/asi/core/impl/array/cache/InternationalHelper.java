/*
 * Looks up this package's localized strings by key and fills in MessageFormat arguments.
 */
package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

class InternationalHelper {
	/**
	 * The package name is passed as the namespace with every key.
	 */
	static String packageName = InternationalHelper.class.getPackage().getName();
	
	public static String getInternationalString(String key) {
		return InternationalString.getString(packageName, key);
	}
	public static String getInternationString(String key, Object... arguments) {
		MessageFormat format = new MessageFormat("");
		format.applyPattern(getInternationalString(key));
		return format.format(arguments);
	}
}
