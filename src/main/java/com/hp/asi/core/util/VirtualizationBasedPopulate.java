package com.hp.asi.core.util;

import com.hp.asi.core.api.populate.Populate;
import com.hp.asi.core.api.populate.PopulateThread;

import java.util.Collection;

/**
 * The Populate used by PopulateHelper: each populate runs in a new, started
 * VirtualizationBasedPopulateThread over the given copies of the cached array and
 * virtualization factories.
 */
public class VirtualizationBasedPopulate implements Populate
{
    @Override
    public PopulateThread populate( Collection<?> factories, Collection<String> identifiers )
    {
        PopulateThread populateThread = new VirtualizationBasedPopulateThread( factories, identifiers );
        populateThread.start();
        return populateThread;
    }
}
