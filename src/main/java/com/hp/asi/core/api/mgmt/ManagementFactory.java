package com.hp.asi.core.api.mgmt;

import com.hp.asi.core.api.logging.Log;
import com.hp.asi.core.api.repository.ProviderConfiguration;

import java.util.List;

/**
 * The ManagementFactory is a factory for generating managed CORE Factories.  Managed factories obtain logging information
 * 
 *
 */
public interface ManagementFactory
{

  /**
   * @return the Log for this ManagementFactory
   */
  public Log getLog();
  
  /**
   * @return A list of ProviderConfiguraitons for supported OSE hypervisor providers
   */
  public List<ProviderConfiguration> getHostProviderConfigurations();
  
  /**
   * @return A list of ProviderConfigurations for supported OSE storage providers
   */
  public List<ProviderConfiguration> getArrayProviderConfigurations();

}
