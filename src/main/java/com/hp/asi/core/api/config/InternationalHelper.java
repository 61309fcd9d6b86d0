package com.hp.asi.core.api.config;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * InternationalHelper provides helper methods for internationalization
 */
class InternationalHelper
{
    /**
     * The package name is used as the lookup base for all keys in this package.
     */
    static String packageName = InternationalHelper.class.getPackage().getName();

    /**
     * Get a String
     * 
     * @param key
     *            the key used to get the String
     * @return the String
     */
    public static String getInternationalString(String key)
    {
        return InternationalString.getString(packageName, key);
    }

    /**
     * Get a formatted String
     * 
     * @param key
     *            the key used to get the String
     * @param arguments
     *            the parameters for the format
     * @return the formatted String
     */
    public static String getInternationalString(String key, Object... arguments)
    {
        // The pattern uses MessageFormat syntax, {0}, {1} and so on, where single quotes escape
        // text. For example, "Id {0} bad" with "x" gives "Id x bad".
        MessageFormat formatter = new MessageFormat("");
        formatter.applyPattern(getInternationalString(key));
        return formatter.format(arguments);
    }
}
