package com.hp.asi.core.impl.service;

import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.database.DatabaseFactory;
import com.hp.asi.core.api.host.HostFactory;
import com.hp.asi.core.api.operational.Operations;
import com.hp.asi.core.api.populate.Populatable;
import com.hp.asi.core.api.populate.PopulateHelper;
import com.hp.asi.core.api.sap.SAPFactory;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.impl.array.cache.CachedArrayFactoryImpl;
import com.hp.asi.core.impl.authenticate.AuthenticationImpl;
import com.hp.asi.core.impl.authenticate.delegated.DAAuthenticationImpl;
import com.hp.asi.core.impl.authenticate.delegated.DelegatedAuthentication;
import com.hp.asi.core.impl.authenticate.multi.MultipleAuthentication;
import com.hp.asi.core.impl.config.cache.CfgFactoryCacheImpl;
import com.hp.asi.core.impl.config.rmibased.CfgFactoryImpl;
import com.hp.asi.core.impl.config.rmibased.ConfigurationRMIServer;
import com.hp.asi.core.impl.config.trace.TraceCfgFactoryImpl;
import com.hp.asi.core.impl.invocation.InvocationFactoryImpl;
import com.hp.asi.core.impl.invocation.InvocationRMIServer;
import com.hp.asi.core.impl.license.autopass.LicenseValidationFactoryImpl;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.ApplicationStoragePortal;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.impl.operational.socket.ExternalOperationsProvider;
import com.hp.asi.core.impl.remote.exec.SSHRemoteExecFactory;
import com.hp.asi.core.impl.remote.transfer.SFTPTransferImpl;
import com.hp.asi.core.impl.repository.RepositoryFactoryImpl;
import com.hp.asi.core.impl.vm.cache.CachedVFactoryImpl;
import com.hp.asi.core.util.EnvironmentLoggingThread;
import com.hp.asi.core.util.LocalRMIClientSocketFactory;
import com.hp.asi.core.util.LocalRMIServerSocketFactory;
import com.hp.asi.core.util.LoggingHelper;
import com.hp.asi.core.util.VirtualizationBasedPopulate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the core service in this JVM: logging, the factories in the order the code captures
 * them, then the servers. The settings are the JVM system properties (-D...), as
 * ApplicationConfiguration reads them by default. The providers (vCenter sign-on, arrays,
 * vCenter, hosts, databases, SAP systems, operations) are classes named in the properties
 * Service.*, each created through its static getInstance(). The server threads keep the JVM
 * alive after main returns; SHUTDOWN on the ServiceProvider port ends it.
 */
public class CoreMain
{
    public static void main (String[] args) throws Exception
    {
        LoggingHelper.startupJ2EELogging () ;
        ApplicationConfiguration.setServiceUserName (ApplicationConfiguration.getProperty ("Service.UserName")) ;

        FactoryAccess factoryAccess = FactoryAccess.getInstance () ;
        factoryAccess.setRMIServerSocketFactory (LocalRMIServerSocketFactory.getInstance ()) ;
        factoryAccess.setRMIClientSocketFactory (LocalRMIClientSocketFactory.getInstance ()) ;

        // The repository, the authentication, the licence and the vCenter factory are copied by
        // the factories created after them, so they come first.
        factoryAccess.registerFactory (RepositoryFactoryImpl.getInstance ()) ;

        // vCenter sign-on sessions unprefixed; the storage administrator portal's own accounts
        // under its prefix.
        Map<String, Authentication> prefixedAuthentications = new HashMap<String, Authentication> () ;
        prefixedAuthentications.put (ApplicationStoragePortal.STORAGE_PORTAL_PREFIX, AuthenticationImpl.getInstance (false)) ;
        for (Object signOn : providers ("Service.DelegatedAuthentication"))
        {
            factoryAccess.registerAuthentication (new MultipleAuthentication (
                    new DAAuthenticationImpl ((DelegatedAuthentication) signOn), prefixedAuthentications)) ;
        }

        factoryAccess.registerFactory (SSHRemoteExecFactory.getInstance ()) ;
        factoryAccess.registerFactory (SFTPTransferImpl.getInstance ()) ;
        factoryAccess.registerFactory (LicenseValidationFactoryImpl.getInstance ()) ;

        for (Object arrayFactory : providers ("Service.ArrayFactories"))
        {
            factoryAccess.registerFactory (new CachedArrayFactoryImpl ((ArrayFactory) arrayFactory)) ;
        }
        for (Object vFactory : providers ("Service.VFactory"))
        {
            factoryAccess.registerFactory (new CachedVFactoryImpl ((VFactory) vFactory)) ;
        }
        for (Object hostFactory : providers ("Service.HostFactories"))
        {
            factoryAccess.registerFactory ((HostFactory) hostFactory) ;
        }
        for (Object databaseFactory : providers ("Service.DatabaseFactories"))
        {
            factoryAccess.registerFactory ((DatabaseFactory) databaseFactory) ;
        }
        for (Object sapFactory : providers ("Service.SAPFactories"))
        {
            factoryAccess.registerFactory ((SAPFactory) sapFactory) ;
        }
        for (Object operations : providers ("Service.Operations"))
        {
            factoryAccess.registerFactory ((Operations) operations) ;
        }

        // The population fills the caches of the cached array factories and of the cached
        // vCenter factory; the prepopulate runs in the background from here on.
        List<Populatable<?>> populatables = new ArrayList<Populatable<?>> () ;
        for (ArrayFactory arrayFactory : factoryAccess.getArrayFactories ())
        {
            if (arrayFactory instanceof CachedArrayFactoryImpl)
            {
                populatables.add ((CachedArrayFactoryImpl) arrayFactory) ;
            }
        }
        if (factoryAccess.getVmFactory () instanceof CachedVFactoryImpl)
        {
            populatables.add ((CachedVFactoryImpl) factoryAccess.getVmFactory ()) ;
        }
        PopulateHelper populateHelper = new PopulateHelper (new VirtualizationBasedPopulate (), populatables) ;
        factoryAccess.setPopulateHelper (populateHelper) ;
        populateHelper.startPrepopulate () ;

        CfgFactoryImpl cfgFactoryImpl = CfgFactoryImpl.getInstance () ;
        cfgFactoryImpl.setRequiresStorageAdministrator (true) ;
        CfgFactory cfgFactory = new TraceCfgFactoryImpl (CfgFactoryCacheImpl.getInstance (cfgFactoryImpl)) ;
        factoryAccess.registerFactory (cfgFactory) ;
        factoryAccess.registerFactory (InvocationFactoryImpl.getInstance ()) ;

        ConfigurationRMIServer.getInstance (cfgFactory) ;
        InvocationRMIServer.getInstance () ;
        ServiceProvider.getInstance () ;
        ExternalOperationsProvider.getInstance () ;
        new EnvironmentLoggingThread ().start () ;

        String startedMessage = "Service started" ;
        LoggingHelper.log (Severity.INFORMATION, startedMessage, "All factories are registered and all servers are listening.", null) ;
        System.out.println (startedMessage) ;
    }

    /**
     * Creates the providers named in a property, a comma-separated list of class names, through
     * their static getInstance().
     */
    private static List<Object> providers (String property) throws Exception
    {
        List<Object> providers = new ArrayList<Object> () ;
        String classNames = ApplicationConfiguration.getProperty (property, "") ;
        for (String className : classNames.split (","))
        {
            if (className.trim ().length () > 0)
            {
                providers.add (Class.forName (className.trim ()).getMethod ("getInstance").invoke (null)) ;
            }
        }
        return providers ;
    }
}
