package com.hp.asi.core.impl.operational;

import com.hp.asi.core.api.array.ArrayFactory;
import com.hp.asi.core.api.authenticate.Authentication;
import com.hp.asi.core.api.common.Severity;
import com.hp.asi.core.api.config.CfgFactory;
import com.hp.asi.core.api.database.DatabaseFactory;
import com.hp.asi.core.api.host.HostFactory;
import com.hp.asi.core.api.invocation.InvocationFactory;
import com.hp.asi.core.api.license.LicenseValidationFactory;
import com.hp.asi.core.api.logging.LogFactory;
import com.hp.asi.core.api.operational.Operations;
import com.hp.asi.core.api.populate.PopulateHelper;
import com.hp.asi.core.api.remote.RemoteExecutionFactory;
import com.hp.asi.core.api.remote.RemoteTransfer;
import com.hp.asi.core.api.repository.RepositoryFactory;
import com.hp.asi.core.api.sap.SAPFactory;
import com.hp.asi.core.api.vm.VFactory;
import com.hp.asi.core.api.workflow.WorkflowFactory;
import com.hp.asi.core.util.LoggingHelper;

import java.lang.reflect.Method;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FactoryAccess
{

	private LicenseValidationFactory licenseValidationFactory = null;
	/** The singleton storage object. */
	private static FactoryAccess singleton = null;
	/** Contains the Default LogFactory handler. */
	private LogFactory logFactory = null;
	private RepositoryFactory repositoryAccess = null;
	private List<HostFactory> hostAccess = new ArrayList<HostFactory>();
	private List<ArrayFactory> arrayAccess = new ArrayList<ArrayFactory>();
    private List<DatabaseFactory> databaseAccess = new ArrayList<DatabaseFactory>();
    private List<SAPFactory> sapAccess = new ArrayList<SAPFactory>();
	private Authentication authentication;
	private VFactory vmAccess = null;
	/** Contains the Default CfgFactory handler. */
	private CfgFactory configurationFactory = null;
	/** Contains the Default InvocationFactory handler. */
	private InvocationFactory invocationFactory = null;
	/** Contains the Default RemoteExecution handler. */
	private RemoteExecutionFactory remoteExecution = null;
	private RemoteTransfer remoteTransfer = null;
	/** Contains registered Operations Factory (null means none has been registered). */
	private Operations operations = null;

	/** The registered cache populate helper. */
	private PopulateHelper populateHelper = null;

	/** specifies the factory to use to create the ServerSocket for RMI.	 */
	private RMIServerSocketFactory rmiServerSocketFactory = null;
	/** specifies the factory to use to create the ClientSocket for RMI.	 */
	private RMIClientSocketFactory rmiClientSocketFactory = null;

	/**
	 * Retrieves the singleton instance of FactoryAccess.
	 *
	 * @return the singleton, guaranteed not to be null.
	 */
	public static synchronized FactoryAccess getInstance() {
		if (singleton == null) {
			singleton = new FactoryAccess();
		}
		return singleton;
	}

	/**
	 * Restricts default instantiation to the singleton getter.
	 */
	private FactoryAccess() {
	}

	/**
	 * Marks a given LogFactory active for this application.
	 *
	 * @param logFactory
	 *            the LogFactory implementation to register.
	 */
	public synchronized void registerFactory(
        final LogFactory logFactory) {
		this.logFactory = logFactory;
	}

	/**
	 * Marks a given HostFactory active for this application.
	 *
	 * @param hostFactory
	 *            the HostFactory implementation to register, null is ignored.
	 */
	public synchronized void registerFactory(final HostFactory hostFactory) {
		if (hostFactory != null) {
			if (!hostAccess.contains(hostFactory)) {
				hostAccess.add(hostFactory);
			}
		}
	}

	/**
	 * Marks a given Operations Factory active for this application, replacing
	 * any previously registered one.
	 *
	 * @param opFactory
	 *            the Operations implementation to register.
	 */
	public synchronized void registerFactory(final Operations opFactory) {
		operations = opFactory;
	}

	/**
	 * Marks a given RepositoryFactory active for this application if none has
	 * been registered yet.
	 *
	 * @param repositoryFactory
	 *            the RepositoryFactory implementation to register.
	 */
	public synchronized void registerFactory(
        final RepositoryFactory repositoryFactory) {
		if (repositoryAccess == null) {
			repositoryAccess = repositoryFactory;
		}
	}

	/**
	 * Registers the authentication object.
	 *
	 * @param authentication
	 *            the authentication object to register.
	 */
	public synchronized void registerAuthentication(
        final Authentication authentication) {

		this.authentication = authentication;
	}

	/**
	 * Marks a given ArrayFactory active for this application.
	 *
	 * @param arrayFactory
	 *            the ArrayFactory implementation to register, null is ignored.
	 */
	public synchronized void registerFactory(final ArrayFactory arrayFactory) {
		if (arrayFactory != null) {
			if (!arrayAccess.contains(arrayFactory)) {
				arrayAccess.add(arrayFactory);
			}
		}
	}

	/**
	 * Marks a given DatabaseFactory active for this application.
	 *
	 * @param databaseFactory
	 *          the DatabaseFactory implementation to register, null
	 *          is ignored.
	 */
	public synchronized void registerFactory(final DatabaseFactory databaseFactory) {
      if (databaseFactory != null) {
          if (!databaseAccess.contains(databaseFactory)) {
            databaseAccess.add(databaseFactory);
          }
      }
	}

    /**
     * Marks a given SAPFactory active for this application.
     *
     * @param sapFactory
     *          the SAPFactory implementation to register, null is
     *          ignored.
     */
    public synchronized void registerFactory(final SAPFactory sapFactory) {
        if (sapFactory != null) {
            if (!sapAccess.contains(sapFactory)) {
              sapAccess.add(sapFactory);
            }
        }
    }

	public synchronized void registerFactory(
        final CfgFactory configurationFactory) {
		if (this.configurationFactory == null) {
			this.configurationFactory = configurationFactory;
		}
	}

	public synchronized void registerFactory(final VFactory vmFactory) {
		if (this.vmAccess == null) {
			this.vmAccess = vmFactory;
		}
	}

	public synchronized void registerFactory(
        final InvocationFactory invocationFactory) {
		if (this.invocationFactory == null) {
			this.invocationFactory = invocationFactory;
		}
	}

	public synchronized void registerFactory(
        final RemoteTransfer remoteTransfer) {
		if (this.remoteTransfer == null) {
			this.remoteTransfer = remoteTransfer;
		}
	}

	public synchronized void unregisterFactory(final Operations opFactory) {
		if (operations != null && operations.equals(opFactory)) {
			operations = null;
		}
	}

	public synchronized void unregisterFactory(
        final RepositoryFactory repositoryFactory) {
		if (repositoryAccess != null
				&& repositoryAccess.equals(repositoryFactory)) {
			repositoryAccess = null;
		}
	}

	public synchronized void registerFactory(
        final LicenseValidationFactory licenseValidationFacory) {
		licenseValidationFactory = licenseValidationFacory;
	}

	public synchronized void unregisterFactory(final HostFactory hostFactory) {
		if (!hostAccess.remove(hostFactory)) {
		}
	}

	public synchronized void unregisterFactory(final ArrayFactory arrayFactory) {
		if (!arrayAccess.remove(arrayFactory)) {
		}
	}

	public synchronized void unregisterFactory(
        final DatabaseFactory databaseFactory) {
		if (!databaseAccess.remove(databaseFactory)) {
		}
	}

    public synchronized void unregisterFactory(
        final SAPFactory sapFactory) {
        if (!sapAccess.remove(sapFactory)) {
        }
    }

	public synchronized void unregisterFactory(final VFactory vmFactory) {
		if (vmAccess != null && vmAccess.equals(vmFactory)) {
			vmAccess = null;
		}
	}

	public synchronized void unregisterFactory(
        final CfgFactory configurationFactory) {
		if (this.configurationFactory != null
				&& this.configurationFactory.equals(configurationFactory)) {
			this.configurationFactory = null;
		}
	}

	public synchronized void unregisterFactory(
        final InvocationFactory invocationFactory) {
		if (this.invocationFactory != null
				&& this.invocationFactory.equals(invocationFactory)) {
			this.invocationFactory = null;
		}
	}

	public synchronized void unregisterFactory(
        final RemoteTransfer remoteTransfer) {
		if (this.remoteTransfer != null
				&& this.remoteTransfer.equals(remoteTransfer)) {
			this.remoteTransfer = null;
		}
	}

	public synchronized void registerFactory(
        final RemoteExecutionFactory remoteExecutionFactory) {
		if (this.remoteExecution == null) {
			this.remoteExecution = remoteExecutionFactory;
		}
	}

	public synchronized void unregisterFactory(
        final RemoteExecutionFactory remoteExecutionFactory) {
		if (remoteExecution != null
				&& remoteExecution.equals(remoteExecutionFactory)) {
			remoteExecution = null;
		}
	}

	/**
	 * Retrieves the LogFactory registered as current.
	 *
	 * @return the current LogFactory, null if none.
	 */
	public final LogFactory getLogFactory() {
		return logFactory;
	}

	/**
	 * Retrieves the Operations Factory registered as current.
	 *
	 * @return the current Operations Factory, null if none.
	 */
	public final Operations getOperationsFactory() {
		return operations;
	}

	/**
	 * Retrieves the RepositoryFactory registered as current.
	 *
	 * @return the current RepositoryFactory, null if none.
	 */
	public final RepositoryFactory getRepositoryFactory() {
		return repositoryAccess;
	}

	/**
	 * Retrieves the registered HostFactory instances.
	 *
	 * @return an unmodifiable list of the registered HostFactory instances.
	 */
	public synchronized List<? extends HostFactory> getHostFactories() {
		return Collections.unmodifiableList(new ArrayList<HostFactory>(hostAccess));
	}

	/**
	 * Retrieves the registered ArrayFactory instances.
	 *
	 * @return an unmodifiable list of the registered ArrayFactory instances.
	 */
	public List<? extends ArrayFactory> getArrayFactories() {
		return Collections.unmodifiableList(arrayAccess);
	}

	/**
	 * Retrieves the registered DatabaseFactory instances.
	 *
	 * @return an unmodifiable list of the registered DatabaseFactory instances.
	 */
	public List<? extends DatabaseFactory> getDatabaseFactories() {
	  return Collections.unmodifiableList(databaseAccess);
	}

    /**
     * Retrieves the registered SAPFactory instances.
     *
     * @return an unmodifiable list of the registered SAPFactory instances.
     */
    public List<? extends SAPFactory> getSAPFactories() {
      return Collections.unmodifiableList(sapAccess);
    }

	public CfgFactory getConfigurationFactory() {
		return configurationFactory;
	}

	public VFactory getVmFactory() {
		return vmAccess;
	}

	public InvocationFactory getInvocationFactory() {
		return invocationFactory;
	}

	public WorkflowFactory getWorkflowFactory(final String workflowFactoryClass) {
		try {
			Class<?> clazz = Class.forName(workflowFactoryClass);
			Method retrieveSingletonMethod = clazz.getMethod("getInstance");
			Object singleton = retrieveSingletonMethod.invoke(null);
			return (WorkflowFactory) singleton;
		} catch (Exception e) {
			final String title = "Failed to find implementation of workflow "
					+ workflowFactoryClass;
			final String problem = "Caught exception while trying to retrieve singleton instance of "
					+ workflowFactoryClass;
			LoggingHelper.logException(Severity.ERROR, title, problem, e);
		}
		return null;
	}

	/**
	 * Returns the registered authentication object.
	 *
	 * @return Authentication
	 */
	public Authentication getAuthentication() {

		return authentication;
	}

	public RemoteTransfer getRemoteTransfer() {
		return remoteTransfer;
	}

	public RemoteExecutionFactory getRemoteExecution() {
		return remoteExecution;
	}

	/**
	 * Get the factory that creates the ServerSocket for RMI.
	 *
	 * @return the registered server socket factory, null if none.
	 */
	public RMIServerSocketFactory getRMIServerSocketFactory() {
		return rmiServerSocketFactory;
	}

	/**
	 * Set the factory that creates the ServerSocket for RMI.
	 *
	 * @param rmiServerSocketFactory
	 *            the server socket factory to use.
	 */
	public void setRMIServerSocketFactory(
			RMIServerSocketFactory rmiServerSocketFactory) {
		this.rmiServerSocketFactory = rmiServerSocketFactory;
	}

	/**
	 * Get the factory that creates the ClientSocket for RMI.
	 *
	 * @return the registered client socket factory, null if none.
	 */
	public RMIClientSocketFactory getRMIClientSocketFactory() {
		return rmiClientSocketFactory;
	}

	/**
	 * Set the factory that creates the ClientSocket for RMI.
	 *
	 * @param rmiClientSocketFactory
	 *            the client socket factory to use.
	 */
	public void setRMIClientSocketFactory(
			RMIClientSocketFactory rmiClientSocketFactory) {
		this.rmiClientSocketFactory = rmiClientSocketFactory;
	}

  /**
   * Returns the registered License
   * Validation factory
   *
   * @return LicenseValidationFactory
   */
  public LicenseValidationFactory getLicenseValidationFactory() {
    return licenseValidationFactory;
  }

  /**
   * Returns the registered Cache Layer Helper
   *
   * @return PopulateHelper
   */
  public PopulateHelper getCachePopulateHelper() {
    return populateHelper;
  }

  /**
   * Sets the Cache Layer helper.
   *
   * @param populateHelper the helper to register
   */
  public void setPopulateHelper(PopulateHelper populateHelper) {
    this.populateHelper = populateHelper;
  }

}
