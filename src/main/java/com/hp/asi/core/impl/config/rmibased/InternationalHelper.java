package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * InternationalHelper provides convenience methods for returning
 * internationalized strings for the Configuration module.
 */
class InternationalHelper {
    static String packageName;
    
    static {
        // Resource lookups are keyed by this package's name, so keys resolve against the
        // configuration module's strings.
        packageName = InternationalHelper.class.getPackage().getName();
    }
    
    /**
     * Retrieve the value for the specified key and return it as a string
     * suitable for display to the end user.
     * @param key a key identifying the internationalized value desired
     * @return the internationalized static string value
     */
    public static String getInternationalString(String key) {
        return InternationalString.getString(packageName, key);
    }   
    
    /**
     * Retrieve the value for the specified key and return it as a string
     * suitable for display to the end user. The arguments will be substituted
     * into variable slots in the format string; this is done using a
     * java.text.MessageFormat object. Use this method when you need to
     * insert runtime values into a predefined format string; see
     * java.text.MessageFormat for the format syntax details.
     * @param key a key identifying the internationalized value desired
     * @param arguments an ordered list of arguments to format into the
     *   message according to the pattern specified by the value of the
     *   named key
     * @return the formatted internationalized string
     */
    public static String getInternationalString(String key,
            Object... arguments) {
        // Instantiate a MessageFormat for formatting the method arguments
        MessageFormat mf = new MessageFormat("");
        // The looked-up value is parsed as a MessageFormat pattern, so {0}, {1} take arguments in
        // order and single quotes escape. For example, "Port {0}" with the Integer 3430 gives
        // "Port 3,430" in a US locale, because numbers get locale grouping.
        mf.applyPattern(getInternationalString(key));
        
        // Format the method arguments into the message
        return mf.format(arguments);
    }
}
