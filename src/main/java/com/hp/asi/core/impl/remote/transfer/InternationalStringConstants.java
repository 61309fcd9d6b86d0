package com.hp.asi.core.impl.remote.transfer;

/**
 * Key definitions for the international text.
 */
public class InternationalStringConstants
{
    /**
     * Key passed to InternationalHelper for the open-channel failure message; the value matches
     * the name.
     */
    public static String SFTPCopy_ChannelError = "SFTPCopy_ChannelError" ;    
}
