/*
 * Looks up repository entities through the RepositoryFactory from FactoryAccess, and reads their
 * parameters. Each lookup builds a map from parameter name to value and passes it, with an entity
 * type name, to the factory's getEntity or getEntities. Host lookups come first: the
 * central-instance and database queries put a host entity, not a hostname, into their maps, and
 * the instance query in turn uses the central-instance entity. The parameter readers turn a named
 * parameter into a first value, a list of values or a list of entities, returning null or an empty
 * list when it is absent. Array lookups go through a replaceable shared instance whose protected
 * methods hold the work.
 */
package com.hp.asi.core.util;

import com.hp.asi.core.api.array.enums.ArrayPoolAccess;
import com.hp.asi.core.api.array.enums.ArrayType;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityParameter;
import com.hp.asi.core.api.repository.RepositoryException;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.sap.HostNotFoundException;
import com.hp.asi.core.impl.operational.FactoryAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only static helpers plus one shared instance; the protected instance methods exist so the static
 * array lookups dispatch through getSingleton(), and a subclass installed with setSingleton can
 * override them.
 */
public class RepositoryHelper {

    public static final int MAX_DESCRIPTON_LENGTH = 10000;
    public static final int MAX_JOB_STEP_MESSAGE_LENGTH =10000;
    public static final int MAX_PARAMETER_VALUE_LENGTH = 10000;
    public static final int MAX_NAME_LENGTH = 255;

    /**
     * Entity type and parameter names used as keys in the query maps; getSAPEntity puts an entity,
     * not a string, under SAP_INSTANCE_CI_PARAMETER.
     */
    public static final String SAP_INSTANCE_ENTITY_TYPE = "SAP Instance";
    public static final String SAP_INSTANCE_CI_PARAMETER = "SAP Central Instance";
    public static final String SAP_INSTANCE_DB_PARAMETER = "SAP Database Instance";
    public static final String SAP_INSTANCE_SID_PARAMETER = "SID";

    /**
     * SAP_CI_ENTITY_TYPE has the same text as SAP_INSTANCE_CI_PARAMETER; one names an entity type,
     * the other a parameter of the instance type.
     */
    public static final String SAP_CI_ENTITY_TYPE = "SAP Central Instance";
    public static final String SAP_CI_HOST_PARAMETER = "Host";
    public static final String SAP_CI_SID_PARAMETER = "SID";
    public static final String SAP_USERNAME_PARAMETER = "Admin Username";
    public static final String SAP_PASSWORD_PARAMETER = "Admin Password";

    public static final String SAP_DB_ENTITY_TYPE = "SAP DB Instance";

    public static final String DB_DATABASE_PARAMETER = "Database";
    public static final String DB_ENTITY_TYPE = "Database";
    public static final String DB_DBID_PARAMETER = "DBID";
    /**
     * DB_HOST_PARAMETER, like SAP_CI_HOST_PARAMETER, is given a host entity as its query value by
     * the lookups below, not a hostname string.
     */
    public static final String DB_HOST_PARAMETER = "Host";
    public static final String DB_DBTYPE_PARAMETER = "Database Type";
    public static final String DB_SA_UNAME_PARAMETER = "Sa Username";
    public static final String DB_SA_PSSWD_PARAMETER = "Sa Password";

    /**
     * All three host types are queried under the same HOST_HOSTNAME_PARAMETER key; getHostEntity
     * uses the general type and getDatabaseEntity tries the physical and virtual types separately.
     */
    public static final String HOST_ENTITY_TYPE = "Host";
    public static final String PHYSICAL_HOST_ENTITY_TYPE = "Physical Host";
    public static final String VIRTUAL_HOST_ENTITY_TYPE = "Virtual Host";
    public static final String HOST_HOSTNAME_PARAMETER = "HostName";
    public static final String HOST_USERNAME_PARAMETER = "Admin Username";
    public static final String HOST_PASSWORD_PARAMETER = "Admin Password";

    public static final String STORAGE_ARRAY_ENTITY_TYPE_NAME = "Storage Array";
    public static final String STORAGE_ARRAY_MANAGING_SERVERS_PARAMETER = "Managing Servers";
    public static final String STORAGE_ARRAY_UNIQUE_IDENTIFER_PARAMETER = "Unique Identifier";
    public static final String STORAGE_ARRAY_DISPLAY_NAME_PARAMETER = "Display Name";
    /**
     * STORAGE_ARRAY_TYPE and ARRAY_MANAGEMENT_SERVER_ARRAY_TYPE have the same text; lookups store
     * ArrayType.toString() under them, and the configured-list filters compare against that same
     * string.
     */
    public static final String STORAGE_ARRAY_TYPE = "Array Type";

    public static final String ARRAY_MANAGEMENT_SERVER_ENTITY_TYPE_NAME = "Storage Array Manager";
    public static final String ARRAY_MANAGEMENT_SERVER_HOSTNAME_PARAMETER = "Host Name";
    public static final String ARRAY_MANAGEMENT_SERVER_USERNAME_PARAMETER = "Login Name";
    public static final String ARRAY_MANAGEMENT_SERVER_PASSWORD_PARAMETER = "Password";
    public static final String ARRAY_MANAGEMENT_SERVER_ARRAY_TYPE = "Array Type";

    //SAP system parameters
    public static final String SAP_SID = "SAP SID";
    public static final String SAP_USERNAME = "SAP Admin Username";
    public static final String SAP_PASSWORD = "SAP Admin Password";
    public static final String DBA_USERNAME = "SAP DBA Username";
    public static final String DBA_PASSWORD = "SAP DBA Password";
    public static final String CI_HOST = "SAP CI Host";
    public static final String VIRTUAL_HOSTNAME = "SAP CI virtual Hostname";
    public static final String DB_SA_USERNAME = "DB SA Username";
    public static final String DB_SA_PASSWORD = "DB SA Password";
    public static final String DATABASE_TYPE = "Database Type";
    public static final String OPERATING_SYSTEM = "Operating System";

    //SAP instance queries
    public static final String SAP_INSTANCE_PHYSICAL_QUERY = "SAP Instance(Physical host)";
    public static final String SAP_INSTANCE_VIRTUAL_QUERY = "SAP Instance(Virtual IP)";

    public static final String VMWARE_PROVISIONING = "VMWare Provisioning";

    //VCENTER TYPES
    public static final String VCENTER_URL_PARAMETER = "VCenter URL";
    public static final String VCENTER_USERNAME_PARAMETER = "VCenter Username";
    public static final String VCENTER_PASSWORD_PARAMETER = "VCenter Password";
    public static final String VCENTER_NAME_PARAMETER = "VCenter Name";
    public static final String VCENTER_PORT_PARAMETER = "VCenter Port";
    public static final String VCENTER_ENTITY_TYPE_NAME = "VCenter";

    public static final String SYSTEM_COPY_CONFIG = "SAP Full System Copy";
    public static final String CLONE_VM_CONFIG = "Clone VM";
    public static final String CREATE_DATASTORE_CONFIG = "Create Datastore";
    public static final String CREATE_VM_CONFIG = "Create VM From Template";
    public static final String EXPAND_DATASTORE_CONFIG = "Expand Datastore";
    public static final String DELETE_VOLUME_CONFIG = "Delete Volume";
    public static final String DELETE_DATASTORE_CONFIG = "Delete Datastore";

    public static final String USER_SESSION_KEY_PARAMETER = "User Session Key";

    //Singleton
    private static RepositoryHelper singleton;
    
    //=======================================================================
    //==============      RepositoryHelper Utility Support       ============
    //=======================================================================
    /**
     * Get the singleton, creating it on first use.
     * 
     * @return the singleton
     */
    public static synchronized RepositoryHelper getSingleton() {
        // Created lazily under the class lock, so concurrent first calls still end up sharing one
        // instance.
        if (singleton == null) {
            singleton = new RepositoryHelper();
        }
        return singleton;
    }
    /**
     * Set the singleton.
     * 
     * @param rh the instance to use
     */
    public static synchronized void setSingleton(RepositoryHelper rh) {
        // Replacing the instance changes every static method that delegates through
        // getSingleton(); passing null makes the next getSingleton() create a fresh default
        // instance.
        singleton = rh;
    }    
    
    /**
     * Get a SAP Instance entity based on the saps hostname and sid
     *
     * @param host hostname of the SAP_CI_HOST_PARAMETER
     * @param sid SID
     * @return Repository Entity
     */
    public static RepositoryEntity getSAPEntity(String host, String sid) throws HostNotFoundException {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        RepositoryEntity entity = null;

        try {
            // A HostNotFoundException from the central-instance lookup is logged once more here
            // and rethrown with a new message; only that exception type is caught.
            entity = getSAPCIEntity(host, sid);
        } catch (HostNotFoundException e) {
            String title = "Failed to retrieve host.";
            String desc = "Failed to retrieve host with hostname: "
                    + host + "\n"
                    + "Exception caught at getSAPEntity() "
                    + "method in RepositoryHelper";
            LoggingHelper.log(Severity.ERROR, title, desc, null);
            String msg = InternationalHelper.getInternationString
                (InternationalStringConstants.RepositoryHelper_HostNotFoundError,
                host);
            // The message is the localized text with the host name appended.
            throw new HostNotFoundException(msg + host);
        }
        Map<String, Object> parms = new HashMap<String, Object>();
        // The instance is matched by its central-instance entity alone; sid takes part only
        // through the inner central-instance lookup.
        parms.put(SAP_INSTANCE_CI_PARAMETER, entity);
        // entity is reused, so from here it holds the instance entity returned by the factory
        // instead of the central instance.
        entity = repositoryFactory.getEntity(SAP_INSTANCE_ENTITY_TYPE, parms);

        return entity;
    }

    /**
     * Get a SAP Central Instance entity based on the hostname and sid
     *
     * @param host hostname of the SAP_CI_HOST_PARAMETER
     * @param sid SID
     * @return Repository Entity
     */
    public static RepositoryEntity getSAPCIEntity(String host, String sid) throws HostNotFoundException {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        RepositoryEntity entity = null;
        RepositoryEntity sapci = null;

        Map<String, Object> parms = new HashMap<String, Object>();

        // A null result is the only not-found signal checked; the host is searched under the
        // general Host type, not the physical or virtual types.
        entity = getHostEntity(host);
        if (entity == null) {
            // Didn't find Host entity so log an error and throw an exception.
            String title = "Failed to retrieve host.";
            String desc = "Failed to retrieve host with hostname: "
                    + host + "\n"
                    + "Exception thrown from getSAPCIEntity "
                    + "method in RepositoryHelper";
            LoggingHelper.log(Severity.ERROR, title, desc, null);
            String msg = InternationalHelper.getInternationString
                (InternationalStringConstants.RepositoryHelper_HostNotFoundError,
                host);
            throw new HostNotFoundException(msg + host);
        }

        // The sid goes in as a string and the host as the entity just found, so a central instance
        // matches only when it is recorded against that host entity.
        parms.put(SAP_CI_SID_PARAMETER, sid);
        parms.put(SAP_CI_HOST_PARAMETER, entity);
        sapci = repositoryFactory.getEntity(SAP_CI_ENTITY_TYPE, parms);

        return sapci;
    }

    /**
     * Get a Database entity
     *
     * @param host hostname of the DB_HOST_PARAMETER
     * @param dbid DBID
     * @return Repository Entity
     */
    public static RepositoryEntity getDatabaseEntity(String host, String dbid) throws HostNotFoundException {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parms = new HashMap<String, Object>();
        RepositoryEntity HostEntity = null;
        RepositoryEntity dbEntity = null;
        RepositoryEntity tempVirtualHost = null;

        // Both lookups always run; the exception below is thrown only when the name matches
        // neither a physical nor a virtual host.
        HostEntity = getPhysicalHostEntity(host);
        tempVirtualHost = getVirtualHostEntity(host);

        if (HostEntity == null) {
            if (tempVirtualHost == null) {
                // Didn't find Host entity so log an error and throw an exception.
                String title = "Failed to retrieve host.";
                String desc = "Failed to retrieve host with hostname: "
                        + host + "\n"
                        + "Exception caught at getDatabaseEntity() "
                        + "method in RepositoryHelper";
                LoggingHelper.log(Severity.ERROR, title, desc, null);
                String msg = InternationalHelper.getInternationString
                    (InternationalStringConstants.RepositoryHelper_HostNotFoundError,
                    host);
                throw new HostNotFoundException(msg + host);
            }
        }
        parms.put(DB_DBID_PARAMETER, dbid);
        // When only a virtual host matched, HostEntity is null and this first query carries a null
        // host value.
        parms.put(DB_HOST_PARAMETER, HostEntity);
        dbEntity = repositoryFactory.getEntity(DB_ENTITY_TYPE, parms);
        if (dbEntity == null) {
            // the database may be registered on the virtual host, retry with that then.
            parms.clear();
            parms.put(DB_DBID_PARAMETER, dbid);
            parms.put(DB_HOST_PARAMETER, tempVirtualHost);
            dbEntity = repositoryFactory.getEntity(DB_ENTITY_TYPE, parms);
        }

        // Can still be null when neither query matches; unlike the missing-host case, this raises
        // no exception.
        return dbEntity;
    }
    
    /**
     * Returns whatever getEntity yields for a HostName match under the general host type;
     * getSAPCIEntity treats null as not found.
     */
    public static RepositoryEntity getHostEntity(String hostname) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parms = null;
        RepositoryEntity hostEntity = null;

        parms = new HashMap<String, Object>();
        parms.put(HOST_HOSTNAME_PARAMETER, hostname);
        hostEntity = repositoryFactory.getEntity(HOST_ENTITY_TYPE, parms);
        return hostEntity;
    }

    /**
     * Same query as getHostEntity, restricted to the virtual host type; getDatabaseEntity uses it
     * as the fallback host.
     */
    public static RepositoryEntity getVirtualHostEntity(String hostname) {

        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parms = null;
        RepositoryEntity hostEntity = null;

        parms = new HashMap<String, Object>();
        parms.put(HOST_HOSTNAME_PARAMETER, hostname);
        hostEntity = repositoryFactory.getEntity(VIRTUAL_HOST_ENTITY_TYPE, parms);

        return hostEntity;
    }

    /**
     * Same query as getHostEntity, restricted to the physical host type; getDatabaseEntity tries
     * this one first.
     */
    public static RepositoryEntity getPhysicalHostEntity(String hostname) {

            RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
            Map<String, Object> parms = null;
            RepositoryEntity hostEntity = null;

            parms = new HashMap<String, Object>();
            parms.put(HOST_HOSTNAME_PARAMETER, hostname);

            hostEntity = repositoryFactory.getEntity(PHYSICAL_HOST_ENTITY_TYPE, parms);

            return hostEntity;
        }

    /**
     * Helper method to handle a parameter where its always possible
     * there is no value (may have never been defined). This handles that to
     * return either the first value or null.
     * 
     * @param entity
     * @param parm
     * @return the first value or null
     */
    public static String getParameterValue(RepositoryEntity entity, String parm) {        
        // Built before the try, so entity must be non-null even when the read succeeds.
        String entityErrorMsg = "Failed to get entity parameter " + parm + "of entity " + entity.getName();
        List<String> result = null;
        // getParameterValues does no handling of its own, so every failure in reading the
        // parameter arrives here.
        try {
            result = getParameterValues(entity, parm);
        } catch (Exception e) {
            LoggingHelper.logException(entityErrorMsg, e);

            // A RepositoryException is treated like a missing parameter and gives null; any other
            // exception becomes an Error, which callers' catch (Exception) blocks do not catch.
            if (e instanceof RepositoryException) {
                return null;
            } else {
                String msg = InternationalHelper.getInternationString
                    (InternationalStringConstants.RepositoryHelper_EntityParmFoundError,
                    parm, entity.getName());
                throw new Error(msg);
            }
        }
        // A missing parameter arrives as an empty list; the null check also covers getValues()
        // returning null. Example: values ["a", "b"] give "a".
        if (result == null || result.isEmpty()) {
            return null;
        }
        
        return result.get(0);        
    }

    /**
     * Handles getting the parameter values associated with the parameter name,
     * returning an empty list if the parameter is missing.
     * 
     * @param host
     * @param parmName
     * @return the values, never null
     */    
    public static List<String> getParameterValues(RepositoryEntity host, String parmName) {
        // No try here, so failures from getParameter or getValues propagate to the caller.
        RepositoryEntityParameter parm = host.getParameter(parmName);
        if (parm == null) {
            //return empty just in case so null checks not required.
            return Collections.<String>emptyList();
        } else {
            // Returns the parameter's own list as getValues() gives it.
            return parm.getValues();
        }
    }

    /**
     * Handles getting the entity for the given parameter from the host 
     * and return either the first or null if not found. 
     * 
     * @param host
     * @param parmName
     * @return the first entity or null
     */     
    public static RepositoryEntity getParameterEntity(RepositoryEntity host, String parmName) {
        // An empty list means the parameter is missing or could not be read; otherwise this is the
        // first entity in the order the parameter holds them.
        List<RepositoryEntity> entities = getParameterEntities(host, parmName);
        if (entities.size()==0) {
            return null;
        } 
        
        return entities.get(0);
    }

    /**
     * Handles getting the parameter entities associated with the parameter name,
     * returning an empty list if the parameter is missing or cannot be read
     * from the repository.
     * 
     * @param host
     * @param parmName
     * @return the entities, never null
     */    
    public static List<RepositoryEntity> getParameterEntities(RepositoryEntity host, String parmName) {
        // As in getParameterValue, host must be non-null, because getName() runs before the try.
        String entityErrorMsg = "Failed to get entity parameter " + parmName + "of entity " + host.getName();
        RepositoryEntityParameter parm = null;
        try {
            // Only getParameter is guarded; the getEntities() call further down is outside the
            // try.
            parm = host.getParameter(parmName);
        } catch (Exception e) {
            LoggingHelper.logException(entityErrorMsg, e);
            
            // A RepositoryException yields an empty list, as a missing parameter does; other
            // exceptions are logged and turned into an Error carrying the localized message.
            if (e instanceof RepositoryException) {
                return Collections.<RepositoryEntity>emptyList();
            } else {
                String msg = InternationalHelper.getInternationString
                    (InternationalStringConstants.RepositoryHelper_EntityParmFoundError,
                    parmName, host.getName());
                throw new Error(msg);
            }
        }
        if (parm == null) {
            //return empty just in case so null checks not required.
            return Collections.<RepositoryEntity>emptyList();
        } else {
            return parm.getEntities();
        }
    }

    /**
     * Matches on the unique identifier only, with no array type, and does not go through the
     * shared instance; the pool access methods below use this form.
     */
    public static RepositoryEntity getArrayEntity(String serialNumber) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put(STORAGE_ARRAY_UNIQUE_IDENTIFER_PARAMETER, serialNumber);
        RepositoryEntity entity = null;

        entity = repositoryFactory.getEntity(STORAGE_ARRAY_ENTITY_TYPE_NAME, parms);
        return entity;
    }

    public static RepositoryEntity getArrayEntity(String serialNumber, ArrayType arrayType) {
        // Delegating through getSingleton() lets an instance installed with setSingleton supply
        // the lookup.
        return getSingleton().protectedGetArrayEntity(serialNumber, arrayType);

    }

    protected RepositoryEntity protectedGetArrayEntity(String serialNumber, ArrayType arrayType) {
        // Null inputs return null without touching the factory.
        if (null == serialNumber || null == arrayType) {
            return null;
        }
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put(STORAGE_ARRAY_UNIQUE_IDENTIFER_PARAMETER, serialNumber);
        // The type is matched by its toString() text, the same form the configured-array filter
        // compares.
        parms.put(STORAGE_ARRAY_TYPE, arrayType.toString());
        return repositoryFactory.getEntity(STORAGE_ARRAY_ENTITY_TYPE_NAME, parms);
    }

    public static RepositoryEntity getArrayManagementServerEntity(String host, ArrayType arrayType) {
        return getSingleton().protectedGetArrayManagementServerEntity(host, arrayType);
    }

    protected RepositoryEntity protectedGetArrayManagementServerEntity(String host, ArrayType arrayType) {
        // Null inputs return null without querying; otherwise the match is on host name and array
        // type text.
        if (null == host || null == arrayType) {
            return null;
        }
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parms = new HashMap<String, Object>();
        parms.put(ARRAY_MANAGEMENT_SERVER_HOSTNAME_PARAMETER, host);
        parms.put(ARRAY_MANAGEMENT_SERVER_ARRAY_TYPE, arrayType.toString());
        return repositoryFactory.getEntity(ARRAY_MANAGEMENT_SERVER_ENTITY_TYPE_NAME, parms);
    }

    /**
     * Helper method to handle the Managing Servers, which could be none. Here
     * either the list of host entities are return or just an empty list.
     * 
     * @param arrayEntity
     * @return the managing servers, never null
     */
    public static List<RepositoryEntity> getManagingServersforArray(RepositoryEntity arrayEntity) {
        // Delegates through getSingleton() so an installed subclass can change how managing
        // servers are read.
        return getSingleton().protectedGetManagingServersforArray(arrayEntity);
    }
    
    protected List<RepositoryEntity> protectedGetManagingServersforArray(RepositoryEntity arrayEntity){
        // A null array gives an empty list, not null.
        if (null == arrayEntity) {
            return Collections.<RepositoryEntity>emptyList();
        }
        String entityErrorMsg = "Failed to get managing servers parameter of array " + arrayEntity.getName();
        List<RepositoryEntity> managingServers = null;

        // An Error from getParameterEntities is not an Exception and passes straight through this
        // catch; what reaches it are exceptions that escape that method's own handling, such as
        // ones from getEntities().
        try {
            managingServers = getParameterEntities(arrayEntity, STORAGE_ARRAY_MANAGING_SERVERS_PARAMETER);
        } catch (Exception e) {
            LoggingHelper.logException(entityErrorMsg, e);
            
            if (e instanceof RepositoryException) {
                // As in the other readers, a RepositoryException gives an empty list and anything
                // else becomes an Error with a localized message naming the array.
                return Collections.<RepositoryEntity>emptyList();
            } else {
                String msg = InternationalHelper.getInternationString
                    (InternationalStringConstants.RepositoryHelper_ManagingServerParmFoundError,
                    arrayEntity.getName());
                throw new Error(msg);
            }
        }
        return managingServers;
    }

    public static List<RepositoryEntity> getConfiguredArrays(ArrayType arrayType) {
        // Delegates through getSingleton() so an installed subclass can change the lookup.
        return getSingleton().protectedgetConfiguredArrays(arrayType);
    }

    protected List<RepositoryEntity> protectedgetConfiguredArrays(ArrayType arrayType) {
        if (null == arrayType) {
            return Collections.<RepositoryEntity>emptyList();
        }
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        List<RepositoryEntity> arrays;
        // Loads every storage array and filters in memory, reading one parameter per entity.
        arrays = repositoryFactory.getEntities(repositoryFactory.getEntityTypeByName(STORAGE_ARRAY_ENTITY_TYPE_NAME));
        List<RepositoryEntity> filteredArrays = new ArrayList<RepositoryEntity>();
        for (RepositoryEntity storageArrayEntity: arrays) {
            // getParameterValue gives null when the type is missing or unreadable; equals(null) is
            // false, so such arrays are left out. Example: an array whose type parameter is "X" is
            // kept only when arrayType.toString() is "X".
            String strArrayType = getParameterValue(storageArrayEntity, STORAGE_ARRAY_TYPE);
            if (arrayType.toString().equals(strArrayType)) {
                filteredArrays.add(storageArrayEntity);
            }
        }
        return filteredArrays;
    }

    public static List<RepositoryEntity> getConfiguredArrayManagementServers(ArrayType arrayType) {
        return getSingleton().protectedGetConfiguredArrayManagementServers(arrayType);
    }

    protected List<RepositoryEntity> protectedGetConfiguredArrayManagementServers(ArrayType arrayType) {
        if (null == arrayType) {
            return Collections.<RepositoryEntity>emptyList();
        }
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        List<RepositoryEntity> managementServers;

        // Loads every management server and filters by its array type parameter, in the same way
        // as the configured-array filter.
        managementServers = repositoryFactory.getEntities(repositoryFactory.getEntityTypeByName(ARRAY_MANAGEMENT_SERVER_ENTITY_TYPE_NAME));

        List<RepositoryEntity> filteredManagementServers = new ArrayList<RepositoryEntity>();

        for (RepositoryEntity arrayManagementServer: managementServers) {
            String strArrayType = getParameterValue(arrayManagementServer, ARRAY_MANAGEMENT_SERVER_ARRAY_TYPE);
            if (arrayType.toString().equals(strArrayType)) {
                filteredManagementServers.add(arrayManagementServer);
            }
        }
        return filteredManagementServers;
    }

    // Storage Pool Access Rights
    public static ArrayPoolAccess getStorageArrayPoolAccess(String serialNumber,
                                                                             String externalIdentifier) {
        // Returns null when no array has this serial number; otherwise the stored access, or
        // READ_ONLY when none is stored or the id cannot be parsed.
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        RepositoryEntity arrayEntity = null;
        ArrayPoolAccess arrayPoolAccess = null;

        arrayEntity = getArrayEntity(serialNumber);
        if (arrayEntity == null) {
            return null;
        }

        // Example: id "PREFIX_42" splits to ["PREFIX", "42"] and gives 42; "A_B_7" gives "B",
        // which throws NumberFormatException and ends in READ_ONLY; an id with no underscore makes
        // index 1 throw ArrayIndexOutOfBoundsException, which this catch does not handle.
        String arrayId = arrayEntity.getId();
        try {
            // The arrayId string has the form PREFIX_NUMBER, we need to extract just the number part
            int id = Integer.parseInt(arrayId.split("_")[1]);
            // Stored access is keyed by the numeric array id together with the external
            // identifier.
            arrayPoolAccess = repositoryFactory.getStorageAuthorization(id, externalIdentifier);
            // A null from the factory falls through to READ_ONLY, the same result as an unparsable
            // id.
            if (arrayPoolAccess != null) {
                return arrayPoolAccess;
            }
        } catch (NumberFormatException e) {
        }	
        // if no access rights set yet, return Read Only
        return ArrayPoolAccess.READ_ONLY;
    }

    // Storage Pool Access Rights
    public static void setStorageArrayPoolAccess(String serialNumber,
                                                                   String externalIdentifier,
                                                                   ArrayPoolAccess access) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        RepositoryEntity arrayEntity = null;

        // Does nothing and reports nothing when no array has this serial number or when its id
        // suffix is not numeric.
        arrayEntity = getArrayEntity(serialNumber);
        if (arrayEntity == null) {
            return;
        }

        String arrayId = arrayEntity.getId();
        try {
            // The arrayId string has the form PREFIX_NUMBER, we need to extract just the number part
            int id = Integer.parseInt(arrayId.split("_")[1]);
            // The id is parsed in the same way as in getStorageArrayPoolAccess, so a value written
            // here is read back under the same number.
            repositoryFactory.setStorageAuthorization(id, externalIdentifier,access);
        } catch (NumberFormatException e) {
        }
    }

    // Access rights of all pool users for the given array
    public static Map<String, ArrayPoolAccess> getStorageArrayPoolAccess(String serialNumber) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        RepositoryEntity arrayEntity = null;

        // Returns null when the array is missing or its id suffix is not numeric; otherwise it
        // returns the factory's map, keyed by string, as it comes.
        arrayEntity = getArrayEntity(serialNumber);
        if (arrayEntity == null) {
            return null;
        }

        String arrayId = arrayEntity.getId();
        try {
            // The arrayId string has the form PREFIX_NUMBER, we need to extract just the number part
            int id = Integer.parseInt(arrayId.split("_")[1]);
            return repositoryFactory.getStorageArrayPoolAccess(id);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    public static List<RepositoryEntity> getArrayEntities(String displayName) {
        // Delegates through getSingleton() so an installed subclass can change the display-name
        // search.
        return getSingleton().protectedGetArrayEntities(displayName);
    }

    protected List<RepositoryEntity> protectedGetArrayEntities(String displayName) {
        RepositoryFactory repositoryFactory = FactoryAccess.getInstance().getRepositoryFactory();
        Map<String, Object> parms = new HashMap<String, Object>();
        List<RepositoryEntity> arrays = null;

        // Display names are matched through getEntities, so several arrays can come back; unlike
        // the other protected lookups, a null displayName is not checked and goes into the query
        // as it is.
        parms.put(STORAGE_ARRAY_DISPLAY_NAME_PARAMETER, displayName);
        arrays = repositoryFactory.getEntities(STORAGE_ARRAY_ENTITY_TYPE_NAME, parms);

        return arrays;
    }

}
