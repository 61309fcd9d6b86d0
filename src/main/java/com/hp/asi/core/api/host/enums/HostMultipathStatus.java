package com.hp.asi.core.api.host.enums;

/**
 * Multipathing status of a host OS.
 */
public enum HostMultipathStatus {
    /**
     * Returned when multipathing is enabled in the host OS.
     */
    YES,
    /**
     * Returned when multipathing is not installed or enabled in the host OS.
     */
    NO;
}
