package com.hp.asi.core.impl.invocation;

import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.invocation.InvocationFactory;
import com.hp.asi.core.impl.operational.ApplicationConfiguration;
import com.hp.asi.core.impl.operational.FactoryAccess;
import com.hp.asi.core.util.LoggingHelper;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exports the InvocationFactory implementation and binds it in an RMI registry that this JVM
 * creates itself, so clients reach it through the registry port.
 */
public class InvocationRMIServer extends UnicastRemoteObject {

	private static final long serialVersionUID = 1L;
	private static final String REGISTRY_PORT_PROPERTY = "InvocationRMIServer.registryPort";
	private static final String DEFAULT_REGISTRY_PORT_VALUE = "3433";
	private static final String REMOTE_OBJECT_PORT_PROPERTY = "InvocationRMIServer.remoteObjectPort";
	private static final String DEFAULT_REMOTE_OBJECT_PORT_VALUE = "3434";

	private static InvocationRMIServer singleton = null;

	/**
	 * Only the first successful call builds and starts the server. Later calls return the same
	 * instance and never start it again; a call whose start fails leaves nothing cached.
	 */
	public static InvocationRMIServer getInstance() throws RemoteException {
		if (singleton == null) {
			InvocationRMIServer server = new InvocationRMIServer();
			server.start();
			singleton = server;
		}

		return singleton;
	}

	protected InvocationRMIServer() throws RemoteException {
		super();
	}

	private void start() throws RemoteException {
		// Read the RMI registry port (which is used to access the
		// remote InvocationFactory instance)
		String registryPortVal = ApplicationConfiguration.getProperty(REGISTRY_PORT_PROPERTY,
				DEFAULT_REGISTRY_PORT_VALUE);
		// A configured value that is not a number makes parseInt throw NumberFormatException,
		// which passes out of getInstance.
		int registryPort = Integer.parseInt(registryPortVal);

		// Read the port on which the remote InvocationFactory implementation
		// is exported, falling back to the default port if none is configured
		String remoteObjectPortVal = ApplicationConfiguration.getProperty(REMOTE_OBJECT_PORT_PROPERTY,
				DEFAULT_REMOTE_OBJECT_PORT_VALUE);
		int remoteObjectPort = Integer.parseInt(remoteObjectPortVal);

		FactoryAccess factoryAccessor = FactoryAccess.getInstance();
		InvocationFactory invocationFactory;
		RMIServerSocketFactory serverSocketFactory = factoryAccessor.getRMIServerSocketFactory();
		RMIClientSocketFactory clientSocketFactory = factoryAccessor.getRMIClientSocketFactory();
		String invocationFactoryInstanceName = "InvocationFactory";

		InvocationFactoryImpl factoryImpl = InvocationFactoryImpl.getInstance();

		// Custom socket factories are used only when both are present. If either is null, the
		// object and the registry use default RMI sockets.
		if (clientSocketFactory != null && serverSocketFactory != null) {
			// The stub returned by exportObject is what gets bound, not factoryImpl itself. The
			// object listens on remoteObjectPort, 3434 unless configured.
			invocationFactory = (InvocationFactory) UnicastRemoteObject.exportObject(factoryImpl, remoteObjectPort,
					clientSocketFactory, serverSocketFactory);
		} else {
			invocationFactory = (InvocationFactory) UnicastRemoteObject.exportObject(factoryImpl, remoteObjectPort);
		}

		Registry registry;
		try {
			if (clientSocketFactory != null && serverSocketFactory != null) {
				// createRegistry throws a RemoteException if the port is already taken, for example by
				// a registry from another process.
				registry = LocateRegistry.createRegistry(registryPort, clientSocketFactory, serverSocketFactory);
			} else {
				registry = LocateRegistry.createRegistry(registryPort);
			}
		} catch (RemoteException e) {
			UnicastRemoteObject.unexportObject(factoryImpl, true);
			throw e;
		}

		// Bind the exported factory under its name in the registry
		registry.rebind(invocationFactoryInstanceName, invocationFactory);

		// Log success message, based on the registry/remote object ports that
		// clients can use to access the remote InvocationFactory instance.
		String summary = "Invocation RMI Server listening";
		String detail = "Invocation RMI Server has created an RMI registry on port " + registryPort
				+ ".  The remote InvocationFactory instance is " + "available to clients on port " + remoteObjectPort
				+ ".";
		String solutions = null;
		LoggingHelper.log(Severity.INFORMATION, summary, detail, solutions);
	}

}
