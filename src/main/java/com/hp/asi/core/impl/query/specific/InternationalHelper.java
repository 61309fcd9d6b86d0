package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

class InternationalHelper {

    /**
     * Strings are looked up under this package's name, so the keys in InternationalStringConstants
     * resolve here.
     */
    static String packageName = InternationalHelper.class.getPackage().getName();
   
    public static String getInternationalString(String key) {

        return InternationalString.getString(packageName,key);
    }
    
    /**
     * Creates a formatted international string from the pattern stored under the given key.
     * 
     * @param key - property key used to pull locale specific string from the properties file
     * @param args - objects to be inserted into the pattern
     *        
     */    	
	public static String getInternationalString(String key, Object... args) {
		// MessageFormat("") - creates a format without any specific pattern
		MessageFormat formatter = new MessageFormat(""); 
		//get the pattern for the current string, retrieve from the property file using key   
		formatter.applyPattern(InternationalHelper.getInternationalString(key));  
		// Placeholders are filled from args in order. For example, pattern "Host {0} not found"
		// with "db1" gives "Host db1 not found". Apostrophes in the pattern follow MessageFormat
		// quoting.
		String formatString = formatter.format(args);
		
		return formatString;
	}    

}
