/*
 * Sends line-based requests to the operations port of one ServiceProcess, started once before all
 * tests and stopped after them, and compares the reply lines. A request is an operation word, a
 * service request ID and a host kind. The reply is a single SUCCESS or FAILURE line. The port is
 * looked up on the running service by its configuration key, so the tests need no fixed port.
 */
package com.hp.asi.core.impl.operational.socket;

import static org.junit.Assert.assertEquals;

import com.hp.asi.core.impl.service.ServiceProcess;

import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mount and dismount requests on the operations port of a started service, answered by the
 * mount/dismount engine stand-in over the service requests of its inventory.
 */
public class ExternalOperationsProviderTest
{
    private static ServiceProcess service ;

    @BeforeClass
    public static void startService () throws Exception
    {
        service = new ServiceProcess () ;
        service.start () ;
    }

    @AfterClass
    public static void stopService () throws Exception
    {
        service.stop () ;
    }

    @Test
    public void mountThenDismountOfAKnownRequestSucceed () throws Exception
    {
        assertEquals (Arrays.asList ("SUCCESS"), request ("MOUNT", "SR1", "VMWARE")) ;
        // The dismount follows the mount of the same request ID within one test, so the two lines
        // must stay in this order.
        assertEquals (Arrays.asList ("SUCCESS"), request ("DISMOUNT", "SR1", "VMWARE")) ;
    }

    @Test
    public void mountAndDismountOfAnUnknownRequestFail () throws Exception
    {
        assertEquals (Arrays.asList ("FAILURE"), request ("MOUNT", "SR404", "VMWARE")) ;
        assertEquals (Arrays.asList ("FAILURE"), request ("DISMOUNT", "SR404", "VMWARE")) ;
    }

    @Test
    public void anEmptyRequestGetsAReply () throws Exception
    {
        // Even a request with no lines gets an answer, FAILURE, rather than a connection left
        // without a reply.
        assertEquals (Arrays.asList ("FAILURE"), request ()) ;
    }

    private static List<String> request (String... lines) throws Exception
    {
        // Each call opens its own exchange with the port and returns all reply lines as a list.
        return ServiceProcess.request (service.port ("ExternalOperationsProvider.port"), lines) ;
    }
}
