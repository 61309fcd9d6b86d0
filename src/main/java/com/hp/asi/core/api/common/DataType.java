package com.hp.asi.core.api.common;

/**
 * Data type of a repository or configuration parameter. It travels inside the serializable
 * Cfg*Parameter objects; the code only passes it on and names no constant of it.
 */
public enum DataType {
}
