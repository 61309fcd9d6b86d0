package com.hp.asi.core.api.common;

/**
 * Keys for localized messages of this package, resolved through InternationalHelper under this
 * package's name. Each value equals its field name.
 */
public class InternationalStringConstants {

	/**
	 * NotUniqueException uses the looked-up text as a String.format pattern with one %s, the
	 * name that is already in use.
	 */
	public static String NotUniqueException_NotUniqueError = "NotUniqueException_NotUniqueError";
}
