/*
 * Resource keys for localized messages; each value matches its field name.
 */
package com.hp.asi.core.api.invocation;

public class InternationalStringConstants
{
	public static String InvocationFactoryImpl_multipleJobsError = "InvocationFactoryImpl_multipleJobsError";
}
