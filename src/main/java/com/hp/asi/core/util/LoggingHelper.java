package com.hp.asi.core.util;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.logging.Log;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * {@code LoggingHelper} is a convenience class for general purpose use.
 * It provides APIs and tools to log regular or error messages.
 * 
 *
 */
public class LoggingHelper {
    
	/**
	 * The Operating System line separator.
	 */
    public static final String  NEW_LINE       = System.getProperty("line.separator");

    /**
     * The singleton. A subclass of {@link LoggingHelper} can be injected via {@link #setSingleton(LoggingHelper)}.
     */
    protected static LoggingHelper singelton = null;

    /**
     * Returns the singleton, creating a new instance if none is set.<br />
     * @return the {@link #singelton} or a new instance.
     */
    public static LoggingHelper getSingleton() {
        // Lazily creates the default instance when none has been injected.
        if (null == singelton) {
            singelton = new LoggingHelper();
        }
        return singelton;
    }

    /**
     * Inject a {@link LoggingHelper} subclass as singleton.
     * @param singelton
     */
    public static void setSingleton(LoggingHelper singelton) {
        // Passing null makes the next getSingleton call create a fresh default instance.
        LoggingHelper.singelton = singelton;
    }

    /**
     * Returns true if the traces are enabled.
     * @return true if traces are enabled
     */
    public static boolean isTraceEnabled() {
        // Read on every call, so the system property can switch tracing at runtime. An absent
        // property, or any value other than "true" in any case, disables tracing.
        if ("TRUE".equalsIgnoreCase(System.getProperty("traceEnabled"))) {
            return true;
        } else {
            return false;
        }
    }
    
    private static Log getLog() {
        return FactoryAccess.getInstance().getLogFactory().getLog();
    }

    /**
     * Handles the logic of initializing the logging framework.
     */
    public static void startupJ2EELogging() {
        // The configured class must have a public static no-argument initializeLogging method.
        String mainClassName = ApplicationConfiguration.getProperty("j2ee.main");
        try {
            Class<?> clazz = Class.forName(mainClassName);
            Method method = clazz.getMethod("initializeLogging");
            method.invoke(null);
        } catch (Throwable error) {
            // Any failure, including a missing property or class, falls back to the default
            // logging setup. That setup runs before logThrowable so that the failure itself can be
            // logged.
            com.hp.asi.core.util.DefaultJ2EEMain.initializeLogging();
            String msg = "Could not load " + mainClassName;
            String moreInfo = "Exception occurred while trying to load " + mainClassName;
            logThrowable(Severity.INFORMATION, msg, moreInfo, error);
        }
    }
    
    /**
     * Writes log entry to the data store.<br />
     * Category=NULL and Label=NULL<br />
     * 
     * @param severity
     * @param message
     * @param moreInfo
     * @param technicalDetails
     */
    public static void log(Severity severity, String message, String moreInfo, String technicalDetails) {
        // Goes through the singleton so an injected subclass can override protectedLog. The
        // six-argument log is static and bypasses any override.
        getSingleton().protectedLog(severity, message, moreInfo, technicalDetails);
    }

    /**
	 * Protected to allow being overridden by an instance
	 * 
	 * @param severity
	 * @param message
	 * @param moreInfo
	 * @param technicalDetails
	 */
	protected void protectedLog(Severity severity, String message, String moreInfo, String technicalDetails) {
		// Category and label are always null on this path.
		log(severity, null, null, message, moreInfo, technicalDetails);
	}
    
    /**
     * Write log entry to the data store.
     * @param severity
     * @param category
     * @param label
     * @param message
     * @param moreInfo
     * @param technicalDetails
     */
    public static void log(Severity severity, String category, String label, String message, String moreInfo, String technicalDetails) {
        getLog().addEntry(severity, category, label, message, moreInfo, technicalDetails);
    }

    /**
     * Gets the stack trace up until this call.
     * 
     * @return A string with the stack trace.
     */
    public static final String getStackTrace() {

        StringBuffer retVal = new StringBuffer(1000);

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        for (StackTraceElement stackTraceElement : stackTraceElements) {

            // Frames from LoggingHelper itself are left out. The Thread.getStackTrace frame is
            // kept. Each line reads like "com.x.Foo.bar(42)". A negative number means the line is
            // unknown.
            if (!stackTraceElement.getClassName().equals(LoggingHelper.class.getName())) {
                if (retVal.length() != 0) {
                    retVal.append("\n");
                }
                retVal.append(stackTraceElement.getClassName());
                retVal.append(".");
                retVal.append(stackTraceElement.getMethodName());
                retVal.append("(");
                retVal.append(stackTraceElement.getLineNumber());
                retVal.append(")");
            }
        }

        return retVal.toString();

    }

    /**
     * Writes the exception information to the persistent storage.
     * 
     * @param key
     *            - The string key of the message.
     * @param exception
     *            - The instance of an {@link Exception} that has occurred.
     */
    public static final void logException(String key, Exception exception) {
    	// Dispatches through the singleton so a subclass can override protectedLogException.
    	getSingleton().protectedLogException(key, exception);
    }

    /**
	 * Protected to allow being overridden by instances
	 * 
	 * @param key
	 * @param exception
	 */
	protected void protectedLogException(String key, Exception exception) {
		// The key becomes the entry's message, and the exception message becomes moreInfo.
		// Category and label are null.
		logThrowable(Severity.DEBUG, null, null, key, exception.getMessage(), exception);
	}

    /**
     * Writes the exception information to the persistent storage.
     * 
     * @param exception
     *            - a instance of an {@link Exception} that has occurred.
     */
    public static final void logException(Log log, String key, Exception exception) {
    	logThrowable(Severity.DEBUG, null, null, key, exception.getMessage(), exception);
    }

    /**
     * Writes the exception information to the persistent storage.
     * 
     * @param severity
     * @param label
     * @param message
     * @param exception
     */
    public static final void logException(Severity severity, String label, String message, Exception exception) {
        // The label argument is stored as the entry's message and the message argument as
        // moreInfo. The entry's category and label are null.
        logThrowable(severity, null, null, label, message, exception);
    }

    /**
     * Writes the exception information to the persistent storage.
     * 
     * @param severity
     * @param category
     * @param label
     * @param message
     * @param moreInfo
     * @param exception
     */
    public static final void logException(Severity severity, String category, String label, String message, String moreInfo, Exception exception) {
        logThrowable(severity, category, label, message, moreInfo, exception);
    }

    /**
     * Log a {@link Error} exception.
     * 
     * @param key
     *            - The string key of the message.
     * @param error
     *            - The instance of the {@link Error} that has occurred.
     */
    public static final void logError(String key, Error error) {
        // The key becomes the entry's message, and the error message becomes moreInfo.
        logThrowable(Severity.DEBUG, null, null, key, error.getMessage(), error);
    }

    /**
     * Log a {@link Error} exception.
     * 
     * @param error
     *            - a instance of the {@link Error} that has occurred.
     */
    public static final void logError(Log log, String key, Error error) {
        logThrowable(Severity.DEBUG, null, null, key, error.getMessage(), error);
    }

    /**
     * Write a {@link Throwable} entry to the data store with a {@link Severity#DEBUG} severity level.
     * @param key
     *            - The string key of the message.
     * @param t
     *            - The instance of the {@link Throwable} that has occurred.
     */
	public static final void logThrowable(String key, Throwable t) {
		// Dispatches through the singleton so a subclass can override protectedLogThrowable.
		getSingleton().protectedLogThrowable(key,t);
	}
    
	/**
	 * Write a {@link Throwable} entry to the data store with a {@link Severity#DEBUG} severity level.
	 * Protect in order to allow being overridden by an instance
	 * 
	 * @param key
	 * @param t
	 */
    protected void protectedLogThrowable(String key, Throwable t) {
        logThrowable(Severity.DEBUG, null, null, key, t.getMessage(), t);
    }

	/**
	 * Write a {@link Throwable} entry to the data store with a {@link Severity#DEBUG} severity level.
	 * @param log
	 * @param key
	 * @param t
	 */
    public void logThrowable(Log log, String key, Throwable t) {
        logThrowable(Severity.DEBUG, null, null, key, t.getMessage(), t);
    }

    /**
     * Write a {@link Throwable} entry to the data store with given severity.
     * 
     * @param severity
     *            - The {@link Log} severity (level) according to {@link Log}.
     * @param label
     *            - The message label.
     * @param message
     *            - The message text.
     * @param throwable
     *            - The instance of the {@link Throwable} that has occurred.
     */
    public static final void logThrowable(Severity severity, String label, String message, Throwable throwable) {
        // As in logException, label is stored as the message field and message as moreInfo.
        logThrowable(severity, null, null, label, message, throwable);
    }

    /**
     * Write a {@link Throwable} entry to the data store with given severity.
     * 
     * @param severity
     *            - The {@link Log} severity (level) according to {@link Log}.
     * @param category
     *            - The message category.
     * @param label
     *            - The message label.
     * @param message
     *            - The message text.
     * @param moreInfo
     *            - Additional information.
     * @param throwable
     *            - The instance of the {@link Throwable} that has occurred.
     */
    public static final void logThrowable(Severity severity, String category, String label, String message, String moreInfo, Throwable throwable) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The throwable must not be null. Its full stack trace, including causes, is captured as
        // text for technicalDetails.
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        printWriter.close();
        stringWriter.flush();

        String threadName = Thread.currentThread().getName();
        StringBuilder sb = new StringBuilder();
        sb.append("Thread:\n").append(threadName).append("\n");
        sb.append("Message:\n").append(throwable.getMessage()).append("\n");
        // technicalDetails reads "Thread:\n<name>\nMessage:\n<msg>\nStackTrace:\n<trace>". A null
        // message appears as "null".
        sb.append("StackTrace:\n").append(stringWriter.toString());
        String technicalDetails = sb.toString();
        try {
            // Closing a StringWriter has no effect. The catch only satisfies the checked
            // IOException.
            stringWriter.close();
        } catch (IOException ioe) {
        }
        getLog().addEntry(severity, category, label, message, moreInfo, technicalDetails);
    }

    /**
     * Writes to the log and indicates that a log entry is being generated
     * @param params
     *            a list of parameters to display in the log for tracing.
     */
    public static void logTraceMethodEntry(Object... params) {
        if (!isTraceEnabled()) {
            return;
        }
        Thread thread = Thread.currentThread();
        StackTraceElement[] stackTrace = thread.getStackTrace();
        // On typical JVMs index 0 is Thread.getStackTrace and index 1 is this method. Index 2
        // therefore names the method that called this one. A shallower stack throws
        // ArrayIndexOutOfBoundsException.
        StackTraceElement stackTraceElement = stackTrace[2];
        String methodName = stackTraceElement.getMethodName();
        String clazzname = stackTraceElement.getClassName();
        String label = "Entering method " + clazzname + "." + methodName;
        StringBuffer moreInfoBuffer = new StringBuffer();
        moreInfoBuffer.append("Entering method " + clazzname + ".");
        moreInfoBuffer.append(methodName);
        moreInfoBuffer.append("(");
        // A null varargs array is logged as "()".
        if (params != null) {
            for (int paramIndex = 0; paramIndex < params.length; paramIndex++) {
                if (paramIndex != 0) {
                    moreInfoBuffer.append(", ");
                }
                moreInfoBuffer.append(valueToDisplayable(params[paramIndex]));
            }
        }
        moreInfoBuffer.append(").");
        // Example: params "x", 7 give "Entering method p.C.m(x, (Integer)7)."
        String moreInfo = moreInfoBuffer.toString();
        StringBuffer technicalDetailsBuffer = new StringBuffer();
        technicalDetailsBuffer.append("Thread=\"");
        technicalDetailsBuffer.append(thread.getName());
        technicalDetailsBuffer.append("\".");
        String technicalDetails = technicalDetailsBuffer.toString();
        // The label string becomes the entry's message. Routing through the singleton leaves
        // category and label null.
        log(Severity.TRACE, label, moreInfo, technicalDetails);
    }

    /**
     * Writes to the log and indicates that a log is being generated from a return
     * @param returnValue
     *            the return value of the method.
     * @param params
     *            a list of parameters to display in the log for tracing.
     */
    public static void logTraceMethodExit(Object returnValue, Object... params) {
        if (!isTraceEnabled()) {
            return;
        }
        Thread thread = Thread.currentThread();
        StackTraceElement[] stackTrace = thread.getStackTrace();
        // Same frame depth as logTraceMethodEntry. Index 2 names the traced method.
        StackTraceElement stackTraceElement = stackTrace[2];
        String methodName = stackTraceElement.getMethodName();
        String clazzname = stackTraceElement.getClassName();
        String label = "Leaving method " + clazzname + "." + methodName;
        StringBuffer moreInfoBuffer = new StringBuffer();
        moreInfoBuffer.append("Leaving method " + clazzname + ".");
        moreInfoBuffer.append(methodName);
        moreInfoBuffer.append("(");
        if (params != null) {
            for (int paramIndex = 0; paramIndex < params.length; paramIndex++) {
                if (paramIndex != 0) {
                    moreInfoBuffer.append(", ");
                }
                moreInfoBuffer.append(valueToDisplayable(params[paramIndex]));
            }
        }
        moreInfoBuffer.append(") returns ");
        moreInfoBuffer.append(valueToDisplayable(returnValue));
        moreInfoBuffer.append(".");
        // Example: params "x" and return value 5 give "Leaving method p.C.m(x) returns
        // (Integer)5."
        String moreInfo = moreInfoBuffer.toString();
        StringBuffer technicalDetailsBuffer = new StringBuffer();
        technicalDetailsBuffer.append("Thread=\"");
        technicalDetailsBuffer.append(thread.getName());
        technicalDetailsBuffer.append("\".");
        String technicalDetails = technicalDetailsBuffer.toString();
        log(Severity.TRACE, label, moreInfo, technicalDetails);
    }

    /**
     * Writes to the log and indicates that a log is being generated from a exception
     * @param throwable
     *            the throwable which aborted the method.
     * @param params
     *            a list of parameters to display in the log for tracing.
     */
    public static void logTraceMethodException(Throwable throwable, Object... params) {
        if (!isTraceEnabled()) {
            return;
        }
        // Same frame depth as the other trace methods.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[2];
        String methodName = stackTraceElement.getMethodName();
        String clazzname = stackTraceElement.getClassName();
        String label = "Leaving method " + clazzname + "." + methodName;
        StringBuffer moreInfoBuffer = new StringBuffer();
        moreInfoBuffer.append("Leaving method " + clazzname + ".");
        moreInfoBuffer.append(methodName);
        moreInfoBuffer.append("(");
        // Unlike the entry and exit variants, params must not be null here. A null array throws
        // NullPointerException.
        for (int paramIndex = 0; paramIndex < params.length; paramIndex++) {
            if (paramIndex != 0) {
                moreInfoBuffer.append(", ");
            }
            moreInfoBuffer.append(valueToDisplayable(params[paramIndex]));
        }
        moreInfoBuffer.append(") throws ");
        moreInfoBuffer.append(throwable.getClass().getName());
        moreInfoBuffer.append(" with message ");
        moreInfoBuffer.append(throwable.getMessage());
        moreInfoBuffer.append(".");
        String moreInfo = moreInfoBuffer.toString();
        // logThrowable adds the thread name and stack trace as technical details. The label string
        // is stored as the entry's message.
        logThrowable(Severity.TRACE, label, moreInfo, throwable);
    }

    /**
     * Builds a readable form for trace output. Strings appear as-is and null appears as "null".
     * Arrays, Lists and Maps are rendered element by element, and other objects carry their simple
     * class name.
     */
    private static CharSequence valueToDisplayable(Object object) {
        if (object == null) {
            return "null";
        }
        Class<?> objectClass = object.getClass();
        // Primitive arrays cannot be cast to Object[], so each primitive type is handled before
        // the generic branch.
        if (objectClass.isArray()) {
            if (object instanceof boolean[]) {
                return Arrays.toString((boolean[]) object);
            } else if (object instanceof char[]) {
                return Arrays.toString((char[]) object);
            } else if (object instanceof byte[]) {
                return Arrays.toString((byte[]) object);
            } else if (object instanceof double[]) {
                return Arrays.toString((double[]) object);
            } else if (object instanceof float[]) {
                return Arrays.toString((float[]) object);
            } else if (object instanceof int[]) {
                return Arrays.toString((int[]) object);
            } else if (object instanceof long[]) {
                return Arrays.toString((long[]) object);
            } else if (object instanceof short[]) {
                return Arrays.toString((short[]) object);
            } else {
                boolean firstValueToAppend = true;
                StringBuffer buffer = new StringBuffer();
                buffer.append("[");
                // Elements are rendered recursively. Example: {"a", 1} gives "[a, (Integer)1]".
                for (Object o : (Object[]) object) {
                    if (firstValueToAppend) {
                        firstValueToAppend = false;
                    } else {
                        buffer.append(", ");
                    }
                    buffer.append(valueToDisplayable(o));
                }
                buffer.append("]");
                return buffer;
            }
        } else if (object instanceof String) {
            return (String) object;
        } else if (object instanceof List<?>) {
            boolean firstValueToAppend = true;
            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            for (Object o : (List<?>) object) {
                if (firstValueToAppend) {
                    firstValueToAppend = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append(valueToDisplayable(o));
            }
            buffer.append("]");
            return buffer;
        } else if (object instanceof Map<?, ?>) {
            boolean firstValueToAppend = true;
            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            // Order follows the map's entrySet iteration. Example: a map of "a" to 1 gives
            // "[a=(Integer)1]".
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                if (firstValueToAppend) {
                    firstValueToAppend = false;
                } else {
                    buffer.append(", ");
                }
                buffer.append(valueToDisplayable(entry.getKey()));
                buffer.append("=");
                buffer.append(valueToDisplayable(entry.getValue()));
            }
            buffer.append("]");
            return buffer;
        } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append("(");
            buffer.append(objectClass.getSimpleName());
            buffer.append(")");
            // Example: a Long 5 gives "(Long)5". An anonymous class has an empty simple name and
            // gives "()".
            buffer.append(object.toString());
            return buffer;
        }
    }

}
