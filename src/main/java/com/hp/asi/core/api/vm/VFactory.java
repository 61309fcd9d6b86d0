/*
 * Declares the entry point for the virtualization layer. It obtains vCenters, either all of them
 * or a managed one from a URL and credentials, and looks up hosts, guests, datastores and clusters
 * by vCenter id and name. It also manages tasks, registers a plugin, checks privileges, issues
 * tokens and deletes datastores or VMs. Task calls pair a vCenter id with a task id or key;
 * createTask returns a String and ties the task to a VObject.
 */
package com.hp.asi.core.api.vm;

import com.hp.asi.core.api.vm.enums.VTaskState;

import java.util.List;
import java.util.Map;

/**
 * A Top level interface that defines a VFactory.
 * Implementations of this interface will define the actual tasks that deal with
 * administrative requests.
 *
 */
public interface VFactory {
	
	/**
	 * Throws the base VException, so callers must be ready for any subtype, not only connection
	 * failures.
	 */
	public List<? extends VCenter> getAllVCenters() throws VException;
	
	
	/**
	 * Takes an explicit URL and credentials, unlike getVCenter, which takes only a type string;
	 * bad arguments surface as VInvalidParameterException.
	 */
	public ManagedVCenter getManagedVCenter(String vCenterUrl, String username, String password, String name) throws VConnectionFailureException, VInvalidParameterException;
	
	
    /**
     * Keyed by a type string rather than the vCenter id used by the lookups below.
     */
    public VCenter getVCenter(String type) throws VConnectionFailureException, VInvalidNameException;
    
    
    /**
     * This lookup and the next three take a vCenter id plus an object name and report an unknown
     * name with VInvalidNameException.
     */
    public VHost getVHost(String vCenterId, String name) throws VConnectionFailureException, VInvalidNameException;
   

    public VGuest getVGuest(String vCenterId, String name) throws VConnectionFailureException, VInvalidNameException;
    
    
    public VDatastore getVDatastore(String vCenterId, String name) throws VConnectionFailureException, VInvalidNameException;
    

    public VCluster getVCluster(String vCenterId, String name) throws VConnectionFailureException, VInvalidNameException;
    
    
    public void refresh();
    
    /**
     * Takes a type string and a host address instead of a vCenter id.
     */
    public List<String> getAvailableDisks(String type,
            String hostAddress) throws VInvalidNameException,
            VConnectionFailureException;
    
    public List<String> getCustomizationSpecNames(String vCenterId) throws VConnectionFailureException;
    
    /**
     * taskProgress is a boxed Integer, so a null can be passed where an int could not.
     */
    public void updateTaskProgess(
            String vCenterId,
            String taskId,
            VTaskState newState,
            Integer taskProgress,
            String taskDescription,
            String userId,
            String groupId) throws VConnectionFailureException, VInvalidParameterException;
   
    /**
     * Takes a list of task keys and returns a String-to-String map; failures on the task side
     * raise VTaskException.
     */
    public Map<String, String> getAllTaskKeys(String vCenterId, List<String> taskKeys) throws VConnectionFailureException, VTaskException;
    
    /**
     * Unlike updateTaskProgess, this takes no progress value, only the state and description.
     */
    public void updateTaskProgressToError(
            String vCenterId,
            String taskId,
            VTaskState state,
            String taskDescription,
            String userId,
            String groupId) throws VConnectionFailureException, VInvalidParameterException;
    
    public String createTask(
            String vCenterId, 
            VObject vmObject, 
            String taskDescription) throws VConnectionFailureException;
	
    /**
     * Identifies the task by key together with the vCenter id.
     */
    public void cancelTask(String vCenterId,
            String taskKey) throws VConnectionFailureException, VInvalidParameterException;
    
    /**
     * Every list after the URL has the same List<String> type, so swapping two of them still
     * compiles; arguments must follow this exact order.
     */
    public void registerPlugin(
            String cloudOVUrl,
            List<String> appPackageVersions,
            List<String> handledImportValueKeys,
            List<String> importTargetTypes,
            List<String> exportFileTypes,
            List<String> handledExportFileTypes,
            List<String> handledVPhysValueKeys,
            List<String> handledNetworkValueKeys,
            List<String> handledPropertyValueKeys) throws VConnectionFailureException, CannotRegisterPluginException;
    
    /**
     * Gets the list of supported VM templates
     * 
     * @param vcenterType
     * @throws VConnectionFailureException
     */
    List<VGuest> getVTemplates(String vcenterType) throws VConnectionFailureException;

    /**
     * Returns a single boolean for the given user across all of the listed VObjects.
     */
    boolean checkAuthorizationPrivileges(String vCenterId, String username,
    		                   List<VObject> vobjects) throws VConnectionFailureException;
    
    /**
     * The only vCenter-keyed method here that declares no checked exception.
     */
    String generateToken(String vCenterId, String username);

    /**
     * Takes both a host address and a list of hosts along with the datastore name.
     */
    void removeDatastore(String vCenterId, String hostAddress, List<? extends VHost> hosts, String datastoreName) throws VConnectionFailureException;
    
    /**
     * Can both return a boolean and throw CannotDeleteVMException, so callers need to handle a
     * false result as well as the exception.
     */
    boolean deleteVM(String vCenterId, String hostAddress, String vmId) throws VConnectionFailureException,CannotDeleteVMException;
    
    /**
     * Get the URL for the embedded UIM help
     */
    public String getUIMHelpRoot();
    
}
