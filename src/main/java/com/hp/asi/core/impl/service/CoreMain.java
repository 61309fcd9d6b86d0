package com.hp.asi.core.impl.service;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.impl.operational.socket.ExternalOperationsProvider;
import com.hp.asi.core.util.LoggingHelper;

/**
 * Starts the core service in this JVM: logging, the factories in the order the code captures
 * them, then the servers. The settings are the JVM system properties (-D...), as
 * ApplicationConfiguration reads them by default. The server threads keep the JVM alive after
 * main returns; SHUTDOWN on the ServiceProvider port ends it.
 */
public class CoreMain
{
    public static void main (String[] args) throws Exception
    {
        LoggingHelper.startupJ2EELogging () ;

        ServiceProvider.getInstance () ;
        ExternalOperationsProvider.getInstance () ;

        String startedMessage = "Service started" ;
        LoggingHelper.log (Severity.INFORMATION, startedMessage, "All factories are registered and all servers are listening.", null) ;
        System.out.println (startedMessage) ;
    }
}
