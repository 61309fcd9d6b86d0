package com.hp.asi.core.api.host.enums;

/**
 * Operating systems a host may run, with the line ending and path separator used for text and
 * paths on that OS.
 */
public enum HostOperatingSystem {
    WINDOWS("Microsoft Windows", "Windows", "\r\n", "\\"),
    SUSE("Novell SuSE", "SuSE", "\n", "/"),
    REDHAT("Red Hat", "RedHat", "\n", "/"),
    HPUX("Hewlett-Packard HPUX", "HP-UX", "\n", "/"),
    SOLARIS("Sun Solaris", "Solaris", "\n", "/"),
    AIX("IBM AIX", "AIX", "\n", "/"),
    TRU64("HP Tru64 UNIX", "Tru64", "\n", "/"),
    OPENVMS("HP OpenVMS", "OpenVMS", "\n", "/"),
    LINUX("Other Linux", "Linux", "\n", "/"),
    /**
     * MSA, TPD_3PAR and UNKNOWN have an empty separator, so joining paths with getSeparator()
     * inserts no delimiter for them.
     */
    MSA("Modular Smart Array", "MSA", "\r\n", ""),
    VMWARE("VMWare", "VMWare", "\n", "/"),
    TPD_3PAR("3Par Inform Server", "3PAR", "\n", ""),
    /**
     * UNKNOWN uses the Windows line ending \r\n.
     */
    UNKNOWN("UNKNOWN", "UNKNOWN", "\r\n", "");

    private final String fullName;
    private final String shortName;
    private final String eol;
    private final String separator;

    private HostOperatingSystem(String osFullName, String osShortName, String eol, String separator)
    {
        this.fullName = osFullName;
        this.shortName = osShortName;
        this.eol = eol;
        this.separator = separator;
    }

    /**
     * @return the short version of the OS name.
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * @return the full version of the OS name.
     */
    public String getFullName()
    {
        return fullName;
    }

    /**
     * @return the End-Of-Line character(s) for the OS.
     */
    public String getEOL()
    {
        return eol;
    }

    /**
     * @return the standard path separator for data stored on the OS.
     */
    public String getSeparator()
    {
        return separator;
    }
}
