package com.hp.asi.core.api.host.enums;

/**
 * CPU architectures of a host. Each constant has a display name and a short label. They differ
 * only for X86 and IA64.
 */
public enum HostArchitecture {

	X86("32-bit x86", "x86"),
	X64("x64", "x64"),
	IA64("Intel Itanium", "IA64"),
	PARISC("PA-RISC", "PA-RISC"),
	SPARC("SPARC", "SPARC"),
	POWER("POWER", "POWER"),
	ALPHA("Alpha", "Alpha"),
	UNKNOWN("UNKNOWN", "UNKNOWN");

    private final String fullName;
    private final String shortName;

    private HostArchitecture(String osFullName, String osShortName)
    {
        this.fullName = osFullName;
        this.shortName = osShortName;
    }

    /**
     * @return the short version of the architecture name.
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * @return the full version of the architecture name.
     */
    public String getFullName()
    {
        return fullName;
    }
}
