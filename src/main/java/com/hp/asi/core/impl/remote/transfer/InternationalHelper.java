package com.hp.asi.core.impl.remote.transfer;

import com.hp.asi.core.util.InternationalString;

import java.text.MessageFormat;

/**
 * Helper class to deal with the initial overhead to get to the International String class.
 */
class InternationalHelper
{
    /**
     * Package name scopes every key lookup.
     */
    static String packageName = InternationalHelper.class.getPackage().getName() ;
    
    public static String getInternationalString (String key)
    {
        return InternationalString.getString (packageName, key) ;
    }
    
    /**
     * Fills the {0}, {1}... placeholders of the looked-up pattern from arguments, in order.
     */
    public static String getInternationString (String key, Object ... arguments)
    {
        MessageFormat formatter = new MessageFormat ("") ;
        formatter.applyPattern (getInternationalString (key)) ;
        return formatter.format (arguments) ;
    }
}
