package com.hp.asi.core.api.array;

/**
 * A step of the clone sequence an array requires, as listed by Array.getCloneStepRequirements.
 * The code names no constant of it.
 */
public enum CloneStepRequirement {
}
