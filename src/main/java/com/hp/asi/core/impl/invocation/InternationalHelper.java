package com.hp.asi.core.impl.invocation;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * Utility class to return translated text.
 */
class InternationalHelper {
    
    /**
     * Lookups use this package's name, so every id passed here must exist in this package's
     * bundle.
     */
    static String packageName = InternationalHelper.class.getPackage().getName();
    
    /**
     * Get the localized text using resource bundles.
     * @param strID string-id in the resource bundle.
     * @return a localized string.
     */
    public static String getInternationalString(String strID) {
        return InternationalString.getString(packageName, strID);
    }
    
    /**
     * Same as the #getInternationalString but takes extra parameters to format the string.
     * @param strID string-id in the resource bundle.
     * @param args variable arguments to format the given string.
     * @return localized formatted string.
     */
    public static String getInternationString(String strID, Object... args) {
        // The bundle text is a MessageFormat pattern: "{0} {1} missing" with ("job", "42") gives
        // "job 42 missing". Single quotes in it must be doubled.
        MessageFormat mf = new MessageFormat("");
        mf.applyPattern(getInternationalString(strID));
        return mf.format(args);
    }
}
