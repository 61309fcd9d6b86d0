package com.hp.asi.core.util;

/**
 * The key constants into the Resource bundle for the util package. Each key's value equals the
 * field name.
 *
 * @see InternationalHelper
 */
public class InternationalStringConstants {

    /**
     * Key of the text used when a host name matches no host entity; {0} = host name.
     */
    public static String RepositoryHelper_HostNotFoundError = "RepositoryHelper_HostNotFoundError";

    /**
     * Key of the text used when a parameter of an entity cannot be read; {0} = parameter name,
     * {1} = entity name.
     */
    public static String RepositoryHelper_EntityParmFoundError = "RepositoryHelper_EntityParmFoundError";

    /**
     * Key of the text used when the managing servers of an array entity cannot be read; {0} =
     * entity name.
     */
    public static String RepositoryHelper_ManagingServerParmFoundError = "RepositoryHelper_ManagingServerParmFoundError";
}
