package com.hp.asi.core.impl.vmmgmtdata;

/**
 * Public class that lists the various Parameters required to specify validation
 * of VM workflows.
 */
public final class VMWorkflowValidationParameters
{
    /** Value parameter for  "Result" */
    public static final String RESULT = "RESULT";
    /** Value parameter for  "Message" */    
    public static final String MESSAGE = "MESSAGE";
    /** Value parameter for  "Selected VCenter" */    
    public static final String VCENTER = "VCENTER";
    /** Value parameter for  "Target Virtual Machine Disk" */    
    public static final String TARGET_DISK = "TARGET_DISK";
    /** Value parameter for  "Source Virtual Machine" */    
    public static final String SOURCE_VM = "SOURCE_VM"; 
    /** Value parameter for  "Selected Source Datastore" */    
    public static final String SOURCE_DATASTORE = "SOURCE_DATASTORE";
    /** Value parameter for  "Selected Destination Datastore" */    
    public static final String TARGET_DATASTORE = "TARGET_DATASTORE";
    /** Value parameter for  "Virtual Machine Target Guest Operating System" */    
    public static final String TARGET_GUEST = "TARGET_GUEST";    
    /** Value parameter for  "Type of owner i.e. VM or Template" */    
    public static final String OWNER_TYPE = "OWNER_TYPE";
    /** Value parameter for  "ID of Owner" */    
    public static final String OWNER_ID = "OWNER_ID";
    /** Value parameter for  "Linked clone or Full clone" */    
    public static final String CLONE_TYPE = "CLONE_TYPE";
    /** Value parameter for  "Selected Power state of Virtual Machine" */    
    public static final String POWER_STATE = "POWER_STATE";
    /** Value parameter for  "Result Categories" */    
    public static final String ALL_FAILED = "ALL_FAILED";
    /** Value parameter for  "Result Categories" */    
    public static final String PASSED = "PASSED";
    /** Value parameter for  "Result Categories" */    
    public static final String FAILED = "FAILED";
    /** Value parameter for  "Result Categories" */    
    public static final String WARNING = "WARNING";
    /** Value parameter that indicates the  "Array Reference ID" */    
    public static final String ARRAY_ID = "ARRAY_ID";
    /** Value parameter that indicates the "Storage Array Pool Name " */    
    public static final String ARRAY_STORAGE_POOL_NAME = "ARRAY_STORAGE_POOL_NAME";
    /** Value parameter that indicates the  "Logical Disk Size" */    
    public static final String ARRAY_DISK_SIZE = "ARRAY_DISK_SIZE";
    /** Value parameter that indicates the  "Logical Disk Storage Redundancy Level" */    
    public static final String ARRAY_DISK_REDUNDANCY = "ARRAY_DISK_REDUNDANCY";
    /** Value parameter that indicates the  "Template ID" */    
    public static final String TEMPLATE_ID = "TEMPLATE_ID";
    /** Value parameter that indicates the  "Virtual Machine Customization Specification" */    
    public static final String CUSTOMIZATION_SPEC = "CUSTOMIZATION_SPEC";
    /** Value parameter that lists the "Copy Space Pool Name" */    
	public static final String COPY_SPACE_POOL_NAME = "COPY_SPACE_POOL_NAME";

}
