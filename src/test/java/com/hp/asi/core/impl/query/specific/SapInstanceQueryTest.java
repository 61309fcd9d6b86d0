/*
 * Adds application instances through the configuration factory of a service started once for the
 * class. An instance is placed either on a physical host added in setup or on a virtual host named
 * only by a hostname. The tests check the central-instance, database-instance, database and host
 * entities the service creates, and the factory's lookups of instance number, database type and
 * physical hostname. Refusals are checked by exception type and by the parameter or problem they
 * report. Factory, key and host are static and shared by every test, so entities added in one test
 * stay there for the others.
 */
package com.hp.asi.core.impl.query.specific;

import static com.hp.asi.core.impl.service.ServiceProcess.addEntity;
import static com.hp.asi.core.impl.service.ServiceProcess.addPhysicalHost;
import static com.hp.asi.core.impl.service.ServiceProcess.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.asi.core.api.common.NotUniqueException;
import com.hp.asi.core.api.config.CfgEntity;
import com.hp.asi.core.api.config.CfgException;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.config.CfgInvalidEntityParametersException;
import com.hp.asi.core.api.config.CfgInvalidParametersException.Problem;
import com.hp.asi.core.api.database.enums.DatabaseType;
import com.hp.asi.core.impl.remote.RemoteTestHost;
import com.hp.asi.core.impl.service.ServiceProcess;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SAP instances added through the configuration service of a started service, their central
 * instance on the SSH test host, checked by the SAP system and database stand-ins against their
 * inventory (stubs/inventory/sap.xml: PRD, instance 00, MSSQL; QAS, instance 10, ORACLE).
 */
public class SapInstanceQueryTest
{
    private static ServiceProcess service ;
    private static CfgFactory cf ;
    private static String key ;
    private static CfgEntity host ;

    @BeforeClass
    public static void startService () throws Exception
    {
        service = new ServiceProcess () ;
        service.start () ;
        cf = service.configurationFactory () ;
        key = cf.login ("vcadmin", encrypt ("vcpass1")) ;
        // The physical host on the SSH test host, reused by every test that places a central
        // instance on it.
        host = addPhysicalHost (cf, key, "sap host", RemoteTestHost.HOST) ;
    }

    @AfterClass
    public static void stopService () throws Exception
    {
        service.stop () ;
    }

    /** Adds an SAP instance whose central instance runs on the physical host. */
    public static CfgEntity addSapInstance (CfgFactory cf, String key, String name, CfgEntity host, String sid,
            String sapPassword, String databaseType) throws Exception
    {
        // Passes a fixed SA password, the one the first test's successful addition shows is
        // accepted.
        return addSapInstance (cf, key, name, host, sid, sapPassword, databaseType, "sa-pw1") ;
    }

    private static CfgEntity addSapInstance (CfgFactory cf, String key, String name, CfgEntity host, String sid,
            String sapPassword, String databaseType, String saPassword) throws Exception
    {
        // The admin and DBA logins both use the test user, and the DBA password is always the test
        // password. Only the admin and SA passwords vary, so a test can make one of those checks
        // fail on its own.
        return addEntity (cf, key, "SAP Instance", "SAP Instance(Physical host)", name, "SAP SID", sid,
                "SAP Admin Username", RemoteTestHost.USER, "SAP Admin Password", encrypt (sapPassword),
                "SAP DBA Username", RemoteTestHost.USER, "SAP DBA Password", encrypt (RemoteTestHost.PASSWORD),
                "SAP CI Host", host, "DB SA Username", "sa", "DB SA Password", encrypt (saPassword),
                "Database Type", databaseType) ;
    }

    /**
     * Requires exactly one entity. The parameter name is the assertion message, so a failure shows
     * which link was missing.
     */
    private static CfgEntity entity (CfgEntity owner, String parameterName) throws Exception
    {
        List<CfgEntity> entities = cf.getEntityParameter (key, owner, parameterName).getEntities () ;
        assertEquals (parameterName, 1, entities.size ()) ;
        return entities.get (0) ;
    }

    private static String value (CfgEntity owner, String parameterName) throws Exception
    {
        // Returns only the first value, and throws when the parameter has none.
        return cf.getEntityParameter (key, owner, parameterName).getValues ().get (0) ;
    }

    @Test
    public void sapInstanceOnThePhysicalHostYieldsItsEntities () throws Exception
    {
        CfgEntity sap = addSapInstance (cf, key, "PRD on the physical host", host, "PRD", RemoteTestHost.PASSWORD, "MSSQL") ;

        assertEquals ("PRD", value (sap, "SID")) ;
        CfgEntity centralInstance = entity (sap, "SAP Central Instance") ;
        assertEquals ("PRD", value (centralInstance, "SID")) ;
        // The central instance must point at an entity equal to the physical host added in setup.
        assertEquals (host, entity (centralInstance, "Host")) ;
        // The database is two links away: instance, then database instance, then database.
        CfgEntity database = entity (entity (sap, "SAP Database Instance"), "Database") ;
        assertEquals ("PRD", value (database, "DBID")) ;
        assertEquals ("MSSQL", value (database, "Database Type")) ;
        assertEquals (host, entity (database, "Host")) ;

        String hostname = value (host, "HostName") ;
        // Looked up by hostname and SID rather than by entity. The instance number comes from the
        // service's inventory.
        assertEquals ("00", cf.getSAPInstanceNumber (key, hostname, "PRD")) ;
        assertEquals (DatabaseType.MSSQL, cf.getDatabaseType (key, sap)) ;
        assertEquals (hostname, cf.getPhysicalHostname (key, host.getName (), "Physical Host", null)) ;

        // Its central and database instances stay when it is removed, and it can be added again.
        cf.removeEntity (key, sap.getId ()) ;
        CfgEntity again = addSapInstance (cf, key, "PRD added again", host, "PRD", RemoteTestHost.PASSWORD, "MSSQL") ;
        // Equality with the earlier central instance shows that the re-added instance reuses the
        // entity left behind rather than a new one.
        assertEquals (centralInstance, entity (again, "SAP Central Instance")) ;
    }

    @Test
    public void sapInstanceOnAVirtualHostYieldsItsEntities () throws Exception
    {
        // One array of name/value pairs serves both additions below, so the second call repeats
        // exactly the first call's values.
        Object [] values = { "SAP SID", "QAS",
                "SAP Admin Username", RemoteTestHost.USER, "SAP Admin Password", encrypt (RemoteTestHost.PASSWORD),
                "SAP DBA Username", RemoteTestHost.USER, "SAP DBA Password", encrypt (RemoteTestHost.PASSWORD),
                "SAP CI virtual Hostname", "localhost", "Database Type", "ORACLE" } ;
        // No physical host and no SA credentials are given. The virtual hostname alone places the
        // central instance.
        CfgEntity sap = addEntity (cf, key, "SAP Instance", "SAP Instance(Virtual IP)", "QAS on a virtual host", values) ;

        assertEquals ("QAS", value (sap, "SID")) ;
        CfgEntity virtualHost = entity (entity (sap, "SAP Central Instance"), "Host") ;
        assertEquals ("localhost", value (virtualHost, "HostName")) ;
        // The virtual host is its own entity of type Virtual Host, named by its hostname, and a
        // lookup by type and name returns the same entity.
        assertEquals (virtualHost, cf.getEntityByTypeAndName (key, "Virtual Host", "localhost")) ;
        CfgEntity database = entity (entity (sap, "SAP Database Instance"), "Database") ;
        assertEquals ("QAS", value (database, "DBID")) ;
        // The database lies on the same virtual host as the central instance.
        assertEquals (virtualHost, entity (database, "Host")) ;

        assertEquals ("10", cf.getSAPInstanceNumber (key, "localhost", "QAS")) ;
        assertEquals (DatabaseType.ORACLE, cf.getDatabaseType (key, sap)) ;

        // Its database has no SA password: the same values again name the stored instance.
        try
        {
            // Only NotUniqueException passes. A success reaches fail, and any other exception ends
            // the test with an error.
            addEntity (cf, key, "SAP Instance", "SAP Instance(Virtual IP)", "QAS again", values) ;
            fail ("QAS is there already") ;
        }
        catch (NotUniqueException e)
        {
        }
    }

    @Test
    public void wrongSapOrDatabaseCredentialsAreRefused () throws Exception
    {
        try
        {
            // A wrong admin password is reported against the admin password parameter.
            addSapInstance (cf, key, "PRD with a wrong password", host, "PRD", "wrong-pw", "MSSQL") ;
            fail ("the SAP administrator's password is wrong") ;
        }
        catch (CfgInvalidEntityParametersException e)
        {
            assertTrue (e.getMessage (), e.getInvalidParameters ().contains ("SAP Admin Password")) ;
        }
        try
        {
            // An SID with no system on the host is reported against the SID parameter.
            addSapInstance (cf, key, "an unknown SID", host, "XYZ", RemoteTestHost.PASSWORD, "MSSQL") ;
            fail ("no system XYZ on the host") ;
        }
        catch (CfgInvalidEntityParametersException e)
        {
            assertTrue (e.getMessage (), e.getInvalidParameters ().contains ("SAP SID")) ;
        }
        try
        {
            // Here only the SA password is wrong. That refusal comes as the broader CfgException,
            // so the check is on its message text.
            addSapInstance (cf, key, "PRD with a wrong SA password", host, "PRD", RemoteTestHost.PASSWORD, "MSSQL", "wrong-pw") ;
            fail ("the database's SA password is wrong") ;
        }
        catch (CfgException e)
        {
            assertTrue (e.getMessage (), e.getMessage ().contains ("SA user")) ;
        }
    }

    /** Adds QAS on a virtual host with the values given, expecting the problem on the parameter named. */
    private static void assertRefused (String parameterName, Problem problem, Object... values) throws Exception
    {
        try
        {
            // Any exception other than CfgInvalidEntityParametersException ends the test with an
            // error rather than a failure.
            addEntity (cf, key, "SAP Instance", "SAP Instance(Virtual IP)", "QAS refused", values) ;
            fail (parameterName + " is refused") ;
        }
        catch (CfgInvalidEntityParametersException e)
        {
            // Comparing the problem for the named parameter checks that the refusal names the
            // right parameter and reason, not just that a refusal happened.
            assertEquals (e.getMessage (), problem, e.getParameterProblem (parameterName)) ;
        }
    }

    @Test
    public void missingOrOversizedValuesAreRefused () throws Exception
    {
        String password = encrypt (RemoteTestHost.PASSWORD) ;
        // A new char array holds only NUL characters, and replace turns each into Q, giving a
        // 10001-character SID that is reported as oversized.
        assertRefused ("SAP SID", Problem.OVERSIZED_FIELD, "SAP SID", new String (new char [10001]).replace ('\0', 'Q'),
                "SAP Admin Username", RemoteTestHost.USER, "SAP Admin Password", password,
                "SAP CI virtual Hostname", "localhost", "Database Type", "ORACLE") ;
        // Each call leaves out or breaks one value. Here the virtual hostname is omitted, which is
        // reported as an unexpected null.
        assertRefused ("SAP CI virtual Hostname", Problem.UNEXPECTED_NULL, "SAP SID", "QAS",
                "SAP Admin Username", RemoteTestHost.USER, "SAP Admin Password", password, "Database Type", "ORACLE") ;
        // Here the admin username is missing while its password is given, which is reported as
        // incompatible rather than as a null.
        assertRefused ("SAP Admin Username", Problem.INCOMPATIBLE, "SAP SID", "QAS", "SAP Admin Password", password,
                "SAP CI virtual Hostname", "localhost", "Database Type", "ORACLE") ;
    }
}
