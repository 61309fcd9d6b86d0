package com.hp.asi.core.impl.operational;

import com.hp.asi.core.api.common.StorageAdministratorType;
import com.hp.asi.core.util.LoggingHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;

public class ApplicationStoragePortal {

	private static final String STORAGE_PORTAL_XML = "config_storage_portal.xml";
	private static final String ROLES_FILE ="hp_roles.properties";

	private static final File CONFIG_STORAGE_PORTAL_FILE;

	private static Properties usersProperties = new Properties();

   // stores the prefix of the storage administrator portal user
   public static final String STORAGE_PORTAL_PREFIX = "StorageAdministratorPortal";

	// stores the configuration directory
	private static File CONFIG_DIR;
	static {
		// Runs once on class load and fixes the directory for the life of the class;
		// ApplicationConfiguration must be initialized before this class is first used for its
		// properties to apply here.
		CONFIG_DIR = ApplicationConfiguration.getConfigurationDirectory();

		CONFIG_STORAGE_PORTAL_FILE = new File( CONFIG_DIR, STORAGE_PORTAL_XML );
	}

	// stores the properties object holding the storage administrator portal properties
   private static Properties properties = null;

   private static synchronized Properties getProperties() {
		String errMsg = "Error occurred while reading the properties from the " + CONFIG_STORAGE_PORTAL_FILE.getName() + " file";

      // Read at most once: a missing or unreadable file leaves whatever was loaded, possibly
      // nothing, and the file is not read again.
      if( properties == null ) {
         properties = new Properties();

         if( CONFIG_STORAGE_PORTAL_FILE.exists() ) {
				try {
					FileInputStream fileInputStream = new FileInputStream( CONFIG_STORAGE_PORTAL_FILE );
					try {
						BufferedInputStream bufferedInputStream = new BufferedInputStream( fileInputStream );
						properties.loadFromXML( bufferedInputStream );
						bufferedInputStream.close();
					} finally {
						fileInputStream.close();
					}
				} catch (FileNotFoundException e) {
					LoggingHelper.logException(errMsg, e);
				} catch (InvalidPropertiesFormatException e) {
					LoggingHelper.logException(errMsg, e);
				} catch (IOException e) {
					LoggingHelper.logException(errMsg, e);
				}
         }
      }
      return properties;
   }

   /**
    * Get an application property property
    * @param key = Property key
    * @param defaultValue = Default value
    * @return Property value
    */
   public static String getProperty( String key, String defaultValue ) {
      Properties props = getProperties();
      return props.getProperty( key, defaultValue );
   }

   /**
    * Get an application property property with no default value
    * @param key = Property key
    * @return Property value
    */
   public static String getProperty( String key ) {
      Properties props = getProperties();
      return props.getProperty( key );
   }

   /**
    * @return type of the credential supplied
    */
   public static StorageAdministratorType getAuthenticationCredentialType() {
      // An unset Authentication.CredentialType defaults to ALL_VSPHERE_USERS.
      return StorageAdministratorType.getFromPropertyValue(
              getProperty( "Authentication.CredentialType", StorageAdministratorType.ALL_VSPHERE_USERS.getPropertyValue() ) );
   }

   /**
    * Loads the storage portal users from the hp_roles.properties file, if it exists.
    * @throws IOException
    */
   private static void fillProperties()
           throws IOException {

      File rolesPropertiesFile = new File( CONFIG_DIR, ROLES_FILE );

      // Emptied first, so a user removed from the file is no longer returned.
      usersProperties.clear();
      if( rolesPropertiesFile.exists() ) {
         FileReader fileReader = new FileReader( rolesPropertiesFile );
         try {
            usersProperties.load( fileReader );
         } finally {
            fileReader.close();
         }
      }

   }

   public static synchronized List<String> getStoragePortalUsers(){
      try {
         // A read failure is logged, and the users read before it are returned.
         fillProperties();
      } catch (IOException e1){
         LoggingHelper.logException( "error occurred while reading the " + ROLES_FILE + "file to retrieve the storage portal users.", e1 );
      }

      List<String> storagePortalUsers = new ArrayList<String>();

      // Only the keys are used as user names; their order follows the Properties hash table, not
      // the file.
      for( Object key : usersProperties.keySet() ){
         String username = (String)key;
         storagePortalUsers.add( username );
      }
      return storagePortalUsers;
   }
}
