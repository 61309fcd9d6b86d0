package com.hp.asi.core.impl.license.autopass;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * <p>This class is used to help reading international strings out of the
 * properties files, and inserting input string objects.</p>
 * 
 */
class InternationalHelper
{

    //***********************************************************************
    // Attributes
    //***********************************************************************

    static String packageName = InternationalHelper.class.getPackage()
            .getName();

    //***********************************************************************
    // Methods
    //***********************************************************************

    /**
     * <p>Retrieves the string with the specified qualifier/value combo.</p>
     *
     * @param value represents the value part of the qualifier value combo.
     *
     * @return a <code>string</code> which has been read out of the properties
     * file given the value part of the key.
     */
    public static String getInternationalString(final String value)
    {
        // The package name is passed as the qualifier, so every key used here is looked up among
        // this package's strings, not the caller's.
        return InternationalString.getString(packageName, value);
    }

    /**
     * <p>Retrieves the string with the specified qualifier/value combo, and
     * inserts the requested objects into the string in the appropriate
     * spots.</p>
     *
     * <p>This method supports the MessageFormat standard of replacability
     * of strings in a java properties files.  For Example, if the following
     * string were read by this call-
     * <pre><b>The value {0} was assigned a quantity of {1} apples.</b></pre>
     * And the input string objects of a {@link String} object
     * "<b>Bill</b>" and an {@link Integer} object with a value of 7 then the
     * string returned would be -
     * <pre><b>The value Bill was assigned a quantity of 7 apples.</b></pre></p>
     *
     * <p>The object varieties that may be passed in the <code>i18</code>object
     * list are not limited to String and int, but can be any object.
     * Object.toString() is executed in order to retrieve the replacement text
     * to plug into the string.</p>
     *
     * @param value represents the value part of the qualifier value combo.
     * @param i18 are the substitution objects.
     *
     * @return a <code>string</code> which has been read out of the 
     * properties file given the value part of the key, and the objects have
     * been plugged in in the correct places.
     */
    public static String getInternationString(final String value,
            Object... i18)
    {
        // The pattern comes from the properties file. A single quote there starts a quoted
        // section, so a literal apostrophe must be written twice, and unbalanced braces make
        // applyPattern throw IllegalArgumentException.
        MessageFormat mf = new MessageFormat("");

        String s = InternationalHelper.getInternationalString(value);

        mf.applyPattern(s);

        // With no substitution objects the array is empty, and any placeholder such as {0} is left
        // in the text unchanged.
        return mf.format(i18);
    }
}
