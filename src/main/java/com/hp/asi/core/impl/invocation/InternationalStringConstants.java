/*
 * Holds the resource-bundle keys for the localized messages in this package. InvocationFactoryImpl
 * passes these fields to InternationalHelper, which looks the key up in the package's bundle and
 * formats any arguments into it with MessageFormat. The fields are plain static strings, so a
 * reference reads whatever value the field holds at that moment.
 */
package com.hp.asi.core.impl.invocation;

/**
 * Contains string ids of the resource bundle.
 *
 */
public class InternationalStringConstants {
    public static String InvocationFactoryImpl_configurationString =
        "InvocationFactoryImpl_configurationString";
    
    public static String InvocationFactoryImpl_targetHostString =
        "InvocationFactoryImpl_targetHostString";

    public static String InvocationFactoryImpl_multipleJobsError =
        "InvocationFactoryImpl_multipleJobsError";
    
    public static String InvocationFactoryImpl_InvokingExceptionError =
        "InvocationFactoryImpl_InvokingExceptionError";
    
    public static String InvocationFactoryImpl_InvalidJobOrJobStepIDError =
        "InvocationFactoryImpl_InvalidJobOrJobStepIDError";

    public static String InvokedJob_SchedulingUnexpectedError =
        "InvokedJob_SchedulingUnexpectedError";

    public static String InvokedJob_SessionKeyNotValid =
        "InvokedJob_SessionKeyNotValidr";
}
