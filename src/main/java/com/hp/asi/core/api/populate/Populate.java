package com.hp.asi.core.api.populate;

import java.util.Collection;

/**
 * Null identifiers mean a full populate. PopulateHelper passes null for prepopulate and
 * repopulate, and the target set for partial runs.
 */
public interface Populate
{
  /**
   * Runs a populate process in a background thread with the given copy of the factories 
   * in order to update all objects in a thread-safe environment.  
   * @param factories The copy of the cached factories which will be used for populate.
   * @param identifiers The identifiers to populate for.  null means not partial populate.
   */
  public PopulateThread populate(Collection<?> factories, Collection<String> identifiers);

}
