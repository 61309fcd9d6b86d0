package com.hp.asi.core.impl.config.rmibased;

/**
 * Each field holds a message key, not display text. The Javadoc above a field records the text for
 * that key, where {0}, {1} and so on are positional arguments that callers must pass in that
 * order. Most values repeat the field name, but some do not, and only the value is seen by
 * whatever resolves the key. Fields declared final with a literal value are compile-time
 * constants, so the compiler copies them into calling classes, and changing one means recompiling
 * those callers. Fields without final are read at run time and can be reassigned by any code that
 * sees this class, which changes the key for every later reader. Renaming a field breaks callers
 * by name, while changing a value breaks the match with the entry its Javadoc names.
 */
public class InternationalStringConstants {

	/**
	 * No text is recorded for these four keys, so whether they take arguments cannot be read from
	 * this class.
	 */
	public static String CfgFactoryImpl_SessionKeyError = "CfgFactoryImpl_SessionKeyError";
        public static String CfgFactoryImpl_ChangeAdminPasswordError =
             "CfgFactoryImpl_ChangeAdminPasswordError";
         public static String CfgFactoryImpl_ChangeUserPasswordError =
             "CfgFactoryImpl_ChangeUserPasswordError";
         public static String CfgFactoryImpl_RemoveUserError = "CfgFactoryImpl_RemoveUserError";

	/**
	 * CfgFactoryImpl_RetrieveConfigFailed = Failed to retrieve the
	 * configurations because {0}.
	 */
	public static String CfgFactoryImpl_RetrieveCongigError = "CfgFactoryImpl_RetrieveCOngigError";

	/**
	 * No text is recorded for this key.
	 */
	public static String CfgFactoryImpl_RemoveConfigError = "CfgFactoryImpl_RemoveConfigError";

	/**
	 * CfgFactoryImpl_UpdateConfigFailed = Failed to update the configuration
	 * because {0}.
	 */
	public static String CfgFactoryImpl_UpdateConfigError = "CfgFactoryImpl_UpdateConfigError";
	/**
	 * CfgFactoryImpl_RetrieveConfigFailed = Failed to retrieve the
	 * configuration because {0}.
	 */
	public static String CfgFactoryImpl_RetrieveConfigError = "CfgFactoryImpl_RetrieveConfigError";

	/**
	 * CfgFactoryImpl_RetrieveConfigFailed = Failed to retrieve the
	 * configuration of the type because {0}.
	 */
	public static String CfgFactoryImpl_RetrieveConfigTypeError = "CfgFactoryImpl_RetrieveConfigTypeError";
	/**
	 * CfgFactoryImpl_RetrieveConfigParmsFailed = Failed to retrieve the
	 * configuration parameters because {0}.
	 */
	public static String CfgFactoryImpl_RetrieveConfigParmsError = "CfgFactoryImpl_RetrieveConfigParmsError";

	/**
	 * CfgFactoryImpl_RetrieveConfigTypeParmsFailed = Failed to retrieve the
	 * configuration type parameters because {0}.
	 */
	public static String CfgFactoryImpl_RetrieveConfigTypeParmsError = "CfgFactoryImpl_RetrieveConfigTypeParmsError";

	/**
	 * No text is recorded for this key, so callers cannot tell from here whether it expects an
	 * argument.
	 */
	public static String CfgFactoryImpl_RemoveEntityFailedError = "CfgFactoryImpl_RemoveEntityFailedError";

	/**
	 * CfgFactoryImpl_ModifyJobConfigMismatch = Failed to modify the job because
	 * the configuration {0} does not match the job {1}.
	 */
	public static String CfgFactoryImpl_JobConfigMismatchError = "CfgFactoryImpl_JobConfigMismatchError";

	/**
	 * CfgFactoryImpl_AddJobUnexpectedError = Failed to add the job because of
	 * an unexpected error: {0}.
	 */
	public static String CfgFactoryImpl_AddJobUnexpectedError = "CfgFactoryImpl_AddJobUnexpectedError";

	/**
	 * CfgFactoryImpl_ModifyJobFailed = Failed to modify the job because {0}.
	 */
	public static String CfgFactoryImpl_JobModifyError = "CfgFactoryImpl_JobModifyError";
	/**
	 * CfgFactoryImpl_JobAddRemoveFailed = Failed to add or remove the job
	 * because {0}.
	 */
	public static String CfgFactoryImpl_JobAddRemoveError = "CfgFactoryImpl_JobAddRemoveError";

	/**
	 * CfgFactoryImpl_JobChangeFailed = Failed to perform the chage on the job
	 * because {0}.
	 */
	public static String CfgFactoryImpl_JobChangeError = "CfgFactoryImpl_JobChangeError";
	/**
	 * CfgFactoryImpl_DuplicateJobStepFailed = Failed to add the duplicate job
	 * step because {0}.
	 */
	public static String CfgFactoryImpl_DuplicateJobStepError = "CfgFactoryImpl_DuplicateJobStepError";

	/**
	 * CfgFactoryImpl_JobTypeNotConfiguration = Failed to add the job to the
	 * list of queued jobs for execution because the job is not a
	 * configuration.
	 */
	public static String CfgFactoryImpl_JobTypeError = "CfgFactoryImpl_JobTypeError";
	/**
	 * CfgFactoryImpl_NonExistentJobIdFailed = Failed to process the job that
	 * has a null reference.
	 */
	public static String CfgFactoryImpl_NonExistentJobError = "CfgFactoryImpl_NonExistentJobError";

	/**
	 * CfgFactoryImpl_RepositoryUnknown = Failed to process the configuration
	 * type because the repository type is unknown.
	 */
	public static String CfgFactoryImpl_RepositoryUnknownError = "CfgFactoryImpl_RepositoryUnknownError";
	/**
	 * CfgFactoryImpl_AddModifyEntityUnexpected = Failed to add or modify the
	 * configuration because an unexpected error has occurred: {0}.
	 */
	public static String CfgFactoryImpl_AddModifyEntityUnexpected2Error = "CfgFactoryImpl_AddModifyEntityUnexpected2Error";

	/**
	 * CfgFactoryImpl_AddModifyEntityUnexpected = Failed to add the entity
	 * because an unexpected difference between the number of parameters and
	 * values was observed.
	 */
	public static String CfgFactoryImpl_AddModifyEntityUnexpectedError = "CfgFactoryImpl_AddModifyEntityUnexpectedError";

	/**
	 * CfgFactoryImpl_ModifyEntityNullTimestamp = Failed to modify the
	 * configuration type because its time stamp is null.
	 */
	public static String CfgFactoryImpl_ModifyEntityNullTimestampError = "CfgFactoryImpl_ModifyEntityNullTimestampError";
	/**
	 * CfgFactoryImpl_AddEntityUnexpected = Failed to add the entity because an
	 * unexpected difference between the number of parameters and values was
	 * observed.
	 */
	public static String CfgFactoryImpl_AddEntityUnexpectedError = "CfgFactoryImpl_AddEntityUnexpectedError";

	/**
	 * CfgFactoryImpl_EntityParmValuesError = Failed to modify the entity
	 * because of a mismatch in the number of parameters and values.
	 */
	public static String CfgFactoryImpl_EntityParmValuesError = "CfgFactoryImpl_EntityParmValuesError";

	/**
	 * CfgFactoryImpl_ManagedArraysRetrievalFailed = Failed to retrieve the
	 * managed arrays from the configuration manager because {0}.
	 */
	public static String CfgFactoryImpl_ManagedArraysRetrievalError = "CfgFactoryImpl_ManagedArraysRetrievalError";

	/**
	 * CfgFactoryImpl_NullParmFound = Failed to validate the configuration
	 * parameters because one of the parameters is null.
	 */
	public static String CfgFactoryImpl_NullParmFoundError = "CfgFactoryImpl_NullParmFoundError";
	/**
	 * CfgFactoryImpl_EntityNotFound = Failed to validate the configuration
	 * parameters because the configuration entity (configuration and
	 * configuration type) was not found.
	 */
	public static String CfgFactoryImpl_EntityNotFoundError = "CfgFactoryImpl_EntityNotFoundError";

	/**
	 * CfgFactoryImpl_InvalidParms = Failed to validate the configuration
	 * parameters.
	 */
	public static String CfgFactoryImpl_InvalidParmsError = "CfgFactoryImpl_InvalidParmsError";
	/**
	 * CfgFactoryImpl_RetrieveJobFailed = Failed to retrieve the job because
	 * {0}.
	 */
	public static String CfgFactoryImpl_RetrieveJobFailedError = "CfgFactoryImpl_RetrieveJobFailedError";
	/**
	 * ModifyJobInStatusError = Cannot modify job in current job status.
	 */
	public static String ModifyJobInStatusError = "ModifyJobInStatusError";
	/**
	 * CfgFactoryImpl_DuplicateUserExit = Failed to process the user request
	 * because a request from the same user is already being processed.
	 */
	public static String CfgFactoryImpl_DuplicateUserExitError = "CfgFactoryImpl_DuplicateUserExitError";
	/**
	 * CfgFactoryImpl_GetArrayFromFactory = Not getting Array {0} from cached
	 * factory; performing new query for the array.{1}
	 */
	public static String CfgFactoryImpl_GetArrayFromFactoryError = "CfgFactoryImpl_GetArrayFromFactoryError";

	/**
	 * CfgFactoryImpl_GetArrayPresentationPathObj Failed to build the
	 * presentation path attributes because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayPresentationPathObjError = "CfgFactoryImpl_GetArrayPresentationPathObjError";

	/**
	 * CfgFactoryImpl_GetArrayDiskObjectRuntimeException = Failed to build the
	 * disk object because error: {0}. = Failed to both query and call
	 * getAttributes on a set of paths and or presentations and perform
	 * building.{1}
	 */
	public static String CfgFactoryImpl_GetArrayDiskObjectRuntimeExceptionError = "CfgFactoryImpl_GetArrayDiskObjectRuntimeExceptionError";

	/**
	 * CfgFactoryImpl_GetArrayDiskObject = Failed to build the given array's
	 * disk objects because error: {0}. = Failed to either query or build a disk
	 * and or array component.{1}
	 */
	public static String CfgFactoryImpl_GetArrayDiskObjectError = "CfgFactoryImpl_GetArrayDiskObjectError";

	/**
	 * CfgFactoryImpl_GetArrayDiskAttributeFailed =
	 * (CfgFactoryImpl_GetArrayDiskAttributeFailed) Text StringBuilder objects
	 * the array's object's attributes because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayDiskAttributeFailedError = "CfgFactoryImpl_GetArrayDiskAttributeFailedError";

	/**
	 * CfgFactoryImpl_GetArrayDiskAttributeRuntimeError = Failed to either query
	 * or build the array's object's attributes because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayDiskAttributeRuntimeError = "CfgFactoryImpl_GetArrayDiskAttributeRuntimeError";

	/**
	 * CfgFactoryImpl_GetArrayDiskAttribute = Failed to either query or build
	 * the given array's objects' attributes because error: {0}. = Failed to
	 * either query or build the array's objects' attributes because error:
	 * {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayDiskAttributeError = "CfgFactoryImpl_GetArrayDiskAttributeError";

	/**
	 * CfgFactoryImpl_GetArrayPresentationPath = Failed to build the given
	 * array's presentation path objects because error: {0}. = Failed to either
	 * query or build the given array's presentation path objects because error:
	 * {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayPresentationPathError = "CfgFactoryImpl_GetArrayPresentationPathError";

	/**
	 * CfgFactoryImpl_GetArrayArrayPathAttribute = Failed to either query or
	 * build the given array's array path objects because error: {0}. = Failed
	 * to either query or build the given array's array path objects because
	 * error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayArrayPathAttributeError = "CfgFactoryImpl_GetArrayArrayPathAttributeError";

	/**
	 * CfgFactoryImpl_GetReplicaAttribute = Failed to either query or build the
	 * given array's replica objects because error: {0}. = Failed to either
	 * query or build the array's replica objects because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetReplicaAttributeError = "CfgFactoryImpl_GetReplicaAttributeError";

	/**
	 * CfgFactoryImpl_GetArrayMgmtServerIDAttribute = Failed to either query or
	 * build the given ASM's IP address objects because error: {0}. = Failed to
	 * either query or build the ASM's IP address objects because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayMgmtServerIDAttributeError = "CfgFactoryImpl_GetArrayMgmtServerIDAttributeError";

	/**
	 * CfgFactoryImpl_GetArrayControllerIDAttribute =
	 * (CfgFactoryImpl_GetArrayControllerIDAttribute) Failed to either query or
	 * build the given array's controller and management server objects because
	 * error: {0}. = Failed to either query or build a controller and or
	 * management server's attributes.
	 */
	public static String CfgFactoryImpl_GetArrayControllerIDAttributeError = "CfgFactoryImpl_GetArrayControllerIDAttributeError";

	/**
	 * CfgFactoryImpl_GetArrayWithIdentifier = Failed to build the given
	 * array's' identifier objects because error: {0}. = Failed to either query
	 * or build an array's identifiers.
	 */
	public static String CfgFactoryImpl_GetArrayWithIdentifierError = "CfgFactoryImpl_GetArrayWithIdentifierError";

	/**
	 * CfgFactoryImpl_GetArrayObjectRuntimeError = Failed to either query or
	 * build the given array's' object's attributes because error: {0}.
	 */
	public static String CfgFactoryImpl_GetArrayObjectRuntimeError = "CfgFactoryImpl_GetArrayObjectRuntimeError";

	/**
	 * No text is recorded for this key. The Javadoc that follows documents
	 * CfgFactoryImpl_GetArrayError, not this field.
	 */
	public static String CfgFactoryImpl_LicenseValidationExceptionError = "CfgFactoryImpl_LicenseValidationExceptionError";
	/**
	 * CfgFactoryImpl_GetArrayController = Failed to getArray() from the
	 * configuration manager because {0}. = Failed to add this array because its
	 * license is not valid.
	 */
	public static String CfgFactoryImpl_GetArrayError = "CfgFactoryImpl_GetArrayError";

	/**
	 * CfgFactoryImpl_GetArrayControllerError = Failed to build array's
	 * controller objects because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayControllerError = "CfgFactoryImpl_GetArrayControllerError";

	/**
	 * CfgFactoryImpl_GetArrayControllerRuntimeError = Failed to build the given
	 * array's' controller objects because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayControllerRuntimeError = "CfgFactoryImpl_GetArrayControllerRuntimeError";

	/**
	 * CfgFactoryImpl_GetArrayControllerAttributeError = Failed to build the
	 * given array's' controller objects' attribues because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayControllerAttributeError = "CfgFactoryImpl_GetArrayControllerAttributeError";

	/**
	 * CfgFactoryImpl_ArrayMgmtServerAttributeRetrieve = Failed to build the
	 * given array's' management server object because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_ArrayMgmtServerAttributeRetrieveError = "CfgFactoryImpl_ArrayMgmtServerAttributeRetrieveError";

	/**
	 * CfgFactoryImpl_GetArrayMgmtServerAttributeRuntimeError = Failed to build
	 * the given array's' management server because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetArrayMgmtServerAttributeRuntimeError = "CfgFactoryImpl_GetArrayMgmtServerAttributeRuntimeError";

	/**
	 * CfgFactoryImpl_GetArrayMgmtServerAttributeError = Failed to build the
	 * given by index management server's object because error: {0}.
	 */
	public static String CfgFactoryImpl_GetArrayMgmtServerAttributeError = "CfgFactoryImpl_GetArrayMgmtServerAttributeError";

	/**
	 * CfgFactoryImpl_GetPresentationError = Failed to create the presentation
	 * objects because error: {0}.{1}
	 */
	public static String CfgFactoryImpl_GetPresentationError = "CfgFactoryImpl_GetPresentationError";

	/**
	 * CfgFactoryImpl_GetPathsAttributeError = Failed to retrieve the paths for
	 * the array's disks due to an asException{0}.
	 */
	public static String CfgFactoryImpl_GetPathsAttributeError = "CfgFactoryImpl_GetPathsAttributeError";

	/**
	 * CfgFactoryImpl_GetArrayDiskPathsRuntimeError = Failed to retrieve array
	 * disks' path objects because error: {0}. = Failed to retrieve disk's path
	 * objects.
	 */
	public static String CfgFactoryImpl_GetArrayDiskPathsRuntimeError = "CfgFactoryImpl_GetArrayDiskPathsRuntimeError";

	/**
	 * CfgFactoryImpl_GetArrayDiskError = Failed to retrieve an array ID
	 * because: type={0}, array ID={1}, array disk object path attributes={2}.
	 */
	public static String CfgFactoryImpl_GetArrayDiskError = "CfgFactoryImpl_GetArrayDiskError";

	/**
	 * CfgFactoryImpl_GetPathAttribError = Failed to retrieve the array paths
	 * for the disk {0}.{1}
	 */
	public static String CfgFactoryImpl_GetPathAttribError = "CfgFactoryImpl_GetPathAttribError";

	/**
	 * CfgFactoryImpl_ArrayDiskPathsRetrievalRuntimeError Failed to retrieve
	 * the paths for the array's disks due to an IO exception. = Failed to
	 * retrieve the paths for the array's disks due to an {0}.
	 */
	public static String CfgFactoryImpl_ArrayDiskPathsRetrievalRuntimeError = "CfgFactoryImpl_ArrayDiskPathsRetrievalRuntimeError";

	/**
	 * CfgFactoryImpl_ArrayDiskPathsRetrievalError Failed to retrieve the paths
	 * for the array's disks due to an IO exception. = Failed to retrieve the
	 * paths for the array's disks due to an IO error: {0}. CfgFactoryImpl_
	 * ErrorString Error: {0}
	 */
	public static String CfgFactoryImpl_ArrayDiskPathsRetrievalError = "CfgFactoryImpl_ArrayDiskPathsRetrievalError";

	/**
	 * CfgFactoryImpl_GetPresentationPathError = Failed to retrieve the array
	 * presentation paths for the disk {0}. = Failed to retrieve the array
	 * presentation paths for the disk {0}.{1}
	 */
	public static String CfgFactoryImpl_GetPresentationPathError = "CfgFactoryImpl_GetPresentationPathError";

	/**
	 * CfgFactoryImpl_PresentationPathRetrievalError = Failed to retrieve the
	 * array presentation paths for the disk. Attributes={0}. Retrieval/
	 * creation error:{1}.
	 */
	public static String CfgFactoryImpl_PresentationPathRetrievalError = "CfgFactoryImpl_PresentationPathRetrievalError";

	/**
	 * CfgFactoryImpl_DiskRetrievalError = Failed to retrieve attributes for the
	 * disk. Attributes={0}. Retrieval/ creation error: {1}
	 */
	public static String CfgFactoryImpl_DiskRetrievalError = "CfgFactoryImpl_DiskRetrievalError";

	/**
	 * CfgFactoryImpl_DiskReplicaAttributeRetrievalError = Failed to retrieve
	 * replica attributes for the disk. Object path={0}. Retrieval/ creation
	 * error: {1}
	 */
	public static String CfgFactoryImpl_DiskReplicaAttributeRetrievalError = "CfgFactoryImpl_DiskReplicaAttributeRetrievalError";

	/**
	 * CfgFactoryImpl_GetDatacenterObjError = Failed to retrieve the datacenter
	 * attributes with the following paths :{0} because {1}.
	 */
	public static String CfgFactoryImpl_GetDatacenterObjError = "CfgFactoryImpl_GetDatacenterObjError";

	/**
	 * CfgFactoryImpl_CreateDatacenterObjError - Failed to retrieve the
	 * datacenter objects with the following paths: id {0} because {1}.
	 * CfgFactoryImpl_CreateDatacenterObjError = Failed to retrieve the DS
	 * attributes for datacenter {0} with the following paths :{1}. Reason for
	 * query failure: {2} = Failed to create one or more datastore objects
	 * because the query failed.{3}
	 */
	public static String CfgFactoryImpl_CreateDatacenterObjError = "CfgFactoryImpl_CreateDatacenterObjError";

	/**
	 * CfgFactoryImpl_CreateDSObjError = Failed to create datastore {0} for
	 * datacenter {1}, because {2}.
	 */
	public static String CfgFactoryImpl_CreateDSObjError = "CfgFactoryImpl_CreateDSObjError";

	/**
	 * CfgFactoryImpl_CreateClusterObjError = Failed to build a cluster object
	 * with the following timestamp :{1}, because {2}.{3}
	 */
	public static String CfgFactoryImpl_CreateClusterObjError = "CfgFactoryImpl_CreateClusterObjError";

	/**
	 * CfgFactoryImpl_CreateGuestObjError = Failed to create guest virtual
	 * machines on datacenter {1} with the following VGuest properties :{2},
	 * because {3}.
	 */
	public static String CfgFactoryImpl_CreateGuestObjError = "CfgFactoryImpl_CreateGuestObjError";

	/**
	 * CfgFactoryImpl_CreateHostObjError = Failed to create physical hosts on
	 * datacenter {1} with the following VMHost properties :{2}, because {3}
	 */
	public static String CfgFactoryImpl_CreateHostObjError = "CfgFactoryImpl_CreateHostObjError";

	/**
	 * CfgFactoryImpl_CreatePhyDiskObjError = Failed to create physical disks on
	 * datacenter {1} with the following VDisk properties :{2}. Cause: {3}.
	 */
	public static String CfgFactoryImpl_CreatePhyDiskObjError = "CfgFactoryImpl_CreatePhyDiskObjError";

	/**
	 * CfgFactoryImpl_CreateVDiskObjError = Failed to create virtual disks on
	 * datacenter {1} with the following VDisk properties :{2}, because {3}.
	 */
	public static String CfgFactoryImpl_CreateVDiskObjError = "CfgFactoryImpl_CreateVDiskObjError";

	/**
	 * CfgFactoryImpl_CreateRawDiskObjError = Failed to create raw disks on
	 * datacenter {1} with the following VRawDisk properties :{2}, because {3}.
	 * CfgFactoryImpl_CreatePresentationObjsError = Failed to create the
	 * following presentations :{1}. Because datacenter {0} already contains the
	 * RawDisk {2}.
	 */
	public static String CfgFactoryImpl_CreateRawDiskObjError = "CfgFactoryImpl_CreateRawDiskObjError";

	/**
	 * CfgFactoryImpl_CreatePresentationObjsError = Failed to create the
	 * following presentations :{1}. Because presentation configuration is
	 * invalid. Cause: {2} = Failed to create the following presentations :{1}.
	 * Because presentation configuration is invalid. Cause : {2} message: {3}
	 */
	public static String CfgFactoryImpl_CreatePresentationObjsError = "CfgFactoryImpl_CreatePresentationObjsError";

	/**
	 * CfgFactoryImpl_VCenterRetrievalError = Failed to add or modify the
	 * configuration because one or more virtual centers could not be retrieved
	 * from the datacenter manager. = Failed to add or modify the configuration
	 * because one or more VCenter miss its id. Hote that OOM might be shown as
	 * 'Null' argument; if so, try to repeat after about one minute.
	 */
	public static String CfgFactoryImpl_VCenterRetrievalError = "CfgFactoryImpl_VCenterRetrievalError";

	/**
	 * CfgFactoryImpl_VCenterRetrieval2Error = Cannot find VCenter . Please
	 * repeat the inventory traversal.
	 */
	public static String CfgFactoryImpl_VCenterRetrieval2Error = "CfgFactoryImpl_VCenterRetrieval2Error";
	/**
	 * CfgFactoryImpl_VCenterRetrieval3Error = Cannot find VCenter {0}. Please
	 * repeat the inventory traversal.
	 */
	public static String CfgFactoryImpl_VCenterRetrieval3Error = "CfgFactoryImpl_VCenterRetrieval3Error";
	/**
	 * CfgFactoryImpl_DatacenterRetrievalError = Failed to add or modify the
	 * configuration because the list of target datacenters could not be
	 * retrieved from the datacenter manager.
	 */
	public static String CfgFactoryImpl_DatacenterRetrievalError = "CfgFactoryImpl_DatacenterRetrievalError";

	/**
	 * CfgFactoryImpl_ClusterRetrievalError = Failed to add or modify the
	 * configuration because the list of clusters could not be retrieved from
	 * the datacenter manager.
	 */
	public static String CfgFactoryImpl_ClusterRetrievalError = "CfgFactoryImpl_ClusterRetrievalError";

	/**
	 * CfgFactoryImpl_DSRetrievalError = Failed to add or modify the
	 * configuration because the list of datastores could not be retrieved from
	 * the datacenter manager.
	 */
	public static String CfgFactoryImpl_DSRetrievalError = "CfgFactoryImpl_DSRetrievalError";

	/**
	 * CfgFactoryImpl_GuestsRetrievalError = Failed to add or modify the
	 * configuration because the list of guest VMs could not be retrieved from
	 * the datacenter manager.
	 */
	public static String CfgFactoryImpl_GuestsRetrievalError = "CfgFactoryImpl_GuestsRetrievalError";

	/**
	 * CfgFactoryImpl_HostsRetrievalError = Failed to add or modify the
	 * configuration because the list of hosts could not be retrieved from the
	 * datacenter manager.
	 */
	public static String CfgFactoryImpl_HostsRetrievalError = "CfgFactoryImpl_HostsRetrievalError";

	/**
	 * CfgFactoryImpl_PhyDiskRetrievalError = Failed to add or modify the
	 * configuration because the list of physical disks could not be retrieved
	 * from the datacenter manager.
	 */
	public static String CfgFactoryImpl_PhyDiskRetrievalError = "CfgFactoryImpl_PhyDiskRetrievalError";

	/**
	 * CfgFactoryImpl_RawDiskRetrievalError = Failed to add or modify the
	 * configuration because the list of raw disks could not be retrieved from
	 * the datacenter manager.
	 */
	public static String CfgFactoryImpl_RawDiskRetrievalError = "CfgFactoryImpl_RawDiskRetrievalError";

	/**
	 * CfgFactoryImpl_VirtualDiskRetrievalError = Failed to add or modify the
	 * configuration because the list of virtual disks could not be retrieved
	 * from the datacenter manager.
	 */
	public static String CfgFactoryImpl_VirtualDiskRetrievalError = "CfgFactoryImpl_VirtualDiskRetrievalError";

	/**
	 * CfgFactoryImpl_CannotFindPhyDiskPresentationError = Cannot find attribute
	 * CfgFactoryImpl_PhysicalDiskCapacityAttrName for disk {0}. Disk
	 * attributes: {1}. Presentations for disk: {2}.
	 */
	public static String CfgFactoryImpl_CannotFindPhyDiskPresentationError = "CfgFactoryImpl_CannotFindPhyDiskPresentationError";

	/**
	 * CfgFactoryImpl_CannotFindVCenterAttributesError = Cannot find VCenter
	 * attributes. Attributes are {0}.
	 */
	public static String CfgFactoryImpl_CannotFindVCenterAttributesError = "CfgFactoryImpl_CannotFindVCenterAttributesError";

	/**
	 * CfgFactoryImpl_CannotFindDatacenterAttributesError = Cannot find
	 * Datacenter attributes for resource:- {0} datacenter attributes: {1}.
	 */
	public static String CfgFactoryImpl_CannotFindDatacenterAttributesError = "CfgFactoryImpl_CannotFindDatacenterAttributesError";

	/**
	 * CfgFactoryImpl_CannotFindVMHostAttributesError = Cannot find VMHost
	 * attributes for resource:- {0} VMHost attributes: {1}.
	 */
	public static String CfgFactoryImpl_CannotFindVMHostAttributesError = "CfgFactoryImpl_CannotFindVMHostAttributesError";

	/**
	 * CfgFactoryImpl_CannotFindIScsiInitiatorError = Cannot find iSCSI
	 * initiator for resource {0}:
	 */
	public static String CfgFactoryImpl_CannotFindIScsiInitiatorError = "CfgFactoryImpl_CannotFindIScsiInitiatorError";

	/**
	 * CfgFactoryImpl_CannotFindIScsiInitiatorAttributesError = Cannot find
	 * iSCSI initiator attributes for resource {0}:
	 */
	public static String CfgFactoryImpl_CannotFindIScsiInitiatorAttributesError = "CfgFactoryImpl_CannotFindIScsiInitiatorAttributesError";

	/**
	 * CfgFactoryImpl_CannotFindDSAttributeError = Cannot find datastore
	 * attributes for resource {0}
	 */
	public static String CfgFactoryImpl_CannotFindDSAttributeError = "CfgFactoryImpl_CannotFindDSAttributeError";

	/**
	 * CfgFactoryImpl_CannotFindVGuestAttributeError = Cannot find VGuest
	 * attributes for resource {0}
	 */
	public static String CfgFactoryImpl_CannotFindVGuestAttributeError = "CfgFactoryImpl_CannotFindVGuestAttributeError";

	/**
	 * CfgFactoryImpl_CannotFindVCenterError = Cannot find VCenter. Resource:
	 * {0}. Attributes: {1}. Repeating inventory traversal. (CfgFactoryImpl-
	 * _CannotFindVCenterError)
	 */
	public static String CfgFactoryImpl_CannotFindVCenterError = "CfgFactoryImpl_CannotFindVCenterError";

	/**
	 * CfgFactoryImpl_CannotFindClusterAttributeError = Cannot find cluster
	 * attributes for resource {0}
	 */
	public static String CfgFactoryImpl_CannotFindClusterAttributeError = "CfgFactoryImpl_CannotFindClusterAttributeError";

	/**
	 * CfgFactoryImpl_CannotFindPhysicalDiskAttributeError = Cannot find
	 * physical disk attributes for resource {0}
	 */
	public static String CfgFactoryImpl_CannotFindPhysicalDiskAttributeError = "CfgFactoryImpl_CannotFindPhysicalDiskAttributeError";

	/**
	 * CfgFactoryImpl_CannotFindVDiskAttributeError = Cannot find virtual disk
	 * attributes for resource {0}
	 */
	public static String CfgFactoryImpl_CannotFindVDiskAttributeError = "CfgFactoryImpl_CannotFindVDiskAttributeError";

	/**
	 * CfgFactoryImpl_CannotFindPresentationAttributeError = Cannot find
	 * presentation attributes for resource {0}
	 */
	public static String CfgFactoryImpl_CannotFindPresentationAttributeError = "CfgFactoryImpl_CannotFindPresentationAttributeError";

	/**
	 * CfgFactoryImpl_CannotFindDiskAttributeError = Cannot find disk attributes
	 * for resource {0}
	 */
	public static String CfgFactoryImpl_CannotFindDiskAttributeError = "CfgFactoryImpl_CannotFindDiskAttributeError";

	/**
	 * CfgFactoryImpl_VRawDiskDoesNotExistError = VM {0} not found, thus VRawDisk
	 * {1} inferred during inventory traversal is invalid. This inconsistency
	 * can be reduced in frequency by increasing value of asm.paths.query.timeout
	 * property found in asm.props file.
	 */
	public static String CfgFactoryImpl_VRawDiskDoesNotExistError = "CfgFactoryImpl_VRawDiskDoesNotExistError";

	/**
	 * CfgFactoryImpl_CannotFindVRawDiskError = Cannot find associated VGuest
	 * for VRaw Disk {0}
	 */
	public static String CfgFactoryImpl_CannotFindVRawDiskError = "CfgFactoryImpl_CannotFindVRawDiskError";

	/**
	 * CfgFactoryImpl_CannotFindArrayPortError = Cannot find array ports
	 */
	public static String CfgFactoryImpl_CannotFindArrayPortError = "CfgFactoryImpl_CannotFindArrayPortError";

	/**
	 * CfgFactoryImpl_NoPresentationError = No presentation found between disk
	 * {0} and array {1}.
	 */
	public static String CfgFactoryImpl_NoPresentationError = "CfgFactoryImpl_NoPresentationError";

	/**
	 * CfgFactoryImpl_DiskObjRetrievalError = Failed to retrieve disk objects
	 * for the array {0} because {1}.
	 */
	public static String CfgFactoryImpl_DiskObjRetrievalError = "CfgFactoryImpl_DiskObjRetrievalError";

	/**
	 * CfgFactoryImpl_AddConfigError = Failed to add the configuration because
	 * {0}.
	 */
	public static String CfgFactoryImpl_AddConfigError = "CfgFactoryImpl_AddConfigError";

	/**
	 * CfgFactoryImpl_ClearCacheError = Failed to clear cache of configuration.
	 * {0}
	 */
	public static String CfgFactoryImpl_ClearCacheError = "CfgFactoryImpl_ClearCacheError";

	/**
	 * CfgFactoryImpl_PopulateError = Error resolving object graph {graph
	 * name=''{0}'', graph id=''{1}''} with targets {2}:{3}. Some targets may be
	 * unresolvable by the OG. Please verify that these unresolved targets are
	 * both correctly specified and that they match known targets.
	 */
	public static String CfgFactoryImpl_PopulateError = "CfgFactoryImpl_PopulateError";

	/**
	 * CfgFactoryImpl_PopulateRestartError = Failed to retrieve the list of
	 * datacenter managers because {0}. Wait until this datacenter manager and
	 * the virtual centers it refers to have completed loading, and try again.
	 */
	public static String CfgFactoryImpl_PopulateRestartError = "CfgFactoryImpl_PopulateRestartError";

	/**
	 * CfgFactoryImpl_EstPopulateTimeError = Cannot calculate the duration from
	 * the start time {0} to end time {1}.
	 */
	public static String CfgFactoryImpl_EstPopulateTimeError = "CfgFactoryImpl_EstPopulateTimeError";

	/**
	 * CfgFactoryImpl_CfgSpecsAccessError = Failed to update the parameter
	 * specification in the configuration {0} for the parameter {1} because the
	 * initial values were not read.
	 */
	public static String CfgFactoryImpl_CfgSpecsAccessError = "CfgFactoryImpl_CfgSpecsAccessError";

	/**
	 * CfgFactoryImpl_TemplateAccessError = Failed to update the parameter
	 * specification in the configuration template {0} for the parameter {1}
	 * because the configuration template is undefined.
	 */
	public static String CfgFactoryImpl_TemplateAccessError = "CfgFactoryImpl_TemplateAccessError";

	/**
	 * CfgFactoryImpl_CheckAuthorizationError = Failed to check user
	 * '{0}:{1}{2}' permission: '{3}'.
	 */
	public static final String CfgFactoryImpl_CheckAuthorizationError = "CfgFactoryImpl_CheckAuthorizationError";

	/**
	 * CfgFactoryImpl_GetArrayPoolAccessError = Failed getting storage arrays
	 * from database
	 */
	public static final String CfgFactoryImpl_GetArrayPoolAccessError = "CfgFactoryImpl_GetArrayPoolAccessError";
	/**
	 * CfgFactoryImpl_SetStorageArrayPoolAccessError = Failed while updating
	 * storage arrays pool
	 */
	public static final String CfgFactoryImpl_SetStorageArrayPoolAccessError = "CfgFactoryImpl_SetStorageArrayPoolAccessError";

	/**
	 * CfgFactoryImpl_GetStorageArrayPoolAccessError = Failed getting storage
	 * arrays pool
	 */
	public static final String CfgFactoryImpl_GetStorageArrayPoolAccessError = "CfgFactoryImpl_GetStorageArrayPoolAccessError";

	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR = Failed
	 * to resolve hosts
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR = "CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR";

	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR = Failed
	 * to resolve hosts
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR_DESCRIPTION = "CfgFactoryImpl_getProvisionableStoragePools_RESOLVE_HOSTS_ERROR_DESCRIPTION";

	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR = Failed
	 * to get wwn data for host
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS = "CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR";

	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR_DESCRIPTION
	 * = Failed to get wwn data for host
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR_DESCRIPTION = "CfgFactoryImpl_getProvisionableStoragePools_GET_HOST_WWNS_ERROR_DESCRIPTION";

	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR = Failed
	 * checking provisionable arrays
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR = "CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR";
	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR =
	 * Provisionable status for array URL={0}, ID={1}, Type={2}; is unknown.
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR_DESCRIPTION = "CfgFactoryImpl_getProvisionableStoragePools_CHECK_ARRAYS_ERROR_DESCRIPTION";

	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR = Error
	 * occurred while attempting to retrieve arrays from repository:
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR = "CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR";
	/**
	 * This is the description key paired by suffix with
	 * CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR above. Unlike the other
	 * _DESCRIPTION keys here, its text and argument count are not recorded.
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR_DESCRIPTION = "CfgFactoryImpl_getProvisionableStoragePools_GET_ARRAYS_ERROR_DESCRIPTION";

	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR = Error
	 * occurred while attempting to check array license status:
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR = "CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR";

	/**
	 * CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR = The
	 * Device Manager has determined that the license for Array: {0} is invalid.
	 * Therefore, it is excluded from the list of provisionable arrays.
	 */
	public static final String CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR_DESCRIPTION = "CfgFactoryImpl_getProvisionableStoragePools_ARRAY_LICENSE_ERROR_DESCRIPTION";
	/**
	 * CfgFactoryImpl_VCenterError = VCenter was not found.
	 */
	public static final String CfgFactoryImpl_VCenterError = "CfgFactoryImpl_VCenterError";

	/**
	 * CfgFactoryImpl_getApplicableReplicationTypes_Error = Unable to retrieve
	 * an array with name <{0}>, array type <{1}>, and identifier <{2}> from the
	 * device manager.
	 */
	public static final String CfgFactoryImpl_getApplicableReplicationTypes_Error = "CfgFactoryImpl_getApplicableReplicationTypes_Error";
	/**
	 * CfgFactoryImpl_getAllowableNumberOfReplications_Error = No matching array
	 * of type <{0}> and uuid <{1}> exists on source array devicemanager
	 * <{2}>.
	 */
	public static final String CfgFactoryImpl_getAllowableNumberOfReplications_Error = "CfgFactoryImpl_getAllowableNumberOfReplications_Error";
	/**
	 * Failed to check configuration parameter values due to lack of a parameter
	 * value.
	 */
	public static String ValidateConfigurationImpl_InsufficientParmsError = "ValidateConfigurationImpl_InsufficientParmsError";

	/**
	 * A valid storage administrator credential is required.
	 */
	public static final String CfgFactoryImpl_INVALID_STORAGE_ADMINISTRATOR_TYPE_ERROR = "CfgFactoryImpl_getStorageAdministratorType_ERROR";
	/**
	 * The value names a different key than the field does, so code that searches for the field
	 * name will not find this key. The Javadoc above documents only
	 * INVALID_STORAGE_ADMINISTRATOR_TYPE_ERROR.
	 */
	public static final String CfgFactoryImpl_INVALID_STORAGE_ADMINISTRATOR_USER_ERROR = "CfgFactoryImpl_verifyAddEntityPermission_ERROR";

	/**
	 * Operation is not supported.
	 */
	public static final String CfgFactoryImpl_UnsupportedOpException = "CfgFactoryImpl_UnsupportedOpException";

	/**
	 * Please configure the SMI-S credential for array(s): {0} using
	 * Discovered Arrays view.
	 */
	public static final String CfgFactoryImpl_P2000SMISPermissionError = "CfgFactoryImpl_P2000SMISPermissionError";

}
