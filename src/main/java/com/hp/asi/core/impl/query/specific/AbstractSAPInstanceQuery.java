/*
 * Checks the parameters of a request to define an SAP instance, logs into the central-instance
 * host and the database host, and resolves everything to repository entities. The result is a
 * single query result holding a new SAP Instance (FakeEntity), an update (UpdateEntity) or the
 * stored one. executeQuery gathers parameter problems into four parallel lists through checkLength
 * and constructInvalid and throws them together as a CfgInvalidEntityParametersException. It then
 * takes the first SAPFactory and DatabaseFactory that match the host OS, the database type and the
 * credentials. It builds the CI and DB instance entities with getCiInstance and getDBInstance,
 * then looks for an SAP Instance that links them with getSAPInstance. Subclasses supply getHost,
 * and the factory references and the secure-login flag are static and shared by all instances.
 */
package com.hp.asi.core.impl.query.specific;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException;
import com.hp.asi.core.api.database.DatabaseFactory;
import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.api.host.HostCommunicationException;
import com.hp.asi.core.api.host.ManagedHost;
import com.hp.asi.core.api.host.enums.HostOperatingSystem;
import com.hp.asi.core.api.query.QueryResult;
import com.hp.asi.core.api.repository.RepositoryEntity;
import com.hp.asi.core.api.repository.RepositoryEntityType;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.sap.SAPException;
import com.hp.asi.core.api.sap.SAPFactory;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.query.common.BaseQuery;
import com.hp.asi.core.impl.query.common.BaseQueryEntity;
import com.hp.asi.core.impl.query.common.FakeEntity;
import com.hp.asi.core.impl.query.common.QueryResultImpl;
import com.hp.asi.core.impl.query.common.UpdateEntity;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.RepositoryHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractSAPInstanceQuery extends BaseQuery
{
   /**
    * Set again on every executeQuery call; getCiInstance and getDBInstance read it to fetch the
    * repository factory, so they rely on an earlier executeQuery having set it.
    */
   private static FactoryAccess factoryAccess = null;
   /**
    * Fetched lazily once and then kept for all later calls and all instances of every subclass.
    */
   private static RepositoryFactory repositoryFactory = null;

// SAP Instance Entity parameters
   private final static String SAP_INSTANCE_ENTITY_TYPE = "SAP Instance";
   /**
    * Names of the SAP Instance type's parameters, used both to resolve parameter objects through
    * getParameter and as keys in repository lookups.
    */
   private final static String SAP_INSTANCE_CI_PARAMETER = "SAP Central Instance";
   private final static String SAP_INSTANCE_DB_PARAMETER = "SAP Database Instance";
   private final static String SAP_INSTANCE_SID_PARAMETER = "SID";

// SAP Central Instance Entity parameters
   private final static String SAP_CI_ENTITY_TYPE = "SAP Central Instance";
   /**
    * Parameters of the SAP Central Instance type; the username and password stored here are
    * compared with the given SAP admin credentials in getCiInstance.
    */
   private final static String SAP_CI_HOST_PARAMETER           = "Host";
   private final static String SAP_CI_SID_PARAMETER            = "SID";
   private final static String SAP_USERNAME_PARAMETER = "Admin Username";
   private final static String SAP_PASSWORD_PARAMETER = "Admin Password";

// SAP DB Instance Entity parameters
   private final static String SAP_DB_ENTITY_TYPE = "SAP DB Instance";
   /**
    * The SAP DB Instance parameter that links to its Database entity; the link to the host reuses
    * the Database's "Host" name.
    */
   private final static String DB_DATABASE_PARAMETER = "Database";

// Database Entity parameters
   private final static String DB_ENTITY_TYPE = "Database";
   /**
    * Parameters of the Database type; getDBInstance also reads and writes "Admin Username" and
    * "Admin Password" by literal name.
    */
   private final static String DB_DBID_PARAMETER = "DBID";
   private final static String DB_HOST_PARAMETER = "Host";
   private final static String DB_DBTYPE_PARAMETER = "Database Type";
   private final static String DB_SA_UNAME_PARAMETER = "Sa Username";
   private final static String DB_SA_PSSWD_PARAMETER = "Sa Password";

// Physical Host Entity parameters
   private final static String PHYSICAL_HOST_ENTITY_TYPE = "Physical Host";
   /**
    * Read from a supplied CI host entity, and HOSTNAME is also the key for finding Physical Host
    * entities by physical name.
    */
   private final static String HOSTNAME = "HostName";
   private final static String HOST_USERNAME = "Admin Username";

   /**
    * Keys of the incoming request map, matched in the loop of executeQuery; keys not listed here
    * are ignored.
    */
   private final static String SAP_SID = "SAP SID";
   private final static String SAP_USERNAME = "SAP Admin Username";
   private final static String SAP_PASSWORD = "SAP Admin Password";
   private final static String DBA_USERNAME = "SAP DBA Username";
   private final static String DBA_PASSWORD = "SAP DBA Password";
   private final static String CI_HOST = "SAP CI Host";
   private final static String VIRTUAL_HOSTNAME = "SAP CI virtual Hostname";
   private final static String SA_USERNAME = "DB SA Username";
   private final static String SA_PASSWORD = "DB SA Password";
   private final static String DATABASE_TYPE = "Database Type";

   /**
    * Read once when the class loads; true only when the property equals "TRUE" in any case, and an
    * unset property falls back to "FALSE". When true, host logins prefer the admin username stored
    * on the CI host entity.
    */
   private static boolean useSecureLogin = false;
   private static final String SECURE_LOGIN_PROPERTY = "Host.HPUX.useSecureLogin";
   static {
       if ("TRUE".equalsIgnoreCase(ApplicationConfiguration.getProperty(SECURE_LOGIN_PROPERTY,"FALSE"))) {
           useSecureLogin = true;
       }
   }

    /**
     * Four parallel lists: entry i of each describes the same problem (parameter name, value,
     * problem kind, message), and every problem adds one entry to all four.
     */
    private List<String> invalidParameters ;
    private List<Object> invalidParamValues;
    private List<CfgInvalidParametersException.Problem> parameterProblems;
    private List<Object> parameterProblemsContent;

    /**
     * Validates the request, contacts the CI and DB hosts, picks matching SAP and database
     * factories, and returns a one-element list with the resulting SAP Instance entity. Any
     * problem ends the call with a CfgException or CfgInvalidEntityParametersException before a
     * result is built.
     */
    @Override
    public synchronized List<QueryResult> executeQuery(String entityName, String entityDescription, Map<String, List<Object>> parameters)
          throws CfgException
    {
        // Fresh lists for each call, so problems from an earlier call are never reported again;
        // checkLength and constructInvalid must only run after this reset.
        invalidParameters = new ArrayList<String>();
        invalidParamValues = new ArrayList<Object>();
        parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
        parameterProblemsContent = new ArrayList<Object>();

        factoryAccess = FactoryAccess.getInstance();
        if (repositoryFactory == null)
            repositoryFactory = factoryAccess.getRepositoryFactory();

       // Repository limits used by checkLength for the entity name, description and each string
       // parameter value.
       int maxNameLength = repositoryFactory.getMaxNameLength();
       int maxDescriptionLength = repositoryFactory.getMaxDescriptionLength();
       int maxParameterValueLength = repositoryFactory.getMaxParameterValueLength();

		// Each stays null when its key is absent, its list is empty, or its value is blank.
		String sid = null, sapAdminUsername = null, sapAdminPassword = null, dbaUsername = null, dbaPassword = null,
			 ciHost = null, saUsername = null, saPassword = null, databaseType = null;
        RepositoryEntity ciHostEntity = null;
        HostOperatingSystem managedHostOS = null;
        String dbPhysicalHostOS = null;

        //validate entityName and entityDescription
       checkLength("Entity Name", entityName, maxNameLength);
       // An empty description is allowed, but the name is always checked, so an empty name is
       // recorded as UNEXPECTED_NULL.
       if (entityDescription.length() > 0)
       {
          checkLength("Entity Description", entityDescription, maxDescriptionLength);
       }

       // Only the first element of each value list is used; any further elements are ignored.
       for (Map.Entry<String, List<Object>> entry : parameters.entrySet())
		{
           String key = entry.getKey();
           List<Object> values = entry.getValue();

           String value;
           RepositoryEntity entity = null;

           if (values == null || values.isEmpty())
           {
              value = null;
           }
           else
           {
              // A RepositoryEntity value is kept only in entity, and only the CI_HOST key uses it;
              // its value stays null.
              if (values.get(0) instanceof RepositoryEntity)
              {
                 entity = (RepositoryEntity)values.get(0);
                 if (entity == null)
                 {
                     constructInvalid(key, "", CfgInvalidParametersException.Problem.UNEXPECTED_NULL, "Value cannot be null");
                 }
                 value = null;
              }
              else if(values.get(0) instanceof String)
              {
                 value = (String)values.get(0);
                 // The SA username skips the length check, so a blank SA username passes
                 // validation and becomes null below.
                 if(!key.equals(SA_USERNAME))//no need to check the length of sa Username.
                 {
                     checkLength(key, value, maxParameterValueLength);
                 }
                 // checkLength has already recorded any other blank value as UNEXPECTED_NULL, so
                 // this null matters only for values that skipped that check.
                 if (value.length() < 1)
                 {
                     value = null;  //Blank values will be treated as null
                 }
              }
              else
              {
                 // Values of any other type are treated as missing.
                 value = null;
              }
           }

           if (key.equals(SAP_SID))
     	  {
     		  sid = value;
     	  }
     	  else if (key.equals(SAP_USERNAME))
     	  {
     		  sapAdminUsername = value;
     	  }
     	  else if (key.equals(SAP_PASSWORD))
     	  {
     		  sapAdminPassword = value;
     	  }
     	  else if (key.equals(DBA_USERNAME))
     	  {
     		  dbaUsername = value;
     	  }
     	  else if (key.equals(DBA_PASSWORD))
     	  {
     		  dbaPassword = value;
     	  }
     	  else if (key.equals(CI_HOST))
          {
          	   ciHostEntity = entity;
          }
          else if (key.equals(VIRTUAL_HOSTNAME))
          {
          	  ciHost = value;
          }
     	  else if (key.equals(SA_USERNAME))
          {
         	  saUsername = value;
          }
     	  else if (key.equals(SA_PASSWORD))
          {
         	   saPassword = value;
          }
          else if (key.equals(DATABASE_TYPE))
           {
          	   databaseType = value;
           }
       }

       // Problems found while reading the parameters are all reported at once, before any host is
       // contacted.
       if (!invalidParameters.isEmpty())
       {
           throw new CfgInvalidEntityParametersException(invalidParameters, invalidParamValues, parameterProblems, parameterProblemsContent);
       }

       String sapInstanceAdminUsername = null;
       // A supplied host entity overrides the virtual hostname: its HostName and Admin Username
       // are used instead.
       if (ciHostEntity != null)
       {
           ciHost = RepositoryHelper.getParameterValue(ciHostEntity, HOSTNAME);
           sapInstanceAdminUsername = RepositoryHelper.getParameterValue(ciHostEntity, HOST_USERNAME);
       }
       else
       {
           // Without a host entity the virtual hostname must be given.
           if (ciHost == null)
           {
               constructInvalid(VIRTUAL_HOSTNAME, "", CfgInvalidParametersException.Problem.UNEXPECTED_NULL, "Value cannot be null");
               throw new CfgInvalidEntityParametersException(invalidParameters, invalidParamValues, parameterProblems, parameterProblemsContent);
           }
           // Unless the property is "true", the hostname is cut at the first dot; for example
           // "ci01.corp.local" becomes "ci01". An unset property gives Boolean.valueOf(null),
           // which is false, so trimming also happens then.
           if (!Boolean.valueOf(ApplicationConfiguration.getProperty("allow_fully_qualified_hostname")))
           {
               int dotIndex = ciHost.indexOf('.');
               if (dotIndex != -1)
               {
                   ciHost = ciHost.substring(0, dotIndex);
               }
		   }
      }

      ManagedHost managedHost = null;
      String managedHostPhysicalName = null;

      // The CI host is logged into only when hostname, SAP admin username and password are all
      // present; otherwise managedHostOS stays null.
      if (ciHost != null &&
          sapAdminUsername != null &&
          sapAdminPassword != null)
      {
	  	  try
	  	  {
                // With secure login and a host entity that has an admin username, that username is
                // paired with the given SAP admin password; every other case uses the SAP admin
                // username.
                if(useSecureLogin) {
                    if (sapInstanceAdminUsername != null) {
                        //Get  host using value to be stored  for Host.SAP_Instance Username
                        managedHost = QueryHelper.getManagedHost(ciHost, sapInstanceAdminUsername, sapAdminPassword);
                    } else {
                       managedHost = QueryHelper.getManagedHost(ciHost, sapAdminUsername, sapAdminPassword);
                   }

                } else {
                    managedHost = QueryHelper.getManagedHost(ciHost, sapAdminUsername, sapAdminPassword);
                }
                // A null host leaves the physical name and OS unset, which the checks below treat
                // as a failed login.
                if (managedHost != null)
                {
                   managedHostPhysicalName = managedHost.getPhysicalName();
                   managedHostOS = managedHost.getOS();
                }
			}
        catch(HostCommunicationException e)
           {
            // Only an UnknownHostException two levels down the cause chain counts as a bad
            // hostname; every other communication failure is reported as a bad username and
            // password.
            Throwable t = e.getCause();
            if(t != null && (t.getCause() instanceof UnknownHostException)) {
                String targetParam;
			    // The bad hostname is reported under whichever parameter supplied it: the virtual
			    // hostname or the CI host entity.
			    if (ciHostEntity == null)
                {
                    targetParam = VIRTUAL_HOSTNAME;
                }
				else
				{
					targetParam = CI_HOST;
				}

				throw new CfgInvalidEntityParametersException(
					Collections.singletonList(targetParam),
				    Collections.singletonList(ciHost),
				    Collections.singletonList(CfgInvalidParametersException.Problem.INCORRECT),
				    Collections.singletonList("Valid hostname needed."));
			}
		   // The lists are replaced so that only the two credential problems are reported; the
		   // password is shown as "<ENCRYPTED>" instead of its value.
		   invalidParameters = new ArrayList<String>();
		   invalidParameters.add(SAP_USERNAME);
		   invalidParameters.add(SAP_PASSWORD);
		   invalidParamValues = new ArrayList<Object>();
		   invalidParamValues.add(sapAdminUsername);
		   invalidParamValues.add("<ENCRYPTED>");

		   parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
		   parameterProblems.add(CfgInvalidParametersException.Problem.INCOMPATIBLE);
		   parameterProblems.add(CfgInvalidParametersException.Problem.INCOMPATIBLE);

		   parameterProblemsContent = new ArrayList<Object>();
		   parameterProblemsContent.add("Valid username password combination needed.");
		   parameterProblemsContent.add("Valid username password combination needed.");

		   throw new CfgInvalidEntityParametersException(invalidParameters, invalidParamValues,
			  parameterProblems, parameterProblemsContent);
		   }
      }

      // Without a supplied host entity, the OS from a successful login is required, and getHost
      // then finds or builds the host entity from it.
      if (ciHostEntity == null)
      {
          // No host was logged into (credentials missing, or no host found), so there is no OS.
          if (managedHostOS == null)
          {
              constructInvalid(SAP_USERNAME, sapAdminUsername, CfgInvalidParametersException.Problem.INCOMPATIBLE, "Valid username password combination needed.");
              constructInvalid(SAP_PASSWORD, "<ENCRYPTED>", CfgInvalidParametersException.Problem.INCOMPATIBLE, "Valid username password combination needed.");
              throw new CfgInvalidEntityParametersException(invalidParameters, invalidParamValues, parameterProblems, parameterProblemsContent);
          }
          // getHost receives the OS as its string form; a null return is reported as a host error
          // naming ciHost.
          ciHostEntity = getHost(ciHost, sapAdminUsername, sapAdminPassword, managedHostOS.toString());
          if (ciHostEntity == null)
          {
        	  String errMsg = InternationalHelper.getInternationalString(
                      InternationalStringConstants.AbstractSAPInstanceQuery_HostError, ciHost);
              throw new CfgException(errMsg);
          }
      }

      // A FakeEntity host is one not yet stored, so a Physical Host with the login's physical name
      // must already exist in the repository.
      if(ciHostEntity instanceof FakeEntity)
      {
          final Map<String,Object> params = new HashMap<String,Object>();
          params.put(HOSTNAME, managedHostPhysicalName);
          List<RepositoryEntity> physicalhosts = repositoryFactory.getEntities(PHYSICAL_HOST_ENTITY_TYPE, params);
          if (physicalhosts.isEmpty())
          {
              String errMsg = InternationalHelper.getInternationalString(
                       InternationalStringConstants.AbstractSAPInstanceQuery_HostError, managedHostPhysicalName);
              throw new CfgException(errMsg);
          }
      }

      SAPFactory sapFactory = null;

      // The first factory in getSAPFactories order that supports the OS and database type and
      // accepts the credentials for the SID wins. DatabaseType.valueOf throws if databaseType is
      // null or names no constant.
      for (SAPFactory nextSapFactory : factoryAccess.getSAPFactories())
      {
          if (nextSapFactory.getSupportedOS().contains(managedHostOS) &&
              nextSapFactory.getSupportedDB().contains(DatabaseType.valueOf(databaseType)) &&
              nextSapFactory.checkAuthentication(ciHost, sapAdminUsername, sapAdminPassword, sid))
          {
              sapFactory = nextSapFactory;
              break;
          }
      }

      // No factory matched, so the request is reported as an unknown SID on the host; the logged
      // debug line masks the password.
      if (sapFactory == null)
      {
    	   String debugMessage = "SAPFactory could not authenticate : " + ciHost + "," + sid + "," + sapAdminUsername + ",<ENCRYPTED>";
          LoggingHelper.log(Severity.ERROR, "Authentication failed for sid", debugMessage, null);
     	 String errMsg =   "Sid " +sid +" must exist on host " + ciHost +"\".";
    	   throw new CfgInvalidEntityParametersException(Collections.singletonList(SAP_SID),
                                                      Collections.singletonList(sid),
                                                      Collections.singletonList(CfgInvalidParametersException.Problem.INCORRECT),
                                                      Collections.singletonList(errMsg));
      }

      SAPFactory.DatabaseInfo databaseInfo = null;

      try
      {
          // The factory reports where the SID's database lives (host, type and DBID); later steps
          // compare this with the request.
          databaseInfo = sapFactory.getDatabaseInfo(ciHost, sapAdminUsername, sapAdminPassword, sid);
      }
      catch (SAPException e)
      {
          LoggingHelper.logException("Could not retrieve Database info from SAPFactory", e);
          String errMsg = InternationalHelper.getInternationalString(
                  InternationalStringConstants.AbstractSAPInstanceQuery_FailedToRetrieveDBError);
          throw new CfgException(errMsg);
      }
      RepositoryEntityType sapInstanceType = repositoryFactory.getEntityTypeByName(SAP_INSTANCE_ENTITY_TYPE);

      // A null result is treated the same as a failed lookup.
      if (databaseInfo == null)
      {
        String errMsg = InternationalHelper.getInternationalString(
                      InternationalStringConstants.AbstractSAPInstanceQuery_FailedToRetrieveDBError);
        throw new CfgException(errMsg);
    }

      String instanceDBHost = databaseInfo.getHostname();
      DatabaseType type = databaseInfo.getDatabaseType();

     // The match ignores case, so a request of "mssql" is accepted when the factory reports MSSQL.
     if(!type.toString().equalsIgnoreCase(databaseType))
   	  {
   		  String errMsg = "Database type does not match with the type of database found on host " + ciHost + "\".";
           throw new CfgInvalidEntityParametersException(Collections.singletonList(DATABASE_TYPE),
                                                         Collections.singletonList(databaseType),
                                                         Collections.singletonList(CfgInvalidParametersException.Problem.INCORRECT),
                                                         Collections.singletonList(errMsg));
      }

        String dbPhysicalHostname = null;

        try {
            // The database host is logged into with the DBA credentials, except under secure login
            // with a host admin username, where that username is paired with the DBA password.
            if(useSecureLogin && sapInstanceAdminUsername!=null ) {
                managedHost = QueryHelper.getManagedHost(instanceDBHost, sapInstanceAdminUsername, dbaPassword);

            } else {
                managedHost = QueryHelper.getManagedHost(instanceDBHost, dbaUsername, dbaPassword);
            }
           // Without a host, dbPhysicalHostname stays null, which sends the host choice below to
           // getHost.
           if (managedHost != null)
           {
              dbPhysicalHostname = managedHost.getPhysicalName();
              dbPhysicalHostOS = managedHost.getOS().toString();
           }
       }
        catch(HostCommunicationException e)
        {
        Throwable t = e.getCause();
        // An unknown DB host is reported under "DB Hostname" but with ciHost as the value; other
        // failures are reported as bad DBA credentials.
        if(t != null && (t.getCause() instanceof UnknownHostException)) {
           throw new CfgInvalidEntityParametersException(Collections.singletonList("DB Hostname"),
                                                         Collections.singletonList(ciHost),
                                                         Collections.singletonList(CfgInvalidParametersException.Problem.INCORRECT),
                                                         Collections.singletonList("Valid hostname needed."));
        }
           // As for the CI login, the lists are replaced so that only the two DBA credential
           // problems are reported, with the password masked.
           invalidParameters = new ArrayList<String>();
           invalidParameters.add(DBA_USERNAME);
           invalidParameters.add(DBA_PASSWORD);
           invalidParamValues = new ArrayList<Object>();
           invalidParamValues.add(dbaUsername);
           invalidParamValues.add("<ENCRYPTED>");

           parameterProblems = new ArrayList<CfgInvalidParametersException.Problem>();
           parameterProblems.add(CfgInvalidParametersException.Problem.INCOMPATIBLE);
           parameterProblems.add(CfgInvalidParametersException.Problem.INCOMPATIBLE);

	       parameterProblemsContent = new ArrayList<Object>();
           parameterProblemsContent.add("Valid username password combination needed.");
           parameterProblemsContent.add("Valid username password combination needed.");

           throw new CfgInvalidEntityParametersException(invalidParameters, invalidParamValues,
                 parameterProblems, parameterProblemsContent);
        }
       DatabaseFactory databaseFactory = null;

       // The first database factory whose OS list contains the DB host's OS, that supports the
       // reported type, and that authenticates the DBID with the DBA credentials wins.
       for (DatabaseFactory nextDBFactory : factoryAccess.getDatabaseFactories())
       {
           if (nextDBFactory.getSupportedOS().contains(managedHost.getOS()) &&
               nextDBFactory.getSupportedDatabaseTypes().contains(type) &&
               nextDBFactory.checkAuthentication(databaseInfo.getDatabaseType(), databaseInfo.getDBID(), instanceDBHost, dbaUsername, dbaPassword))
           {
               databaseFactory = nextDBFactory;
               break;
           }
       }

       // No factory accepted the DBID on that host, so the DBID is reported as not existing there.
       if (databaseFactory == null) {

       	String errMsg = InternationalHelper.getInternationalString(InternationalStringConstants.AbstractSAPInstanceQuery_DBIDDoesNotExist, databaseInfo.getDBID(), instanceDBHost);
       	throw new CfgException(errMsg);

       }

       // SA credentials are verified only for MSSQL; for other types they pass through unchecked.
       if (databaseInfo.getDatabaseType().equals(DatabaseType.MSSQL)) {

           if (databaseFactory.verifySaCredentials(instanceDBHost, dbaUsername, dbaPassword, saUsername, saPassword) == false) {

    	       String errMsg = InternationalHelper.getInternationalString(InternationalStringConstants.AbstractSAPInstanceQuery_InvalidSAUserError);
               throw new CfgException(errMsg);

           }

       }

        RepositoryEntity dbHostEntity = null;

			// Three ways to find the DB host entity. If it has the same name as the CI host, the
			// CI host entity is reused. If the login's physical name equals the DB hostname, the
			// stored Physical Host is taken. Otherwise getHost is called.
			if (ciHost.equalsIgnoreCase(instanceDBHost))
      		{
        		dbHostEntity = ciHostEntity;
      		} else if(Objects.equals(dbPhysicalHostname, instanceDBHost))
                    {
               	    	final Map<String, Object> params = new HashMap<String, Object>();
               	    	params.put(HOSTNAME, dbPhysicalHostname);
               	    	// The first match is taken if several Physical Hosts share the name; none
               	    	// found is an error.
               	    	List<RepositoryEntity> dbPhysicalHosts = repositoryFactory.getEntities(PHYSICAL_HOST_ENTITY_TYPE, params);
               	    	if (dbPhysicalHosts.isEmpty())
               	    	{
               	    		String debugMessage = "failed to retrieve entity with hostname :" + ciHost;
               	            LoggingHelper.log(Severity.ERROR, "Physical host not in the repository:", debugMessage, null);
               	    		String errMsg = InternationalHelper.getInternationalString(InternationalStringConstants.AbstractSAPInstanceQuery_FailedToAddDBHostError);
               		        throw new CfgException(errMsg);
               	    	}
                   		dbHostEntity = dbPhysicalHosts.get(0);
                    }
    	            else
			{
           		 // getHost receives the OS string from the DB login, which is null if that login
           		 // returned no host.
           		 dbHostEntity = getHost(instanceDBHost, dbaUsername, dbaPassword, dbPhysicalHostOS);

        		if (dbHostEntity == null)
         		{
               		String errMsg = InternationalHelper.getInternationalString(InternationalStringConstants.AbstractSAPInstanceQuery_FailedToAddDBHostError);
               		throw new CfgException(errMsg);
         		 }
      		}

       	RepositoryEntity ciInstance = null;
       	RepositoryEntity dbInstance = null;
       	RepositoryEntity sapInstance = null;

       	// Each of these returns the stored entity, an UpdateEntity carrying changed values, or a
       	// FakeEntity for a new one.
       	ciInstance = getCiInstance(entityName, sid, sapAdminUsername, sapAdminPassword, ciHostEntity);
       	dbInstance = getDBInstance(entityName, databaseInfo.getDBID(), dbaUsername, dbaPassword, dbHostEntity, databaseInfo.getDatabaseType().toString(), saUsername, saPassword);
       	QueryResultImpl queryResult;

       	// A new CI instance, or a CI and DB instance that no SAP Instance links yet, means a new SAP
       	// instance. It is built as a FakeEntity linking the SID, the CI instance and the DB instance.
       	if(ciInstance instanceof FakeEntity || (sapInstance = getSAPInstance(sid, ciInstance, dbInstance)) == null)
      	{
       		// The map is keyed by the type's parameter objects, not by name, and each value is a
       		// one-element list.
       		final Map parameters1 = new HashMap();
       		List<Object> sidValues = new ArrayList<Object>();
         	sidValues.add(sid);

         	parameters1.put(sapInstanceType.getParameter(SAP_INSTANCE_SID_PARAMETER), sidValues);

         	List<Object> ciValues = new ArrayList<Object>();
         	ciValues.add(ciInstance);

         	List<Object> dbValues = new ArrayList<Object>();
         	dbValues.add(dbInstance);

         	parameters1.put(sapInstanceType.getParameter(SAP_INSTANCE_CI_PARAMETER), ciValues);
         	parameters1.put(sapInstanceType.getParameter(SAP_INSTANCE_DB_PARAMETER), dbValues);

         	FakeEntity fakeSAPInstance = new FakeEntity(entityName, entityDescription, parameters1, sapInstanceType, null);

         	// The label distinguishes the three outcomes in the QueryResult: new, update and
         	// stored ("Original").
         	queryResult = new QueryResultImpl("Fake SAP " + " Instance", fakeSAPInstance);
   		} else {
   			// An update is produced when the CI or DB instance carries changes, or when the
   			// requested name or description differs from the stored SAP Instance.
   			if((ciInstance instanceof UpdateEntity) || (dbInstance instanceof UpdateEntity) || !sapInstance.getDescription().equals(entityDescription) || !sapInstance.getName().equals(entityName))
   			{
         		// Either description, name or ciInstance, dbInstance has been changed
   				final Map parameters1 = new HashMap();

         		List<Object> sidValues = new ArrayList<Object>();
         		sidValues.add(sid);

				List<Object> ciValues = new ArrayList<Object>();
         		ciValues.add(ciInstance);

         		List<Object> dbValues = new ArrayList<Object>();
         		dbValues.add(dbInstance);

         		parameters1.put(sapInstanceType.getParameter(SAP_INSTANCE_SID_PARAMETER), sidValues);
         		parameters1.put(sapInstanceType.getParameter(SAP_INSTANCE_CI_PARAMETER), ciValues);
         		parameters1.put(sapInstanceType.getParameter(SAP_INSTANCE_DB_PARAMETER), dbValues);

         		// Wraps the stored entity together with its timestamp and the new name,
         		// description and links.
         		UpdateEntity updateSAPInstance = new UpdateEntity(sapInstance, entityName, entityDescription, parameters1, sapInstance.getTimestamp());

         		queryResult = new QueryResultImpl("Update SAP " + " Instance", updateSAPInstance);
   			} else {
   				// Nothing changed, so the stored SAP Instance is returned as is.
   				queryResult = new QueryResultImpl("Original SAP " + " Instance", sapInstance);
   			}
   		}

   		return Collections.<QueryResult>singletonList(queryResult);
    }

   /**
    * Records one problem when the value is empty (UNEXPECTED_NULL) or longer than maxValue
    * (OVERSIZED_FIELD); the value must not be null. For example, with maxValue 64 and a
    * 70-character value, the message reads "Minimum length: 1 and Maximum Length: 64.".
    */
   private void checkLength(String parameterName, String parameterValue, int maxValue)
   {
      if (parameterValue.length() < 1 || parameterValue.length() > maxValue)
      {
         CfgInvalidParametersException.Problem problem;
         if (parameterValue.length() < 1)
         {
            problem = CfgInvalidParametersException.Problem.UNEXPECTED_NULL;
         }
         else
         {
            problem = CfgInvalidParametersException.Problem.OVERSIZED_FIELD;
         }

         String msg = "Minimum length: 1 and Maximum Length: " + maxValue + ".";
         invalidParameters.add(parameterName);
         // The value is wrapped in a one-element list, matching the value lists of the request.
         invalidParamValues.add(Collections.singletonList(parameterValue));
         parameterProblems.add(problem);
         parameterProblemsContent.add(msg);
      }
   }

   /**
    * Adds one entry to each of the four lists; the caller decides when to throw.
    */
   private void constructInvalid(String parameterName, Object parameterValue, CfgInvalidParametersException.Problem problem, String msg)
   {
      invalidParameters.add(parameterName);
      invalidParamValues.add(Collections.singletonList(parameterValue));
      parameterProblems.add(problem);
      parameterProblemsContent.add(msg);
   }

   /**
    * Looks up the SAP Instance by SID, CI and DB. UpdateEntity wrappers are unwrapped so the query
    * matches the entities as stored, not their pending changes. Returns null when no SAP Instance
    * links them.
    */
   private RepositoryEntity getSAPInstance(String sid, RepositoryEntity ciInstance, RepositoryEntity dbInstance)
	{
		RepositoryEntity ciEntity = null;
		RepositoryEntity dbEntity = null;

		if (ciInstance instanceof UpdateEntity) {
			ciEntity = ((UpdateEntity) (ciInstance)).getOriginalEntity();
		} else {
			ciEntity = ciInstance;
		}

		if (dbInstance instanceof UpdateEntity) {
			dbEntity = ((UpdateEntity) (dbInstance)).getOriginalEntity();
		} else {
			dbEntity = dbInstance;
		}

		final Map<String, Object> instanceParams = new HashMap<String, Object>();
		instanceParams.put(SAP_INSTANCE_SID_PARAMETER, sid);
		instanceParams.put(SAP_INSTANCE_CI_PARAMETER, ciEntity);
		instanceParams.put(SAP_INSTANCE_DB_PARAMETER, dbEntity);

		// If several SAP Instances match, the first one is returned.
		List<RepositoryEntity> sapInstances = repositoryFactory.getEntities(SAP_INSTANCE_ENTITY_TYPE, instanceParams);
		return sapInstances.isEmpty() ? null : sapInstances.get(0);
	}

   /**
    * Returns the stored SAP Central Instance for the host and SID when its credentials match. It
    * returns an UpdateEntity with the given credentials when they differ, and a new FakeEntity
    * when none exists or the host is new.
    */
   RepositoryEntity getCiInstance(String entityName, String sid, String sapAdminUsername, String sapAdminPassword, RepositoryEntity ciHostEntity)
	{

		if (repositoryFactory == null)
         {
             repositoryFactory = factoryAccess.getRepositoryFactory();
         }

		RepositoryEntityType instanceType = repositoryFactory.getEntityTypeByName(SAP_CI_ENTITY_TYPE);
		List<RepositoryEntity> instances = null;

		RepositoryEntity originalCIHostEntity = null;

		// A host that is not yet stored cannot be referenced by a stored CI, so the lookup is
		// skipped.
		if (ciHostEntity instanceof FakeEntity) {
			instances = null;
		} else {
			// The repository is queried with the stored host, not with the wrapper that holds
			// pending changes.
			if (ciHostEntity instanceof UpdateEntity) {
				originalCIHostEntity = ((UpdateEntity) ciHostEntity).getOriginalEntity();
			} else {
				originalCIHostEntity = ciHostEntity;
			}

			final Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put(SAP_CI_HOST_PARAMETER, originalCIHostEntity);
			parameters.put(SAP_CI_SID_PARAMETER, sid);

			instances = repositoryFactory.getEntities(SAP_CI_ENTITY_TYPE, parameters);
		}

		RepositoryEntity instance;

		if (instances != null	&& instances.size() != 0)
		{
			instance = instances.get(0);
			// Only the first stored value of each parameter is compared; an empty value list would
			// throw here.
			String uname = (String) instance.getParameter(SAP_USERNAME_PARAMETER).getValues().get(0);
			String passwordEnc = (String) instance.getParameter(SAP_PASSWORD_PARAMETER).getValues().get(0);
			// Both must match exactly, including the stored password string against the given one.
			if (uname.equals(sapAdminUsername) && passwordEnc.equals(sapAdminPassword))
			{
         	return (instance);

			}

			// The update keeps the stored name and description but replaces the SID, the
			// credentials and the host. The host is the entity as passed in, wrapper included.
			final Map instanceParams = new HashMap();
			List<Object> sidValues = new ArrayList<Object>();
        		sidValues.add(sid);
        		List<Object> username = new ArrayList<Object>();
        		username.add(sapAdminUsername);
        		List<Object> password = new ArrayList<Object>();
        		password.add(sapAdminPassword);
			List<Object> ciHost = new ArrayList<Object>();
        		ciHost.add(ciHostEntity);
        		instanceParams.put(instanceType.getParameter(SAP_CI_SID_PARAMETER), sidValues);
			instanceParams.put(instanceType.getParameter(SAP_USERNAME_PARAMETER), username);
			instanceParams.put(instanceType.getParameter(SAP_PASSWORD_PARAMETER), password);
        		instanceParams.put(instanceType.getParameter(SAP_CI_HOST_PARAMETER), ciHost);

        		return (new UpdateEntity(instance, instance.getName(), instance.getDescription(),
					instanceParams, instance.getTimestamp()));
		}

		// No CI exists for this host and SID, so a new one is built with the same four parameters.
		final Map parameters = new HashMap();
		List<Object> sidValues = new ArrayList<Object>();
    	sidValues.add(sid);
    	List<Object> username = new ArrayList<Object>();
    	username.add(sapAdminUsername);
    	List<Object> password = new ArrayList<Object>();
    	password.add(sapAdminPassword);
		List<Object> ciHost = new ArrayList<Object>();
    	ciHost.add(ciHostEntity);
    	parameters.put(instanceType.getParameter(SAP_CI_SID_PARAMETER), sidValues);
		parameters.put(instanceType.getParameter(SAP_USERNAME_PARAMETER), username);
		parameters.put(instanceType.getParameter(SAP_PASSWORD_PARAMETER), password);
    	parameters.put(instanceType.getParameter(SAP_CI_HOST_PARAMETER), ciHost);


		return (new FakeEntity(entityName + " CI Instance",
				"Cental Instance associated with SAP Instance " + entityName, parameters, instanceType, null));
	}

   /**
    * Resolves the Database and its SAP DB Instance for the DBID on the host. The result is the
    * stored SAP DB Instance, an update when credentials differ, or new FakeEntities when the
    * Database or the SAP DB Instance does not yet exist.
    */
   RepositoryEntity getDBInstance(String entityName, String dbid, String username, String passwordEnc, RepositoryEntity hostEntity, String databaseType, String saUsername, String saPassword)
	{

		if (repositoryFactory == null)
		{
			repositoryFactory = factoryAccess.getRepositoryFactory();
		}

		RepositoryEntityType instanceDBType = repositoryFactory.getEntityTypeByName(SAP_DB_ENTITY_TYPE);
		RepositoryEntityType dbType = repositoryFactory.getEntityTypeByName(DB_ENTITY_TYPE);

		List<RepositoryEntity> instances = null;

		RepositoryEntity originalhost = null;
		// A host that is not yet stored cannot own a stored Database, so the lookup is skipped.
		if (hostEntity instanceof FakeEntity)
		{
			instances = null;
		}
		else
		{
			if (hostEntity instanceof UpdateEntity)
			{
				originalhost = ((UpdateEntity) (hostEntity)).getOriginalEntity();
			}
			else
			{
				originalhost = hostEntity;
			}

         // The Database is found by DBID and stored host; the first match is used.
         final Map<String,Object> localParams = new HashMap<String,Object>();
         localParams.put(DB_DBID_PARAMETER, dbid);
         localParams.put(DB_HOST_PARAMETER, originalhost);
         instances = repositoryFactory.getEntities(DB_ENTITY_TYPE, localParams);
      }

      RepositoryEntity instance;
      BaseQueryEntity newInstance = null;

      if (instances != null && instances.size() != 0)
      {
         instance = instances.get(0);

         // Then the SAP DB Instance that links that Database on the same host is looked up; the
         // instances list now holds these results.
         final Map<String, Object> parameters = new HashMap<String, Object>();
         parameters.put(DB_DATABASE_PARAMETER, instance);
         parameters.put(DB_HOST_PARAMETER, originalhost);

         instances = repositoryFactory.getEntities(SAP_DB_ENTITY_TYPE, parameters);

         String uname = null;
         String passwordEnc2 = null;

			uname = (String) instance.getParameter("Admin Username").getValues().get(0);
			passwordEnc2 = (String) instance.getParameter("Admin Password").getValues().get(0);
			String saUname = null;
			// The SA username is optional, so an empty list leaves saUname null.
			List<?>saUnames = instance.getParameter(DB_SA_UNAME_PARAMETER).getValues();
			if(!saUnames.isEmpty())
			{
				saUname = (String) instance.getParameter(DB_SA_UNAME_PARAMETER).getValues().get(0);
			}
			// It may have no SA password either, as a non-MSSQL database has none.
			List<?> saPasswords = instance.getParameter(DB_SA_PSSWD_PARAMETER).getValues();
			String saPasswordEnc = saPasswords.isEmpty() ? null : (String) saPasswords.get(0);


			// The stored admin username, admin password and SA password must all equal the given
			// values, a missing SA password only a missing one. The SA username is compared only
			// when one is stored.
			if (uname.equals(username) && passwordEnc2.equals(passwordEnc) && Objects.equals(saPasswordEnc, saPassword) && (saUname == null || saUname.equals(saUsername)))
			{
				// The Database is unchanged. An existing SAP DB Instance is returned as stored;
				// otherwise a new one linking the stored Database is built.
				if (instances.size() > 0) {
					return (instances.get(0));
				} else {
					final Map params = new HashMap();
					List<Object> holdOne = new ArrayList<Object>();
					holdOne.add(instance);
					List<Object> hostOne = new ArrayList<Object>();
					hostOne.add(hostEntity);
					params.put(instanceDBType.getParameter(DB_DATABASE_PARAMETER), holdOne);
					params.put(instanceDBType.getParameter(DB_HOST_PARAMETER), hostOne);

					return (new FakeEntity(entityName + " DB Instance",
							"DB Instance that is associated with the SAP instance " + entityName, params,
							instanceDBType, null));
				}
         }
			else
			{
         	// Credentials differ, so the Database is wrapped as an update carrying every given
         	// value, including the SA fields, which may be null.
         	final Map updateParams = new HashMap();
				List<Object> dbid1 = new ArrayList<Object>();
         	dbid1.add(dbid);
         	List<Object> username1 = new ArrayList<Object>();
         	username1.add(username);
         	List<Object> password1 = new ArrayList<Object>();
         	password1.add(passwordEnc);
         	List<Object> host1 = new ArrayList<Object>();
         	host1.add(hostEntity);
				List<Object> database1 = new ArrayList<Object>();
				database1.add(databaseType);
				List<Object> sausername1 = new ArrayList<Object>();
				sausername1.add(saUsername);
				List<Object> sapassword1 = new ArrayList<Object>();
				sapassword1.add(saPassword);
				updateParams.put(dbType.getParameter(DB_DBID_PARAMETER), dbid1);
				updateParams.put(dbType.getParameter("Admin Username"), username1);
				updateParams.put(dbType.getParameter("Admin Password"), password1);
				updateParams.put(dbType.getParameter(DB_HOST_PARAMETER), host1);
				updateParams.put(dbType.getParameter(DB_DBTYPE_PARAMETER), database1);
				updateParams.put(dbType.getParameter(DB_SA_UNAME_PARAMETER), sausername1);
				updateParams.put(dbType.getParameter(DB_SA_PSSWD_PARAMETER), sapassword1);
				UpdateEntity UpdatedDBentity = new UpdateEntity(instance, instance.getName(),
                     instance.getDescription(),
                     updateParams,
                     instance.getTimestamp());

				UpdateEntity updateDBInstance = null;
				// An existing SAP DB Instance is wrapped as an update that links the updated
				// Database; its name, description and timestamp are kept.
				if(instances.size() > 0)
				{
					RepositoryEntity instance1 = null;
					instance1 = instances.get(0);

					final Map sapDbparams = new HashMap();

					List<Object> valuesList = new ArrayList<Object>();
    	      	valuesList.add(UpdatedDBentity);
					List<Object> hostOne = new ArrayList<Object>();
					hostOne.add(hostEntity);
					sapDbparams.put(instanceDBType.getParameter(DB_DATABASE_PARAMETER), valuesList);
					sapDbparams.put(instanceDBType.getParameter(DB_HOST_PARAMETER), hostOne);
    	      		updateDBInstance = new UpdateEntity(instance1, instance1.getName(),
                     instance1.getDescription(),
                     sapDbparams,
                     instance1.getTimestamp());

					return(updateDBInstance);
				}
				else
				{
					// No SAP DB Instance exists yet, so a new one is built around the updated
					// Database.
					final Map sapDbparams = new HashMap();
    	      		List<Object> valuesList = new ArrayList<Object>();
					valuesList.add(UpdatedDBentity);
					List<Object> hostOne = new ArrayList<Object>();
					hostOne.add(hostEntity);
    	      		sapDbparams.put(instanceDBType.getParameter(DB_DATABASE_PARAMETER), valuesList);
					sapDbparams.put(instanceDBType.getParameter(DB_HOST_PARAMETER), hostOne);

					newInstance = new FakeEntity(entityName + " DB Instance",
						"DB Instance that is associated with the SAP instance " + entityName, sapDbparams,
							instanceDBType, null);


					return(newInstance);
				}
			}
		}

		// No Database exists for this DBID and host, so both a new Database and a new SAP DB
		// Instance are built; the same host list is used as the host value of both.
		final Map params = new HashMap();
		List<Object> dbidObj = new ArrayList<Object>();
    	dbidObj.add(dbid);
    	List<Object> unameObj = new ArrayList<Object>();
    	unameObj.add(username);
    	List<Object> psswdObj = new ArrayList<Object>();
    	psswdObj.add(passwordEnc);
		List<Object> hostObj = new ArrayList<Object>();
    	hostObj.add(hostEntity);
    	List<Object> databaseObj = new ArrayList<Object>();
		databaseObj.add(databaseType);
		List<Object> sausernameObj = new ArrayList<Object>();
		sausernameObj.add(saUsername);
		List<Object> sapasswordObj = new ArrayList<Object>();
		sapasswordObj.add(saPassword);
   	 	params.put(dbType.getParameter(DB_DBID_PARAMETER), dbidObj);
    	params.put(dbType.getParameter("Admin Username"), unameObj);
    	params.put(dbType.getParameter("Admin Password"), psswdObj);
		params.put(dbType.getParameter(DB_HOST_PARAMETER), hostObj);
		params.put(dbType.getParameter(DB_DBTYPE_PARAMETER), databaseObj);
		params.put(dbType.getParameter(DB_SA_UNAME_PARAMETER), sausernameObj);
		params.put(dbType.getParameter(DB_SA_PSSWD_PARAMETER), sapasswordObj);
		FakeEntity faketInstance = new FakeEntity(entityName + " Database",
			"Database that is associated with SAP instance " + entityName, params, dbType, null);
		instance = faketInstance;

    	final Map sapDbparams = new HashMap();
    	List<Object> values = new ArrayList<Object>();
    	values.add(instance);
    	sapDbparams.put(instanceDBType.getParameter(DB_DATABASE_PARAMETER), values);
		sapDbparams.put(instanceDBType.getParameter(DB_HOST_PARAMETER), hostObj);

		return (new FakeEntity(entityName + " DB Instance",
			"DB Instance that is associated with the SAP instance " + entityName, sapDbparams,
			instanceDBType, null));
	}


   /**
    * Finds or builds the host entity for the hostname, given the login credentials and the host's
    * OS as a string; a null return makes the callers throw a CfgException.
    */
   protected abstract RepositoryEntity getHost(String hostname, String username, String password, String hostPhysicalOS);
}
