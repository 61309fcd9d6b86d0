package com.hp.asi.core.impl.config.rmibased;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * ConfigurationRMIServer is a Singleton for providing an RMI service
 * that exports a CfgFactory and binds it into an RMI registry.
 */
public class ConfigurationRMIServer extends UnicastRemoteObject {
    private static final long serialVersionUID = 1L;
    private static final String REGISTRY_PORT_PROPERTY =
        "ConfigurationRMIServer.registryPort";
    private static final String DEFAULT_REGISTRY_PORT_VALUE = "3430";
    private static final String REMOTE_OBJECT_PORT_PROPERTY =
        "ConfigurationRMIServer.remoteObjectPort";
    private static final String DEFAULT_REMOTE_OBJECT_PORT_VALUE = "3431";
    
    private static ConfigurationRMIServer singleton = null;  // Singleton instance
    
    private static CfgFactory cf = null;
    
    /**
     * @throws RemoteException
     * @return Provide access to the Singleton instance. If the cf
     *   parameter is not null and the Singleton has not
     *   previously been accessed, use the cf parameter to
     *   construct the singleton. Callers should note that if the
     *   singleton was initialized on a previous call to getInstance
     *   the cf parameter is ignored. Callers who pass a non-null
     *   cf argument when the Singleton has already been accessed will
     *   simply get a reference to the already-instantiated Singleton.
     */
    public static ConfigurationRMIServer getInstance(CfgFactory cf)
            throws RemoteException {
        // The cf argument is used only on the first call; later calls ignore it. The check is not
        // synchronized.
        if (singleton == null) {
            // This is stored before construction because start() reads the static field.
            ConfigurationRMIServer.cf = cf;
            ConfigurationRMIServer server = new ConfigurationRMIServer();
            // The singleton is assigned only after start() succeeds. If start() throws, the exported
            // objects are released and a later call runs start() again.
            try {
                server.start();
            } catch (RemoteException e) {
                try {
                    UnicastRemoteObject.unexportObject(ConfigurationRMIServer.cf, true);
                } catch (NoSuchObjectException ignored) {
                    // The factory was never exported.
                }
                UnicastRemoteObject.unexportObject(server, true);
                throw e;
            }
            singleton = server;
        }
        return singleton;
    }
    
    /**
     * The UnicastRemoteObject constructor exports this instance itself on an anonymous port,
     * separately from the exported factory.
     */
    protected ConfigurationRMIServer() throws RemoteException {}
    
    /*
     * Export the Configuration Factory and bind it within a newly
     * created RMI Registry.  Note that application session
     * configuration is expected to have been initialized prior to making
     * this method call.
     * 
     * @throws RemoteException for errors exporting the factory or
     * creating the RMI registry
     */
    private void start() throws RemoteException {
    	// Registry and factory listen on two separate ports, 3430 and 3431 by default. A
    	// non-numeric property value makes parseInt throw NumberFormatException.
    	int registryPort = Integer.parseInt(ApplicationConfiguration.getProperty(REGISTRY_PORT_PROPERTY, DEFAULT_REGISTRY_PORT_VALUE));
        int remoteObjectPort = Integer.parseInt(ApplicationConfiguration.getProperty(REMOTE_OBJECT_PORT_PROPERTY, DEFAULT_REMOTE_OBJECT_PORT_VALUE));

        // Pick up configured socket factories, if any exist.
        FactoryAccess fa = FactoryAccess.getInstance();
        // The configured factories are used only when both are non-null. If just one is set, it is
        // ignored and RMI's default socket handling applies.
        RMIServerSocketFactory ssf = fa.getRMIServerSocketFactory();
        RMIClientSocketFactory csf = fa.getRMIClientSocketFactory();
    	
    	Registry registry;
    	CfgFactory configStub;
    	
    	/*
    	 * Name under which the factory stub is bound in the registry.
    	 */
    	String localName = "ConfigurationFactory";
    	

    	/*
    	 * If CfgFactory was not provided by the caller, instantiate the
    	 * default CfgFactoryImpl's SingleTon reference.
    	 */
    	if (cf == null) {
    		// Substitutes the default factory singleton when the caller passed null.
    		cf = CfgFactoryImpl.getInstance();
    	}
    	
    	/*
    	 * Use the configured socket factories (if any) to export the
    	 * configuration factory's remote object stub.
    	 */
		if (csf != null  &&  ssf != null) {
	        // Both socket factories were specified.
    		configStub = (CfgFactory)UnicastRemoteObject.exportObject(cf, remoteObjectPort, csf, ssf);
		} else {
	        // Either socket factory was not specified; read the RMI runtime
	        // properties for socket factory configuration.
			configStub = (CfgFactory)UnicastRemoteObject.exportObject(cf, remoteObjectPort);
		}
    	
    	/*
    	 * Use the configured socket factories (if any) to create the RMI
    	 * registry object.
    	 */
		if (csf != null  &&  ssf != null) {
	        // Both socket factories were specified.
	    	registry = LocateRegistry.createRegistry(registryPort, csf, ssf);
		} else {
	        // Either socket factory was not specified; read the RMI runtime
	        // properties for socket factory configuration.
	    	registry = LocateRegistry.createRegistry(registryPort);
		}

		// Bind the Configuration factory service into the RMI registry
		registry.rebind(localName, configStub);
    	
    	// This is reached only after export, registry creation and rebind all succeeded. Any
    	// failure propagates as RemoteException, and nothing is logged.
    	LoggingHelper.log(Severity.INFORMATION, "Configuration RMI" +
    			" Server listening", "Configuration RMI Server has created an" +
    			" RMI registry on port " + registryPort + ".  The remote" +
    			" ConfigurationFactory instance is available to clients on" +
    			" port " + remoteObjectPort + ".", null);
    }
}
