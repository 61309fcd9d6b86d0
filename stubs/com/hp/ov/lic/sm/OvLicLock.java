/*
 * Stand-in for the OvLicLock class of the outside licensing library (com.hp.ov.lic.sm). It keeps
 * the lock values (key 4 = host name) a licence query is made for.
 */
package com.hp.ov.lic.sm;

import java.util.HashMap;
import java.util.Map;

/**
 * The values that bind a licence query to a host.
 */
public class OvLicLock
{
    private final Map<Integer, String> values = new HashMap<Integer, String>();

    public OvLicLock()
    {
    }

    public void putValue(int key, String value)
    {
        values.put(key, value);
    }

    String getValue(int key)
    {
        return values.get(key);
    }
}
