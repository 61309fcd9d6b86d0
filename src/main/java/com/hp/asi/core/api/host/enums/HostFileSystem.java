package com.hp.asi.core.api.host.enums;

public enum HostFileSystem {

	/**
	 * Only NTFS and VXFS have a full name that differs from the short name. For the rest both
	 * strings match.
	 */
	RAW("RAW", "RAW"),
	NTFS("Microsoft NTFS", "NTFS"),
	EXT2("EXT2", "EXT2"),
	EXT3("EXT3", "EXT3"),
	EXT4("EXT4", "EXT4"),
	JFS("JFS", "JFS"),
	JFS2("JFS2", "JFS2"),
	VXFS("VeritasVxFS", "VxFS"),
	UNKNOWN("UNKNOWN", "UNKNOWN");

    private final String fullName;
    private final String shortName;

    private HostFileSystem(String osFullName, String osShortName)
    {
        this.fullName = osFullName;
        this.shortName = osShortName;
    }

    /**
     * @return the short version of the file system name.
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * @return the full version of the file system name.
     */
    public String getFullName()
    {
        return fullName;
    }
}
