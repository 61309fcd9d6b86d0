/*
 * Common base of the model types here; its single method gives each object's name.
 */
package com.hp.asi.core.api.vm;

public interface VObject {

    public String getName();
}
