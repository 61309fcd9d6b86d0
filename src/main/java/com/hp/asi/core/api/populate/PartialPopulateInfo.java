/*
 * Immutable snapshot of one partial populate run, built by PopulateHelper.getPartialPopulateInfo
 * from a PopulateThread: the identifiers it covers, its PopulateState and its elapsed time.
 */
package com.hp.asi.core.api.populate;

import java.util.Collection;

public class PartialPopulateInfo {
    private final PopulateState populateState;
    private final long elapsedTime;
    private final Collection<String> identifiers;

    /**
     * Identifiers are stored as passed, not copied.
     */
    public PartialPopulateInfo(Collection<String> identifiers, PopulateState populateState, long elapsedTime) {
        this.identifiers = identifiers;
        this.populateState = populateState;
        this.elapsedTime = elapsedTime;
    } 
    
    public final PopulateState getPopulateState() {
        return this.populateState;
    }
    
    public final long getElapsedTime() {
        return elapsedTime;
    }
    
    public final Collection<String> getIdentifiers() {
        return identifiers;
    }   
}
