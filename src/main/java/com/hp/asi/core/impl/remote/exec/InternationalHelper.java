package com.hp.asi.core.impl.remote.exec;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * The <tt>InternationalHelper</tt> support internationalization/localization for exception return strings.
 */
class InternationalHelper
{

    /**
     * Package name to retrieve the string for.
     */
    static String packageName = InternationalHelper.class.getPackage().getName();
    
    /**
     * Retrieves a resource for the key specified.
     * @param key    String key to locate
     *                  the resource.
     * @return       Internationalized String.
     */
    public static String getInternationalString(String key)
    {
        return InternationalString.getString(packageName, key);
    }
    
    /**
     * Retrieves a resource for the key specified and format the values with the order specified.
     * @param key    String key to locate
     *                  the resource.
     * @param parms  Parameters to substitute in the text.
     * @return       Internationalized String.
     */
    public static String getInternationString(String key, Object... parms)
    {
        MessageFormat fmt = new MessageFormat("");
        fmt.applyPattern(getInternationalString(key));
        return fmt.format(parms);
    }

}
