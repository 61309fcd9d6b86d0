/*
 * Looks up localized strings for this package through InternationalString and, when parameters are
 * given, fills their MessageFormat placeholders such as {0}.
 */
package com.hp.asi.core.impl.vm.cache;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

class InternationalHelper {

    static String packageName = InternationalHelper.class.getPackage().getName();

    public static String getInternationalString(String key) {
        return InternationalString.getString(packageName, key);
    }

    public static String getInternationString(String key, Object... params) {
        MessageFormat mf = new MessageFormat("");
        mf.applyPattern(InternationalHelper.getInternationalString(key));
        return mf.format(params);
    }
}
