package com.hp.asi.core.api.repository;

/**
 * This interface represents the configuration of a supported host or storage
 * provider, as listed by the ManagementFactory.
 */

public interface ProviderConfiguration {

}
