/*
 * Checks how ApplicationConfiguration resolves {name} references between properties after
 * initializeProperties has loaded a Properties set. References are replaced wherever they stand in
 * a value, and repeated ones are all replaced. Unknown names stay literal, cycles end without
 * looping, and the two-argument getProperty returns its default for a missing key.
 */
package com.hp.asi.core.impl.operational;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ApplicationConfigurationTest
{
    /**
     * The timeout turns an endless resolution loop on the cyclic properties into a failure instead
     * of a hang.
     */
    @Test (timeout = 10000)
    public void referencesAreResolvedWhereverTheyStand () throws Exception
    {
        System.setProperty ("DisablePropertiesReporting", "true") ;
        Properties properties = new Properties () ;
        properties.setProperty ("a", "x") ;
        properties.setProperty ("b", "{a}{a}") ;
        properties.setProperty ("c", "y{a}{a}") ;
        properties.setProperty ("d", "{nope}{a}") ;
        properties.setProperty ("f", "{f}x") ;
        properties.setProperty ("g", "{h}") ;
        properties.setProperty ("h", "{g}{a}") ;
        ApplicationConfiguration.initializeProperties (properties) ;

        assertEquals ("xx", ApplicationConfiguration.getProperty ("b")) ;
        assertEquals ("yxx", ApplicationConfiguration.getProperty ("c")) ;
        assertEquals ("{nope}x", ApplicationConfiguration.getProperty ("d")) ;
        // A reference that leads back to its own property stays as written.
        assertEquals ("{f}x", ApplicationConfiguration.getProperty ("f")) ;
        // g refers to h, which refers back to g. Resolving h inside g gives {g}{a}. Its {g} stays
        // as written because it leads back to g, and {a} becomes x, so the result is {g}x.
        assertEquals ("{g}x", ApplicationConfiguration.getProperty ("g")) ;
        assertEquals ("fallback", ApplicationConfiguration.getProperty ("e", "fallback")) ;
    }
}
