package com.hp.asi.core.impl.query.common;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * Internal helper class for retrieving strings from this package's ResourceBundle.
 * It simply centralizes some of the common code. 
 * <br><br>
 * <b>[Sample Usage]</b>
 * <br>Display the string "abc".
 * <pre>System.out.println (InternationalHelper.getInternationalString ("xyz"));</pre>
 * If the locale dependent string for the key "xyz" is defined in the ResourceBundle
 * as "abc" ...
 * 
 * @see InternationalString
 */
class InternationalHelper {
	//========================================================================
	// Static Variables
	//========================================================================

    /**
     * Package name used to retrieve string resources from the
     * ResourceBundle.
     */
    static String packageName = InternationalHelper.class.getPackage()
        .getName();

    //========================================================================
    // Public APIs
    //========================================================================
	
    /**
     * Returns the locale dependent value of the specified key.
     * 
     * @param   key     the string used to lookup the locale dependent value.
     * @return  the value mapped to <code>key</code> in the ResourceBundle.
     */
    public static String getInternationalString (String key) {
        // The bundle is found by this package's name, so the keys must live in this package's
        // resource bundle.
        return InternationalString.getString (packageName, key);
    }


    /**
     * Returns the locale dependent value of the specified key.
     * 
     * @param   key     the string used to lookup the locale dependent value.
     * @param   args    optional arguments to insert into substitutable parameters
     * @return  the value mapped to <code>key</code> in the ResourceBundle.
     */
    public static String getInternationString(String key, Object... args) {		
		// The text is a MessageFormat pattern: single quotes in it must be doubled, and {0}, {1}…
		// are replaced by args in order. A placeholder without a matching argument stays as
		// literal text. For example, "Entity {0} changed" with "A" gives "Entity A changed".
		MessageFormat formatter = new MessageFormat("");
		formatter.applyPattern (getInternationalString (key));
		return formatter.format(args);
	}
	
}
