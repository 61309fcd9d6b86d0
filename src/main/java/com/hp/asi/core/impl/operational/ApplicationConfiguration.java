package com.hp.asi.core.impl.operational;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.util.LoggingHelper;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * Provides access to the application configuration properties
 */
public class ApplicationConfiguration {

   private static Properties properties = null;
   private static String fullApplicationName = null;
   private static String shortApplicationName = null;
   private static String prefixApplicationName = null;
   private static String applicationVersion = null;

   private static String serviceUserName = null;

   private static Properties replaceReferences( Properties props ) {
      // props become the defaults of the result, so setProperty below changes only the result;
      // stringPropertyNames still lists the default keys.
      Properties resultProps = new Properties( props );
      // Printed before and after resolution unless the system property DisablePropertiesReporting
      // is true.
      printProperties( resultProps );
      // check if property references other property via {name}
      for( String name : resultProps.stringPropertyNames() ) {
         String value = resultProps.getProperty( name );
         // A value may reference another property as {name}, e.g. a=x and b={a}y resolve b to xy.
         // References to unknown names, and references that lead back to themselves, are left as written.
         // Names being expanded, with the length of the text after each expansion.
         Deque<String> refNames = new ArrayDeque<String>();
         Deque<Integer> refSuffixes = new ArrayDeque<Integer>();
         refNames.push( name );
         refSuffixes.push( 0 );
         int startIndex = value.indexOf( "{" );
         while( startIndex >= 0 ) {      // while a reference is found in the value
            int nextStartIndex = -1;
            // The first '}' after the '{' ends the reference.
            int endIndex = value.indexOf( "}", startIndex );
            if( endIndex > startIndex ) {   // reference found
               while( startIndex >= value.length() - refSuffixes.peek() ) {   // drop expansions that end before this reference
                  refNames.pop();
                  refSuffixes.pop();
               }
               String refName = value.substring( startIndex + 1, endIndex );
               String refValue = refNames.contains( refName ) ? null : resultProps.getProperty( refName );
               if( refValue != null ) {
                  refNames.push( refName );
                  refSuffixes.push( value.length() - endIndex - 1 );
                  value = value.substring( 0, startIndex ) + refValue
                          + ( ( endIndex + 1 < value.length() ) ? value.substring( endIndex + 1 ) : "" );  // replace the reference with the referenced value
                  resultProps.setProperty( name, value );      // update the property
                  // Rescanning at the same position also resolves references inside the
                  // substituted text.
                  nextStartIndex = startIndex;                 // look for another reference at the current position, since this may be a concatenation of references
               }
               else {
                  nextStartIndex = endIndex;                     // we've already checked the current position, so advance to the next potential start index
               }
            }
            // if a reference may be found and there's still remaining text to be searched
            startIndex = ( nextStartIndex >= 0 && nextStartIndex < value.length() ) ? value.indexOf( "{", nextStartIndex ) : -1;
         }
      }
      printProperties( resultProps );
      return resultProps;
   }

   private static void printProperties( Properties props ) {
      if( !Boolean.getBoolean( "DisablePropertiesReporting" ) ) {
         for( String name: props.stringPropertyNames() ) {
            System.out.println( name + "=" + props.getProperty( name ) );
         }
      }
   }

   private static synchronized Properties getProperties() {
      // Built lazily from the system properties on first use, unless initializeProperties ran
      // first.
      if( properties == null ) {
         Properties props = System.getProperties();
         properties = replaceReferences( props );
      }
      return properties;
   }

   /**
    * Sets the application properties
    * @param props Application properties
    */
   public static synchronized void initializeProperties( Properties props ) {
      // Passing null gives an empty set, so every lookup returns null or its default and system
      // properties are no longer consulted.
      if( props != null ) {
         properties = replaceReferences( props );
      }
      else {
         properties = new Properties();
      }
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
    * The configuration directory: ConfigurationDirectory, else ProgramDirectory/configuration.
    * @return the configuration directory
    */
   public static File getConfigurationDirectory() {
      String configDir = getProperty( "ConfigurationDirectory" );
      if( configDir != null ) {
         return new File( configDir );
      }
      // ProgramDirectory must be set when ConfigurationDirectory is not, as new File(null)
      // throws NullPointerException.
      File programDirectory = new File( getProperty( "ProgramDirectory" ) );
      return new File( programDirectory, "configuration" );
   }

   /**
    * Only true or false, in any case, are accepted; anything else is logged at INFORMATION and
    * yields the default.
    */
   public static boolean getBooleanProperty( String key, boolean defaultBoolean ){
      String valueString = getProperty( key );
      if( valueString == null ){
      	return defaultBoolean;
      }
      if( valueString.equalsIgnoreCase( "true" ) ){
         return true;
      }
      else if( valueString.equalsIgnoreCase( "false" ) ){
         return false;
      }
      else{
         String title = "Unexpected configuration value";
         String details = "Boolean property " + key + " was neither true nor false.  It was set to " + valueString + ".";
         LoggingHelper.log( Severity.INFORMATION, title, details, null );
         return defaultBoolean;
      }
   }
   
   /**
    * @return the fullApplicationName
    */
   public static String getFullApplicationName() {
      return fullApplicationName;
   }

   /**
    * @param fullApplicationName
    *            the fullApplicationName to set
    */
   public static void setFullApplicationName( String fullApplicationName ) {
      ApplicationConfiguration.fullApplicationName = fullApplicationName;
   }

   /**
    * @return the shortApplicationName
    */
   public static String getShortApplicationName() {
      return shortApplicationName;
   }

   /**
    * @param shortApplicationName
    *            the shortApplicationName to set
    */
   public static void setShortApplicationName( String shortApplicationName ) {
      ApplicationConfiguration.shortApplicationName = shortApplicationName;
   }

   /**
    * @return the prefixApplicationName
    */
   public static String getPrefixApplicationName() {
      // Stays null until set; LogImpl then falls back to its own default name.
      return prefixApplicationName;
   }

   /**
    * @param prefixApplicationName
    *            the prefixApplicationName to set
    */
   public static void setPrefixApplicationName( String prefixApplicationName ) {
      ApplicationConfiguration.prefixApplicationName = prefixApplicationName;
   }

   /**
    * @param applicationVersion
    *            the applicationVersion to set
    */
   public static void setApplicationVersion( String applicationVersion ){
      ApplicationConfiguration.applicationVersion = applicationVersion;
   }

   /**
    * @return the applicationVersion
    */
   public static String getApplicationVersion() {
      return applicationVersion;
   }


   /**
    * Sets the service user name
    * @param newServiceUserName
    */
   public static void setServiceUserName(String newServiceUserName) {
      serviceUserName = newServiceUserName;
   }

   /**
    * Retrieves the service user name
    * @return the service user name
    */
   public static String getServiceUserName() {
      return serviceUserName;
   }

}
