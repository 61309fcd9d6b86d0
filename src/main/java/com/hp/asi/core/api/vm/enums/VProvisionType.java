package com.hp.asi.core.api.vm.enums;

public enum VProvisionType {

/**
 * Only two provisioning kinds; reordering them changes their ordinal values.
 */
THIN, THICK;

}
