/*
 * Resolves localized strings from the shared resource lookup, using this package's name as the
 * namespace, with a variant that fills MessageFormat placeholders from arguments.
 */
package com.hp.asi.core.api.invocation;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

class InternationalHelper
{
    static String packageName = InternationalHelper.class.getPackage().getName();

    public static String getInternationalString(String key)
    {
        return InternationalString.getString(packageName, key);
    }
 
    public static String getInternationString(String key, Object... args)
    {
        MessageFormat format = new MessageFormat("");
        // The looked-up text becomes the pattern, so {0} takes args[0].
        format.applyPattern(getInternationalString(key));
        return format.format(args);
    }
    
    
}
