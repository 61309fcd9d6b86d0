package com.hp.asi.core.impl.operational;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ApplicationConfigurationTest
{
    @Test
    public void referencesAreResolvedWhereverTheyStand () throws Exception
    {
        System.setProperty ("DisablePropertiesReporting", "true") ;
        Properties properties = new Properties () ;
        properties.setProperty ("a", "x") ;
        properties.setProperty ("b", "{a}{a}") ;
        properties.setProperty ("c", "y{a}{a}") ;
        properties.setProperty ("d", "{nope}{a}") ;
        ApplicationConfiguration.initializeProperties (properties) ;

        assertEquals ("xx", ApplicationConfiguration.getProperty ("b")) ;
        assertEquals ("yxx", ApplicationConfiguration.getProperty ("c")) ;
        assertEquals ("{nope}x", ApplicationConfiguration.getProperty ("d")) ;
        assertEquals ("fallback", ApplicationConfiguration.getProperty ("e", "fallback")) ;
    }
}
