package com.hp.asi.core.impl.array.cache;

import com.hp.asi.core.api.array.Array;
import com.hp.asi.core.api.array.ArrayCommunicationException;
import com.hp.asi.core.api.array.ArrayDisk;
import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.util.LoggingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Provides tracing and message generation for the array caches.
 *
 * 
 */
public class CacheLoggingHelper {
    /**
     * Number of levels to include in trace log messages.
     */
    private static final int CALL_DEPTH;
    /**
     * The number of method stack levels to go up in the getMessage() utility
     * method to get the actual caller of this utility.
     */
    private static final int METHOD_STACK_POSITION = 3;
    /**
     * This defines a property which indicates which Array types are enabled for
     * array cache tracing. <br>If the value of this property is "ALL",
     * then all array types are enabled, and <br>if the value of this property is
     * "NONE", then no array caches types are enabled. <br>If this property is not set,
     * the default value is "NONE" <br>When the property value is set to an array type,
     * then that type is enabled <ul> <li> Set <tt>array.cache.trace=StorageWorks</tt> to enable StorageWorks traces.
     * <li> Set <tt>array.cache.trace=CX</tt> to enable CX traces.
     * <li> Set <tt>array.cache.trace=StorageWorks|CX</tt> to enable StorageWorks and CX traces.
     * </ul> Accepted delimiters for multiple types are: <tt>,</tt>, <tt>;</tt> or <tt>|</tt>
     */
    private static final String ARRAY_TRACE_PROPERTY = "array.cache.trace";
    /**
     * All value for {@link #ARRAY_TRACE_PROPERTY}.
     */
    private static final String ARRAY_TRACE_PROPERTY_ALL = "ALL";
    /**
     * None value for {@link #ARRAY_TRACE_PROPERTY}.
     */
    private static final String ARRAY_TRACE_PROPERTY_NONE = "NONE";

    static {
        // Get trace depth from system property or initialize it 
        String number = System.getProperty("ArrayAccess.TraceCallDepth");
        // The array-specific property takes precedence. The generic TraceCallDepth is only read
        // when it is absent, and it defaults to "5", so number is never null below.
        if (number == null) {
            number = System.getProperty("TraceCallDepth", "5");
        }
        int tmp;
        try {
            tmp = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            // Non-numeric text falls back to 5. Negative numbers are accepted as given.
            tmp = 5;
        }
        CALL_DEPTH = tmp;
    }

    /**
     * Encapsulates trace log message information.
     *
     * 
     */
    private static class Message {
        private String title;
        private String description;

        public Message(String title, String description) {
            this.title = title;
            this.description = description;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * @return Return true only if in an array cache should log trace messages.
     */
    public static boolean isTraceEnabled(List<ArrayType> arrayTypes) {
        // Check log manager for trace log level
        if (LoggingHelper.isTraceEnabled()) {
            return true;
        }

        // Look for array.cache.trace property
        String prop = ApplicationConfiguration.getProperty(ARRAY_TRACE_PROPERTY, ARRAY_TRACE_PROPERTY_NONE);
        // This guards against a null from the configuration lookup, so trim below cannot fail.
        if (prop == null) {
            return false;
        }
        prop = prop.trim();

        // Check for "ALL" value
        if (prop.equals(ARRAY_TRACE_PROPERTY_ALL)) {
            return true;
        }

        // Break property value into tokens
        String[] tempArray = prop.split("[|,;]");
        // Loop through all array types checking for matching token
        for (ArrayType arrayType : arrayTypes) {
            // Tokens are compared to the enum's toString text, not to any display name.
            String arrayTypeStr = arrayType.toString();
            for (int i = 0; i < tempArray.length; i++) {
                if (arrayTypeStr.equalsIgnoreCase(tempArray[i].trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs the start of an array operation.
     */
    public static void logOperationStart(ArrayFactory factory, Object obj, Object... args) {
        // Check if trace is enabled
        if (!isTraceEnabled(factory.getSupportedArrayTypes())) {
            return;
        }

        // Generate message
        String className = obj.getClass().getSimpleName();
        String objectIdentifier = formatArrayObject(obj).replace("%", "%%");
        // The object identifier is concatenated into the format string itself, so any '%' in a
        // name is doubled first to be printed as a literal percent sign.
        Message message = getMessage("Array Cache: Starting array operation %1$s for " + objectIdentifier, className
                + ".%1$s called by %2$s with arguments %3$s for object " + objectIdentifier + ".", formatArguments(args));

        // Log trace message
        LoggingHelper.log(Severity.TRACE, message.getTitle(), message.getDescription(), null);
    }

    /**
     * Logs the completion of an operation.
     */
    public static void logOperationEnd(ArrayFactory factory, Object obj, Object... args) {
        // Check if trace is enabled
        if (!isTraceEnabled(factory.getSupportedArrayTypes())) {
            return;
        }

        // Generate message
        String className = obj.getClass().getSimpleName();
        String objectIdentifier = formatArrayObject(obj);
        Message message = getMessage("Array Cache: Completed array operation %1$s for " + objectIdentifier,
                className + ".%1$s called by %2$s with arguments %3$s for object " + objectIdentifier + ".", formatArguments(args));

        // Log trace message
        LoggingHelper.log(Severity.TRACE, message.getTitle(), message.getDescription(), null);
    }

    /**
     * Logs the start of an array cache update operation.
     */
    public static void logOperationCacheUpdateStart(ArrayFactory factory, Object obj, Object... args) {
        // Check if trace is enabled
        if (!isTraceEnabled(factory.getSupportedArrayTypes())) {
            return;
        }

        // Generate message
        String className = obj.getClass().getSimpleName();
        String objectIdentifier = formatArrayObject(obj);
        Message message = getMessage("Array Cache: Starting array cache update %1$s for " + objectIdentifier, className
                + ".%1$s called by %2$s with arguments %3$s for object " + objectIdentifier + ".", formatArguments(args));

        // Log trace message
        LoggingHelper.log(Severity.TRACE, message.getTitle(), message.getDescription(), null);
    }

    /**
     * Logs the completion of an array cache update operation.
     */
    public static void logOperationCacheUpdateEnd(ArrayFactory factory, Object obj, Object... args) {
        // Check if trace is enabled
        if (!isTraceEnabled(factory.getSupportedArrayTypes())) {
            return;
        }

        // Generate message
        String className = obj.getClass().getSimpleName();
        String objectIdentifier = formatArrayObject(obj);
        Message message = getMessage("Array Cache: Completed array cache update %1$s for " + objectIdentifier,
                className + ".%1$s called by %2$s with arguments %3$s for object " + objectIdentifier + ".", formatArguments(args));

        // Log trace message
        LoggingHelper.log(Severity.TRACE, message.getTitle(), message.getDescription(), null);
    }

    /**
     * Formats array reference objects for trace logging, such as
     * <tt>(type Array)name(displayName)</tt> or
     * <tt>(type ArrayDisk)identifier(UNKNOWN)</tt>.
     */
    private static String formatArrayObject(Object obj) {
        if (obj == null) {
            return null;
        }
        StringBuffer s = new StringBuffer();
        // Objects of any other type give an empty string, not null.
        if (obj instanceof ArrayFactory) {
            ArrayFactory factory = (ArrayFactory) obj;
            s.append("(ArrayFactory) " + factory.getSupportedArrayTypes());
        } else if (obj instanceof Array) {
            Array array = (Array) obj;
            s.append("(");
            s.append(array.getType());
            s.append(" Array)");
            s.append(array.getName());
            s.append("(");
            s.append(array.getDisplayName());
            s.append(")");
        } else if (obj instanceof ArrayDisk) {
            ArrayDisk arrayDisk = (ArrayDisk) obj;
            s.append("(");
            s.append(arrayDisk.getArray().getType());
            s.append(" ArrayDisk)");
            s.append(arrayDisk.getIdentifier());
            s.append("(");
            // A disk whose array cannot be reached is still traced, with UNKNOWN as its display
            // name.
            try {
                s.append(arrayDisk.getDiskDisplayName());
            } catch (ArrayCommunicationException e) {
                // Array not accessible
                s.append("UNKNOWN");
            }
            s.append(")");
        }
        return s.toString();
    }

    /**
     * Utility method to generate a trace message.
     */
    private static Message getMessage(String titleFormat, String descriptionFormat, String... args) {
        try {
            StringBuffer callStackStringBuffer = new StringBuffer();

            // TraceDepth number of calling methods are printed (can be
            // configured using system property)
            StackTraceElement[] stackTraceElementArray = Thread.currentThread().getStackTrace();
            String methodName;
            // Index 3 is taken as the caller of the logOperation* method, assuming frames 0 to 2
            // are Thread.getStackTrace, this method and the logOperation* method. Calling
            // getMessage from one more level of helper would shift every index by one.
            if (stackTraceElementArray.length >= METHOD_STACK_POSITION + 1) {
                methodName = stackTraceElementArray[METHOD_STACK_POSITION].getMethodName();
            } else {
                methodName = "[METHOD NOT FOUND]";
            }
            int stackStart = METHOD_STACK_POSITION + 1;
            // This walks at most CALL_DEPTH frames above the caller and stops early on a shorter
            // stack. With the default of 5, indexes 4 to 8 are printed. A depth of zero or less
            // leaves the chain empty.
            for (int i = stackStart; i < stackTraceElementArray.length && i < CALL_DEPTH + stackStart; i++) {
                StackTraceElement stackTraceElement = stackTraceElementArray[i];
                if (i != stackStart) {
                    callStackStringBuffer.append(" called by ");
                }
                // Construct line number info
                String lineNumberStr;
                // StackTraceElement reports a negative line number when the line is unknown, and
                // -2 for native methods.
                if (stackTraceElement.getLineNumber() >= 0) {
                    lineNumberStr = stackTraceElement.getFileName() + ':' + Integer.toString(stackTraceElement.getLineNumber());
                } else if (stackTraceElement.isNativeMethod()) {
                    lineNumberStr = "Native Method";
                } else {
                    lineNumberStr = "Unknown Source";
                }

                callStackStringBuffer.append(stackTraceElement.getClassName());
                callStackStringBuffer.append('.');
                callStackStringBuffer.append(stackTraceElement.getMethodName());
                callStackStringBuffer.append("(");
                callStackStringBuffer.append(lineNumberStr);
                callStackStringBuffer.append(")");

            }
            // Create args array for String.format()
            Object[] argsArray = new Object[args.length + 2];
            argsArray[0] = methodName;
            // %s formats the StringBuffer through its toString.
            argsArray[1] = callStackStringBuffer;
            for (int i = 0; i < args.length; i++) {
                argsArray[i + 2] = args[i];
            }

            String title = String.format(titleFormat, argsArray);
            String description = String.format(descriptionFormat, argsArray);
            return new Message(title, description);
        } catch (Throwable t) {
            String title = "Problem occurred generating trace message with arguments " + Arrays.toString(args);
            String description = "An unexpected problem occurred while generating a trace message: " + t.getMessage();
            // Because this method is part of the tracing, if there is an
            // exception, we must not throw an exception or use the logging
            // helper. Instead, write the problem to the console.
            System.err.println(title);
            System.err.println(description);
            t.printStackTrace();
            return new Message("[Trace message not available]", "[Trace message not available]");
        }
    }

    /**
     * Formats a collection of arguments for a trace message.
     */
    private static String formatArguments(Object... args) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            if (i != 0) {
                s.append(", ");
            }
            s.append(formatValue(args[i]));
        }
        return s.toString();
    }

    /**
     * Formats an argument for a trace message.
     */
    private static String formatValue(Object obj) {
        if (obj == null) {
            return "null";
        } else if (obj instanceof Collection) {
            return formatCollection((Collection<?>) obj);
        } else if (obj instanceof java.util.Map) {
            return formatMap((java.util.Map<?, ?>) obj);
        } else if (obj.getClass().isArray()) {
            return formatArray(obj);
        } else {
            return formatObject(obj);
        }
    }

    /**
     * Formats an array for a trace message.
     */
    private static String formatArray(Object obj) {
        // Copy the elements so primitive arrays are handled as well
        int length = java.lang.reflect.Array.getLength(obj);
        List<Object> elements = new ArrayList<Object>(length);
        for (int i = 0; i < length; i++) {
            elements.add(java.lang.reflect.Array.get(obj, i));
        }
        return formatCollection(elements);
    }

    /**
     * Formats a collection for a trace message.
     */
    private static String formatCollection(Collection<?> collection) {
        StringBuffer s = new StringBuffer();
        s.append("[");
        for (Object element : collection) {
            // The buffer already holds "[", so a length above 1 means an element has been written.
            if (s.length() > 1) {
                s.append(", ");
            }
            s.append(formatValue(element));
        }
        s.append("]");
        return s.toString();
    }

    /**
     * Formats a map for a trace message.
     */
    private static String formatMap(java.util.Map<?, ?> map) {
        StringBuffer s = new StringBuffer();
        s.append("[");
        for (java.util.Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (s.length() > 1) {
                s.append(", ");
            }
            s.append(formatValue(key));
            s.append("=");
            s.append(formatValue(value));
        }
        s.append("]");
        return s.toString();

    }

    /**
     * Formats an object for a trace message.
     */
    private static String formatObject(Object obj) {
        String result;


        try {
            // For strings, just output the string text, so it is displayed
            // without escape characters.
            if (obj instanceof String) {
                // A String is used as is, without calling toString.
                result = (String) obj;
            }
            // All other objects, just use the native toString() method
            else {
                result = obj.toString();
            }
        } catch (Throwable t) {
            // Exception occurred formatting object
            String identity = obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
            result = "[Error occurred formatting object " + identity + "]";
            String msg = "Error occurred formatting object for trace logging";
            String details = "Object=" + identity;
            // A toString failure is logged as a warning instead of being thrown, so one bad
            // argument does not stop the trace message.
            LoggingHelper.logThrowable(Severity.WARNING, msg, details, t);
        }
        return result;
    }
}
