package com.hp.asi.core.impl.authenticate;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * Helper to get the appropriate internationalization resources.
 */
class InternationalHelper {
    /**
     * The underlying string component updates based upon the package in which it resides, so
     * initialize it appropriately.
     */
    static String packageName = InternationalHelper.class.getPackage().getName();

    /**
     * Common helper method to get the appropriate internationalized strings.
     * 
     * @param key
     *            the corresponding key from the message bundle.
     * @return the internationalized string.
     */
    public static String getInternationalString(String key) {
        return InternationalString.getString(packageName, key);
    }

    /**
     * Helper method to create the internationalized strings with arguments.
     * 
     * @param key
     *            the key in the Java Resource Bundle.
     * @param arguments
     *            strings to be used as arguments in the returned string (can be multiples).
     * @return the internationalized string.
     */
    public static String getInternationString(String key, Object ... arguments) {
        MessageFormat messagePrefix = new MessageFormat("");

        messagePrefix.applyPattern(InternationalHelper.getInternationalString(key));
        String generatedString = messagePrefix.format(arguments);
        return generatedString;
    }

}
