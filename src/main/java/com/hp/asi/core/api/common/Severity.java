package com.hp.asi.core.api.common;

/**
 * Severity of a log entry. getType() is the text a log writes for the severity and compares
 * against, ignoring case, when it reads an entry back; it equals the constant's name.
 */
public enum Severity {

    TRACE("TRACE"),
    DEBUG("DEBUG"),
    INFORMATION("INFORMATION"),
    WARNING("WARNING"),
    ERROR("ERROR");

    private final String type;

    Severity(final String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }
}
