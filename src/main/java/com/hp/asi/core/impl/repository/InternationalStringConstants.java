/*
 * Holds keys into this package's resource bundle; InternationalHelper looks such a key up under
 * the package name and, when given arguments, formats the text as a MessageFormat pattern.
 */
package com.hp.asi.core.impl.repository;

/**
 * Contains string ids of the resource bundle.
 */
public class InternationalStringConstants {

    /**
     * Each value equals its field name, so renaming a field without changing its string leaves the
     * bundle key unchanged.
     */
    public static String RepositoryDefinitions_UnknownNameError = "RepositoryDefinitions_UnknownNameError";

    public static String RepositoryState_SaveFailedError = "RepositoryState_SaveFailedError";

    public static String RepositoryFactoryImpl_LoadFailedError = "RepositoryFactoryImpl_LoadFailedError";

    public static String RepositoryFactoryImpl_JobRunningError = "RepositoryFactoryImpl_JobRunningError";

    public static String RepositoryFactoryImpl_ConfigurationInUseError = "RepositoryFactoryImpl_ConfigurationInUseError";

    public static String RepositoryFactoryImpl_AlreadyModifiedError = "RepositoryFactoryImpl_AlreadyModifiedError";

    public static String RepositoryFactoryImpl_NameInUseError = "RepositoryFactoryImpl_NameInUseError";

    public static String RepositoryFactoryImpl_EntityReferencedError = "RepositoryFactoryImpl_EntityReferencedError";
}
