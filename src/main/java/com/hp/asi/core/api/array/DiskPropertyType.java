package com.hp.asi.core.api.array;

/**
 * Key of a disk property map, used when disks and clones are created and when an array lists
 * the properties it supports. The code names no constant of it.
 */
public enum DiskPropertyType {
}
