package com.hp.asi.core.impl.repository;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * Utility class to return translated text.
 */
class InternationalHelper {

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
        MessageFormat mf = new MessageFormat("");
        mf.applyPattern(getInternationalString(strID));
        return mf.format(args);
    }
}
