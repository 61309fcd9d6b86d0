package com.hp.asi.core.util;

import java.util.List;
import java.util.Map;

/**
 * Collection of conversion utilities used for working with Attributes
 */
public class AttributeHelper {
	private final static String PARSE_ERROR = "Unable to parse attribute %1$s containing value %2$s."; //$NON-NLS-1$

    /**
     * Gets the first value of an attribute from a Map of attribute values.
     * 
     * @param <T>
     *            the type of key for the map.
     * @param attributeMap
     *            the Map to parse
     * @param attribute
     *            The attribute do get the values for.
     * @return the first attribute value. Null if the map is null or the attribute has no values.
     */
    public static <T> String getSingleAttributeValue(Map<T, List<String>> attributeMap, T attribute) {
        if (attributeMap == null) {
            return null;
        } else {
            List<String> attributeValues = attributeMap.get(attribute);
            if (attributeValues == null || attributeValues.size() == 0) {
                return null;
            } else {
                // just return the first one.
                return attributeValues.get(0);
            }
        }
    }

    /**
     * Gets the first value of the specified attribute and parses it as a long.
     * 
     * @param <T>
     *            the type of key for the map.
     * @param attributeMap
     *            the Map to parse
     * @param attribute
     *            The attribute do get the values for.
     * @return the parsed value. Null if there is no value. If the value cannot be parsed as a long then an error is logged and null is returned.
     */
    public static <T> Long getSingleLongAttribute(Map<T, List<String>> attributeMap, T attribute) {
    	String singleAttr = getSingleAttributeValue(attributeMap, attribute);
    	if (null == singleAttr) {
            return null;
        } else { 
            try {
                return Long.parseLong(singleAttr);
            } catch (NumberFormatException ex) {
                LoggingHelper.logException(String.format(PARSE_ERROR, attribute, singleAttr), ex);
                return null;
            }
        }    	
    }
}
