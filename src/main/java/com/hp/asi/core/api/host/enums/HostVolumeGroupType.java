package com.hp.asi.core.api.host.enums;

/**
 * Volume manager kinds found on hosts. The short name is a compact label, for example "HP-UX LVM"
 * for HPLVM. UNKNOWN uses the same text for both.
 */
public enum HostVolumeGroupType {

	LINUXLVM("Linux Logical Volume Manager", "Linux LVM"),
	AIXLVM("AIX Logical Volume Manager", "AIX LVM"),
	VXVM("Veritas Volume Manager", "VxVM"),
	HPLVM("HP Logical Volume Manager", "HP-UX LVM"),
	LVM2("Logical Volume Manager 2", "LVM2"),
	UNKNOWN("UNKNOWN", "UNKNOWN");

    private final String fullName;
    private final String shortName;

    private HostVolumeGroupType(String osFullName, String osShortName)
    {
        this.fullName = osFullName;
        this.shortName = osShortName;
    }

    /**
     * @return the short version of the volume group type name.
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * @return the full version of the volume group type name.
     */
    public String getFullName()
    {
        return fullName;
    }
}
