package com.hp.asi.core.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 *
 * The Internationalization string helper.
 *
 */
public class InternationalString {

    public static String HPICSM = "HP Insight Control Storage Module for vCenter";

    /**
     *
     * Gets a string resource.
     * @param packageName the packageName of the Resource Bundle.
     * @param key The Resource Bundle property key.
     * @return an internationalizable string value.
     *
     */
    public static String getString(String packageName, String key) {

        String result = null;
        Locale currentLocale = Locale.getDefault();
        // Each call resolves "<packageName>.Messages" against the current default locale, so a
        // locale change takes effect on the next call. A missing bundle or key throws
        // MissingResourceException.
        ResourceBundle rb = ResourceBundle.getBundle(packageName + ".Messages", currentLocale);
        result = rb.getString(key);
        return result;
    }

}
