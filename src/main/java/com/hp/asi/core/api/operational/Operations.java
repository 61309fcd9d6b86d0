package com.hp.asi.core.api.operational;

/**
 * The Operations interface is used to access OSE operations
 *
 */
public interface Operations {

    /**
     * All three take the same pair: a target kind and an identifier.
     */
    public boolean attach(String targetKind, String identifier);

    public boolean detach(String targetKind, String identifier);

    public boolean clone(String targetKind, String identifier);
}
