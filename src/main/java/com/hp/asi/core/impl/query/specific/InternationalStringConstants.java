/*
 * Holds the keys passed to InternationalHelper.getInternationalString to fetch locale-specific
 * messages for this package's queries. Each constant's value is identical to its field name, so
 * the key in the properties file is exactly the identifier used in code.
 */
package com.hp.asi.core.impl.query.specific;

public class InternationalStringConstants {

    public static String AbstractSAPInstanceQuery_HostError = "AbstractSAPInstanceQuery_HostError";
    
    public static String AbstractSAPInstanceQuery_FailedToRetrieveDBError = "AbstractSAPInstanceQuery_FailedToRetrieveDBError";

    public static String AbstractSAPInstanceQuery_DBIDDoesNotExist = "AbstractSAPInstanceQuery_DBIDDoesNotExist";
    
    public static String AbstractSAPInstanceQuery_InvalidSAUserError = "AbstractSAPInstanceQuery_InvalidSAUserError";    
        
    public static String AbstractSAPInstanceQuery_FailedToAddDBHostError = "AbstractSAPInstanceQuery_FailedToAddDBHostError";

    /**
     * Read by EVAArrayQuery to build the message of the CfgLicenseValidationException it throws
     * when the license check fails.
     */
    public static String EVAArrayQuery_ValidLicenseNotAvailableError = "EVAArrayQuery_ValidLicenseNotAvailableError";
    
    public static String LHManagerQuery_ManagedArrayRetrievalError = "LHManagerQuery_ManagedArrayRetrievalError";
    
    public static String LHManagerQuery_EntityMgrNameSameError = "LHManagerQuery_EntityMgrNameSameError";
    
    public static String PhysicalHostQuery_HostNotResolvableError = "PhysicalHostQuery_HostNotResolvableError";    
        
    public static String QueryHelper_CVCredentialsNullError = "QueryHelper_CVCredentialsNullError";

    public static String QueryHelper_CVConfigError = "QueryHelper_CVConfigError";

    public static String XPArrayQuery_ValidLicenseError = "XPArrayQuery_ValidLicenseError";


}
