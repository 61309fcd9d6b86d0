package com.hp.asi.core.api.populate;

import java.util.Collection;

/**
 * PopulateHelper is dependent on Populatable to prepare the factories for possible
 * repopulate operations.
 * 
 *
 */
public interface Populatable<P>
{
  /**
   * @return The newly 'cloned' factory for the population process to use.
   */
  public P startRepopulate();

  /**
   * Sync the list of Host and List of VMs with the passed in set, again thread
   * safe, so locking is outside this method, and list will be updated outside a
   * thread. At this point, the list of VM's will already be set on each Host.
   */
  public void commitRepopulate();

  /**
   * Called if the populate was aborted for any reason, or if {@link
   * PopulateHelper#startRepopulate())} is unsynchronized and is called while another is in progress.
   * 
   */
  public void cancelRepopulate();

  /**
   * Used for getting Cached Factory data, called during getter calls
   */
  public P getRepopulateFactory();

  /**
   * @return The newly 'cloned' factory for a partial population process to use.
   */
  public P startPartialRepopulate(Collection<String> targets);
  
  /**
   * Replace part of the factory with content from a partial repopulate
   */
  public void commitPartialRepopulate(Object factory);

  /**
   * Used when the partial repopulate shouldn't continue, releases the factory
   * back for other uses
   */
  public void cancelPartialRepopulate(Object factory);
  
  /**
   * Used for getting Cached Factory data, called during getter calls
   */
  public P getPartialRepopulateFactory(String id);
}
