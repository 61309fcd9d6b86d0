package com.hp.asi.core.util;

import java.text.MessageFormat;

/**
 *
 * The International Helper provides a mechanism to get Strings by their resource keys.
 *
 */
class InternationalHelper {

    /**
     * The package name of the {@link InternationalHelper} class, used to locate the Resource Bundle.
     */
    static String packageName = InternationalHelper.class.getPackage().getName();

    /**
     *
     * Gets a string resource.
     * @param key The Resource Bundle property key.
     * @return an internationalizable string value.
     *
     */
    public static String getInternationalString(String key) {

        // Loads the bundle "<package>.Messages" for the JVM default locale. A missing bundle or
        // key surfaces as MissingResourceException.
        return InternationalString.getString(packageName, key);
    }

    /**
     *
     * Gets a formatted string resource.
     * @param key The Resource Bundle property key.
     * @param arguments The arguments to insert into the Resource Bundle string.
     * @return an internationalizable string value.
     *
     */
    public static String getInternationString(String key, Object... arguments) {

        // The pattern uses MessageFormat syntax, so single quotes escape text. Example: "Host {0}
        // is down" with "srv1" gives "Host srv1 is down".
        MessageFormat msg = new MessageFormat("");
        String pattern = getInternationalString(key);
        msg.applyPattern(pattern);
        String result = msg.format(arguments);
        return result;
    }
}
